/*
 * Connects RadarActivity to its inflated layout. The constructor looks up each required view by
 * id, casts it into the activity's field, and attaches debounced click listeners that call the
 * activity's handlers. The clickable views are also kept here so that unbind can remove their
 * listeners. unbind then clears every field it set, and it can run only once.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.activities.radar;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;

/**
 * The target is cleared by unbind and is also how a second unbind is detected.
 */
public class RadarActivity_ViewBinding implements Unbinder {
    private RadarActivity target;

    /**
     * The five clickable views are held here only so unbind can take their listeners off.
     */
    private View backButtonView;
    private View dropMenuButtonView;
    private View closeButtonView;
    private View reloadButtonView;
    private View giftButtonView;

    /**
     * Any id missing from the layout, or of the wrong view type, throws at this point; the
     * description string names the field or method in that error.
     */
    public RadarActivity_ViewBinding(RadarActivity activity, View view) {
        this.target = activity;

        View backBtn = Utils.findRequiredView(view, R.id.btn_back_radar, "field 'btnBackRadar' and method 'onBack'");
        activity.btnBackRadar = Utils.castView(backBtn, R.id.btn_back_radar, "field 'btnBackRadar'", LinearLayout.class);
        this.backButtonView = backBtn;
        // The debouncing listener drops a click that comes right after another one, so one tap
        // calls onBack once.
        backBtn.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                activity.onBack();
            }
        });

        activity.tvAddressRadar = Utils.findRequiredViewAsType(view, R.id.tv_address_radar, "field 'tvAddressRadar'", TextView.class);
        activity.tvTypeRadar = Utils.findRequiredViewAsType(view, R.id.tv_type_radar, "field 'tvTypeRadar'", TextView.class);

        View dropMenuBtn = Utils.findRequiredView(view, R.id.iv_drop_menu, "field 'ivDropMenu' and method 'onShowMenuRadarOverlayType'");
        activity.ivDropMenu = Utils.castView(dropMenuBtn, R.id.iv_drop_menu, "field 'ivDropMenu'", ImageView.class);
        this.dropMenuButtonView = dropMenuBtn;
        // The drop-menu icon and the close icon below both call the same toggle; the handler uses
        // menuOpen to decide whether to open or close.
        dropMenuBtn.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                activity.onShowMenuRadarOverlayType();
            }
        });

        View closeBtn = Utils.findRequiredView(view, R.id.iv_close_radar, "field 'ivCloseRadar' and method 'onShowMenuRadarOverlayType'");
        activity.ivCloseRadar = Utils.castView(closeBtn, R.id.iv_close_radar, "field 'ivCloseRadar'", ImageView.class);
        this.closeButtonView = closeBtn;
        closeBtn.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                activity.onShowMenuRadarOverlayType();
            }
        });

        activity.btnDropMenuRadar = Utils.findRequiredViewAsType(view, R.id.btn_drop_menu_radar, "field 'btnDropMenuRadar'", LinearLayout.class);
        activity.viewTitleRadar = Utils.findRequiredViewAsType(view, R.id.view_title_radar, "field 'viewTitleRadar'", LinearLayout.class);
        activity.webViewRadar = Utils.findRequiredViewAsType(view, R.id.web_view_radar, "field 'webViewRadar'", WebView.class);
        activity.progressBar = Utils.findRequiredViewAsType(view, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
        activity.tvProgress = Utils.findRequiredViewAsType(view, R.id.tv_progress, "field 'tvProgress'", TextView.class);
        activity.rlProgress = Utils.findRequiredViewAsType(view, R.id.rl_progress, "field 'rlProgress'", RelativeLayout.class);

        View reloadBtn = Utils.findRequiredView(view, R.id.btn_radar_reload, "field 'btnRadarReload' and method 'onReload'");
        activity.btnRadarReload = Utils.castView(reloadBtn, R.id.btn_radar_reload, "field 'btnRadarReload'", ImageView.class);
        this.reloadButtonView = reloadBtn;
        reloadBtn.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                activity.onReload();
            }
        });

        // The gift view is bound and wired like the others, even though setupAds hides it at
        // start.
        View giftBtn = Utils.findRequiredView(view, R.id.btn_radar_gift, "field 'btnRadarGift' and method 'onShowGift'");
        activity.btnRadarGift = Utils.castView(giftBtn, R.id.btn_radar_gift, "field 'btnRadarGift'", ImageView.class);
        this.giftButtonView = giftBtn;
        giftBtn.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                activity.onShowGift();
            }
        });

        activity.frDropMenuRadar = Utils.findRequiredViewAsType(view, R.id.fr_drop_menu_radar, "field 'frDropMenuRadar'", FrameLayout.class);
        activity.rlContentRadar = Utils.findRequiredViewAsType(view, R.id.rl_content_radar, "field 'rlContentRadar'", RelativeLayout.class);
        activity.llAdsRadar = Utils.findRequiredViewAsType(view, R.id.ll_ads_radar, "field 'llAdsRadar'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        RadarActivity activity = this.target;
        if (activity == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            // The target is cleared first so that a failure later in this block still marks the
            // bindings as cleared.
            this.target = null;
            activity.btnBackRadar = null;
            activity.tvAddressRadar = null;
            activity.tvTypeRadar = null;
            activity.ivDropMenu = null;
            activity.ivCloseRadar = null;
            activity.btnDropMenuRadar = null;
            activity.viewTitleRadar = null;
            activity.webViewRadar = null;
            activity.progressBar = null;
            activity.tvProgress = null;
            activity.rlProgress = null;
            activity.btnRadarReload = null;
            activity.btnRadarGift = null;
            activity.frDropMenuRadar = null;
            activity.rlContentRadar = null;
            activity.llAdsRadar = null;

            // Listeners are removed before the references are dropped, so the views no longer hold
            // callbacks into the activity.
            backButtonView.setOnClickListener(null);
            backButtonView = null;

            dropMenuButtonView.setOnClickListener(null);
            dropMenuButtonView = null;

            closeButtonView.setOnClickListener(null);
            closeButtonView = null;

            reloadButtonView.setOnClickListener(null);
            reloadButtonView = null;

            giftButtonView.setOnClickListener(null);
            giftButtonView = null;

        }
    }
}
