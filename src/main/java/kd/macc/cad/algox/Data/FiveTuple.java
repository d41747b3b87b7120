/*
 * Extends the platform's four-item tuple with a fifth public final field, item5, so five values
 * travel together.
 */
package kd.macc.cad.algox.Data;

import kd.bos.dataentity.FourTuple;

public class FiveTuple<S1, S2, S3, S4, S5> extends FourTuple<S1, S2, S3, S4> {
    public final S5 item5;

    public FiveTuple(S1 item1, S2 item2, S3 item3, S4 item4, S5 item5) {
        super(item1, item2, item3, item4);
        this.item5 = item5;
    }
}
