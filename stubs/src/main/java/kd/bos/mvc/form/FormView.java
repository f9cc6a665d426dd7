/*
 * Stand-in for the host platform's form view: the record being edited, the controls the form's
 * metadata declares, and the tips shown to the person.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class FormView implements IFormView {

    private final IDataModel model;
    private final Map<String, Object> controls = new HashMap<>();
    private final List<String> tips = new ArrayList<>();

    public FormView(DynamicObject dataEntity) {
        model = new IDataModel() {
            private boolean dataChanged;

            @Override
            public DynamicObject getDataEntity() {
                return dataEntity;
            }

            @Override
            public void setValue(String name, Object value) {
                // In this stub, setting a value fires no property-changed event to plug-ins,
                // unlike the platform's model.
                dataEntity.set(name, value);
                dataChanged = true;
            }

            @Override
            public void setDataChanged(boolean changed) {
                dataChanged = changed;
            }

            @Override
            public boolean isDataChanged() {
                return dataChanged;
            }
        };
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public void addControl(String key, Object control) {
        controls.put(key, control);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public void showTipNotification(String message) {
        // This stub only keeps the message for getTips, where the platform's view shows it to the
        // person.
        tips.add(message);
    }

    public List<String> getTips() {
        return tips;
    }
}
