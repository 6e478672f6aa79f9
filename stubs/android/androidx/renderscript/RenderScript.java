package androidx.renderscript;

import android.content.Context;

/**
 * A stand-in for the RenderScript support library, which came with the SDK build tools and no
 * registry here serves. Everything runs in plain Java on the calling thread; this context holds
 * nothing. Only the members RadarOverlay2 calls.
 */
public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context ctx) {
        return new RenderScript();
    }
}
