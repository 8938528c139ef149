/*
 * Shows a weather lock screen as a full-screen system window drawn over other apps. onCreate
 * inflates the layout and, once overlay permission is present, adds a zero-size overlay view and
 * the content view to the window manager. It then shows cached weather from preferences and
 * requests fresh weather for the first saved address. The answer comes back in onSuccess, which
 * saves it and rebuilds the pager adapter through showWeather. The pager and the swipe layout work
 * together: the page decides which edge can be dragged, and fully opening the swipe ends the
 * service. Buttons inside the adapter report to onToggled, and most of them stop the service and
 * remove its windows.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.reflect.TypeToken;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.MainActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.adapters.LockScreenAdapter;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.AppLinkHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.NotificationChecker;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.ApplicationModules;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.WeatherEntity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.BaseApplication;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.ResultCallback;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.RequestType;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.WeatherRequest;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.CirclePageIndicatorLockScreen;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.OnViewToggleListener;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.OnVisibilityListener;
import com.flaviofaria.kenburnsview.KenBurnsView;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class LockScreen extends Service implements
        Response.ErrorListener,
        LockScreenAdapter.Callback,
        ResultCallback, OnViewToggleListener, OnVisibilityListener {

    private Context context;
    private PreferenceHelper prefs = new PreferenceHelper();
    /**
     * Holds the cached entity on start and each newly parsed forecast after that; showWeather
     * displays it.
     */
    private WeatherEntity weatherEntity;
    /**
     * Starts as an empty Address with no geometry, so refreshWeather does nothing until a saved
     * address exists. It supplies the label and the "lat,lng" key used when saving weather.
     */
    private Address address = new Address();
    private SwipeLayout swipeLayout;
    private LockScreenAdapter pagerAdapter;
    private CirclePageIndicatorLockScreen pageIndicator;
    private ViewPager pager;

    private SwipeRefreshLayout refreshLayout;
    private KenBurnsView background;

    /**
     * Adds and removes contentView. overlayView is added through a separately fetched manager but
     * removed through this one.
     */
    private WindowManager windowManager;
    private NotificationChecker notifier;
    private View contentView;
    private View overlayView;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started, never bound.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }


    /**
     * Has side effects either way. On M and later without permission, it opens the settings screen
     * and returns false, and onCreate then stops the service. In every other case it adds both
     * windows and returns true. Below M there is no runtime check.
     */
    public boolean checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                // NEW_TASK is needed because the activity is started from a Service, which has no
                // activity task of its own.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return false;
            } else {
                addOverlayViews();
                return true;
            }
        } else {
            addOverlayViews();
            return true;
        }
    }

    public void addOverlayViews() {
        // A zero-size window that takes no focus, added alongside the lock screen window.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(0,
                0,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);


        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.addView(overlayView, params);

        // The full-screen window holding the lock UI. FLAG_NOT_TOUCH_MODAL lets touches outside
        // the window pass to windows behind it, and FLAG_WATCH_OUTSIDE_TOUCH reports them as
        // outside events.
        WindowManager.LayoutParams params1 = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        windowManager.addView(contentView, params1);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        context = LockScreen.this;
        notifier = new NotificationChecker(context);
        overlayView = new View(this);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Inflated with a null parent because it becomes the root of its own window.
        contentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_lock_screen, null);
        // initViews must run before showWeather, which uses the pager, the background and the
        // swipe layout.
        if (checkOverlayPermission()) {
            initViews();
            // The cached forecast may be null; showWeather then installs an empty adapter.
            weatherEntity = (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER", new TypeToken<WeatherEntity>(){}.getType(), context);
            showWeather(weatherEntity);
            refreshWeather();

            int currentApiVersion = android.os.Build.VERSION.SDK_INT;
            // API 11 to 13 only dims the system bars; API 14 and later asks for a stable,
            // full-screen layout with the navigation bar hidden.
            if (currentApiVersion >= Build.VERSION_CODES.HONEYCOMB && currentApiVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

            } else if (currentApiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
            }
        } else {
            stopSelf();
        }
    }

    private void initViews() {
        swipeLayout = (SwipeLayout) contentView.findViewById(R.id.view_main_lock_screen);
        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.swipe_refresh_lock_screen);
        pager = (ViewPager) contentView.findViewById(R.id.viewpager_lock_screen);
        background = (KenBurnsView) contentView.findViewById(R.id.iv_bg_lock_screen);
        pageIndicator = (CirclePageIndicatorLockScreen) contentView.findViewById(R.id.indicator_lock);
        // Converts 5 dp to pixels; for example, a density of 2.0 gives a radius of 10 px.
        float density = getResources().getDisplayMetrics().density;
        pageIndicator.setRadius(5 * density);

        // The pull gesture is turned off, but the spinner is still driven from refreshWeather and
        // the result callbacks.
        refreshLayout.setEnabled(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshWeather();
            }
        });

        // The indicator consumes every touch, so tapping its dots does not change the page.
        pageIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        setLeftSwipeMode();
    }

    /**
     * Only the left edge of img_background can be dragged, in PullOut mode.
     */
    private void setLeftSwipeMode() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(true);
        swipeLayout.setRightSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
    }


    private void setRightSwipeMode() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setRightSwipeEnabled(true);
        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
    }

    /**
     * Page 0 allows a left drag and page 1 a right drag; any other page keeps the current mode.
     */
    private void onPageChanged() {
        // set appropriate swipe mode
        if (pager.getCurrentItem() == 0) {
            setLeftSwipeMode();
        } else if (pager.getCurrentItem() == 1) {
            setRightSwipeMode();
        }
    }

    /**
     * Uses the first saved address. When the list is empty, the previous address is kept, and with
     * no geometry no request is made.
     */
    private void refreshWeather() {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (addresses != null && !addresses.isEmpty()) {
            address = addresses.get(0);
        }
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();
            if (!UtilsLib.isNetworkConnect(LockScreen.this)) {
                Toast.makeText(LockScreen.this, getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                return;
            }
            // The spinner shows only while a request is under way; its answer or error clears it.
            refreshLayout.setRefreshing(true);
            // The LOCK_WEATHER type is how onSuccess recognises this answer.
            new WeatherRequest(RequestType.LOCK_WEATHER, this).getWeatherData(lat, lng, 0L);
        }
    }

    /**
     * Every case ends the service except tvDoneLock when KEY_LOCK_SCREEN is true, which keeps the
     * lock screen in place.
     */
    @Override
    public void onToggled(View view, boolean isOn) {
        switch (view.getId()) {
            case R.id.iv_unlock:
                stopSelf();
                onDestroy();
                break;
            case R.id.iv_camera_lock:
                // When isPackageInstalled returns false, the package's launch intent is started if
                // one exists. Otherwise, when BaseApplication.isEnabled() is false, any existing
                // MainActivity is finished and a new one is started in a cleared task.
                if (!WeatherUtils.isPackageInstalled(context, "com.talmedex.weather.today.app.forecast.radar.clock.widget")) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.talmedex.weather.today.app.forecast.radar.clock.widget");
                    if (launchIntent != null) {
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(launchIntent);
                    }
                } else if (!BaseApplication.isEnabled()) {
                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().finish();
                    }
                    Intent intent = new Intent(LockScreen.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                stopSelf();
                onDestroy();
                break;
            // The windows are removed before the store page or the share sheet is opened.
            case R.id.iv_rate_details_lock:
                stopSelf();
                onDestroy();
                AppLinkHelper.openAppStorePage(context);
                break;
            case R.id.iv_share_details_lock:
                stopSelf();
                onDestroy();
                AppLinkHelper.shareApp(context);
                break;
            case R.id.tvDoneLock:
                if (!prefs.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                    stopSelf();
                    onDestroy();
                    // The unlock broadcast is sent only after the windows are gone.
                    sendBroadcast(new Intent("com.talmedex.weather.today.app.forecast.radar.clock.widget.unlock"));
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The windows may never have been added when the permission was missing, so the removal is
        // guarded.
        try {
            if (contentView != null && windowManager != null) {
                windowManager.removeView(contentView);
                windowManager.removeView(overlayView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stops the adapter's time receiver so it does not outlive the service.
        if (pagerAdapter != null) {
            pagerAdapter.unregisterTimeReceiver();
        }
        try {
            // A failure to dismiss the notification is only logged, so teardown still completes.
            notifier.dismissNotification();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Other request types are ignored. A response that fails to parse leaves the current display
     * as it is. The key is the two doubles joined by a comma, such as "37.7749,-122.4194". An
     * error while saving, for example an address with no geometry, is only printed, and the new
     * forecast is still shown.
     */
    @Override
    public void onSuccess(RequestType requestType, String response, String module) {
        if (requestType.equals(RequestType.LOCK_WEATHER)) {
            refreshLayout.setRefreshing(false);
            weatherEntity = WeatherUtils.parseWeather(response);
            if (weatherEntity != null) {
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());
                    try {
                        String latLng = address.getGeometry().getLocation().getLat() + ","
                                + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(this, latLng, weatherEntity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showWeather(weatherEntity);
            }
            refreshLayout.setRefreshing(false);
        }
    }

    private void showWeather(WeatherEntity entity) {
        if (entity != null) {
            // The background image is chosen from the current condition's icon.
            int id = WeatherUtils.getWeatherIcon(entity.getCurrently().getIcon());
            background.setImageResource(id);
            String address = entity.getAddressFormatted();
            // Each new forecast gets a new adapter; the old one's time receiver goes with it.
            if (pagerAdapter != null) {
                pagerAdapter.unregisterTimeReceiver();
            }
            pagerAdapter = new LockScreenAdapter(this, entity, address, this, this, this, notifier, pager);
            pager.setAdapter(pagerAdapter);
            pageIndicator.setViewPager(pager);
        } else {
            // With no forecast, an empty adapter is created only once; an existing adapter is kept
            // as it is.
            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenAdapter(this, null, null, this, this, this, notifier, pager);
                pager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(pager);
            }
        }

        pagerAdapter.notifyDataSetChanged();
        // Each page change re-applies the swipe direction through onPageChanged.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                onPageChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // A fully opened swipe ends the service through onHide; closing it restores full pager
        // opacity.
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
            }

            @Override
            public void onOpen(SwipeLayout layout) {
                LockScreen.this.onHide();
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
            }

            @Override
            public void onClose(SwipeLayout layout) {
                LockScreen.this.pager.setAlpha(1);
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
            }

            // For example, a leftOffset of 0 gives alpha 1, 150 gives 0.5 and 300 gives 0.
            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                // fade the pager out as the layout is dragged
                LockScreen.this.pager.setAlpha((float) (300 - Math.abs(leftOffset)) / 300);
            }
        });
    }


    /**
     * Both kinds of failure only clear the spinner, so the last forecast stays on screen.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onShow() {
        // block any drag and move
        pager.requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Reached when the swipe layout opens fully; it stops the service and removes its windows.
     */
    @Override
    public void onHide() {
        stopSelf();
        onDestroy();
    }
}
