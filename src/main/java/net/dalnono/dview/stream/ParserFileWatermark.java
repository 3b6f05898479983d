/*
 * Queues each decoded FFmpeg image as a video frame, numbered by its own counter rather than the
 * decoder's, and sets the video sentinel once the last frame of a known total is queued; the
 * stream headers gain the decoder's frame total and timebase.
 */
package net.dalnono.dview.stream;

import java.awt.image.BufferedImage;

class ParserFileWatermark extends Parser
{
    public ParserFileWatermark(String sUserAgent, Buffer bVideo, Buffer bAudio, Object oLockFfm)
    {
        super(sUserAgent, bVideo, bAudio, oLockFfm);
        fVerifyWatermark = true;
    }
    
    protected void readStreamHeaders()
    {
        super.readStreamHeaders();
        
        if(ffm == null)
            return;
        
        hStreamHeaders.put("frame-total", String.valueOf(ffm.getFrameTotal()));
        hStreamHeaders.put("timebase", String.valueOf(ffm.getTimebase()));
    }
    
    protected boolean processFrameRTSPFFmpeg(BufferedImage oImage)
    {
        // A null image adds nothing and lets the stream continue.
        if(oImage == null)
            return true;

        bFrameCount = ++bFrameCountInternal;
        StreamFrame oFrame = new StreamFrame();
        oFrame.img = oImage;
        oFrame.setSize(ffm.getWidth()*ffm.getHeight()*3);
        oFrame.setType(StreamFrame.TYPE_IMAGE_BUF);
        oFrame.setPts(ffm.getPts());
        oFrame.setFrameCount(bFrameCount);
        updateFrameFromB2(oFrame);
        
        bufVideo.add(oFrame);
        if(bufVideo.getFrameTotal() != 0 && bufVideo.getBufferEnd() == bufVideo.getFrameTotal()
            && oFrame.getFrameCount() == bufVideo.getBufferEnd())
        {
            bufVideo.setSentinal();
            return false;
        }
        
        return true;
    }
}
