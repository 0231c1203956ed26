// Stand-in for AndroidSwipeLayout (not served here): a RecyclerView adapter that keeps each row's swipe state by position.
package com.daimajia.swipe.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.daimajia.swipe.SwipeLayout;

import java.util.HashSet;
import java.util.Set;

public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public final ItemManager mItemManger = new ItemManager();

    public abstract int getSwipeLayoutResourceId(int position);

    public class ItemManager {
        private final Set<Integer> open = new HashSet<>();

        /** Shows the row open or closed as this position was left. */
        public void bindView(View view, int position) {
            SwipeLayout swipe = view.findViewById(getSwipeLayoutResourceId(position));
            if (swipe == null) return;
            // a recycled row first leaves the state of the position it showed before
            View surface = swipe.getSurfaceView();
            if (swipe.getTag() instanceof Integer && surface != null) {
                if (surface.getTranslationX() != 0 || surface.getTranslationY() != 0) open.add((Integer) swipe.getTag());
                else open.remove(swipe.getTag());
            }
            swipe.setTag(position);
            if (open.contains(position)) swipe.open(); else swipe.close();
        }
    }
}
