/*
 * Stand-in for the B2 drive-time extension of the maker's decoder library, which cannot be had.
 * A plain holder of the values its getters return; see README.
 */
package net.dalnono.ffmpeg;

import java.io.Serializable;

public class B2_EXT_DRIVE implements Serializable
{
    private String sTime;

    public B2_EXT_DRIVE() { reset(); }

    public void reset() { sTime = null; }

    public void set(B2_EXT_DRIVE o) { sTime = o.sTime; }

    public boolean checkIsValid() { return sTime != null; }

    public String getTime() { return sTime; }
}
