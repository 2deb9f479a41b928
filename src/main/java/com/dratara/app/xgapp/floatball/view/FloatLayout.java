/*
 * Floating-ball view placed in a system window: it inflates the ball layout, lets the user drag it
 * by rewriting the window position, and reports taps to a registered click callback. The owner
 * must pass the LayoutParams the view was added with through setParams before any drag.
 * onTouchEvent writes x and y into that object and hands it back to updateViewLayout. setIcon
 * loads the image off the main thread and applies it through the icon view's message queue.
 */
package com.dratara.app.xgapp.floatball.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.common.ImageUtils;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.floatball.control.FloatActionListener;

public class FloatLayout extends FrameLayout {

    private final WindowManager windowManager;
    private final ImageView iconView;
    private Context context;
    private FloatActionListener.IconClickCallback mFloatIconCallBack;
    private WindowManager.LayoutParams layoutParams;

    private boolean isClick;
    /**
     * Touch-down offset inside the view in view-local pixels, kept so the ball follows the finger
     * without jumping.
     */
    private float mTouchStartX = 0;
    private float mTouchStartY = 0;
    private long startTime;
    private String tag = "floatball_FloatLayout";

    public FloatLayout(Context context) {
        this(context, null);
        // Assigned after delegation, so context stays null when the view is created through the
        // two-argument constructor.
        this.context = context;
    }

    public FloatLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        //初始化WindowManager
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        //初始化布局文件
        LayoutInflater.from(context).inflate(R.layout.floatball_layout, this);
        iconView = findViewById(R.id.floatball_id);

    }

    //处理拖动和点击
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {

        // 获取相对屏幕的坐标，即以屏幕左上角为原点
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN://按下
                startTime = System.currentTimeMillis();
                mTouchStartX = event.getX();
                mTouchStartY = event.getY();
                isClick = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves within 3 pixels of the touch-down point are treated as jitter and leave
                // the window where it is.
                float moveX = event.getX();
                float moveY = event.getY();
                // 如果移动量大于3才移动
                if (Math.abs(mTouchStartX - moveX) > 3 || Math.abs(mTouchStartY - moveY) > 3) {
                    // 更新浮动窗口位置参数
                    layoutParams.x = (int) (x - mTouchStartX);
                    // Raw screen coordinates minus the in-view offset give the window's top-left
                    // corner: a finger at raw x 300 that pressed 20 px into the view puts the
                    // window at x 280.
                    layoutParams.y = (int) (y - mTouchStartY);
                    windowManager.updateViewLayout(this, layoutParams); // 刷新显示
                    return false;
                }
                break;

            case MotionEvent.ACTION_UP://抬起
                // 按下与抬起的位置相同即视为点击
                float touchEndX = event.getX();
                LogUtils.logWithTag(tag, "mTouchStartX: " + mTouchStartX + " upX: " + touchEndX);
                // Only x is compared, and exactly, so any horizontal drift makes the release count
                // as a drag, while vertical movement is ignored.
                if (mTouchStartX == touchEndX) {
                    isClick = true;
                } else {
                    isClick = false;
                }
                break;
        }

        // 点击事件回调
        if (isClick) {
            // isClick is cleared on every press, so the callback fires once for a release that
            // came back to the starting x.
            if (mFloatIconCallBack != null) {
                LogUtils.logWithTag(tag, "mFloatIconCallBack clickEvent");
                mFloatIconCallBack.onClick();
            }// end if
        }

        return true;
    } // end onTouchEvent

    // 加载图标
    public void setIcon(final String url) {
        Thread loadingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each call starts its own thread, so overlapping calls can finish in either order
                // and the last one to finish sets the background.
                final Drawable drawable = ImageUtils.loadDrawable(url);
                iconView.post(new Runnable() {
                    @Override
                    public void run() {
                        iconView.setBackground(drawable);
                    }
                });
            }
        });
        loadingThread.start();
    }//@end  加载图标

    public void setIconEventCallback(FloatActionListener.IconClickCallback mFloatIconCallBack) {
        this.mFloatIconCallBack = mFloatIconCallBack;
    }

    public void setParams(WindowManager.LayoutParams layoutParams) {
        this.layoutParams = layoutParams;
    }
}
