/*
 * Stand-in for the host platform's Account: the data center a sign-in comes through.
 */
package kd.bos.dc.api.model;

public class Account {
    private String accountId;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
