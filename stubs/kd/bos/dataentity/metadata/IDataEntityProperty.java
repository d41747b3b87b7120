package kd.bos.dataentity.metadata;

/**
 * Stand-in for the host platform's {@code kd.bos.dataentity.metadata.IDataEntityProperty}: one
 * property of an entity type (a field, a reference, an entry or a multi-select base data field).
 */
public interface IDataEntityProperty {
    String getName();
}
