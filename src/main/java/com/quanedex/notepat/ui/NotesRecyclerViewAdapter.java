/*
 * Feeds NoteManager's notes into list rows and keeps one selected note across data changes.
 * Selection is held twice: as a row position for drawing and as a note id. When the manager
 * reports a change through onChange, the notes are re-sorted and the same note is found again at
 * its new position. Row clicks update the selection and notify the fragment's listener. Long
 * clicks open a delete popup. The activity's sort button opens a sort dialog, and a confirmed sort
 * triggers the same re-sort path.
 */
package com.quanedex.notepat.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quanedex.notepat.R;
import com.quanedex.notepat.notes.Note;
import com.quanedex.notepat.notes.NoteManager;
import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.ui.fragments.DeleteNoteDialogFragment;
import com.quanedex.notepat.ui.fragments.SortNotesDialog;
import com.quanedex.notepat.utils.functional.Consumer;

import java.text.SimpleDateFormat;
import java.util.List;

public class NotesRecyclerViewAdapter
        extends RecyclerView.Adapter<NotesRecyclerViewAdapter
        .NoteViewHolder> implements NoteManager.OnChangeListener{

    public final static int UNDEFINED_NOTE_POSITION = -1;
    public final static String UNDEFINED_NOTE_ID = "undefined_id";

    private final NoteManager noteManager;
    private final NoteFragment.OnListFragmentInteractionListener onListInteractionListener;
    private Activity activity;
    private Context context;
    private int selectedElementPosition = UNDEFINED_NOTE_POSITION;
    private String selectedNoteId = null;

    public NotesRecyclerViewAdapter(Activity activity, Context context,
                                    NoteManager noteManager,
                                    NoteFragment.OnListFragmentInteractionListener listener) {
        // Registering here means the adapter receives onChange from the moment it exists;
        // NoteFragment removes it again on destroy.
        noteManager.addOnChangeListener(this);
        this.noteManager = noteManager;
        onListInteractionListener = listener;
        this.activity = activity;
        this.context = context;
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_note_list_elem, parent, false);

        // The activity layout must contain sort_notes_button. Its click listener is set again,
        // with the same behaviour, every time a row holder is created.
        Button b = (Button)activity.findViewById(R.id.sort_notes_button);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SortNotesDialog.showSortNotesDialog(activity, new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        // Only a confirmed sort (true) re-sorts and redraws; any other answer
                        // leaves the list as it is.
                        if (aBoolean){
                            onChange();
                        }
                    }
                });
            }
        });


        return new NoteViewHolder(view);
    }


    public void selectNote(String noteId){
        // The sentinel id skips the lookup. An unknown id yields -1 from getNotePosition, which
        // selectNoteAt then ignores.
        if (!noteId.equals(UNDEFINED_NOTE_ID)){
            selectNoteAt(getNotePosition(noteId));
        }
    }
    public void selectNoteAt(int position){
        // Out-of-range positions, including -1, leave the current selection unchanged and trigger
        // no redraw.
        if (position >= 0 && position < noteManager.getNotesCount()){
            // select note in this position
            selectedElementPosition = position;
            // Set the id of the selected note - we will want to track it even if it changes it's position
            selectedNoteId = noteManager.getTextNoteAt(position).getId();
            // Redraw the view
            notifyDataSetChanged();
        }
    }


    /**
     * Linear search by id over the manager's current order. Returns -1 when no note matches, or
     * when reading the notes throws a StorageException, which is only printed.
     */
    public int getNotePosition(String noteId){
        int pos = UNDEFINED_NOTE_POSITION;

        try {
            List<Note> notes = noteManager.getNotes();
            for(int i=0; i<notes.size(); i++){
                if (notes.get(i).getId().equals(noteId))
                {
                    pos = i;
                    break;
                }
            }
        } catch (StorageException e) {
            e.printStackTrace();
        }
        return pos;
    }

    public int getNotePosition(Note note){
        if (note != null){
            return getNotePosition(note.getId());
        } else {
            return UNDEFINED_NOTE_POSITION;
        }
    }

    @Override
    public void onBindViewHolder(final NoteViewHolder holder, int position) {
        holder.setNoteData(noteManager.getTextNoteAt(position));
        // Compares the holder's adapter position to the stored one, so only the matching row is
        // drawn as selected.
        holder.setSelected(holder.getAdapterPosition() == selectedElementPosition);

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onListInteractionListener != null) {
                    // The listener is told first, with the row's position at the time of the
                    // click.
                    onListInteractionListener.onListFragmentElementClicked(holder.note, holder.getAdapterPosition());

                    // deselect the previously selected note and inform the recycler view about it.
                    int lastSelectedElem = selectedElementPosition;
                    selectedElementPosition = holder.getAdapterPosition();
                    selectedNoteId = holder.getNote().getId();

                    // Only the old and new rows are redrawn, not the whole list. For example,
                    // moving the selection from row 2 to row 5 refreshes exactly rows 2 and 5.
                    notifyItemChanged(lastSelectedElem);
                    notifyItemChanged(selectedElementPosition);
                }
            }
        });

        holder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DeleteNoteDialogFragment.showDeletePopup(v, activity, holder.note);
                // Returning true consumes the long press, so the ordinary click handler does not
                // also fire.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return noteManager.getNotesCount();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Clears every listener registered on the manager, not just this adapter.
        noteManager.clearOnChangeListeners();
    }

    @Override
    public void onChange() {
        // If the selected note got deleted, make sure to account for that.
        if (selectedNoteId != null){
            // A selected note that the manager no longer stores has been deleted, so the selection
            // is dropped before sorting.
            if (!noteManager.isNoteSaved(selectedNoteId)){
                selectedElementPosition = UNDEFINED_NOTE_POSITION;
                selectedNoteId = null; // unselect
            }
        }

        // Sort notes before selecting one.
        noteManager.sortNotes();

        // If the changes are accompanied by a selected note
        boolean selectedNoteTracked = (selectedElementPosition != UNDEFINED_NOTE_POSITION &&
                selectedNoteId != null);

        if (selectedNoteTracked){
            // select the tracked note - in a new position
            selectedElementPosition = getNotePosition(selectedNoteId);
            selectNoteAt(selectedElementPosition);
        } else {
            // There is no selected note that we need to populate. Redraw the view, but nothing gets selected.
            notifyDataSetChanged();
        }
    }

    /**
     * Holds one row's views and the Note it currently shows; the TextView fields are filled by
     * ButterKnife.bind in the constructor.
     */
    public class NoteViewHolder extends RecyclerView.ViewHolder {
        public final View view;

        // Views inside the note in a list
        @BindView(R.id.list_elem_note_id_textview)
        TextView noteIdTextiew;
        @BindView(R.id.note_list_title_text)
        TextView noteTitleTextView;
        @BindView(R.id.note_list_last_edit_time)
        TextView noteLastEditTime;

        private Note note;

        public NoteViewHolder(View view) {
            super(view);
            this.view = view;
            ButterKnife.bind(this, view);
        }

        public Note getNote() {
            return note;
        }

        public void setNoteData(Note note){
            this.note = note;
            noteIdTextiew.setText(note.getId());

            String title = note.getTitle();
            // A null or empty title shows the untitled string resource instead.
            if (title == null || title.isEmpty()){
                noteTitleTextView.setText(R.string.untitled);
            } else {
                noteTitleTextView.setText(note.getTitle());
            }

            // The time uses a fixed 24-hour pattern, so 2 PM shows as 14:xx:xx, while the date
            // part follows the device's locale date format. The label, date, a comma and the time
            // are joined in that order.
            String timeStr = (new SimpleDateFormat("HH:mm:ss")).format(note.getLastEditTime());
            String finalTimeStr = view.getContext().getString(R.string.last_edit)
                    + DateFormat.getDateFormat(activity).format(note.getLastEditTime())
                    + ", " + timeStr;
            noteLastEditTime.setText(finalTimeStr);
        }

        @Override
        public String toString() {
            // Appends the shown title, in quotes, to the default holder description.
            return super.toString() + " '" + noteTitleTextView.getText() + "'";
        }

        public void setSelected(boolean selected){
            view.setSelected(selected);
        }
    }
}
