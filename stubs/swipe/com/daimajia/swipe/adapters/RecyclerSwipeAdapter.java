// Stand-in for AndroidSwipeLayout's RecyclerSwipeAdapter: a RecyclerView adapter whose item
// manager (mItemManger, spelled as in the library) remembers which position is open, keeps one row
// open at a time, and restores each row's state when it is bound.
package com.daimajia.swipe.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import java.util.HashMap;
import java.util.Map;

public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected final ItemManager mItemManger = new ItemManager();

    public abstract int getSwipeLayoutResourceId(int position);

    public void closeAllItems() {
        mItemManger.closeAllItems();
    }

    public void closeItem(int position) {
        mItemManger.closeItem(position);
    }

    /**
     * Open rows are tracked by a single position, so at most one row can be open at a time; the
     * library's item manager lets a mode be set and, in its Multiple mode, keeps a set of open
     * positions.
     */
    public class ItemManager implements SwipeLayout.SwipeListener {
        private final Map<SwipeLayout, Integer> shownLayouts = new HashMap<>();
        private int openPosition = RecyclerView.NO_POSITION;

        public void bindView(View view, int position) {
            SwipeLayout layout = view.findViewById(getSwipeLayoutResourceId(position));
            if (layout == null) return;
            if (!shownLayouts.containsKey(layout)) layout.addSwipeListener(this);
            shownLayouts.put(layout, position);
            if (position == openPosition) layout.open();
            else layout.close();
        }

        public void removeShownLayouts(SwipeLayout layout) {
            shownLayouts.remove(layout);
        }

        public void closeAllItems() {
            openPosition = RecyclerView.NO_POSITION;
            for (SwipeLayout layout : shownLayouts.keySet().toArray(new SwipeLayout[0])) layout.close();
        }

        public void closeItem(int position) {
            if (openPosition == position) openPosition = RecyclerView.NO_POSITION;
            for (Map.Entry<SwipeLayout, Integer> e : new HashMap<>(shownLayouts).entrySet()) {
                if (e.getValue() == position) e.getKey().close();
            }
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            Integer position = shownLayouts.get(layout);
            if (position == null) return;
            openPosition = position;
            for (SwipeLayout other : shownLayouts.keySet().toArray(new SwipeLayout[0])) {
                if (other != layout) other.close();
            }
        }

        @Override
        public void onClose(SwipeLayout layout) {
            Integer position = shownLayouts.get(layout);
            if (position != null && position == openPosition) openPosition = RecyclerView.NO_POSITION;
        }
    }
}
