package com.quanedex.notepat.ui.fragments;

/**
 * Marks a parent fragment that shows its child ChecklistFragment read-only: no add button and no
 * drag reordering.
 */
public interface ChecklistHostFragment {
}
