/*
 * Validates agent-to-group links being saved: every entity needs both an agent and a group, and
 * the pair must not already be stored under another ID. It builds one filter per complete entity,
 * loads the matching iga_agent2group rows in a single loadFromCache call, and reduces them to
 * agentPk_groupPk keys. It then checks each entity against that set of keys.
 */
package kd.bos.usercenter.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class Agent2GroupSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<QFilter> filters = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Incomplete entities get no filter here; the second loop reports them.
            if (dataEntity.getDataEntity().getDynamicObject("agent") == null || dataEntity.getDataEntity().getDynamicObject("group") == null) {
                continue;
            }
            // Excluding the entity's own ID keeps an already saved link from matching itself when
            // it is saved again.
            filters.add(new QFilter("agent", "=", dataEntity.getDataEntity().getDynamicObject("agent").getPkValue())
                    .and("group", "=", dataEntity.getDataEntity().getDynamicObject("group").getPkValue())
                    .and("id", "!=", dataEntity.getDataEntity().getPkValue()));
        }
        Map<Object, DynamicObject> agent2groups = BusinessDataServiceHelper.loadFromCache("iga_agent2group", "agent,group", filters.stream().reduce(QFilter::or).map(filter -> new QFilter[] {filter}).orElse(new QFilter[0]));
        // Each key joins the two primary keys with an underscore, so agent 10 with group 20
        // becomes 10_20. The lookup below builds keys in the same form.
        Set<String> agent2groupString = agent2groups.values().stream().
                map(agent2group ->
                        agent2group.getDynamicObject("agent").getPkValue() +
                                "_" + agent2group.getDynamicObject("group").getPkValue()).collect(Collectors.toSet());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObject agent = dynamicObject.getDynamicObject("agent");
            DynamicObject group = dynamicObject.getDynamicObject("group");
            // A missing agent or group is reported with message _1, and the duplicate check below
            // is skipped for that entity.
            if (agent == null || group == null) {
                addErrorMessage(dataEntity, ResManager.getKDString("Agent2GroupSaveServicePlugin_1", "bos-usercenter", new Object[0]));
            }
            if (agent != null && group != null && agent2groupString.contains(agent.getPkValue() + "_" + group.getPkValue())) {
                addErrorMessage(dataEntity, ResManager.getKDString("Agent2GroupSaveServicePlugin_2", "bos-usercenter", new Object[0]));
            }
        }
    }
}
