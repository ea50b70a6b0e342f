package app.ranges;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

public final class IntProgressionIterator extends IntIterator {
    private final int finalElement;
    private boolean hasNextValue;
    private int nextValue;
    private final int step;

    /**
     * Yields i, i+step, ... up to i2. For example, (1, 7, 3) gives 1, 4, 7. Iteration stops only
     * when it lands exactly on i2.
     */
    public IntProgressionIterator(int i, int i2, int i3) {
        this.step = i3;
        this.finalElement = i2;
        boolean z = true;
        // Empty when the start already lies past the end in the step's direction, as in (5, 1, 1).
        if (i3 > 0 ? i > i2 : i < i2) {
            z = false;
        }
        this.hasNextValue = z;
        this.nextValue = !z ? i2 : i;
    }

    @Override // java.util.Iterator
    public boolean hasNext() {
        return this.hasNextValue;
    }

    @Override // app.listbase.IntIteratorBase
    public int nextInt() {
        int i = this.nextValue;
        // Testing for the final element instead of adding and comparing lets Integer.MAX_VALUE be
        // the last element without wrapping.
        if (i != this.finalElement) {
            this.nextValue = this.step + i;
        } else if (this.hasNextValue) {
            this.hasNextValue = false;
        } else {
            throw new NoSuchElementException();
        }
        return i;
    }
}
