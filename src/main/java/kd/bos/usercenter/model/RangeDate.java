/*
 * One validity window of a license group: begin and end as yyyy-MM-dd HH:mm:ss text and the count
 * allowed in it, with plain accessors for JSON.
 */
package kd.bos.usercenter.model;

public class RangeDate {
    private String beginDate;
    private String endDate;
    private Integer count;

    public RangeDate() {
    }

    public RangeDate(String beginDate, String endDate, Integer count) {
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.count = count;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
