package kd.bos.xdb.hint;

import java.io.Serializable;

/**
 * Stand-in for the host platform's {@code kd.bos.xdb.hint.HintCondition}: a sharding hint
 * condition (field, compare, value). The stand-in store is not sharded, so it keeps none of them.
 */
public class HintCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    public HintCondition(String field, String cp, Object value) {
    }
}
