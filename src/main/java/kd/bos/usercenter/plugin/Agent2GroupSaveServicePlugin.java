/*
 * Save-operation plugin for agent-to-group links. Before validation it fills a blank name or
 * number on each entity with a generated string ID, then registers Agent2GroupSaveValidator.
 */
package kd.bos.usercenter.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.util.StringUtils;

public class Agent2GroupSaveServicePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        DynamicObject[] dataEntityArr = e.getDataEntities();
        // With no entities there is nothing to fill, and the validator is not registered either.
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
        }
        e.addValidator(new Agent2GroupSaveValidator());
    }
}
