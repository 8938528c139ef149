/*
 * Shows the user's saved locations, lets them turn automatic current-location detection on or off,
 * add places through a search screen, delete entries in a selection mode, and pick one location to
 * return to the caller. The address list stored through Preference is the source of truth. The
 * list and its LocationAdapter are reloaded from it after a search result and, in edit mode, after
 * the adapter reports a data change. Every change sets addressListChanged, which adds a marker
 * extra to the result when the screen closes. Changes also call WeatherUtils.notifyDataUpdated and
 * restart NotificationService when the ongoing-notification preference is on.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.c.a.b_2;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.FeatureFlags;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.adapters.LocationAdapter;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.Preference;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.service.NotificationService;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.AdsHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.DisplayUtils;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.AppData;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.OnItemStateChangeListener;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class MyLocationActivity extends BaseActivity implements LocationAdapter.OnLocationChangeListener,
    OnItemStateChangeListener {

  Toolbar toolbar;
  private RecyclerView locationList;
  private LocationAdapter locationAdapter;

  private ToggleButton currentLocationToggle;
  private ImageView editLocationIcon, deleteLocationIcon;
  private LinearLayout addLocationLayout, bannerEditLayout;

  /**
   * Backs the adapter. It is replaced, not mutated, when reloaded from preferences, so each
   * replacement is followed by building a new adapter over the new list.
   */
  private ArrayList<Address> addresses = new ArrayList<>();
  /**
   * Selection-for-deletion mode. It is passed into every newly built adapter so a rebuild keeps
   * the current mode.
   */
  private boolean editMode = false;
  private boolean currentLocationEnabled = false;
  /**
   * Set by the detection toggle, a search result, or onDataChanged, and cleared nowhere in this
   * class. When true, leaving the screen adds the KEY_ADDRESS_LIST_BE_CHANGED extra.
   */
  private boolean addressListChanged = false;

  private PreferenceHelper preferenceHelper = new PreferenceHelper();
  /**
   * Set to the first stored address in initViews; stays null when nothing is stored.
   */
  private Address selectedAddress;
  private Context context;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    b_2.a(this);

    context = this;
    setContentView(R.layout.activity_history_location);

    // Sizes the overlay view to the status bar height so the toolbar below it is not drawn under
    // the status bar.
    LinearLayout topSpace = findViewById(R.id.status_bar_overlay);
    LinearLayout.LayoutParams topSpaceParam = (LinearLayout.LayoutParams) topSpace
        .getLayoutParams();
    topSpaceParam.height = DisplayUtils.getStatusBarHeight(this);
    topSpace.setLayoutParams(topSpaceParam);

    initViews();

    // The banner loads only when the ads flag is on and a network connection is reported at
    // creation time.
    if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {
      loadBannerBackground();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  private void loadBannerBackground() {

    AdsHelper.loadBanner(bannerEditLayout,
        AppData.bannerAdId);

  }

  private void initViews() {

    // A null or empty stored list becomes a fresh empty ArrayList, so later size() calls and the
    // adapter never see null.
    addresses = Preference.getAddressList(this);
    if (addresses == null || (addresses != null && addresses.size() == 0)) {
      addresses = new ArrayList<>();
    }

    if (addresses.size() > 0) {
      selectedAddress = addresses.get(0);
    }

    toolbar = findViewById(R.id.toolbar_edit);
    bannerEditLayout = findViewById(R.id.ll_banner_edit);
    addLocationLayout = findViewById(R.id.ll_add_location);
    currentLocationToggle = findViewById(R.id.tg_current_location);
    editLocationIcon = findViewById(R.id.iv_edit_location);
    deleteLocationIcon = findViewById(R.id.iv_delete_location);
    locationList = findViewById(R.id.rv_my_location);

    // This activity is both the location-change listener and the item-state listener, so adapter
    // callbacks land in onDataChanged and onItemStateChanged.
    locationAdapter = new LocationAdapter(this, addresses, editMode, this, this);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    locationList.setLayoutManager(layoutManager);
    locationList.setItemAnimator(new DefaultItemAnimator());
    locationList.setAdapter(locationAdapter);
    locationAdapter.notifyDataSetChanged();

    deleteLocationIcon.setVisibility(View.GONE);
    toolbar.setNavigationIcon(R.drawable.ic_back);

    // The toggle is restored before its listener is attached, so this setChecked does not fire the
    // listener or count as a change.
    currentLocationEnabled = preferenceHelper
        .getBooleanSPR("KEY_CURRENT_LOCATION", getContext());
    currentLocationToggle.setChecked(currentLocationEnabled);

    final TextView autoDetectionText = findViewById(R.id.auto_detection_text);
    if (currentLocationEnabled) {
      autoDetectionText.setTextColor(Color.WHITE);
    } else {
      autoDetectionText.setTextColor(Color.BLACK);
    }
      currentLocationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // Any flip of the toggle counts as a list change. The preference is saved before
          // notifyDataUpdated and the notification restart, so both run after the new value is
          // stored.
          addressListChanged = true;
          if (isChecked) {
            preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getContext());
            currentLocationEnabled = true;
            autoDetectionText.setTextColor(Color.WHITE);
          } else {
            preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, getContext());
            currentLocationEnabled = false;
            autoDetectionText.setTextColor(Color.BLACK);
          }
          PreferenceHelper.saveKeyWeatherDataCurAllChange(context, 3);
          WeatherUtils.notifyDataUpdated(getContext());
          restartNotificationIfOngoing();
        }
      });
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finishWithResult();
      }
    });
    editLocationIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        enterDeleteMode();
      }
    });
    deleteLocationIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With nothing selected, a tap on delete just leaves selection mode. Otherwise the
        // adapter's confirmDelete runs, and a resulting change comes back through onDataChanged.
        if (locationAdapter != null) {
          if (locationAdapter.hasNoSelection()) {
            editMode = false;
            deleteLocationIcon.setVisibility(View.GONE);
            locationAdapter.setSelectionMode(false);
          } else {
            locationAdapter.confirmDelete(0);
          }
        }
      }
    });
    addLocationLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(MyLocationActivity.this, SearchLocationActivity.class);
        // Request code 115 is the one onActivityResult checks to reload the list after a search.
        startActivityForResult(intent, 115);
      }
    });

    editLocationIcon.setVisibility(View.GONE);
  }

  @Override
  public synchronized void onDoneClicked() {
    finishWithResult();
  }

  /**
   * Example: stored list non-null but the in-memory list is empty and detection is off, so the
   * toast shows and the screen stays open. If detection is on, it closes regardless of the list.
   */
  private void finishWithResult() {
    boolean isCurrentLocationChecked = preferenceHelper
        .getBooleanSPR("KEY_CURRENT_LOCATION", getContext());
    // Leave only when a saved location exists or current location detection is on
    if (Preference.getAddressList(getContext()) != null && (addresses == null || addresses.size() != 0)
        || isCurrentLocationChecked) {
      Intent intent = new Intent();
      setResult(RESULT_OK, intent);
      if (addressListChanged) {
        intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
      }
      finish();
      // The custom transition is applied right after finish so the closing animation uses these
      // resources.
      overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
    } else {
      Toast.makeText(getContext(), getString(R.string.txt_detele_back), Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a successful return from the search screen reloads the list. Cancelled results leave
    // the adapter and the change flag untouched.
    if (resultCode == RESULT_OK && requestCode == 115) {
      addressListChanged = true;
      addresses = Preference.getAddressList(this);
      if (addresses == null || (addresses != null && addresses.size() == 0)) {
        addresses = new ArrayList<>();
      }

      // Selections are read from the old adapter before it is replaced and copied to the new one,
      // so checked items survive the rebuild.
      List<String> selectedAddresses = new ArrayList<String>();
      if (locationAdapter != null) {
        selectedAddresses = locationAdapter.getSelectedAddresses();
      }

      locationAdapter = new LocationAdapter(this, addresses, editMode, this, this);
      locationAdapter.setSelectedAddresses(selectedAddresses);
      locationList.setAdapter(locationAdapter);
      locationAdapter.notifyDataSetChanged();

      if (addresses.size() == 0 || addresses == null) {
        editLocationIcon.setVisibility(View.GONE);
        deleteLocationIcon.setVisibility(View.GONE);
      } else if (editMode) {
      }
      WeatherUtils.notifyDataUpdated(getContext());
      restartNotificationIfOngoing();
    }
  }

  /**
   * Starts NotificationService only when KEY_NOTIFICATION_ONGOING is true. On Android, starting a
   * running service delivers a new start request rather than a second instance.
   */
  private void restartNotificationIfOngoing() {
    boolean isOngoing = preferenceHelper
        .getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
    if (isOngoing) {
      Intent intent = new Intent(this, NotificationService.class);
      startService(intent);
    }
  }

  /**
   * Does nothing if already in edit mode. Otherwise it switches the existing adapter into
   * selection mode, or builds one in that mode if none exists.
   */
  private void enterDeleteMode() {
    if (!editMode) {
      editMode = true;
      editLocationIcon.setVisibility(View.GONE);
      UtilsLib.showToast(this, getString(R.string.lbl_select_addresses_to_delete));
      if (locationAdapter == null) {
        locationAdapter = new LocationAdapter(this, addresses, editMode, this, this);
        locationList.setAdapter(locationAdapter);
      } else {
        locationAdapter.setSelectionMode(editMode);
      }

      locationAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onItemStateChanged(View view, int pos, boolean checked) {
    if (view.getId() == R.id.ll_my_location) {
      Intent intent = new Intent();
      if(addressListChanged){
        intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
      }
      intent.putExtra("KEY_FORMATTED_ADDRESS", addresses.get(pos).getFormatted_address());
      setResult(RESULT_OK, intent);
      finish();
    }
  }

  @Override
  public void onBackPressed() {
    finishWithResult();
  }

  /**
   * In edit mode the adapter is rebuilt on the stored list (empty when none is stored). Every call
   * marks the list changed and notifies listeners.
   */
  @Override
  public void onDataChanged() {
    if (editMode) {
      List<Address> loadedList = Preference.getAddressList(getContext());
      if (loadedList == null || (loadedList != null && loadedList.size() == 0)) {
        addresses = new ArrayList<>();
      } else {
        // Copies the stored list into a new ArrayList before handing it to the new adapter.
        addresses = new ArrayList<>(loadedList);
      }
      locationAdapter = new LocationAdapter(this, addresses, editMode, this, this);
      locationList.setAdapter(locationAdapter);
    }
    addressListChanged = true;
    if (addresses.size() == 0) {
      editLocationIcon.setVisibility(View.GONE);
      deleteLocationIcon.setVisibility(View.GONE);
    } else if (editMode) {
    }
    WeatherUtils.notifyDataUpdated(getContext());
    restartNotificationIfOngoing();
  }
}
