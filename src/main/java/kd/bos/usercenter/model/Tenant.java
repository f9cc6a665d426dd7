/*
 * Entity subtype that adds a uniform social credit code string, with a plain getter and setter.
 */
package kd.bos.usercenter.model;

public class Tenant extends Entity {
    private String uniformSocialCreditCode;

    public String getUniformSocialCreditCode() {
        return uniformSocialCreditCode;
    }

    public void setUniformSocialCreditCode(String uniformSocialCreditCode) {
        this.uniformSocialCreditCode = uniformSocialCreditCode;
    }
}
