/*
 * Stand-in for the B2 frame header of the maker's decoder library (net.dalnono.ffmpeg), which
 * cannot be had. A plain holder of the values its getters return; see README.
 */
package net.dalnono.ffmpeg;

import java.io.Serializable;

public class B2_HEADER implements Serializable
{
    /** Extension ID of a second-generation VMD window */
    public static final int EXT_VMD2 = 2;

    private boolean fValid;
    private String sName;
    private long bTimestamp;
    private boolean fRecord;
    private int bVmd;

    public B2_HEADER() { reset(); }

    public void reset()
    {
        fValid = false;
        sName = "";
        bTimestamp = 0;
        fRecord = false;
        bVmd = -1;
    }

    public void set(B2_HEADER o)
    {
        fValid = o.fValid;
        sName = o.sName;
        bTimestamp = o.bTimestamp;
        fRecord = o.fRecord;
        bVmd = o.bVmd;
    }

    public boolean checkIsValid() { return fValid; }
    public String getName() { return sName; }
    /** Seconds since the epoch */
    public long getTimestamp() { return bTimestamp; }
    public boolean checkHasRecord() { return fRecord; }
    public int getVmd() { return bVmd; }
}
