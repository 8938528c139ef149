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

import com.github.mikephil.charting.c.e;
import com.github.mikephil.charting.c.i;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.d.j;
import com.github.mikephil.charting.d.k;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.MainActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.adapters.DailyForecastAdapter;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.adapters.DetailsAdapter;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.AdsHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.DataDay;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.AppData;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DailyForecastFragment extends BaseWeatherFragment {

    private View rootView;
    private TextView addressView;
    private ArrayList<DataDay> days = new ArrayList<>();
    private ArrayList<DataDay> argDays = new ArrayList<>();
    private int offset = 0;
    private String timeZone;
    private String addressName;
    private DailyForecastAdapter dailyAdapter;
    private LinearLayout bannerContainer;
    private Toolbar toolbar;
    private PreferenceHelper prefs = new PreferenceHelper();
    private ListView listView;
    private DetailsAdapter detailsAdapter;
    private RelativeLayout mainView;

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_day, container, false);
        mainView = (RelativeLayout) rootView.findViewById(R.id.main_view);
        // The background is replaced only when auto change is on, which is the default, and the
        // host MainActivity reports a non-zero resource.
        if (getActivity() != null && prefs.getBooleanSPR("key_auto_change_bg", getActivity(), true)
                && ((MainActivity) getActivity()).getBackgroundResId() != 0)
            mainView.setBackgroundResource(((MainActivity) getActivity()).getBackgroundResId());
        AppData.counter = AppData.counter + 1;

        setupViews();

        return rootView;
    }

    /**
     * The list is refilled in place. The same instance is passed to both the details adapter and
     * the daily adapter.
     */
    private void copyDays() {
        days.clear();
        days.addAll(argDays);
    }

    private void setupViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_daily);
        addressView = (TextView) rootView.findViewById(R.id.tv_address_name);
        listView = (ListView) rootView.findViewById(R.id.lvDay);
        bannerContainer = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupBannerAd();

        Bundle bundle = getArguments();
        // The fragment must be created with arguments holding KEY_DAY. A missing list leaves
        // argDays null, and copyDays then throws.
        argDays = (ArrayList<DataDay>) bundle.getSerializable("KEY_DAY");
        offset = bundle.getInt("KEY_OFFSET");
        timeZone = bundle.getString("KEY_TIMEZONE");
        addressName = bundle.getString("KEY_ADDRESS_NAME");
        addressView.setText(addressName);

        copyDays();

        detailsAdapter = new DetailsAdapter(getActivity(), days, timeZone, offset, isFahrenheitTemperature(),
                isKmDistance(), isTimeFormat12H());
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_line_chart_hourly, null, false);
        // The header is added before setAdapter, because older ListView versions reject
        // addHeaderView after an adapter is set.
        listView.addHeaderView(headerView);
        RecyclerView rvHour = (RecyclerView) headerView.findViewById(R.id.rvHour);
        LineChart chart = (LineChart) headerView.findViewById(R.id.chart_hour);
        LinearLayout wrapper = (LinearLayout) headerView.findViewById(R.id.chart_hour_wrapper);
        setupChart(getActivity(), chart, wrapper, rvHour, days, isFahrenheitTemperature());
        listView.setAdapter(detailsAdapter);

        // With no days the list is hidden and the host background is switched through
        // backgroundCallback.
        if (days.size() == 0) {
            listView.setVisibility(View.GONE);
            backgroundCallback.changeBackground(R.drawable.bg_search_location);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
        detailsAdapter.notifyDataSetChanged();
    }

    public void setupBannerAd() {
        AdsHelper.attachAdView(bannerContainer, AppData.sideAd);
    }

    /**
     * A new adapter is built so that the current unit and time format preferences apply.
     * onCreateView must have run first, or listView is still null.
     */
    @Override
    public void onLoadCancel() {
        super.onLoadCancel();
        detailsAdapter = new DetailsAdapter(getActivity(), days, timeZone, offset, isFahrenheitTemperature(),
                isKmDistance(), isTimeFormat12H());
        listView.setAdapter(detailsAdapter);
        detailsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadStart() {
        super.onLoadStart();
        detailsAdapter = new DetailsAdapter(getActivity(), days, timeZone, offset, isFahrenheitTemperature(),
                isKmDistance(), isTimeFormat12H());
        listView.setAdapter(detailsAdapter);
        detailsAdapter.notifyDataSetChanged();
    }

    private void setupChart(Activity activity, LineChart lineChart, LinearLayout wrapper,
                            RecyclerView rvDaily, ArrayList<DataDay> data, boolean isFahrenheit) {

        setupDailyList(activity, rvDaily, data);
        setupChartData(activity, lineChart, wrapper, rvDaily, data, isFahrenheit);
    }

    private void setupDailyList(Activity activity, RecyclerView rvDaily, ArrayList<DataDay> data) {
        dailyAdapter = new DailyForecastAdapter(activity, data, timeZone, null);
        rvDaily.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        rvDaily.setItemAnimator(new DefaultItemAnimator());
        rvDaily.setAdapter(dailyAdapter);
        dailyAdapter.notifyDataSetChanged();
    }

    private void setupChartData(Activity activity, LineChart lineChart, LinearLayout wrapper,
                                RecyclerView rvDaily, ArrayList<DataDay> data, boolean isFahrenheit) {

        if (data.isEmpty()) {
            // nothing to plot
            return;
        }
        float[] maxTmp = new float[data.size()];
        float[] minTmp = new float[data.size()];
        // The stored temperatures are in Fahrenheit and are converted only for Celsius display.
        // Both branches round to whole degrees.
        if (isFahrenheit) {
            for (int i = 0; i < data.size(); i++) {
                maxTmp[i] = Math.round(data.get(i).getTemperatureMax());
                minTmp[i] = Math.round(data.get(i).getTemperatureMin());
            }
        } else {
            for (int i = 0; i < data.size(); i++) {
                maxTmp[i] = Math.round(WeatherUtils.fahrenheitToCelsius(data.get(i).getTemperatureMax()));
                minTmp[i] = Math.round(WeatherUtils.fahrenheitToCelsius(data.get(i).getTemperatureMin()));
            }
        }
        configureChart(activity, lineChart, wrapper, rvDaily, maxTmp, minTmp);
        lineChart.setVisibility(View.VISIBLE);
    }

    private void configureChart(Activity activity, LineChart lineChart, LinearLayout wrapper,
                                RecyclerView rvDaily, float[] maxTmp, float[] minTmp) {

        lineChart.getDescription().d(false);
        lineChart.setTouchEnabled(true);
        lineChart.setDragDecelerationFrictionCoef(0.9f);
        lineChart.setDragEnabled(true);
        lineChart.setScaleEnabled(true);
        lineChart.setDrawGridBackground(false);
        lineChart.setHighlightPerDragEnabled(true);
        lineChart.setPinchZoom(true);

        e l = lineChart.getLegend();
        l.a(e.b_2.CIRCLE);
        l.e(11f);
        l.b(Color.WHITE);
        l.a(e.f.BOTTOM);
        l.a(e.c_2.LEFT);
        l.a(e.d.HORIZONTAL);
        l.a(false);
        l.d(false);

        com.github.mikephil.charting.c.h xAxis = lineChart.getXAxis();
        xAxis.e(11f);
        xAxis.b(Color.WHITE);
        xAxis.a(true);
        xAxis.b(true);
        xAxis.d(false);

        i leftAxis = lineChart.getAxisLeft();
        leftAxis.b(com.github.mikephil.charting.j.a_2.a());
        // The left axis spans the shifted series with one degree of margin. In the example above
        // it runs from -8 to 18.
        leftAxis.b(maxOf(subtract(maxTmp, maxOf(minTmp))) + 1f);
        leftAxis.a(minOf(subtract(minTmp, maxOf(minTmp))) - 1f);
        leftAxis.a(false);
        leftAxis.c(true);
        leftAxis.d(false);

        i rightAxis = lineChart.getAxisRight();
        rightAxis.b(Color.RED);
        rightAxis.b(50f);
        rightAxis.a(-10f);
        rightAxis.a(false);
        rightAxis.e(false);
        rightAxis.c(false);
        rightAxis.d(false);

        View itemView = inflateLayout(activity, R.layout.item_daily);
        // Half an item's width of padding on each side, and a width one item narrower than the
        // list, line the chart points up with the day items in the horizontal list.
        wrapper.setPadding(measureWidth(itemView) / 2, 0, measureWidth(itemView) / 2, 0);
        lineChart.setMinimumWidth(measureWidth(rvDaily) - measureWidth(itemView));
        try {
            // A failing dimension lookup only skips the minimum height and leaves the rest of the
            // chart setup in place.
            lineChart.setMinimumHeight((int) activity.getResources().getDimension(R.dimen._80sdp));
        } catch (Exception e) {
            e.printStackTrace();
        }
        lineChart.setDrawBorders(false);
        // These settings come after the ones above and take precedence. Pinch zoom ends up off,
        // and scaling on both the X and Y axis is off.
        lineChart.setPinchZoom(false);
        lineChart.setDoubleTapToZoomEnabled(false);
        lineChart.setScaleEnabled(true);
        lineChart.setScaleYEnabled(false);
        lineChart.setScaleXEnabled(false);
        lineChart.invalidate();
        finishChart(activity, lineChart, maxTmp, minTmp);
    }

    /**
     * The array must not be empty because data[0] is read first. The data.isEmpty() guard in
     * setupChartData keeps that true for every caller here.
     */
    private float maxOf(float[] data) {
        float max = data[0];
        for (int i = 0; i < data.length; i++) {
            if (data[i] >= max) {
                max = data[i];
            }
        }
        return max;
    }

    private float minOf(float[] data) {
        float min = data[0];
        for (int i = 0; i < data.length; i++) {
            if (data[i] <= min) {
                min = data[i];
            }
        }
        return min;
    }

    /**
     * Returns a new array and leaves the input unchanged. Both the axis bounds and the chart
     * series depend on that.
     */
    private float[] subtract(float[] data, float value) {
        float[] result = new float[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = data[i] - value;
        }
        return result;
    }

    private void finishChart(Activity activity, LineChart lineChart, float[] maxTmp, float[] minTmp) {
        buildChartData(activity, lineChart, maxTmp, minTmp);
        ((j) lineChart.getData()).a(false);
        k set;

        for (com.github.mikephil.charting.g.b.e dataSet : ((j) lineChart.getData()).i()) {
            set = (k) dataSet;
            set.a(k.a_2.CUBIC_BEZIER);
            set.f(true);
        }
    }

    private void buildChartData(Activity activity, LineChart lineChart, float[] maxTmp, float[] minTmp) {
        ArrayList<com.github.mikephil.charting.d.i> dataSet1 = new ArrayList<>();
        // values are shifted by the highest minimum; the maps give back the real temperatures for the labels
        float[] result1 = subtract(minTmp, maxOf(minTmp));
        float[] result2 = subtract(maxTmp, maxOf(minTmp));

        // Each map is keyed by the shifted value and returns the real rounded temperature for the
        // point label. Equal shifted values always mean equal real values, so a duplicate key
        // loses nothing.
        final Map<Float, Float> labels1 = new HashMap<>();
        final Map<Float, Float> labels2 = new HashMap<>();

        for (int i = 0; i < result1.length; i++) {
            labels1.put(result1[i], minTmp[i]);
            dataSet1.add(new com.github.mikephil.charting.d.i(i, result1[i]));
        }
        ArrayList<com.github.mikephil.charting.d.i> dataSet2 = new ArrayList<>();
        for (int i = 0; i < result2.length; i++) {
            labels2.put(result2[i], maxTmp[i]);
            dataSet2.add(new com.github.mikephil.charting.d.i(i, result2[i]));
        }
        j d;
        // When the chart already holds data, the sets at index 0 and 1 are refilled in place. This
        // expects the two sets that the else branch creates, in that order.
        if (lineChart.getData() != null && ((j) lineChart.getData()).d() > 0) {
            k set1 = (k) ((j) lineChart.getData()).a(0);
            k set2 = (k) ((j) lineChart.getData()).a(1);
            set1.a(dataSet1);
            set2.a(dataSet2);
            ((j) lineChart.getData()).b();
            lineChart.h();
        } else {
            // create a dataset
            // set 1
            k set1 = new k(dataSet1, "DataSet 1");

            set1.a(i.a_2.LEFT);
            set1.c(com.github.mikephil.charting.j.a_2.a());
            set1.h(Color.WHITE);
            set1.e(1.0f);
            set1.d(3f);
            set1.j(65);
            set1.i(com.github.mikephil.charting.j.a_2.a());
            set1.a(Color.rgb(244, 117, 117));
            set1.e(false);
            set1.d(true);
            set1.b(true);
            set1.a(new com.github.mikephil.charting.e.f() {
                @Override
                public String a(float value, com.github.mikephil.charting.d.i entry, int dataSetIndex,
                                com.github.mikephil.charting.j.j viewPortHandler) {
                    try {
                        // The label is looked up by the plotted value. A value not in the map
                        // fails here and shows an empty label. intValue is exact because the
                        // temperatures were already rounded.
                        return labels1.get(value).intValue() + "°";
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "";
                    }
                }
            });
            set1.c(true);
            set1.b(set1.E());

            // set 2
            k set2 = new k(dataSet2, "DataSet 2");
            set2.a(i.a_2.LEFT);
            set2.c(Color.YELLOW);
            set2.h(Color.WHITE);
            set2.e(0.5f);
            set2.d(3f);
            set2.j(65);
            set2.i(com.github.mikephil.charting.j.a_2.a());
            set2.e(false);
            set2.a(Color.rgb(244, 117, 117));
            set2.a(new com.github.mikephil.charting.e.f() {
                @Override
                public String a(float value, com.github.mikephil.charting.d.i entry, int dataSetIndex,
                                com.github.mikephil.charting.j.j viewPortHandler) {
                    try {
                        return labels2.get(value).intValue() + "°";
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "";
                    }
                }
            });
            // create a data object with the data sets
            d = new j(set1, set2);
            d.b(Color.WHITE);
            d.a((float) UtilsLib.convertDPtoPixel(activity, 6));

            // set data
            lineChart.setData(d);
        }
    }

    /**
     * With a null root, the layout params of the XML root are not applied. The view is inflated
     * only so it can be measured.
     */
    private View inflateLayout(Context context, int resource) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(resource, null);
    }

    /**
     * measure(0, 0) passes an UNSPECIFIED spec, so this is the view's natural width. For the
     * RecyclerView, that width depends on the content at this moment.
     */
    private int measureWidth(View v) {
        v.measure(0, 0);
        return v.getMeasuredWidth();
    }

}
