package com.quanedex.notepat.history;

import androidx.annotation.Nullable;

import com.quanedex.notepat.storage.Copyable;

import java.util.LinkedList;

/**
 * In-memory history with the newest state at the head. When full, the oldest entry at the tail is
 * dropped first. With capacity 2, adding A, B, C leaves [C, B].
 */
public class StackStateHistoryHolder<T extends Copyable<T>>
        implements StateHistoryHolder<T> {

    static final int DEFAULT_CAPACITY = 1024;

    private LinkedList<T> stack;
    private int capacity = DEFAULT_CAPACITY;

    public StackStateHistoryHolder(int capacity) {
        // Capacity must be at least 1; at 0 every add would evict, and then store anyway.
        if (capacity <= 0) {
            throw new IllegalArgumentException("Capacity should be > 0");
        } else {
            this.capacity = capacity;
        }

        stack = new LinkedList<>();
    }

    public StackStateHistoryHolder() {
        this(DEFAULT_CAPACITY);
    }

    @Override
    public void clear() {
        stack.clear();
    }

    @Override
    public void copyAndUpdate(@Nullable T state) {
        if (state == null) {
            return;
        }

        // purge last element of the stack as not to exceed the size
        // for the newly added entry
        if (stack.size() >= capacity) {
            stack.pollLast();
        }

        // insert a copy of new state to avoid state modifying
        // from the outside world
        stack.addFirst(state.copy());
    }

    @Override
    public void revertToPrevious() {
        // This is a no-op when empty, because pollFirst returns null.
        stack.pollFirst();
    }

    @Nullable
    public T getStateCopy() {
        T state = stack.peekFirst();
        return state != null ? state.copy() : null;
    }

    @Override
    public boolean isEmpty() {
        // This copies the head just to test for null.
        return getStateCopy() == null;
    }

    @Override
    public int getSize() {
        return stack.size();
    }

    @Override
    public int getCapacity() {
        return capacity;
    }
}
