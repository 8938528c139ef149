/*
 * Serializable search response: a list of SearchAddressEntity results plus a key string that
 * defaults to empty.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.models.search;

import java.io.Serializable;
import java.util.List;

public class SearchAddress implements Serializable {
    public List<SearchAddressEntity> results;

    public String key = "";
}
