/*
 * Shared base for the app's screens, holding one static reference to the most recent activity.
 * Back presses go through handleBack, so subclasses override that hook instead of onBackPressed.
 * ResultCallback's onSuccess and onError are handed on unchanged to onNetworkResponse and
 * onNetworkError, which do nothing unless a subclass overrides them. Volley's onErrorResponse does
 * nothing here.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.RequestType;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.ResultCallback;

/**
 * Base of MainActivity and MyLocationActivity. It keeps the activity on screen for
 * getActivityContext, sends back presses to handleBack, and passes the ResultCallback results on
 * to onNetworkResponse and onNetworkError.
 */
public abstract class BaseActivity extends AppCompatActivity implements ResultCallback, Response.ErrorListener {

    // The activity created or resumed last; the fragments read it as their context.
    private static Context activityContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here so the reference exists as soon as the first activity is built, before it
        // resumes.
        activityContext = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on resume, so returning to an earlier activity makes it the one
        // getActivityContext returns.
        activityContext = this;
    }

    /**
     * Null until some subclass has run onCreate.
     */
    public static Context getActivityContext() {
        return activityContext;
    }

    public Context getContext() {
        return this;
    }

    @Override
    public void onBackPressed() {
        // Subclasses that override handleBack can still call super.handleBack to get the
        // platform's default back behaviour.
        handleBack();
    }

    /**
     * Back handling; by default the activity goes back as usual.
     */
    public void handleBack() {
        // Reaches AppCompatActivity's own onBackPressed, so calling it never loops back into this
        // class's override.
        super.onBackPressed();
    }

    public void onDoneClicked() {
    }

    @Override
    public void onSuccess(RequestType requestType, String responseString, String optionalInfo) {
        onNetworkResponse(requestType, responseString, optionalInfo);
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        onNetworkError(requestType, errorCode, message);
    }

    /**
     * Empty by default; a subclass overrides it to act on successful results.
     */
    public void onNetworkResponse(RequestType requestType, String response, String optionalInfo) {
    }

    /**
     * Empty by default; errors reaching an activity that does not override it are ignored.
     */
    public void onNetworkError(RequestType requestType, int errorCode, String message) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
