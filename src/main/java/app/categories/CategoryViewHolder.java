/*
 * Holds a category row's view and the NoteCategory that CategoryAdapter assigns to it on each
 * bind.
 */
package app.categories;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quanedex.notepat.categories.NoteCategory;

/**
 * View holder for a note category
 */
public class CategoryViewHolder extends RecyclerView.ViewHolder {

    NoteCategory category;

    public CategoryViewHolder(View itemView) {
        super(itemView);
    }
}
