/*
 * Iterates an arithmetic progression of ints from first to last inclusive, moving by step each
 * time, as a Kotlin IntIterator.
 */
package app.ranges;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

public final class IntProgressionIterator extends IntIterator {
    private final int finalElement;
    private boolean hasNextValue;
    private int nextValue;
    private final int step;

    /**
     * Yields first, first+step, ... up to last. For example, (1, 7, 3) gives 1, 4, 7. Iteration stops only
     * when it lands exactly on last.
     */
    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.finalElement = last;
        boolean hasNext = true;
        // The progression is empty when step points away from last, as with a positive step and
        // first greater than last; (5, 1, 1) yields nothing.
        if (step > 0 ? first > last : first < last) {
            hasNext = false;
        }
        this.hasNextValue = hasNext;
        // When empty, nextValue equals last while hasNextValue is false, so the first nextInt call
        // falls through to the throw.
        this.nextValue = !hasNext ? last : first;
    }

    @Override // java.util.Iterator
    public boolean hasNext() {
        return this.hasNextValue;
    }

    @Override // app.listbase.IntIteratorBase
    public int nextInt() {
        int i = this.nextValue;
        // On reaching finalElement the flag is cleared and the value is returned once; a further
        // call throws NoSuchElementException.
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
