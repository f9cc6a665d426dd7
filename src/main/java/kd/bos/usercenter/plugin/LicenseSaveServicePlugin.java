/*
 * Save-operation plugin for license records. Before validation it fills a blank name and number
 * with generated string IDs, widens beginDate and endDate to whole days, and copies the group's
 * number into groupcode. It then registers LicenseSaveValidator, which therefore sees the
 * normalized dates. After the save transaction it hands all the saved entities to
 * UserCenterServiceImpl.pushTrialLicToGW.
 */
package kd.bos.usercenter.plugin;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.usercenter.impl.UserCenterServiceImpl;
import kd.bos.util.StringUtils;

public class LicenseSaveServicePlugin extends AbstractOperationServicePlugIn {

    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        DynamicObject[] dataEntityArr = e.getDataEntities();
        if (dataEntityArr == null || dataEntityArr.length == 0) {
            return;
        }
        for (DynamicObject licenseObj : dataEntityArr) {
            if (StringUtils.isEmpty(licenseObj.getString("name"))) {
                licenseObj.set("name", DB.genStringId(""));
            }
            if (StringUtils.isEmpty(licenseObj.getString("number"))) {
                licenseObj.set("number", DB.genStringId(""));
            }
            // Replaces the stored dates with day bounds. A value that is neither a Date nor a
            // matching String is overwritten with null.
            licenseObj.set("beginDate", formatDateBegin(licenseObj.get("beginDate")));
            licenseObj.set("endDate", formatDateEnd(licenseObj.get("endDate")));

            // Without a group, groupcode keeps whatever value it already had.
            DynamicObject group = licenseObj.getDynamicObject("group");
            if (group != null) {
                licenseObj.set("groupcode", group.getString("number"));
            }
        }
        e.addValidator(new LicenseSaveValidator());
    }

    /**
     * Returns midnight of the given day in the system default zone as a Date. String input must
     * match yyyy-MM-dd HH:mm:ss; a parse failure or any other type returns null.
     */
    private Date formatDateBegin(Object dateObj) {
        if (dateObj == null) {
            return null;
        }
        try {
            if (dateObj instanceof String) {
                return Date.from(LocalDate
                        .parse(dateObj.toString(), DATE_TIME_FORMATTER)
                        .atStartOfDay()
                        .atZone(ZoneId.systemDefault())
                        .toInstant());
            } else if (dateObj instanceof Date) {
                return Date.from(LocalDate
                        .from(((Date) dateObj).toInstant().atZone(ZoneId.systemDefault()))
                        .atStartOfDay()
                        .atZone(ZoneId.systemDefault())
                        .toInstant());
            }
        } catch (DateTimeParseException e) {
            return null;
        }
        return null;
    }

    /**
     * Works like formatDateBegin but moves the time to LocalTime.MAX. Date keeps millisecond
     * precision, so the result is 23:59:59.999 of the same day, and any time on that day falls
     * before the end bound.
     */
    private Date formatDateEnd(Object dateObj) {
        if (dateObj == null) {
            return null;
        }
        try {
            if (dateObj instanceof String) {
                return Date.from(LocalDate
                        .parse(dateObj.toString(), DATE_TIME_FORMATTER)
                        .atTime(LocalTime.MAX)
                        .atZone(ZoneId.systemDefault())
                        .toInstant());
            } else if (dateObj instanceof Date) {
                return Date.from(LocalDate
                        .from(((Date) dateObj).toInstant().atZone(ZoneId.systemDefault()))
                        .atTime(LocalTime.MAX)
                        .atZone(ZoneId.systemDefault())
                        .toInstant());
            }
        } catch (DateTimeParseException e) {
            return null;
        }
        return null;
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Runs after the operation transaction, and every saved entity is passed in a single call.
        DynamicObject[] trialLicenses = e.getDataEntities();
        UserCenterServiceImpl userCenterServiceImpl = UserCenterServiceImpl.getInstance();
        userCenterServiceImpl.pushTrialLicToGW(trialLicenses);
    }
}
