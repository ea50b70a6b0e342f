/*
 * Stores a note's plain text alongside a TextFormatInfo that carries its markup, plus an optional
 * colour and checklist, and rebuilds styled text on demand with toSpanned. The setters keep text
 * and formatting in step: setText resets the formatting to plain, and setFormattedText derives
 * both from one Spanned. Colour and cursor position are mirrored into the note's metadata when
 * metadata is present. copy returns a new TextNote through the copy constructor, which shares the
 * format info and checklist instances with the source.
 */
package com.quanedex.notepat.notes;

import logging.Logger2;

import app.storage.ValueSupplier;

import android.text.Editable;
import android.text.Spanned;

import com.quanedex.notepat.notes.checklist.Checklist;
import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.storage.StorageExceptionType;

import lombok.SneakyThrows;

import org.json.JSONException;

/**
 * <p>Represents text data and some text-related data. Setting plain text resets the formatting
 * information to unstyled.
 */
public final class TextNote extends AbstractNote implements ValueSupplier<TextNote> {
    private static final long serialVersionUID = 11231236;
    /**
     * Unstyled text content. Excludes formatting information.
     */
    private String text = "";
    /**
     * May be null after the public constructor; getTextFormatInfo creates a plain one on first
     * access.
     */
    private TextFormatInfo textFormatInfo;
    /**
     * Nullable.
     */
    private Integer color;
    /**
     * Nullable
     */
    private Checklist checklist;

    /**
     * Leaves textFormatInfo unset, so it is created lazily.
     */
    public TextNote(String identifier) {
        super();
        id = identifier;
    }

    TextNote() {
        textFormatInfo = new TextFormatInfo();
    }

    TextNote(TextNote note) {
        super(note);
        text = note.text;
        if (note.textFormatInfo == null) {
            textFormatInfo = new TextFormatInfo();
        } else {
            // The copy and the source share the same format info instance rather than each
            // building its own.
            textFormatInfo = note.textFormatInfo;
        }
        color = note.getColor();
        setChecklist(note.checklist);
    }

    private TextFormatInfo getTextFormatInfo() {
        if (textFormatInfo == null) {
            textFormatInfo = new TextFormatInfo();
        }
        return textFormatInfo;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        textFormatInfo = new TextFormatInfo();
    }

    public boolean hasFormatting() {
        // A missing format info counts as unformatted, and none is created here.
        if (textFormatInfo != null) return !textFormatInfo.isPlainText();
        return false;
    }

    public boolean isFormatUnchanged(Editable input) {
        return getTextFormatInfo().isUnchanged(input);
    }

    public Checklist getChecklist() {
        return checklist;
    }

    /**
     * Color can be null.
     */
    public Integer getColor() {
        return color;
    }

    public int getFormatInfoLength() {
        int result;
        try {
            // Any failure while reading the serialized format gives -1 instead of throwing.
            result = getTextFormatInfo().getSerialized().length();
        } catch (Exception e) {
            result = -1;
        }
        return result;
    }

    /**
     * @param checklist can be null
     */
    public void setChecklist(Checklist checklist) {
        this.checklist = checklist;
    }

    /**
     * @param color can be null
     */
    public void setColor(Integer color) {
        // The metadata colour is updated as well, so colour sorting on metadata sees the new
        // value.
        if (getMetadata() != null) getMetadata().setColor(color);
        this.color = color;
    }

    /**
     * SneakyThrows lets the StorageException escape without a throws clause.
     */
    @SneakyThrows
    public void setFormattedText(Spanned formattedText) {
        // Null input sets the text to empty and the formatting to plain.
        if (formattedText == null) {
            this.text = "";
            textFormatInfo = new TextFormatInfo();
        } else {
            this.text = formattedText.toString();
            try {
                textFormatInfo = new TextFormatInfo(formattedText);
            } catch (JSONException e) {
                throw new StorageException(StorageExceptionType.JsonException, e);
            }
        }
    }

    public Integer getHighlight() {
        // Null when the note has no metadata.
        return ((getMetadata() != null) ? getMetadata().getCursorPosition() : null);
    }

    public void setHighlight(Integer pos) {
        // Ignored when the note has no metadata.
        if (getMetadata() != null) getMetadata().setCursorPosition(pos);
    }

    @Override
    public TextNote copy() {
        return new TextNote(this);
    }

    public long getTextLength() {
        return text.length();
    }

    @SneakyThrows
    public Spanned toSpanned(Logger2 logger, Long threshold) {
        try {
            // JSON errors from parsing the stored markup are rethrown as StorageException.
            return getTextFormatInfo().toSpanned(getText(), logger, threshold);
        } catch (JSONException e) {
            throw new StorageException(StorageExceptionType.JsonException, e);
        }
    }

    @Override
    public String toString() {
        return "[" + TextNote.class.getSimpleName() + "]" +
                "id:" + getId() + "|" +
                "title:" + getTitle() + "|" +
                "text:" + getText() + "|" +
                "created@:" + getCreationTime() + "|" +
                "lastEdited@:" + getLastEditTime();
    }
}
