/*
 * Fixed array of fifteen country names; the two-word name is written Korea_South.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.util;

public interface CountryList {
    String[] countries = {"Brazil", "China", "France", "Germany", "Indonesia", "Korea_South", "Malaysia", "Mexico", "Portugal", "Russia", "Spain", "Sweden", "Thailand", "Turkey", "Vietnam"};
}
