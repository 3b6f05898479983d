/*
 * Parses an AVI stream whose first packet, flagged by the avi-preload stream header, carries the
 * data for an FFmpeg AVI decoder. processStreamHeaders builds that decoder once per connection and
 * gives it to the video Buffer, and to the audio Buffer when the format is mp3. processFrame then
 * reads each packet's headers and queues video and audio frames, retrying until accepted, and ends
 * the stream on a text/plain packet or a caching reset. disconnect clears the preload state so the
 * next connection builds a new decoder.
 */
package net.dalnono.dview.stream;

import java.io.IOException;

import net.dalnono.ffmpeg.FFmpeg;

class ParserAVI extends Parser
{
    private FFmpeg oAviFfm;
    private boolean fAviHeaderProcessed;
    private int bPacketCount;
    private int bPacketsExpected;
    private boolean fIsProcessingFile;
    private boolean fIsCachingFile;
    private boolean fResetCache;
    
    public ParserAVI(String sUserAgent, Buffer bVideo, Buffer bAudio, Object oLockFfm)
    {
        super(sUserAgent, bVideo, bAudio, oLockFfm);
        oAviFfm = null;
        fAviHeaderProcessed = false;
        bPacketCount = 0;
        bPacketsExpected = 0;
        fIsProcessingFile = false;
        fIsCachingFile = false;
        fResetCache = false;
        fVerifyWatermark = true;
    }

    /**
     * After the preload the open connection is kept instead of reconnecting.
     */
    protected boolean connect()
        throws IOException
    {
        if(fAviHeaderProcessed)
            return true;
        else
            return super.connect();
    }
    
    public void setProcessingFlag(boolean fl)
        { fIsProcessingFile = fl; }
    
    /**
     * Turning caching off while it was on requests a reset, which the next processFrame call acts
     * on.
     */
    public void setCachingFlag(boolean fl)
    {
        if(fIsCachingFile && !fl)
            fResetCache = true;
        fIsCachingFile = fl;
    }
    
    public boolean isProcessingFile()
        { return fIsProcessingFile; }
    
    public boolean isCaching()
        { return fIsCachingFile; }
    
    protected boolean processStreamHeaders()
    {
        String sPreloadExists = null;
        String sContentType = null;
        String sHasAudio = null;
        StreamFrame oFrame;
        int bContentLength = 0;
        
        if(false == super.processStreamHeaders())
            return false;
        
        fIsProcessingFile = true;
        fResetCache = false;
        
        sPreloadExists = hStreamHeaders.get("avi-preload");
        bPacketsExpected = Integer.parseInt(hStreamHeaders.get("frame-total"));
        
        // The preload is handled once per connection, and the frame counters restart with it.
        if(!fAviHeaderProcessed && sPreloadExists != null
            && sPreloadExists.equals("yes"))
        {
            fAviHeaderProcessed = true;
            oAviFfm = new FFmpeg();
            bFrameCountInternal = 0;
            bFrameCount = 0;
            bAudioFrameCount = 0;
            oLogger.info("- preload packet found");
            try
            {
                readFrameHeaders();
                sContentType = hFrameHeaders.get("content-type");
                // Any type other than application/octet fails the header pass.
                if(!sContentType.equals("application/octet"))
                {
                    oLogger.info("AJN error: packet should be application/octet but is "+sContentType+" instead");
                    return false;
                }
                
                bContentLength = Integer.parseInt(hFrameHeaders.get("content-length"));

                oFrame = readFrame(sContentType, bContentLength);
                // The decoder is built from the preload's bytes; false from createAviDecoder fails
                // the header pass.
                if(oAviFfm.createAviDecoder(oFrame.bytes))
                {
                    try { Thread.sleep(100); } catch(Exception e) { }
                    bufVideo.setFfm(oAviFfm);
                    
                    sHasAudio = hStreamHeaders.get("format");
                    // Only an mp3 format enables audio decoding and hands the audio Buffer the
                    // decoder.
                    if(sHasAudio != null && sHasAudio.equals("mp3"))
                    {
                        oAviFfm.enableAudio();
                        bufAudio.setFfm(oAviFfm);
                        fHasAudio = true;
                    }
                }
                else
                {
                    oLogger.info("AJN - createAviDecoder() failed - ret 0");
                    return false;
                }
            }
            catch(Exception e) { return false; }
        }
        
        return true;
    }
    
    protected void disconnect()
    {
        if(fAviHeaderProcessed)
        {
            fAviHeaderProcessed = false;
            oAviFfm = null;
        }
        super.disconnect();
    }
    
    protected boolean processFrame()
        throws IOException
    {
        String sFrameType = null, sContentType = null, sIsIFrame = null;
        int bContentLength = 0;
        double bPts = 0.0;
        StreamFrame oFrame;
        
        if(!fAviHeaderProcessed)
            return super.processFrame();
        
        // A pending cache reset ends the file at once: flags cleared, video sentinel set, false
        // returned.
        if(fResetCache)
        {
            fIsProcessingFile = false;
            fIsCachingFile = false;
            bufVideo.setSentinal();
            fResetCache = false;
            return false;
        }
        
        if(0L == bDownloadStartTime)
            bDownloadStartTime = System.currentTimeMillis();
        
        readFrameHeaders();
        
        sContentType = hFrameHeaders.get("content-type");
        if(null == sContentType)
            throw new IOException("No content type header");
        // A text/plain packet ends the stream: caching and processing stop and the video sentinel
        // is set.
        if(sContentType.equals("text/plain"))
        {
            oLogger.info("- received end of stream");
            if(fIsCachingFile)
            {
                fIsCachingFile = false;
            }
            fIsProcessingFile = false;
            bufVideo.setSentinal();
            return false;
        }
        
        bContentLength = Integer.parseInt(hFrameHeaders.get("content-length"));
        bPts = Double.parseDouble(hFrameHeaders.get("pts"));
        oFrame = readFrame(sContentType, bContentLength);
        oFrame.setPts(bPts);
        
        // Frame types
        sFrameType = hFrameHeaders.get("frame-type");
        if(null == sFrameType)
            throw new IOException("No frame type header");
        if(sFrameType.equals("video"))
        {
            // Save video frame
            try { bFrameCount = Integer.parseInt(hFrameHeaders.get("frame")); }
            catch(Exception e) { bFrameCount = ++bFrameCountInternal; }
            oFrame.setFrameCount(bFrameCount);
            
            sIsIFrame = hFrameHeaders.get("iframe");
            if(null != sIsIFrame && sIsIFrame.equals("yes"))
                oFrame.setIsIFrame(true);
            
            // A refused frame is offered again every 100 ms, blocking this thread while the buffer
            // is full.
            while(!bufVideo.add(oFrame))
                try { Thread.sleep(100); } catch(Exception e) { }
        }
        else if(sFrameType.equals("audio") && fAudioPlay)
        {
            // Audio frames are numbered from 0 in arrival order.
            oFrame.setFrameCount(bAudioFrameCount++);
            
            if(!fHasAudio)
                fHasAudio = true;
            
            while(!bufAudio.add(oFrame))
                try { Thread.sleep(100); } catch(Exception e) { }
        }
        
        return true;
    }
}
