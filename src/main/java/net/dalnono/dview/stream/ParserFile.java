/*
 * Receives decoded images from FFmpeg, wraps each as an image frame with its pts and frame number,
 * and queues it in the video Buffer, keeping frame size and download speed statistics. requestSeek
 * seeks the decoder and empties both buffers under oLock, and the stream headers gain the
 * decoder's frame total and timebase.
 */
package net.dalnono.dview.stream;

import java.awt.image.BufferedImage;

class ParserFile extends Parser
{
    public ParserFile(String sUserAgent, Buffer bVideo, Buffer bAudio, Object oLockFfm)
    {
        super(sUserAgent, bVideo, bAudio, oLockFfm);
        fVerifyWatermark = true;
    }
    
    /**
     * Without a decoder the run loop is made to reconnect, and the call sleeps until one exists;
     * seek, buffer clearing and counter reset then happen under the same lock.
     */
    public void requestSeek(String sType, int bAmount, double bPts)
    {
        synchronized(oLock)
        {
            sSeekType = sType;
            bSeekAmount = bAmount;
            if(ffm == null)
            {
                // setURL keeps an unchanged URL, so the switch is raised here for the run loop.
                setURL(sURL);
                fSwitchUrl = true;
                while(ffm == null)
                    try { Thread.sleep(100); } catch(InterruptedException e) { }
            }
            ffm.seek(sType, bAmount, bPts);
            bufVideo.clear();
            bufAudio.clear();
            sSeekType = null;
            bSeekAmount = 0;
            bFrameCountInternal = 0;
            bAudioFrameCount = 0;
        }
    }
    
    protected void readStreamHeaders()
    {
        super.readStreamHeaders();
        
        if(ffm == null)
            return;
        
        hStreamHeaders.put("frame-total", String.valueOf(ffm.getFrameTotal()));
        hStreamHeaders.put("timebase", String.valueOf(ffm.getTimebase()));
    }
    
    /**
     * A null image adds nothing and keeps the stream going. Size assumes 3 bytes per pixel, so
     * 640x480 gives 921600.
     */
    protected boolean processFrameRTSPFFmpeg(BufferedImage oImage)
    {
        if(oImage == null)
            return true;
        
        try { bFrameCount = ffm.getFrameCount(); }
        catch(Exception e) { bFrameCount = ++bFrameCountInternal; }
        
        double bPts;
        try { bPts = ffm.getPts(); }
        catch(Exception e) { bPts = 0.0; }
        
        StreamFrame oFrame = new StreamFrame();
        oFrame.img = oImage;
        oFrame.setSize(ffm.getWidth()*ffm.getHeight()*3);
        oFrame.setType(StreamFrame.TYPE_IMAGE_BUF);
        oFrame.setPts(bPts);
        oFrame.setFrameCount(bFrameCount);
        updateFrameFromB2(oFrame);
        updateFrameRate();
        
        // Frame 0 adds no statistics; both arrays are rings whose index wraps to 0.
        if(bFrameCount > 0)
        {
            rgbFrameSize[ixFrameSize++] = oFrame.getSize();
            if(ixFrameSize >= rgbFrameSize.length)
                ixFrameSize = 0;
            
            // Save download speed in KBS
            rgbDownloadSpeed[ixDownloadSpeed++] = ((double)oFrame.getSize()/((double)System.currentTimeMillis()-bDownloadStartTime));
            if(ixDownloadSpeed >= rgbDownloadSpeed.length)
                ixDownloadSpeed = 0;
            
            bDownloadStartTime = 0L;
        }
        
        oLogger.fine("Found type-[video] pts-["+oFrame.getPts()+"] size-["+oFrame.getSize()+"]");
        // A full buffer refuses the frame; it is offered again until taken, so none is lost.
        while(!bufVideo.add(oFrame) && isRunning() && !fSwitchUrl)
            try { Thread.sleep(100); } catch(InterruptedException e) { }
        // When the buffer end reaches a known frame total and this frame is that last one, the
        // sentinel is set and false ends the stream.
        if(bufVideo.getFrameTotal() != 0 && bufVideo.getBufferEnd() == bufVideo.getFrameTotal()
            && oFrame.getFrameCount() == bufVideo.getBufferEnd())
        {
            bufVideo.setSentinal();
            return false;
        }
        
        return true;
    }
}
