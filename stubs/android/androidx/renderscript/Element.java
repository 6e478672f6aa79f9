package androidx.renderscript;

/**
 * A stand-in for the RenderScript support library's Element (not served by any registry here):
 * only U8_4, four unsigned bytes a pixel, which is what the stand-in blur works on.
 */
public class Element {

    private static final Element U8_4 = new Element();

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return U8_4;
    }
}
