/*
 * Wraps an int usage count with an excess flag, so a table can display it, sort it and convert it
 * as a number.
 */
package com.lanvebex.licensing.adminui.licenseusage;

public class UsageCounter extends Number implements Comparable<UsageCounter> {
    public UsageCounter(int c, boolean inExcess) {
        this.counter = c;
        this.inExcess = inExcess;
    }

    @Override
    public String toString() {
        return String.valueOf(this.counter);
    }

    /** Text of the counter, as shown and copied. */
    public String getDisplayValue() {
        return toString();
    }

    /**
     * Orders by counter only and ignores inExcess. Subtracting as long avoids int overflow:
     * MAX_VALUE against -1 gives a positive long and returns 1.
     */
    public int compareTo(UsageCounter o) {
        long d = (long) this.counter - o.counter;
        return d < 0 ? -1 : (d == 0 ? 0 : 1);
    }

    @Override
    public int intValue() {
        return this.counter;
    }

    @Override
    public long longValue() {
        return this.counter;
    }

    @Override
    public float floatValue() {
        return this.counter;
    }

    @Override
    public double doubleValue() {
        return this.counter;
    }

    public int counter;
    public boolean inExcess;
}
