/*
 * Base frame store whose methods are empty defaults: it reports nothing queued, refuses frames and
 * returns null frames, so subclasses override what they support. Its one real state is an FFmpeg
 * decoder shared between parser and players, set and read under the object's lock.
 */
package net.dalnono.dview.stream;

import net.dalnono.ffmpeg.FFmpeg;

class Buffer
{
    public enum SeekType { PERCENTAGE, TIME_OFFSET, STEP_FRAME, TIME_EXACT, FRAME_EXACT };

    protected FFmpeg oAviFfm = null;

    public synchronized void setFfm(FFmpeg oFf)
        { oAviFfm = oFf; }

    public synchronized FFmpeg getFfm()
        { return oAviFfm; }

    public StreamFrame getFrameNumber(int fn)
        { return null; }

    public Buffer() { }
    public void setSentinal() { }
    public void clearSentinal() { }
    public boolean checkSentinal() { return false; }
    public void setPath(String sPath) { }
    public synchronized void open() { oAviFfm = null; }
    /**
     * Closes the shared decoder, if any, and forgets it, so a later getFfm returns null.
     */
    public synchronized void close()
    {
        if(null != oAviFfm)
        {
            oAviFfm.closeAviDecoder();
            oAviFfm = null;
        }
    }
    public void setFrameTotal(int bFrameTotal) { }
    public int getFrameTotal() { return 0; }
    public void clear() { }
    public boolean add(StreamFrame oFrame) { return false; }
    public boolean refresh(StreamFrame oFrame) { return false; }
    public StreamFrame getNext() { return null; }
    public StreamFrame getNext(int bTimeout) { return null; }
    public int getBufferCount() { return 0; }
    public int getBufferStart() { return 0; }
    public int getBufferEnd() { return 0; }
    public int getCurrentIndex() { return 0; }
    public boolean seek(SeekType bType, long bAmount) { return false; }
    public double getCurrentPts() { return 0; }
    public boolean isStreamFinished() { return false; }
    public boolean isBufferFull() { return false; }
}
