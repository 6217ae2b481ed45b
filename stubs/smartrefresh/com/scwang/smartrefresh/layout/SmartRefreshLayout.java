/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which no registry here
 * serves. A FrameLayout that holds its content child from XML. Pulling the content down past its
 * top (or calling autoRefresh()) shows the header and calls the refresh listener; pulling it up past
 * its end shows the footer and calls the load-more listener, while load-more is enabled. The header
 * and footer stay until finishRefresh()/finishLoadMore() is called. Only one refresh or load-more
 * runs at a time.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private static final int STATE_NONE = 0;
    private static final int STATE_REFRESHING = 1;
    private static final int STATE_LOADING = 2;

    private int state = STATE_NONE;
    private boolean enableLoadMore = true;

    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private ClassicsHeader header;
    private ClassicsFooter footer;

    private final int touchSlop;
    private final float triggerDistance;
    private float downY;
    /** +1 while pulling down, -1 while pulling up, 0 when not dragging. */
    private int dragDirection;
    private float dragDistance;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = 60 * context.getResources().getDisplayMetrics().density;
    }

    public void setRefreshHeader(ClassicsHeader header) {
        if (this.header != null) {
            removeView(this.header);
        }
        this.header = header;
        header.setVisibility(View.GONE);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    public void setRefreshFooter(ClassicsFooter footer) {
        if (this.footer != null) {
            removeView(this.footer);
        }
        this.footer = footer;
        footer.setVisibility(View.GONE);
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /** With load-more disabled, pulling up does nothing. */
    public void setEnableLoadMore(boolean enabled) {
        this.enableLoadMore = enabled;
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    @Override
    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    @Override
    public void autoRefresh() {
        if (state != STATE_NONE) {
            return;
        }
        startRefresh();
    }

    @Override
    public void finishRefresh() {
        if (state == STATE_REFRESHING) {
            state = STATE_NONE;
        }
        if (header != null) {
            header.setVisibility(View.GONE);
        }
        // In this stub the header hides and the content snaps back at once, where the library
        // animates the header closed after showing a finished state.
        resetContent();
    }

    @Override
    public void finishLoadMore() {
        if (state == STATE_LOADING) {
            state = STATE_NONE;
        }
        if (footer != null) {
            footer.setVisibility(View.GONE);
        }
        resetContent();
    }

    private void startRefresh() {
        state = STATE_REFRESHING;
        ClassicsHeader h = header();
        h.showState(2);
        h.setVisibility(View.VISIBLE);
        h.bringToFront();
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
    }

    private void startLoadMore() {
        state = STATE_LOADING;
        ClassicsFooter f = footer();
        f.showState(2);
        f.setVisibility(View.VISIBLE);
        f.bringToFront();
        if (loadMoreListener != null) {
            loadMoreListener.onLoadMore(this);
        }
    }

    private ClassicsHeader header() {
        if (header == null) {
            setRefreshHeader(new ClassicsHeader(getContext()));
        }
        return header;
    }

    private ClassicsFooter footer() {
        if (footer == null) {
            setRefreshFooter(new ClassicsFooter(getContext()));
        }
        return footer;
    }

    /** The content is the first child that is neither the header nor the footer. */
    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child != footer) {
                return child;
            }
        }
        return null;
    }

    private void resetContent() {
        View content = content();
        if (content != null) {
            content.setTranslationY(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragDirection = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (state != STATE_NONE) {
                    break;
                }
                float dy = ev.getY() - downY;
                View content = content();
                if (dy > touchSlop && (content == null || !content.canScrollVertically(-1))) {
                    dragDirection = 1;
                    downY = ev.getY();
                    return true;
                }
                if (dy < -touchSlop && enableLoadMore && (content == null || !content.canScrollVertically(1))) {
                    dragDirection = -1;
                    downY = ev.getY();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragDirection == 0) {
            return super.onTouchEvent(ev);
        }
        View content = content();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragDistance = (ev.getY() - downY) * dragDirection;
                if (dragDistance < 0) {
                    dragDistance = 0;
                }
                if (content != null) {
                    // The content follows a fixed half of the finger distance with no easing,
                    // where the library slows the drag with a damping curve.
                    content.setTranslationY(dragDirection * dragDistance / 2);
                }
                int shown = dragDistance >= triggerDistance ? 1 : 0;
                if (dragDirection > 0) {
                    header().showState(shown);
                    header.setVisibility(View.VISIBLE);
                    header.bringToFront();
                } else {
                    footer().showState(shown);
                    footer.setVisibility(View.VISIBLE);
                    footer.bringToFront();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int direction = dragDirection;
                boolean trigger = ev.getActionMasked() == MotionEvent.ACTION_UP && dragDistance >= triggerDistance;
                dragDirection = 0;
                dragDistance = 0;
                resetContent();
                if (trigger && direction > 0) {
                    startRefresh();
                } else if (trigger && direction < 0) {
                    startLoadMore();
                } else if (direction > 0 && header != null) {
                    header.setVisibility(View.GONE);
                } else if (direction < 0 && footer != null) {
                    footer.setVisibility(View.GONE);
                }
                return true;
            default:
                return true;
        }
    }
}
