/*
 * Holds the views of one note row in a RecyclerView list and fills them from a NoteMetadata and,
 * optionally, a SearchResult. bind sets the title and a time line, using creation or last-edit
 * time according to a flag set earlier through setShowCreationTime. bindSearchMatches then paints
 * highlights over the title and a preview line. bind always sets the title as a spannable buffer,
 * and highlightTitleMatches casts to that, so bind must run before bindSearchMatches.
 */
package com.quanedex.notepat.notelist;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quanedex.notepat.R;
import com.quanedex.notepat.categories.NoteCategory;
import com.quanedex.notepat.notes.NoteMetadata;
import com.quanedex.notepat.ui.fragments.BaseNoteFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import search.SearchMatches;
import search.SearchResult;

import util.AppUtils;

public class NoteViewHolder extends RecyclerView.ViewHolder {

    final public View rootView;
    /**
     * Read only by bind, so a change through setShowCreationTime shows up at the next bind.
     */
    private boolean showCreationTime;
    @BindView(R.id.note_list_title_text)
    TextView noteTitleTextView;
    @BindView(R.id.note_list_last_edit_time)
    TextView noteLastEditTime;
    @BindView(R.id.note_list_elem_categories)
    TextView noteCategoriesTextView;
    @BindView(R.id.note_list_elem_text_preview)
    TextView noteTextSearchMatchPreview;
    /**
     * The note last passed to bind, possibly null; getNoteId reads it.
     */
    NoteMetadata note;

    NoteViewHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;
        // Fills the four @BindView fields from itemView; the other methods assume this has run.
        ButterKnife.bind(this, itemView);
    }

    /**
     * Adds one BackgroundColorSpan per range, from start to end; each range must fall within the
     * text or setSpan throws.
     */
    private void highlightMatches(Spannable text, List<SearchMatches.MatchRange> matches) {
        for (int i = 0; i < matches.size(); i++) {
            SearchMatches.MatchRange range = matches.get(i);
            text.setSpan(new BackgroundColorSpan(BaseNoteFragment.getSearchHighlightColor()), range.start, range.end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    private void showSearchPreview(SearchResult result) {
        List<SearchMatches.MatchRange> matches = result.getPreviewMatches();
        boolean hasText = !TextUtils.isEmpty(result.getPreviewText());
        noteTextSearchMatchPreview.setVisibility(hasText ? View.VISIBLE : View.GONE);
        if (!hasText || matches.isEmpty()) {
            return;
        }
        // Setting the text as SPANNABLE is what makes the cast on the next line valid, since
        // getText then returns the spannable buffer.
        noteTextSearchMatchPreview.setText(result.getPreviewText(), TextView.BufferType.SPANNABLE);
        Spannable text = ((Spannable) noteTextSearchMatchPreview.getText());
        highlightMatches(text, matches);
    }

    private void highlightTitleMatches(SearchResult result) {
        // The cast holds because bind always sets the title with BufferType.SPANNABLE.
        Spannable text = ((Spannable) noteTitleTextView.getText());
        List<SearchMatches.MatchRange> matches = result.getTitleMatches();
        if (TextUtils.isEmpty(text) || matches.isEmpty()) {
            return;
        }
        highlightMatches(text, matches);
    }

    String getNoteId() {
        // Fallback id returned when there is no note or the note has no id, so callers never get
        // null.
        final String ERROR_ID = "#$@#@$undefined_id_&&(&(&&%%^";
        return note != null && note.getId() != null ? note.getId() : ERROR_ID;
    }

    void setItemActivated(boolean activated) {
        rootView.setActivated(activated);
    }

    void setCategories(Set<NoteCategory> categories) {
        // An empty set hides the view and leaves it with empty text, since the loop adds nothing.
        noteCategoriesTextView.setVisibility(categories.isEmpty() ? View.GONE : View.VISIBLE);
        int len = 0;
        List<String> catsToPrint = new ArrayList<>();
        for (NoteCategory k : categories) {
            // Adds two for the ", " separator, and stops once the text would pass 32 characters,
            // ending with a count of the categories not shown, this one included. With Work,
            // Personal, Shopping, Travel: len goes 6, 16, 26, then 34 at Travel, where "(+1)"
            // gives 38 > 32, so the text is "Work, Personal, Shopping, (+1)".
            len += k.name.length() + 2;
            int size = catsToPrint.size();
            String rest = "(+" + (categories.size() - size) + ")";
            if (rest.length() + len > 32) {
                catsToPrint.add(rest);
                break;
            }
            catsToPrint.add(k.name);
        }
        String join = TextUtils.join(", ", catsToPrint);
        noteCategoriesTextView.setText(join);
    }

    /**
     * A null result only hides the preview line.
     */
    void bindSearchMatches(SearchResult result) {
        if (result != null) {
            highlightTitleMatches(result);
            showSearchPreview(result);
        } else {
            noteTextSearchMatchPreview.setVisibility(View.GONE);
        }
    }

    void bind(NoteMetadata note, Context context) {
        this.note = note;
        if (note != null) {
            String title = note.getTitle();
            // The title falls back to the text preview, then to the untitled string.
            if (title != null && !title.isEmpty()) {
                noteTitleTextView.setText(title, TextView.BufferType.SPANNABLE);
            } else if (!TextUtils.isEmpty(note.getTextPreview())) {
                noteTitleTextView.setText(note.getTextPreview(), TextView.BufferType.SPANNABLE);
            } else {
                noteTitleTextView.setText(R.string.untitled, TextView.BufferType.SPANNABLE);
            }

            if (showCreationTime) {
                String creationString = rootView.getContext().getString(R.string.creation_time);
                String dateString = AppUtils.formatDate(context, note.getCreationTime());
                noteLastEditTime.setText(creationString + dateString);
            } else {
                String lastEditString = rootView.getContext().getString(R.string.last_edit);
                String dateString = AppUtils.formatDate(context, note.getLastEditTime());
                noteLastEditTime.setText(lastEditString + dateString);
            }
        } else {
            noteTitleTextView.setText(R.string.title_error, TextView.BufferType.SPANNABLE);
        }
    }

    void setItemSelected(boolean selected) {
        rootView.setSelected(selected);
    }

    public void setShowCreationTime(boolean showCreationTime) {
        this.showCreationTime = showCreationTime;
    }

    @Override
    public String toString() {
        return super.toString() + " '" + noteTitleTextView.getText() + "'";
    }
}
