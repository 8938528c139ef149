/*
 * Tracks the selected page of the weather pager and asks the adapter to reload the fragment at
 * each newly selected position. Once scrolling stops on a mirror page, it moves the pager to that
 * page's twin without animation. currentPage is set from the pager at construction and by
 * onPageSelected, and onPageScrollStateChanged reads it.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.customview;

import android.support.v4.view.ViewPager;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.adapters.WeatherPagerAdapter;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;

import java.util.ArrayList;

/**
 * Page listener of the looping weather pager. The page landed on is loaded; when the pager comes
 * to rest on a mirror page (0 or n + 1) it jumps without animation to the real page it mirrors.
 */
public class WeatherPageChangeListener implements ViewPager.OnPageChangeListener {
    private ViewPager pager;
    private WeatherPagerAdapter adapter;
    private ArrayList<Address> addresses;
    private int currentPage;

    public WeatherPageChangeListener(ViewPager pager, WeatherPagerAdapter adapter, ArrayList<Address> addresses) {
        this.pager = pager;
        this.adapter = adapter;
        this.addresses = addresses;
        this.currentPage = pager.getCurrentItem();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        adapter.reloadFragment(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        int size = addresses.size();
        // Only an adapter with more than one address has the two mirror pages.
        if (state != ViewPager.SCROLL_STATE_IDLE || size < 2) {
            return;
        }
        // With 3 addresses, resting on page 0 jumps to page 3 and resting on page 4 jumps to page
        // 1. Waiting for the idle state lets the swipe settle first. The jump changes the selected
        // item, so onPageSelected runs again and reloads the page it lands on.
        if (currentPage == 0) {
            pager.setCurrentItem(size, false);
        } else if (currentPage == size + 1) {
            pager.setCurrentItem(1, false);
        }
    }
}
