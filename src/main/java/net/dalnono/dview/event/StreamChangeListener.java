/*
 * Callback with one method, streamChanged, that receives each StreamChangeEvent.
 */
package net.dalnono.dview.event;

import java.util.EventListener;

/**
 * Told of each change of a camera stream's state.
 */
public interface StreamChangeListener extends EventListener
{
	public void streamChanged(StreamChangeEvent e);
}
