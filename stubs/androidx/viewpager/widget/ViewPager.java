// Stand-in for androidx.viewpager's ViewPager (Google's repository is not reachable here): shows
// one page of its adapter at a time; a horizontal swipe moves to the next (to the left) or the
// previous (to the right) page. No scroll animation.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class ViewPager extends FrameLayout {

    private final int touchSlop;
    private PagerAdapter adapter;
    private int currentPosition;
    private Object currentItem;
    private float downX;
    private float downY;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null && currentItem != null) {
            this.adapter.destroyItem(this, currentPosition, currentItem);
        }
        this.adapter = adapter;
        currentItem = null;
        if (adapter != null && adapter.getCount() > 0) {
            showPage(0);
        }
    }

    private void showPage(int position) {
        // Only the shown page exists here: the old page is destroyed before the next is made.
        // ViewPager keeps a neighbour on each side alive by default and also calls startUpdate,
        // setPrimaryItem and finishUpdate.
        if (currentItem != null) {
            adapter.destroyItem(this, currentPosition, currentItem);
        }
        currentPosition = position;
        currentItem = adapter.instantiateItem(this, position);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                return dx > touchSlop && dx > Math.abs(ev.getY() - downY);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX;
                if (adapter != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    if (dx < 0 && currentPosition + 1 < adapter.getCount()) {
                        showPage(currentPosition + 1);
                    } else if (dx > 0 && currentPosition > 0) {
                        showPage(currentPosition - 1);
                    }
                }
                return true;
            default:
                return true;
        }
    }
}
