/*
 * Base of the user-centre model: a record's id, number and name, with plain accessors. Also read
 * from ERP replies, such as the organisations of getHasPermUsedOrgs.
 */
package kd.bos.usercenter.model;

public class BaseEntity {
    private long id;
    private String number;
    private String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
