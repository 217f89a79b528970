package com.talvavia.sdk.witgame.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.talvavia.sdk.witgame.common.annotation.LayoutInject;
import com.talvavia.sdk.witgame.common.res.ResourceHelper;
import com.talvavia.sdk.witgame.common.utils.ToastUtils;
import com.talvavia.sdk.witgame.common.utils.ViewInjector;

/**
 * A RelativeLayout that inflates the layout named by its subclass's LayoutInject into itself,
 * fills the subclass's ResInject fields and then hands over to initViews.
 */
public abstract class BaseRelativeLayout extends RelativeLayout {
    protected Context context;
    protected Handler handler = new Handler(Looper.getMainLooper());
    private ResourceHelper resourceHelper;

    public BaseRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        this.resourceHelper = new ResourceHelper(context);
        LayoutInject layoutInject = getClass().getAnnotation(LayoutInject.class);
        LayoutInflater.from(context).inflate(getResId(layoutInject.name()), this);
        // The fields are filled here, before initViews, which sets listeners on them.
        ViewInjector.injectView(this);
        initViews(context);
    }

    protected abstract void initViews(Context context);

    /**
     * The child view with the id of that name, or null when there is none.
     */
    protected View findViewByName(String name) {
        return findViewById(getResId(name));
    }

    /**
     * The id of the resource of that name, of any type; 0 when there is none.
     */
    protected int getResId(String name) {
        return resourceHelper.getId(name);
    }

    protected void showMessage(String msg) {
        ToastUtils.showToast(context, msg);
    }
}
