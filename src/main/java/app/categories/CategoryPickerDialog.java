/*
 * Shows a dialog that lists categories from the activity-scoped CategoryViewModel and keeps a set
 * of selected category ids. The set starts from the constructor's ids, and each toggle reported by
 * CategoryAdapter flips one id. OK passes a copy of the set to the confirmation callback. onCreate
 * must set viewModel before onCreateDialog builds the adapter and observer. A static helper
 * separately shows a plain message when there are no categories.
 */
package app.categories;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.support.ViewUtils;

import com.quanedex.notepat.R;
import com.quanedex.notepat.categories.NoteCategory;
import com.quanedex.notepat.ui.fragments.CustomDialogFragment;

import com.quanedex.notepat.utils.functional.Consumer;

import java.util.HashSet;
import java.util.Set;

public class CategoryPickerDialog extends DialogFragment {
    /**
     * Shared with CategoryAdapter as the same instance, so toggles made here are visible to the
     * adapter without copying.
     */
    private final Set<Long> selectedIds = new HashSet<>();
    private final Consumer onConfirm;
    private CategoryViewModel viewModel;

    /**
     * The framework uses this constructor when it recreates the fragment; onConfirm stays null, so
     * onCreate dismisses such a recreated dialog.
     */
    public CategoryPickerDialog() {
        this.onConfirm = null;
    }

    /**
     * The incoming set is copied into selectedIds; later changes to it do not affect the dialog.
     */
    public CategoryPickerDialog(Set initiallySelected, Consumer onConfirm) {
        this.onConfirm = onConfirm;
        this.selectedIds.addAll(initiallySelected);
    }

    /**
     * Flips membership: with {2} selected, toggling 2 gives {} and toggling 5 gives {5}.
     */
    public void toggleSelection(long categoryId) {
        if (selectedIds.contains(categoryId)) {
            selectedIds.remove(categoryId);
        } else {
            selectedIds.add(categoryId);
        }
    }

    /**
     * Static and independent of any picker instance; the dialog's result is ignored.
     */
    public static void showOkDialog(AppCompatActivity activity) {
        String message = activity.getString(R.string.no_categories_message);
        CustomDialogFragment.showMessageWithDefaults(
                activity,
                message,
                CustomDialogFragment.ButtonConfig.OK,
                result -> {});
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(requireActivity()).get(CategoryViewModel.class);
        // Recreated by the system without a callback: there is nowhere to deliver the result.
        if (savedInstanceState != null && onConfirm == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        final RecyclerView recyclerView = new RecyclerView(requireActivity());
        final CategoryAdapter adapter = new CategoryAdapter(viewModel, selectedIds,
                (category, isChecked) -> onCategoryToggled((NoteCategory) category, (Boolean) isChecked));
        recyclerView.setAdapter(adapter);
        // A new category list only triggers a full rebind; the emitted list itself is not handed
        // to the adapter.
        viewModel.categories.observe(this, categories -> adapter.notifyDataSetChanged());
        // 4dp is converted to pixels for the left and right padding; top and bottom padding keep
        // their current values.
        int dp4 = ViewUtils.dpToPx(requireContext(), 4);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setPadding(dp4, recyclerView.getPaddingTop(), dp4, recyclerView.getPaddingBottom());
        recyclerView.setLayoutManager(layoutManager);
        builder.setView(recyclerView);
        builder.setTitle(R.string.category_picker_title);
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            if (onConfirm != null) {
                // A copy is passed so later toggles cannot change the set the callback received.
                // The null check covers the no-argument constructor.
                onConfirm.accept(new HashSet<>(selectedIds));
            }
        });
        // Cancel never calls onConfirm, so the caller sees none of the toggles.
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {});
        return builder.create();
    }

    /**
     * isChecked is ignored. The selection stays correct only while each callback matches exactly
     * one real flip.
     */
    private void onCategoryToggled(NoteCategory category, boolean isChecked) {
        toggleSelection(category.id);
    }
}
