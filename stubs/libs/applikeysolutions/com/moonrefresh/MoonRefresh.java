// Stand-in for MoonRefresh (not served here): pull-to-refresh around one child; setRefreshing() ends a refresh.
package applikeysolutions.com.moonrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MoonRefresh extends FrameLayout {
    private OnRefreshListener listener;
    private final int touchSlop;
    private final float threshold;
    private float downY;
    private boolean pulling, refreshing;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public MoonRefresh(Context context) {
        this(context, null);
    }

    public MoonRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = 64 * context.getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Ends the refresh: the content slides back. */
    public void setRefreshing() {
        refreshing = false;
        if (getChildCount() > 0) getChildAt(0).setTranslationY(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            pulling = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing && child != null
                && !child.canScrollVertically(-1) && ev.getY() - downY > touchSlop) {
            pulling = true;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() == 0 || refreshing) return false;
        View child = getChildAt(0);
        float pulled = Math.max(0, ev.getY() - downY) / 2;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                child.setTranslationY(Math.min(pulled, 2 * threshold));
                return true;
            case MotionEvent.ACTION_UP:
                pulling = false;
                if (pulled >= threshold) {
                    refreshing = true;
                    child.setTranslationY(threshold);
                    if (listener != null) listener.onRefresh();
                } else {
                    child.setTranslationY(0);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                child.setTranslationY(0);
                return true;
        }
        return false;
    }
}
