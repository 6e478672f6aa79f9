package androidx.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * A stand-in for the RenderScript support library's Allocation (not served by any registry here):
 * a copy of a bitmap's raw pixels, four bytes a pixel as the bitmap stores them (premultiplied).
 * Like the real one, copyTo writes into the bitmap even when it is immutable.
 */
public class Allocation {

    final int width;
    final int height;
    final int stride;
    final byte[] data;

    private Allocation(int width, int height, int stride, byte[] data) {
        this.width = width;
        this.height = height;
        this.stride = stride;
        this.data = data;
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
        ByteBuffer buf = ByteBuffer.allocate(b.getRowBytes() * b.getHeight());
        b.copyPixelsToBuffer(buf);
        return new Allocation(b.getWidth(), b.getHeight(), b.getRowBytes(), buf.array());
    }

    public void copyTo(Bitmap b) {
        b.copyPixelsFromBuffer(ByteBuffer.wrap(data));
    }

    /** Nothing native is held here; the pixel copy goes with the object. */
    public void destroy() {
    }
}
