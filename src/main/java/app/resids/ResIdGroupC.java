/*
 * Holds a single int constant, resId, and no other members.
 */
package app.resids;

public abstract class ResIdGroupC {
    public static final int resId = 2131296610; //0x7f090162
}
