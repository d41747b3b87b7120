package kd.bos.dataentity.entity;

import java.io.Serializable;

/**
 * Stand-in for the host platform's {@code kd.bos.dataentity.entity.DataEntityState}: whether a
 * {@link DynamicObject} came from the store (loaded, or saved once) or was only created.
 */
public class DataEntityState implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
