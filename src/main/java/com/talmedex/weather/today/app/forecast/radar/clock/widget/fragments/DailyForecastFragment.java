/*
 * Shows a multi-day forecast screen: a scrolling list of day details, topped by a header that
 * pairs a horizontal strip of day items with a line chart of daily minimum and maximum
 * temperatures. onCreateView applies the host's background and then runs setupViews. setupViews
 * reads the day list, offset, time zone and address from the fragment arguments, copies the days
 * into the list both adapters share, and builds the header. The chart is built through setupChart,
 * setupChartData, configureChart, finishChart and buildChartData in that order, with every
 * temperature shifted so that the highest daily minimum sits at zero. onLoadStart and onLoadCancel
 * rebuild the detail adapter so that it uses the current unit settings.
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
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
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
    /**
     * List handed to both DetailsAdapter and DailyForecastAdapter; copyDays refills it in place,
     * so any adapter holding it keeps seeing the same instance.
     */
    private ArrayList<DataDay> days = new ArrayList<>();
    /**
     * Holds the list read from the arguments under KEY_DAY; days is filled from it.
     */
    private ArrayList<DataDay> argDays = new ArrayList<>();
    /**
     * Read from the arguments and passed to DetailsAdapter unchanged.
     */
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
        // The background is replaced only when the preference key_auto_change_bg is on (true when
        // unset) and the host reports a nonzero resource id; the cast requires the host to be
        // MainActivity.
        if (getActivity() != null && prefs.getBooleanSPR("key_auto_change_bg", getActivity(), true)
                && ((MainActivity) getActivity()).getBackgroundId() != 0)
            mainView.setBackgroundResource(((MainActivity) getActivity()).getBackgroundId());
        // Shared counter in AppData, raised by one each time this view is created.
        AppData.counter = AppData.counter + 1;

        setupViews();

        return rootView;
    }

    private void copyDays() {
        days.clear();
        days.addAll(argDays);
    }

    /**
     * The toolbar becomes the action bar and the banner is attached before the arguments are read;
     * getContext must return an AppCompatActivity for these casts to hold.
     */
    private void setupViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_daily);
        addressView = (TextView) rootView.findViewById(R.id.tv_address_name);
        listView = (ListView) rootView.findViewById(R.id.lvDay);
        bannerContainer = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupBannerAd();

        // The arguments must be present and carry a list under KEY_DAY, because copyDays adds that
        // list to days; the other keys fall back to Bundle defaults (0 or null) when absent.
        Bundle bundle = getArguments();
        argDays = (ArrayList<DataDay>) bundle.getSerializable("KEY_DAY");
        offset = bundle.getInt("KEY_OFFSET");
        timeZone = bundle.getString("KEY_TIMEZONE");
        addressName = bundle.getString("KEY_ADDRESS_NAME");
        addressView.setText(addressName);

        copyDays();

        detailsAdapter = new DetailsAdapter(getActivity(), days, timeZone, offset, isFahrenheitTemperature(),
                isKmDistance(), isTimeFormat12H());
        // The header holds the day strip and the chart; it is added before setAdapter, which older
        // ListView releases require for header views.
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_line_chart_hourly, null, false);
        listView.addHeaderView(headerView);
        RecyclerView rvHour = (RecyclerView) headerView.findViewById(R.id.rvHour);
        LineChart chart = (LineChart) headerView.findViewById(R.id.chart_hour);
        LinearLayout wrapper = (LinearLayout) headerView.findViewById(R.id.chart_hour_wrapper);
        // The chart takes the temperature unit as it is now and is not rebuilt on later loads.
        setupChart(getActivity(), chart, wrapper, rvHour, days, isFahrenheitTemperature());
        listView.setAdapter(detailsAdapter);

        // With no days the list is hidden and the host background is switched through
        // mainActivity, as in HourlyWeatherFragment.
        if (days.size() == 0) {
            listView.setVisibility(View.GONE);
            mainActivity.applyHeaderBackground(true);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
        detailsAdapter.notifyDataSetChanged();
    }

    public void setupBannerAd() {
        // The banner shows the ad held in AppData.sideAd.
        AdsHelper.attachAdView(bannerContainer, AppData.sideAd);
    }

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

    /**
     * Fills the day strip first, then the chart, whose width is measured against that strip.
     */
    private void setupChart(Activity activity, LineChart lineChart, LinearLayout wrapper,
                            RecyclerView rvDaily, ArrayList<DataDay> data, boolean isFahrenheit) {

        setupDailyList(activity, rvDaily, data);
        setupChartData(activity, lineChart, wrapper, rvDaily, data, isFahrenheit);
    }

    /**
     * The strip scrolls horizontally with one item per day, in the same order as the chart points;
     * the last constructor argument is passed as null.
     */
    private void setupDailyList(Activity activity, RecyclerView rvDaily, ArrayList<DataDay> data) {
        dailyAdapter = new DailyForecastAdapter(activity, data, timeZone, null);
        rvDaily.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        rvDaily.setItemAnimator(new DefaultItemAnimator());
        rvDaily.setAdapter(dailyAdapter);
        dailyAdapter.notifyDataSetChanged();
    }

    private void setupChartData(Activity activity, LineChart lineChart, LinearLayout wrapper,
                                RecyclerView rvDaily, ArrayList<DataDay> data, boolean isFahrenheit) {

        // With no days the chart keeps its layout visibility, and the array helpers, which read
        // index 0, are never reached.
        if (data.isEmpty()) {
            // nothing to plot
            return;
        }
        // Temperatures arrive in Fahrenheit: they are used as they are for Fahrenheit display and
        // converted otherwise, then rounded to whole degrees; a maximum of 71.6 gives 72, or 22
        // after conversion.
        float[] maxTmp = new float[data.size()];
        float[] minTmp = new float[data.size()];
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

        // Touch and drag are enabled here, but later calls below turn off pinch zoom and scaling.
        lineChart.getDescription().setEnabled(false);
        lineChart.setTouchEnabled(true);
        lineChart.setDragDecelerationFrictionCoef(0.9f);
        lineChart.setDragEnabled(true);
        lineChart.setScaleEnabled(true);
        lineChart.setDrawGridBackground(false);
        lineChart.setHighlightPerDragEnabled(true);
        lineChart.setPinchZoom(true);

        Legend l = lineChart.getLegend();
        l.setForm(Legend.LegendForm.CIRCLE);
        l.setTextSize(11f);
        l.setTextColor(Color.WHITE);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        // The legend and the x axis are styled but disabled, so the chart shows only the two lines
        // and their value labels.
        l.setEnabled(false);

        com.github.mikephil.charting.components.XAxis xAxis = lineChart.getXAxis();
        xAxis.setTextSize(11f);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawAxisLine(true);
        xAxis.setEnabled(false);

        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setTextColor(com.github.mikephil.charting.utils.ColorTemplate.getHoloBlue());
        // The left axis spans the shifted values that buildChartData plots, with one degree of
        // margin; minima {10,14,12} and maxima {20,25,22} are shifted by 14, giving a top of
        // 11+1=12 and a bottom of -4-1=-5.
        leftAxis.setAxisMaximum(maxOf(subtract(maxTmp, maxOf(minTmp))) + 1f);
        leftAxis.setAxisMinimum(minOf(subtract(minTmp, maxOf(minTmp))) - 1f);
        leftAxis.setDrawGridLines(false);
        leftAxis.setGranularityEnabled(true);
        leftAxis.setEnabled(false);

        // The right axis gets a fixed range but is disabled, and neither data set depends on it.
        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setTextColor(Color.RED);
        rightAxis.setAxisMaximum(50f);
        rightAxis.setAxisMinimum(-10f);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawZeroLine(false);
        rightAxis.setGranularityEnabled(false);
        rightAxis.setEnabled(false);

        // A sample day item is measured so the chart lines up with the strip: half an item width
        // of padding on each side puts the outer points under the centres of the outer items, and
        // the minimum width is the strip width less one item.
        View itemView = inflateLayout(activity, R.layout.item_daily);
        wrapper.setPadding(measureWidth(itemView) / 2, 0, measureWidth(itemView) / 2, 0);
        lineChart.setMinimumWidth(measureWidth(rvDaily) - measureWidth(itemView));
        try {
            // If the dimension lookup fails, the trace is printed and the chart keeps its current
            // minimum height.
            lineChart.setMinimumHeight((int) activity.getResources().getDimension(R.dimen._80sdp));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These calls come after the earlier pinch-zoom and scale settings and override them, so
        // pinch, double-tap, horizontal and vertical zoom all end up off.
        lineChart.setDrawBorders(false);
        lineChart.setPinchZoom(false);
        lineChart.setDoubleTapToZoomEnabled(false);
        lineChart.setScaleEnabled(true);
        lineChart.setScaleYEnabled(false);
        lineChart.setScaleXEnabled(false);
        lineChart.invalidate();
        // finishChart reads getData, which is non-null only after buildChartData inside it has
        // run.
        finishChart(activity, lineChart, maxTmp, minTmp);
    }

    /**
     * Expects at least one element because it starts from data[0]; the loop also compares that
     * first element with itself, which leaves the result unchanged.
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

    /**
     * Mirror of maxOf with the same non-empty precondition.
     */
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
     * Returns a new array with value taken off each element, leaving the input unchanged.
     */
    private float[] subtract(float[] data, float value) {
        float[] result = new float[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = data[i] - value;
        }
        return result;
    }

    /**
     * buildChartData runs first because the loop below walks the data it sets; highlighting is
     * then turned off for the whole data object, and each set is drawn as a filled cubic curve.
     */
    private void finishChart(Activity activity, LineChart lineChart, float[] maxTmp, float[] minTmp) {
        buildChartData(activity, lineChart, maxTmp, minTmp);
        lineChart.getData().setHighlightEnabled(false);
        LineDataSet set;

        for (com.github.mikephil.charting.interfaces.datasets.ILineDataSet dataSet : lineChart.getData().getDataSets()) {
            set = (LineDataSet) dataSet;
            set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            set.setDrawFilled(true);
        }
    }

    private void buildChartData(Activity activity, LineChart lineChart, float[] maxTmp, float[] minTmp) {
        ArrayList<com.github.mikephil.charting.data.Entry> dataSet1 = new ArrayList<>();
        // values are shifted by the highest minimum; the maps give back the real temperatures for the labels
        float[] result1 = subtract(minTmp, maxOf(minTmp));
        float[] result2 = subtract(maxTmp, maxOf(minTmp));

        // Both maps are read later by the value formatters; equal shifted values come from equal
        // rounded temperatures, so a repeated key still maps to the same label.
        final Map<Float, Float> labels1 = new HashMap<>();
        final Map<Float, Float> labels2 = new HashMap<>();

        for (int i = 0; i < result1.length; i++) {
            labels1.put(result1[i], minTmp[i]);
            // Entry x is the day index, matching the item position in the strip; set 1 holds the
            // minima and set 2 the maxima.
            dataSet1.add(new com.github.mikephil.charting.data.Entry(i, result1[i]));
        }
        ArrayList<com.github.mikephil.charting.data.Entry> dataSet2 = new ArrayList<>();
        for (int i = 0; i < result2.length; i++) {
            labels2.put(result2[i], maxTmp[i]);
            dataSet2.add(new com.github.mikephil.charting.data.Entry(i, result2[i]));
        }
        LineData d;
        // When the chart already holds data, its first two sets receive the new values in place
        // and keep their styling; this branch expects at least two sets.
        if (lineChart.getData() != null && lineChart.getData().getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) lineChart.getData().getDataSetByIndex(0);
            LineDataSet set2 = (LineDataSet) lineChart.getData().getDataSetByIndex(1);
            set1.setValues(dataSet1);
            set2.setValues(dataSet2);
            lineChart.getData().notifyDataChanged();
            lineChart.notifyDataSetChanged();
        } else {
            // create a dataset
            // set 1
            LineDataSet set1 = new LineDataSet(dataSet1, "DataSet 1");

            // Both sets depend on the left axis, whose range configureChart fitted to these
            // shifted values.
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(com.github.mikephil.charting.utils.ColorTemplate.getHoloBlue());
            set1.setCircleColor(Color.WHITE);
            set1.setLineWidth(1.0f);
            set1.setCircleRadius(3f);
            set1.setFillAlpha(65);
            set1.setFillColor(com.github.mikephil.charting.utils.ColorTemplate.getHoloBlue());
            set1.setHighLightColor(Color.rgb(244, 117, 117));
            set1.setDrawCircleHole(false);
            set1.setDrawCircles(true);
            set1.setDrawValues(true);
            set1.setValueFormatter(new com.github.mikephil.charting.formatter.IValueFormatter() {
                @Override
                public String getFormattedValue(float value, com.github.mikephil.charting.data.Entry entry, int dataSetIndex,
                                com.github.mikephil.charting.utils.ViewPortHandler viewPortHandler) {
                    // Turns the plotted value back into the real temperature, so a shifted -4
                    // shows as 10°; a value with no entry in labels1 fails inside the try and
                    // yields an empty label.
                    try {
                        return labels1.get(value).intValue() + "°";
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "";
                    }
                }
            });
            set1.setHighlightEnabled(true);
            set1.setCircleHoleColor(set1.getColor());

            // set 2
            LineDataSet set2 = new LineDataSet(dataSet2, "DataSet 2");
            // Draws the maxima in yellow with a thinner line than the minima.
            set2.setAxisDependency(YAxis.AxisDependency.LEFT);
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
                public String getFormattedValue(float value, com.github.mikephil.charting.data.Entry entry, int dataSetIndex,
                                com.github.mikephil.charting.utils.ViewPortHandler viewPortHandler) {
                    try {
                        return labels2.get(value).intValue() + "°";
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "";
                    }
                }
            });
            // create a data object with the data sets
            d = new LineData(set1, set2);
            d.setValueTextColor(Color.WHITE);
            // The value text size is 6dp converted to pixels by UtilsLib.
            d.setValueTextSize((float) UtilsLib.convertDPtoPixel(activity, 6));

            // set data
            lineChart.setData(d);
        }
    }

    /**
     * Inflates with no parent, so the layout params on the XML root are not applied; the view is
     * only used for measuring.
     */
    private View inflateLayout(Context context, int resource) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(resource, null);
    }

    /**
     * measure(0, 0) passes UNSPECIFIED specs with size 0, so the result is the width the view asks
     * for on its own.
     */
    private int measureWidth(View v) {
        v.measure(0, 0);
        return v.getMeasuredWidth();
    }

}
