/*
 * Pages one HomeFragment per address. With more than one address it adds two mirror pages: page 0
 * shows the last address and page size+1 shows the first, so the pager can appear to loop.
 * Fragments are cached in a SparseArray keyed by page position and created lazily in getItem.
 * reloadFragment and rebindFragment push changed addresses into fragments that already exist.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.fragments.HomeFragment;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;

import java.util.ArrayList;

public class WeatherPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Address> addresses = new ArrayList<Address>();
    /**
     * Keyed by page, not by address, so each mirror page gets its own fragment instance.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();
    private boolean loopEnabled = true;

    public WeatherPagerAdapter(FragmentManager fm, ArrayList<Address> addresses) {
        super(fm);
        this.addresses = addresses;
        // A null list becomes an empty one, so getCount returns 0.
        if (this.addresses == null) {
            this.addresses = new ArrayList<Address>();
        }
        resetFragments();
    }

    private void resetFragments() {
        fragments.clear();
        int size = addresses.size();
        // With 3 addresses this creates 5 empty slots, pages 0 to 4. With 1 address it creates one
        // slot and no mirrors.
        boolean loopEnabledTemp = size > 1;
        if (loopEnabledTemp) {
            size += 2;
        }
        for (int i = 0; i < size; i++) {
            fragments.put(i, null);
        }
    }

    @Override
    public Parcelable saveState() {
        // Returning null means no fragment state is saved for the pager to restore.
        return null;
    }

    @Override
    public Fragment getItem(int position) {
        int addressIndex = getPageAddressIndex(position);
        if (fragments.get(position) == null) {
            // The flag is true only for address 0, as in reloadFragment and rebindFragment.
            fragments.put(position, HomeFragment.newInstance(addresses.get(addressIndex), addressIndex == 0, addressIndex));
        }

        return fragments.get(position);
    }

    /**
     * With 3 addresses, page 0 maps to address 2, pages 1 to 3 map to addresses 0 to 2, and page 4
     * maps to address 0. With a single address, page 0 maps to size - 1, which is 0.
     */
    public int getPageAddressIndex(int position) {
        int addressIndex = 0;
        int size = addresses.size();
        if (position == 0) {
            addressIndex = size - 1;
        } else if (position == size + 1) {
            addressIndex = 0;
        } else {
            addressIndex = position - 1;
        }
        return addressIndex;
    }

    @Override
    public int getCount() {
        int size = addresses.size();
        // 0 addresses give 0 pages and 1 gives 1. Only counts above 1 get the two mirror pages.
        return size > 1 ? size + 2 : size;
    }

    public void reloadFragment(int position) {
        int size = addresses.size();
        int addressIndex = 0;
        boolean isCurrentPage = true;
        if (position == 0) {
            addressIndex = size - 1;
            // Page 0 is a mirror only while the pager loops; a sole address has page 0 as its page.
            isCurrentPage = size == 1;
        } else if (position == size + 1) {
            addressIndex = 0;
            isCurrentPage = false;
        } else {
            addressIndex = position - 1;
        }
        // Only the real page for an address is updated, and it also refreshes its ads. With 3
        // addresses, reloadFragment(4) and reloadFragment(0) do nothing, while reloadFragment(1)
        // updates address 0.
        if (fragments.get(position) != null && isCurrentPage) {
            HomeFragment v = (HomeFragment) fragments.get(position);
            v.updateAddress(addresses.get(addressIndex), addressIndex == 0 ? true : false);
            v.refreshAdsVisibility();
        }
    }

    public void rebindFragment(int position) {
        int size = addresses.size();
        int addressIndex = 0;
        if (position == 0) {
            addressIndex = size - 1;
        } else if (position == size + 1) {
            addressIndex = 0;
        } else {
            addressIndex = position - 1;
        }
        // Unlike reloadFragment, this also updates cached mirror pages and does not refresh ads.
        if (fragments.get(position) != null) {
            ((HomeFragment) fragments.get(position)).updateAddress(addresses.get(addressIndex), addressIndex == 0 ? true : false);
        }
    }

    public int getAddressCount() {
        if (addresses == null) return 0;
        return addresses.size();
    }
}
