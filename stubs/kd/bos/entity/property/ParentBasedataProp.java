package kd.bos.entity.property;

/**
 * Stand-in for the host platform's {@code kd.bos.entity.property.ParentBasedataProp}: the parent
 * reference of a tree base data (a field {@code parent} referencing its own entity). Long numbers
 * of such trees join the levels with ".".
 */
public class ParentBasedataProp extends GroupProp {

    private static final long serialVersionUID = 1L;

    public ParentBasedataProp(String name, String alias, String baseEntityId) {
        super(name, alias, baseEntityId);
    }

    public String getLongNumberDLM() {
        return ".";
    }
}
