/*
 * Supplies address search results to a BaseAdapter-backed list, one item_search_location row per
 * Address showing its formatted address. getView reuses convertView and keeps the looked-up views
 * in a SearchResultViewHolder stored as the view's tag. Taps on a row are passed to
 * OnItemStateChangeListener with the row position.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.OnItemStateChangeListener;

import java.util.ArrayList;

public class SearchResultAdapter extends BaseAdapter {
    private ArrayList<Address> addresses;
    private Context context;
    private OnItemStateChangeListener callback;

    public SearchResultAdapter(Context context, ArrayList<Address> addresses, OnItemStateChangeListener callback) {
        this.context = context;
        this.addresses = addresses;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is just the position, so ids do not follow an address if the list changes.
        return position;
    }

    public class SearchResultViewHolder {
        TextView addressText;
        LinearLayout itemLayout;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SearchResultViewHolder viewHolder;
        // A new row is inflated and its views looked up once. A reused row gets them back from its
        // tag.
        if (convertView == null) {
            viewHolder = new SearchResultViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null root means layout_ attributes on the layout's root element are
            // not applied against the list.
            convertView = inflater.inflate(R.layout.item_search_location, null);
            viewHolder.addressText = (TextView) convertView.findViewById(R.id.tv_info_location_search);
            viewHolder.itemLayout = (LinearLayout) convertView.findViewById(R.id.ll_item_search);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SearchResultViewHolder) convertView.getTag();
        }

        Address address = addresses.get(position);
        viewHolder.addressText.setText(address.getFormatted_address());
        // The listener is replaced on every call, so a reused row reports its current position.
        // callback must not be null.
        viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onItemStateChanged(v, position, false);
            }
        });
        return convertView;
    }
}
