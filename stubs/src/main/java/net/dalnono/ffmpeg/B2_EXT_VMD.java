/*
 * Stand-in for the B2 motion-window extension of the maker's decoder library, which cannot be
 * had. A plain holder of the values its getters return; see README. The window is kept as
 * fractions of the picture, and the getters scale them to the given width or height.
 */
package net.dalnono.ffmpeg;

import java.io.Serializable;

public class B2_EXT_VMD implements Serializable
{
    private int bExtID;
    private int bWindowID;
    private double bSx, bSy, bEx, bEy;
    private int bMotionLevel;
    private boolean fTrigger0;

    public B2_EXT_VMD(B2_EXT_VMD o)
    {
        bExtID = o.bExtID;
        bWindowID = o.bWindowID;
        bSx = o.bSx;
        bSy = o.bSy;
        bEx = o.bEx;
        bEy = o.bEy;
        bMotionLevel = o.bMotionLevel;
        fTrigger0 = o.fTrigger0;
    }

    public int getExtID() { return bExtID; }
    public int getWindowID() { return bWindowID; }
    public int getSx(int w) { return (int) (bSx * w); }
    public int getSy(int h) { return (int) (bSy * h); }
    public int getEx(int w) { return (int) (bEx * w); }
    public int getWidth(int w) { return getEx(w) - getSx(w); }
    public int getHeight(int h) { return (int) (bEy * h) - getSy(h); }
    /** Hundredths of a percent */
    public int getMotionLevel() { return bMotionLevel; }
    public boolean isTrigger0() { return fTrigger0; }
}
