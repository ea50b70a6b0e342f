/*
 * Static helpers that build Kotlin int ranges and progressions, and that clamp ints and longs to
 * bounds.
 */
package app.ranges;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

abstract class Ranges {
    public static final IntProgression downTo(int from, int to) {
        // Counts down by one with both ends included: downTo(5, 2) gives 5, 4, 3, 2, while
        // downTo(2, 5) is empty.
        return IntProgression.Companion.fromClosedRange(from, to, -1);
    }

    public static final int coerceAtLeast(int value, int minimumValue) {
        // Raises values below the floor: coerceAtLeast(3, 5) gives 5, and coerceAtLeast(7, 5)
        // gives 7.
        return value < minimumValue ? minimumValue : value;
    }

    public static final int coerceIn(int value, int minimumValue, int maximumValue) {
        if (minimumValue <= maximumValue) {
            // Clamps into the range: coerceIn(12, 0, 10) gives 10, coerceIn(-3, 0, 10) gives 0,
            // and coerceIn(4, 0, 10) gives 4.
            return value < minimumValue ? minimumValue : value > maximumValue ? maximumValue : value;
        }
        // A minimum above the maximum leaves no valid result, so it throws
        // IllegalArgumentException with both bounds in the message.
        StringBuilder sb = new StringBuilder();
        sb.append("Cannot coerce value to an empty range: maximum ");
        sb.append(maximumValue);
        sb.append(" is less than minimum ");
        sb.append(minimumValue);
        sb.append('.');
        throw new IllegalArgumentException(sb.toString());
    }

    public static final IntRange until(int from, int to) {
        // Nothing lies below Integer.MIN_VALUE, and to - 1 would wrap to MAX_VALUE. Otherwise
        // until(0, 3) covers 0..2.
        if (to <= Integer.MIN_VALUE) {
            return IntRange.Companion.getEMPTY();
        }
        return new IntRange(from, to - 1);
    }

    public static final int coerceAtMost(int value, int maximumValue) {
        // Lowers values above the cap: coerceAtMost(12, 10) gives 10; the long overload below
        // works the same way.
        return value > maximumValue ? maximumValue : value;
    }

    public static final long coerceAtMost(long value, long maximumValue) {
        return value > maximumValue ? maximumValue : value;
    }
}
