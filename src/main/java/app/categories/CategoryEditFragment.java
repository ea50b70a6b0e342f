/*
 * Dialog that renames one category, built on InputDialogFragment's input-field hooks. The category
 * comes from the constructor or, after re-creation through the empty constructor, from the saved
 * bundle. It must be set before getDefaultInput runs. An observer on the activity-scoped view
 * model's category list keeps existingNames current, so isValid can reject names already in the
 * list.
 */
package app.categories;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;

import androidx.lifecycle.ViewModelProvider;

import com.quanedex.notepat.R;
import com.quanedex.notepat.categories.NoteCategory;
import com.quanedex.notepat.ui.fragments.InputDialogFragment;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.Completable;

/**
 * Modal editor for category name
 */
public class CategoryEditFragment extends InputDialogFragment {
    private CategoryViewModel viewModel;
    private NoteCategory category;
    private Set existingNames = new HashSet<>();

    public CategoryEditFragment() {
        // required empty constructor
    }

    CategoryEditFragment(NoteCategory category) {
        this.category = category;
    }

    @Override protected List<InputField> getInputFields() {
        return Collections.singletonList(new InputField(R.string.title_name, R.string.hint_name,
                InputType.TYPE_CLASS_TEXT));
    }

    @Override protected String getDefaultInput() { return category.name; }

    @Override protected boolean isValid(String input) {
        // Empty input and any name already in the list both fail, and getErrorMessageId returns
        // the name-exists message in either case.
        return !TextUtils.isEmpty(input) && !existingNames.contains(input); }

    @Override protected int getErrorMessageId(String input) { return R.string.msg_name_exists; }

    @Override protected Completable saveValue(String input) {
        // Only the name changes. The id and position are copied so the update targets the same row
        // and keeps its place in the order.
        return viewModel.updateCategory(new NoteCategory(category.id, input, category.position)); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            category = (NoteCategory) savedInstanceState.getSerializable("noteCategory");
        viewModel = new ViewModelProvider(requireActivity()).get(CategoryViewModel.class);

        // collect existing category names
        viewModel.getCategories().observe(this, (vals) -> collectNames((List)vals));
    }
    private void collectNames(List categories) {
        Set names = new HashSet();
        for (NoteCategory category : ((List<NoteCategory>)categories))
            names.add(category.name);
        // A fresh set is swapped in whole rather than the old one being cleared, so each list
        // update fully replaces the names from the previous one.
        existingNames = names;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("noteCategory", category);
    }
}
