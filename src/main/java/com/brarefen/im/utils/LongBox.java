/*
 * Mutable holder for one long value that can be handed into and out of methods, compared by value.
 */
package com.brarefen.im.utils;

/**
 * Different from com.brarefen.im.utils.ObjectHolder. Wraps and allows to "transfer" long values.
 */
public class LongBox {
    private long mValue;

    public LongBox(long value) {
        mValue = value;
    }

    public void set(long value) {
        mValue = value;
    }

    public long get() {
        return mValue;
    }

    /**
     * Like set, but returns this, so a box can be refilled and passed on in one expression.
     */
    public LongBox absorb(long new_value) {
        mValue = new_value;
        return this;
    }

    @Override
    public int hashCode() {
        // Uses the same folding as Long.hashCode. Because the value can change, a box stored in a
        // hash-based collection must not be modified while it is there.
        return (int) (mValue ^ (mValue >>> 32));
    }

    @Override
    public boolean equals(Object o) {
        return o != null && (o instanceof LongBox) && mValue == ((LongBox) o).mValue;
    }
}
