package org.velrolia.meteor;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.reactivex.Single;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.concurrent.Callable;

public class Util {
    public static final String FILE_PROVIDER_AUTHORITY = "org.velrolia.meteor.fileprovider";

    /**
     * Speed setting 0..10 to the delay between animation frames; 5 gives 500 ms, 10 gives 100 ms.
     */
    public static int toSpeed(int speed) {
        return 100 + (10 - speed) * 80;
    }

    public static boolean isPlayServices(Context ctx) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS;
    }

    /**
     * The newest last known fix of all enabled providers, or null when none has one.
     */
    public static Location getLastKnownLocation(LocationManager locationManager) {
        Location ret = null;
        for (String provider : locationManager.getProviders(true)) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l != null && (ret == null || l.getTime() > ret.getTime())) {
                ret = l;
            }
        }
        return ret;
    }

    /**
     * Writes the instance info as JSON to files/shared/info.json and returns its content Uri,
     * readable by the mail app through the file provider.
     */
    public static Single<Uri> prepareInfoFile(final Context ctx) {
        return Single.fromCallable(new Callable<Uri>() {
            @Override
            public Uri call() throws Exception {
                File dir = new File(ctx.getFilesDir(), "shared");
                dir.mkdirs();
                File file = new File(dir, "info.json");
                Writer w = new FileWriter(file);
                try {
                    MeteorApplication.getInstance().getInstanceInfo().toJson(w);
                } finally {
                    w.close();
                }
                return FileProvider.getUriForFile(ctx, FILE_PROVIDER_AUTHORITY, file);
            }
        });
    }
}
