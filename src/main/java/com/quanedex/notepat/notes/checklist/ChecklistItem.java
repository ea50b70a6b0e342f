/*
 * Represents one checklist entry: its plain text, optional formatting info, checked flag and
 * position in its list, plus a random UUID that is not serialized. The UUID survives copying but
 * not serialization, and equals and hashCode ignore it, comparing only text, format, checked state
 * and position. Display text is rebuilt from the text and the format info when format info is
 * present.
 */
package com.quanedex.notepat.notes.checklist;

import android.text.Spanned;

import com.quanedex.notepat.notes.TextFormatInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import lombok.SneakyThrows;

public class ChecklistItem implements Serializable {

  private static final long serialVersionUID = 16117617432L;
  private String text = "";
  /**
   * Transient, so it is written out nowhere and is replaced by readObject after deserialization;
   * within one session it identifies the item even across copies.
   */
  private transient UUID id = UUID.randomUUID();
  private boolean isChecked;
  private int position;
  private TextFormatInfo textFormatInfo;

  public ChecklistItem(int position) {
    this.position = position;
  }

  /**
   * The copy keeps the same id and shares the textFormatInfo reference, while a null source text
   * becomes "".
   */
  public ChecklistItem(ChecklistItem checklistItem) {
    this(checklistItem.position);
    this.isChecked = checklistItem.isChecked();
    this.text = checklistItem.getText() != null ? checklistItem.getText() : "";
    this.textFormatInfo = checklistItem.textFormatInfo;
    this.id = checklistItem.id;
  }

  private void readObject(ObjectInputStream in)
          throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // the id is transient, so a deserialized item needs a fresh one
    if (id == null)
      id = UUID.randomUUID();
  }

  public UUID getId() {
    return id;
  }

  public int getPosition() {
    return position;
  }

  /**
   * SneakyThrows lets checked exceptions from toSpanned propagate without a throws clause.
   */
  @SneakyThrows
  public CharSequence getDisplayText() {
    CharSequence out = textFormatInfo != null ?
            textFormatInfo.toSpanned(text, null, null) : text;
    // A null result from formatting is replaced by "", so callers never receive null.
    if (out == null) out = "";
    return out;
  }

  public String getText() {
    return text;
  }

  public boolean isChecked() {
    return isChecked;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ChecklistItem that = (ChecklistItem) o;
    // Position takes part in equality, so moving an item changes its equals and hashCode result;
    // the id is left out.
    return isChecked == that.isChecked &&
            position == that.position &&
            Objects.equals(text, that.text) &&
            Objects.equals(textFormatInfo, that.textFormatInfo);
  }

  @Override
  public int hashCode() {
    return Objects.hash(isChecked, position, text, textFormatInfo);
  }

  // ===============================================================================================
  // ========================================= MUTATORS ============================================

  public void setChecked(boolean checked) {
    isChecked = checked;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  @SneakyThrows
  public void setFormattedText(Spanned spanned) {
    // The plain string is stored as the text and the formatting is kept separately; a null spanned
    // throws NullPointerException here.
    setText(spanned.toString());
    textFormatInfo = new TextFormatInfo(spanned);
  }

  public void setText(String text) {
    // A null text is ignored and the previous value kept, so this setter never leaves text null.
    if (text != null)
      this.text = text;
  }

  @Override
  public String toString() {
    // Newlines in the text are shown as "$" to keep the output on one line.
    return "[ChkItem]" +
            " id=" + id +
            ", #=" + hashCode() +
            " isChkd=" + isChecked +
            ", txt='" + (text == null ? "null" : text.replace("\n", "$")) + '\'' +
            ", pos=" + position +
            ", txtFrmtInf=" + textFormatInfo;
  }
}
