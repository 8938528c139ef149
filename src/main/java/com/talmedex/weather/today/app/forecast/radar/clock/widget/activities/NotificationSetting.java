/*
 * Two switches that write notification preferences, but only while the app may post notifications.
 * Each switch is first set from its stored value and only then gets its listener, so that initial
 * setChecked saves nothing. When notifications are blocked, a change shows a toast and leaves the
 * stored value as it was. The screen itself starts and cancels nothing.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.NotificationChecker;

/**
 * The drawer's notification settings: the ongoing notification (KEY_NOTIFICATION_ONGOING, a
 * boolean) and the daily weather alarms (KEY_DAILY_NOTIFICATION, "true"/"false"). Back in
 * MainActivity, the drawer syncs its toggles with these keys in onResume, and their listeners
 * start or cancel the NotificationService and AlarmService alarms.
 */
public class NotificationSetting extends AppCompatActivity {

    /**
     * PreferenceHelper has no state of its own, so this instance is only needed for its non-static
     * boolean methods.
     */
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private NotificationChecker notificationChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_setting);
        // Created before the listeners are attached, because both listeners query it on every
        // change.
        notificationChecker = new NotificationChecker(this);

        Toolbar toolbar = findViewById(R.id.toolbar_notification_setting);
        toolbar.setTitle(R.string.lbl_notification_settings);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        CompoundButton ongoingToggle = findViewById(R.id.sw_notifi_ongoing);
        ongoingToggle.setText(R.string.lbl_notification_ongoing);
        // getBooleanSPR defaults to false, so an unset key shows the switch off.
        ongoingToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this));
        ongoingToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // As in the drawer: without notification permission nothing is saved.
                if (notificationChecker.isNotificationEnabled()) {
                    // Stored as the text "true" or "false" by saveBooleanSPR.
                    preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", isChecked, NotificationSetting.this);
                } else {
                    Toast.makeText(NotificationSetting.this, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });

        CompoundButton dailyToggle = findViewById(R.id.sw_daily_notification);
        dailyToggle.setText(R.string.lbl_daily_notification);
        // Any stored text other than "true", including an unset key, shows the switch off.
        dailyToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", this)));
        dailyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (notificationChecker.isNotificationEnabled()) {
                    // Boolean.toString writes the same "true"/"false" text that saveBooleanSPR
                    // would, so either reader finds it.
                    PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", Boolean.toString(isChecked), NotificationSetting.this);
                } else {
                    Toast.makeText(NotificationSetting.this, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
