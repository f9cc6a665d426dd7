/*
 * Instance subtype for an ERP product instance: the account (data center) id, number and name it
 * signs in to, and its product number, with plain getters and setters.
 */
package kd.bos.usercenter.model;

public class ProductInstance extends Instance {
    private String accountId;
    private String accountNumber;
    private String accountName;
    private String productno;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getProductno() {
        return productno;
    }

    public void setProductno(String productno) {
        this.productno = productno;
    }
}
