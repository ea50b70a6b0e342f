/*
 * Holds the ordered items of a note's checklist and keeps each item's stored position equal to its
 * list index after inserts, moves and removals. The copy constructor duplicates every item, and
 * equality and hashing depend only on the item list, so two checklists with equal items in the
 * same order compare equal.
 */
package com.quanedex.notepat.notes.checklist;

import android.text.Spanned;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class Checklist implements Serializable {

  private static final long serialVersionUID = 16117617234L;

  private ArrayList<ChecklistItem> items = new ArrayList<>();

  public Checklist() {
  }

  public Checklist(Checklist o) {
    ArrayList<ChecklistItem> cloneItems = new ArrayList<>();
    for (ChecklistItem item : o.items)
      cloneItems.add(new ChecklistItem(item));
    this.items = cloneItems;
  }

  public static Checklist create(Spanned... texts) {
    Checklist targetChecklist = new Checklist();
    targetChecklist.items = new ArrayList<>();
    // Each item's position is its argument index, so three texts give positions 0, 1 and 2.
    for (int i = 0; i < texts.length; i++) {
      final ChecklistItem checklistItem = new ChecklistItem(i);
      checklistItem.setFormattedText(texts[i]);
      targetChecklist.items.add(checklistItem);
    }
    return targetChecklist;
  }

  private void updatePositions() {
    for (int i = 0; i < items.size(); i++) {
      items.get(i).setPosition(i);
    }
  }

  /**
   * positionAbove must lie between 0 and size inclusive, otherwise ArrayList.add throws
   * IndexOutOfBoundsException. Items at and after it shift down one and are renumbered.
   */
  public void insertItem(int positionAbove, String text) {
    ChecklistItem item = new ChecklistItem(positionAbove);
    item.setText(text);
    items.add(positionAbove, item);
    updatePositions();
  }

  public String getProgress() {
    int checked = 0;
    for (ChecklistItem item : items) {
      if (item != null && item.isChecked())
        checked++;
    }
    // Null items count toward the total but never as checked; 2 checked out of 5 gives "2/5".
    return String.format("%d/%d", checked, items.size());
  }

  public List<ChecklistItem> getItems() {
    return items;
  }

  public int size() {
    return getItems().size();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Checklist checklist = (Checklist) o;
    return Objects.equals(items, checklist.items);
  }

  public void moveItem(int from, int to) {
    // The remove comes before the add, so moving 0 to 2 in [a,b,c] gives [b,c,a] with positions
    // renumbered 0, 1, 2.
    synchronized (this) {
      ChecklistItem item = items.remove(from);
      items.add(to, item);
      updatePositions();
    }
  }

  public void removeItems(Collection<Integer> collection) {
    final Collection<ChecklistItem> targetCollection = new ArrayList<>();
    // Indexes are resolved to items before anything is removed, so each index refers to the list
    // as it was; removing {0,2} from [a,b,c] leaves [b] at position 0.
    for (Integer integer : collection)
      targetCollection.add(items.get(integer));
    items.removeAll(targetCollection);
    updatePositions();
  }

  @Override
  public int hashCode() {
    return Objects.hash(items);
  }

  @Override
  public String toString() {
    return "[ChckLst]:" + TextUtils.join(",", items);
  }

}
