/*
 * Stand-in for the B2 POS extension of the maker's decoder library, which cannot be had: the
 * receipt lines of one POS terminal. A plain holder of the values its getters return; see README.
 */
package net.dalnono.ffmpeg;

import java.io.Serializable;
import java.util.ArrayList;

public class B2_EXT_POS implements Serializable
{
    private int bPos;
    private String sName;
    private ArrayList<String> rgsLines;

    public B2_EXT_POS(int bPos, String sName, ArrayList<String> rgsLines)
    {
        this.bPos = bPos;
        this.sName = sName;
        this.rgsLines = new ArrayList<String>(rgsLines);
    }

    public B2_EXT_POS(B2_EXT_POS o) { this(o.bPos, o.sName, o.rgsLines); }

    public int getPos() { return bPos; }
    public String getName() { return sName; }
    public ArrayList<String> getLines() { return rgsLines; }
}
