package kd.bos.algo.util.bitset;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for the host platform's {@code kd.bos.algo.util.bitset.BitSetFactory}. */
public class BitSetFactory {

    /** A set of long values. */
    public static LongBitSet createLong() {
        Set<Long> values = new HashSet<>();
        return values::add;
    }
}
