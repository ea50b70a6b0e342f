/*
 * Hosts the note list. On creation it takes the shared NoteManager from the application. On view
 * creation it wires the RecyclerView to a NotesRecyclerViewAdapter, which reads notes from that
 * manager and forwards row clicks to the host activity. The host must implement
 * OnListFragmentInteractionListener, checked in onAttach; that callback runs before onCreateView,
 * so the listener is already set when the adapter is built. On destroy the adapter is removed from
 * the manager's change listeners.
 */
package com.quanedex.notepat.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanedex.notepat.NotepatApplication;
import com.quanedex.notepat.R;
import com.quanedex.notepat.notes.Note;
import com.quanedex.notepat.notes.NoteManager;

public class NoteFragment extends Fragment {

    private NoteManager noteManager;
    private RecyclerView recyclerView;

    /**
     * Stays at 1 within this class, so the branch below picks a vertical linear list; a value
     * above 1 would switch to a grid with that many columns.
     */
    private int columnCount = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        noteManager = ((NotepatApplication)(getActivity()
                .getApplication()))
                .getNoteManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Context context;
        NotesRecyclerViewAdapter recyclerViewAdapter;

        View view = inflater.inflate(R.layout.fragment_note_list, container, false);
        View listView = view.findViewById(R.id.note_list_recycler_view);

        // Set the adapter
        if (listView instanceof RecyclerView) {
            context = listView.getContext();
            recyclerView = (RecyclerView) listView;

            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }

            // The adapter gets the activity, which it uses to find the sort button and show
            // dialogs, plus the application context and the listener captured in onAttach.
            recyclerViewAdapter = new NotesRecyclerViewAdapter(getActivity(), getActivity().getApplicationContext(),
                    noteManager, mListener);

            recyclerView.setAdapter(recyclerViewAdapter);
        }

        return view;
    }


    public RecyclerView getRecyclerView(){
        getView();
        return recyclerView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the adapter so the manager stops calling onChange on a list whose fragment
        // is gone.
        noteManager.removeOnChangeListener((NotesRecyclerViewAdapter) recyclerView.getAdapter());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host cannot receive row clicks.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private OnListFragmentInteractionListener mListener;

    public interface OnListFragmentInteractionListener {
        void onListFragmentElementClicked(Note item, int adapterPos);
    }
}
