/*
 * Holds one license group's counts and validity window for JSON output, built from raw values or
 * from a stored license record. The Date and record constructors pass the window through
 * formatDateBegin and formatDateEnd, so the begin becomes midnight and the end the last second of
 * its day, as yyyy-MM-dd HH:mm:ss text. The String constructor stores its text unchanged. Every
 * constructor except the empty one also seeds rangeDateList with one range equal to the group's
 * own window and total.
 */
package kd.bos.usercenter.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 许可组
 */
public class LicenseGroup {

    /**
     * Shared by both formatters for parsing and printing. A String input must carry a time part in
     * exactly this layout, or parsing fails and the formatter returns null.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * 主键ID
     */
    @JsonIgnore
    private Long id;
    /**
     * 许可组代码
     */
    private String groupNumber;
    /**
     * 智能体编码
     */
    private String agentNumber;
    /**
     * 许可组类型
     */
    private int type;
    /**
     * 许可组总数
     */
    private Integer totalCount;
    /**
     * 已分配数量
     */
    private Integer assignedCount;
    /**
     * 剩余数量
     */
    private Integer remainCount;
    /**
     * 起用时间
     */
    private String beginDate;
    /**
     * 到期时间
     */
    private String endDate;
    /**
     * 许可组时间范围
     */
    private List<RangeDate> rangeDateList;


    public LicenseGroup() {
    }

    /**
     * Keeps beginDate and endDate exactly as passed, without normalizing them, and copies the same
     * strings into the single seeded range.
     */
    public LicenseGroup(Long id, String groupNumber,  int type, Integer totalCount, Integer assignedCount, Integer remainCount, String beginDate, String endDate) {
        this.id = id;
        this.groupNumber = groupNumber;
        this.type = type;
        this.totalCount = totalCount;
        this.assignedCount = assignedCount;
        this.remainCount = remainCount;
        this.beginDate = beginDate;
        this.endDate = endDate;
        // Wrapped in an ArrayList because Collections.singletonList is immutable; the copy lets
        // callers add more ranges to the list that getRangeDateList returns.
        this.rangeDateList = new ArrayList<>(Collections.singletonList(new RangeDate(beginDate, endDate, totalCount)));
    }

    /**
     * Normalizes the Date bounds to whole days in the system default zone. A null bound stays null
     * in both the field and the seeded range.
     */
    public LicenseGroup(Long id, String groupNumber,  int type, Integer totalCount, Integer assignedCount, Integer remainCount, Date beginDate, Date endDate) {
        this.id = id;
        this.groupNumber = groupNumber;
        this.type = type;
        this.totalCount = totalCount;
        this.assignedCount = assignedCount;
        this.remainCount = remainCount;
        String beginDateS = formatDateBegin(beginDate);
        String endDateS = formatDateEnd(endDate);
        this.beginDate = beginDateS;
        this.endDate = endDateS;
        this.rangeDateList = new ArrayList<>(Collections.singletonList(new RangeDate(beginDateS, endDateS, totalCount)));
    }

    /**
     * Reads a license record. agentNumber is set only when the agent reference is present and
     * stays null otherwise. The counts come from getInt, and the record's dates are normalized the
     * same way as in the Date constructor.
     */
    public LicenseGroup(DynamicObject igaLicense) {
        this.id = igaLicense.getLong("id");
        this.groupNumber = igaLicense.getString("groupcode");
        DynamicObject agent = igaLicense.getDynamicObject("agent");
        if (agent != null) {
            this.agentNumber = agent.getString("number");
        }
        this.type = igaLicense.getInt("grouptype");
        this.totalCount = igaLicense.getInt("totalcount");
        this.assignedCount = igaLicense.getInt("usedcount");
        this.remainCount = igaLicense.getInt("remaincount");
        String beginDateS = formatDateBegin(igaLicense.getDate("begindate"));
        String endDateS = formatDateEnd(igaLicense.getDate("enddate"));
        this.beginDate = beginDateS;
        this.endDate = endDateS;
        this.rangeDateList = new ArrayList<>(Collections.singletonList(new RangeDate(beginDateS, endDateS, totalCount)));
    }

    /**
     * Returns the start of the given day as text. A String is parsed with DATE_TIME_FORMATTER and
     * a Date is read in the system default zone; either way the time is reset to 00:00:00. Text
     * that does not match the pattern yields null.
     */
    private String formatDateBegin(Object dateObj) {
        if (dateObj == null) {
            return null;
        }
        try {
            if (dateObj instanceof String) {
                return LocalDate.parse(dateObj.toString(), DATE_TIME_FORMATTER).atStartOfDay().format(DATE_TIME_FORMATTER);
            } else if (dateObj instanceof Date) {
                return LocalDate.from(((Date) dateObj).toInstant().atZone(ZoneId.systemDefault())).atStartOfDay().format(DATE_TIME_FORMATTER);
            }
        } catch (DateTimeParseException e) {
            return null;
        }
        // Reached for types other than String and Date, which are not converted.
        return null;
    }

    /**
     * Mirrors formatDateBegin but moves the time to LocalTime.MAX. The pattern prints only whole
     * seconds, so any time on a day comes out as that day at 23:59:59.
     */
    private String formatDateEnd(Object dateObj) {
        if (dateObj == null) {
            return null;
        }
        try {
            if (dateObj instanceof String) {
                return LocalDate.parse(dateObj.toString(), DATE_TIME_FORMATTER).atTime(LocalTime.MAX).format(DATE_TIME_FORMATTER);
            } else if (dateObj instanceof Date) {
                return LocalDate.from(((Date) dateObj).toInstant().atZone(ZoneId.systemDefault())).atTime(LocalTime.MAX).format(DATE_TIME_FORMATTER);
            }
        } catch (DateTimeParseException e) {
            return null;
        }
        return null;
    }


    /**
     * The id is excluded from JSON on the field, the getter and the setter, so it is neither
     * written out nor read back.
     */
    @JsonIgnore
    public Long getId() {
        return id;
    }

    @JsonIgnore
    public void setId(Long id) {
        this.id = id;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public String getAgentNumber() {
        return agentNumber;
    }

    public void setAgentNumber(String agentNumber) {
        this.agentNumber = agentNumber;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public Integer getAssignedCount() {
        return assignedCount;
    }

    public void setAssignedCount(Integer assignedCount) {
        this.assignedCount = assignedCount;
    }

    public Integer getRemainCount() {
        return remainCount;
    }

    public void setRemainCount(Integer remainCount) {
        this.remainCount = remainCount;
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

    /**
     * Returns the live list, not a copy, so changes made through it alter this group.
     */
    public List<RangeDate> getRangeDateList() {
        return rangeDateList;
    }

    public void setRangeDateList(List<RangeDate> rangeDateList) {
        this.rangeDateList = rangeDateList;
    }
}
