/*
 * Runs the main radar map screen: an osmdroid map with a radar image overlay and a location
 * overlay, a slider and play button for stepping through past and future radar frames, and a
 * settings panel in a bottom sheet. Frame lists and the current frame index live in
 * MeteorApplication. Its broadcasts and the user's slider or play actions all end in refreshGUI,
 * which syncs the slider, the play icon, the radar bitmap and the clock. A single Handler carries
 * the periodic data refresh, animation steps, debounced analytics and the out-of-coverage pulse.
 * Settings flow from the settings panel through saveAndUpdateSetting into the updateSetting
 * switch, and reinitialize rebuilds the whole MapView from the stored settings.
 */
package org.velrolia.meteor;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.ColorUtils;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.velrolia.component.Slidebar2;
import org.velrolia.component.VerticalSlider;
import org.velrolia.lib.ads.AdManager;
import org.velrolia.meteor.analytics.Analytics;
import org.velrolia.meteor.analytics.EventType;
import org.velrolia.meteor.analytics.Param;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import timber.log.Timber;

import static org.velrolia.meteor.Setting.*;

public class Meteor extends BasicActivity {
    /**
     * Request code for PermissionsActivity; onActivityResult starts location updates or turns the
     * location setting off depending on its result.
     */
    private static final int PERMISSION_REQUEST = 11;
    /**
     * Request code for CustomMapActivity; on RESULT_OK the external map type is applied or
     * re-applied.
     */
    private static final int REQ_CUSTOM_MAP = 22;
    /**
     * Formats the frame time shown on the clock as 24-hour hours and minutes.
     */
    private static DateFormat dfTo = new SimpleDateFormat("HH:mm");
    /**
     * Handler message codes: MSG_VIEW_ERR shows a connection toast, while MSG_ANIMATE and
     * MSG_ANIMATE_FUTURE each advance one animation step.
     */
    private static final int MSG_VIEW_ERR = 20;
    protected static final int MSG_ANIMATE = 5;
    protected static final int MSG_ANIMATE_FUTURE = 10;
    /**
     * Bundle key that carries the bottom sheet state across recreation, so a rotation or theme
     * change reopens the panel as it was.
     */
    private static final String SAVE_BOTTOM_SHEET_STATE = "SAVE_BOTTOM_SHEET_STATE";
    private static final int DEFAULT_ZOOM = 7;

    /**
     * Settings panel placed in the bottom sheet; it is built in onCreate before showSettings
     * inserts its view.
     */
    MeteorSettingsViewHolder settingsViewHolder;

    private MeteorApplication app;

    private AppCompatTextView meteorClock;

    @BindView(R.id.logo)
    AppCompatImageView logo;

    @BindView(R.id.location)
    AppCompatImageView location;
    private AppCompatImageView playButton;

    /**
     * Holder whose single child is replaced with a new MapView on every reinitialize.
     */
    FrameLayout myMapViewHolder;
    /**
     * Slider positions 0 to images-1 are past frames and the following positions are future
     * frames; the same numbering is used by the app's actual frame index.
     */
    private Slidebar2 radarSB;
    private View radarSBBg;
    List<Overlay> mapOverlays;
    MapView myMapView;
    VerticalSlider mapZoomer;

    private FrameLayout bottomSheet;
    BottomSheetBehavior<FrameLayout> bottomSheetBehavior;

    MeteorMyLocationNewOverlay myLocationOverlay;
    MeteorTilesOverlay tilesOverlay;
    RadarOverlay2 radarOverlay;
    private String MAPOS_LAT = "mapos-lat";
    private String MAPOS_LON = "mapos-lon";
    private String MAPOS_ZOOM = "mapos-zoom";
    /**
     * Set in getActivityTheme; reinitialize reads it to create the radar overlay in dark or light
     * mode.
     */
    MeteorTheme mt;


    /**
     * Filled in onCreate before reinitialize runs, because getMapScale reads its density to pick
     * the tile scale.
     */
    DisplayMetrics metrics = new DisplayMetrics();
    /**
     * Handles radar data broadcasts: an update start begins the logo loading animation, and an
     * update done reschedules autorefresh at the app's next query time; every received broadcast
     * then refreshes the slider and radar layer.
     */
    BroadcastReceiver uiRefreshReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (MeteorApplication.ACTION_RADAR_DATA_UPDATE_START.equals(intent.getAction())) {
                startLoadAnimation();
            } else if (MeteorApplication.ACTION_RADAR_DATA_UPDATE_DONE
                    .equals(intent.getAction())) {
                handleRefreshStart(false);
            }
            refreshGUI();
        }
    };
    /**
     * Delay in milliseconds between animation frames; it stays 500 until SETTING_SPEED is applied
     * through Util.toSpeed.
     */
    private int animationSpeed = 500;
    // Requests fresh radar data and reschedules itself every minute
    Runnable autorefresh = new Runnable() {

        @Override
        public void run() {
            // Reposting before the fetch keeps a one-minute cycle going; handleRefreshStart
            // removes and reposts this runnable whenever the schedule must shift.
            handler.postDelayed(autorefresh, 60000);
            // The stored past and future frame counts tell the app how many frames to request.
            SValCounts counts = (SValCounts) getSetting(SETTING_COUNT);
            MeteorApplication.getInstance().getFreshData(counts.past, counts.future);
        }
    };
    /**
     * Name of the most recently changed setting, read when the analytics debounce expires.
     */
    private String settingName;
    /**
     * Debounced by analyticsSettingsChanged: each change removes and reposts this with a 500 ms
     * delay, so a burst of changes sends one event naming only the last setting.
     */
    private Runnable settingChangeAnalytics = new Runnable() {

        @Override
        public void run() {
            if (settingName != null) {
                Analytics.sendEventWithParams(EventType.setting_changed, Param.setting_name, settingName);
            }
        }
    };

    /**
     * Also used as the token for the timed pulse posted in startOutOfCoverAnimation, so removing
     * callbacks and messages by this token in onStop cancels both.
     */
    private Runnable updateMapScrollStateRunner = new Runnable() {

        @Override
        public void run() {
            startOutOfCoverAnimation();
        }
    };

    /**
     * Created with no Looper argument, so it runs on the thread that constructs the activity;
     * besides the three message codes it also runs autorefresh, the analytics debounce, the
     * loading logo checks and the coverage checks.
     */
    final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ANIMATE:
                    notifyAnimate(false);
                    break;
                case MSG_ANIMATE_FUTURE:
                    notifyAnimateFuture(false);
                    break;
                case MSG_VIEW_ERR:
                    displayErrorToast();
                    break;
            }
        }
    };
    /**
     * True while playback steps frames; user presses toggle it, the last frame or onStop clears
     * it, and refreshGUI chooses the play or pause icon from it.
     */
    boolean animating = false;
    /**
     * Built lazily on the first coverage check and reused for every later pulse.
     */
    Animator locationAnimator;

    BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        // Null until the first broadcast arrives, so that first broadcast only records the state
        // and never forces a refresh.
        Boolean lastState;

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean state = checkInternet(context);
            Timber.d("Received network change %s", state);
            // Refresh immediately once the connection comes back
            if (lastState != null && !lastState && state) {
                handleRefreshStart(true);
            }
            lastState = state;
        }

        boolean checkInternet(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // A missing active network counts as disconnected.
            return networkInfo != null && networkInfo.isConnected();
        }
    };

    /**
     * Only pending autorefresh posts are removed; animation messages and other runnables stay
     * queued.
     */
    private void unregisterRefresh() {
        handler.removeCallbacks(autorefresh);
    }

    /**
     * With force the refresh runs at once; otherwise it waits until the app's next query time,
     * clamped to zero, or runs at once when that time is unknown. Example: next query 20 s ahead
     * gives a 20000 ms delay, a time already past gives 0. Removing the pending post first keeps a
     * single autorefresh chain, so repeated calls never multiply the one-minute cycle.
     */
    private void handleRefreshStart(boolean force) {
        Long delay = 0l;
        if (!force) {
            Long nq = MeteorApplication.getInstance().getNextQuery();
            if (nq != null) {
                delay = (nq - System.currentTimeMillis());
                if (delay < 0) delay = 0l;
            }
        }
        unregisterRefresh();
        Timber.d("Scheduling refresh in %s", delay);
        handler.postDelayed(autorefresh, delay);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The open event is sent only on a fresh start, not when the activity is recreated after
        // rotation or a theme change, because savedInstanceState is non-null then.
        Analytics.sendEventOnce(EventType.first_open);
        if (savedInstanceState == null) {
            Analytics.sendEvent(EventType.open, getAllInterestingSettings());
        }

        // Must exist before showSettings below, which puts its view into the bottom sheet.
        settingsViewHolder = new MeteorSettingsViewHolder(this);

        // On API 19 and 20 the status bar is made translucent by a window flag; from API 21 that
        // flag is cleared and a semi-transparent black status bar color is set instead.
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
        }
        // These layout flags let the map draw behind the status bar.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.parseColor("#90000000"));
        }

        app = MeteorApplication.getInstance();
        setContentView(R.layout.main2);
        // Binds the logo and location views and the click handlers; the views bound here are used
        // by the code below.
        ButterKnife.bind(this);

        // Imports settings from a link before the map exists, without rebuilding, because
        // reinitialize further down builds the map from the imported values.
        processIntent(getIntent(), false);

        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Timber.i("Display is %s", metrics);

        meteorClock = (AppCompatTextView) findViewById(R.id.time);
        myMapViewHolder = (FrameLayout) findViewById(R.id.mapviewholder);
        radarSB = (Slidebar2) findViewById(R.id.Slidebar);
        radarSBBg = findViewById(R.id.SlidebarBg);
        playButton = (AppCompatImageView) findViewById(R.id.PlayButton);
        bottomSheet = (FrameLayout) findViewById(R.id.bottomSheet);
        mapZoomer = (VerticalSlider) findViewById(R.id.mapZoomer);

        // Slider progress 0..1 maps linearly onto the zoom range: progress 0 gives ZOOM_MIN, 1
        // gives ZOOM_MAX and 0.5 the midpoint; the myMapView field is read on each call, so it
        // always targets the current map after a rebuild.
        mapZoomer.setOnSliderProgressChangeListener(new VerticalSlider.OnProgressChangeListener() {
            @Override
            public void onProgress(float progress) {
                double range = MeteorConstants.ZOOM_MAX - MeteorConstants.ZOOM_MIN;
                double z = MeteorConstants.ZOOM_MIN + progress * range;
                myMapView.getController().setZoom(z);
            }
        });

        // The sheet is hideable, skips the collapsed state and does not fit to contents, so it
        // moves between hidden, half-expanded and expanded below the configured top offset.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setFitToContents(false);
        bottomSheetBehavior.setSkipCollapsed(true);
        bottomSheetBehavior.setExpandedOffset(getResources().getDimensionPixelOffset(R.dimen.bottomsheet_top_offset));
        // Hidden on a fresh start; after recreation the saved state is restored.
        int state = BottomSheetBehavior.STATE_HIDDEN;
        if (savedInstanceState != null) {
            state = savedInstanceState.getInt(SAVE_BOTTOM_SHEET_STATE, BottomSheetBehavior.STATE_HIDDEN);
        }
        showSettings(state);

        // The location overlay must exist before reinitialize, which adds it to the map and
        // applies the location and compass settings to it; this one instance is re-added to each
        // new MapView.
        createLocationOverlay();
        reinitialize();

        if (savedInstanceState == null) {
            // The permission screen is offered only on a fresh start, not on every recreation.
            showPermissionsRequestIfNeeded();
        }
    }

    /**
     * Inverse of the zoomer listener: progress = (level - ZOOM_MIN) / range, so a level at the
     * midpoint of the range gives 0.5; called after each zoom event and after a rebuild.
     */
    private void updateMapZoomer() {
        double level = myMapView.getZoomLevelDouble();
        double range = MeteorConstants.ZOOM_MAX - MeteorConstants.ZOOM_MIN;
        double progress = (level - MeteorConstants.ZOOM_MIN) / range;
        mapZoomer.setProgress((float)progress);
    }

    /**
     * While the app reports loading, shows the animated logo (started only on API 21+) and
     * re-checks every 2.5 s; once loading has ended the static logo is restored.
     */
    private void startLoadAnimation() {
        if (MeteorApplication.getInstance().isLoading()) {
            logo.setImageResource(R.drawable.ic_logo_loading);
            if (Build.VERSION.SDK_INT >= 21) {
                if (logo.getDrawable() instanceof Animatable) {
                    ((Animatable) logo.getDrawable()).start();
                }
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startLoadAnimation();
                }
            }, 2500L);
        } else {
            logo.setImageResource(R.drawable.ic_logo);
        }
    }
    @Override
    public Integer getActivityTheme() {
        // Stores the chosen theme in mt as a side effect, which reinitialize later uses for the
        // radar overlay.
        mt = checkMeteorTheme();
        return mt.themeBasic;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to reopen the sheet in the same state.
        outState.putInt(SAVE_BOTTOM_SHEET_STATE, bottomSheetBehavior.getState());
    }

    public void showSettings(int state) {
        showInBottomSheet(settingsViewHolder.view, state);
    }

    /**
     * Replaces whatever the sheet held with the given view at full width and content height, then
     * moves the sheet to the requested state.
     */
    private void showInBottomSheet(View view, int state) {
        bottomSheet.removeAllViews();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomSheet.addView(view, layoutParams);
        bottomSheetBehavior.setState(state);
    }

    /**
     * The message/rfc822 type limits the chooser to mail apps; the attachment is left out when
     * null, as in the failure path of feedback.
     */
    private void startEmailClient(Uri attachmet) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
                "info@app.example"	});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        if (attachmet != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, attachmet);
        }
        startActivity(emailIntent);
    }

    private void analyticsSettingsChanged(Setting setting) {
        // Cancelling and reposting restarts the 500 ms window on every change.
        handler.removeCallbacks(settingChangeAnalytics);
        settingName = setting.name();
        handler.postDelayed(settingChangeAnalytics, 500L);
    }

    /**
     * Returns without saving when the new value equals the stored one; this stops the compass and
     * location settings from switching each other back and forth. val must not be null because
     * equals is called on it.
     */
    public void saveAndUpdateSetting(Setting setting, Object val) {
        Object oldval = getSetting(setting);
        Timber.d("Setting changed: %s %s > %s", setting, oldval, val);

        if (val.equals(oldval)) {
            return;
        }

        // Save new settings
        saveSetting(setting, val);

        // Update
        updateSetting(setting, oldval, val, true);
    }


    /**
     * Re-applies the stored value as both old and new; for SETTING_MAPTYPE this means no theme
     * change, so the map is saved and rebuilt, which is how a new custom map URL takes effect.
     */
    public void updateSetting(Setting s, boolean action) {
        Object val = getSetting(s);
        updateSetting(s, val, val, action);
    }

    /**
     * With action false only the view state is applied, as reinitialize does on startup; with
     * action true user-driven effects also run: refreshes, activity recreation and changes to
     * linked settings.
     */
    public void updateSetting(Setting s, Object oldval, Object val, boolean action) {
        switch (s) {
            case SETTING_COUNT:
                if (action) {
                    // New frame counts only take effect with a fresh fetch, so the refresh is
                    // forced at once.
                    handleRefreshStart(true);
                }
                break;
            case SETTING_SMOOTH:
                radarOverlay.setSmoothing((Boolean) val);
                if (action) {
                    refreshRadarImageLayer();
                }
                break;
            case SETTING_COMPAS:
                if (action) {
                    // Turning the compass on also turns location on, then starts orientation
                    // updates that rotate the location marker; turning it off clears the marker's
                    // orientation and stops the provider.
                    if ((Boolean)val) {
                        // Compass needs location to be enabled
                        if (!(Boolean) getSetting(SETTING_LOCATION)) {
                            saveAndUpdateSetting(SETTING_LOCATION, true);
                            settingsViewHolder.reload();
                        }
                        OrientationProvider.OrientationCallback oc = new OrientationProvider.OrientationCallback() {
                            @Override
                            public void onOrientation(float azimuth) {
                                myLocationOverlay.changeOrientation(myMapView, azimuth);
                            }
                        };
                        try {
                            app.getOrientationProvider().startOrientationProvider(oc);
                        } catch (OrientationProvider.OrientationException e) {
                            Timber.e(e, "Error initializin orientation provider");
                        }
                    } else {
                        myLocationOverlay.changeOrientation(myMapView, null);
                        app.getOrientationProvider().stopOrientationProvider();
                    }
                }
                break;
            case SETTING_LOCATION:
                // Turning location off also turns the compass off, since the compass depends on
                // it.
                if (action && !(Boolean) val && (Boolean)getSetting(SETTING_COMPAS)) {
                    saveAndUpdateSetting(SETTING_COMPAS, Boolean.FALSE);
                    settingsViewHolder.reload();
                }
                // The icon, overlay and location updates follow the value even during silent
                // initialisation; the permission screen opens only when permission is missing.
                if ((Boolean) val) {
                    location.setImageResource(R.drawable.ic_my_location_black_24dp);
                    myLocationOverlay.setEnabled(true);
                    startLocationUpdates();
                    showPermissionsRequestIfNeeded();
                } else {
                    location.setImageResource(R.drawable.ic_baseline_gps_not_fixed_24);
                    stopLocationUpdates();
                    myLocationOverlay.setEnabled(false);
                }
                myMapView.invalidate();
                break;
            case SETTING_SPEED:
                // The stored speed setting is converted by Util.toSpeed into the frame delay used
                // by both animations.
                animationSpeed = Util.toSpeed((Integer) val);
                break;
            case SETTING_SATURATION: {
                // A 0..100 setting becomes a 0..1 factor; 50 gives 0.5.
                tilesOverlay.setMapColorSaturation((Integer) val / 100f);
                if (action) {
                    myMapView.invalidate();
                }
                break;
            }
            case SETTING_TRANSPARENCY_LIGHT:
            case SETTING_TRANSPARENCY_DARK: {
                // Both themes share this conversion of a percentage to an alpha of 0..255: 60
                // gives 255 * 60 / 100 = 153.
                radarOverlay.setAlpha((int) (255f * (Integer) val / 100f));
                myMapView.invalidate();
                break;
            }
            case SETTING_MAPTYPE: {
                if (action) {
                    // The map type is also remembered per theme, so each theme keeps its last map.
                    // A theme change recreates the activity so getActivityTheme picks the new
                    // theme, and turns auto theme off because the user chose a map explicitly; the
                    // same theme only rebuilds the map.
                    MeteorTheme ot = SettingMapType.getBySavedValue((Integer) oldval).theme;
                    MeteorTheme nt = SettingMapType.getBySavedValue((Integer) val).theme;
                    boolean themeChange = ot != nt;
                    if (nt == MeteorTheme.DARK) {
                        saveSetting(SETTING_MAPTYPE_DARK, val);
                    } else {
                        saveSetting(SETTING_MAPTYPE_LIGHT, val);
                    }
                    if (themeChange) {
                        if ((Boolean)getSetting(SETTING_AUTO_THEME)) {
                            saveSetting(SETTING_AUTO_THEME, false);
                            settingsViewHolder.reload();
                        }
                        recreate();
                    } else {
                        // Saved first because reinitialize ends by restoring center and zoom from
                        // SETTING_MAP_STATE, so the view stays where it was.
                        saveMapState();
                        reinitialize();
                    }
                }
                break;
            }
            case SETTING_AUTO_THEME: {
                if (action) {
                    if ((Boolean)val) {
                        // Enabling auto theme recreates the activity only if the selected map's
                        // theme differs from the current theme.
                        MeteorTheme mapTheme = SettingMapType.getBySavedValue((Integer) getSetting(SETTING_MAPTYPE)).theme;
                        MeteorTheme theme = getMeteorTheme();
                        if (mapTheme != theme) {
                            recreate();
                        }
                    }
                }
                break;
            }
            case SETTING_MAP_STATE:
                // Moves the map to the stored center and zoom without animation.
                SValMapState state = (SValMapState) val;
                Timber.d("Loading map state %s", state);
                myMapView.getController().setCenter(new GeoPoint(state.centerLat, state.centerLon));
                myMapView.getController().setZoom(state.zoomLevel);
                break;
        }
    }

    @OnClick(R.id.SettingsIcon)
    public void menuPreferences() {
        // Scrolls the panel to its top before opening it half-expanded.
        settingsViewHolder.scrollUp();
        showSettings(BottomSheetBehavior.STATE_HALF_EXPANDED);
        Analytics.sendEventWithParams(EventType.click_settings);
    }

    @OnClick(R.id.location)
    public void menuLocation() {
        // A short press pans to the current fix; the long press below also zooms to level 6 over
        // 1000 ms.
        centerToLocation(false);
        Analytics.sendEventWithParams(EventType.click_my_location);
    }

    @OnLongClick(R.id.location)
    public void menuLocationLong() {
        centerToLocation(true);
        Analytics.sendEventWithParams(EventType.click_my_location_long);
    }

    @OnClick(R.id.logo)
    public void logoClicked() {
        Analytics.sendEventWithParams(EventType.click_logo);
    }

    @OnClick(R.id.time)
    public void timeClicked() {
        Analytics.sendEventWithParams(EventType.click_time);
    }

    private void setSliderVisible(boolean val) {
        if (val) {
            radarSB.setVisibility(View.VISIBLE);
            radarSBBg.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
        } else {
            radarSB.setVisibility(View.GONE);
            radarSBBg.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
        }

    }

    /**
     * Sets or clears the given bits in the window flags and writes the attributes back, leaving
     * all other bits unchanged.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    private void createLocationOverlay() {
        // The display rotation is passed to the overlay; it stays null only below API 8.
        Integer rotation = null;
        if (Build.VERSION.SDK_INT >= 8) {
            rotation = getWindowManager().getDefaultDisplay().getRotation();
        }

        myLocationOverlay = new MeteorMyLocationNewOverlay(this, rotation);
        myLocationOverlay.setBgColor(Color.WHITE);
        // Primary color at alpha 230 of 255; refreshRadarImageLayer later replaces it with the
        // frame's color.
        myLocationOverlay.setFgColor(ColorUtils.setAlphaComponent(getResources().getColor(R.color.primary), 230));
    }

    @Override
    public void onBackPressed() {
        // Back first hides an open sheet and only closes the activity when the sheet is already
        // hidden.
        if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Builds a new MapView from the current settings: the tile cache path is set before the tile
     * provider is created, and the tile source depends on the map type and screen density. The new
     * view replaces the old one, and the overlays, listeners and stored settings are then applied
     * to it, ending with the saved map position. Called from onCreate, after a map type change and
     * after a settings import from a link.
     */
    private void reinitialize() {
        // Dynamic tile path
        Configuration.getInstance().setOsmdroidTileCache(MeteorConstants.getTilePathBase(this));
        MeteorTileSource ts = getTileSource();
        MapTileProviderBasic mtp = new MapTileProviderBasic(this, ts, new TileWriter());

        myMapView = new MapView(this, mtp);
        // Center of screen is center of map !
        myMapView.setMapCenterOffset(0, 0);
        myMapView.setMaxZoomLevel((double) MeteorConstants.ZOOM_MAX);
        myMapView.setMinZoomLevel((double) MeteorConstants.ZOOM_MIN);

        getMapScale();

        // Just to be sure
        myMapViewHolder.removeAllViews();
        // -1 is MATCH_PARENT for both width and height.
        myMapViewHolder.addView(myMapView, new FrameLayout.LayoutParams(-1, -1));


        myMapView.setMultiTouchControls(true);
        myMapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        // The custom tiles overlay carries the saturation applied below.
        tilesOverlay = new MeteorTilesOverlay(myMapView.getTileProvider(), this);
        myMapView.getOverlayManager().setTilesOverlay(tilesOverlay);

        mapOverlays = myMapView.getOverlays();


        radarOverlay = new RadarOverlay2(this, mt == MeteorTheme.DARK);

        // Overlays draw in list order, so the location marker is painted above the radar image.
        mapOverlays.add(radarOverlay);
        mapOverlays.add(myLocationOverlay);

        radarSB.setListener(new Slidebar2.Listener() {
            @Override
            public void onProgressChanged(Slidebar2 seekBar, int position, boolean fromUser) {
                // Only user drags change the frame; refreshSeekBar sets progress with fromUser
                // false, so it never feeds back here.
                if (fromUser) {
                    onUserMovedSlidebar(position);
                }
            }

            @Override
            public void onUp() {
                Analytics.sendEventWithParams(EventType.click_slider);
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.sendEventWithParams(EventType.click_animate);
                // A press while the slider is on a past position plays the past frames, otherwise
                // the future ones; the long press below swaps the two choices.
                if (radarSB.getProgress() < app.getImages().size()) {
                    notifyAnimate(true);
                } else {
                    notifyAnimateFuture(true);
                }
            }
        });
        playButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Analytics.sendEventWithParams(EventType.click_animate_long);
                if (radarSB.getProgress() < app.getImages().size()) {
                    notifyAnimateFuture(true);
                } else {
                    notifyAnimate(true);
                }
                return true;
            }
        });

        myMapView.addMapListener(new MapListener() {

            @Override
            public boolean onZoom(ZoomEvent event) {
                updateMapZoomer();
                return false;
            }

            @Override
            public boolean onScroll(ScrollEvent event) {
                // Debounce: the coverage check runs 500 ms after the last scroll event.
                handler.removeCallbacks(updateMapScrollStateRunner);
                handler.postDelayed(updateMapScrollStateRunner, 500);
                return false;
            }
        });

        // Uses the transparency setting of the current map's theme.
        updateSetting(getCurrentMapType().theme.transparencySetting, false);
        updateSetting(SETTING_SATURATION, false);

        updateSetting(SETTING_COUNT, false);
        updateSetting(SETTING_SPEED, false);
        updateSetting(SETTING_SMOOTH, false);
        // Applied last so the new view opens at the saved center and zoom.
        updateSetting(SETTING_MAP_STATE, false);

        refreshGUI();
        // Syncs the zoom slider with the restored zoom level.
        updateMapZoomer();
    }


    /**
     * Pulses the location button while the visible area lies wholly outside radar coverage. After
     * 1650 ms the pulse is ended and the check repeats, so pulsing continues until the user
     * scrolls back into coverage or the activity stops.
     */
    private void startOutOfCoverAnimation() {
        if (locationAnimator == null) {
            locationAnimator = createLocationAnimator();
        }

        // The isRunning check keeps a scroll-triggered check from restarting a pulse midway.
        if (isOutOfCovered() && !locationAnimator.isRunning()) {
            locationAnimator.start();
            // Tagged with updateMapScrollStateRunner, so onStop removes it.
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    locationAnimator.end();
                    startOutOfCoverAnimation();
                }
            }, updateMapScrollStateRunner, SystemClock.uptimeMillis() + 1650L);
        }
    }

    /**
     * Each axis scales to 1.3 and back because of one reversed repeat; 800 ms per direction makes
     * a pulse of about 1600 ms, just under the 1650 ms recheck.
     */
    private Animator createLocationAnimator() {
        ObjectAnimator o1 = ObjectAnimator.ofFloat(location, "scaleX", 1.3f);
        o1.setRepeatMode(ObjectAnimator.REVERSE);
        o1.setRepeatCount(1);
        ObjectAnimator o2 = ObjectAnimator.ofFloat(location, "scaleY", 1.3f);
        o2.setRepeatMode(ObjectAnimator.REVERSE);
        o2.setRepeatCount(1);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(o1, o2);
        set.setDuration(800);
        set.setInterpolator(new DecelerateInterpolator());
        return set;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the panel so it shows values changed while paused, for example in
        // onActivityResult.
        settingsViewHolder.reload();
    }

    /**
     * Returns true only when the viewport has no overlap with the radar rectangle: wholly south of
     * its top, north of its bottom, east of its right edge or west of its left edge. A viewport
     * that overlaps the rectangle even partly returns false.
     */
    private boolean isOutOfCovered() {
        BoundingBox bb = myMapView.getBoundingBox();
        if (bb.getLatSouth() > MeteorConstants.RADAR_TOP_LEFT.getLatitude() ||
                bb.getLatNorth() < MeteorConstants.RADAR_BOTTOM_RIGHT.getLatitude() ||
                bb.getLonWest() > MeteorConstants.RADAR_BOTTOM_RIGHT.getLongitude() ||
                bb.getLonEast() < MeteorConstants.RADAR_TOP_LEFT.getLongitude()) {
            return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        MeteorApplication.logEvent("START");
        registerRecievers();
        // Resumes the refresh schedule at the app's next query time instead of fetching at once.
        handleRefreshStart(false);
        // Runs a coverage check on start, since no scroll event may follow.
        handler.postDelayed(updateMapScrollStateRunner, 500);
        refreshGUI();
        // Re-applied with action true so orientation updates, stopped in onStop, start again if
        // the compass is on.
        updateSetting(SETTING_COMPAS, true);
        AdManager.getInstance().mainActivityStart();
        AdManager.getInstance().tryToShowAd();
    }

    /**
     * Data update broadcasts come through LocalBroadcastManager, and connectivity changes through
     * a normal context registration; unregisterReceivers must undo both.
     */
    private void registerRecievers() {
        IntentFilter broadcastFilter = new IntentFilter(
                MeteorApplication.ACTION_RADAR_DATA_UPDATE);
        broadcastFilter.addAction(MeteorApplication.ACTION_RADAR_DATA_UPDATE_START);
        broadcastFilter.addAction(MeteorApplication.ACTION_RADAR_DATA_UPDATE_DONE);
        LocalBroadcastManager
                .getInstance(this).registerReceiver(uiRefreshReciever, broadcastFilter);

        IntentFilter netFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, netFilter);

    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                uiRefreshReciever);
        unregisterReceiver(networkChangeReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops orientation and clears the marker rotation; onStart restarts them through the
        // compass setting.
        app.getOrientationProvider().stopOrientationProvider();
        myLocationOverlay.changeOrientation(myMapView, null);

        // Only clears the flag; a pending animation message then runs with animating false and
        // just refreshes the GUI.
        stopAnimation();
        handler.removeCallbacks(updateMapScrollStateRunner);
        // Also removes the delayed pulse posted with this runnable as its token.
        handler.removeCallbacksAndMessages(updateMapScrollStateRunner);
        // Saved so the next reinitialize restores the same view.
        saveMapState();
        unregisterRefresh();
        unregisterReceivers();
        MeteorApplication.logEvent("STOP");
    }

    private void saveMapState() {
        // Stores the current center and zoom as SETTING_MAP_STATE, which reinitialize reads back.
        IGeoPoint c = myMapView.getMapCenter();
        SValMapState state = new SValMapState(c.getLatitude(), c.getLongitude(), myMapView.getZoomLevelDouble());
        saveSetting(SETTING_MAP_STATE, state);
        Timber.d("Saving map state %s", state);
    }

    private void toastNotCovered() {
        Toast.makeText(this, R.string.bad_location, Toast.LENGTH_LONG).show();
    }

    private void processIntent(Intent intent, boolean reinitaize) {
        // Only link intents with a path starting with the settings prefix are imported; all others
        // are ignored.
        Uri uri = intent.getData();
        if (uri == null) return;
        String path = uri.getPath();
        if (path == null) return;
        if (path.startsWith("/meteoradar/settings")) {
            processSettings(uri);
            // A running activity already has a map, so onNewIntent asks for a rebuild with the
            // imported tile server.
            if (reinitaize) {
                reinitialize();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIntent(intent, true);
    }

    private void processSettings(Uri uri) {
        // The tile server URL must be accepted by java.net.URL, otherwise an error toast is shown
        // and nothing is saved; the map type and tile size parameters are stored as they come.
        String tileserverurl = uri.getQueryParameter("edit_tileserverurl");
        String maptype = uri.getQueryParameter("list_maptype");
        String tilesizex = uri.getQueryParameter("list_tilesizex");

        try {
            new URL(tileserverurl);
        } catch (MalformedURLException e) {
            tileserverurl = null;
        }

        if (tileserverurl == null) {
            Toast.makeText(this, R.string.import_settings_err, Toast.LENGTH_LONG).show();
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(MeteorConstants.PREF_KEY_TILESERVER_URL, tileserverurl);
        editor.putString(MeteorConstants.PREF_KEY_MAPTYPE2, maptype);
        editor.putString(MeteorConstants.PREF_KEY_TILESIZE, tilesizex);
        editor.apply();
        // Stored with saveSetting only, so the change takes effect through the rebuild in
        // processIntent or through reinitialize during onCreate.
        saveSetting(SETTING_CUSTOM_MAP, tileserverurl);
        saveSetting(SETTING_MAPTYPE, SettingMapType.EXTERNAL.ordinal());

        Toast.makeText(this, R.string.import_settings_ok, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onLocation(Location l) {
        // Each fix is passed to the overlay, which centerToLocation later reads.
        myLocationOverlay.changeLocation(myMapView, l);
    }

    @Override
    public boolean isLocationAware() {
        // Reports location interest from the stored setting.
        return (Boolean)getSetting(SETTING_LOCATION);
    }

    private void centerToLocation(boolean withZoom) {
        // Falls back to CENTER_GEO while no fix is available.
        Location l = myLocationOverlay.getLocation();
        GeoPoint gp;
        if (l != null) {
            gp = new GeoPoint(l);
        } else {
            gp = MeteorConstants.CENTER_GEO;
        }
        if (withZoom) {
            myMapView.getController().animateTo(gp, 6.0D, 1000L);
        } else {
            myMapView.getController().animateTo(gp);
        }

    }

    /**
     * Maps the frame index to a frame: 0 to images-1 read the past list backwards, the next
     * positions read the future list in order. Example with 6 past and 3 future: 0 gives
     * images[5], 5 gives images[0], 7 gives futures[1], and 9 returns. A negative index or a frame
     * that is not SUCCESS keeps the previous bitmap.
     */
    public void refreshRadarImageLayer() {
        int idx = app.getActualFrameIndex();
        MeteorImage actualFrame = null;
        if (idx >= 0) {
            if (idx < app.getImages().size()) {
                actualFrame = app.getImages().get(app.getImages().size() - idx - 1);
            } else if (idx >= app.getImages().size() + app.getFutures().size()) {
               return;
            } else {
                actualFrame = app.getFutures().get(idx - app.getImages().size());
            }
        }

        if (actualFrame == null || !MeteorImage.State.SUCCESS.equals(actualFrame.getState())) {
            return;
        }

        int clockBgResource;
        int fgColor;

        // Future frames get the orange clock background and accent, past frames the primary color;
        // the accent is also applied to the radar decoration and the location marker.
        if (actualFrame != null && actualFrame.getType() == MeteorImage.Type.FUTURE) {
            clockBgResource = R.drawable.bg_time_future;
            fgColor = getResources().getColor(R.color.orange);
        } else {
            clockBgResource = R.drawable.bg_time_real;
            fgColor = getResources().getColor(R.color.primary);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = false;
        // The bitmap is decoded from the raw bytes again on every refresh.
        Bitmap bitmap = BitmapFactory.decodeByteArray(actualFrame.getRawBytes(), 0, actualFrame.getRawBytes().length, options);
        radarOverlay.setRadarBitmap(bitmap);
        radarOverlay.setDecorColor(fgColor);
        myLocationOverlay.setFgColor(fgColor);
        myMapView.invalidate();

        //Add date to clock
        try {
            // Shows the frame time with the matching clock background.
            Date dt = actualFrame.getDate();
            String formatedDate = dfTo.format(dt);
            setClock(formatedDate, clockBgResource);

        } catch (Exception ex) {

        }
    }

    private void setClock(String text, int bgResource) {
        meteorClock.setText(text);
        meteorClock.setBackgroundResource(bgResource);
    }

    /**
     * Maxima are reset only when the frame counts change. Past frames are walked from list index 0
     * at position images-1 downward, matching the reversed reading in refreshRadarImageLayer; with
     * 3 past, list 0, 1, 2 land on positions 2, 1, 0, and future i lands on 3 + i. Progress is set
     * only for a non-negative index.
     */
    public void refreshSeekBar() {
        if (radarSB.getMax(0) != app.getImages().size()
                || radarSB.getMax(1) != app.getFutures().size()) {
            radarSB.setMax(app.getImages().size(), app.getFutures().size());
        }

        int step = app.getImages().size() - 1;

        for (MeteorImage mi : app.getImages()) {
            if (mi != null && MeteorImage.State.SUCCESS.equals(mi.getState())) {
                radarSB.setEnabled(step--);
            } else {
                radarSB.setDisabled(step--);
            }
        }

        for (int i = 0; i < app.getFutures().size(); i++) {
            MeteorImage fi = app.getFutures().get(i);
            if (fi != null && MeteorImage.State.SUCCESS.equals(fi.getState())) {
                radarSB.setEnabled(i + app.getImages().size());
            } else {
                radarSB.setDisabled(i + app.getImages().size());
            }
        }

        if (app.getActualFrameIndex() >= 0) {
            radarSB.setProgress(app.getActualFrameIndex());
        }
    }

    public void refreshGUI() {
        SValCounts count = (SValCounts) getSetting(SETTING_COUNT);
        // Uses the configured counts rather than the loaded ones, so the slider and play button
        // are hidden whenever at most one frame is configured.
        int actualRadarImageCount = count.past + count.future;
        setSliderVisible(actualRadarImageCount > 1);

        if (animating) {
            playButton.setImageResource(R.drawable.ic_action_pause);
        } else {
            playButton.setImageResource(R.drawable.ic_action_play);
        }
        refreshSeekBar();
        refreshRadarImageLayer();
    }

    private void onUserMovedSlidebar(int index) {
        // The index is stored in the app first so the layer refresh reads the new frame.
        app.setActualFrameIndex(index);
        refreshRadarImageLayer();
    }

    private void displayErrorToast() {
        Toast.makeText(this, R.string.conn_error, Toast.LENGTH_SHORT).show();
    }

    private void notifyError() {
        // Goes through the handler so the toast is shown on its thread.
        Message m = handler.obtainMessage(MSG_VIEW_ERR);
        handler.sendMessage(m);
    }

    private void stopAnimation() {
        this.animating = false;
    }

    /**
     * A user press cancels both kinds of pending steps and toggles playback. A user start on the
     * last past frame rewinds to 0; otherwise each step advances one frame and stops once it lands
     * on the last past frame. Example with 6 past: from 3 it goes to 4 and schedules; from 4 it
     * goes to 5 and stops; a user start at 5 jumps to 0 and schedules.
     */
    private void notifyAnimate(boolean byUser) {
        if (byUser) {
            handler.removeMessages(MSG_ANIMATE);
            handler.removeMessages(MSG_ANIMATE_FUTURE);
            animating = !animating;
        }
        boolean send = false;
        int a = app.getActualFrameIndex();
        if (animating) {
            if (a + 1 >= app.getImages().size() && byUser) {
                app.setActualFrameIndex(0);
                send = true;
            } else if (a + 2 >= app.getImages().size()) {
                animating = false;
                app.setActualFrameIndex(a + 1);
            } else {
                app.setActualFrameIndex(a + 1);
                send = true;
            }
        }

        if (send) {
            Message m = handler.obtainMessage(MSG_ANIMATE);
            handler.sendMessageDelayed(m, animationSpeed);
        }
        refreshGUI();
    }

    /**
     * A user start always jumps to the first future position and schedules; steps then advance
     * until the last frame overall. Example with 6 past and 3 future (total 9): start goes to 6,
     * then 7, then from 7 it goes to 8 and stops.
     */
    private void notifyAnimateFuture(boolean byUser) {
        if (byUser) {
            handler.removeMessages(MSG_ANIMATE);
            handler.removeMessages(MSG_ANIMATE_FUTURE);
            // With no future frames there is nothing to run.
            animating = !animating && !app.getFutures().isEmpty();
        }
        boolean send = false;
        int a = app.getActualFrameIndex();
        int total = app.getImages().size() + app.getFutures().size();
        if (animating) {
            if (byUser) {
                app.setActualFrameIndex(app.getImages().size());
                send = true;
            } else if (a + 2 >= total) {
                animating = false;
                app.setActualFrameIndex(a + 1);
            } else {
                app.setActualFrameIndex(a + 1);
                send = true;
            }
        }

        if (send) {
            Message m = handler.obtainMessage(MSG_ANIMATE_FUTURE);
            handler.sendMessageDelayed(m, animationSpeed);
        }
        refreshGUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A denied location permission also turns the location setting off, which turns the
        // compass off as well.
        if (requestCode == PERMISSION_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                startLocationUpdates();
            } else {
                saveAndUpdateSetting(SETTING_LOCATION, false);
                settingsViewHolder.reload();
            }
        } else if (requestCode == REQ_CUSTOM_MAP && resultCode == Activity.RESULT_OK) {
            if (getCurrentMapType() == SettingMapType.EXTERNAL) {
                // Same map type, new URL: rebuild the map with it.
                updateSetting(SETTING_MAPTYPE, true);
            } else {
                // Switching to the external map goes through the normal path, which recreates the
                // activity if the theme differs.
                saveAndUpdateSetting(SETTING_MAPTYPE, SettingMapType.EXTERNAL.ordinal());
            }
        }
    }

    /**
     * Saved map types 1, 2 and 3 pick specific sources; 3 uses the stored custom URL with the
     * density tile size, and every other value falls back to the default subtype.
     */
    private MeteorTileSource getTileSource() {
        MapScale ms = getMapScale();
        int tilesize = ms.getTileSize();
        int pref = (Integer) getSetting(SETTING_MAPTYPE);
        switch (pref) {
            case 1:
                return new MeteorTileSource("tiles14", tilesize, ms.getScaleString());
            case 2:
                return new MeteorTileSource("tiles10", tilesize, ms.getScaleString());
            case 3:
                String mapUrl = (String)getSetting(SETTING_CUSTOM_MAP);
                return new MeteorTileSource(tilesize, mapUrl);
            default:
                return new MeteorTileSource(MeteorConstants.DEFAULT_TILESOURCE_SUBTYPE, tilesize, ms.getScaleString());
		}
    }

    private void showPermissionsRequestIfNeeded() {
        // Opens the permission screen only when location is enabled in settings and the permission
        // is missing.
        if (!PermissionUtil.hasPermissionLocation(this) && (Boolean) getSetting(SETTING_LOCATION)) {
            Intent i = new Intent(this, PermissionsActivity.class);
            startActivityForResult(i, PERMISSION_REQUEST);
        }
    }

    public void noConnection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Shows a network alert whose single button only dismisses it.
        builder.setMessage(R.string.dialog_network_message)
                .setTitle(R.string.dialog_network_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNegativeButton(R.string.dialog_network_button_title,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                );
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Density below 1.6 selects SCALE10, anything else SCALE20: 1.0 and 1.5 give SCALE10, 2.0
     * gives SCALE20.
     */
    public MapScale getMapScale() {
         float density = metrics.density;
        Timber.d("Density %s", density);
        MapScale ms;

        if (density < (1.6f)) {
            ms = MapScale.SCALE10;
        } else {
            ms = MapScale.SCALE20;
        }

        return ms;
    }

    /**
     * Connects the settings panel to this activity: it reads values through getSetting and routes
     * changes, the custom map screen, about and feedback back here.
     */
    class MeteorSettingsViewHolder extends SettingsViewHolder {


        public  MeteorSettingsViewHolder(Context c) {
            super(c);
        }

        @Override
        public Object loadSettingValue(Setting s) {
            return Meteor.this.getSetting(s);
        }

        @Override
        public Setting getTransparencySetting() {
            // The transparency control follows the current map's theme, light or dark.
            return Meteor.this.getCurrentMapType().theme.transparencySetting;
        }

        @Override
        public void showCustomMapDialog() {
            Intent i = new Intent(Meteor.this, CustomMapActivity.class);
            Meteor.this.startActivityForResult(i, REQ_CUSTOM_MAP);
        }

        @Override
        public void settingChanged(Setting setting, Object val) {
            // Only changes arriving while the activity is RESUMED are recorded and applied; others
            // are dropped without saving.
            if (Meteor.this.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                return;
            }
            Meteor.this.analyticsSettingsChanged(setting);
            Meteor.this.saveAndUpdateSetting(setting, val);
        }

        @Override
        void about() {
            Analytics.sendEventWithParams(EventType.open_about);
            Intent i = new Intent(Meteor.this, About.class);
            Meteor.this.startActivity(i);
        }

        @Override
        void feedback() {
            Analytics.sendEventWithParams(EventType.click_feedback);
            // Builds the info file on the IO scheduler and opens the mail client on the main
            // thread; if that fails, mail still opens without an attachment.
            Util.prepareInfoFile(getContext()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Uri>() {
                @Override
                public void accept(Uri uri) throws Exception {
                    startEmailClient(uri);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Timber.e(throwable, "Error generating email info");
                    startEmailClient(null);
                }
            });
        }
    }
}
