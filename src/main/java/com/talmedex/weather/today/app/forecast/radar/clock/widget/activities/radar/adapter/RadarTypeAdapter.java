/*
 * Renders radar types as clickable tiles, drawing the one whose type matches the selected string
 * with the active icon, the active background and black text, and every other one with the plain
 * icon, the plain background and white text. Each click goes unchanged to the
 * RadarTypeSelectListener. The adapter never changes the selection on its own, so the listener
 * must call setSelectedType to move the highlight. All items share one view type and one layout.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.activities.radar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.activities.radar.view.RadarTypeSelectListener;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.radar.RadarType;

import java.util.List;

public class RadarTypeAdapter extends RecyclerView.Adapter<RadarTypeAdapter.RadarTypeViewHolder> {

    /**
     * Compared case-insensitively against each RadarType.type; a null value matches no item, so
     * every tile draws inactive.
     */
    private String selectedType;
    private RadarTypeSelectListener listener;
    /**
     * Held by reference, so changes the caller makes to this list show up after the next notify
     * call.
     */
    private List<RadarType> types;
    private Context context;

    public RadarTypeAdapter(Context context, List<RadarType> types, RadarTypeSelectListener listener, String selectedType) {
        this.context = context;
        this.types = types;
        this.listener = listener;
        this.selectedType = selectedType;
    }

    public void setSelectedType(String selectedType) {
        this.selectedType = selectedType;
        // Rebinds every row, because both the previously selected row and the newly selected row
        // must be redrawn.
        notifyDataSetChanged();
    }

    @Override
    public RadarTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_drop, parent, false);
        return new RadarTypeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RadarTypeViewHolder holder, final int position) {

        final RadarType radarType = types.get(position);
        holder.title.setText(radarType.title);

        // The match ignores case, e.g. a selected "RAIN" highlights a type stored as "rain".
        if (radarType.type.equalsIgnoreCase(selectedType)) {
            holder.icon.setImageResource(radarType.iconActive);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            holder.title.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            holder.icon.setImageResource(radarType.icon);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar);
            holder.title.setTextColor(context.getResources().getColor(R.color.white));
        }

        // A fresh listener is set on each bind, so a recycled holder always reports the item it
        // currently shows.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRadarTypeSelected(radarType);
            }
        });
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public class RadarTypeViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        ViewGroup container;

        public RadarTypeViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_type_map_radar);
            icon = itemView.findViewById(R.id.iv_type_map_radar);
            container = itemView.findViewById(R.id.view_type_radar_item);
        }
    }
}
