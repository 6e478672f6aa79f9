/*
 * Holds a thumbnail as PNG bytes with its date, a nextQ value, an array of future levels and, from
 * the first factory only, a location. Instances are built only through the two static factories;
 * the second parses the levels from a comma-separated string. Only the date can change after
 * creation.
 */
package org.velrolia.meteor;

import java.util.Arrays;
import java.util.Date;

public class MeteorThumb {

    private Date date;
    private long nextQ;
    private int[] futureLevels;
    private byte[] pngImage;
    private Double[] location;

    /**
     * The arrays are stored as passed, so later changes by the caller show through the getters.
     */
    public static MeteorThumb create(byte[] value, int[] futureLevels, Date date, Double[] location)
    {
        MeteorThumb ret = new MeteorThumb();
        ret.date = date;
        ret.futureLevels = futureLevels;
        ret.pngImage = value;
        ret.location = location;
        return ret;
    }

    public static MeteorThumb create(byte[] value, long nextQ, Date date, String futureLevels)
    {
        MeteorThumb ret = new MeteorThumb();
        ret.nextQ = nextQ;
        ret.date = date;
        ret.futureLevels=parseLevels(futureLevels);
        ret.pngImage=value;
        return ret;
    }

    /**
     * Always returns six ints, with -1 where no level was given. Non-numeric entries are skipped
     * without using a slot, so "3, x,5" gives [3,5,-1,-1,-1,-1]; a seventh number throws inside
     * the try and is dropped by the catch.
     */
    public static int[] parseLevels(String futureLevelsValue) {
        int[] futureLevels;
        futureLevels=new int[6];
        Arrays.fill(futureLevels,-1);
        String[] levStrs = null;
        if (futureLevelsValue != null && !futureLevelsValue.isEmpty()) {
            levStrs = futureLevelsValue.split(",");
        }
        int li = 0;
        if (levStrs!=null && levStrs.length>0) {
            for (String lev : levStrs) {
                if (lev != null) {
                    String s = lev.trim();
                    try {
                        int l = Integer.parseInt(s);
                        futureLevels[li++] = l;
                    } catch (Throwable e) {
                        //ignore
                    }
                }
            }
        }
        return futureLevels;
    }

    public Double[] getLocation() {
        return location;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public long getNextQ() {
        return nextQ;
    }

    public int[] getFutureLevels() {
        return futureLevels;
    }

    public byte[] getPngImage() {
        return pngImage;
    }
}
