/*
 * Immutable event handed to StreamChangeListener.streamChanged: the constructor fixes the kind of
 * change, the frame counts, the buffer range and the audio and pause flags, and the getters only
 * read them back.
 */
package net.dalnono.dview.event;

import java.util.EventObject;

import net.dalnono.dview.stream.StreamState;

/**
 * A change of a camera stream's state. Values that do not apply to the kind of change are -1 and
 * false.
 */
public class StreamChangeEvent extends EventObject
{
	private StreamState bType;
	private int bFrameTotal;
	private int bFrameCount;
	private int bBufferStart;
	private int bBufferEnd;
	private boolean fHasAudio;
	private boolean fPause;

	/**
	 * The four int arguments sit side by side, so passing them in the wrong order still compiles;
	 * the order is total, count, buffer start, buffer end.
	 */
	public StreamChangeEvent(Object oSource, StreamState bType, int bFrameTotal, int bFrameCount,
			int bBufferStart, int bBufferEnd, boolean fHasAudio, boolean fPause)
	{
		super(oSource);
		this.bType = bType;
		this.bFrameTotal = bFrameTotal;
		this.bFrameCount = bFrameCount;
		this.bBufferStart = bBufferStart;
		this.bBufferEnd = bBufferEnd;
		this.fHasAudio = fHasAudio;
		this.fPause = fPause;
	}

	public StreamState getType() { return bType; }
	public int getFrameTotal() { return bFrameTotal; }
	public int getFrameCount() { return bFrameCount; }
	public int getBufferStart() { return bBufferStart; }
	public int getBufferEnd() { return bBufferEnd; }
	public boolean checkHasAudio() { return fHasAudio; }
	public boolean checkIsPaused() { return fPause; }
}
