/*
 * Holds a single int constant, resId, and no other members.
 */
package app.resids;

public abstract class ResIdGroupA {
    public static final int resId = 2130969447; //0x7f040367
}
