/*
 * Stand-in for the host platform's YunzhijiaAppContext: the uid, mobile and email of a user that a
 * light app signed in.
 */
package kd.bos.login.yunzhijia;

public class YunzhijiaAppContext {
    private String uid;
    private String mobile;
    private String email;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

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
}
