package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the host platform's {@code kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection}:
 * the properties of an entity type in declaration order, also found by name (ignoring case).
 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty property : this) {
            if (property.getName().equalsIgnoreCase(name)) {
                return property;
            }
        }
        return null;
    }
}
