package com.talvavia.sdk.witgame.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

// SHELL: to be written (issue work in progress)
public abstract class BaseRelativeLayout extends RelativeLayout {
    protected Context context;
    protected Handler handler = new Handler();

    public BaseRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initViews(context);
    }

    protected abstract void initViews(Context context);

    protected View findViewByName(String name) { return null; }

    protected int getResId(String name) { return 0; }

    protected void showMessage(String msg) { }
}
