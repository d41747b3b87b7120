package kd.bos.xdb.hint;

/**
 * Stand-in for the host platform's {@code kd.bos.xdb.hint.ShardingHintContext}: routes the
 * statements of a block to the shards of a table. The stand-in store is not sharded, so the
 * context changes nothing.
 */
public class ShardingHintContext implements AutoCloseable {

    public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
        return new ShardingHintContext();
    }

    public void close() {
    }
}
