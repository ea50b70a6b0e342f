/*
 * Shows categories from CategoryViewModel's LiveData in a RecyclerView, in one of two modes chosen
 * by the constructor used. In browse mode, row clicks and the option button pass the category to
 * the supplied consumers, and the checkbox is hidden. In pick mode, each row's checkbox is ticked
 * when the category's id is in checkedNames, and clicks report the new state to the listener.
 * onCreateViewHolder inflates the rows, and bindCategory fills them by reading the current list
 * value on every bind.
 */
package app.categories;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quanedex.notepat.R;
import com.quanedex.notepat.categories.NoteCategory;

import callbacks.CheckChangeListener;

import com.quanedex.notepat.utils.functional.Consumer;

import app.support.ViewUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Recycler adapter displays the categories in a list using the CategoryViewHolder
 */
public class CategoryAdapter extends RecyclerView.Adapter {
    private final CategoryViewModel viewModel;
    private final Consumer onItemClick;
    private final Consumer onItemAction;
    private final CheckChangeListener onCheckChanged;
    private final Set checkedNames;

    CategoryAdapter(CategoryViewModel viewModel, Consumer onItemClick, Consumer onItemAction) {
        this.viewModel = viewModel;
        this.onItemClick = onItemClick;
        this.onItemAction = onItemAction;
        this.onCheckChanged = null;
        // Browse mode has no selection, so an empty set keeps the contains lookup in bindCategory
        // harmless if it is ever reached.
        this.checkedNames = Collections.EMPTY_SET;
    }

    CategoryAdapter(CategoryViewModel viewModel, Set checkedNames, CheckChangeListener onCheckChanged) {
        this.viewModel = viewModel;
        this.checkedNames = checkedNames;
        this.onItemClick = null;
        this.onItemAction = null;
        this.onCheckChanged = onCheckChanged;
    }

    @Override
    public int getItemCount() {
        List<NoteCategory> categories = (List<NoteCategory>) viewModel.getCategories().getValue();
        // The LiveData value is null until the first load arrives, so that case counts as zero
        // rows and bindCategory is never asked for a position in a list that does not exist yet.
        return categories == null ? 0 : categories.size();
    }

    public void bindCategory(CategoryViewHolder holder, int position) {
        List<NoteCategory> categories = (List<NoteCategory>) viewModel.getCategories().getValue();
        if (categories == null) return;

        // populate name
        NoteCategory category = categories.get(position);
        holder.category = category;
        final TextView name = (TextView)holder.itemView.findViewById(R.id.text_name);
        name.setText(category.name);

        // on row click
        View row = holder.itemView.findViewById(R.id.row);
        if (onItemClick != null) row.setOnClickListener((v) -> onItemClick.accept(category));
        else row.setVisibility(View.GONE);

        // on option click
        if (onItemAction != null) ViewUtils.withView(holder.itemView, R.id.btn_option,
                (optionView) -> (optionView).setOnClickListener(v -> onItemAction.accept(category)));
        else ViewUtils.withView(holder.itemView, R.id.btn_option, (v) -> v.setVisibility(View.GONE));

        // checkbox
        if (onCheckChanged != null) {
            ViewUtils.withView(holder.itemView, R.id.chk_selected, checkbox -> {
                // The state is read once per bind, and the click reports its inverse. A row bound
                // unchecked reports true on every click until it is bound again.
                boolean checked = checkedNames.contains(category.id);
                ((CheckBox)checkbox).setChecked(checked);
                ((CheckBox)checkbox).setOnClickListener((v) -> onCheckChanged.onChanged(category, !checked));
            });
            ViewUtils.withView(holder.itemView, R.id.btn_popup, (v) -> v.setVisibility(View.GONE));
        } else {
            ViewUtils.withView(holder.itemView, R.id.chk_selected, (v) -> v.setVisibility(View.GONE));
        }
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_category, parent, false);
        return new CategoryViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCategory((CategoryViewHolder)holder, position);
    }
}
