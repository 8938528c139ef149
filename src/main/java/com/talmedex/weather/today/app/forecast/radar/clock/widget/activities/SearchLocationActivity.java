/*
 * Searches for places by name and adds a chosen one to the saved places. A non-empty query starts
 * a geocode request whose outcome comes back to this activity as the ResultCallback. onSuccess
 * parses the "results" array into Address objects, placing them in the same list the adapter
 * shows. A tap then arrives through onItemStateChanged, which stores that Address with
 * Preference.addAddress and closes with RESULT_OK. The progress bar is shown for each request and
 * hidden by whichever callback answers it.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.adapters.SearchResultAdapter;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.base.BaseActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.Preference;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.RequestType;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.ResultCallback;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.UrlBuilder;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.VolleyRequestHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.OnItemStateChangeListener;
import com.utility.DebugLog;

import java.util.ArrayList;

/**
 * MyLocationActivity's "add" (request 115): a typed place goes to the proxy's geocode (type 4);
 * the places found are listed, and a tapped one is saved and returned with RESULT_OK.
 */
public class SearchLocationActivity extends BaseActivity implements ResultCallback, OnItemStateChangeListener {

    private EditText searchText;
    private View progressBar;
    /**
     * Shared with resultAdapter, so it is only ever cleared and refilled in place; assigning a new
     * list here would leave the adapter showing the old one.
     */
    private ArrayList<Address> results = new ArrayList<>();
    private SearchResultAdapter resultAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_location);

        Toolbar toolbar = findViewById(R.id.toolbar_search);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        searchText = findViewById(R.id.et_search_location);
        progressBar = findViewById(R.id.progress_search);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; returning true consumes that
                // action, and other actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.iv_search_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        resultAdapter = new SearchResultAdapter(this, results, this);
        ((ListView) findViewById(R.id.lv_search_location)).setAdapter(resultAdapter);
    }

    private void search() {
        // Trimmed, so a query of only spaces counts as empty and sends no request.
        String query = searchText.getText().toString().trim();
        if (query.isEmpty()) {
            Toast.makeText(this, R.string.msg_enter_location, Toast.LENGTH_SHORT).show();
            return;
        }
        // Stays visible until onSuccess or onError hides it.
        progressBar.setVisibility(View.VISIBLE);
        // The query goes through UrlBuilder.buildGeocodeUrl, and the reply arrives as a
        // LOCATION_REQUEST in this class's onSuccess or onError.
        new VolleyRequestHelper().getWithErrorCodes(UrlBuilder.buildGeocodeUrl(query), "SEARCH_LOCATION", true, this, RequestType.LOCATION_REQUEST);
    }

    /**
     * The body is the geocoder's answer: "results", each with "formatted_address" and
     * "geometry.location" (lat, lng), the fields of Address.
     */
    @Override
    public void onSuccess(RequestType requestType, String response, String info) {
        progressBar.setVisibility(View.GONE);
        // Cleared before parsing, so a reply that fails to parse leaves an empty list and the
        // not-found toast instead of the previous results.
        results.clear();
        try {
            // A body that is not a JSON object makes this throw; the catch below handles it like
            // an empty result.
            JsonElement found = JsonParser.parseString(response).getAsJsonObject().get("results");
            // A reply without "results" adds nothing.
            if (found != null) {
                ArrayList<Address> addresses = new Gson().fromJson(found, new TypeToken<ArrayList<Address>>() {
                }.getType());
                results.addAll(addresses);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        // Called on every path, so the list always reflects the clear above.
        resultAdapter.notifyDataSetChanged();
        if (results.isEmpty()) {
            Toast.makeText(this, R.string.msg_location_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(this, R.string.network_not_found, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemStateChanged(View view, int position, boolean checked) {
        // position indexes the same results list the adapter shows; the checked flag is ignored,
        // and the place is appended to the end of the saved list.
        Preference.addAddress(this, results.get(position));
        // RESULT_OK tells the calling screen that a place was added.
        setResult(RESULT_OK);
        finish();
    }
}
