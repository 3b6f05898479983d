/*
 * Frame queue for live streams, a bounded LinkedBlockingQueue without positions, seeking or
 * sentinel; frames are offered and polled, and decoder handling is left to Buffer.
 */
package net.dalnono.dview.stream;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class LiveBuffer extends Buffer
{
    private BlockingQueue<StreamFrame> buf;

    public LiveBuffer()
    {
        this(1);
    }

    /**
     * Capacity defaults to 1, so a second frame is refused until the first is taken.
     */
    public LiveBuffer(int bMax)
    {
        buf = new LinkedBlockingQueue<StreamFrame>(bMax);
    }

    public void setSentinal() { }

    public void clearSentinal() { }

    public boolean checkSentinal() { return false; }

    public void setPath(String sPath) { }

    public void open()
        { super.open(); }

    public void close()
        { super.close(); }

    public void setFrameTotal(int bFrameTotal) { }

    public int getFrameTotal() { return 0; }

    public void clear()
        { buf.clear(); }

    /**
     * offer never waits; on a full queue it returns false and the caller must retry.
     */
    public boolean add(StreamFrame oFrame)
        { return buf.offer(oFrame); }

    public StreamFrame getNext()
        { return getNext(0); }

    /**
     * An interrupt returns null, and a timeout of 0 returns at once when empty.
     */
    public StreamFrame getNext(int bTimeout)
    {
        try { return buf.poll(bTimeout, TimeUnit.SECONDS); }
        catch(InterruptedException e) { return null; }
    }

    public int getBufferCount() { return buf.size(); }

    public int getBufferStart() { return 0; }

    public int getBufferEnd() { return 0; }

    public int getCurrentIndex() { return 0; }

    public boolean seek(SeekType bType, long bAmount) { return false; }

    public double getCurrentPts() { return 0; }

    public boolean isStreamFinished() { return false; }

    public boolean isBufferFull() { return false; }
}
