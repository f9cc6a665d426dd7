/*
 * Checks each license being saved for a begin date after its end date and for a used count above
 * the total, then stores remaincount as total minus used.
 */
package kd.bos.usercenter.plugin;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

class LicenseSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Date beginDate = dynamicObject.getDate("beginDate");
            Date endDate = dynamicObject.getDate("endDate");
            int totalcount = dynamicObject.getInt("totalcount");
            int usedcount = dynamicObject.getInt("usedcount");
            // Compared only when both dates are present; equal dates pass.
            if (beginDate != null && endDate != null && beginDate.after(endDate)) {
                addErrorMessage(dataEntity, ResManager.getKDString("LicenseSaveServicePlugin_1", "bos-usercenter", new Object[0]));
            }
            if (totalcount < usedcount) {
                addErrorMessage(dataEntity, ResManager.getKDString("LicenseSaveServicePlugin_2", "bos-usercenter", new Object[0]));
            }

            // Written for every entity, including ones that just got an error. For example, a
            // total of 10 and a used count of 3 store 7.
            dynamicObject.set("remaincount", totalcount - usedcount);
        }
    }
}
