/*
 * Stand-in for the B2 licence-plate extension of the maker's decoder library, which cannot be
 * had. A plain holder of the values its getters return; see README. Points are kept as fractions
 * of the picture, and the getters scale them to the given width or height.
 */
package net.dalnono.ffmpeg;

import java.io.Serializable;

public class B2_EXT_LPR implements Serializable
{
    private boolean fValid;
    /** ROI corners then plate corners P1..P4, as x,y pairs */
    private double[] rgbPoints;
    private int bState;
    private String sLPN;
    private String sLastHitLPN;
    private double bDetectionTime;

    public B2_EXT_LPR() { reset(); }

    public void reset()
    {
        fValid = false;
        rgbPoints = new double[12];
        bState = 0;
        sLPN = "";
        sLastHitLPN = "";
        bDetectionTime = 0;
    }

    public void set(B2_EXT_LPR o)
    {
        fValid = o.fValid;
        rgbPoints = o.rgbPoints.clone();
        bState = o.bState;
        sLPN = o.sLPN;
        sLastHitLPN = o.sLastHitLPN;
        bDetectionTime = o.bDetectionTime;
    }

    public B2_EXT_LPR(B2_EXT_LPR o) { set(o); }

    public boolean checkIsValid() { return fValid; }
    public int getRoiSx(int w) { return (int) (rgbPoints[0] * w); }
    public int getRoiSy(int h) { return (int) (rgbPoints[1] * h); }
    public int getRoiEx(int w) { return (int) (rgbPoints[2] * w); }
    public int getRoiEy(int h) { return (int) (rgbPoints[3] * h); }
    public int getP1x(int w) { return (int) (rgbPoints[4] * w); }
    public int getP1y(int h) { return (int) (rgbPoints[5] * h); }
    public int getP2x(int w) { return (int) (rgbPoints[6] * w); }
    public int getP2y(int h) { return (int) (rgbPoints[7] * h); }
    public int getP3x(int w) { return (int) (rgbPoints[8] * w); }
    public int getP3y(int h) { return (int) (rgbPoints[9] * h); }
    public int getP4x(int w) { return (int) (rgbPoints[10] * w); }
    public int getP4y(int h) { return (int) (rgbPoints[11] * h); }
    public int getState() { return bState; }
    public String getLPN() { return sLPN; }
    public String getLastHitLPN() { return sLastHitLPN; }
    public double getDetectionTime() { return bDetectionTime; }
}
