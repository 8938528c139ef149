/*
 * Hosts a web radar map in a WebView and drives it by injecting JavaScript through "javascript:"
 * URLs. onCreate reads the saved radar type and the address extras, starts the presenter (which
 * calls back showAddress), sets up the banner and loads the map page. Later, overlay picks from
 * the drop menu, reloads and location changes do not reload the page; they run script calls
 * against the loaded map. Page-load callbacks share a lazily made Handler and a 90 second timeout
 * task, which onDestroy cancels.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.activities.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.ads.AdListener;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.FeatureFlags;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.activities.radar.view.RadarTypeDropMenu;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.base.BaseActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.AppSettings;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.radar.RadarType;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.AdsHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.radar.RadarUrlHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.BannerAdHolder;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class RadarActivity
        extends BaseActivity implements RadarView {

    @BindView(R.id.btn_back_radar)
    LinearLayout btnBackRadar;
    @BindView(R.id.tv_address_radar)
    TextView tvAddressRadar;
    @BindView(R.id.tv_type_radar)
    TextView tvTypeRadar;
    @BindView(R.id.iv_drop_menu)
    ImageView ivDropMenu;
    @BindView(R.id.iv_close_radar)
    ImageView ivCloseRadar;
    @BindView(R.id.btn_drop_menu_radar)
    LinearLayout btnDropMenuRadar;
    @BindView(R.id.view_title_radar)
    LinearLayout viewTitleRadar;
    @BindView(R.id.web_view_radar)
    WebView webViewRadar;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.tv_progress)
    TextView tvProgress;
    @BindView(R.id.rl_progress)
    RelativeLayout rlProgress;
    @BindView(R.id.btn_radar_reload)
    ImageView btnRadarReload;
    @BindView(R.id.btn_radar_gift)
    ImageView btnRadarGift;
    @BindView(R.id.fr_drop_menu_radar)
    FrameLayout frDropMenuRadar;
    @BindView(R.id.rl_content_radar)
    RelativeLayout rlContentRadar;
    @BindView(R.id.ll_ads_radar)
    LinearLayout llAdsRadar;

    private Context context;
    /**
     * Tracks whether the drop menu is shown, so one toggle handler serves both the open and the
     * close icon.
     */
    private boolean menuOpen = false;
    /**
     * Set false on each page start and true on the first finish after it, so the reveal is posted
     * once per page start.
     */
    private boolean loadCompleted = false;
    private String addressName;
    /**
     * Stay 0 when the intent has no address extras, so the map then opens at 0,0.
     */
    private double lat = 0, lng = 0;
    /**
     * Holds the active overlay type; it is replaced by the saved preference in onCreate and by
     * each menu pick, and reload and setLocation reapply it.
     */
    private String overlayType = RadarUrlHelper.DEFAULT_TYPE;
    private RadarPresenter presenter;
    private RadarTypeDropMenu dropMenuView;
    /**
     * Created lazily by whichever runs first, startLoadTimeout or onPageFinished; both run on the
     * UI thread, so it posts to the main looper.
     */
    private Handler handler;

    // Stops a page load that takes too long and hides the progress view
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (webViewRadar != null) {
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        ButterKnife.bind(this);

        context = this;
        // This must run before initWebView, which builds the start URL from overlayType, lat and
        // lng.
        overlayType = PreferenceHelper.getRadarType(context);
        readIntentExtras();
        presenter = new RadarPresenter(context, addressName, lat, lng);
        presenter.attachView(this);
        presenter.start();
        setupAds();
        initWebView();

        tvTypeRadar.setText(
                RadarUrlHelper.getTitle(context, overlayType)
        );
    }

    /**
     * Reads the coordinates only when the ADDRESS_NAME key is present; without it addressName
     * stays null and the presenter skips showAddress.
     */
    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("ADDRESS_NAME")) {
                addressName = getIntent().getStringExtra("ADDRESS_NAME");
                lat = getIntent().getDoubleExtra("ADDRESS_LAT", 0);
                lng = getIntent().getDoubleExtra("ADDRESS_LNG", 0);
            }
        }
    }

    @OnClick(R.id.btn_back_radar)
    void onBack() {
        onBackPressed();
    }

    /**
     * Opening needs a network connection, and with none a toast is shown and the state is left
     * unchanged; closing is always allowed.
     */
    private void toggleDropMenu() {
        if (!menuOpen) {
            if (!UtilsLib.isNetworkConnect(context)) {
                UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                return;
            }
        }

        menuOpen = !menuOpen;
        if (menuOpen) {
            showDropMenu();
        } else {
            hideDropMenu();
        }
    }

    /**
     * Builds a new RadarTypeDropMenu each time the menu opens, with this activity as its listener;
     * hideDropMenu removes it again.
     */
    private void showDropMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);

        if (frDropMenuRadar != null) {
            dropMenuView = new RadarTypeDropMenu(getActivityContext(), this);
            frDropMenuRadar.addView(dropMenuView);
        }
    }

    private void hideDropMenu() {
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    @OnClick({R.id.iv_drop_menu, R.id.iv_close_radar})
    void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }

    /**
     * Resets menuOpen so the next icon tap opens the menu again, and stores the type so a later
     * reload keeps this overlay.
     */
    @Override
    public void onRadarTypeSelected(RadarType type) {
        menuOpen = false;
        tvTypeRadar.setText(type.title);
        hideDropMenu();

        overlayType = type.type;
        loadOverlay(type.type);
    }

    /**
     * Switches the layer in the already loaded page; for a type whose overlay name is X, the
     * WebView gets "javascript:W.store.set('overlay', 'X')", followed by the metric call.
     */
    void loadOverlay(String type) {
        StringBuilder builder = new StringBuilder();
        builder.append("W.store.set('overlay', '")
                .append(RadarUrlHelper.getOverlay(type))
                .append("')");

        String js = "javascript:" + builder.toString();
        webViewRadar.loadUrl(js);
        DebugLog.loge("changeLayer\n" + builder.toString());
        updateOverlayMetric(type);
    }

    /**
     * An empty metric string means no setMetric call is made, and the overlay keeps the metric the
     * page already has.
     */
    void updateOverlayMetric(String type) {
        String metric = RadarUrlHelper
                .getMetric(getActivityContext(), type);
        if (metric.isEmpty()) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("W.overlays." + RadarUrlHelper.getOverlay(type) + ".setMetric('")
                .append(metric)
                .append("')");
        String js = "javascript:" + builder.toString();
        webViewRadar.loadUrl(js);
        DebugLog.loge("changeMetric:\n" + builder.toString());
    }

    @Override
    public void showAddress(String addressName) {
        tvAddressRadar.setText(addressName);
        tvTypeRadar.setText(
                RadarUrlHelper.getTitle(context,
                        PreferenceHelper.getRadarType(context)
                )
        );
    }

    @Override
    public void onSettingsChanged(AppSettings settings) {

    }

    /**
     * Recenters the map with a W.maps.setView script call, then reapplies the current overlay and
     * metric; any exception is printed and the remaining calls are skipped.
     */
    public void setLocation(final double lat, final double lng) {
        try {
            this.lat = lat;
            this.lng = lng;
            String js = "javascript:";
            js += "W.maps.setView([" + lat + "," + lng + "])";
            webViewRadar.loadUrl(js);
            loadOverlay(overlayType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reload does not fetch the page again; it repeats the stored coordinates and overlay through
     * script calls.
     */
    @OnClick(R.id.btn_radar_reload)
    void onReload() {
        setLocation(lat, lng);
    }

    @OnClick(R.id.btn_radar_gift)
    void onShowGift() {
    }

    /**
     * The start URL carries lat, lng and the overlay name, and the text from getMetricParam is
     * appended to the end as it is. The page is requested before the clients below are set.
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    public void initWebView() {
        String uriRadar =
                "https://radar.weatherapp.example/en/radar-mobile" +
                "?lat=" + lat +
                "&lng=" + lng +
                "&overlay=" + RadarUrlHelper.getOverlay(overlayType) +
                RadarUrlHelper.getMetricParam(getActivityContext(), overlayType);
        webViewRadar.getSettings().setJavaScriptEnabled(true);
        webViewRadar.loadUrl(uriRadar);
        // Color value 0 is fully transparent, so the layout behind shows through until the map
        // draws.
        webViewRadar.setBackgroundColor(0);
        webViewRadar.getSettings().setSupportZoom(true);
        webViewRadar.getSettings().setAllowContentAccess(true);
        try {
            webViewRadar.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
        webViewRadar.setWebChromeClient(new WebChromeClient() {

            @Override
            @SuppressLint("DefaultLocale")
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    // Shows the load percentage; for example, 45 becomes "45%".
                    tvProgress.setText(String.format("%d%%", newProgress));
                } catch (Exception ignored) {
                }
            }
        });
        // Each page start hides the WebView, shows the progress view and restarts the timeout.
        // loadCompleted makes the reveal in onPageFinished happen once per page start.
        webViewRadar.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                webViewRadar.setVisibility(View.INVISIBLE);
                rlProgress.setVisibility(View.VISIBLE);
                loadCompleted = false;
                startLoadTimeout();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    if (handler == null) {
                        handler = new Handler();
                    }
                    // Cancels the pending 90 second timeout, since the page has finished within
                    // it.
                    handler.removeCallbacks(timeoutTask);
                } catch (Exception ignored) {
                }

                if (!loadCompleted) {
                    loadCompleted = true;
                    // Posting with no delay queues the reveal to run after the current callback
                    // returns, not inside it.
                    handler.postDelayed(() -> {
                        if (rlProgress != null) {
                            rlProgress.setVisibility(View.GONE);
                            webViewRadar.setVisibility(View.VISIBLE);
                        }
                    }, 0);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // Cancels the request on any certificate error, so that resource is not loaded.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                DebugLog.loge("");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                DebugLog.loge("");
            }
        });
    }

    /**
     * Any earlier timeout is removed before a new one is posted, so only one is pending at a time;
     * 90 * 1000 ms is 90 seconds from the latest page start.
     */
    private void startLoadTimeout() {
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 90 * 1000);
    }

    /**
     * The gift button is always hidden. A banner is built only when the feature flag is on and a
     * network is present. It is kept in the static BannerAdHolder.footerAd, shown on load, hidden
     * on failure and placed in llAdsRadar.
     */
    public void setupAds() {
        btnRadarGift.setVisibility(View.GONE);

        if (FeatureFlags.isFeatureThreeEnabled) {
            if (UtilsLib.isNetworkConnect(context)) {
                BannerAdHolder.footerAd = AdsHelper.createBannerAd(
                        getActivityContext(),
                        new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                super.onAdFailedToLoad(errorCode);
                                if (BannerAdHolder.footerAd != null) {
                                    BannerAdHolder.footerAd.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                if (BannerAdHolder.footerAd != null) {
                                    BannerAdHolder.footerAd.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                );
                AdsHelper.attachAdView(llAdsRadar, BannerAdHolder.footerAd);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Failures here are ignored so that super.onDestroy always runs. The queued timeout, the
        // WebView and the static banner hold this activity, so they are released here.
        try {
            webViewRadar.stopLoading();
            presenter.detachView();
            if (handler != null) {
                handler.removeCallbacks(timeoutTask);
            }
            BannerAdHolder.footerAd = null;
            webViewRadar.destroy();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

}
