package kd.fi.cas.consts.closeperiod;

import java.io.Serializable;

/**
 * Serializable pair; the check results reach the report Base64-serialized.
 */
public class Tuple<A, B> extends kd.bos.dataentity.Tuple<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    public Tuple(A item1, B item2) {
        super(item1, item2);
    }

    public static <A, B> Tuple<A, B> create(A item1, B item2) {
        return new Tuple<>(item1, item2);
    }
}
