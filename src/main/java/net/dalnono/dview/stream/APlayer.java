/*
 * Plays a stream's audio on a Java Sound line from a thread running run(), pulling StreamFrame
 * objects from the audio Buffer and writing their PCM to a SourceDataLine. Each round of the outer
 * loop waits for a first frame and for the Parser's AudioFormat, opens a line with master gain,
 * then writes frames until stop(), setAudioPlay(false) or a URL change ends it. Frames are handled
 * by type: XUG bytes go straight to the line, raw frames are decoded by the shared FFmpeg under
 * oLockFfm, and other frames are decoded through AudioSystem from a circular byte buffer.
 * getAudioClock reads the clock that the loop keeps with updateAudioClock.
 */
package net.dalnono.dview.stream;

import com.Ostermiller.util.CircularByteBuffer;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

class APlayer implements Runnable
{
    private Logger oLogger;
    private volatile boolean fRunning = false;
    private volatile boolean fPaused = false;
    private Parser oParser;
    private Buffer bufAudio;
    private AudioFormat oFormat;
    /**
     * Presentation time, in seconds, of the end of the chunk last given to updateAudioClock.
     */
    private double bAudioClock;
    private int bBufSize, bBufOffset;
    private FloatControl oVolume;
    /**
     * Volume on a 0 to 10 scale; -1 means never set, and run then starts at 8.
     */
    private float bVolume;
    private boolean fAudioPlay;
    /**
     * Set by setURL and cleared by run once the new source delivers its first frame; while set it
     * ends the inner playback loop.
     */
    private boolean fSwitchUrl;
    private String sURL;
    private Object oLockFfm;
    
    public APlayer(Parser oParser, Buffer bufAudio, Object oLockFfm)
    {
        sURL = "";
        this.oParser = oParser;
        this.bufAudio = bufAudio;
        this.oLockFfm = oLockFfm;
        oLogger = Logger.getLogger(getClass().getName());
        oFormat = null;
        
        bAudioClock = 0;
        bBufSize = 0;
        bBufOffset = 0;
        oVolume = null;
        bVolume = -1;
        fAudioPlay = false;
        fSwitchUrl = false;
    }
    
    public boolean isRunning()
        { return fRunning; }
    /**
     * Resuming zeroes the clock until the next updateAudioClock call sets it again.
     */
    public void pause(boolean fPaused)
    {
        this.fPaused = fPaused;
        if(!fPaused)
            bAudioClock = 0;
    }
    public boolean isPaused() { return fPaused; }
    /**
     * Maps the 0 to 10 volume linearly onto the gain range: with a range of -80 to 6 dB, volume 8
     * gives 86*8/10-80 = -11.2 dB. Before a line exists it only stores the value, which run
     * applies on opening the line.
     */
    public void setVolume(float bVolume)
    {
        this.bVolume = bVolume;
        if(null == oVolume)
            return;
        
        try
        {
            oVolume.setValue(((oVolume.getMaximum()-oVolume.getMinimum())*bVolume/10f)+oVolume.getMinimum());
        }
        catch(IllegalArgumentException iae)
            { /* May get thrown by Java */ }
    }
    
    /**
     * Inverse of setVolume; -1 until a line has supplied a gain control.
     */
    public float getVolume()
    {
        if(null == oVolume)
            return -1;
        
        return ((oVolume.getValue()-oVolume.getMinimum())/(oVolume.getMaximum()-oVolume.getMinimum()))*10;
    }
    
    /**
     * Subtracts the playing time of the current chunk's unwritten bytes, at 2 bytes per sample: at
     * 44100 Hz stereo 176400 bytes make a second, so 17640 unwritten bytes move the clock back 0.1
     * s.
     */
    public double getAudioClock()
    {
        if(!fAudioPlay || null==oFormat)
            return -1;
        
        double bPts = bAudioClock;
        int bBufSizeLeft = bBufSize-bBufOffset;
        int bBytesPerSec = (int) (oFormat.getSampleRate()*oFormat.getChannels()*2f);
        bPts -= (double)bBufSizeLeft/(double)bBytesPerSec;
        return bPts;
    }
    
    public void setAudioPlay(boolean fAudioPlay)
    {
        this.fAudioPlay = fAudioPlay;
    }
    
    /**
     * Only a different URL raises the switch, so repeating the current URL leaves playback
     * running.
     */
    public void setURL(String sURL)
    {
        if(this.sURL.equals(sURL))
            return;
        
        this.sURL = sURL;
        fSwitchUrl = true;
    }
    
    public void run()
    {
        StreamFrame oFrame = null;
        SourceDataLine oLine = null;
        
        byte bPCMBuff[];
        oFormat = null;
        AudioInputStream in = null;
        AudioInputStream din = null;
        
        byte[] buffer = null;
        CircularByteBuffer cbb = new CircularByteBuffer(CircularByteBuffer.INFINITE_SIZE);
        OutputStream output = cbb.getOutputStream();
        InputStream input = cbb.getInputStream();
        
        // Number of compressed frames that are only queued before decoding starts in the last
        // branch.
        int bCount = 3;
        double bPts = 0;
        int bSize = 0;
        
        int bBufferStep = 40;
        // Frames that must be queued before playback resumes after an underrun; it grows with each
        // underrun by the current step.
        int bBufferLimit = 0;
        
        fRunning = true;
        
        while(fRunning)
        {
            oFormat = null;
            
            while(fRunning && null==(oFrame=getFrame(1)))
                { }
            
            fSwitchUrl = false;
            
            while(fRunning && null==oFormat)
                { oFormat = oParser.getFormat(); }
            
            if(!fRunning)
                break;
            
            DataLine.Info oInfo;
            
            try
            {
                // With a known frame length the line's buffer holds that many frames of oFormat;
                // otherwise the line picks its size.
                if(oParser.getFrameLength() > 0)
                    oInfo = new DataLine.Info(SourceDataLine.class, oFormat, (int)oParser.getFrameLength()*oFormat.getFrameSize());
                else
                    oInfo = new DataLine.Info(SourceDataLine.class, oFormat);
                
                oLine = (SourceDataLine) AudioSystem.getLine(oInfo);
                oLine.open(oFormat);
                // getControl throws IllegalArgumentException when the line has no master gain,
                // which sends this round to the catch below.
                oVolume = (FloatControl) oLine.getControl(FloatControl.Type.MASTER_GAIN);
                if(bVolume < 0)
                    bVolume = 8f;
                setVolume(bVolume);
                oLine.start();
                
                oLogger.fine("Playing Audio");
                // Other frame types drop what was queued before the line opened; raw and decoded
                // frames keep it.
                if(oFrame.getType() != StreamFrame.TYPE_RAW_FRAME
                    && oFrame.getType() != StreamFrame.TYPE_AUDIO_FFMPEG)
                    bufAudio.clear();
            }
            catch(Exception e)
            {
                oLogger.log(Level.WARNING, "Audio output line is not available", e);
                // A line that opened but has no gain control is closed before the next one opens.
                if(null != oLine)
                    oLine.close();
                
                try { Thread.sleep(1000); } catch(InterruptedException ie) { }
                continue;
            }
            
            while(fRunning && fAudioPlay && !fSwitchUrl)
            {
                oLogger.fine("Found type-[audio] pts-["+oFrame.getPts()+"] size-["+oFrame.getSize()+"]");
                try
                {
                    if(oFrame.getType() == StreamFrame.TYPE_AUDIO_XUG)
                    {
                        // An empty buffer with a line whose free space equals its whole buffer
                        // means everything has played. The limit then grows by 2, capped at 100:
                        // from 0, the third underrun waits for 6 frames.
                        if(bufAudio.getBufferCount() <= 0
                            && oLine.available() == oLine.getBufferSize())
                        {
                            bBufferStep = 2;
                            bBufferLimit += bBufferStep;
                            if(bBufferLimit > 100)
                                bBufferLimit = 100;

                            oLogger.finer("Audio buffering frame count-["+bBufferLimit+"]");
                            while(fRunning && fAudioPlay && bufAudio.getBufferCount()<bBufferLimit)
                                try { Thread.sleep(100); } catch(InterruptedException e) { }
                            oLogger.finer("Audio buffering finished");
                        }
                        
                        bBufSize = oFrame.getSize();
                        bBufOffset = 0;
                        // write may take fewer bytes than asked, so it repeats until the frame is
                        // on the line; getAudioClock reads bBufOffset meanwhile.
                        while(bBufOffset < bBufSize)
                            bBufOffset += oLine.write(oFrame.bytes, bBufOffset, bBufSize-bBufOffset);

                        // bPts and bSize still hold the previous frame's values, set at the bottom
                        // of the loop.
                        updateAudioClock(bPts, bSize);
                    }
                    else if(oFrame.getType() == StreamFrame.TYPE_RAW_FRAME
                        || oFrame.getType() == StreamFrame.TYPE_AUDIO_FFMPEG)
                    {
                        // Raw and decoded frames: the buffering limit grows one frame at a time
                        bBufferStep = 1;
                        // Here the wait uses the current limit and only then raises it by one, so
                        // an underrun with the limit at 0 does not wait.
                        if(bufAudio.getBufferCount() <= 0
                            && oLine.available() == oLine.getBufferSize())
                        {
                            while(fRunning && bufAudio.getBufferCount()<bBufferLimit)
                                try { Thread.sleep(100); } catch(InterruptedException e) { }

                            bBufferLimit += bBufferStep;
                        }

                        if(oFrame.getType() == StreamFrame.TYPE_RAW_FRAME)
                        {
                            synchronized(oLockFfm)
                                { bPCMBuff = bufAudio.getFfm().getDecodedRawAudioFrame(oFrame.bytes); }
                        }
                        else
                            bPCMBuff = oFrame.bytes;

                        bBufSize = bPCMBuff.length;
                        // This branch stamps the clock with the frame's own pts and decoded
                        // length, before writing.
                        updateAudioClock(oFrame.getPts(), bBufSize);
                        
                        bBufOffset = 0;
                        while(bBufOffset < bBufSize)
                            bBufOffset += oLine.write(bPCMBuff, bBufOffset, bBufSize-bBufOffset);

                        // Outside PlaybackBufferMemory, once decoded frames reach the limit, the
                        // limit drops to 1 and queued frames are discarded until one remains, so
                        // playback jumps to the newest audio.
                        if(bufAudio.getClass() != PlaybackBufferMemory.class
                            && oFrame.getType() == StreamFrame.TYPE_AUDIO_FFMPEG
                            && bufAudio.getBufferCount() >= bBufferLimit)
                        {
                            bBufferLimit = 1;
                            while(bufAudio.getBufferCount() > 1)
                                getFrame(0);
                        }
                    }
                    else
                    {
                        if(bufAudio.getBufferCount() <= 0
                            && oLine.available() == oLine.getBufferSize())
                        {
                            // The limit is raised before waiting, by the step last used, which
                            // starts at 40.
                            bBufferLimit += bBufferStep;
                            while(fRunning && bufAudio.getBufferCount()<bBufferLimit)
                                try { Thread.sleep(100); } catch(InterruptedException e) { }
                        }

                        output.write(oFrame.bytes);

                        // The first three frames are only queued; from the fourth on, each frame
                        // triggers one read of decoded audio.
                        if(bCount == 0)
                        {
                            if(null == in)
                            {
                                // This will be done only once
                                in = AudioSystem.getAudioInputStream(input);
                                // AudioSystem detects the encoding from the queued bytes, and din
                                // converts it to oFormat for the line.
                                din = AudioSystem.getAudioInputStream(oFormat, in);

                                // One second of PCM: at 44100 Hz with 4-byte frames, 176400 bytes.
                                int bufferSize = (int)oFormat.getSampleRate() * oFormat.getFrameSize();
                                buffer = new byte[bufferSize];
                            }

                            updateAudioClock(bPts, bSize);

                            bBufSize = din.read(buffer);

                            if(bBufSize != 0)
                            {
                                bBufOffset = 0;
                                while(bBufOffset < bBufSize)
                                    bBufOffset += oLine.write(buffer, bBufOffset, bBufSize-bBufOffset);
                            }
                        }
                        else
                            bCount--;
                    }
                    
                    bPts = oFrame.getPts();
                    bSize = oFrame.getSize();
                }
                catch(Exception e)
                    { oLogger.log(Level.WARNING, "IO problems", e); }
                
                // A paused thread holds its current frame; stop() clears the pause so this wait
                // ends.
                while(fRunning && fPaused)
                    try { Thread.sleep(100); } catch(InterruptedException e) { }
            
                while(fRunning && fAudioPlay && null==(oFrame=getFrame(1)) && !fSwitchUrl)
                    { }
            }
            
            // drain lets queued audio finish before the line is closed.
            oLine.drain();
            oLine.stop();
            oLine.close();
            
            try
            {
                if(in != null)
                {
                    din.close();
                    in.close();
                }
                input.close();
                output.close();
            }
            catch(Exception e) {}
            
            // The next source starts on a new circular buffer, detected again after three rounds.
            in = null;
            din = null;
            cbb = new CircularByteBuffer(CircularByteBuffer.INFINITE_SIZE);
            output = cbb.getOutputStream();
            input = cbb.getInputStream();
            bCount = 3;
        }
        
        fRunning = false;
    }
    
    /**
     * Clears the pause too, so a paused thread can leave run.
     */
    public void stop()
    {
        fRunning = false;
        fPaused = false;
    }
    
    /**
     * Sets the clock to a chunk's end time, its pts plus its length over the byte rate: pts 10.0
     * with 4410 bytes at 44100 Hz stereo gives 10.0+4410/176400 = 10.025.
     */
    private void updateAudioClock(double bPts, int bSize)
    {
        bAudioClock = bPts;
        bAudioClock += (double)bSize/(double)(2*oFormat.getChannels()*oFormat.getSampleRate());
    }
    
    /**
     * Timeout units follow the Buffer: LiveBuffer takes seconds, and 0 returns at once.
     */
    private StreamFrame getFrame(int bTimeout)
        { return bufAudio.getNext(bTimeout); }
}
