/*
 * Stand-in for the B2 overlay extension of the maker's decoder library, which cannot be had. A
 * plain holder of the values its getters return; see README.
 */
package net.dalnono.ffmpeg;

import java.io.Serializable;

public class B2_EXT_OVERLAY implements Serializable
{
    private String[] rgsLines;

    public B2_EXT_OVERLAY() { reset(); }

    public void reset() { rgsLines = null; }

    public void set(B2_EXT_OVERLAY o) { rgsLines = (o.rgsLines == null) ? null : o.rgsLines.clone(); }

    public boolean checkIsValid() { return rgsLines != null; }

    public String[] getLinesAr() { return rgsLines; }
}
