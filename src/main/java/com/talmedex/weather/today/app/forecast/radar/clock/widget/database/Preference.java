/*
 * Each operation reads the whole list with getAddressList, changes it in memory and writes it back
 * whole through PreferenceHelper.saveObjectSPR. Nothing is cached, so each call starts from what
 * was last saved.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.database;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;

import java.util.ArrayList;

/**
 * The saved places (not the current location), in the order the user added them, as JSON under
 * KEY_ADDRESS_LIST.
 */
public class Preference {

    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    /** Never null: an empty list when nothing is saved. */
    public static ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> list = (ArrayList<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST,
                new TypeToken<ArrayList<Address>>() {
                }.getType(), context);
        // Also covers a stored JSON null, which Gson reads back as null.
        return list != null ? list : new ArrayList<Address>();
    }

    /** Saves a picked place at the end of the list (SearchLocationActivity). */
    public static void addAddress(Context context, Address address) {
        ArrayList<Address> list = getAddressList(context);
        // Nothing checks for duplicates; adding the same place twice keeps both entries.
        list.add(address);
        PreferenceHelper.saveObjectSPR(list, KEY_ADDRESS_LIST, context);
    }

    /** Removes the saved places with this formatted address. */
    public static void removeAddressInDB(Context context, String formattedAddress) {
        ArrayList<Address> list = getAddressList(context);
        // Walks backwards so a removal never shifts an element not yet checked; with matches at 1
        // and 2, index 2 goes first and then index 1.
        for (int i = list.size() - 1; i >= 0; i--) {
            // Called on the argument, so formattedAddress must not be null; entries whose own
            // formatted address is null never match.
            if (formattedAddress.equals(list.get(i).getFormatted_address())) {
                list.remove(i);
            }
        }
        PreferenceHelper.saveObjectSPR(list, KEY_ADDRESS_LIST, context);
    }

    /** Removes the saved place at this position of getAddressList. */
    public static void removeDataBase(Context context, int position) {
        ArrayList<Address> list = getAddressList(context);
        // Indexes exclude the current-location page that ApplicationModules.getAddressList puts
        // first. An index out of range throws IndexOutOfBoundsException before anything is saved.
        list.remove(position);
        PreferenceHelper.saveObjectSPR(list, KEY_ADDRESS_LIST, context);
    }
}
