/*
 * Base activity for the app's screens. It opens private SharedPreferences, where each setting is
 * stored as Gson JSON under its enum name. It applies the theme from getActivityTheme before
 * super.onCreate, and it starts location updates on resume and stops them on pause. Updates run
 * only when location permission is granted and a subclass returns true from isLocationAware. Play
 * Services devices use the fused provider and all others use LocationManager. Every fix passes
 * through doOnLocation, which saves it as the last-location setting before calling the overridable
 * onLocation. checkMeteorTheme picks the theme and, in auto mode, rewrites the stored map type.
 */
package org.velrolia.meteor;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class BasicActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate, so settings calls must come after that point.
     */
    SharedPreferences meteorPreferences;
    /**
     * Non-null while fused updates are registered. It also blocks a second registration and is
     * cleared by stopLocationUpdates.
     */
    private LocationCallback locationCallback;
    /**
     * Non-null while LocationManager updates are registered. It plays the same role as
     * locationCallback on the non-Play-Services path.
     */
    private LocationListener locationListener;
    /**
     * Used for both reading and writing settings, so the stored format is Gson's JSON.
     */
    Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences must load before the theme lookup, because subclass themes come from
        // checkMeteorTheme, which reads settings.
        meteorPreferences = getSharedPreferences(MeteorConstants.SHARED_PREFERENCES, MODE_PRIVATE);
        Integer themeRes = getActivityTheme();
        // Null keeps the manifest theme. setTheme runs before super.onCreate so the window is
        // created with it.
        if (themeRes != null) {
            setTheme(themeRes);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairing this with onPause keeps location work limited to the time the screen is in the
        // foreground.
        startLocationUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopLocationUpdates();
    }

    /**
     * Removes whichever registration exists. The finally block clears both fields even if removal
     * fails, so the next start registers again.
     */
    public void stopLocationUpdates() {
        try {
            // Fused removal is attempted only when Play Services is available.
            if (locationCallback != null && Util.isPlayServices(this)) {
                FusedLocationProviderClient fusedLocationClient;
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                if (fusedLocationClient != null)
                    fusedLocationClient.removeLocationUpdates(locationCallback);
            }
            if (locationListener != null) {
                LocationManager locationManager;
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null)
                    locationManager.removeUpdates(locationListener);
            }
        } catch (Exception e) {
            Timber.w(e, "Error unregistering location listeners");
        } finally {
            locationCallback = null;
            locationListener = null;
        }
    }

    /**
     * The default of false disables location entirely. Subclasses opt in by overriding it.
     */
    public boolean isLocationAware() { return false; }

    /**
     * Null fixes are dropped. Each kept fix is saved with the current wall-clock time, not the
     * fix's own time, and then handed to onLocation.
     */
    private void doOnLocation(Location location) {
        if (location == null) return;

        SValLocation sloc = new SValLocation(location.getLatitude(), location.getLongitude(), System.currentTimeMillis());
        saveSetting(Setting.SETTING_LAST_LOCATION, sloc);
        onLocation(location);
    }
    /**
     * Empty hook for subclasses. It receives both fresh fixes and recent saved fixes.
     */
    public void onLocation(Location location) {
    }

    public Integer getActivityTheme() {
        return null;
    }

    /**
     * Parses the JSON stored under the enum name into s.clazz. A missing key or any parse error
     * returns the setting's default value.
     */
    public Object getSetting(Setting s) {
        try {
            String ser = meteorPreferences.getString(s.name(), null);
            if (ser == null) return s.getDefaultValue();
            return gson.fromJson(ser, s.clazz);
        } catch (Exception e) {
            Timber.e(e, "Error loading setting %s", s);
            return s.getDefaultValue();
        }
    }
    /**
     * Serializes with Gson and writes asynchronously through apply.
     */
    public void saveSetting(Setting s, Object val) {
        String ser = gson.toJson(val);
        meteorPreferences.edit().putString(s.name(), ser).apply();
    }

    public MeteorTheme getMeteorTheme() {
        if (isDark()) return MeteorTheme.DARK;
        else return MeteorTheme.LIGHT;
    }
    public SettingMapType getCurrentMapType() {
        // The unboxing cast assumes the map-type setting holds an Integer. The stored int is
        // mapped back to a SettingMapType.
        int mapInt = (Integer)getSetting(Setting.SETTING_MAPTYPE);
        return SettingMapType.getBySavedValue(mapInt);
    }
    /**
     * In auto mode the theme follows the isdark resource, and the map type is overwritten with the
     * dark or light map-type setting. Otherwise the theme is the one tied to the current map type.
     */
    public MeteorTheme checkMeteorTheme() {
        boolean auto = (Boolean)getSetting(Setting.SETTING_AUTO_THEME);
        SettingMapType smt = getCurrentMapType();
        if (auto) {
            MeteorTheme externaTheme = getMeteorTheme();
            if (externaTheme == MeteorTheme.DARK) {
                saveSetting(Setting.SETTING_MAPTYPE, getSetting(Setting.SETTING_MAPTYPE_DARK));
            } else {
                saveSetting(Setting.SETTING_MAPTYPE, getSetting(Setting.SETTING_MAPTYPE_LIGHT));
            }
            return externaTheme;
        }
        return smt.theme;
    }

    private boolean isDark() {
        // Any positive value of the isdark resource counts as dark.
        return (getResources().getInteger(R.integer.isdark)) > 0;
    }

    /**
     * The gates run in order: permission, then isLocationAware, then the choice between fused and
     * plain location.
     */
    public void startLocationUpdates() {
        if (!PermissionUtil.hasPermissionLocation(this))
            return;
        if (!isLocationAware())
            return;
        if (Util.isPlayServices(this))
            setupFusedLocation();
        else
            setupPlainOldLocation();
    }

    private void setupPlainOldLocation() {
        // Already registered, so a resume does not add a second listener.
        if (this.locationListener != null) return;

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            Timber.w("No location manager");
            return;
        }

        // Delivers the last known fix immediately instead of waiting for the first update.
        Location lastLocation = Util.getLastKnownLocation(locationManager);
        if (lastLocation != null) this.doOnLocation(lastLocation);

        Criteria c = new Criteria();
        c.setAltitudeRequired(false);
        c.setBearingRequired(false);
        c.setAccuracy(Criteria.ACCURACY_COARSE);
        c.setPowerRequirement(Criteria.POWER_MEDIUM);
        c.setSpeedRequired(false);
        c.setCostAllowed(true);
        // Coarse accuracy at medium power. Passing true limits the choice to enabled providers.
        String provider = locationManager.getBestProvider(c, true);

        // With no enabled provider nothing is registered, so locationListener stays null.
        if (provider == null) {
            Timber.w("No available provider");
            return;
        }

        if (provider == null) {
            Timber.w("No location provider returned");
            return;
        }
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                doOnLocation(location);
            }
        };
        // The listener is stored before the request so stopLocationUpdates can remove it. If the
        // request throws, the field stays set and blocks retries until stop clears it.
        locationListener = listener;
        try {
            // Updates arrive no more often than LOCATION_UPDATES_MIN milliseconds and only after
            // moving LOCATION_SMALEST_DISPLACEMENT_METERS.
            locationManager.requestLocationUpdates(provider, MeteorConstants.LOCATION_UPDATES_MIN, MeteorConstants.LOCATION_SMALEST_DISPLACEMENT_METERS, listener);
            Timber.i("Location updates requested using provider %s", provider);
        } catch (Throwable t) {
            Timber.w(t, "Error requesting location updates");
        }
    }

    private void setupFusedLocation() {
        // Already registered, so a resume does not add a second callback.
        if (this.locationCallback != null) return;

        // Ignores results with no location. Otherwise it saves and forwards the latest fix.
        this.locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null || locationResult.getLastLocation() == null) {
                    return;
                }

                doOnLocation(locationResult.getLastLocation());
            }
        };

        FusedLocationProviderClient fusedLocationClient;
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Runs asynchronously. A successful non-null result is saved and forwarded; otherwise the
        // saved location is used if it is younger than LOCATION_MAX_AGE.
        fusedLocationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
            @Override
            public void onComplete(Task<Location> task) {
                Location location = null;
                if (task.isSuccessful()) {
                    location = task.getResult();
                }
                if (location == null) {
                    // The setting may be null, which is why loc is null-checked before its
                    // timestamp is read.
                    SValLocation loc = (SValLocation)getSetting(Setting.SETTING_LAST_LOCATION);
                    if (loc != null && (System.currentTimeMillis() - loc.timestamp) < MeteorConstants.LOCATION_MAX_AGE) {
                        // Already saved: shown without saving it again, so its age still counts.
                        onLocation(loc.toLocation());
                    }
                }
                if (location != null) {
                    doOnLocation(location);
                }
            }
        });

        // Balanced-power updates at LOCATION_UPDATES_MIN intervals, never faster than 5000 ms, and
        // only after the minimum displacement.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(MeteorConstants.LOCATION_UPDATES_MIN);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setSmallestDisplacement(MeteorConstants.LOCATION_SMALEST_DISPLACEMENT_METERS);

        // The main looper means onLocation runs on the UI thread.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        Timber.i("FUSED location updates requested");
    }

    /**
     * Maps enum names to current values for settings flagged as interesting. Settings that were
     * never saved appear with their defaults.
     */
    public Map getAllInterestingSettings() {
        Map ret = new HashMap();
        for (Setting s : Setting.values()) {
            if (s.interesting) {
                ret.put(s.name(), getSetting(s));
            }
        }
        return ret;
    }
}
