/*
 * Stand-in for com.alok.diskmap.DiskBackedMap, a map kept on disk, which no registry serves.
 * Values are serialized into one data file under the given folder; an index in memory holds the
 * place of each key's record. remove only forgets the record, so its bytes stay on disk until gc
 * copies the live records into a new file. sizeOnDisk is the data file's length.
 */
package com.alok.diskmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DiskBackedMap<K extends Serializable, V extends Serializable>
{
    private final File oDir;
    private File oFile;
    private RandomAccessFile oData;
    /** key -> { offset, length } of its record in the data file */
    private final Map<K, long[]> rghIndex = new HashMap<K, long[]>();

    public DiskBackedMap(String sDir)
    {
        oDir = new File(sDir);
        oDir.mkdirs();
        oFile = new File(oDir, "map.dat");
        oData = open(oFile);
    }

    private static RandomAccessFile open(File oFile)
    {
        try
        {
            return new RandomAccessFile(oFile, "rw");
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot open [" + oFile + "]", e);
        }
    }

    public synchronized V put(K oKey, V oValue)
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(oValue);
            oos.close();
            byte[] rgb = bos.toByteArray();
            long bOffset = oData.length();
            oData.seek(bOffset);
            oData.write(rgb);
            rghIndex.put(oKey, new long[] { bOffset, rgb.length });
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot write to [" + oFile + "]", e);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public synchronized V get(Object oKey)
    {
        long[] rgbPlace = rghIndex.get(oKey);
        if (rgbPlace == null)
            return null;
        try
        {
            byte[] rgb = read(rgbPlace);
            return (V) new ObjectInputStream(new ByteArrayInputStream(rgb)).readObject();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot read from [" + oFile + "]", e);
        }
    }

    private byte[] read(long[] rgbPlace) throws IOException
    {
        byte[] rgb = new byte[(int) rgbPlace[1]];
        oData.seek(rgbPlace[0]);
        oData.readFully(rgb);
        return rgb;
    }

    public synchronized V remove(Object oKey)
    {
        rghIndex.remove(oKey);
        return null;
    }

    public synchronized void clear()
    {
        rghIndex.clear();
        try
        {
            oData.setLength(0);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot clear [" + oFile + "]", e);
        }
    }

    public synchronized long sizeOnDisk()
    {
        return oFile.length();
    }

    /**
     * Copies the live records into a new data file, dropping what remove left behind.
     */
    public synchronized void gc()
    {
        File oNew = new File(oDir, "map.dat.gc");
        try (RandomAccessFile oOut = new RandomAccessFile(oNew, "rw"))
        {
            oOut.setLength(0);
            for (long[] rgbPlace : rghIndex.values())
            {
                byte[] rgb = read(rgbPlace);
                rgbPlace[0] = oOut.getFilePointer();
                oOut.write(rgb);
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot compact [" + oFile + "]", e);
        }
        try { oData.close(); } catch (IOException e) { }
        oFile.delete();
        oNew.renameTo(oFile);
        oData = open(oFile);
    }

    public synchronized void close()
    {
        try { oData.close(); } catch (IOException e) { }
    }
}
