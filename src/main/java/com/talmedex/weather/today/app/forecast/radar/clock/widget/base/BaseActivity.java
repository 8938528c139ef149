/*
 * Base for the app's activities. On create it builds a material dialog and registers itself with
 * the AppData preference and resource stores for update and error callbacks, and on destroy it
 * undoes both. It also hides the soft keyboard when a touch lifts outside the focused EditText,
 * and it forwards activity results to the attached fragments. The update and error callbacks and
 * onViewAttached are empty here so subclasses can override them.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.AppData;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.listener.update.WeatherUpdateListener;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.listener.error.WeatherErrorListener;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements BaseView, WeatherUpdateListener, WeatherErrorListener {

    private MaterialDialog materialDialog;
    private ProgressDialog progressDialog;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before dispatch because the touch itself may move focus, and only an
        // EditText that held focus beforehand triggers the check.
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);

        // Hide the soft keyboard when a touch ends outside the focused EditText
        if (v instanceof EditText) {
            View w = getCurrentFocus();
            // Nothing has focus any more when the touch cleared it or removed the field.
            if (w == null) {
                return ret;
            }
            int[] scroll = new int[2];
            w.getLocationOnScreen(scroll);
            // Converts screen coordinates into the view's parent space: with the view at screen x
            // 100 and left 20, a raw x of 50 gives 50 + 20 - 100 = -30, which is left of the view,
            // so the keyboard hides.
            float x = ev.getRawX() + w.getLeft() - scroll[0];
            float y = ev.getRawY() + w.getTop() - scroll[1];

            if (ev.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w
                    .getBottom())) {

                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Any exception here, such as a null current focus when the window is asked,
                    // is caught and ignored.
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDialog();

        AppData.prefsStore.addListener(this);
        AppData.resourceStore.addListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Each non-null fragment receives the result before the activity's own handling runs.
        for (Fragment f : fragments) {
            if (f != null)
                f.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onViewAttached() {

    }

    private void initDialog() {
        materialDialog = WeatherUtils.createMaterialDialog(this);
    }

    public Context getActivityContext() {
        return this;
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    public void dismissMaterialDialog() {
        if (materialDialog != null && materialDialog.isShowing()) {
            try {
                materialDialog.dismiss();
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onRequestComplete() {

    }

    @Override
    public void onRequestFailed() {

    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        dismissMaterialDialog();
        // Nulled after dismissal, so the dismiss helpers do nothing if they are called again.
        materialDialog = null;
        progressDialog = null;

        // Must mirror the two addListener calls made in onCreate.
        AppData.prefsStore.removeListener(this);
        AppData.resourceStore.removeListener(this);
        super.onDestroy();
    }


}
