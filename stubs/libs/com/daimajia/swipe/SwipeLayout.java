// Stand-in for AndroidSwipeLayout (not served here): a row whose last child (the surface) slides aside to reveal a bottom view.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.EnumMap;
import java.util.Map;

public class SwipeLayout extends FrameLayout {
    public enum ShowMode { LayDown, PullOut }

    public enum DragEdge { Left, Top, Right, Bottom }

    private ShowMode showMode = ShowMode.PullOut;
    private final Map<DragEdge, View> bottoms = new EnumMap<>(DragEdge.class);
    private boolean open, dragging;
    private float offset, startOffset, downX, downY;
    private final int touchSlop;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public ShowMode getShowMode() {
        return showMode;
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        apply();
    }

    public void addDrag(DragEdge edge, View bottom) {
        bottoms.put(edge, bottom);
        apply();
    }

    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    /** Reveals the bottom view of the (first) drag edge. */
    public void open() {
        open = true;
        offset = full(edge());
        apply();
    }

    public void close() {
        open = false;
        offset = 0;
        apply();
    }

    /**
     * Only the first edge in Left, Top, Right, Bottom order is ever dragged or opened, whereas the
     * library picks among several edges by the drag direction.
     */
    private DragEdge edge() {
        return bottoms.isEmpty() ? null : bottoms.keySet().iterator().next();
    }

    private static boolean horizontal(DragEdge edge) {
        return edge == DragEdge.Left || edge == DragEdge.Right;
    }

    /** The signed surface shift that shows the whole bottom view of this edge. */
    private float full(DragEdge edge) {
        View b = edge == null ? null : bottoms.get(edge);
        int size = b == null ? 0 : horizontal(edge) ? b.getWidth() : b.getHeight();
        return edge == DragEdge.Right || edge == DragEdge.Bottom ? -size : size;
    }

    private static void shift(View view, DragEdge edge, float by) {
        view.setTranslationX(horizontal(edge) ? by : 0);
        view.setTranslationY(horizontal(edge) ? 0 : by);
    }

    private void apply() {
        View surface = getSurfaceView();
        DragEdge edge = edge();
        if (surface == null || edge == null) return;
        shift(surface, edge, offset);
        for (Map.Entry<DragEdge, View> e : bottoms.entrySet()) {
            // PullOut: the bottom view travels in beside the surface; LayDown: it waits under it
            float by = e.getKey() != edge ? -full(e.getKey()) : showMode == ShowMode.PullOut ? offset - full(edge) : 0;
            shift(e.getValue(), e.getKey(), by);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!dragging) offset = open ? full(edge()) : 0;
        apply();
    }

    private float delta(MotionEvent ev) {
        return horizontal(edge()) ? ev.getX() - downX : ev.getY() - downY;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            startOffset = offset;
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && edge() != null && Math.abs(delta(ev)) > touchSlop) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float limit = full(edge());
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = offset;
                return edge() != null;
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                float moved = startOffset + delta(ev);
                offset = limit < 0 ? Math.max(limit, Math.min(0, moved)) : Math.min(limit, Math.max(0, moved));
                apply();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // On release, the row opens if it is past half the bottom view's size and closes
                // otherwise, ignoring fling speed, which the library also weighs.
                if (limit != 0 && Math.abs(offset) > Math.abs(limit) / 2) open(); else close();
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
