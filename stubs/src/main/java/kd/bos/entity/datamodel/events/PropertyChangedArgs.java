/*
 * Stand-in for the host platform's PropertyChangedArgs: the field a person changed on a form.
 */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class PropertyChangedArgs {
    private final DynamicProperty property;

    public PropertyChangedArgs(DynamicProperty property) {
        this.property = property;
    }

    public DynamicProperty getProperty() {
        return property;
    }
}
