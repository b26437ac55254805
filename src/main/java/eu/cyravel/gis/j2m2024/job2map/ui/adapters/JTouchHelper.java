/*
 * Lets ItemTouchHelper drag list items up and down to reorder them, with swiping turned off. Each
 * move is passed to JSwapCallback as a pair of adapter positions, and the callback does the actual
 * reordering. getMovementFlags reads enabled on each query, so setEnabled(false) stops new drags
 * without detaching the helper. Auto-scroll near the list edge moves at a fixed speed.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.adapters;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class JTouchHelper extends ItemTouchHelper.SimpleCallback {
    private final JSwapCallback callback;
    private boolean enabled=true;
    public JTouchHelper(JSwapCallback callback) {
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN,  0);
        this.callback=callback;
    }
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Swap the dragged item with the target item
        callback.swapItem(viewHolder.getAdapterPosition(),target.getAdapterPosition());
        // Returning true reports the move as done, so ItemTouchHelper goes on dragging from the
        // target's position.
        return true;
    }
    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if(!enabled){
            // Zero drag and swipe flags make the item immovable while disabled.
            return makeMovementFlags(0, 0);
        }
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,  0);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        super.clearView(recyclerView, viewHolder);
    }

    @Override
    public int interpolateOutOfBoundsScroll(RecyclerView recyclerView, int viewSize, int viewSizeOutOfBounds, int totalSize, long msSinceStartScroll) {
        // signum yields -1, 0 or 1. A drag 120 px past the bottom edge returns 30, one past the
        // top returns -30, and 0 gives no scroll, however far or long the drag.
        final int direction = (int) Math.signum(viewSizeOutOfBounds);

        // Fixed auto scroll speed in the drag direction
        return 30 * direction;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public interface JSwapCallback {
       /**
        * i is the dragged item's adapter position and j is the target's.
        */
       void swapItem(int i, int j);
    }

}
