/*
 * Save-operation plugin for product credentials. It fills a blank name and number with generated
 * string IDs and upper-cases appnumber, then registers ProductCredSaveValidator.
 */
package kd.bos.usercenter.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.util.StringUtils;

public class ProductCredSaveServicePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        DynamicObject[] dataEntityArr = e.getDataEntities();
        if (dataEntityArr == null || dataEntityArr.length == 0) {
            return;
        }
        for (DynamicObject dataEntity : dataEntityArr) {
            if (StringUtils.isEmpty(dataEntity.getString("name"))) {
                dataEntity.set("name", DB.genStringId(""));
            }
            if (StringUtils.isEmpty(dataEntity.getString("number"))){
                dataEntity.set("number", DB.genStringId(""));
            }
            // Upper-casing happens before the validator runs, so the validator and the stored
            // record see the same case; for example, app1 becomes APP1. A blank or null appnumber
            // is left as it is.
            if (!StringUtils.isEmpty(dataEntity.getString("appnumber"))){
                dataEntity.set("appnumber", dataEntity.getString("appnumber").toUpperCase());
            }
        }
        e.addValidator(new ProductCredSaveValidator());
    }
}
