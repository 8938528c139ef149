/*
 * Shows the current weather for the first saved address in an overlay dialog. The dialog is
 * inflated from view_weather_news, and WeatherNewsDialog_ViewBinding fills its view fields. show()
 * builds a system-alert window and then calls populateWeather, which reads the stored address and
 * cached weather into the views. If that step fails, populateWeather nulls the dialog and show()
 * returns without displaying anything. After a successful show, WeatherNewsHelper records one more
 * show and today's date. showAds may be called once the dialog is up. unbindViews should be called
 * once at the end, because the view fields are null after it.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.news;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.d.a.a.a_2;
import com.google.android.gms.ads.AdView;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.MainActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.AdsHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.TimeFormatter;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.ApplicationModules;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.Currently;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.DataDay;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.WeatherEntity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.BaseApplication;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.service.LockScreen;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.customview.TextViewIos;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WeatherNewsDialog {

	private Dialog dialog;
	private Context context;
	@BindView(R.id.iv_background_weather_news)
	ImageView ivBackgroundWeatherNews;
	@BindView(R.id.tv_address_name)
	TextView tvAddressName;
	@BindView(R.id.tvDate)
	TextView tvDate;
	@BindView(R.id.tvHour)
	TextView tvHour;
	@BindView(R.id.tvHourType)
	TextView tvHourType;
	@BindView(R.id.tvTemperature)
	TextViewIos tvTemperature;
	@BindView(R.id.tvTypeTemperature)
	TextView tvTypeTemperature;
	@BindView(R.id.ivPrecipType)
	ImageView ivSummary;
	@BindView(R.id.tvSummary)
	TextView tvSummary;
	@BindView(R.id.tvWind)
	TextView tvWind;
	@BindView(R.id.tv_rain_probability)
	TextView tvRainProbability;
	@BindView(R.id.tvMaxTemperature)
	TextView tvMaxTemperature;
	@BindView(R.id.tvMinTemperature)
	TextView tvMinTemperature;
	@BindView(R.id.tv_link_app_settings)
	TextView tvLinkToAppSettings;
	@BindView(R.id.ll_ads_weather_news)
	LinearLayout llAdsWeatherNews;
	@BindView(R.id.ll_turn_off_feature)
	LinearLayout llTurnOffFeature;
	@BindView(R.id.ll_content_news)
	LinearLayout llContentNews;
	@BindView(R.id.container_weather_news)
	CardView containerWeatherNews;
	private Address address;
	private WeatherEntity weatherEntity;
	private Currently currently;
	/**
	 * Milliseconds added to UTC when formatting the date and clock; populateWeather recomputes it
	 * on each call.
	 */
	private int timeZoneOffset = 0;

	/**
	 * Sizes in dp, converted to pixels when applied. 285 is used while the turn-off hint is shown
	 * and 255 once it is hidden, a difference of 30 dp for that hint row.
	 */
	final int width = 326;
	final int backgroundHeightDp = 285;
	final int contentHeightDp = 255;
	final int compactHeightDp = 160;
	final int mediumHeightDp = 180;
	final int adsHeightDp = 103;
	private Unbinder unbinder;

	public boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	public void show(Context context, DialogInterface.OnDismissListener onDismissListener) {
		try {
			this.context = context;
			LayoutInflater inflater = LayoutInflater.from(context);
			View newsView = inflater.inflate(R.layout.view_weather_news, null);
			// Binding must come first: every view field used below is null until this call
			// returns.
			unbinder = ButterKnife.bind(this, newsView);
			a_2 builder = new a_2();
			builder.a().a(Color.WHITE).b(context.getString(R.string.lbl_turn_off_feature_description)).b().b(" ");
			builder.b().a().a(Color.parseColor("#42A8D0")).b(context.getString(R.string.lbl_app_settings)).b();
			// Html.fromHtml(String, int) exists only from API 24; flag 0 is FROM_HTML_MODE_LEGACY,
			// so both branches parse the builder's text the same way.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				tvLinkToAppSettings.setText(Html.fromHtml(builder.toString(), 0));
			} else {
				tvLinkToAppSettings.setText(Html.fromHtml(builder.toString()));
			}
			dialog = new Dialog(this.context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Back and outside taps do not close it, so only the buttons or a second background
			// tap dismiss it.
			dialog.setCancelable(false);
			dialog.setContentView(newsView);
			// A system-alert window can sit above other apps without an activity, but it needs
			// overlay permission. Any exception here lands in the outer catch and is only logged.
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog.setOnDismissListener(onDismissListener);
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			// Copies the window's current attributes so that only width, height and gravity
			// change.
			layoutParams.copyFrom(dialog.getWindow().getAttributes());
			layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.gravity = Gravity.CENTER;
			dialog.getWindow().setAttributes(layoutParams);
			populateWeather();
			// Nothing to show: populateWeather has dropped the dialog.
			if (dialog == null) {
				return;
			}
			dialog.show();
			// The count is read before it is incremented below. With counts 0 through 9 the hint
			// shows, so the first ten shows carry it and it is hidden from the eleventh on.
			if (WeatherNewsHelper.isTurnOffDescriptionAvailable(this.context)) {
				llTurnOffFeature.setVisibility(View.VISIBLE);
			} else {
				llTurnOffFeature.setVisibility(View.GONE);
			}
			// These bookkeeping steps run only when the dialog was actually shown.
			WeatherNewsHelper.incrementTurnOffCount(this.context);
			WeatherNewsHelper.saveShowNewsDate(this.context);
		} catch (Exception e) {
			DebugLog.loge(e);
		}

	}

	/**
	 * After this call, every bound view field is null. A second unbind on the same binding throws
	 * because its target is already cleared.
	 */
	public void unbindViews() {
		if (unbinder != null) {
			unbinder.unbind();
		}
	}

	/**
	 * A null ad is ignored. Otherwise the ad goes into its row and the background grows by 103 dp
	 * to sit behind it.
	 */
	public void showAds(AdView ads) {
		if (ads != null) {
			AdsHelper.attachAdView(llAdsWeatherNews, ads);
			adjustBackgroundHeight(adsHeightDp);
		}
	}

	/**
	 * The height is the base height plus adjustDP. For example, with the hint available and an ad,
	 * 285 + 103 = 388 dp; without the hint, 255 + 103 = 358 dp. This needs context, so it only
	 * works after show().
	 */
	public void adjustBackgroundHeight(int adjustDP) {
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivBackgroundWeatherNews.getLayoutParams();
		int defaultHeight = backgroundHeightDp;
		boolean isShowTurnOffFeature = WeatherNewsHelper.isTurnOffDescriptionAvailable(context);
		if (!isShowTurnOffFeature) {
			defaultHeight = contentHeightDp;
		}
		layoutParams.height = UtilsLib.convertDPtoPixel(context, defaultHeight + adjustDP);
		ivBackgroundWeatherNews.setLayoutParams(layoutParams);
	}

	/**
	 * The casts rely on the layout's parent types: a RelativeLayout holds the content and the
	 * card. This runs outside populateWeather's try, so a failure here reaches show()'s catch.
	 */
	private void adjustContentLayout() {

		int heightDP = backgroundHeightDp;
		boolean isShowTurnOffFeature = WeatherNewsHelper.isTurnOffDescriptionAvailable(context);
		if (!isShowTurnOffFeature) {
			heightDP = contentHeightDp;
		}
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llContentNews.getLayoutParams();
		layoutParams.height = UtilsLib.convertDPtoPixel(context, heightDP);
		llContentNews.setLayoutParams(layoutParams);

		RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();
		containerParams.width = UtilsLib.convertDPtoPixel(context, width);
		containerWeatherNews.setLayoutParams(containerParams);
	}

	public void populateWeather() {
		// The card stays hidden until the weather data has loaded. On any early exit it is never
		// revealed.
		containerWeatherNews.setVisibility(View.GONE);
		adjustContentLayout();
		List<Address> addressList = ApplicationModules.getAddressList(context);
		if (addressList == null || addressList.isEmpty()) {
			dismissDialog();
			return;
		}
		try {
			// Only the first stored address is shown.
			address = addressList.get(0);
			// A missing weather entity, current block or daily list throws here. The catch below
			// then dismisses the dialog, so show() displays nothing.
			weatherEntity = ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
			currently = weatherEntity.getCurrently();
			DataDay dataDay = weatherEntity.getDaily().getData().get(0);
			containerWeatherNews.setVisibility(View.VISIBLE);
			try {
				// Converts the offset from hours to milliseconds. For example, "5.5" gives 5.5 ×
				// 3,600,000 = 19,800,000. On a parse failure the previous value is kept.
				timeZoneOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
			} catch (NumberFormatException ex) {

			}
			// The final offset comes from zone rules: the device zone for the current location, or
			// the forecast's zone id otherwise. DST savings are added while the zone is in
			// daylight time, so a raw +1 h plus 1 h DST gives 7,200,000. An unknown zone id makes
			// TimeZone fall back to GMT, which gives 0.
			if (address.isCurrentAddress) {
				int offset = TimeZone.getDefault().getRawOffset();
				if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
					offset = offset + TimeZone.getDefault().getDSTSavings();
				}
				if (timeZoneOffset != offset)
					timeZoneOffset = offset;
			} else {
				TimeZone tz = TimeZone.getTimeZone(weatherEntity.getTimezone());
				int offset = tz.getRawOffset();
				if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
					offset = offset + tz.getDSTSavings();
				}
				if (timeZoneOffset != offset)
					timeZoneOffset = offset;
			}
			int imgSummary = WeatherUtils.getWeatherIcon(currently.getIcon());
			// The check is case-sensitive. Any summary containing "Humid" swaps the weather icon
			// for the humidity drawable.
			if (currently.getSummary().contains("Humid")) {
				imgSummary = R.drawable.humidity;
			}
			ivBackgroundWeatherNews.setImageResource(WeatherUtils.getBackground(currently.getIcon()));
			ivSummary.setImageResource(imgSummary);
			tvDate.setText(TimeFormatter.formatDate(context, timeZoneOffset));
			tvHour.setText(TimeFormatter.formatCurrentTime(timeZoneOffset, "HH:mm"));
			// The suffix is cleared for 24-hour time. In 12-hour mode both fields are rewritten,
			// the suffix with the AM/PM marker "a".
			tvHourType.setText("");
			if (WeatherUtils.is12HourFormat(context)) {
				tvHour.setText(TimeFormatter.formatCurrentTime(timeZoneOffset, "hh:mm"));
				tvHourType.setText(TimeFormatter.formatCurrentTime(timeZoneOffset, "a"));
			}

			tvSummary.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
			tvAddressName.setText(address.getFormatted_address());
			// The stored temperatures are shown as-is for Fahrenheit. Otherwise they pass through
			// fahrenheitToCelsius first, and both paths round with Math.round (72.5 becomes 73).
			if (WeatherUtils.isFahrenheit(context)) {
				tvTemperature.setText("" + Math.round(currently.getTemperature()));
				tvMinTemperature.setText("" + Math.round(dataDay.getTemperatureMin()));
				tvMaxTemperature.setText("" + Math.round(dataDay.getTemperatureMax()));
				tvTypeTemperature.setText("F");

			} else {
				tvTemperature.setText(WeatherUtils.formatTemperature(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
				tvMinTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())) + "");
				tvMaxTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())) + "");
				tvTypeTemperature.setText("C");
			}
			String windSpeed = WeatherUtils.formatWindSpeed(context, currently.getWindSpeed());
			String windBearing = WeatherUtils.getWindDirection(currently.getWindBearing(), context);
			tvWind.setText(windSpeed + ", " + windBearing);
			StringBuilder precipType = new StringBuilder();
			if (!WeatherUtils.isNoPrecipitation(context, currently.getPrecipType())) {
				precipType.append("(");
				precipType.append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType()));
				precipType.append(")");
			}
			// With precipitation and a probability of 0.35, this gives "(<type name>) 35%". With
			// none, it gives " 35%", which trim turns into "35%".
			precipType.append(" ").append(Math.round(currently.getPrecipProbability() * 100.0)).append("%");
			tvRainProbability.setText(precipType.toString().trim());
		} catch (Exception e) {
			dismissDialog();
			e.printStackTrace();
		}
	}

	private void stopLockScreen() {
		// The stop is attempted only when the service is running. A failure is printed and does
		// not stop the caller.
		if (WeatherUtils.isServiceRunning(context, LockScreen.class)) {
			try {
				context.stopService(new Intent(context, LockScreen.class));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Also drops a dialog not yet shown, so show() then shows nothing. isShowing reports false from
	 * then on.
	 */
	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * The lock-screen service is stopped in every case, but MainActivity starts only while
	 * BaseApplication.isEnabled() is false. NEW_TASK lets a non-activity context start it.
	 */
	private void openMainScreen() {
		stopLockScreen();
		if (!BaseApplication.isEnabled()) {
			Intent intent = new Intent(context, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * Counts background taps since this object was created; nothing resets it.
	 */
	int tapCount = 0;

	// Opens the app only from the second tap on the background on
	@OnClick(R.id.iv_background_weather_news)
	void onClickContainer() {
		tapCount++;
		if (tapCount >= 2) {
			openMainScreen();
			dismissDialog();
		}
	}

	/**
	 * The dialog closes before MainActivity is started with the extra OPEN_APP_SETTINGS, whose key
	 * and value are the same string.
	 */
	@OnClick(R.id.tv_link_app_settings)
	void onOpenAppSettings() {
		stopLockScreen();
		dismissDialog();
		if (!BaseApplication.isEnabled()) {
			Intent intent = new Intent(context, MainActivity.class);
			intent.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * Only closes the dialog. The show count and date were already saved in show().
	 */
	@OnClick(R.id.btn_got_it)
	void onGotIt() {
		dismissDialog();
	}

	@OnClick(R.id.btn_more_details)
	void onMoreDetails() {
		openMainScreen();
		dismissDialog();
	}
}
