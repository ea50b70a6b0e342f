/*
 * Manages note categories through a CategoryViewModel shared across the hosting activity, shown in
 * a RecyclerView that is fully rebound whenever the category LiveData changes. The add button
 * trims the typed name and asks the view model to create the category, which clears the field on
 * success or shows the error on it. A row click opens CategoryEditFragment, and the row's option
 * button opens a popup whose items rename, move one step or delete after confirmation. Each
 * subscription goes into one CompositeDisposable, which is cleared when the fragment is destroyed.
 */
package app.categories;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanedex.notepat.R;
import com.quanedex.notepat.categories.NoteCategory;

import java.util.List;

import io.reactivex.disposables.CompositeDisposable;

/**
 * The category manager (drawer item nav_home): lists the categories in their order; a new name is
 * added at the end, a row click renames, the row's option button moves or deletes.
 */
public class HomeFragment extends Fragment {
    /**
     * Item ids only need to be distinct within the options popup; the click listener switches on
     * them.
     */
    private static final int MENU_RENAME = 1;
    private static final int MENU_MOVE_UP = 2;
    private static final int MENU_MOVE_DOWN = 3;
    private static final int MENU_DELETE = 4;

    private final CompositeDisposable disposables = new CompositeDisposable();
    private CategoryViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so other fragments of the same activity get this same view model
        // and its category list.
        viewModel = new ViewModelProvider(requireActivity()).get(CategoryViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_manager, container, false);
        RecyclerView list = view.findViewById(R.id.category_list);
        CategoryAdapter adapter = new CategoryAdapter(viewModel,
                category -> rename((NoteCategory) category),
                category -> showOptions((NoteCategory) category));
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);
        // The adapter reads the categories from the view model itself, so the observer only
        // rebinds all rows; tying it to the view lifecycle stops updates once the view is gone.
        viewModel.getCategories().observe(getViewLifecycleOwner(), categories -> adapter.notifyDataSetChanged());

        EditText nameInput = view.findViewById(R.id.new_category_name);
        view.findViewById(R.id.add_category).setOnClickListener(v -> {
            // Trimming means a name of only spaces counts as empty and is ignored.
            String name = nameInput.getText().toString().trim();
            if (!TextUtils.isEmpty(name)) {
                // Both results are posted to the field, so the UI change runs on the main thread
                // whichever thread the Single reports on.
                disposables.add(viewModel.createCategory(name).subscribe(
                        id -> nameInput.post(() -> nameInput.setText("")),
                        error -> nameInput.post(() -> nameInput.setError(error.toString()))));
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    private void rename(NoteCategory category) {
        new CategoryEditFragment(category).show(getParentFragmentManager(), "categoryEdit");
    }

    private void showOptions(NoteCategory category) {
        View anchor = findRow(category);
        // When the row's option button is not laid out, the popup anchors on the fragment's whole
        // view instead.
        PopupMenu popup = new PopupMenu(requireContext(), anchor != null ? anchor : requireView());
        Menu menu = popup.getMenu();
        menu.add(Menu.NONE, MENU_RENAME, Menu.NONE, R.string.category_rename);
        menu.add(Menu.NONE, MENU_MOVE_UP, Menu.NONE, R.string.category_move_up);
        menu.add(Menu.NONE, MENU_MOVE_DOWN, Menu.NONE, R.string.category_move_down);
        menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.action_delete);
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case MENU_RENAME:
                    rename(category);
                    return true;
                case MENU_MOVE_UP:
                    move(category, -1);
                    return true;
                case MENU_MOVE_DOWN:
                    move(category, 1);
                    return true;
                case MENU_DELETE:
                    confirmDelete(category);
                    return true;
            }
            // Any other id is left unhandled, so the popup treats the click as not consumed.
            return false;
        });
        popup.show();
    }

    /** Moves the category to the position of its neighbour above (-1) or below (+1). */
    private void move(NoteCategory category, int direction) {
        // Null before the list has first loaded, in which case nothing moves.
        List<NoteCategory> categories = (List<NoteCategory>) viewModel.getCategories().getValue();
        if (categories == null) return;
        for (int i = 0; i < categories.size(); i++) {
            // Matched by id, so a category object from an older list still finds its current row.
            if (categories.get(i).id == category.id) {
                // Example: moving the item at index 2 up gives target 1, and the item takes the
                // position value of the item now at index 1; index 0 up or the last index down
                // gives an out-of-range target and nothing happens.
                int target = i + direction;
                if (target >= 0 && target < categories.size()) {
                    // Errors are dropped; the new order reaches the list only through the LiveData
                    // observer.
                    disposables.add(viewModel.moveCategory(category, categories.get(target).position)
                            .subscribe(() -> {}, error -> {}));
                }
                return;
            }
        }
    }

    private void confirmDelete(NoteCategory category) {
        // Only the positive button deletes; cancel just closes the dialog.
        new AlertDialog.Builder(requireContext())
                .setMessage(getString(R.string.category_delete_confirm, category.name))
                .setPositiveButton(R.string.action_delete, (dialog, which) ->
                        disposables.add(viewModel.deleteCategory(category).subscribe(() -> {}, error -> {})))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private View findRow(NoteCategory category) {
        // getView is null once the view is destroyed, and then no row can be found.
        RecyclerView list = getView() == null ? null : getView().findViewById(R.id.category_list);
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            // Holders are compared by object identity and only rows currently laid out are
            // children, so an off-screen row yields null.
            if (holder instanceof CategoryViewHolder && ((CategoryViewHolder) holder).category == category) {
                return holder.itemView.findViewById(R.id.btn_option);
            }
        }
        return null;
    }
}
