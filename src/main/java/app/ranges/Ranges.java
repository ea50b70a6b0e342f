package app.ranges;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

abstract class Ranges {
    public static final IntProgression downTo(int i, int i2) {
        // Closed range with step -1. For example, downTo(5, 2) yields 5, 4, 3, 2.
        return IntProgression.Companion.fromClosedRange(i, i2, -1);
    }

    public static final int coerceAtLeast(int i, int i2) {
        return i < i2 ? i2 : i;
    }

    public static final int coerceIn(int i, int i2, int i3) {
        if (i2 <= i3) {
            // For example, coerceIn(12, 0, 10) is 10 and coerceIn(-3, 0, 10) is 0.
            return i < i2 ? i2 : i > i3 ? i3 : i;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Cannot coerce value to an empty range: maximum ");
        sb.append(i3);
        sb.append(" is less than minimum ");
        sb.append(i2);
        sb.append('.');
        throw new IllegalArgumentException(sb.toString());
    }

    public static final IntRange until(int i, int i2) {
        // Nothing lies below Integer.MIN_VALUE, and i2 - 1 would wrap to MAX_VALUE. Otherwise
        // until(0, 3) covers 0..2.
        if (i2 <= Integer.MIN_VALUE) {
            return IntRange.Companion.getEMPTY();
        }
        return new IntRange(i, i2 - 1);
    }

    public static final int coerceAtMost(int i, int i2) {
        return i > i2 ? i2 : i;
    }

    public static final long coerceAtMost(long j, long j2) {
        return j > j2 ? j2 : j;
    }
}
