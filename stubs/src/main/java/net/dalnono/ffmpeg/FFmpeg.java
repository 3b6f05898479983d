/*
 * Stand-in for the maker's decoder library (net.dalnono.ffmpeg.FFmpeg), which cannot be had. It
 * hands the decoding of rtsp: and file: streams on to the served JavaCV (FFmpegFrameGrabber).
 *
 * Plain members: the getB2* getters answer null, since a stock stream carries none of the
 * maker's B2 metadata; the fisheye calls (setFilterType, prepareToMoveEPTZ, positionEPTZ,
 * moveEPTZ) keep their values and change no picture; the raw-packet decoder (createAviDecoder,
 * decodeRawVideoFrame, getDecodedRawAudioFrame, enableAudio, closeAviDecoder,
 * getNumberOfFullFramesNeeded), which only ParserAVI reaches, answers that no decoder is open.
 */
package net.dalnono.ffmpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ShortBuffer;
import java.util.logging.Logger;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;

public class FFmpeg
{
    public enum TYPE { VIDEO, AUDIO, OTHER };

    /** 1 when JavaCV's FFmpeg loads, else 0 */
    public static int HAS_LIBRARY = 0;

    static
    {
        try
        {
            FFmpegFrameGrabber.tryLoad();
            HAS_LIBRARY = 1;
        }
        catch (Throwable t)
        {
            Logger.getLogger(FFmpeg.class.getName()).warning("FFmpeg library not loaded: " + t);
        }
    }

    private FFmpegFrameGrabber oGrabber = null;
    private Frame oFrame = null;
    private TYPE bType = TYPE.OTHER;

    /** A file is read at the pace of its timestamps, as a camera sends it: wall and stream start */
    private boolean fPace = false;
    private long bPaceMs = -1;
    private long bPaceTs = 0;

    /** Fisheye settings, kept only */
    private String sFilterType = "";
    private String sFilterQual = "";
    private double[] rgbEPTZ = new double[4];

    /**
     * Opens the URL. A URL that cannot be opened throws an IOException starting with "MPENGINE".
     */
    public boolean connect(String sURL) throws IOException
    {
        disconnect();
        FFmpegFrameGrabber oNew = new FFmpegFrameGrabber(sURL);
        oNew.setSampleMode(FrameGrabber.SampleMode.SHORT);
        if (sURL.startsWith("rtsp://"))
            oNew.setOption("rtsp_transport", "tcp");
        try
        {
            oNew.start();
        }
        catch (Exception e)
        {
            try { oNew.release(); } catch (Exception ie) { }
            throw new IOException("MPENGINE ERROR AV_OPEN_INPUT " + e.getMessage(), e);
        }
        oGrabber = oNew;
        fPace = sURL.startsWith("file:");
        bPaceMs = -1;
        return true;
    }

    public void disconnect()
    {
        if (oGrabber == null)
            return;
        try { oGrabber.release(); } catch (Exception e) { }
        oGrabber = null;
        oFrame = null;
    }

    /**
     * Reads the next frame. False at the end of the stream or on failure.
     */
    public boolean capture()
    {
        try
        {
            oFrame = (oGrabber == null) ? null : oGrabber.grab();
        }
        catch (Exception e)
        {
            oFrame = null;
        }
        if (oFrame == null)
            return false;
        if (fPace)
            pace();
        if (oFrame.image != null)
            bType = TYPE.VIDEO;
        else if (oFrame.samples != null)
            bType = TYPE.AUDIO;
        else
            bType = TYPE.OTHER;
        return true;
    }

    /** Waits until the current frame is due, counted from the first frame since connect or seek */
    private void pace()
    {
        if (bPaceMs < 0)
        {
            bPaceMs = System.currentTimeMillis();
            bPaceTs = oFrame.timestamp;
        }
        long bWait = bPaceMs + (oFrame.timestamp - bPaceTs) / 1000 - System.currentTimeMillis();
        if (bWait > 0)
        {
            try { Thread.sleep(bWait); } catch (InterruptedException e) { }
        }
    }

    public TYPE getType()
    {
        return bType;
    }

    /**
     * The current video frame as a new image, null when it is not a video frame
     */
    public BufferedImage getImage()
    {
        if (oFrame == null || oFrame.image == null)
            return null;
        return new Java2DFrameConverter().getBufferedImage(oFrame);
    }

    /**
     * The current audio frame as 16-bit signed little-endian interleaved PCM
     */
    public byte[] encodeAudioFrameAsPCM()
    {
        if (oFrame == null || oFrame.samples == null)
            return null;
        ShortBuffer buf = (ShortBuffer) oFrame.samples[0];
        buf.rewind();
        byte[] rgb = new byte[buf.remaining() * 2];
        for (int ix = 0; ix < rgb.length; ix += 2)
        {
            short b = buf.get();
            rgb[ix] = (byte) b;
            rgb[ix + 1] = (byte) (b >> 8);
        }
        return rgb;
    }

    /** Time of the current frame in seconds */
    public double getPts()
    {
        return (oFrame == null) ? 0 : oFrame.timestamp / 1000000.0;
    }

    /** 1-based number of the current video frame */
    public int getFrameCount()
    {
        return (int) Math.round(getPts() * getVideoRate()) + 1;
    }

    public int getWidth() { return oGrabber.getImageWidth(); }
    public int getHeight() { return oGrabber.getImageHeight(); }
    public int getFrameTotal() { return oGrabber.getLengthInVideoFrames(); }

    /** Seconds per video frame */
    public double getTimebase()
    {
        return 1.0 / getVideoRate();
    }

    private double getVideoRate()
    {
        double bRate = (oGrabber == null) ? 0 : oGrabber.getFrameRate();
        return (bRate > 0) ? bRate : 25.0;
    }

    public int getSampleRate() { return oGrabber.getSampleRate(); }
    public int getSampleSizeInBits() { return 16; }
    public int getChannels() { return oGrabber.getAudioChannels(); }
    public int getFrameSize() { return 2 * oGrabber.getAudioChannels(); }
    public int getFrameRate() { return oGrabber.getSampleRate(); }
    public long getFrameLength() { return -1; }

    /**
     * Seeks the open stream: "pos" percent of its length, "amt" seconds from bPts, "step" frames
     * from bPts, "frame" a 1-based frame number, "time" seconds.
     */
    public void seek(String sType, int bAmount, double bPts)
    {
        if (oGrabber == null)
            return;
        double bTime;
        if ("pos".equals(sType))
            bTime = oGrabber.getLengthInTime() / 1000000.0 * bAmount / 100.0;
        else if ("amt".equals(sType))
            bTime = bPts + bAmount;
        else if ("step".equals(sType))
            bTime = bPts + bAmount * getTimebase();
        else if ("frame".equals(sType))
            bTime = (bAmount - 1) * getTimebase();
        else if ("time".equals(sType))
            bTime = bAmount;
        else
            return;
        try
        {
            oGrabber.setTimestamp((long) (Math.max(0, bTime) * 1000000.0), true);
            bPaceMs = -1;
        }
        catch (Exception e)
        {
            Logger.getLogger(FFmpeg.class.getName()).info("Seek failed: " + e.getMessage());
        }
    }

    /** The grabber flushes its decoder itself on a seek */
    public void flushBuffers() { }

    public B2_HEADER getB2header() { return null; }
    public B2_EXT_OVERLAY getB2ExtOverlay() { return null; }
    public B2_EXT_DRIVE getB2ExtDrive() { return null; }
    public B2_EXT_POS[] getB2ExtPos() { return null; }
    public B2_EXT_VMD[] getB2ExtVmd() { return null; }
    public B2_EXT_LPR getB2ExtLpr() { return null; }
    public B2_EXT_WATERMARK getB2ExtWatermark() { return null; }

    public void setFilterType(String sType, String sQual)
    {
        sFilterType = sType;
        sFilterQual = sQual;
    }

    public void prepareToMoveEPTZ() { }

    public void positionEPTZ(double pan, double tilt, double rotate, double zoom)
    {
        rgbEPTZ = new double[] { pan, tilt, rotate, zoom };
    }

    public void moveEPTZ(double deltaPan, double deltaTilt, double deltaRotate, double deltaZoom)
    {
        rgbEPTZ[0] += deltaPan;
        rgbEPTZ[1] += deltaTilt;
        rgbEPTZ[2] += deltaRotate;
        rgbEPTZ[3] += deltaZoom;
    }

    public boolean createAviDecoder(byte[] rgb) { return false; }
    public int decodeRawVideoFrame(byte[] rgb) { return 0; }
    public byte[] getDecodedRawAudioFrame(byte[] rgb) { return null; }
    public void enableAudio() { }
    public void closeAviDecoder() { }
    public int getNumberOfFullFramesNeeded() { return 0; }
}
