/*
 * Plain data holder with a long name, a short name and a list of type strings, all starting empty
 * rather than null.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.models.address;

import java.util.ArrayList;

public class Components {
    public String long_name = "";
    public String short_name = "";
    public ArrayList<String> types = new ArrayList<>();
}
