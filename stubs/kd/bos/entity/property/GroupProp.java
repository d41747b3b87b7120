package kd.bos.entity.property;

/**
 * Stand-in for the host platform's {@code kd.bos.entity.property.GroupProp}: a reference into a
 * grouping (tree) base data.
 */
public class GroupProp extends BasedataProp {

    private static final long serialVersionUID = 1L;

    public GroupProp(String name, String alias, String baseEntityId) {
        super(name, alias, baseEntityId);
    }
}
