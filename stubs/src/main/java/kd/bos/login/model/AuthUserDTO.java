/*
 * Stand-in for the host platform's AuthUserDTO: who an auth code signs in, by mobile and email or
 * by ERP ticket.
 */
package kd.bos.login.model;

public class AuthUserDTO {
    private String mobile;
    private String email;
    private String erpTicket;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getErpTicket() {
        return erpTicket;
    }

    public void setErpTicket(String erpTicket) {
        this.erpTicket = erpTicket;
    }
}
