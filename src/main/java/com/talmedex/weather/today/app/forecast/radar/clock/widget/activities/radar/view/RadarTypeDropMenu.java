/*
 * Shows radar types in a two-column grid inside a FrameLayout, restoring the chosen type from
 * preferences and falling back to the first listed type when none is stored. Taps go from the
 * adapter into onRadarTypeSelected, which acts only when the network is reachable: it saves the
 * type, moves the highlight and then notifies the outer RadarTypeListener.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.activities.radar.view;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.activities.radar.RadarTypeListener;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.activities.radar.adapter.RadarTypeAdapter;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.base.BaseLayout;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.radar.RadarType;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.radar.RadarTypeUtils;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class RadarTypeDropMenu extends BaseLayout implements RadarTypeSelectListener {

    private View rootView;
    private RecyclerView recyclerView;
    private RadarTypeAdapter adapter;
    private Context context;
    private RadarTypeListener listener;
    /**
     * Filled by loadSelectedType and handed to the adapter by reference.
     */
    private List<RadarType> types = new ArrayList<>();
    private String selectedType = "";

    public RadarTypeDropMenu(Context context, RadarTypeListener listener) {
        super(context);
        this.listener = listener;
        this.context = context;
        init();
    }

    public void init() {
        // With a null parent the root's layout_ attributes are not applied, so addView gives the
        // root this FrameLayout's default layout params.
        rootView = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);
        addView(rootView);
        // Must run before setupRecyclerView, because the adapter copies selectedType when it is
        // built; in the reverse order it would keep the empty string and highlight nothing.
        loadSelectedType();
        setupRecyclerView();
    }

    private void loadSelectedType() {
        types.clear();
        types.addAll(RadarTypeUtils.getRadarTypes(context));
        selectedType = PreferenceHelper.getRadarType(context);
        if (selectedType.isEmpty()) {
            // Requires at least one radar type, since get(0) throws on an empty list. The default
            // is saved at once so later reads agree with it.
            selectedType = types.get(0).type;
            PreferenceHelper.setRadarType(context, selectedType);
        }
    }

    @Override
    protected void setupRecyclerView() {
        adapter = new RadarTypeAdapter(context, types, this, selectedType);
        recyclerView = rootView.findViewById(R.id.rv_drop_menu);
        // Two columns, e.g. five types fill three rows with a single tile in the last row.
        GridLayoutManager manager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onRadarTypeSelected(RadarType type) {
        // An offline tap only shows a toast and leaves the stored type, the highlight and the
        // outer listener untouched.
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        selectedType = type.type;
        PreferenceHelper.setRadarType(context, selectedType);
        adapter.setSelectedType(selectedType);
        listener.onRadarTypeSelected(type);
    }

}
