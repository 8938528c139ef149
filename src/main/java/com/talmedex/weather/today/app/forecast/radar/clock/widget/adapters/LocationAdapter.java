/*
 * Lists saved addresses in one of two modes. In normal mode each row shows a delete button, and a
 * row tap is passed to OnItemStateChangeListener. In selection mode the delete button is hidden, a
 * row tap toggles that row's formatted address in selectedAddresses, and selected rows are tinted.
 * deleteSelected and deleteAt are reached only through the confirmation dialog in confirmDelete.
 * Both end with OnLocationChangeListener.onDataChanged.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.Preference;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.OnItemStateChangeListener;

import java.util.ArrayList;
import java.util.List;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {
    private boolean selectionMode = false;
    private ArrayList<Address> addresses = new ArrayList<Address>();
    /**
     * Selection is kept by formatted address string, not by position, so rows with the same
     * formatted address are selected and deselected together.
     */
    private List<String> selectedAddresses = new ArrayList<String>();
    private Context context;
    private OnItemStateChangeListener callback;
    private OnLocationChangeListener listener;


    public LocationAdapter(Context context, ArrayList<Address> addresses, boolean selectionMode, OnItemStateChangeListener callback, OnLocationChangeListener listener) {
        this.context = context;
        this.addresses = addresses;
        this.selectionMode = selectionMode;
        this.callback = callback;
        this.listener = listener;
    }

    /**
     * Returns the adapter's own list, so changes made by the caller act directly on the selection.
     */
    public List<String> getSelectedAddresses() {
        return selectedAddresses;
    }

    /**
     * Does not rebind any rows. Later, setSelectionMode and deleteSelected clear whatever list was
     * passed in here.
     */
    public void setSelectedAddresses(List<String> selectedAddresses) {
        this.selectedAddresses = selectedAddresses;
    }

    /**
     * Switching mode in either direction drops the current selection and rebinds every row, so
     * delete buttons and tints match the new mode.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        this.selectedAddresses.clear();
        this.notifyDataSetChanged();
    }

    public boolean hasNoSelection() {
        return selectedAddresses.isEmpty();
    }

    @Override
    public LocationViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(LocationViewHolder locationViewHolder, int i) {
        bindLocation(locationViewHolder, i);
    }

    public LocationViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location, parent, false);
        return new LocationViewHolder(view);
    }

    public void bindLocation(LocationViewHolder holder, final int position) {
        // Resets the tint first because a recycled row may still carry the highlight from another
        // address.
        holder.rootLayout.setBackgroundColor(Color.parseColor("#00000000"));
        if (selectionMode) {
            holder.deleteButton.setVisibility(View.GONE);
            if (selectedAddresses.contains(addresses.get(position).getFormatted_address()))
                holder.rootLayout.setBackgroundColor(Color.parseColor("#81BEF7"));
        } else {
            holder.deleteButton.setVisibility(View.VISIBLE);
        }
        holder.addressText.setText(addresses.get(position).getFormatted_address());
        // The listener passes the position captured at bind time. This is why deleteAt must rebind
        // the rows after a removal.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete(position);
            }
        });
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mode is read when the tap happens, not when the row was bound. Outside
                // selection mode, callback must not be null.
                if (selectionMode) {
                    toggleSelection(addresses.get(position).getFormatted_address());
                } else {
                    callback.onItemStateChanged(view, position, false);
                }
            }
        });
    }

    private void toggleSelection(String address) {
        if (selectedAddresses.contains(address)) {
            selectedAddresses.remove(address);
        } else {
            selectedAddresses.add(address);
        }
        // Rebinds all rows, so every row showing the toggled address updates its tint.
        notifyDataSetChanged();
    }

    /**
     * Asks for confirmation, then deletes the selected addresses in selection mode
     * or the address at the given index otherwise.
     *
     * @param index Index of object to be deleted
     */
    public void confirmDelete(final int index) {
        AlertDialog.Builder alerBuilder = new AlertDialog.Builder(context);
        alerBuilder.setTitle(R.string.dialog_delete_address);
        alerBuilder.setMessage(R.string.dialog_msg_delete_address);
        alerBuilder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The mode is checked when Delete is pressed, so the index is ignored in selection
                // mode.
                if (selectionMode) {
                    deleteSelected();
                } else {
                    deleteAt(index);
                }
            }
        });

        // The empty handler just lets the dialog close, and nothing is removed.
        alerBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alerBuilder.show();
    }

    private void deleteSelected() {
        // Removes each selected address from Preference by its string. The in-memory addresses
        // list and the rows are not changed here, only onDataChanged follows.
        for (int i = 0; i < selectedAddresses.size(); i++) {
            Preference.removeAddressInDB(context, selectedAddresses.get(i));
        }
        // With an empty selection nothing is removed, but onDataChanged is still called. The
        // listener must not be null.
        selectedAddresses.clear();

        listener.onDataChanged();
    }

    private void deleteAt(int position) {
        // Removes by the same index from the list and from Preference, so both must hold addresses
        // in the same order.
        addresses.remove(position);
        Preference.removeDataBase(context, position);
        notifyItemRemoved(position);
        // Rebinds the rows after the removed one so their captured positions move down. Removing
        // index 1 of 4 leaves 3 items, and old rows 2 and 3 are rebound as 1 and 2.
        notifyItemRangeChanged(position, addresses.size());
        listener.onDataChanged();
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    public static class LocationViewHolder extends RecyclerView.ViewHolder {
        private TextView addressText;
        private ImageView deleteButton;
        private LinearLayout rootLayout;

        public LocationViewHolder(View itemView) {
            super(itemView);
            addressText = (TextView) itemView.findViewById(R.id.tvInfoLocation);
            deleteButton = (ImageView) itemView.findViewById(R.id.ivDelete);
            rootLayout = (LinearLayout) itemView.findViewById(R.id.ll_my_location);
        }
    }

    public interface OnLocationChangeListener {
        void onDataChanged();
    }
}
