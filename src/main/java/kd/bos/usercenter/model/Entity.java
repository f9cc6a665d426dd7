/*
 * BaseEntity subtype that adds the enable flag of a stored record, with a plain getter and setter.
 */
package kd.bos.usercenter.model;

public class Entity extends BaseEntity {
    private boolean enable;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
