/*
 * Screen that gets location permission from the user and returns RESULT_OK or RESULT_CANCELED to
 * its caller. onCreate finishes at once with RESULT_OK when allSet already holds; otherwise it
 * shows texts chosen by checkPermissions. The go button stores the click time and asks the system.
 * onRequestPermissionsResult then uses that time to tell a real answer from an instant system
 * denial, which switches the screen to a settings prompt. justAfterOnCreate, backgroundNeeded and
 * getFrom are overridable hooks for subclasses.
 */
package org.velrolia.meteor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.velrolia.meteor.analytics.Analytics;
import org.velrolia.meteor.analytics.EventType;
import org.velrolia.meteor.analytics.Param;

import timber.log.Timber;

public class PermissionsActivity extends BasicActivity {
    /**
     * Results that arrive within this many milliseconds of the go click are treated as answered by
     * the system, not by the user.
     */
    public static final long MIN_DECISION_MS = 500;

    // internal state
    public Long buttonClickedMs;


    @BindView(R.id.header)
    TextView header;
    @BindView(R.id.message)
    TextView message;
    @BindView(R.id.go)
    AppCompatButton go;
    @BindView(R.id.close)
    AppCompatButton close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        justAfterOnCreate();

        Timber.d(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> %s", PermissionUtil.userDeniedPermissionBefore(this));

        // Checked before setContentView and ButterKnife.bind, so in this case the views are never
        // bound.
        if (allSet()) {
            Timber.d("Permission already granted");
            // no need to show this
            done(true);
            return;
        }
        setContentView(R.layout.activity_permissions);
        // Touches outside the window do not finish the activity.
        setFinishOnTouchOutside(false);
        ButterKnife.bind(this);

        checkPermissions();
    }

    @Override
    public Integer getActivityTheme() {
        return checkMeteorTheme().themeTransparent;
    }

    public void justAfterOnCreate() {
        // hook for subclasses
    }

    /**
     * Parsed as A || (!backgroundNeeded() && B); with the default backgroundNeeded of false, and
     * with hasPermissionLocationBackground delegating to hasPermissionLocation, this is just
     * whether location is granted.
     */
    public boolean allSet() {
        return PermissionUtil.hasPermissionLocationBackground(this)
                || !backgroundNeeded() && PermissionUtil.hasPermissionLocation(this);
    }

    public boolean backgroundNeeded() {
        return false;
    }

    private void checkPermissions() {
        // Location already granted picks the second set of texts; none granted yet picks the
        // first.
        if (PermissionUtil.hasPermissionLocation(this)) {
            message.setText(R.string.permissions_text2);
            header.setText(R.string.permissions_title2);
            go.setText(R.string.permissions_ok2);
            close.setText(R.string.permissions_nok2);
        } else {
            message.setText(R.string.permissions_text);
            header.setText(R.string.permissions_title);
            go.setText(R.string.permissions_ok);
            close.setText(R.string.permissions_nok);
        }
    }

    public void done(boolean granted) {
        Intent resultValue = new Intent();
        setResult(granted ? RESULT_OK : RESULT_CANCELED, resultValue);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean byUser = wasDecidedByUser();
        Timber.d("Permision request result %s/%s - %s",
                Arrays.toString(permissions), Arrays.toString(grantResults),
                byUser);
        switch (requestCode) {
            case PermissionUtil.PERMISSIONS_REQUEST_LOCATION:
                permissionsResultAnalytics(byUser);

                // When not everything is set there are three outcomes: a quick system answer shows
                // the settings prompt, granted location refreshes the texts, and a user refusal
                // ends with RESULT_CANCELED.
                if (allSet()) {
                    done(true);
                } else {
                    if (!byUser) {
                        // try again!
                        showGoToSettings();
                        return;
                    }
                    // not all permissions are set
                    if (PermissionUtil.hasPermissionLocation(this)) {
                        // but location is in place
                        // skip location and try again
                        checkPermissions();
                        return;
                    }
                    // no location
                    wontGrant();
                }
        }
    }

    /**
     * Tells analytics who decided and the strongest grant present, checked in order: background,
     * then foreground, else revoked.
     */
    private void permissionsResultAnalytics(boolean byUser) {
        Map<Param, Object> params = new HashMap<>();
        params.put(Param.from, getFrom());
        params.put(Param.done_by, byUser ? "user" : "system");
        if (PermissionUtil.hasPermissionLocationBackground(this)) {
            params.put(Param.permission_result, "background");
        } else if (PermissionUtil.hasPermissionLocation(this)) {
            params.put(Param.permission_result, "foreground");
        } else {
            params.put(Param.permission_result, "revoked");
        }
        Analytics.sendEventWithParams(EventType.permission_result_location, params);
    }

    public String getFrom() {
        return "main";
    }

    private void showGoToSettings() {
        header.setText(R.string.permissions_to_settings_title);
        message.setText(R.string.permissions_to_settings_text);
        go.setText(R.string.permissions_to_settings_button_ok);
        close.setText(R.string.close);
        // Replaces the click handling that ButterKnife bound to go, so after this prompt the
        // button opens app settings instead of asking again.
        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSettings();
            }
        });

    }

    private void goToSettings() {
        // Opens this app's details page in system settings; the activity then finishes without
        // calling setResult, so the caller receives RESULT_CANCELED.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);

        // laisse tomber pour cette fois
        finish();
    }

    private void toastNo() {
        Toast.makeText(this, R.string.location_not_granted, Toast.LENGTH_LONG).show();
    }

    @OnClick(R.id.close)
    void close() {
        Timber.d("Won't gran permission #1");
        Map<Param, Object> params = new HashMap<>();
        params.put(Param.from, getFrom());
        params.put(Param.done_by, "direct");
        params.put(Param.permission_result, "revoked");
        Analytics.sendEventWithParams(EventType.permission_result_location, params);
        wontGrant();
    }

    public void wontGrant() {
        toastNo();
        done(false);
    }

    /**
     * No recorded click counts as a user decision. Example: go clicked at 10,000 ms with the
     * result at 10,200 ms gives 200, which is not above 500, so the system decided; a result at
     * 10,800 ms counts as the user's.
     */
    public boolean wasDecidedByUser() {
        return buttonClickedMs == null
                || (System.currentTimeMillis() - buttonClickedMs) > MIN_DECISION_MS;
    }

    @OnClick({R.id.go})
    void go() {
        buttonClickedMs = System.currentTimeMillis();
        PermissionUtil.askPermissionLocation(this);
    }

}
