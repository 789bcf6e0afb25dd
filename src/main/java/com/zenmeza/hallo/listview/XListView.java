package com.zenmeza.hallo.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list with one pull-to-refresh header row: pulling the top of the list down past a threshold
 * and releasing it calls {@link IXListViewListener#onRefresh()}.
 */
public class XListView extends ListView {

    private static final float OFFSET_RADIO = 1.8f;

    private TextView mHeaderView;
    private int mRefreshHeight;
    private float mLastY = -1;
    private boolean mRefreshing;
    private IXListViewListener mListener;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mRefreshHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        mHeaderView = new TextView(context);
        mHeaderView.setGravity(Gravity.CENTER);
        mHeaderView.setText("\u2193");
        setHeaderHeight(0);
        addHeaderView(mHeaderView, null, false);
    }

    public void setXListViewListener(IXListViewListener l) {
        mListener = l;
    }

    /** Ends the refresh: the header closes again. */
    public void stopRefresh() {
        mRefreshing = false;
        setHeaderHeight(0);
    }

    private void setHeaderHeight(int height) {
        // the list's own params are kept: they mark the row as a header, never recycled as a card row
        ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
        if (lp == null) {
            lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0);
        }
        lp.height = Math.max(height, 0);
        mHeaderView.setLayoutParams(lp);
        mHeaderView.setText(height >= mRefreshHeight ? "\u2191" : "\u2193");
    }

    private int getHeaderHeight() {
        return mHeaderView.getLayoutParams() == null ? 0 : mHeaderView.getLayoutParams().height;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                if (!mRefreshing && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
                    setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RADIO));
                    return true;
                }
                break;
            default:
                mLastY = -1;
                if (!mRefreshing && getHeaderHeight() >= mRefreshHeight) {
                    mRefreshing = true;
                    setHeaderHeight(mRefreshHeight);
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                } else if (!mRefreshing) {
                    setHeaderHeight(0);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
