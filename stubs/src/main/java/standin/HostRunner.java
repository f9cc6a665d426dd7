/*
 * Stand-in for the host platform's runner of plug-ins, driven by the project's metadata
 * (plugins.properties). An operation runs its plug-in's steps over the records: the fields to
 * load, the validators it adds, each validator over the records, the save itself for "save" on
 * the records no validator refused, the end of the transaction and the step after it. A form
 * opened on a record binds its data and passes a person's edits and its operations' results to
 * its plug-in; a list runs operations on chosen records and hands their results to its plug-in.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class HostRunner {

    private static final Properties METADATA = new Properties();

    static {
        try (InputStream in = HostRunner.class.getResourceAsStream("/plugins.properties")) {
            METADATA.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A form or list opened on an entity, with its view and plug-in. */
    public static final class Page {
        private final String entityName;
        private final FormView view;
        private final AbstractFormPlugin plugin;

        private Page(String entityName, FormView view, AbstractFormPlugin plugin) {
            this.entityName = entityName;
            this.view = view;
            this.plugin = plugin;
            if (plugin != null) {
                plugin.setView(view);
            }
        }

        public FormView getView() {
            return view;
        }

        /** A person's edit of a field. */
        public void edit(String field, Object value) {
            view.getModel().setValue(field, value);
            if (plugin != null) {
                plugin.propertyChanged(new PropertyChangedArgs(new DynamicProperty(field)));
            }
        }

        /** Runs an operation on the chosen records (a list) or on the form's record. */
        public OperationResult doOperation(String operateKey, Object... pks) {
            List<DynamicObject> records = new ArrayList<>();
            for (Object pk : pks) {
                records.add(DataStore.load(entityName, pk));
            }
            if (pks.length == 0) {
                records.add(view.getModel().getDataEntity());
            }
            OperationResult result = executeOperate(operateKey, entityName, records.toArray(new DynamicObject[0]));
            if (plugin != null) {
                plugin.afterDoOperation(new AfterDoOperationEventArgs(operateKey, result));
            }
            return result;
        }
    }

    public static OperationResult executeOperate(String operateKey, String entityName, DynamicObject... dataEntities) {
        AbstractOperationServicePlugIn plugin = newPlugin(entityName + "." + operateKey);
        if (plugin == null) {
            plugin = new AbstractOperationServicePlugIn() {
            };
        }
        plugin.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(dataEntities);
        plugin.onAddValidators(addValidators);
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i]);
        }
        OperationResult result = new OperationResult();
        Set<DynamicObject> refused = Collections.newSetFromMap(new IdentityHashMap<>());
        for (AbstractValidator validator : addValidators.getValidators()) {
            validator.setDataEntities(extended);
            validator.validate();
            for (OperateErrorInfo error : validator.getErrors()) {
                result.addErrorInfo(error);
                refused.add(error.getDataEntity().getDataEntity());
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            if (!refused.contains(dataEntity)) {
                passed.add(dataEntity);
            }
        }
        DynamicObject[] passedArray = passed.toArray(new DynamicObject[0]);
        if ("save".equals(operateKey)) {
            SaveServiceHelper.save(passedArray);
        }
        plugin.endOperationTransaction(new EndOperationTransactionArgs(passedArray));
        plugin.afterExecuteOperationTransaction(new AfterOperationArgs(passedArray));
        for (DynamicObject dataEntity : passedArray) {
            result.getSuccessPkIds().add(dataEntity.getPkValue());
        }
        result.setSuccess(refused.isEmpty());
        return result;
    }

    /** Opens the entity's form on a record and binds its data. */
    public static Page openForm(String entityName, DynamicObject dataEntity) {
        FormView view = new FormView(dataEntity);
        for (String combo : METADATA.getProperty(entityName + ".combo", "").split(",")) {
            if (!combo.isBlank()) {
                view.addControl(combo.trim(), new ComboEdit());
            }
        }
        Page page = new Page(entityName, view, newPlugin(entityName + ".form"));
        if (page.plugin != null) {
            page.plugin.afterBindData(new EventObject(view));
        }
        return page;
    }

    /** Opens the entity's list. */
    public static Page openList(String entityName) {
        return new Page(entityName, new ListView(entityName), newPlugin(entityName + ".list"));
    }

    @SuppressWarnings("unchecked")
    private static <T> T newPlugin(String key) {
        String className = METADATA.getProperty(key);
        if (className == null) {
            return null;
        }
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className, e);
        }
    }
}
