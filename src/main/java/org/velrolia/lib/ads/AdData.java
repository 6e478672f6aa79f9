package org.velrolia.lib.ads;

import android.graphics.Color;

import java.util.Map;

public class AdData {

    public static enum Type {
        HTML,
        IMAGE, // regular image
        DIALOG1, // dialog - no body, only message & 2 buttons
        DIALOG2,
        STARS,
        VIDEO
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * Prevent back button in viewing. Used for mandatory messages.
     */
    private boolean preventBackButton;

    public boolean isPreventBackButton() {
        return preventBackButton;
    }

    public void setPreventBackButton(boolean preventBackButton) {
        this.preventBackButton = preventBackButton;
    }

    /*
        Parameters from loaded messages
     */
    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    /**
     * Type of a loaded message - actually the main display mode
     */
    private Type type;


    public 	Map<String, String> params;

    public void setType(Type type) {
        this.type = type;
    }

    public Type getType() {
        return this.type;
    }

    /**
     * Returns def when the key is missing or the value is not a number; params must be non-null.
     */
    public float getFloatParam(String key, float def) {
    	String strVal = getParams().get(key);
    	if (strVal == null) {
    		return def;
    	}
    	try {
    		return Float.parseFloat(strVal);
    	} catch (Exception e) {
    		return def;
    	}
    }

    /**
     * Color.parseColor takes "#RRGGBB", "#AARRGGBB" or a color name; anything else, or a missing
     * key, yields def.
     */
    public int getColorParam(String key, int def) {
    	String strVal = getParams().get(key);
    	if (strVal == null) {
    		return def;
    	}
    	try {
    		return Color.parseColor(strVal); 
    	} catch (Exception e) {
    		return def;
    	}
    }
}
