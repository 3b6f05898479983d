package net.dalnono.dview.stream;

/**
 * The kind of a stream change reported to StreamChangeListeners.
 */
public enum StreamState { START, UPDATE, PAUSE, STOP };
