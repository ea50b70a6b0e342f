/*
 * Holds one note card's views and fills them: the title with fallbacks, a created or edited date
 * chosen by the sort flag, a shortened category line, and search-match highlights in the title and
 * snippet. The static helpers recolor the card's StateListDrawable background by updating the
 * gradient of a non-activated state entry, and tint activated colored cards. Callers set the sort
 * flag before bind, and call bind before bindSearchResult, because title highlighting casts the
 * text that bind set as spannable.
 */
package app.notes.list;

import search.MatchList;
import search.HighlightColors;
import search.SearchHighlights;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import app.support.AppUtils;

import com.quanedex.notepat.R;
import com.quanedex.notepat.categories.NoteCategory;
import com.quanedex.notepat.notes.NoteMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class NoteViewHolder extends RecyclerView.ViewHolder {
    @NonNull
    public final View view;
    @NonNull
    TextView dateView;
    /**
     * Note from the last bind, null after a failed one; the click listeners and getNoteId read it.
     */
    NoteMetadata note;
    TextView titleView;
    private boolean sortByCreation;
    TextView categoriesView;
    TextView contentView;

    NoteViewHolder(@NonNull View itemView) {
        super(itemView);
        this.view = itemView;
        categoriesView = itemView.findViewById(R.id.note_categoriesView);
        titleView = itemView.findViewById(R.id.note_titleView);
        dateView = itemView.findViewById(R.id.note_dateView);
        contentView = itemView.findViewById(R.id.note_contentView);
    }

    /**
     * Returns the gradient the selector would draw for state, or null on API 29 and up when no
     * entry matches. Older APIs switch the selector to that state, read its current drawable and
     * then restore the old state, so the visible background is unchanged.
     */
    public static GradientDrawable findStateDrawable(StateListDrawable stateDrawable, int[] state) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int index = stateDrawable.findStateDrawableIndex(state);
            return (index != -1) ? (GradientDrawable) stateDrawable.getStateDrawable(index) : null;
        } else {
            int[] current = stateDrawable.getState();
            stateDrawable.setState(state);
            GradientDrawable result = (GradientDrawable) stateDrawable.getCurrent();
            stateDrawable.setState(current);
            return result;
        }
    }

    /**
     * Negative attributes require a state to be absent: true targets entries that are neither
     * activated nor active, false targets entries that are not activated.
     */
    public static int[] activatedStates(boolean checked) {
        if (checked)
            return new int[]{-android.R.attr.state_activated, -android.R.attr.state_active};
        return new int[]{-android.R.attr.state_activated};
    }

    private void highlightMatches(Spannable spannableText, List<MatchList.MatchSpan> matches) {
        for (int i = 0; i < matches.size(); i++) {
            MatchList.MatchSpan span = matches.get(i);
            // Spans use the match offsets into this text; INCLUSIVE_EXCLUSIVE extends a highlight
            // over text inserted at its start but not at its end.
            spannableText.setSpan(new BackgroundColorSpan(HighlightColors.highlightColor()),
                    span.start, span.end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    public static void applyTint(@NonNull RecyclerView.ViewHolder holder,
                                 final Integer noteColor,
                                 boolean isThemedDark,
                                 boolean activated) {
        // Only an activated, colored card is tinted, with LIGHTEN on dark themes and MULTIPLY
        // otherwise; every other case clears the tint so a recycled view loses an earlier one.
        if (noteColor != null && activated) {
            holder.itemView.setBackgroundTintList(ColorStateList.valueOf(noteColor));
            holder.itemView.setBackgroundTintMode(isThemedDark ? PorterDuff.Mode.LIGHTEN : PorterDuff.Mode.MULTIPLY);
        } else {
            holder.itemView.setBackgroundTintList(null);
            holder.itemView.setBackgroundTintMode(null);
        }
    }

    /**
     * Sets the colors of the gradient used by the background selector. In case of label color, a new gradient
     * is computed (in a similar way) and overrides gradient colors of the label.
     *
     * @param holder         a note view holder
     * @param primaryColor   default gradient, first color
     * @param secondaryColor default gradient, second color
     * @param noteColor      label color of the note
     */
    public static void applyColors(@NonNull RecyclerView.ViewHolder holder,
                                   @ColorInt int primaryColor,
                                   @ColorInt int secondaryColor,
                                   final Integer noteColor,
                                   boolean compactList) {
        StateListDrawable selector = (StateListDrawable) holder.itemView.getBackground();
        // An activated card keeps the passed default colors; only a non-activated colored card
        // derives its gradient from the note color.
        if (noteColor != null && !holder.itemView.isActivated()) {
            // calculate new primary color
            float[] hsl = new float[3];
            ColorUtils.colorToHSL(noteColor, hsl);
            // Primary is the note color itself after an HSL round trip.
            primaryColor = ColorUtils.HSLToColor(hsl);
            // calc secondary color
            hsl[2] *= 1.15f; // increase lightness by 15 %
            // Example: lightness 0.40 becomes 0.46 for the secondary stop.
            int newSecondary = ColorUtils.HSLToColor(hsl);
            secondaryColor = newSecondary;
        }

        // The compact flag picks which non-activated state entry gets recolored; if none matches,
        // nothing changes.
        int[] state = activatedStates(compactList);
        GradientDrawable gradient = findStateDrawable(selector, state);
        if (gradient != null) {
            gradient.mutate(); // getDrawable caches instances of drawables => to avoid changes for all get() calls
            gradient.setColors(new int[]{primaryColor, secondaryColor});
        }
    }

    /**
     * An empty snippet hides the content line. The text is replaced whenever the snippet is
     * non-empty and highlighted when there is at least one snippet match.
     */
    private void bindSnippet(SearchHighlights matches) {
        List<MatchList.MatchSpan> matchSpans = matches.getSnippetMatches();
        boolean noDisplayableContent = TextUtils.isEmpty(matches.getSnippet());
        contentView.setVisibility(noDisplayableContent ? View.GONE : View.VISIBLE);
        if (!noDisplayableContent) {
            // Set as SPANNABLE so the cast to Spannable below holds.
            contentView.setText(matches.getSnippet(), TextView.BufferType.SPANNABLE);
            if (!matchSpans.isEmpty()) {
                highlightMatches((Spannable) contentView.getText(), matchSpans);
            }
        }
    }

    private void bindTitleHighlights(SearchHighlights matches) {
        // The cast relies on bind having set the title with BufferType.SPANNABLE, so this must run
        // after bind.
        Spannable title = (Spannable) titleView.getText();
        List<MatchList.MatchSpan> matchList = matches.getTitleMatches();
        if (!TextUtils.isEmpty(title) && !matchList.isEmpty()) {
            highlightMatches(title, matchList);
        }
    }

    String getNoteId() {
        // Never null: a missing note or id yields a fixed marker string, so callers can compare
        // without null checks.
        return note != null && note.getId() != null
                        ? note.getId(): "#$@#@$undefined_id_&&(&(&&%%^";
    }

    void setActivated(boolean activated) {
        view.setActivated(activated);
    }

    void setCategories(Set<NoteCategory> categories) {
        // An empty set hides the line and leaves its text empty.
        categoriesView.setVisibility(categories.isEmpty() ? View.GONE : View.VISIBLE);
        // Builds a comma-joined line that fits 32 characters, counted together with a "(+n)"
        // overflow marker, where n counts the categories not yet shown, the current one included;
        // the first name also pays 2 for a separator it never shows.
        int limit = 32;
        int length = 0;
        List<String> catsAcceptable = new ArrayList<>();

        for (NoteCategory category: categories) {
            length += 2; // ", "
            length += category.name.length();
            int count = catsAcceptable.size();
            String omitted = "(+" + (categories.size() - count) + ")";
            // Example with Work, Personal, Ideas, Shopping, Travel in that iteration order: totals
            // 6+4, 16+4 and 23+4 fit, then 33+4 exceeds 32, giving "Work, Personal, Ideas, (+2)".
            if (length + omitted.length() <= limit) {
                catsAcceptable.add(category.name);
            } else {
                catsAcceptable.add(omitted);
                break;
            }
        }

        String catsDisplayable = TextUtils.join(", ", catsAcceptable);
        categoriesView.setText(catsDisplayable);
    }

    void bindSearchResult(SearchHighlights searchResult) {
        // Applies title highlights, then the snippet; when this note has no highlights, the
        // content line is hidden.
        if (searchResult != null) {
            bindTitleHighlights(searchResult);
            bindSnippet(searchResult);
        } else {
            contentView.setVisibility(View.GONE);
        }
    }

    void bind(@Nullable NoteMetadata noteMetadata, Context context) {
        this.note = noteMetadata;
        if (noteMetadata != null) {
            String title = noteMetadata.getTitle();
            // An empty title falls back to the text preview, then to a fixed empty-note string.
            if (title == null || title.isEmpty()) {
                if (!TextUtils.isEmpty(noteMetadata.getTextPreview())) {
                    titleView.setText(noteMetadata.getTextPreview(), BufferType.SPANNABLE);
                } else {
                    titleView.setText(R.string.NoViHo_b_tV_empty_text, BufferType.SPANNABLE);
                }
            } else {
                titleView.setText(title, BufferType.SPANNABLE);
            }

            // sortByCreation, set before this call, picks the creation date or the last-edit date.
            if (sortByCreation) {
                String header = view.getContext().getString(R.string.ND_comp_createdHeader) +
                        AppUtils.formatDateTime(context, noteMetadata.getCreationDate());
                dateView.setText(header);
            } else {
                String header = view.getContext().getString(R.string.ND_comp_edited_header) +
                        AppUtils.formatDateTime(context, noteMetadata.getLastEditDate());
                dateView.setText(header);
            }
        } else {
            // A null note shows the failed-load title and clears the date.
            titleView.setText(R.string.NoViHo_b_loader_failed, BufferType.SPANNABLE);
            dateView.setText("");
        }
    }

    void setSelectedState(boolean selected) {
        view.setSelected(selected);
    }

    @Override
    public String toString() {
        return super.toString() + " '" + titleView.getText() + "'";
    }

    public void setSortByCreation(boolean sortByCreation) {
        this.sortByCreation = sortByCreation;
    }
}
