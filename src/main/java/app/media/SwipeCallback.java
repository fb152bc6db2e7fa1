/*
 * Connects ItemTouchHelper gestures on a RecyclerView to an ItemTouchListener and to the view
 * holders. Items can be dragged up or down and swiped toward start or end. A swipe reports the
 * position to onItemDismiss, and a drag over a holder of the same view type reports both positions
 * to onItemMove. Long-press dragging is off, so drags must be started by other code.
 */
package app.media;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeCallback extends ItemTouchHelper.Callback {
    private final ItemTouchListener listener;

    public SwipeCallback(ItemTouchListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // In the idle state the view holder may be null. Every other state needs a holder that
        // implements ItemTouchHelperViewHolder, or the cast throws.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder)viewHolder;
            itemViewHolder.onItemSelected();
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Every holder must implement ItemTouchHelperViewHolder; the position passed on is
        // NO_POSITION (-1) if the item has already left the adapter.
        ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder)viewHolder;
        itemViewHolder.onItemClear(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The listener has to remove the item; this callback changes no data itself.
        this.listener.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false refuses a drop on a holder of another view type, so items are never
        // reordered across types.
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        } else {
            this.listener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }
}
