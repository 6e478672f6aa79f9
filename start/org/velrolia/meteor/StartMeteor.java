package org.velrolia.meteor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.velrolia.stubs.StubServers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the app's host here. Starts the stand-in servers, the real
 * MeteorApplication and launcher activity Meteor, and a home-screen widget, and writes what they
 * show to target/screens/. Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class StartMeteor {
    private static final File SCREENS = new File("target/screens");

    @Test
    public void start() throws Exception {
        StubServers.ensureStarted();
        try {
            SCREENS.mkdirs();
            startMeteor();
        } finally {
            StubServers.stop();
        }
    }

    private void startMeteor() throws Exception {
        Meteor meteor = Robolectric.buildActivity(Meteor.class).setup().get();
        MeteorApplication app = MeteorApplication.getInstance();
        View screen = meteor.getWindow().getDecorView();
        // Tiles are asked for while the map draws, so draw until the frames and tiles have come.
        int[] tiles = {-1, 0};
        waitFor(() -> {
            draw(screen);
            tiles[0] = tiles[1];
            tiles[1] = meteor.myMapView.getTileProvider().getTileCache().getSize();
            return !app.isLoading() && loaded(app) > 0 && tiles[1] > 0 && tiles[0] == tiles[1];
        });
        save(draw(screen), "meteor.png");
        System.out.println("Meteor: " + loaded(app) + " frames loaded, " + tiles[1] + " map tiles, clock "
                + meteor.<android.widget.TextView>findViewById(R.id.time).getText());
        for (MeteorImage mi : app.getImages()) {
            System.out.println("  past frame " + mi);
        }
        for (MeteorImage mi : app.getFutures()) {
            System.out.println("  future frame " + mi);
        }
    }

    private static int loaded(MeteorApplication app) {
        int n = 0;
        for (MeteorImage mi : app.getImages()) {
            if (mi != null && mi.getState() == MeteorImage.State.SUCCESS) n++;
        }
        return n;
    }

    /** Runs the main looper's due tasks until done holds, for a minute at most. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(500);
        }
        System.out.println("Gave up waiting after a minute");
    }

    private static Bitmap draw(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private static void save(Bitmap b, String name) throws Exception {
        File f = new File(SCREENS, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + f + " (" + b.getWidth() + " x " + b.getHeight() + ")");
    }
}
