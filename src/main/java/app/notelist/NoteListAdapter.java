/*
 * Feeds a RecyclerView with the ids from NotesViewModel.getNoteList, resolving each id to its
 * metadata at bind time and drawing it through NoteViewHolder. The view model comes from the
 * activity's provider, so the id list and selections are those shared across that activity. Theme
 * colours and the dark-theme and compact-layout flags are read once in the constructor and reused
 * for every row. Clicks and long clicks go to the OnNoteClickListener with the row's current
 * position.
 */
package app.notelist;

import logging.Logger2;

import app.notes.list.NoteAdapter;

import app.core.AppComponents;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.support.ViewUtils;
import app.support.AppUtils;

import com.quanedex.notepat.R;
import com.quanedex.notepat.notes.NoteMetadata;
import com.quanedex.notepat.notes.NoteIndex;
import com.quanedex.notepat.ui.Themes;

import java.util.List;
import java.util.Set;

public class NoteListAdapter extends RecyclerView.Adapter<NoteViewHolder>
{
    private final NotesViewModel viewModel;
    private final AppCompatActivity activity;
    private final OnNoteClickListener listener;
    private final Logger2 logger;

    private final int highlightColor;
    private final int dimColor;
    private final boolean isDarkTheme;
    private final boolean useCompactLayout;

    public NoteListAdapter(AppCompatActivity activity, OnNoteClickListener listener)
    {
        this.viewModel = new ViewModelProvider(activity).get(NotesViewModel.class);
        this.logger = AppComponents.getInstance(activity).getDataCache();
        this.listener = listener;
        this.activity = activity;

        highlightColor = AppUtils.getThemeColor(activity, R.attr.noteHighlightedBgColor);
        dimColor = AppUtils.getThemeColor(activity, R.attr.noteDimmedBgColor);
        isDarkTheme = Themes.isDarkThemeActive(activity);
        useCompactLayout = ViewUtils.isLargeLandscape(activity);
    }

    public interface OnNoteClickListener
    {
        void onNoteClick(NoteMetadata note, int position);
        void onNoteLongClick(NoteMetadata note, int position);
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.content_note_list_entry, parent, false);

        return new NoteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NoteViewHolder holder, int position)
    {
        bindNote(holder, position);
    }

    @Override
    public int getItemCount()
    {
        // Reads the LiveData's current value, so the count follows the last list whose post has
        // been delivered.
        if (viewModel.getNoteList().getValue() == null)
        {
            return 0;

        } else {

            return viewModel.getNoteList().getValue().size();
        }
    }

    private void bindNote(NoteViewHolder holder, int position)
    {
        try
        {
            // An out-of-range position throws here and lands in the catch below.
            String noteId = viewModel.getNoteList().getValue().get(position);

            // Blocks until the note index is available, then looks up this id in it.
            NoteMetadata noteMetadata = (NoteMetadata)viewModel.getAllNotes()
                    .map(notes -> ((NoteIndex)notes).findMetadata(noteId)).blockingGet();

            holder.bind(noteMetadata, activity);
            // Selected means the row's id equals the single selected id; activated means the id is
            // in the multi-selection set.
            holder.setSelectedState(viewModel.getSelectedNoteId().getValue().equals(holder.getNoteId()));
            holder.setActivatedState(viewModel.getSelection().getValue().contains(holder.getNoteId()));

            NoteAdapter.applyNoteColors(holder, noteMetadata, isDarkTheme, useCompactLayout,
                    highlightColor, dimColor);

        } catch (Exception e) {

            // Any failure binds null, so a recycled holder shows the error text rather than the
            // previous row's note.
            holder.bind(null, activity);
            logger.log("[NoReViAd]onBindViewHolder " + e.toString());
        }

        // Set again on every bind; the lambdas read holder.metadata and getAdapterPosition at
        // click time, so they follow the row after it moves.
        holder.root.setOnClickListener(v ->
        {
            if (listener != null)
            {
                listener.onNoteClick(holder.metadata, holder.getAdapterPosition());
            }
        });

        holder.root.setOnLongClickListener(v ->
        {
            if (listener != null)
            {
                listener.onNoteLongClick(holder.metadata, holder.getAdapterPosition());
                // Rebinds the pressed row so its selected and activated state reflect what the
                // listener changed.
                notifyItemChanged(holder.getAdapterPosition());
            }

            // Returning true consumes the long press, so no normal click follows it.
            return true;
        });
    }
}
