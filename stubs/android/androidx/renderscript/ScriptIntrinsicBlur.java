package androidx.renderscript;

/**
 * A stand-in for the RenderScript support library's blur intrinsic (not served by any registry
 * here): a separable Gaussian blur in plain Java over the four byte channels of each pixel, with
 * the real one's kernel (sigma 0.4 * radius + 0.6, edges clamped).
 */
public class ScriptIntrinsicBlur {

    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void setInput(Allocation ain) {
        input = ain;
    }

    /** Drops the input; nothing native is held here. */
    public void destroy() {
        input = null;
    }

    public void forEach(Allocation aout) {
        int w = input.width;
        int h = input.height;
        int r = (int) Math.ceil(radius);
        double sigma = 0.4 * radius + 0.6;
        float[] k = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            k[i + r] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += k[i + r];
        }
        for (int i = 0; i < k.length; i++) {
            k[i] /= sum;
        }
        float[] tmp = new float[w * h * 4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                for (int c = 0; c < 4; c++) {
                    float v = 0;
                    for (int i = -r; i <= r; i++) {
                        int xx = Math.min(w - 1, Math.max(0, x + i));
                        v += k[i + r] * (input.data[y * input.stride + xx * 4 + c] & 0xFF);
                    }
                    tmp[(y * w + x) * 4 + c] = v;
                }
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                for (int c = 0; c < 4; c++) {
                    float v = 0;
                    for (int i = -r; i <= r; i++) {
                        int yy = Math.min(h - 1, Math.max(0, y + i));
                        v += k[i + r] * tmp[(yy * w + x) * 4 + c];
                    }
                    aout.data[y * aout.stride + x * 4 + c] = (byte) Math.min(255, Math.round(v));
                }
            }
        }
    }
}
