package kd.bos.xdb.hint;

import java.io.Serializable;

/**
 * Stand-in for the host platform's {@code kd.bos.xdb.hint.HintCondition}: a sharding hint
 * condition (field, compare, value). The stand-in store is not sharded, so it only carries them.
 */
public class HintCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String field;
    private final String cp;
    private final Object value;

    public HintCondition(String field, String cp, Object value) {
        this.field = field;
        this.cp = cp;
        this.value = value;
    }

    @Override
    public String toString() {
        return field + " " + cp + " " + value;
    }
}
