/*
 * Abstract ItemTouchHelper callback that turns a finished drag into one asynchronous action.
 * onMove only remembers the binding-adapter position of the last row passed over. clearView, which
 * ItemTouchHelper calls when the drag ends, hands that position to the subclass's Completable,
 * subscribes to it and logs any error.
 */
package common;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Completable;

import logging.Logger2;

/**
 * Drag-to-reorder for a vertical list (long press starts the drag, no swipe). onMove records the
 * latest target position; when the dragged row is dropped, the action from createDropAction runs
 * once with that position.
 */
public abstract class ItemDragCallback extends ItemTouchHelper.Callback {

    private final Logger2 logger;
    /**
     * NO_POSITION means there has been no move since the last drop; this is the only state shared
     * between onMove and clearView.
     */
    private int targetPos = RecyclerView.NO_POSITION;

    public ItemDragCallback(Logger2 logger) {
        this.logger = logger;
    }

    protected abstract Completable createDropAction(RecyclerView.ViewHolder viewHolder, int targetPos);

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        targetPos = target.getBindingAdapterPosition();
        // Every move is accepted. No adapter data changes here, so keeping the new order is up to
        // the drop action.
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // The position is reset before the action runs, so a long press without a move, or a
        // repeated clearView, starts nothing.
        if (targetPos != RecyclerView.NO_POSITION) {
            final int dropPos = targetPos;
            targetPos = RecyclerView.NO_POSITION;
            createDropAction(viewHolder, dropPos)
                    .subscribe(() -> { }, err -> logger.log("[ItDrCb] drop, " + err));
        }
    }
}
