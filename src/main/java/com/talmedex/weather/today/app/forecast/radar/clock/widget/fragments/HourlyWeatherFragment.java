/*
 * Shows the hourly forecast for one place and moment. newInstance packs the place and time into
 * arguments, onCreate unpacks them, and onCreateView inflates the layout and calls
 * loadHourlyWeather. That method either shows cached data at once or starts a request whose reply
 * reaches onSuccess; both paths end in showWeather. showWeather fills a ListView with every hour
 * and adds a header that holds a horizontal hour strip and a line chart built from the same list.
 * The chart is built through setupChart, configureChart, updateChartData and buildChartData, which
 * round the temperatures, derive a flat baseline at the lowest hour, shift both series and size
 * the chart against the hour strip.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.charts.LineChart;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.MainActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.adapters.HourViewAdapter;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.adapters.HourlyWeatherAdapter;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.ApplicationModules;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.DataHour;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.WeatherEntity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.RequestType;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.WeatherRequest;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.AdsHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.TimeFormatter;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.AppData;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HourlyWeatherFragment extends BaseWeatherFragment {
    private View rootView;
    private RelativeLayout rootLayout;
    private Toolbar toolbar;
    private TextView tvAddressName;
    private TextView tvHourlyTime;
    private View progressBar;
    private HourlyWeatherAdapter headerAdapter;
    private ListView hourlyListView;

    /**
     * Refilled in place by setHourlyData; the list adapter and the hour-strip adapter are both
     * given this same list object.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ArrayList<DataHour> rawHourlyData = new ArrayList<>();
    private HourViewAdapter hourlyAdapter;

    private String addressName;
    private String timeZone;
    private double latitude;
    private double longitude;
    /**
     * Milliseconds to add for the place's zone, derived in showWeather from the entity's offset in
     * hours; stays 0 until an offset parses.
     */
    private int timeOffset = 0;
    /**
     * Seconds, not milliseconds; it goes into the cache key and the request, and is multiplied by
     * 1000 before formatting.
     */
    private long timeSeconds;
    private LinearLayout bannerLayout;

    private WeatherRequest weatherRequest;
    private PreferenceHelper preferences = new PreferenceHelper();
    private boolean headerShown = false;

    /**
     * The argument keys here must match the ones onCreate reads back.
     */
    public static HourlyWeatherFragment newInstance(String cityName, String timeZone, double latitude, double longitude, long time) {
        Bundle arguments = new Bundle();
        DebugLog.loge("address_name: " + cityName);
        arguments.putString("address_name", cityName);
        arguments.putString("timeZone", timeZone);
        arguments.putDouble("latitude", latitude);
        arguments.putDouble("longitude", longitude);
        arguments.putLong("time", time);
        HourlyWeatherFragment fragment = new HourlyWeatherFragment();
        fragment.setArguments(arguments);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        // Without "address_name" nothing is unpacked and weatherRequest stays null; onCreateView
        // then returns the superclass view and never loads anything.
        if (args != null && args.containsKey("address_name")) {
            this.addressName = args.getString("address_name");
            this.timeZone = args.getString("timeZone");
            this.latitude = args.getDouble("latitude");
            this.longitude = args.getDouble("longitude");
            this.timeSeconds = args.getLong("time");
            weatherRequest = new WeatherRequest(this);
            DebugLog.loge("address_name: " + addressName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (addressName != null) {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
            rootLayout = rootView.findViewById(R.id.relHourly);
            // The page background is copied only when there is an activity, the key_auto_change_bg
            // preference is on (it defaults to true) and the host reports a non-zero id; the cast
            // assumes the host is MainActivity.
            if (getActivity() != null && preferences.getBooleanSPR("key_auto_change_bg", getActivity(), true) && ((MainActivity) getActivity()).getBackgroundId() != 0) {
                rootLayout.setBackgroundResource(((MainActivity) getActivity()).getBackgroundId());
            }

            // initViews must run first, because loadHourlyWeather and showWeather use progressBar,
            // tvHourlyTime and hourlyListView, which it looks up.
            initViews();
            loadHourlyWeather();
            return rootView;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void initViews() {
        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = rootView.findViewById(R.id.toolbar_hourly);
        tvAddressName = rootView.findViewById(R.id.tv_address_name);
        tvHourlyTime = rootView.findViewById(R.id.tv_hourly_time);
        hourlyListView = rootView.findViewById(R.id.lvHour);
        bannerLayout = rootView.findViewById(R.id.ll_banner_bottom);
        loadBanner();

        progressBar.setVisibility(View.VISIBLE);
        tvAddressName.setText(addressName);
        tvHourlyTime.setText(getContext().getString(R.string.title_hourly_weather));
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void loadHourlyWeather() {
        // Cached data for this place and time wins. The network is tried only when nothing is
        // cached and a connection exists. When offline with no cache, a toast is shown and the
        // spinner is hidden, with no retry.
        WeatherEntity data = ApplicationModules.getInstants().getHourlyWeatherData(getContext(), latitude + "," + longitude + "," + timeSeconds);
        // The cache key joins latitude, longitude and timeSeconds with commas, so 10.5, 20.0 and
        // 3600 look up "10.5,20.0,3600".
        if (data != null) {
            progressBar.setVisibility(View.GONE);
            showWeather(data);
        } else if (!UtilsLib.isNetworkConnect(getContext())) {
            UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
            progressBar.setVisibility(View.GONE);
        } else {
            weatherRequest.requestHourlyWeather(latitude, longitude, timeSeconds);
        }
    }

    public void loadBanner() {
        AdsHelper.attachAdView(bannerLayout, AppData.sideAd);
    }

    /**
     * A null list leaves the previous hours in place; otherwise the old contents are replaced.
     */
    private void setHourlyData(List<DataHour> list) {
        if (list != null) {
            hourlyData.clear();
            hourlyData.addAll(list);
        }
    }


    public void showWeather(WeatherEntity weatherEntity) {
        if (weatherEntity != null) {
            try {
                // An offset of "5.5" hours gives 5.5 × 3,600,000 = 19,800,000 ms, and "-7" gives
                // -25,200,000. If the text does not parse, the previous timeOffset is kept.
                timeOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException e) {
            }
            if (!headerShown) {
                // timeSeconds is in seconds, hence the ×1000. The header text is
                // set only on the first showWeather call.
                tvHourlyTime.setText(TimeFormatter.formatTime(timeSeconds * 1000, timeOffset, getContext()));
                headerShown = true;
            }
            rawHourlyData = weatherEntity.getHourly().getData();
            setHourlyData(weatherEntity.getHourly().getData());
            // The entity's timezone replaces the one passed in the arguments.
            timeZone = weatherEntity.getTimezone();

            // A new adapter is built on each call, and the unit and time-format preferences are
            // read at that moment.
            headerAdapter = new HourlyWeatherAdapter(getActivity(), hourlyData, weatherEntity.getTimezone(), timeOffset, isFahrenheitTemperature(), isKmDistance(), isTimeFormat12H());
            hourlyListView.setAdapter(headerAdapter);

            View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_line_chart_hourly, null, false);
            hourlyListView.addHeaderView(headerView);
            RecyclerView rvHour = headerView.findViewById(R.id.rvHour);
            LineChart chart = headerView.findViewById(R.id.chart_hour);
            LinearLayout LnChart = headerView.findViewById(R.id.chart_hour_wrapper);
            List<DataHour> lstData = new ArrayList<>();
            for (int i = 0; i < 24 && i < hourlyData.size(); ++i) {
                lstData.add(hourlyData.get(i));
            }
            // The chart needs at least one hour.
            if (hourlyData.size() > 0) {
                // The full hourlyData is passed, so the strip and the chart cover every hour, not
                // only the first 24.
                setupCharts(getActivity(), chart, LnChart, rvHour, hourlyData, timeOffset, isFahrenheitTemperature(), isTimeFormat12H());
            }
            headerAdapter.notifyDataSetChanged();
            // With no hours, the list is hidden and the host's header shows the search-location
            // background (back restores the page's).
            if (hourlyData.size() == 0) {
                hourlyListView.setVisibility(View.GONE);
                mainActivity.applyHeaderBackground(true);

            } else {
                hourlyListView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String cacheKey) {
        super.onSuccess(requestType, response, cacheKey);
        // The spinner is hidden for any request type before the type is checked.
        progressBar.setVisibility(View.GONE);
        // Only hourly responses are parsed, and only entities with a currently block are shown and
        // cached under cacheKey. Other request types just hide the spinner. An exception while
        // showing skips the cache write; it is logged and dropped.
        if (requestType.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            weatherRequest.setRequesting(false);
            WeatherEntity weatherEntity = WeatherUtils.parseWeather(response);
            if (weatherEntity != null) {
                try {
                    if (weatherEntity.getCurrently() != null) {
                        showWeather(weatherEntity);
                        // The cache is written only after showWeather returns without throwing.
                        ApplicationModules.getInstants().saveHourlyWeatherData(getContext(), cacheKey, weatherEntity);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String errorMessage) {
        super.onError(requestType, errorCode, errorMessage);
        // Errors only hide the spinner; nothing is shown to the user and the request is not
        // retried.
        progressBar.setVisibility(View.GONE);
    }

    private void setupCharts(Activity activity, LineChart mChart, LinearLayout LnChart, RecyclerView rvHour, ArrayList<DataHour> forecastData, int timeOffset, boolean fahrenheit, boolean is12h) {
        // The hour strip gets its layout manager and adapter before the chart is built, because
        // configureChart measures rvHour to size the chart.
        setupHourlyList(activity, rvHour, forecastData, timeOffset, fahrenheit, is12h);
        setupChart(activity, mChart, rvHour, LnChart, forecastData, fahrenheit);
    }

    private void setupHourlyList(Context context, RecyclerView rvHour, ArrayList<DataHour> hourlyData, int timezoneOffset, boolean fahrenheit, boolean is12h) {
        hourlyAdapter = new HourViewAdapter(context, hourlyData, timezoneOffset, fahrenheit, is12h, null, null, true);
        rvHour.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        rvHour.setItemAnimator(new DefaultItemAnimator());
        rvHour.setAdapter(hourlyAdapter);
        hourlyAdapter.notifyDataSetChanged();
    }

    private void setupChart(Activity activity, LineChart mChart, RecyclerView rvHour, LinearLayout LnChart, ArrayList<DataHour> forecastData, boolean fahrenheit) {
        // days1 holds one whole-degree temperature per hour, and days2 the same count, each set to
        // the lowest of days1, forming a flat baseline. For example, {20, 23, 18} gives {18, 18,
        // 18}. minValue reads days[0], so the list must not be empty; showWeather calls this only
        // when there is at least one hour.
        float[] days1 = new float[forecastData.size()];
        float[] days2 = new float[forecastData.size()];

        // Raw temperatures are used as is when fahrenheit is set; otherwise they go through
        // fahrenheitToCelsius before rounding.
        if (fahrenheit) {
            for (int i = 0; i < forecastData.size(); ++i) {
                days1[i] = Math.round(forecastData.get(i).getTemperature());
            }
            for (int i = 0; i < days1.length; ++i) {
                days2[i] = minValue(days1);
            }
        } else {
            for (int i = 0; i < forecastData.size(); ++i) {
                days1[i] = Math.round(WeatherUtils.fahrenheitToCelsius(forecastData.get(i).getTemperature()));
            }
            for (int i = 0; i < days1.length; ++i) {
                days2[i] = minValue(days1);
            }
        }
        configureChart(activity, mChart, rvHour, LnChart, days1, days2);
        mChart.setVisibility(View.VISIBLE);
    }

    private void configureChart(Activity activity, LineChart mChart, RecyclerView rvHour, LinearLayout LnChart, float[] days1, float[] days2) {
        mChart.getDescription().setEnabled(false);
        // enable touch gestures
        mChart.setTouchEnabled(true);
        // set the drag deceleration friction
        mChart.setDragDecelerationFrictionCoef(0.9f);
        // enable dragging for the chart
        mChart.setDragEnabled(true);
        // enable scaling for the chart
        mChart.setScaleEnabled(true);
        // disable background grid drawing
        mChart.setDrawGridBackground(false);
        // enable highlighting while dragging
        mChart.setHighlightPerDragEnabled(true);
        // enable pinch zooming
        mChart.setPinchZoom(true);

        Legend l = mChart.getLegend();
        l.setForm(Legend.LegendForm.CIRCLE);
        l.setTextSize(11f);
        l.setTextColor(Color.WHITE);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setEnabled(false);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setTextSize(11f);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawAxisLine(true);
        xAxis.setEnabled(false);

        com.github.mikephil.charting.components.YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setTextColor(com.github.mikephil.charting.utils.ColorTemplate.getHoloBlue());
        // Both bounds are shifted by the baseline. With days1 {20, 23, 18} and baseline 18, the
        // shifted temperatures are {2, 5, 0}, giving a maximum of 5 + 1 = 6, and the shifted
        // baseline is {0, 0, 0}, giving a minimum of 0 − 1 = -1.
        leftAxis.setAxisMaximum(maxValue(offsetValues(days1, maxValue(days2))) + 1);
        leftAxis.setAxisMinimum(minValue(offsetValues(days2, maxValue(days2))) - 1f);
        leftAxis.setDrawGridLines(false);
        leftAxis.setGranularityEnabled(true);
        leftAxis.setEnabled(false);

        com.github.mikephil.charting.components.YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setTextColor(Color.RED);
        // Both data sets are bound to the left axis in buildChartData, so this fixed range on the
        // hidden right axis does not place any points.
        rightAxis.setAxisMaximum(50f);
        rightAxis.setAxisMinimum(-10f);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawZeroLine(false);
        rightAxis.setGranularityEnabled(false);
        rightAxis.setEnabled(false);

        // One hour cell is inflated and measured on its own. With a cell width of 120 px and
        // hourWidth 30, the left padding is 30, the right is 60, and the chart's minimum width is
        // the strip width − 120 + 60. If the dimension lookup fails, hourWidth is 0 and the
        // padding is half a cell on each side.
        View viewWidth = inflateView(activity, R.layout.item_hour_view);
        int hourWidth;
        try {
            hourWidth = (int) activity.getResources().getDimension(R.dimen._13sdp);
        } catch (Exception ex) {
            ex.printStackTrace();
            hourWidth = 0;
        }
        LnChart.setPadding(measureWidth(viewWidth) / 2 - hourWidth, 0, measureWidth(viewWidth) / 2, 0);
        mChart.setMinimumWidth(measureWidth(rvHour) - measureWidth(viewWidth) + hourWidth * 2);
        try {
            mChart.setMinimumHeight((int) activity.getResources().getDimension(R.dimen._60sdp));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // These calls override the gesture settings at the top: pinch zoom, double-tap zoom and
        // scaling on both axes end up off, while touch and drag stay on.
        mChart.setDrawBorders(false);
        mChart.setPinchZoom(false);
        mChart.setDoubleTapToZoomEnabled(false);
        mChart.setScaleEnabled(true);
        mChart.setScaleYEnabled(false);
        mChart.setScaleXEnabled(false);
        mChart.invalidate();
        updateChartData(activity, mChart, days1, days2);
    }

    /**
     * Starts from days[0], so an empty array throws; the >= test still returns the largest value.
     */
    private float maxValue(float[] days) {
        float max = days[0];
        for (int i = 0; i < days.length; i++) {
            if (days[i] >= max)
                max = days[i];
        }
        return max;
    }

    private float minValue(float[] days) {
        float min = days[0];
        for (int i = 0; i < days.length; i++) {
            if (days[i] <= min)
                min = days[i];
        }
        return min;
    }

    /**
     * Returns a new array and leaves the input unchanged; {20, 23} shifted by 18 gives {2, 5}.
     */
    private float[] offsetValues(float[] values, final float max) {
        float y[] = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            y[i] = values[i] - max;
        }
        return y;
    }

    private void updateChartData(Context con, LineChart mChart, float[] days1, float[] days2) {
        buildChartData(con, mChart, days1, days2);
        // getData() is non-null here because both branches of buildChartData leave data on the
        // chart.
        mChart.getData().setHighlightEnabled(false);

        // switch every data set to linear mode
        for (com.github.mikephil.charting.interfaces.datasets.ILineDataSet set : mChart.getData().getDataSets()) {
            com.github.mikephil.charting.data.LineDataSet iSet = (com.github.mikephil.charting.data.LineDataSet) set;
            iSet.setMode(com.github.mikephil.charting.data.LineDataSet.Mode.LINEAR);
            iSet.setDrawFilled(true);
        }
    }

    private void buildChartData(Context con, LineChart mChart, float[] days1, float[] days2) {
        // days2 is all baseline values, so maxValue gives the baseline itself. Shifting by it
        // turns yt1 into zeros and yt2 into degrees above the lowest hour. Each entry's x value is
        // the hour's index.
        float maxValue = maxValue(days2);
        final Map<Float, Float> yValsMap1 = new HashMap<>();
        final Map<Float, Float> yValsMap2 = new HashMap<>();
        ArrayList<com.github.mikephil.charting.data.Entry> yVals1 = new ArrayList<>();
        float[] yt1 = offsetValues(days2, maxValue);
        float[] yt2 = offsetValues(days1, maxValue);

        for (int i = 0; i < yt1.length; i++) {
            // The maps turn a shifted y back into its real degree for the value labels. All yt1
            // keys are equal, so map 1 holds a single entry. Equal shifted values always come from
            // equal degrees, so collapsing them into one key loses nothing.
            yValsMap1.put(yt1[i], days2[i]);
            yVals1.add(new com.github.mikephil.charting.data.Entry(i, yt1[i]));
        }

        ArrayList<com.github.mikephil.charting.data.Entry> yVals2 = new ArrayList<>();
        for (int i = 0; i < yt2.length; i++) {
            yValsMap2.put(yt2[i], days1[i]);
            yVals2.add(new com.github.mikephil.charting.data.Entry(i, yt2[i]));
        }
        // Reuses the two sets at index 0 and 1, which the else branch creates on the first build;
        // only their values are replaced.
        if (mChart.getData() != null && mChart.getData().getDataSetCount() > 0) {
            com.github.mikephil.charting.data.LineDataSet set1 = (com.github.mikephil.charting.data.LineDataSet) mChart.getData().getDataSetByIndex(0);
            com.github.mikephil.charting.data.LineDataSet set2 = (com.github.mikephil.charting.data.LineDataSet) mChart.getData().getDataSetByIndex(1);
            set1.setValues(yVals1);
            set2.setValues(yVals2);

            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();

        } else {
            // create a dataset
            com.github.mikephil.charting.data.LineDataSet set1 = new com.github.mikephil.charting.data.LineDataSet(yVals1, "DataSet 1");
            set1.setAxisDependency(com.github.mikephil.charting.components.YAxis.AxisDependency.LEFT);

            set1.setColor(com.github.mikephil.charting.utils.ColorTemplate.getHoloBlue());

            set1.setCircleColor(Color.WHITE);
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setFillAlpha(65);

            set1.setFillColor(com.github.mikephil.charting.utils.ColorTemplate.getHoloBlue());
            set1.setHighLightColor(Color.rgb(244, 117, 117));
            set1.setDrawCircleHole(false);
            set1.setDrawCircles(false);
            // Set 1 is the baseline and draws neither circles nor value labels. Set 2 keeps the
            // library defaults, so its points and labels are drawn.
            set1.setDrawValues(false);
            set1.setHighlightEnabled(false);
            set1.setValueFormatter(new com.github.mikephil.charting.formatter.IValueFormatter() {
                @Override
                public String getFormattedValue(float v, com.github.mikephil.charting.data.Entry entry, int dataSetIndex, com.github.mikephil.charting.utils.ViewPortHandler viewPortHandler) {
                    try {
                        // With a baseline of 18, a y of 5 is shown as "23°"; a y missing from the
                        // map throws inside the try and yields an empty label.
                        return yValsMap1.get(v).intValue() + "\u00B0";
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return "";
                    }
                }
            });

            com.github.mikephil.charting.data.LineDataSet set2 = new com.github.mikephil.charting.data.LineDataSet(yVals2, "DataSet 2");
            set2.setAxisDependency(com.github.mikephil.charting.components.YAxis.AxisDependency.LEFT);
            set2.setColor(Color.YELLOW);
            set2.setCircleColor(Color.WHITE);
            set2.setLineWidth(0.5f);
            set2.setCircleRadius(3f);
            set2.setFillAlpha(65);
            set2.setFillColor(com.github.mikephil.charting.utils.ColorTemplate.getHoloBlue());
            set2.setDrawCircleHole(false);
            set2.setHighLightColor(Color.rgb(244, 117, 117));
            set2.setValueFormatter(new com.github.mikephil.charting.formatter.IValueFormatter() {
                @Override
                public String getFormattedValue(float v, com.github.mikephil.charting.data.Entry entry, int dataSetIndex, com.github.mikephil.charting.utils.ViewPortHandler viewPortHandler) {
                    try {
                        return yValsMap2.get(v).intValue() + "\u00B0";
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return "";
                    }
                }
            });

            com.github.mikephil.charting.data.LineData data;
            data = new com.github.mikephil.charting.data.LineData(set1, set2);
            data.setValueTextColor(Color.WHITE);
            // The label size of 6 dp is converted to pixels for this device.
            data.setValueTextSize((float) UtilsLib.convertDPtoPixel(con, 6));
            // set data
            mChart.setData(data);
        }
    }

    private View inflateView(Context context, int resId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the view stays detached and is used only for measuring.
        return inflater.inflate(resId, null);
    }

    private int measureWidth(View v) {
        // Measuring with the unspecified mode gives the view's natural width, independent of any
        // parent.
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return v.getMeasuredWidth();
    }
}
