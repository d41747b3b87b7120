package kd.bos.algo.util.bitset;

/** Stand-in for the host platform's {@code kd.bos.algo.util.bitset.LongBitSet}. */
public interface LongBitSet {
    void set(long value);
}
