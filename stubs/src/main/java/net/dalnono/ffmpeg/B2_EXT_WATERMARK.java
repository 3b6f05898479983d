/*
 * Stand-in for the B2 watermark extension of the maker's decoder library, which cannot be had. A
 * plain holder of the values its getters return; see README.
 */
package net.dalnono.ffmpeg;

import java.io.Serializable;

public class B2_EXT_WATERMARK implements Serializable
{
    private boolean fValid;
    private boolean fVerifyWatermark;
    private boolean fVerified;

    public B2_EXT_WATERMARK() { reset(); }

    public B2_EXT_WATERMARK(B2_EXT_WATERMARK o) { set(o); }

    public void reset()
    {
        fValid = false;
        fVerifyWatermark = false;
        fVerified = false;
    }

    public void set(B2_EXT_WATERMARK o)
    {
        fValid = o.fValid;
        fVerifyWatermark = o.fVerifyWatermark;
        fVerified = o.fVerified;
    }

    public boolean checkIsValid() { return fValid; }
    public boolean getVerifyWatermark() { return fVerifyWatermark; }
    public boolean checkIsVerified() { return fVerified; }
}
