package kd.bos.dataentity.metadata;

/**
 * Stand-in for the host platform's {@code kd.bos.dataentity.metadata.ISimpleProperty}: a property
 * holding a plain value (the primary key is one).
 */
public interface ISimpleProperty extends IDataEntityProperty {
}
