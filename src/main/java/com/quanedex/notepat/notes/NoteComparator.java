/*
 * Orders note metadata by turning a NoteSortingMethod into the matching NoteMetadataSortingMethod
 * once, at construction, and handing each comparison to the comparator that constant supplies.
 * compare and compareMetadata give the same result, so an instance works wherever a
 * Comparator<NoteMetadata> is expected.
 */
package com.quanedex.notepat.notes;

import java.util.Comparator;

public class NoteComparator implements Comparator<NoteMetadata> {

  private NoteMetadataSortingMethod metadataSortingMethod;

  public NoteComparator(NoteSortingMethod noteSortingMethod) {
    this.metadataSortingMethod = toMetadataSortingMethod(noteSortingMethod);
  }

  private static NoteMetadataSortingMethod toMetadataSortingMethod(NoteSortingMethod noteSortingMethod) {
    // BY_TITLE_DESC and any constant not listed here fall to default, so an unmatched method sorts
    // by title descending. A null argument makes the enum switch throw NullPointerException.
    switch (noteSortingMethod) {
      case BY_EDIT_TIME_ASC: return NoteMetadataSortingMethod.BY_EDIT_TIME_ASC;
      case BY_TITLE_ASC: return NoteMetadataSortingMethod.BY_TITLE_ASC;
      case BY_EDIT_TIME_DESC: return NoteMetadataSortingMethod.BY_EDIT_TIME_DESC;
      case BY_CREATION_TIME_ASC: return NoteMetadataSortingMethod.BY_CREATION_TIME_ASC;
      case BY_CREATION_TIME_DESC: return NoteMetadataSortingMethod.BY_CREATION_TIME_DESC;
      case BY_COLOR_ASC: return NoteMetadataSortingMethod.BY_COLOR_ASC;
      case BY_TITLE_DESC:
      default: return NoteMetadataSortingMethod.BY_TITLE_DESC;
    }
  }

  public int compareMetadata(NoteMetadata o1, NoteMetadata o2) {
    return metadataSortingMethod.getSortingMethod().compare(o1, o2);
  }

  @Override
  public int compare(NoteMetadata o1, NoteMetadata o2) {
    return compareMetadata(o1, o2);
  }

  @Override
  public String toString() {
    return "NoteComparator for " + metadataSortingMethod.name();
  }
}
