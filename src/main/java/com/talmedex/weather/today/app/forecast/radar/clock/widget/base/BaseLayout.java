/*
 * FrameLayout base that keeps the BaseActivity it was created with and calls that activity's
 * onViewAttached; with any other context, getBaseActivity returns null.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.base;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseLayout extends FrameLayout implements BaseViewLayer {

    private BaseActivity baseActivity;

    public BaseLayout(Context context) {
        super(context);
        // Runs before any subclass constructor body, so subclass fields are still unset at this
        // point.
        attachActivity(context);
    }

    private void attachActivity(Context context) {
        if (context instanceof BaseActivity) {
            baseActivity = (BaseActivity) context;
            baseActivity.onViewAttached();
        }
    }

    public BaseActivity getBaseActivity() {
        return baseActivity;
    }

    protected abstract void setupRecyclerView();
}
