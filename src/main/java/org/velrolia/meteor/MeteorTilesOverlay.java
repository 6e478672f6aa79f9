/*
 * Tile layer that draws tile bitmaps with filtering and anti-aliasing and can change the colour
 * saturation of the whole layer through a colour matrix filter.
 */
package org.velrolia.meteor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.overlay.TilesOverlay;

public class MeteorTilesOverlay extends TilesOverlay {
    private Float saturation;

    public MeteorTilesOverlay(MapTileProviderBase aTileProvider, Context aContext) {
        super(aTileProvider, aContext);
    }

    @Override
    protected void onTileReadyToDraw(Canvas c, Drawable currentMapTile, Rect tileRect) {
        // Each tile must be a BitmapDrawable; the cast throws otherwise.
        BitmapDrawable bd = (BitmapDrawable) currentMapTile;
        bd.setFilterBitmap(true);
        bd.setAntiAlias(true);

        super.onTileReadyToDraw(c, currentMapTile, tileRect);
    }

    /**
     * Saturation 0 gives grey, 1 the original colours. Null after an earlier value becomes 1,
     * setting an identity filter and storing 1, so the filter is removed only when both values are
     * null.
     */
    public void setMapColorSaturation(Float saturation)
    {
        if (saturation==null && this.saturation!=null)
            saturation=1f;
        if (saturation!=null) {
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(saturation);
            this.setColorFilter(new ColorMatrixColorFilter(cm));
            this.saturation=saturation;
        }
        else {
            this.setColorFilter(null);
            this.saturation=null;
        }
    }
}
