/*
 * Records one formatting span as a snapshot: its start and end, the TextFormat it carries, and its
 * Spanned flags, which are set separately after construction.
 */
package com.quanedex.notepat.notes;

/**
 * Data structure to represent formatting of text, its range and position in the text.
 */
public class TextFormatPosition {
    /**
     * Not set by the constructor, so it reads 0 until setFlags is called; TextFormatSelection
     * copies the span's Spanned flags here.
     */
    private int flags;
    private final int start;
    private final int end;
    private final TextFormat style;

    public TextFormatPosition(int start, int end, TextFormat style) {
        this.start = start;
        this.end = end;
        this.style = style;
    }

    public int getEnd() {
        return this.end;
    }

    public int getFlags() {
        return this.flags;
    }

    public int getStart() {
        return this.start;
    }

    public TextFormat getStyle() {
        return this.style;
    }

    public void setFlags(int value) {
        this.flags = value;
    }

    @Override
    public String toString() {
        return "[TextFormatPosition]" + "start=" + this.start + ", end=" + this.end + ", flags=" + this.flags + ", txtFrmt=" + this.style;
    }
}
