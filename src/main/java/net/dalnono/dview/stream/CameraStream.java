package net.dalnono.dview.stream;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.MemoryImageSource;
import java.awt.image.VolatileImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.EventListenerList;
import javax.swing.event.MouseInputListener;

import net.dalnono.dview.Main;
import net.dalnono.dview.config.Store;
import net.dalnono.dview.event.StreamChangeEvent;
import net.dalnono.dview.event.StreamChangeListener;
import net.dalnono.dview.util.ImageLoader;
import net.dalnono.dview.util.RelativeDimension;
import net.dalnono.ffmpeg.B2_EXT_LPR;
import net.dalnono.ffmpeg.B2_EXT_POS;
import net.dalnono.ffmpeg.B2_EXT_VMD;
import net.dalnono.ffmpeg.B2_EXT_WATERMARK;
import net.dalnono.ffmpeg.B2_HEADER;
import net.dalnono.ffmpeg.FFmpeg;

import org.w3c.dom.Element;

/**
 * Custom multi-threaded Video/Audio streaming player
 */
public class CameraStream extends JComponent implements MouseInputListener, ActionListener
{
    protected Logger oLogger;

    /** Player state indicator */
    protected boolean fPlaying;
    protected boolean fPaused;
    protected boolean fSeek;
    protected boolean fSeekPending;
    protected String sSeekType;
    protected int bSeekAmount;
    protected boolean fBuffering;
    private double bSpeed;
    private EventListenerList rgl;
    protected boolean fFireStreamChangeStart;
    protected boolean fAudioPlay;
    /**
     * Set by seek(), and read and cleared by the refresh timer under oLockFfm. It is volatile so a
     * write from any thread is seen there.
     */
    private volatile boolean fFlushFFmpeg = false;

    /** Audio/Video buffer queues */
    Buffer bufVideo;
    Buffer bufAudio;

    /** If user is unspecified, specify one */
    private String sUserAgent = "CameraAudioStream v1.0";

    /** Parses the input stream */
    private Thread oThreadParser;
    protected Parser oParser;

    /** Video/Audio stream decoding/rendering threads */
    private Thread oThreadPlayer;
    protected APlayer aPlayer;

    /** Handles synchronization of the displaying frames */
    private Timer oVideoTimer;
    private boolean fBufferEnabled = true;

    /** Video playback resources */
    private BufferedImage imgCurr = null;
    private ImageReader imgReader = null;

    /** Shared lock of re-sources */
    private final Lock oLock = new ReentrantLock();

    /** Rendering hints, updated upon change of the video output canvas */
    private RenderingHints oRenderHints = null;

    /** JComponent capable of rendering using custom back buffer */
    protected RenderComponent oRenderCanvas = new RenderComponent();

    /** Static flags for the Quartz and DirectDraw scaling rendering pipelines */
    private static boolean fHasQuartz = false;
    private static boolean fHasDDScale = false;

    /** Whether to maintain the 4:3 aspect ration */
    private boolean fKeepAspect = false;
 
    /** Alpha compositing blending level */  
    private float bAlpha = 1.0f;  
  
    /** Utility timers that manage resources in a non-blocking thread */
    private Timer oTimerReaper;
    
    /** OpenGL back buffer */
    private VolatileImage imgVolatile;
    
    /** OpenGL specific variables */
    private Class oGraphicsConfigClass = null;
    private boolean fIsFrameRendered = false;
    /**
     * True from when a new frame or state change is ready until a paint rebuilds the picture. The
     * refresh timer waits on it before decoding the next frame.
     */
    private volatile boolean fIsUpdatePending = false;
    
    /** Whether is use OpenGL or heap buffer */
    private final boolean fUseVolatile;
    
    /** Indicates that we must always render using the most accurate method */
    private boolean fForceQuality = false;
    
    /** Font details */
    private int bFontSize = 18;

    /** Fisheye rendering */
    private String sFisheye = "";
    private String sFisheyeQual = "HIGH";
    private boolean fFisheye = false;
    
    /** Manage the zoom parameters */
    protected int[] rgbZoom = { -1, -1, -1, -1 };
    /**
     * Drag preview corner in buffer coordinates, -1 when there is none.
     */
    protected int[] rgbDrawZoom = { -1, -1 };

    /** Optional placeholder image */
    private Image imgPlaceholder = null;
    private String sPlaceholder = null;

    /** Frame border color */
    private boolean fDrawBox = false;
    private boolean fBeep = false;

    /** Various display overlays go here */
    private boolean fDrawFPS = false;
    /**
     * The last ten paint request times in ms, newest last, read by paintFPS.
     */
    private long[] rgbFrameTimes = new long[10];
    private boolean fShowRecord = false;
    private boolean fShowVmd = false;
    private boolean fShowLpr = false;
    /**
     * -1 means no level yet. paintVmd draws nothing until it is 0 or more.
     */
    private int bVmdCurr = -1;

    /** DateTime display */
    private boolean fLiveOverlay = false;
    private String sOverlayName = "";
    private String sOverlayTimestamp = "";
    private String sOverlayFormat = "";
    private String sTimeZone = "";

    /** POS line display */
    private String[] rgsPosOverlay = null;
    private ArrayList<B2_EXT_POS> rgoExtPosB2 = new ArrayList();
    private Rectangle rectOverlay = null;
    private boolean fShowOverlayDialog = true;

    /** DriveTime display */
    private String sOverlayDrive = "";

    /** Motion detection window support */
    protected static final int MAX_VMD_WINDOWS = 5;
    protected Color[] vmdWinColor = new Color[MAX_VMD_WINDOWS];
    protected boolean[] fVmdWinEdit = new boolean[MAX_VMD_WINDOWS];
    private ArrayList<B2_EXT_VMD> rgoExtVmdB2 = new ArrayList();

    /** Extended LPR B2 data */
    private B2_EXT_LPR oExtLprB2 = null;
    protected boolean fRoiEdit = false;

    /** Vendor watermark info */
    private B2_EXT_WATERMARK oExtWatermarkB2 = null;
    private boolean fDrawWatermark = false;
    protected boolean fWatermarkBad = false;
    
    /** Audio/Video playback synchronization state */
    private static double AV_SYNC_THRESHOLD   = 0.01;
    /**
     * Both thresholds are in seconds, the same unit as pts values.
     */
    private static double AV_NOSYNC_THRESHOLD = 10.0;
    /**
     * Absolute target time in seconds since the epoch for the frame being scheduled.
     */
    protected double bFrameTimer;
    protected double bFrameLastDelay;
    protected double bFrameLastPts;
    private double bVideoClock;

    /** Hide mouse cursor if we havent moved it in a while */
    private Cursor curIdle;
    private Cursor curNormal;
    private Timer oTimerCursor;
    /**
     * Remaining one-second ticks before the cursor hides.
     */
    private int bTimerCount;

    /** Popup menu support for snapshots */
    private JPopupMenu pumSnapshot = null;

    /**
     * Synchronize all access to FFMpeg codecs to avoid segfaulting VM
     */
    private Object oLockFfm = new Object();

    /**
     * Constructor
     */
    public CameraStream (boolean fForceQuality, boolean fBufferEnabled)
    {
        this(fForceQuality, fBufferEnabled, false);
    }

    public CameraStream (boolean fForceQuality, boolean fBufferEnabled, boolean fBufferMemory)
    {
        this.fForceQuality = fForceQuality;
        this.fBufferEnabled = fBufferEnabled;

        /**
         * Logging
         */
        oLogger = Logger.getLogger(getClass().getName());

        /**
         * Setup rendering
         */
        fUseVolatile = !isMac();
        // Heap rendering is used only on a Mac with Java 1.6 (see isMac). Everywhere else frames
        // go through a VolatileImage.
        if (fUseVolatile)
            oLogger.log(Level.FINE, "Using volatile rendering");
        else
            oLogger.log(Level.FINE, "Using heap rendering");

        /**
         * Setup layout system
         */
        setLayout(null);

        /**
         * Add the render canvas and forward its size and mouse events
         */
        add(oRenderCanvas);
        oRenderCanvas.addPropertyChangeListener("preferredSize", new PropertyChangeListener() {
            public void propertyChange (PropertyChangeEvent evt) {
                setPreferredSize(oRenderCanvas.getPreferredSize());
                scaleVideoOutput();
            }
        });
        // Mouse events come from the canvas, so their coordinates are canvas-relative. getScaledX
        // and getScaledY convert them for the volatile path.
        oRenderCanvas.addMouseListener(this);
        oRenderCanvas.addMouseMotionListener(this);
        addComponentListener(new ComponentAdapter() {
            public void componentResized (ComponentEvent evt) {
                scaleVideoOutput();
            }
        });

        /**
         * Set defaults
         */
        oRenderCanvas.setBounds(getBounds());
        setOpaque(false);
        setBackground(Color.WHITE);
        
        // Created stopped; render() starts it after the first frame.
        oTimerReaper = new Timer(250, resourceReaper);

        /**
         * Initialize the video refresh timer
         */
        oVideoTimer = new Timer(40, videoRefreshTimer);
        // One-shot: each tick schedules the next one through schedule_refresh with its own delay.
        // Coalescing is off so no scheduled tick is merged.
        oVideoTimer.setRepeats(false);
        oVideoTimer.setCoalesce(false);

        /**
         * Create buffers
         */
        if (fBufferEnabled && !fBufferMemory)
        {
            /**
             * Create temp files to use as playback cache
             */
            String sPath = (String)Store.getInstance().get("sPlaybackBufferPath");
            oLogger.info("Using [" + sPath + "] to cache playback stream");
            // Both files share the millisecond timestamp, which keeps names apart for buffers
            // created at different moments.
            long uid = System.currentTimeMillis();
            bufVideo = new PlaybackBuffer("video", sPath + "-" + uid + "-video");
            bufAudio = new PlaybackBuffer("audio", sPath + "-" + uid + "-audio");
        }
        else if (fBufferEnabled && fBufferMemory)
        {
            /**
             * Create memory buffers
             */
            bufVideo = new PlaybackBufferMemory();
            bufAudio = new PlaybackBufferMemory();
        }
        else
        {
            /**
             * Create a thread safe live buffer
             */
            bufVideo = new LiveBuffer();
            bufAudio = new LiveBuffer(200);
        }

        /**
         * Create parser
         */
        String sAgent = (String)Store.getInstance().get("sUserAgent");
        // A missing or empty setting falls back to sUserAgent, which is also the text
        // paintPlaceholder shows.
        if (sAgent == null || sAgent.equals(""))
            sAgent = sUserAgent;
        oParser = getStreamParser(sAgent, bufVideo, bufAudio, oLockFfm);
        // sTimeZone is still "" here, so the parser keeps its default until setLiveOverlay passes
        // a time zone.
        if (!"".equals(sTimeZone))
            oParser.setTimeZone(sTimeZone);

        /**
         * Create player
         */
        aPlayer = new APlayer(oParser, bufAudio, oLockFfm);

        /**
         * Create an invisible cursor
         */
        int[] rgbPixels = new int[16*16];
        // Every pixel is 0, so the 16x16 cursor image is fully transparent.
        Image imgInvisible = Toolkit.getDefaultToolkit().
            createImage(new MemoryImageSource(16, 16, rgbPixels, 0, 16));
        curIdle = Toolkit.getDefaultToolkit().
            createCustomCursor(imgInvisible, new Point(0, 0), "invisibleCursor");
        curNormal = getCursor();
        oTimerCursor = new Timer(1000, cursorTimeout);
        bTimerCount = 1; // 1 second at 1000ms each

        /**
         * Initialize other state
         */
        rgl = new EventListenerList();
        bSpeed = 1.0;
        // Throws if no JPEG reader is registered. This one reader is reused for every JPEG frame
        // that needs metadata.
        imgReader = ImageIO.getImageReadersBySuffix("jpeg").next();
        // Indexed by VMD window ID, 0 to MAX_VMD_WINDOWS - 1.
        vmdWinColor[0] = Color.RED;
        vmdWinColor[1] = Color.MAGENTA;
        vmdWinColor[2] = Color.BLUE;
        vmdWinColor[3] = Color.ORANGE;
        vmdWinColor[4] = Color.GREEN;
        fVmdWinEdit[0] = false;
        fVmdWinEdit[1] = false;
        fVmdWinEdit[2] = false;
        fVmdWinEdit[3] = false;
        fVmdWinEdit[4] = false;
        fRoiEdit = false;
    }
    
    /**
     * Factory function for stream parser, so another can be subclassed in
     */
    protected Parser getStreamParser (String sAgent, Buffer bVideo, Buffer bAudio, Object oLockFfm)
    {
        return new Parser(sAgent, bVideo, bAudio, oLockFfm);
    }
    
    /**
     * Alters the rendering hints immediately
     */
    public void setForceQuality (boolean fForceQuality)
    {
        this.fForceQuality = fForceQuality;
        updateRenderingHints(null);
    }
    
    /**
     * Fetch the force quality parameter
     */
    public boolean getForceQuality ()
    {
        return this.fForceQuality;
    }
    
    /**
     * If the temp file name displays the camera number, update it
     */
    public void setCamera (int bCamera)
    {
        /**
         * Must lock decoders while this happens
         */
        synchronized (oLockFfm)
        {
            // Held under oLockFfm so the decoder in the refresh timer cannot use a buffer while it
            // is closed and reopened. Both paths share one timestamp and end with the camera
            // number.
            String sPath = (String)Store.getInstance().get("sPlaybackBufferPath");
            oLogger.info("Switching to path [" + sPath + "] to cache playback stream");
            long uid = System.currentTimeMillis();
            bufVideo.close();
            bufVideo.setPath(sPath + "-" + uid + "-video-" + bCamera);
            bufVideo.open();
            bufAudio.close();
            bufAudio.setPath(sPath + "-" + uid + "-audio-" + bCamera);
            bufAudio.open();
        }
    }
    
    /**
     * Sets the fisheye state and filter type
     */
    public void setFisheye (boolean fFisheye)
    {
        this.fFisheye = fFisheye;
        this.pumSnapshot = null;
    }
    
    /**
     * Passes fisheye filter string to the parser for creation
     */
    public void setFisheyeFilter (String sFisheye, String sQual)
    {
        this.sFisheye = sFisheye;
        this.sFisheyeQual = sQual;
        oParser.setFisheyeFilter (this.sFisheye, this.sFisheyeQual);
    }
    
    /**
     * Query the state of the fisheye filter
     */
    public boolean checkIsFisheye ()
    {
        return this.fFisheye;
    }
    
    /**
     * Query the state of the ePTZ filter
     */
    public boolean checkIsEPTZ ()
    {
        // Only "eptw" and "eptc" count. The "eptz" value sent from the menu does not.
        return this.fFisheye && ("eptw".equals(this.sFisheye) || "eptc".equals(this.sFisheye));
    }
    
    /**
     * Beginning of a series of moves
     */
    public void prepareToMoveEPTZ ()
    {
        oParser.prepareToMoveEPTZ();
    }
    
    /**
     * Move on fisheye control
     */
    public void setFisheyeEPTZ (double pan, double tilt, double rotate, double zoom)
    {
        oParser.setFisheyeEPTZ(pan, tilt, rotate, zoom);
    }

    /**
     * Move on fisheye control
     */
    public void moveFisheyeEPTZ (double deltaPan, double deltaTilt, double deltaRotate, double deltaZoom)
    {
        oParser.moveFisheyeEPTZ(deltaPan, deltaTilt, deltaRotate, deltaZoom);
    }
    
    /**
     * Add listeners of StreamChangeEvents
     */
    public void addStreamChangeListener (StreamChangeListener oListener)
    {
        rgl.add(StreamChangeListener.class, oListener);
    }

    /**
     * Remove listeners of StreamChangeEvents
     */
    public void removeStreamChangeListener (StreamChangeListener oListener)
    {
        rgl.remove(StreamChangeListener.class, oListener);
    }

    /**
     * Add a listener of ZoomEvents
     */
    public void addZoomListener (ActionListener oListener)
    {
        rgl.add(ActionListener.class, oListener);
    }

    /**
     * Fire an event that has the parameter string
     */
    private void fireEvent (String sCommand)
    {
        Object[] rgo = rgl.getListenerList();
        ActionEvent oEvent = null;
        // The listener list holds class and listener pairs. It is walked from the end, so the most
        // recently added listeners hear first. One event is shared, and it is built only if an
        // ActionListener is present.
        for (int ix = rgo.length - 2; ix >= 0; ix -= 2)
        {
            if (rgo[ix] == ActionListener.class)
            {
                if (oEvent == null)
                    oEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                        sCommand);
                ((ActionListener)rgo[ix + 1]).actionPerformed(oEvent);
            }
        }
    }

    /**
     * Send a zoom event with the command passed as the 'action'
     */
    private void fireZoom (String sCommand)
    {
        fireEvent("camera-zoom-" + sCommand);
    }

    /**
     * If the user has any watermark, they can send the good/bad state
     */
    protected void fireWatermarkState (String sCommand)
    {
    }

    /**
     * Inform recipients to prepare a spot monitor
     */
    protected void fireSpotMonitor ()
    {
    }
    
    /**
     * For fisheye supported cameras
     */
    protected void fireFisheyeEvent (String sType)
    {
    }

    /**
     * Inform parent that the stream is starting and how many total frames
     */
    protected void fireStreamChangeStart (int bFrameTotal, boolean fHasAudio)
    {
        fireStreamChange(StreamState.START, bFrameTotal, -1, -1, -1, fHasAudio, false);
    }

    /**
     * Inform parent that the current frame number has changed
     */
    protected void fireStreamChangeUpdate (int bFrameCount, int bBufferStart,
            int bBufferEnd)
    {
        // Fields that do not apply to an update are passed as -1 and false.
        fireStreamChange(StreamState.UPDATE, -1, bFrameCount, bBufferStart, bBufferEnd, false, false);
    }

    /**
     * Inform parent that the stream has paused or unpaused
     */
    protected void fireStreamChangePause (boolean fPause)
    {
        fireStreamChange(StreamState.PAUSE, -1, -1, -1, -1, false, fPause);
    }

    /**
     * Inform parent that the stream has stopped
     */
    protected void fireStreamChangeStop ()
    {
        fireStreamChange(StreamState.STOP, -1, -1, -1, -1, false, false);
    }

    /**
     * Generic function to notify listeners of new state of stream player
     */
    protected void fireStreamChange (StreamState bType, int bFrameTotal,
            int bFrameCount, int bBufferStart, int bBufferEnd, boolean fHasAudio,
            boolean fPause)
    {
        // The same pair walk as fireEvent, for StreamChangeListener entries.
        Object[] listeners = rgl.getListenerList();
        StreamChangeEvent e = null;
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == StreamChangeListener.class)
            {
                if (e == null)
                    e = new StreamChangeEvent(this, bType, bFrameTotal, bFrameCount,
                        bBufferStart, bBufferEnd, fHasAudio, fPause);
                ((StreamChangeListener)listeners[i + 1]).streamChanged(e);
            }
        }
    }

    /**
     * Propagate any tooltip message down to the render component
     */
    public void setToolTipText (String sText)
    {
        oRenderCanvas.setToolTipText(sText);
    }

    /**
     * Set the image to display before video begins streaming in
     */
    public void setPlaceholder (String sPath)
    {
        this.sPlaceholder = sPath;
    }

    public void setURL (String sURL)
    {
        synchronized (oLockFfm)
        {
            oParser.setURL(sURL);
            aPlayer.setURL(sURL);
            // A committed zoom belongs to the old stream, so it is cleared and listeners get
            // "camera-zoom-out". The three-argument setURL keeps the zoom.
            if (rgbZoom[0] != -1 && rgbZoom[1] != -1 && rgbZoom[2] != -1 &&
                    rgbZoom[3] != -1)
            {
                rgbZoom[0] = -1;
                rgbZoom[1] = -1;
                rgbZoom[2] = -1;
                rgbZoom[3] = -1;
                fireZoom("out");
            }
            // The next frames fire the start event again, and the canvas is repainted at once.
            fFireStreamChangeStart = true;
            fBuffering = false;
            fIsUpdatePending = true;
            update();
        }
    }

    public void setURL (String sURL, String sUser, String sPass)
    {
        synchronized (oLockFfm)
        {
            oParser.setURL(sURL, sUser, sPass);
            aPlayer.setURL(sURL);
            fFireStreamChangeStart = true;
            fBuffering = false;
            fIsUpdatePending = true;
            update();
        }
    }

    public void setDraw (boolean fDraw)
    {
        this.fDrawBox = fDraw;
    }

    public void setBeep (boolean fBeep)
    {
        this.fBeep = fBeep;
    }

    public void setShowRecord (boolean fShowRecord)
    {
        this.fShowRecord = fShowRecord;
    }

    public void setShowVmd (boolean fShowVmd)
    {
        this.fShowVmd = fShowVmd;
        this.bVmdCurr = -1;
    }

    public void setShowLpr (boolean fShowLpr)
    {
        this.fShowLpr = fShowLpr;
    }

    public void setShowFPS (boolean fShowFPS)
    {
        this.fDrawFPS = fShowFPS;
    }

    public void setShowWatermark (boolean fShowWatermark)
    {
        this.fDrawWatermark = fShowWatermark;
    }

    public void setLiveOverlay (boolean fLiveOverlay, String sDateFormat)
    {
        this.fLiveOverlay = fLiveOverlay;
        this.sOverlayFormat = sDateFormat;
    }

    public void setLiveOverlay (boolean fLiveOverlay, String sDateFormat, String sTimeZone)
    {
        this.setLiveOverlay(fLiveOverlay, sDateFormat);
        this.sTimeZone = sTimeZone;
        oParser.setTimeZone(sTimeZone);
    }

    public void setFontSize (int bFontSize)
    {
        this.bFontSize = bFontSize;
    }

    /**
     * Handle the inconsistency in OpenGL/HeapBuffer coordinate systems
     */
    protected int getScaledX (int bX)
    {
        if (imgCurr != null && fUseVolatile) {
            // On the volatile path, overlays are painted in frame pixels and scaled at drawImage,
            // while mouse events arrive in canvas pixels. Example: a 1280-wide frame on a 640-wide
            // canvas maps x 100 to 200. Heap painting works in canvas pixels, so nothing changes
            // there.
            double scaleX = (double)imgCurr.getWidth() / oRenderCanvas.getWidth();
            return (int)(bX * scaleX);
        }
        return bX;
    }

    /**
     * Handle the inconsistency in OpenGL/HeapBuffer coordinate systems
     */
    protected int getScaledY (int bY)
    {
        if (imgCurr != null && fUseVolatile) {
            double scaleY = (double)imgCurr.getHeight() / oRenderCanvas.getHeight();
            return (int)(bY * scaleY);
        }
        return bY;
    }

    /**
     * When the screen is clicked, handle these actions
     */
    public void mouseClicked (MouseEvent evt)
    {
        /**
         * Check for right-mouse button plus Ctrl-key, which means toggle all statistics
         */
        if (evt.getButton() == MouseEvent.BUTTON3 && 
                (evt.getModifiers() & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK)
        {
            // This ties VMD and record display to the FPS flag. "Toggle Info" instead flips each
            // flag separately.
            fDrawFPS = !this.fDrawFPS;
            fShowVmd = fDrawFPS;
            fShowRecord = fDrawFPS;
        }

        /**
         * If click fell in the overlay, bring up the POS list
         */
        if (fShowOverlayDialog && rgoExtPosB2.size() > 0 && 
            this.rectOverlay != null)
        {
            // rectOverlay is stored in back buffer coordinates, hence the scaling. While the
            // prompt is shown, every click returns here whether or not it hits the rectangle.
            int bX = getScaledX(evt.getX());
            int bY = getScaledY(evt.getY());
            if (bX >= rectOverlay.x && bX <= rectOverlay.x + rectOverlay.width &&
                    bY >= rectOverlay.y && bY <= rectOverlay.y + rectOverlay.height)
            {
                showPosDialog();
            }
            return;
        }
    }

    public void mouseEntered (MouseEvent evt)
    {
    }

    public void mouseExited (MouseEvent evt)
    {
    }

    private boolean fFullscreenStatus = false;
    private String sFooter = "";

    public void setSerialAndName (int bSerial, String sName)
    {
        sFooter = "DVS Server: " + sName + ", Serial number: " + String.valueOf(bSerial);
    }

    /**
     * When ActionEvents are received, handle them accordingly
     */
    public void actionPerformed (ActionEvent e)
    {
        if (e.getActionCommand().equals("Toggle Info"))
        {
            fDrawFPS = !fDrawFPS;
            fShowVmd = !fShowVmd;
            fShowRecord = !fShowRecord;
            fShowLpr = !fShowLpr;
        }
        else if (e.getActionCommand().equals("Assign Camera ...") ||
                e.getActionCommand().equals("Exit Fullscreen"))
        {
            /**
             * Generate an artificial 'rightpress'
             */
            MouseEvent me = new MouseEvent(CameraStream.this, 0, 0, 0, 0, 0, 1, false, MouseEvent.BUTTON3);
            // Routed through mouseClicked as a BUTTON3 click at 0,0 with no modifiers, so the Ctrl
            // toggle there does not run.
            mouseClicked(me);
        }
        else if (e.getActionCommand().equals("Snapshot ..."))
        {
            String sPrtTime = "";
            String sDefFN = "";
            try
            {
                // getTimeAsText throws on a short or empty timestamp. The title time and default
                // file name then stay empty.
                String[] rgs = getTimeAsText(sOverlayTimestamp, sOverlayFormat).split("\n");
                sPrtTime = rgs[0] + ", " + rgs[1];
                sDefFN = sOverlayName + "_" + sOverlayTimestamp;
                sDefFN = sDefFN.replaceAll("\\s+", "");
            }
            catch (Exception ie)
            {
            }
            try
            {
                BufferedImage snapshot = null;
                // The volatile snapshot includes the painted overlays and zoom, while the heap
                // path passes the raw frame.
                if (imgVolatile != null)
                    snapshot = imgVolatile.getSnapshot();
                else
                    snapshot = imgCurr;
                
                SnapshotDialog sd = new SnapshotDialog(sOverlayName + ", " + sPrtTime, snapshot, sFooter, sDefFN);
                sd.showDialogAndProcess(false, true);
            }
            catch (Exception ie)
            {
                oLogger.log(Level.WARNING, "Snapshot failed", ie);
            }
        }
        else if (e.getActionCommand().equals("View Spot"))
        {
            fireSpotMonitor();
        }
        else if (e.getActionCommand().equals("None"))
        {
            fireFisheyeEvent("none");
            ((JRadioButtonMenuItem)(e.getSource())).setSelected(true);
        }
        else if (e.getActionCommand().equals("Wall"))
        {
            fireFisheyeEvent("wall");
            ((JRadioButtonMenuItem)(e.getSource())).setSelected(true);
        }
        else if (e.getActionCommand().equals("Ceiling"))
        {
            fireFisheyeEvent("ceil");
            ((JRadioButtonMenuItem)(e.getSource())).setSelected(true);
        }
        else if (e.getActionCommand().equals("Quad"))
        {
            fireFisheyeEvent("quad");
            ((JRadioButtonMenuItem)(e.getSource())).setSelected(true);
        }
        else if (e.getActionCommand().equals("ePTZ"))
        {
            fireFisheyeEvent("eptz");
        	((JRadioButtonMenuItem)(e.getSource())).setSelected(true);
        }
        else if (e.getActionCommand().equals("ePTZ wall"))
        {
            fireFisheyeEvent("eptw");
            ((JRadioButtonMenuItem)(e.getSource())).setSelected(true);
        }
        else if (e.getActionCommand().equals("ePTZ ceiling"))
        {
            fireFisheyeEvent("eptc");
            ((JRadioButtonMenuItem)(e.getSource())).setSelected(true);
        }
        else
            oLogger.info("received an unknown action event");
    }
    
    /**
     * Set this if the derivative class needs to differentiate between camera clicks
     */
    private boolean fShowAssignCameraMenuItem = true;
    public void setAssignCameraMenuItem (boolean f)
    {
        fShowAssignCameraMenuItem = f;
    }
    
    /**
     * Test whether assign-camera menuitem should be visible
     */
    protected boolean allowAssignCameraMenuItem ()
    {
        return fShowAssignCameraMenuItem;
    }

    /**
     * Show the context popup menu if the event is a popup trigger
     */
    private boolean checkShowPopup (MouseEvent evt)
    {
        if (!evt.isPopupTrigger())
            return false;

        /**
         * Lazy creation of the popup menu
         */
        if (null == pumSnapshot)
        {
            // Built once and cached. setFisheye clears pumSnapshot, so the next popup is rebuilt
            // with or without the fisheye submenu. Radio selection reflects sFisheye at build
            // time.
            pumSnapshot = new JPopupMenu();
            if (allowAssignCameraMenuItem())
            {
                JMenuItem mi = new JMenuItem("Assign Camera ...");
                mi.addActionListener(this);
                pumSnapshot.add(mi);

				mi = new JMenuItem("View Spot");
                mi.addActionListener(this);
                pumSnapshot.add(mi);
            }
            JMenuItem mi = new JMenuItem("Snapshot ...");
            mi.addActionListener(this);
            pumSnapshot.add(mi);
            mi = new JMenuItem("Toggle Info");
            mi.addActionListener(this);
            pumSnapshot.add(mi);
            
            if (fFisheye)
            {
                ButtonGroup btnGroup = new ButtonGroup();
                JMenu pumFisheye = new JMenu("Fisheye");
                mi = new JRadioButtonMenuItem("None");
                mi.addActionListener(this);
                pumFisheye.add(mi);
                if ("".equalsIgnoreCase(sFisheye))
                    mi.setSelected(true);
                btnGroup.add(mi);
                mi = new JRadioButtonMenuItem("Wall");
                mi.addActionListener(this);
                pumFisheye.add(mi);
                if ("wall".equalsIgnoreCase(sFisheye))
                    mi.setSelected(true);
                btnGroup.add(mi);
                mi = new JRadioButtonMenuItem("Ceiling");
                mi.addActionListener(this);
                pumFisheye.add(mi);
                if ("ceil".equalsIgnoreCase(sFisheye))
                    mi.setSelected(true);
                btnGroup.add(mi);
                mi = new JRadioButtonMenuItem("Quad");
                mi.addActionListener(this);
                pumFisheye.add(mi);
                if ("quad".equalsIgnoreCase(sFisheye))
                    mi.setSelected(true);
                btnGroup.add(mi);
                
                JMenu pumEptz = new JMenu("ePTZ");
                mi = new JRadioButtonMenuItem("ePTZ wall");
                mi.addActionListener(this);
                pumEptz.add(mi);
                if ("eptw".equalsIgnoreCase(sFisheye))
                    mi.setSelected(true);
                btnGroup.add(mi);
                mi = new JRadioButtonMenuItem("ePTZ ceiling");
                mi.addActionListener(this);
                pumEptz.add(mi);
                if ("eptc".equalsIgnoreCase(sFisheye))
                    mi.setSelected(true);
                btnGroup.add(mi);
                pumFisheye.add(pumEptz);
                pumSnapshot.add(pumFisheye);
            }
        }

        /**
         * Either the component is in fullscreen mode or it's not
         */
        if (fFullscreenStatus)
        {
            // Every top-level entry is a JMenuItem (the fisheye JMenu is a subclass), so the cast
            // holds. actionPerformed treats both labels the same.
            for (Component o : pumSnapshot.getComponents())
            {
                if (((JMenuItem)o).getText().equals("Assign Camera ..."))
                    ((JMenuItem)o).setText("Exit Fullscreen");
            }
        }
        else
        {
            for (Component o : pumSnapshot.getComponents())
            {
                if (((JMenuItem)o).getText().equals("Exit Fullscreen"))
                    ((JMenuItem)o).setText("Assign Camera ...");
            }
        }

        /**
         * Show popup menu
         */
        pumSnapshot.show(evt.getComponent(), evt.getX(), evt.getY());
        return true;
    }

    /**
     * Handle mouse press and toggle the encircling of a zoom region
     */
    public void mousePressed (MouseEvent evt)
    {
        /**
         * Check if popup menu should be displayed
         */
        if (fPlaying && checkShowPopup(evt))
            return;

        /**
         * Only the left button handles zooming
         */
        if (evt.getButton() != MouseEvent.BUTTON1) return;

        /**
         * If there is a zoom region, undo it
         */
        if (rgbZoom[0] != -1 && rgbZoom[1] != -1 && rgbZoom[2] != -1 &&
                rgbZoom[3] != -1)
        {
            // A press while a zoom is committed only clears it. Starting a new box needs another
            // press.
            rgbZoom[0] = -1;
            rgbZoom[1] = -1;
            rgbZoom[2] = -1;
            rgbZoom[3] = -1;
            fireZoom("out");
        }
        else
        {
            /**
             * Otherwise store the location of this press as the first corner
             * of the zoom box
             */
            rgbZoom[0] = getScaledX(evt.getX());
            rgbZoom[1] = getScaledY(evt.getY());
            fireZoom("in");
        }
    }

    /**
     * Handle mouse release and establish a zoom region from bordering clicks
     */
    public void mouseReleased (MouseEvent evt)
    {
        /**
         * Check if popup menu should be displayed
         */
        if (fPlaying && checkShowPopup(evt))
            return;

        /**
         * Only the left button handles zooming
         */
        if (evt.getButton() != MouseEvent.BUTTON1) return;

        /**
         * Do not allow user to zoom smaller than 100 pixels in width to prevent
         * too much loss in the quality
         */
        int bX = getScaledX(evt.getX());
        int bY = getScaledY(evt.getY());
        // The box's height is tied to its width by the canvas aspect, and its width is at least
        // 100 buffer pixels. Example on a 640x480 canvas (aspect 1.333): a press at 100,100 and a
        // release at 150,300 give bX 200 and bY 175.
        double bAspect = (double)oRenderCanvas.getWidth() / (double)oRenderCanvas.getHeight();

        if (bX > rgbZoom[0])
        {
            /**
             * Dragged to the Right
             */
            if ((bX - rgbZoom[0]) < 100)
                bX = rgbZoom[0] + 100;

            if (bY > rgbZoom[1])
            {
                bY = (int)(((bX - rgbZoom[0])/bAspect) + rgbZoom[1]);
            }
            else if (bY < rgbZoom[1])
            {
                bY = (int)(rgbZoom[1] - ((bX - rgbZoom[0])/bAspect));
            }
        }
        else if (bX < rgbZoom[0])
        {
            /**
             * Dragged to the Left
             */
            if ((rgbZoom[0] - bX) < 100)
                bX = rgbZoom[0] - 100;

            if (bY > rgbZoom[1])
            {
                bY = (int)(((rgbZoom[0] - bX)/bAspect) + rgbZoom[1]);
            }
            else if (bY < rgbZoom[1])
            {
                bY = (int)(rgbZoom[1] - ((rgbZoom[0] - bX)/bAspect));
            }
        }
        else
        {
            // With no horizontal drag the computed height is 0, so bY equals the start row. The
            // zero-area check below then clears the zoom.
            if (bY > rgbZoom[1])
            {
                /**
                 * Dragged Down
                 */
                bY = (int)(((rgbZoom[0] - bX)/bAspect) + rgbZoom[1]);
            }
            else if (bY < rgbZoom[1])
            {
                /**
                 * Dragged Up
                 */
                bY = (int)(rgbZoom[1] - ((rgbZoom[0] - bX)/bAspect));
            }
        }

        /**
         * Update the zoom location
         */
        if (rgbZoom[0] != -1 && rgbZoom[1] != -1)
        {
            int bLeft = -1;
            int bRight = -1;
            int bTop = -1;
            int bBottom = -1;

            /**
             * X - Left->Right, Y - Top->Bottom 
             */
            bLeft = rgbZoom[0];
            bRight = bX;
            if (bX < bLeft)
            {
                bLeft = bX;
                bRight = rgbZoom[0];
            }
            bTop = rgbZoom[1];
            bBottom = bY;
            if (bY < bTop)
            {
                bTop = bY;
                bBottom = rgbZoom[1];
            }

            /**
             * Ensure that the location is within the range of the image
             */
            if (bLeft < 0)
                bLeft = 0;
            if (bTop < 0)
                bTop = 0;
            // Right and bottom are clamped to the canvas size in buffer coordinates, while left
            // and top are clamped to 0.
            if (bRight > getScaledX(oRenderCanvas.getWidth()))
                bRight = getScaledX(oRenderCanvas.getWidth());
            if (bBottom > getScaledY(oRenderCanvas.getHeight()))
                bBottom = getScaledY(oRenderCanvas.getHeight());
            rgbZoom[0] = bLeft;
            rgbZoom[1] = bTop;
            rgbZoom[2] = bRight;
            rgbZoom[3] = bBottom;
        }

        /**
         * If the zoom rectangle turns out to have no area, stop drawing it
         */
        if (rgbZoom[0] != -1 && rgbZoom[1] != -1 && rgbZoom[2] != -1 && 
                rgbZoom[3] != -1 && 
                (rgbZoom[2] - rgbZoom[0] == 0 || rgbZoom[3] - rgbZoom[1] == 0))
        {
            rgbZoom[0] = rgbZoom[1] = rgbZoom[2] = rgbZoom[3] = -1;
            fireZoom("out");
        }

        /**
         * Repaint
         */
        this.fIsUpdatePending = true;
        this.repaint();
    }

    /**
     * Record the last time the mouse moved to know when to hide the cursor
     */
    public void mouseMoved (MouseEvent evt)
    {
        // Five one-second ticks of oTimerCursor, so the cursor hides about five seconds after the
        // last move.
        bTimerCount = 5;
        setCursor(curNormal);
        if (!oTimerCursor.isRunning())
            oTimerCursor.restart();
    }

    /**
     * Draw the zoom rectangle, though the final aspect ratio may be different
     */
    public void mouseDragged (MouseEvent evt)
    {
        // A vertical-only drag counts as a drag to the left here, so the preview box is at least
        // 100 wide. paintZoom draws rgbDrawZoom only while a first corner exists and no zoom is
        // committed.
        int bX = getScaledX(evt.getX());
        int bY = getScaledY(evt.getY());
        double bAspect = (double)oRenderCanvas.getWidth() / (double)oRenderCanvas.getHeight();

        /**
         * Do not allow user to zoom smaller than 100 pixels in width to prevent
         * too much loss in the quality
         */
        if (bX > rgbZoom[0])
        {
            /**
             * Dragged to the Right
             */
            if ((bX - rgbZoom[0]) < 100)
                bX = rgbZoom[0] + 100;

            if (bY > rgbZoom[1])
            {
                bY = (int)(((bX - rgbZoom[0])/bAspect) + rgbZoom[1]);
            }
            else
            {
                bY = (int)(rgbZoom[1] - ((bX - rgbZoom[0])/bAspect));
            }
        }
        else
        {
            /**
             * Dragged to the Left
             */
            if ((rgbZoom[0] - bX) < 100)
                bX = rgbZoom[0] - 100;

            if (bY > rgbZoom[1])
            {
                bY = (int)(((rgbZoom[0] - bX)/bAspect) + rgbZoom[1]);
            }
            else
            {
                bY = (int)(rgbZoom[1] - ((rgbZoom[0] - bX)/bAspect));
            }
        }

        /**
         * Update the draw zoom location
         */
        rgbDrawZoom[0] = bX;
        rgbDrawZoom[1] = bY;

        /**
         * Repaint
         */
        this.fIsUpdatePending = true;
        this.repaint();
    }

    /**
     * Choose the most accurate rendering method based on several characteristics
     * of this platform
     */
    private void updateRenderingHints (Class<?> gcClass)
    {
        // Priority order is the OpenGL configuration, then Quartz, DirectDraw scaling, forced
        // quality and finally the defaults. setForceQuality passes null, so until the
        // configuration class changes the OpenGL branch is skipped even on an OpenGL
        // configuration.
        Map<RenderingHints.Key, Object> hints = new HashMap<RenderingHints.Key, Object>();
        if (gcClass != null && oglGraphicsConfigClass != null &&
                oglGraphicsConfigClass.isAssignableFrom(gcClass))
        {
            oLogger.log(Level.FINE, "Using OpenGL rendering hints");
            hints.putAll(openglHints);
        }
        else if (fHasQuartz)
        {
            oLogger.log(Level.FINE, "Using Quartz rendering hints");
            hints.put(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            hints.put(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_SPEED);
            hints.put(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_OFF);
        }
        else if (fHasDDScale)
        {
            oLogger.log(Level.FINE, "Using DDScale rendering hints");
            hints.put(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        }
        else if (fForceQuality)
        {
            oLogger.log(Level.FINE, "Using OpenGL rendering hints (forced)");
            hints.putAll(openglHints);
        }
        else
        {
            oLogger.log(Level.FINE, "Using Default rendering hints");
            hints.putAll(defaultHints);
        }
        oRenderHints = new RenderingHints(hints);
    }

    /**
     * Compute the video canvas size for given dimensions and maintain any
     * specified aspect ratio as well
     */
    private void scaleVideoOutput ()
    {
        Component child = oRenderCanvas;
        int width = getWidth();
        int height = getHeight();
        // The ratio is 4:3, as the float 1.3333. Examples: 800x800 gives an 800x600 canvas at y
        // 100, and 1000x600 gives 800x600 at x 100.
        double aspect = fKeepAspect ? 1.3333f : 1.0;
        int scaledHeight = (int)(width / aspect);
        if (!fKeepAspect)
        {
            child.setBounds(0, 0, width, height);
        }
        else if (scaledHeight < height)
        {
            int y = (height - scaledHeight) / 2;
            child.setBounds(0, y, width, scaledHeight);
        }
        else
        {
            int scaledWidth = (int)(height * aspect);
            int x = (width - scaledWidth) / 2;
            child.setBounds(x, 0, scaledWidth, height);
        }
        this.repaint();
    }

    /**
     * Timer friendly resource reaper to avoid overuse of the write lock on the
     * back buffer (that the EDT contests for)
     */
    private ActionListener resourceReaper = new ActionListener() {
        public void actionPerformed (ActionEvent evt)
        {
            try {
                // Flushes the volatile buffer and stops itself only while fIsFrameRendered is
                // false. While it is true, each tick returns at once.
                if (fIsFrameRendered)
                {
                    return;
                }
                else
                {
                    if (imgVolatile != null)
                    {
                        imgVolatile.flush();
                        imgVolatile = null;
                    }
                    fIsFrameRendered = false;
                    oTimerReaper.stop();
                }
            } catch (Exception e) {
                oLogger.finer("Caught exception in resourceReaper");
            }
        }
    };

    /**
     * Enable maintaining aspect ratio
     */
    public void setKeepAspect (boolean fKeepAspect)
    {
        this.fKeepAspect = fKeepAspect;
    }
    
    @Deprecated
    public void setAspect (boolean fAspect)
    {
        this.fKeepAspect = fAspect;
    }
    
    /**
     * Solves a painting error
     */
    public boolean isLightweight ()
    {
        return true;
    }
    
    /**
     * Solves a painting error
     */
    public boolean isOpaque ()
    {
        // Opaque only at full alpha, so Swing paints whatever lies behind a translucent stream.
        return super.isOpaque() && bAlpha >= 1.0f;
    }
    
    protected void paintComponent (Graphics g)
    {
        if (isOpaque())
        {
            Graphics2D g2d = (Graphics2D)g.create();
            g2d.setColor(getBackground());
            if (bAlpha < 1.0f)
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, bAlpha));
            g2d.fillRect(0, 0, getWidth(), getHeight());
            g2d.dispose();
        }
    }

    /**
     * Paint the render canvas with the current rendering hints
     */
    protected void paintRenderComponent (Graphics g)
    {
        // Any exception while rendering is swallowed and that paint is left incomplete.
        // getGraphicsConfiguration returns null before the component is in a displayed hierarchy,
        // and that case ends here too.
        try {
            int width = oRenderCanvas.getWidth();
            int height = oRenderCanvas.getHeight();
            Graphics2D g2d = (Graphics2D)g.create();
            if (bAlpha < 1.0f)
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, bAlpha));
            GraphicsConfiguration gc = getGraphicsConfiguration();
            // Hints are rebuilt only when the graphics configuration class changes, starting with
            // the first paint.
            if (gc.getClass() != oGraphicsConfigClass)
            {
                oGraphicsConfigClass = gc.getClass();
                updateRenderingHints(oGraphicsConfigClass);
            }
            if (!oRenderHints.isEmpty())
                g2d.setRenderingHints(oRenderHints);
            render(g2d, 0, 0, width, height);
            g2d.dispose();
        } catch (Exception e) {
        }
    }

    /**
     * JComponent capable of custom rendering using a back buffer
     */
    protected class RenderComponent
        extends JComponent
    {
        protected void paintComponent (Graphics g)
        {
            paintRenderComponent(g);
        }

        public boolean isOpaque ()
        {
            // Follows the outer component, so both agree on whether the background shows through.
            return CameraStream.this.isOpaque();
        }

        public boolean isLightweight ()
        {
            return true;
        }
    }

    /**
     * Sets the opacity of this component
     */
    public void setOpacity (float opacity)
    {
        this.bAlpha = opacity;
    }
    
    /**
     * Returns the opacity of this component
     */
    public float getOpacity ()
    {
        return this.bAlpha;
    }
    
    /**
     * Renders the BufferedImage using an OpenGL backing resource
     * This is assumed to be protected by the shared oLock
     */
    private void renderVolatileImage (BufferedImage bufferedImage)
    {
        // Assumes oLock is held. The buffer is sized to the frame, else the placeholder, else the
        // canvas. Overlays are laid out in those pixels, and volatileRender scales the result. The
        // loop repeats while video memory contents are lost during painting.
        do {

            /**
             * If the frame we want to render is not available, then we should
             * be rendering the placeholder, or the raw component dimensions
             */
            int w = 0;
            int h = 0;
            if (bufferedImage != null) 
            {
                w = bufferedImage.getWidth();
                h = bufferedImage.getHeight();
            }
            else if (imgPlaceholder != null)
            {
                w = imgPlaceholder.getWidth(null);
                h = imgPlaceholder.getHeight(null);
            }
            else
            {
                w = oRenderCanvas.getWidth();
                h = oRenderCanvas.getHeight();
            }

            /**
             * If the backing image has been flushed or resized, we must reset it
             */
            GraphicsConfiguration gc = getGraphicsConfiguration();
            // A validate() result other than incompatible keeps the image; only incompatibility or
            // a size change forces a new one. A placeholder that has not loaded reports -1, so
            // creating the image throws, and paintRenderComponent swallows that.
            if (imgVolatile == null || imgVolatile.getWidth() != w || imgVolatile.getHeight() != h ||
                    imgVolatile.validate(gc) == VolatileImage.IMAGE_INCOMPATIBLE)
            {
                if (imgVolatile != null)
                    imgVolatile.flush();
                imgVolatile = gc.createCompatibleVolatileImage(w, h);
                imgVolatile.setAccelerationPriority(1.0f);
            }

            /**
             * Paint all layers into the backing image
             */
            Graphics2D g = imgVolatile.createGraphics();
            // Layers are painted in this order. The loading, skipping and failure messages come
            // last so they sit on top of everything else.
            paintFrame(g, 0, 0, w, h);
            paintPlaceholder(g, 0, 0, w, h);
            paintZoom(g, 0, 0, w, h);
            paintFPS(g, 0, 0, w, h);
            paintVmd(g, 0, 0, w, h);
            paintWatermark(g, 0, 0, w, h);
            paintLpr(g, 0, 0, w, h);
            paintBox(g, 0, 0, w, h);
            paintLiveOverlay(g, 0, 0, w, h);
            paintPosOverlay(g, 0, 0, w, h);
            paintDriveTimeOverlay(g, 0, 0, w, h);
            paintLoading(g, 0, 0, w, h);
            paintSkipping(g, 0, 0, w, h);
            paintFailure(g, 0, 0, w, h);
            g.dispose();

        } while (imgVolatile.contentsLost());
    }
    
    /**
     * Attempt to render with the OpenGL volatile backing buffer
     */
    private void volatileRender (Graphics g, int x, int y, int w, int h)
    {
        do {

            /**
             * Check if the back buffer needs to be regenerated from the screen
             * image or image buffer
             */
            if (fIsUpdatePending || imgVolatile == null || 
                    imgVolatile.validate(getGraphicsConfiguration()) != VolatileImage.IMAGE_OK)
            {
                // The back buffer is rebuilt under oLock, which the refresh timer holds while it
                // changes imgCurr and the overlay data. Otherwise the cached buffer is simply
                // redrawn, scaled. Clearing fIsUpdatePending releases the throttle in
                // videoRefreshTimer.
                oLock.lock();
                try
                {
                    fIsUpdatePending = false;
                    renderVolatileImage(imgCurr);
                }
                finally
                {
                    oLock.unlock();
                }
            }
            g.drawImage(imgVolatile, x, y, w, h, this);

        } while (imgVolatile.contentsLost());
    }
    
    /**
     * Attempt to render to the non-volatile heap
     */
    private void heapRender (Graphics g, int x, int y, int w, int h)
    {
        // Heap painting draws every layer straight onto the canvas graphics, at canvas size, on
        // every paint.
        oLock.lock();
        try {
            fIsUpdatePending = false;
            paintFrame(g, x, y, w, h);
            paintPlaceholder(g, x, y, w, h);
            paintZoom(g, x, y, w, h);
            paintFPS(g, x, y, w, h);
            paintVmd(g, x, y, w, h);
            paintWatermark(g, x, y, w, h);
            paintLpr(g, x, y, w, h);
            paintBox(g, x, y, w, h);
            paintLiveOverlay(g, x, y, w, h);
            paintPosOverlay(g, x, y, w, h);
            paintDriveTimeOverlay(g, x, y, w, h);
            paintLoading(g, x, y, w, h);
            paintSkipping(g, x, y, w, h);
            paintFailure(g, x, y, w, h);
        } finally {
            oLock.unlock();
        }
    }
    
    /**
     * Attempt to render with the best available backing, be it volatile
     * OpenGL or non-volatile otherwise
     */
    private void render (Graphics g, int x, int y, int w, int h)
    {
        if (fUseVolatile)
            volatileRender(g, x, y, w, h);
        else
            heapRender(g, x, y, w, h);
        
        /**
         * Start the resource reaper after the first rendered frame
         */
        if (!fIsFrameRendered)
        {
            // Set once and never cleared here, so the reaper is started only by the first paint.
            fIsFrameRendered = true;
            if (!oTimerReaper.isRunning())
                oTimerReaper.restart();
        }
    }
    
    /**
     * Draw the current frame onto the dimensions of the back buffer. If a
     * zoom rectangle is established, draw only it.
     */
    public void paintFrame (Graphics g, int x, int y, int w, int h)
    {
        if (imgCurr == null) return;

        /* Clear placeholder once first frame is available */
        imgPlaceholder = null;

        /* Get the extents of the current image */
        int bImgW = imgCurr.getWidth();
        int bImgH = imgCurr.getHeight();
        if (bImgW == -1 || bImgH == -1) return;

        /* Compute the zoomed source region and draw the image object */
        int bZoomX1 = 0;
        int bZoomY1 = 0;
        int bZoomX2 = bImgW;
        int bZoomY2 = bImgH;
        if (rgbZoom[0] != -1 && rgbZoom[1] != -1 && rgbZoom[2] != -1 && 
            rgbZoom[3] != -1)
        {
            // Zoom corners are in back buffer coordinates and are mapped to frame pixels. On the
            // volatile path w equals the frame width, so they pass through unchanged. On the heap
            // path, a 640-wide canvas over a 1280-wide frame maps 100 to 200.
            bZoomX1 = rgbZoom[0] * bImgW / w;
            bZoomY1 = rgbZoom[1] * bImgH / h;
            bZoomX2 = rgbZoom[2] * bImgW / w;
            bZoomY2 = rgbZoom[3] * bImgH / h;
        }
        // The source region is stretched over the whole destination. Because the release logic
        // keeps the box at the canvas aspect, the zoomed picture is not distorted.
        g.drawImage(imgCurr, x, y, w + x, h + y, bZoomX1, bZoomY1, bZoomX2, bZoomY2, this);
    }
     
    /**
     * Render the zoom rectange
     */
    private void paintZoom (Graphics g, int x, int y, int w, int h)
    {
        if (imgCurr == null) return;

        /**
         * Determine the size of the draw zoom rectangle
         */
        int bLeft = -1;
        int bRight = -1;
        int bTop = -1;
        int bBottom = -1;

        /**
         * Once the zoom region is committed, stop drawing the drag rectangle
         */
        if (rgbZoom[0] != -1 && rgbZoom[1] != -1 && rgbZoom[2] != -1 && 
                rgbZoom[3] != -1)
        {
            // Committing a zoom discards the drag preview, so a later drag starts fresh.
            rgbDrawZoom[0] = -1;
            rgbDrawZoom[1] = -1;
        }
        else if (rgbZoom[0] != -1 && rgbZoom[1] != -1 && rgbZoom[2] == -1 && 
                rgbZoom[3] == -1 && rgbDrawZoom[0] != -1 && 
                rgbDrawZoom[1] != -1)
        {
            /**
             * Update the draw zoom rectangle as the mouse is dragged
             */
            bLeft = rgbZoom[0];
            bRight = rgbDrawZoom[0];
            if (bRight < bLeft)
            {
                bLeft = rgbDrawZoom[0];
                bRight = rgbZoom[0];
            }
            bTop = rgbZoom[1];
            bBottom = rgbDrawZoom[1];
            if (bBottom < bTop)
            {
                bTop = rgbDrawZoom[1];
                bBottom = rgbZoom[1];
            }

            /**
             * Draw the drag rectangle
             */
            Graphics2D gfx = (Graphics2D)g.create();
            gfx.setColor(Color.white);

            /**
             * Increase the stroke size when the back buffer is larger than the
             * canvas, so the rectangle stays visible after scaling
             */
            if (fUseVolatile && imgCurr.getWidth() > oRenderCanvas.getWidth())
                gfx.setStroke(new BasicStroke((float)imgCurr.getWidth() / oRenderCanvas.getWidth() + 1.0f));

            // Example: a 1280-wide frame on a 640-wide canvas gets a stroke 3 pixels wide.
            gfx.drawRect(bLeft, bTop, bRight - bLeft, bBottom - bTop);
            gfx.dispose();
        }
    }
    
    /**
     * Draw the current frames per second on the top left corner
     */
    private void paintFPS (Graphics g, int x, int y, int w, int h)
    {
        if (imgCurr == null) return;

        if (!fDrawFPS) return;
        long bTimeBetweenFrames = 0;
        for (int i=0; i<(rgbFrameTimes.length - 1); i++) 
            bTimeBetweenFrames += (rgbFrameTimes[i + 1] - rgbFrameTimes[i]);
        // Ten timestamps give nine intervals, averaged in whole milliseconds. Example: 40 ms apart
        // shows "25 fps". Until update() has filled every slot, the leftover zeros inflate the
        // average and the rate reads 0. Nothing is drawn while the average is 0.
        bTimeBetweenFrames /= rgbFrameTimes.length - 1;

        /**
         * Scale font with width of back buffer
         */
        int bSize = bFontSize - 6;
        // Both branches give (bFontSize - 6) * w / 640. With the default 18 that is 12 points at
        // 640 wide and 24 at 1280. The other overlays use the same scaling.
        if (!fUseVolatile)
            bSize = (int)((bSize / 640.0) * w);
        else
            bSize = (int)(bSize / (640.0 / w));

        /**
         * Display fps if non-zero time
         */
        if (bTimeBetweenFrames > 0)
        {
            String sFPS = (int)((1000.0/bTimeBetweenFrames) + 0.5) + " fps";
            Graphics2D gfx = (Graphics2D)g.create();
            gfx.setFont(gfx.getFont().deriveFont(Font.BOLD, bSize));
            gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
            gfx.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
            GlyphVector gv = gfx.getFont().createGlyphVector(
                gfx.getFontRenderContext(), sFPS);
            Shape shape = gv.getOutline();
            gfx.setStroke(new BasicStroke(0.5f));
            // The baseline is one line height of the incoming Graphics font plus 20 down, whatever
            // the derived font size.
            gfx.translate(10, g.getFontMetrics().getHeight() + 20);
            gfx.setColor(Color.BLACK);
            gfx.draw(shape);
            gfx.setColor(Color.WHITE);
            gfx.fill(shape);
            gfx.dispose();
        }
    }

    /**
     * Draw the watermark good/bad item
     */
    private void paintWatermark (Graphics g, int x, int y, int w, int h)
    {
        if (imgCurr == null) return;
        // Nothing is drawn unless the frame's watermark block asks for verification and is valid.
        if (oExtWatermarkB2 == null || !oExtWatermarkB2.getVerifyWatermark() ||
                !oExtWatermarkB2.checkIsValid())
            return;
        if (!fDrawWatermark) return;

        /**
         * Scale font with width of back buffer
         */
        int bSize = bFontSize - 6;
        if (!fUseVolatile)
            bSize = (int)((bSize / 640.0) * w);
        else
            bSize = (int)(bSize / (640.0 / w));

        /**
         * Draw the message
         */
        Graphics2D gfx = (Graphics2D)g.create();
        gfx.setFont(gfx.getFont().deriveFont(Font.BOLD, bSize));
        gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        gfx.setRenderingHint(RenderingHints.KEY_RENDERING,
            RenderingHints.VALUE_RENDER_QUALITY);

        /**
         * Once a frame fails verification, the watermark stays bad
         */
        if (!oExtWatermarkB2.checkIsVerified()) 
        {
            // Once set, fWatermarkBad stays true in this class, so later verified frames still
            // show "Bad".
            fWatermarkBad = true;
        }
        GlyphVector gv = gfx.getFont().createGlyphVector(
            gfx.getFontRenderContext(), fWatermarkBad ? "Watermark: Bad" : "Watermark: Good");
        Shape shape = gv.getOutline();
        gfx.setStroke(new BasicStroke(0.5f));
        gfx.translate(10, g.getFontMetrics().getHeight() + 20);
        gfx.setColor(Color.BLACK);
        gfx.draw(shape);
        gfx.setColor(fWatermarkBad ? Color.RED : Color.WHITE);
        gfx.fill(shape);
        gfx.dispose();
    }

    /**
     * Draw a single B2_EXT_VMD rubber-band
     */
    private void paintB2VmdWindow (Graphics g, int x, int y, int w, int h, B2_EXT_VMD oExtVmdB2)
    {
        // getWindowID() must be 0 to MAX_VMD_WINDOWS - 1, since it indexes both fVmdWinEdit and
        // vmdWinColor. Windows flagged in fVmdWinEdit are not drawn.
        if (fVmdWinEdit[oExtVmdB2.getWindowID()])
            return;

        /**
         * Scale font with width of back buffer
         */
        int bSize = bFontSize - 6;
        if (!fUseVolatile)
            bSize = (int)((bSize / 640.0) * w);
        else
            bSize = (int)(bSize / (640.0 / w));

        /**
         * Draw the message
         */
        Graphics2D gfx = (Graphics2D)g.create();
        gfx.setFont(gfx.getFont().deriveFont(Font.BOLD, bSize));
        gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        gfx.setRenderingHint(RenderingHints.KEY_RENDERING,
            RenderingHints.VALUE_RENDER_QUALITY);

        /**
         * First stroke the outline of the motion detection rectangle
         */
        gfx.setColor(vmdWinColor[oExtVmdB2.getWindowID()]);
        // Minus 1 keeps the right and bottom edges of the outline inside the window.
        gfx.drawRect(oExtVmdB2.getSx(w), oExtVmdB2.getSy(h), oExtVmdB2.getWidth(w) - 1,
                     oExtVmdB2.getHeight(h) - 1);

        /**
         * Create the level as text
         */
        String sVmd = oExtVmdB2.getMotionLevel() / 100.0 + "%";
        // The level is in hundredths of a percent, so 2550 shows "25.5%".
        GlyphVector gv = gfx.getFont().createGlyphVector(
            gfx.getFontRenderContext(), sVmd);
        Shape shape = gv.getOutline();
        gfx.setStroke(new BasicStroke(0.5f));

        /**
         * Always position the text at the right margin of the window, one line
         * lower for the EXT_VMD2 extension
         */
        FontMetrics fm = gfx.getFontMetrics();
        if (oExtVmdB2.getExtID() == B2_HEADER.EXT_VMD2)
            gfx.translate(oExtVmdB2.getEx(w) - (fm.stringWidth(sVmd) + 5),
                oExtVmdB2.getSy(h) + (fm.getHeight() * 2));
        else
            gfx.translate(oExtVmdB2.getEx(w) - (fm.stringWidth(sVmd) + 5), 
                oExtVmdB2.getSy(h) + fm.getHeight());
        gfx.setColor(Color.BLACK);
        gfx.draw(shape);

        /**
         * Indicate if alarm is currently active on this particular window
         */
        if (oExtVmdB2.isTrigger0())
            gfx.setColor(Color.GREEN);
        else
            gfx.setColor(Color.WHITE);
        gfx.fill(shape);

        /**
         * Clean up resources
         */
        gfx.dispose();
    }

    /**
     * Draw the simple single motion detection level
     */
    private void paintVmdOld (Graphics g, int x, int y, int w, int h)
    {
        if (imgCurr == null) return;
        if (fShowVmd && bVmdCurr >= 0)
        {
            /**
             * Scale font with width of back buffer
             */
            int bSize = bFontSize - 6;
            if (!fUseVolatile)
                bSize = (int)((bSize / 640.0) * w);
            else
                bSize = (int)(bSize / (640.0 / w));

            /**
             * Draw the message
             */
            String sVmd = bVmdCurr + "%";
            Graphics2D gfx = (Graphics2D)g.create();
            gfx.setFont(gfx.getFont().deriveFont(Font.BOLD, bSize));
            gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
            gfx.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
            GlyphVector gv = gfx.getFont().createGlyphVector(
                gfx.getFontRenderContext(), sVmd);
            Shape shape = gv.getOutline();
            gfx.setStroke(new BasicStroke(0.5f));
            gfx.translate(w - 50, g.getFontMetrics().getHeight() + 20);
            gfx.setColor(Color.BLACK);
            gfx.draw(shape);
            gfx.setColor(Color.WHITE);
            gfx.fill(shape);
            gfx.dispose();
        }
    }

    /**
     * Draw the extended B2 VMD text rubber-bands
     */
    private void paintVmd (Graphics g, int x, int y, int w, int h)
    {
        if (imgCurr == null) return;
        // B2 windows are also drawn only while bVmdCurr is at least 0. setShowVmd resets it to -1
        // until a frame supplies a level.
        if (fShowVmd && bVmdCurr >= 0)
        {
            // Frames without B2 windows fall back to the single percentage at the top right.
            if (rgoExtVmdB2.size() == 0)
            {
                paintVmdOld(g, x, y, w, h);
                return;
            }

            for (B2_EXT_VMD oExtVmdB2 : rgoExtVmdB2)
                paintB2VmdWindow(g, x, y, w, h, oExtVmdB2);
        }
    }

    /**
     * Draw LPR ROI region
     */
    private void paintLpr (Graphics g, int x, int y, int w, int h)
    {
        if (imgCurr == null || oExtLprB2 == null)
            return;

        if (fShowLpr && !fRoiEdit)
        {
            /**
             * Scale font with width of back buffer
             */
            int bSize = bFontSize - 6;
            if (!fUseVolatile)
                bSize = (int)((bSize / 640.0) * w);
            else
                bSize = (int)(bSize / (640.0 / w));

            Graphics2D gfx = (Graphics2D)g.create();
            gfx.setFont(gfx.getFont().deriveFont(Font.BOLD, bSize));
            gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
            gfx.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);

            gfx.setColor(Color.WHITE);
            gfx.drawRect(oExtLprB2.getRoiSx(w), oExtLprB2.getRoiSy(h),
                oExtLprB2.getRoiEx(w) - oExtLprB2.getRoiSx(w) - 1,
                oExtLprB2.getRoiEy(h) - oExtLprB2.getRoiSy(h) - 1);

            gfx.setColor(Color.GREEN);
            // The four points are joined as a closed outline: P1, P2, P3, P4 and back to P1.
            gfx.drawLine(oExtLprB2.getP1x(w), oExtLprB2.getP1y(h), oExtLprB2.getP2x(w), oExtLprB2.getP2y(h));
            gfx.drawLine(oExtLprB2.getP2x(w), oExtLprB2.getP2y(h), oExtLprB2.getP3x(w), oExtLprB2.getP3y(h));
            gfx.drawLine(oExtLprB2.getP3x(w), oExtLprB2.getP3y(h), oExtLprB2.getP4x(w), oExtLprB2.getP4y(h));
            gfx.drawLine(oExtLprB2.getP4x(w), oExtLprB2.getP4y(h), oExtLprB2.getP1x(w), oExtLprB2.getP1y(h));

            /**
             * Create plate as text
             */
            String sInfo = "";
            // A state outside 0 to 5 leaves the text empty, so no label is drawn.
            switch (oExtLprB2.getState()) {
            case 0:
                sInfo = "WAITING";
                break;
            case 1:
                sInfo = "[ " + oExtLprB2.getLPN() + " ] " + oExtLprB2.getDetectionTime() + "s";
                break;
            case 2:
                sInfo = "HIT [ " + oExtLprB2.getLastHitLPN() + " ] " + oExtLprB2.getDetectionTime() + "s";
                break;
            case 3:
                sInfo = "MISS " + oExtLprB2.getDetectionTime() + "s";
                break;
            case 4:
                sInfo = "TIMEOUT " + oExtLprB2.getDetectionTime() + "s";
                break;
            case 5:
                sInfo = "SAMEPLATE";
                break;
            }

            GlyphVector gv = gfx.getFont().createGlyphVector(
                gfx.getFontRenderContext(), sInfo);
            Shape shape = gv.getOutline();
            gfx.setStroke(new BasicStroke(0.5f));

            FontMetrics fm = gfx.getFontMetrics();
            gfx.translate(oExtLprB2.getRoiEx(w) - (fm.stringWidth(sInfo) + 5),
                oExtLprB2.getRoiSy(h) + fm.getHeight());
            gfx.setColor(Color.BLACK);
            gfx.draw(shape);

            // Only a hit is filled white; every other state is gray.
            if (oExtLprB2.getState() == 2)
                gfx.setColor(Color.WHITE);
            else
                gfx.setColor(Color.GRAY);

            gfx.fill(shape);
            gfx.dispose();
        }
    }

    /**
     * Draw the placeholder if there is no image to display
     */
    private void paintPlaceholder (Graphics g, int x, int y, int w, int h)
    {
        /**
         * Only draw the placeholder if we don't have a current frame
         */
        if (imgCurr != null) return;

        /**
         * When the component is initially displayed, it's width and height
         * are initialized to 1. Once the placeholder is loaded, we need to be
         * able to have a reference frame in which to scale the image to. So,
         * since the placeholder will be reloaded anyway, let it hack the
         * resolution to load the correct sized image. Once the current frame
         * can be shown, we'll clear the placeholder if we have the imgCurr.
         */
        if (w == 1)
        {
            w = 320;
            h = 240;
        }

        /**
         * Load the placeholder using a relative dimension
         */
        if (imgPlaceholder == null && sPlaceholder != null)
        {
            try {
                // A failed load leaves imgPlaceholder null and is retried on every paint.
                // paintFrame clears it once a frame exists, so after a stop it reloads at the
                // current size.
                imgPlaceholder = ImageLoader.GetImage(sPlaceholder, new RelativeDimension(w, h));
            } catch (Exception e) {
            }
        }

        /**
         * If we have one, show it, otherwise just the component display message
         */
        if (imgPlaceholder != null)
        {
            g.drawImage(imgPlaceholder, x, y, w, h, this);
        }
        else
        {
            Graphics gfx = g.create();
            // With translucency the fill is skipped so the parent shows through under the text.
            if (bAlpha >= 1.0f)
            {
                gfx.setColor(getBackground());
                gfx.fillRect(x, y, w, h);
            }
            gfx.setColor(Color.BLACK);
            String sMsg = sUserAgent + " Ready";
            FontMetrics fm = gfx.getFontMetrics();
            int bWidth = fm.stringWidth(sMsg);
            gfx.drawString(sMsg, (w - bWidth) / 2, h / 2);
            gfx.dispose();
        }
    }

    /**
     * Draw a message if the connection has failed after trying to play the
     * specified URL
     */
    private void paintFailure (Graphics g, int x, int y, int w, int h)
    {
        // Drawn only while the parser runs, reports a connect failure and is not paused.
        if (!oParser.isRunning()) return;
        if (oParser.isConnectFailure() && !oParser.isPaused())
        {
            Graphics2D gfx = (Graphics2D)g.create();

            /**
             * If there is no placeholder, draw a big blue background
             */
            if (imgPlaceholder == null)
            {
                gfx.setColor(Color.BLUE);
                gfx.fillRect(x, y, w, h);
            }

            /**
             * Now show the connection error message within the border
             */
            String sMsg = oParser.getErrorMsg();
            gfx.setColor(Color.RED);
            gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
            gfx.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);

            /**
             * Adjust the font based on the ratio of the current buffer width
             * to the 640 width of error msg
             */
            int bSize = 32;
            // 32 points at 640 wide, scaled with the width, so 64 at 1280.
            if (!fUseVolatile)
                bSize = (int)((bSize / 640.0) * w);
            else
                bSize = (int)(bSize / (640.0 / w));
            gfx.setFont(gfx.getFont().deriveFont(Font.BOLD, bSize));

            /**
             * Center the text on the screen
             */
            FontMetrics fm = gfx.getFontMetrics();
            Rectangle2D oRect = fm.getStringBounds(sMsg, gfx);
            // Centered horizontally. Vertically it sits near the bottom when a placeholder is
            // shown, otherwise lower than middle. Example: h 480, text 40 tall, no placeholder: y
            // = 440 / 2 + 80 = 300.
            x = (w - (int)oRect.getWidth()) / 2 + x;
            y = h - (int)oRect.getHeight() + y;
            if (imgPlaceholder == null)
                y = (y / 2) + ((int)oRect.getHeight() * 2);
            gfx.drawString(sMsg, x, y);
            gfx.dispose();
        }
    }

    /**
     * Draw a message if the video is being buffered before displaying further
     * frames
     */
    private void paintLoading (Graphics g, int x, int y, int w, int h)
    {
        // Suppressed while a seek is pending, when paintSkipping shows instead, and on a connect
        // failure.
        if (fSeekPending) return;
        if (!fBuffering) return;
        if (!oParser.isRunning()) return;
        if (oParser.isConnectFailure()) return;

        Graphics2D gfx = (Graphics2D)g.create();
        String sMsg = "Loading...";

        /**
         * Now show the loading message
         */
        gfx.setColor(Color.BLACK);
        gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        gfx.setRenderingHint(RenderingHints.KEY_RENDERING,
            RenderingHints.VALUE_RENDER_QUALITY);

        /**
         * Adjust the font based on the ratio of the current buffer width to
         * the 640 width of error msg
         */
        int bSize = 32;
        if (!fUseVolatile)
            bSize = (int)((bSize / 640.0) * w);
        else
            bSize = (int)(bSize / (640.0 / w));
        gfx.setFont(gfx.getFont().deriveFont(Font.BOLD, bSize));

        /**
         * Center the text on the screen
         */
        FontMetrics fm = gfx.getFontMetrics();
        Rectangle2D oRect = fm.getStringBounds(sMsg, gfx);
        x = (w - (int)oRect.getWidth()) / 2 + x;
        y = h - (int)oRect.getHeight() + y;
        if (imgPlaceholder == null)
            y = (y / 2) + ((int)oRect.getHeight() * 2);
        gfx.drawString(sMsg, x, y);
        gfx.dispose();
    }

    /**
     * Draw a message indicating that the seek offset is being reached
     */
    private void paintSkipping (Graphics g, int x, int y, int w, int h)
    {
        if (!fSeekPending) return;
        if (!oParser.isRunning()) return;
        if (oParser.isConnectFailure()) return;

        Graphics2D gfx = (Graphics2D)g.create();
        String sMsg = "Skipping to search time...";

        /**
         * Now show the skipping message
         */
        gfx.setColor(Color.BLUE);
        gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        gfx.setRenderingHint(RenderingHints.KEY_RENDERING,
            RenderingHints.VALUE_RENDER_QUALITY);

        /**
         * Adjust the font based on the ratio of the current buffer width to
         * the 640 width of error msg
         */
        int bSize = 32;
        if (!fUseVolatile)
            bSize = (int)((bSize / 640.0) * w);
        else
            bSize = (int)(bSize / (640.0 / w));
        gfx.setFont(gfx.getFont().deriveFont(Font.BOLD, bSize));

        /**
         * Center the text on the screen
         */
        FontMetrics fm = gfx.getFontMetrics();
        Rectangle2D oRect = fm.getStringBounds(sMsg, gfx);
        x = (w - (int)oRect.getWidth()) / 2 + x;
        y = h - (int)oRect.getHeight() + y;
        if (imgPlaceholder == null)
            y = (y / 2) + ((int)oRect.getHeight() * 2);
        gfx.drawString(sMsg, x, y);
        gfx.dispose();
    }
    
    /**
     * Draw the red bounding rectangle around the frame
     */
    private void paintBox (Graphics g, int x, int y, int w, int h)
    {
        if (fDrawBox && imgCurr != null)
        {
            Graphics2D gfx = (Graphics2D)g.create();
            gfx.setColor(Color.red);
            // The 10-pixel stroke is centered on the edge, so the outer half falls outside the
            // buffer.
            gfx.setStroke(new BasicStroke(10));
            gfx.drawRect(x, y, w, h);
            gfx.dispose();
            // The beep sounds on every paint while the box shows.
            if (fBeep)
                Toolkit.getDefaultToolkit().beep();
        }
    }

    /**
     * Render the text of the POS log
     */
    private void paintPosOverlay (Graphics g, int x, int y, int w, int h)
    {
        if (imgCurr == null) return;
        if (rgsPosOverlay == null && rgoExtPosB2.size() == 0) return;

        /**
         * Scale font with width of back buffer
         */
        int bSize = bFontSize - 6;
        if (!fUseVolatile)
            bSize = (int)((bSize / 640.0) * w);
        else
            bSize = (int)(bSize / (640.0 / w));

        /**
         * Should we show a message to open the POS log?
         */
        if (fShowOverlayDialog && rgoExtPosB2.size() > 0)
        {
            // While the POS dialog is visible, neither the prompt nor the lines are drawn.
            if (isPosDialogVisible())
                return;
            int bX = 0;
            int bY = 0;
            String sMsg = "Click to Open POS Log";
            Graphics2D gfx = (Graphics2D)g.create();
            gfx.setFont(gfx.getFont().deriveFont(Font.BOLD, bSize));
            gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
            gfx.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);

            /**
             * Create a shaded box over top of where the video is drawn so the 
             * overlay text stands out
             */
            gfx.setColor(Color.BLACK);
            gfx.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.60f));
            gfx.fillRect(bX - 1, bY, gfx.getFontMetrics().stringWidth(sMsg) + 2,
                gfx.getFontMetrics().getHeight() + 5);

            /**
             * Write out the message and remember its bounds for click detection
             */
            GlyphVector gv = gfx.getFont().createGlyphVector(
                gfx.getFontRenderContext(), sMsg);
            Shape shape = gv.getOutline();
            gfx.setStroke(new BasicStroke(0.5f));
            gfx.translate(bX, bY + gfx.getFontMetrics().getHeight());
            // Outline bounds of the prompt in back buffer coordinates, shifted to where the text
            // is drawn. mouseClicked tests clicks against this after the same scaling.
            rectOverlay = gv.getOutline().getBounds();
            rectOverlay.x += bX;
            rectOverlay.y += bY + gfx.getFontMetrics().getHeight();
            gfx.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
            gfx.setColor(Color.BLACK);
            gfx.draw(shape);
            gfx.setColor(Color.YELLOW);
            gfx.fill(shape);
            gfx.dispose();
            return;
        }

        /**
         * Or otherwise draw the POS lines on the screen
         */
        if (rgsPosOverlay == null)
        {
            return;
        }
        else
        {
            Graphics2D gfx = (Graphics2D)g.create();
            gfx.setFont(gfx.getFont().deriveFont(Font.BOLD, bSize));
            gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
            gfx.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);

            /**
             * First draw shaded box behind the lines
             */
            int b = 0;
            int bStringWidth = 0;
            for (String s : rgsPosOverlay) {
                b = gfx.getFontMetrics().stringWidth(s);
                if (b > bStringWidth)
                    bStringWidth = b;
            }
            gfx.setColor(Color.BLACK);
            // The box behind the lines uses 20% black, against 60% behind the prompt.
            gfx.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.20f));
            gfx.fillRect(9, 10, bStringWidth + 2, 
                (rgsPosOverlay.length * gfx.getFontMetrics().getHeight()) + 5);
            gfx.dispose();

            /**
             * Draw each of the lines
             */
            for (int ix = 0; ix < rgsPosOverlay.length; ix++)
            {
                /**
                 * Draw outlined text
                 */
                gfx = (Graphics2D)g.create();
                gfx.setFont(gfx.getFont().deriveFont(Font.BOLD, bSize));
                gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
                gfx.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
                GlyphVector gv = gfx.getFont().createGlyphVector(
                    gfx.getFontRenderContext(), rgsPosOverlay[ix]);
                Shape shape = gv.getOutline();
                gfx.setStroke(new BasicStroke(0.5f));
                // Line ix sits on baseline 10 + (ix + 1) * line height, starting at x 10.
                gfx.translate(10, 10 + (ix + 1) * gfx.getFontMetrics().getHeight());
                gfx.setColor(Color.BLACK);
                gfx.draw(shape);
                gfx.setColor(Color.WHITE);
                gfx.fill(shape);
                gfx.dispose();
            }
        }
    }
    /**
     * Draw the live-overlay if it has been established
     */
    private void paintLiveOverlay (Graphics g, int x, int y, int w, int h)
    {
        if (imgCurr == null) return;
        if (!fLiveOverlay) return;

        /**
         * Scale font with width of back buffer
         */
        int bSize = bFontSize - 6;
        if (!fUseVolatile)
            bSize = (int)((bSize / 640.0) * w);
        else
            bSize = (int)(bSize / (640.0 / w));

        /**
         * Draw the camera name bottom left
         */
        if (sOverlayName != null && !sOverlayName.equals(""))
        {
            Graphics2D gfx = (Graphics2D)g.create();
            gfx.setFont(gfx.getFont().deriveFont(Font.BOLD, bSize));
            gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
            gfx.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
            GlyphVector gv = gfx.getFont().createGlyphVector(
                gfx.getFontRenderContext(), sOverlayName);
            Shape shape = gv.getOutline();
            gfx.setStroke(new BasicStroke(0.5f));
            gfx.translate(10, h - gfx.getFontMetrics().getHeight());
            gfx.setColor(Color.BLACK);
            gfx.draw(shape);
            gfx.setColor(Color.WHITE);
            gfx.fill(shape);
            gfx.dispose();
        }

        /**
         * Draw the date time bottom right
         */
        if (sOverlayTimestamp != null && !sOverlayTimestamp.equals(""))
        {
            // Lines are drawn from the last one upward, each one line height higher. The time
            // shares the name's baseline and the date sits above it. A timestamp shorter than 14
            // characters throws here, and paintRenderComponent abandons the paint.
            String[] rgs = getTimeAsText(sOverlayTimestamp, sOverlayFormat).split("\n");
            int ix = rgs.length - 1;
            int bOffset = 1;
            while (ix >= 0)
            {
                Graphics2D gfx = (Graphics2D)g.create();
                gfx.setFont(gfx.getFont().deriveFont(Font.BOLD, bSize));
                gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
                gfx.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
                GlyphVector gv = gfx.getFont().createGlyphVector(
                    gfx.getFontRenderContext(), rgs[ix]);
                Shape shape = gv.getOutline();
                gfx.setStroke(new BasicStroke(0.5f));
                gfx.translate(w - gfx.getFontMetrics().stringWidth(rgs[ix]) - 10,
                    h - gfx.getFontMetrics().getHeight() * bOffset);
                gfx.setColor(Color.BLACK);
                gfx.draw(shape);
                gfx.setColor(Color.WHITE);
                gfx.fill(shape);
                gfx.dispose();
                ix--;
                bOffset++;
            }
        }
    }

    /**
     * Draw the drivetime overlay sign if it has been established
     */
    private void paintDriveTimeOverlay (Graphics g, int x, int y, int w, int h)
    {
        if (imgCurr == null) return;
        if ("".equals(this.sOverlayDrive)) return;

        Color oColorAvg = Color.RED;
        String sTimeAvg = "";
        Color oColorCurr = Color.RED;
        String sTimeCurr = "";
        // The text holds up to two "C-text" parts joined by "~", average first and current second.
        // C is "G" for green, "Y" for yellow, and anything else gives red. Example: "G-5 min~Y-7
        // min". A part without exactly one "-" hides the whole sign, so a time text containing "-"
        // is not shown.
        String[] rgs = sOverlayDrive.split("~");
        String[] rgs2 = rgs[0].split("-");
        if (rgs2.length != 2) return;
        if (rgs2[0].equals("G"))
            oColorAvg = Color.GREEN;
        else if (rgs2[0].equals("Y"))
            oColorAvg = Color.YELLOW;
        sTimeAvg = rgs2[1];
        if (rgs.length > 1)
        {
            rgs2 = rgs[1].split("-");
            if (rgs2.length != 2) return;
            if (rgs2[0].equals("G"))
                oColorCurr = Color.GREEN;
            else if (rgs2[0].equals("Y"))
                oColorCurr = Color.YELLOW;
            sTimeCurr = rgs2[1];
        }
        
       /**
        * Setup the font size for drawing
        */
        int bSize = bFontSize;
        if (!fUseVolatile)
        {
            bSize = (int)((bSize / 640.0) * w);
            // Only the heap path enforces the 10-point minimum.
            if (bSize < 10)
                bSize = 10;
        }
        else
        {
            bSize = (int)(bSize / (640.0 / w));
        }
        Graphics gfx = g.create();
        gfx.setFont(gfx.getFont().deriveFont(Font.BOLD, bSize));

        /** 
         * Draw the drivetime message text
         */
        int my_y = 0, my_x = 0;
        String s = sTimeAvg;
        if (sTimeCurr.length() > s.length())
            s = sTimeCurr;
        // Both boxes take the width of the longer text plus 10. The current box is stacked
        // directly below the average one at the top left.
        int my_w = gfx.getFontMetrics().stringWidth(s) + 10;
        int my_h = gfx.getFontMetrics().getHeight()+10;
        gfx.setColor (oColorAvg);
        gfx.fillRect (my_x, my_y, my_w, my_h);
        gfx.setColor (Color.BLACK);
        gfx.drawString (sTimeAvg, (my_x + 5), (my_y + my_h - 10));
        if (!sTimeCurr.equals(""))
        {
            gfx.setColor (oColorCurr);
            gfx.fillRect (my_x, (my_y + my_h), my_w, my_h);
            gfx.setColor (Color.BLACK);
            gfx.drawString (sTimeCurr, (my_x + 5), ((my_y + my_h * 2) - 10));
        }
                    
        /** Clean up resources and return from drawing*/
        gfx.dispose();
    }

    /**
     * From a yyyyMMddHHmmss timestamp, build a date line and a time line in
     * the requested format, separated by a newline
     */
    public String getTimeAsText (String sTimestamp, String sFormat)
    {
        // Needs at least 14 characters in yyyyMMddHHmmss order, or substring throws. A non-numeric
        // hour raises NumberFormatException. Dates come out with "-" between fields whatever
        // separator the format names, and an unknown format falls back to the first layout.
        String s = sTimestamp;
        String sMonth = s.substring(4, 6);
        String sDay = s.substring(6, 8);
        String sYear = s.substring(0, 4);
        String sHour = s.substring(8, 10);
        String sMinute = s.substring(10, 12);
        String sSecond = s.substring(12, 14);
        String sTOD = "AM";
        int bHour = Integer.parseInt(sHour);
        // Example: hour 00 becomes 12 AM, 12 stays 12 PM, and 13 becomes 1 PM, with no zero
        // padding. Only the "hh ... PP" formats use this.
        if (bHour == 0)
        {
            bHour = 12;
            sTOD = "AM";
        }
        else if (bHour == 12)
        {
            sTOD = "PM";
        }
        else if (bHour > 12)
        {
            sTOD = "PM";
            bHour -= 12;
        }
        if (sFormat.equals("MM/DD/YYYY HH:MM:SS"))
            return sMonth + "-" + sDay + "-" + sYear + "\n" + sHour + ":" + sMinute + ":" + sSecond;
        else if (sFormat.equals("DD/MM/YYYY HH:MM:SS"))
            return sDay + "-" + sMonth + "-" + sYear + "\n" + sHour + ":" + sMinute + ":" + sSecond;
        else if (sFormat.equals("MM/DD/YYYY hh:MM:SS PP"))
        {
            sHour = String.valueOf(bHour);
            return sMonth + "-" + sDay + "-" + sYear + "\n" + sHour + ":" + sMinute + ":" + sSecond + " " + sTOD;
        }
        else if (sFormat.equals("DD/MM/YYYY hh:MM:SS PP"))
        {
            sHour = String.valueOf(bHour);
            return sDay + "-" + sMonth + "-" + sYear + "\n" + sHour + ":" + sMinute + ":" + sSecond + " " + sTOD;
        }
        else
            return sMonth + "-" + sDay + "-" + sYear + "\n" + sHour + ":" + sMinute + ":" + sSecond;
    }

    /**
     * Record the frame time for the FPS counter and repaint the render canvas
     * on the event dispatch thread
     */
    private final void update ()
    {
        // Runs on the event dispatch thread. The FPS history shifts only while FPS display is on,
        // so turning it on starts from old times. paintImmediately paints synchronously instead of
        // queuing a repaint.
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                if (fDrawFPS)
                    for (int i=0; i<rgbFrameTimes.length - 1; i++) 
                        rgbFrameTimes[i] = rgbFrameTimes[i + 1];
                if (fDrawFPS)
                    rgbFrameTimes[rgbFrameTimes.length - 1] = System.currentTimeMillis();
                if (oRenderCanvas.isVisible())
                    oRenderCanvas.paintImmediately(0, 0, oRenderCanvas.getWidth(), 
                        oRenderCanvas.getHeight());
            }
        });
    }

    /**
     * Resource recycling, with BufferedImage, if dimensions do not change we
     * reuse the current image.
     */
    private BufferedImage getBufferedImage (int width, int height)
    {
        // Reuse means the RGB copy writes into the image on display, under oLock. Priority 0 asks
        // Java2D not to accelerate it.
        if (imgCurr != null && imgCurr.getWidth() == width && 
                imgCurr.getHeight() == height)
            return imgCurr;
        if (imgCurr != null)
            imgCurr.flush();
        imgCurr = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        imgCurr.setAccelerationPriority(0.0f);
        return imgCurr;
    }

    private int bImgWidth = 0;
    private int bImgHeight = 0;
    private int bImgLength = 0;
    /**
     * Index of the newline that ends the RGB header. Pixel data starts one byte later.
     */
    private int bHeaderLength = 0;

    public void schedule_refresh (int bDelay)
    {
        // Stopping first makes the new delay count from now. The timer fires once per call.
        if (oVideoTimer.isRunning())
            oVideoTimer.stop();
        oVideoTimer.setDelay(bDelay);
        oVideoTimer.setInitialDelay(bDelay);
        oVideoTimer.start();
    }

    public void cancel_refresh ()
    {
        if (oVideoTimer.isRunning())
            oVideoTimer.stop();
    }

    /**
     * Keeps bVideoClock as the predicted pts of the next frame. A non-zero pts resets it, a zero
     * pts is replaced by the prediction, and every call advances it by the parser's time base.
     * Example: pts 2.00 with a time base of 0.04 leaves the clock at 2.04.
     */
    private double synchronize_video (double bPts)
    {
        /**
         * If we do not have a valid current 'bVideoClock' pts value, then
         * attempt to fill it from the passed in presentation timestamp
         */
        if (bPts != 0)
            bVideoClock = bPts;
        else
            bPts = bVideoClock;

        /**
         * Update the video clock to the next expected pts
         */
        double bFrameDelay = oParser.getTimeBase();
        bVideoClock += bFrameDelay;

        return bPts;
    }

    /**
     * Decides whether playback may leave the buffering state. It is true when the stream is fully
     * received or the buffer is full. Otherwise it is true only when more than the computed frame
     * count is buffered, and fewer frames than the margin always give false.
     */
    private boolean isEnoughBuffered ()
    {
        /**
         * No more buffer to play
         */
        if (bufVideo.isStreamFinished()) return true;

        /**
         * Haven't finished download, but the buffer is full anyway
         */
        if (bufVideo.isBufferFull()) return true;

        /**
         * Using the average frame size and the download speed, estimate the
         * rate at which frames are being downloaded
         */
        double bDownloadRate = 1.0 / ((oParser.getFrameSize() / 1000.0) / oParser.getDownloadSpeed());

        /**
         * Estimate the number of frames left in the movie and how many of them
         * must be buffered before playback can continue uninterrupted
         */
        double bDisplayRate = 1.0 / oParser.getTimeBase() * bSpeed;
        // bDownloadRate above works out to getDownloadSpeed() * 1000 / getFrameSize(), and
        // bDisplayRate to frames per second scaled by speed.
        int bFramesLeft = bufVideo.getFrameTotal() - bufVideo.getCurrentIndex();
        // bSpeed enters twice, once through bDisplayRate, so the five-second margin grows with the
        // square of the speed. With a time base of 0.04 that is 125 frames at speed 1 and 500 at
        // speed 2.
        int bFramesExtra = (int)(5.0 * bDisplayRate * bSpeed);
        // The frames to hold before resuming are the share of the remaining frames that
        // downloading would not keep up with, plus the margin. Example: 1000 frames left, download
        // rate 12.5 and display rate 25 give 1000 - 500 + 125 = 625.
        int bNumFrames = (int)(bFramesLeft - (bDownloadRate * bFramesLeft / bDisplayRate) + 0.5) + bFramesExtra;

        /**
         * Require an extra 5 seconds of frames as a buffer to prevent too much
         * stopping and starting during downloading.
         */
        if (bufVideo.getBufferCount() < bFramesExtra)
        {
            return false;
        }
        else if (bufVideo.getBufferCount() > bNumFrames)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Get the timeout value in milliseconds in order for the next frame
     */
    private int getSyncRefreshDelay (double bPts)
    {
        /**
         * Derive the delay from the discrepancy in PTS values of this frame
         */
        this.synchronize_video(bPts);
        // The result of synchronize_video is not used here, so bDelay comes from the raw pts. A
        // pts of 0 gives a non-positive delay. Like a jump of more than 5 seconds, it falls back
        // to the previous frame's delay. Example: pts 1.04 after 1.00 gives 0.04.
        double bDelay = bPts - bFrameLastPts;
        if (bDelay <= 0 || bDelay > 5.0) bDelay = bFrameLastDelay;
        bFrameLastDelay = bDelay;
        bFrameLastPts = bPts;

        // Example: at speed 2.0 a delay of 0.04 becomes 0.02.
        if (bSpeed != 1.0)
            bDelay = bDelay / bSpeed;

        /* 
         * Optionally synchronize with the audio clock for sync using A/V Sync
         */
        double bRefClock = aPlayer.getAudioClock();
        // -1.0 means there is no audio clock. Using the frame's own pts then leaves no difference
        // to correct. Away from speed 1.0, bDiff stays 0 as well.
        if (bRefClock == -1.0) bRefClock = bPts;
        double bDiff = 0;
        if (bSpeed == 1.0) bDiff = bPts - bRefClock;

        /* 
         * Skip or repeat the frame based on odd values on the A/V discrepancy
         */
        double bSyncThreshold = (bDelay > AV_SYNC_THRESHOLD) ? bDelay : AV_SYNC_THRESHOLD;
        double bActualDelay;
        // Corrections apply only when video and audio are less than AV_NOSYNC_THRESHOLD apart. The
        // threshold is the frame delay, but at least AV_SYNC_THRESHOLD. Example with delay 0.04:
        // audio ahead by 0.06 (bDiff -0.06) shows the frame at once, and audio behind by 0.04
        // doubles the wait to 0.08.
        if (Math.abs(bDiff) < AV_NOSYNC_THRESHOLD)
        {
            if (bDiff <= -bSyncThreshold)
                bDelay = 0.0;
            else if (bDiff >= bSyncThreshold)
                bDelay = 2.0 * bDelay;
        }

        /**
         * If the PTS is earlier than the audio presentation time stamp, then
         * display it as soon as possible
         */
        if (bDiff < 0.0) bDelay = 0.0;

        /**
         * Start display timer at the new delay time
         */
        bFrameTimer += bDelay;
        // bFrameTimer is an absolute target time in seconds, advanced frame by frame. A late tick
        // therefore shortens the next wait instead of pushing all later frames back. The 10 ms
        // floor keeps the timer from firing with no delay. Example: target 100.050 at now 100.020
        // gives 30 ms.
        bActualDelay = bFrameTimer - (System.currentTimeMillis() / 1000.0);
        if (bActualDelay < 0.010)
            bActualDelay = 0.010;

        // Rounded to whole milliseconds for the Swing timer, so 0.0304 s becomes 30.
        return (int)((bActualDelay * 1000.0) + 0.5);
    }

    /**
     * Set a property, in this case whether this image should be drawn up, based
     * on the JPEG file's metadata
     */
    private void parseComment (IIOMetadata meta)
    {
        // Reads the first "com" node of the standard JPEG metadata tree. With no comment, item(0)
        // is null and getAttribute throws. Any "R" in the comment turns the border on, and
        // anything else turns it off.
        IIOMetadataNode oNode = (IIOMetadataNode)((Element)meta.getAsTree(
            "javax_imageio_jpeg_image_1.0")).getElementsByTagName("com").item(0);
        String sComment = oNode.getAttribute("comment");
        this.fDrawBox = sComment.contains("R");
    }

    /**
     * Since each rendered frame causes the video canvas to become active, use
     * a Timer to handle the display for each parsed frame
     */
    private ActionListener videoRefreshTimer = new ActionListener()
    {
        // Runs on the event dispatch thread. Every path that returns while holding oLock unlocks
        // first. The timer does not repeat, so a path that returns without schedule_refresh ends
        // the loop until play, pause or seek schedules it again.
        public void actionPerformed (ActionEvent evt)
        {
            try {

            /**
             * If we couldn't acquire the lock to display the next frame, then
             * try again in a little bit.
             */
            if (!oLock.tryLock())
            {
                // tryLock keeps this thread from blocking while a paint holds oLock; the tick is
                // retried after 10 ms.
                schedule_refresh(10);
                return;
            }

            /**
             * If the stream has stopped, don't do anything else
             */
            if (!fPlaying)
            {
                oLock.unlock();
                cancel_refresh();
                // Marks the canvas dirty so the last paint after stopping shows the stopped state.
                // No further tick is scheduled.
                fIsUpdatePending = true;
                update();
                return;
            }

            /**
             * If the last frame was not rendered to the video canvas yet,
             * throttle reading the next frame
             */
            if (fIsUpdatePending)
            {
                oLock.unlock();
                // Waits for the previous frame to be painted before decoding another.
                // volatileRender or heapRender clears the flag, so decoding never runs ahead of
                // the display.
                schedule_refresh(10);
                return;
            }

            /**
             * If there is a problem connecting to server, reattempt
             */
            if (!fPaused && oParser.isConnectFailure())
            {
                oLock.unlock();
                // Retries once a second while the parser reports a connect failure. The repaint
                // lets paintFailure show the message.
                schedule_refresh(1000);
                fIsUpdatePending = true;
                update();
                return;
            }

            /**
             * If the user has requested a seek to a certain time, attempt to
             * seek in the buffer first.
             */
            if (fSeekPending && !fFireStreamChangeStart)
            {
                // A pending time seek is retried every 250 ms until the target is buffered; seek()
                // then clears fSeekPending. The retry waits until the stream start event has
                // fired.
                seek(sSeekType, bSeekAmount);
                fireStreamChangeUpdate(-1, bufVideo.getBufferStart(),
                    bufVideo.getBufferEnd());
                oLock.unlock();
                schedule_refresh(250);
                return;
            }

            /**
             * If the player is paused and is not in the middle of a seek, then
             * exit the render loop
             */
            if (fPaused && !fSeek && !fFireStreamChangeStart)
            {
                // While paused, the loop keeps ticking every 250 ms only to report the buffer
                // extents to listeners.
                fireStreamChangeUpdate(-1, bufVideo.getBufferStart(),
                    bufVideo.getBufferEnd());
                oLock.unlock();
                schedule_refresh(250);
                return;
            }

            /**
             * See if there are enough 'buffered' frames to continue playing or
             * else wait until the buffer fills up.
             */
            if (fBufferEnabled && fBuffering)
            {
                if (!isEnoughBuffered())
                {
                    fireStreamChangeUpdate(-1, bufVideo.getBufferStart(),
                        bufVideo.getBufferEnd());
                    oLock.unlock();
                    schedule_refresh(250);
                    return;
                }
                else
                {
                    // Leaving the buffering state resets the frame clock to now, so the first
                    // frame after the wait is not treated as late. Audio resumes only if the
                    // player is not paused.
                    fBuffering = false;
                    aPlayer.pause(fPaused);
                    bFrameTimer = System.currentTimeMillis() / 1000.0;
                    bFrameLastDelay = 40e-3; // Initial TimeBase
                    bFrameLastPts = 0;
                    fireStreamChangePause(fPaused);
                }
            }

    		/**
    		 * Get the next frame from the video buffer 
    		 */
            StreamFrame oFrame = bufVideo.getNext();
            if (oFrame == null && fPlaying)
            {
                /**
                 * Stop if the buffer signals the end of the stream
                 */
                if (bufVideo.checkSentinal())
                {
                    // The end of the stream stops everything. stop() cancels the timer, so nothing
                    // is scheduled here.
                    stop(true);
                    oLock.unlock();
                    return;
                }
                else if (!fBufferEnabled)
                {
                    // Unbuffered live streams just poll every 40 ms. The "Loading..." state is
                    // raised only while the start event is still outstanding, which means before
                    // the first frame.
                    oLock.unlock();
                    schedule_refresh(40);
                    if (!fBuffering && fFireStreamChangeStart)
                    {
                        fBuffering = true;
                        fIsUpdatePending = true;
                        update();
                    }
                    return;
                }

                /**
                 * No frames received yet, try again shortly
                 */
                else if (fFireStreamChangeStart)
                {
                    // A buffered stream that has no frame yet keeps polling without entering the
                    // buffering state.
                    oLock.unlock();
                    schedule_refresh(40);
                    return;
                }

                /**
                 * Buffer under-run, pause playback until enough is buffered
                 */
                else
                {
                    // Pausing the audio during an underrun keeps it from running ahead of the
                    // stalled video. The 250 ms ticks then go through isEnoughBuffered until
                    // playback can resume.
                    fBuffering = true;
                    aPlayer.pause(true);
                    fireStreamChangePause(true);
                    oLock.unlock();
                    schedule_refresh(250);
                    fIsUpdatePending = true;
                    update();
                    return;
                }
            }
            else
            {
                // Any received frame ends buffering. For live streams this also clears
                // fFireStreamChangeStart, so the start event below never fires for them.
                fBuffering = false;
                if (!fBufferEnabled)
                    fFireStreamChangeStart = false;
            }

            /**
             * Notify listeners of the stream start on one of the first frames
             */
            if (fFireStreamChangeStart && oFrame.getFrameCount() <= 2)
            {
                // Only frames numbered 2 or lower can trigger the start event. The clock is reset
                // so pacing starts from the first frame shown.
                fFireStreamChangeStart = false;
                fireStreamChangeStart(oParser.getFrameTotal(), oParser.checkHasAudio());
                bFrameTimer = System.currentTimeMillis() / 1000.0;
                bFrameLastDelay = 40e-3; // Initial TimeBase
                bFrameLastPts = 0;
            }

            /**
             * Nothing to display, let's quickly try again next frame
             */
            if (oFrame.getSize() == 0)
            {
                // A frame with no data is skipped with a 10 ms retry. It has still counted toward
                // the start event above.
                oLock.unlock();
                schedule_refresh(10);
                return;
            }

            /**
             * Display frame information
             */
            oLogger.fine("Found type-[video] pts-[" + oFrame.getPts() + "] size-[" +
                oFrame.getSize() + "]");

            /**
             * When seeking while paused, use this frame's pts as the reference
             * for the next delay computation
             */
            if (fPaused && fSeek)
            {
                bFrameLastPts = oFrame.getPts();
                // One frame is shown at the new position, then the paused branch holds again.
                fSeek = false;
            }

            try {

            /**
             * Decode raw frames through the buffer's FFmpeg decoder
             */
            if (oFrame.getType() == StreamFrame.TYPE_RAW_FRAME)
            {
                /* catch FFMpeg-recycled failure and ignore frame data */
                    try {
                        synchronized (oLockFfm)
                        {

                            // Decoding runs under oLockFfm, the lock that setURL, setCamera, play
                            // and stop also take. The decoder and its buffer therefore cannot be
                            // closed or reopened in the middle of a decode.
                            FFmpeg oWrkFfm = bufVideo.getFfm();

                            /**
                             * After a seek, prime the decoder by decoding from an
                             * earlier I-frame up to the target frame
                             */
                            if (fFlushFFmpeg)
                            {
                                /**
                                 * Find the I-frame far enough back to prime the
                                 * decoder (or stop at the buffer start)
                                 */
                                int ixWorkingFrame = oFrame.getFrameCount();
                                int bnDecodePrimerCnt = oWrkFfm.getNumberOfFullFramesNeeded();
                                // Walks back from the target frame until it has passed
                                // bnDecodePrimerCnt I-frames. The short-circuit means the count
                                // only drops on I-frames, so a count of 2 stops on the second
                                // I-frame back. The walk also stops at frame 0 or at the buffer
                                // start, and decoding then begins there even if that frame is not
                                // an I-frame.
                                while (ixWorkingFrame > 0 &&
                                        ixWorkingFrame > bufVideo.getBufferStart() &&
                                        (!bufVideo.getFrameNumber(ixWorkingFrame).isIFrame() ||
                                            0 != --bnDecodePrimerCnt))
                                {
                                    ixWorkingFrame--;
                                }

                                /**
                                 * Decode all frames between the found frame and
                                 * the target frame
                                 */
                                if (ixWorkingFrame < oFrame.getFrameCount())
                                {
                                    fIsUpdatePending = false;
                                    // Flushing drops the reference frames left from the position
                                    // before the seek, so the primer frames decode from a clean
                                    // state. Each intermediate image goes to the screen through
                                    // update() as it is decoded.
                                    oWrkFfm.flushBuffers();
                                    while (ixWorkingFrame < oFrame.getFrameCount())
                                    {
                                        oWrkFfm.decodeRawVideoFrame(bufVideo.getFrameNumber(
                                            ixWorkingFrame).bytes);
                                        imgCurr = oWrkFfm.getImage();
                                        update();
                                        ixWorkingFrame++;
                                    }
                                }

                                // Cleared even when no earlier frame was found, so priming runs at
                                // most once per seek.
                                fFlushFFmpeg = false;
                            }

                            /**
                             * Must decode the raw frame returned and collect any VMD
                             * metadata decoded as well (included in same image return,
                             * if any)
                             */
                            if (oWrkFfm.decodeRawVideoFrame(oFrame.bytes) > 0)
                            {
                                // Only a positive return from decodeRawVideoFrame yields a new
                                // image and B2 data. Otherwise imgCurr keeps the previous frame.
                                oParser.processFrameB2(oWrkFfm);
                                oFrame.img = oWrkFfm.getImage();

                                /**
                                 * Let the parser copy the decoded B2 header
                                 * information into the frame
                                 */
                                oParser.updateFrameFromB2(oFrame);
                                if (fShowRecord)
                                    fDrawBox = oFrame.checkHasRecord();
                                if (fShowVmd)
                                    bVmdCurr = oFrame.getVmd();
                                imgCurr = oFrame.img;
                            }
                        }
                    } catch (Exception e) {
                        // A decoder exception drops this frame's image. The overlay fields further
                        // down are still taken from the frame.
                        oLogger.info("QRT - hit "+e.toString()+" exception in processing AVI Frame in queue");
                    }
            }

            /**
             * Decode a JPEG frame
             */
            else if (oFrame.getType() == StreamFrame.TYPE_IMAGE_JPEG)
            {
                /**
                 * The 'R' flag in the JPEG comment indicates whether to draw
                 * the border
                 */
                try {
                    if (fShowRecord)
                    {
                        // The reusable reader is needed only to get the metadata for the record
                        // flag; otherwise ImageIO.read decodes without it. A JPEG with no comment
                        // node makes parseComment throw after imgCurr is already set. The empty
                        // catch swallows this and fDrawBox keeps its old value.
                        imgReader.setInput(ImageIO.createImageInputStream(
                            new ByteArrayInputStream(oFrame.bytes)));
                        imgCurr = imgReader.read(0);
                        parseComment(imgReader.getImageMetadata(0));
                    }
                    else
                        imgCurr = ImageIO.read(new ByteArrayInputStream(oFrame.bytes));
                } catch (Exception e) {}
            }

            /**
             * Otherwise copy a raw RGB frame with a textual "width height"
             * header into the image
             */
            else if (oFrame.getType() == StreamFrame.TYPE_IMAGE_RGB)
            {
                BufferedImage imgRender;
                int[] rgbPixel;

                /**
                 * If the number of bytes in the image has changed from the
                 * previous frame, then search for a new header
                 */
                if (bImgLength != oFrame.bytes.length)
                {
                    /**
                     * Find the length of the header by searching for the newline
                     */
                    int bOffset = 4;
                    // The header text starts at byte 4 and ends at the first newline (0x0A).
                    // ixSpace is kept relative to that start so it indexes straight into the
                    // header string. Example: "640 480\n" gives ixSpace 3, width 640 and height
                    // 480.
                    int ixCurr = bOffset;
                    int ixSpace = -1;
                    bHeaderLength = -1;
                    while (bHeaderLength == -1)
                    {
                        // A frame with no newline after byte 4 is rejected. The exception reaches
                        // the catch below, which drops the frame.
                        if (ixCurr >= oFrame.bytes.length)
                            throw new IllegalArgumentException("RGB frame header is not terminated");
                        if (oFrame.bytes[ixCurr] == 0x20)
                            ixSpace = ixCurr - bOffset;
                        else if (oFrame.bytes[ixCurr] == 0x0A)
                            bHeaderLength = ixCurr;
                        ixCurr++;
                    }

                    /**
                     * Parse the width/height
                     */
                    String s = new String(oFrame.bytes, bOffset, bHeaderLength - bOffset);
                    // bHeaderLength is the absolute index of the newline, so the header string
                    // runs from byte 4 up to it and pixel data starts at bHeaderLength + 1.
                    bImgWidth = Integer.parseInt(s.substring(0, ixSpace));
                    bImgHeight = Integer.parseInt(s.substring(ixSpace + 1, bHeaderLength -
                        bOffset));
                }

                /**
                 * The declared dimensions must be covered by the pixel data
                 */
                if (bImgWidth <= 0 || bImgHeight <= 0 ||
                        3L * bImgWidth * bImgHeight > (long)oFrame.bytes.length - (bHeaderLength + 1))
                    throw new IllegalArgumentException("RGB frame dimensions exceed frame data");

                /**
                 * Update the image cause it has the RGB bytes
                 */
                imgRender = getBufferedImage(bImgWidth, bImgHeight);

                /**
                 * Copy each int to increase rendering speed
                 */
                rgbPixel = ((DataBufferInt)imgRender.getRaster().getDataBuffer()).getData();
                // Pixels are 3 bytes each (R, G, B), row-major with no row padding, starting right
                // after the newline. The preceding length check is done in long arithmetic so
                // width * height * 3 cannot overflow. It guarantees the loop stays inside the
                // array. Example: 640x480 needs 921600 bytes after the header.
                int ix = bHeaderLength + 1;
                for (int bY = 0; bY < bImgHeight; bY++)
                {
                    for (int bX = 0; bX < bImgWidth; bX++)
                    {
                        byte bA = 0;
                        byte bR = oFrame.bytes[ix];
                        byte bG = oFrame.bytes[ix + 1];
                        byte bB = oFrame.bytes[ix + 2];
                        // The alpha byte is 0, and TYPE_INT_RGB ignores the top 8 bits. Example: R
                        // 255, G 128, B 0 packs to 0xFF8000.
                        int bPixel = (bA << 24) + ((bR & 0xFF) << 16) + ((bG & 0xFF) << 8) + (bB & 0xFF);
                        rgbPixel[(bY * bImgWidth) + bX] = bPixel;
                        ix += 3;
                    }
                }
            }

            /**
             * The frame already carries a decoded image, use it directly
             */
            else if (oFrame.getType() == StreamFrame.TYPE_IMAGE_BUF)
            {
                // These frames arrive already decoded, so the record and VMD state are read
                // straight from the frame.
                if (fShowRecord)
                    fDrawBox = oFrame.checkHasRecord();
                if (fShowVmd)
                    bVmdCurr = oFrame.getVmd();
                imgCurr = oFrame.img;
            }

            /**
             * Update the overlay string if the timestamp was decoded
             */
            sOverlayName = oFrame.getCamName();
            sOverlayTimestamp = oFrame.getTimestamp();

            /**
             * Update the drive time display message
             */
            sOverlayDrive = oFrame.getDriveTime();

            /**
             * Update the display of POS lines
             */
            rgsPosOverlay = oFrame.getOverlay();
            rgoExtPosB2 = oFrame.getPos();
            // Runs for every frame, including one with no terminals. That is how terminals that
            // have disappeared get removed.
            processOverlay(rgoExtPosB2);

            /**
             * Save array of B2 windows
             */
            rgoExtVmdB2 = oFrame.getVmdB2();

            /**
             * Update the ROI and plate information
             */
            oExtLprB2 = oFrame.getLprB2();

            /**
             * Set the watermark frame
             */
            oExtWatermarkB2 = oFrame.getWatermarkB2();
            // The bad state is reported for every unverified frame. paintWatermark latches
            // fWatermarkBad separately.
            if (oExtWatermarkB2 != null && !oExtWatermarkB2.checkIsVerified())
            {
                fireWatermarkState("bad");
            }

            // Marks the new image as not yet painted. The throttle at the top of the next tick
            // waits for it.
            fIsUpdatePending = true;
        
            /**
             * Boom, something happened during the decoding operation
             */
            } catch (Exception e) {
                // On a decode error, finally still releases oLock. The next tick comes after 10
                // ms, skipping pacing and the seek bar update.
                schedule_refresh(10);
                return;
            } finally {
                // Everything after this block runs without oLock.
                oLock.unlock();
            }

            /**
             * Begin the timeout to refresh the next frame according to the
             * presentation time stamp.
             */
            if (!fPaused)
                schedule_refresh(getSyncRefreshDelay(oFrame.getPts()));

            /**
             * Update the seek bar position
             */
            if (oFrame.getFrameCount() > 0)
                fireStreamChangeUpdate(oFrame.getFrameCount(), bufVideo.getBufferStart(),
                    bufVideo.getBufferEnd());

            /**
             * Display image
             */
            update();

            /**
             * Some standard exceptions are ignored here
             */
            } catch (Exception e) {
                oLogger.finer("Caught exception in videoRefreshTimer");
            }
    }};

    /**
     * --------------------------------------------------------------------------
     * Stream Control
     * --------------------------------------------------------------------------
     */

    /**
     * Begin playing the stream without audio output.
     */
    public void play ()
    {
        play(false);
    }

    /**
     * Start the stream playing, but apply audio output if the parser detected
     * any.
     */
    public void playAll ()
    {
      play(true);
    }

    /**
     * Flag whether the audio should be played
     */
    public void setAudioPlay (boolean fAudioPlay)
    {
        this.fAudioPlay = fAudioPlay;
        oParser.setAudioPlay(fAudioPlay);
        aPlayer.setAudioPlay(fAudioPlay);
    }

    public long getFrameLimit ()
    {
        return oParser.getFrameLimit();
    }

    public void setFrameLimit (long bFrameLimit)
    {
        oParser.setFrameLimit(bFrameLimit);
    }

    public boolean getLowRes ()
    {
        return oParser.getLowRes();
    }

    public void setLowRes (boolean fLowRes)
    {
        oParser.setLowRes(fLowRes);
    }

    public void setLowResUrl (String sLowRes)
    {
        oParser.setLowResUrl(sLowRes);
    }

    /**
     * Subtypes may elect not to have a StreamChangeStart event
     */
    protected boolean shouldFireStreamChangeStart ()
    {
        return true;
    }

    /**
     * Start the parser and audio player threads and the video refresh timer.
     */
    public void play (boolean fAudioPlay)
    {
        // The lock is held for the whole start, including the 100 ms waits for a previous play's
        // threads to exit. setURL, setCamera, stop and decoding block meanwhile.
        synchronized (oLockFfm)
        {

            /**
             * Do not allow for a playing thread to be ran
             */
            if (fPlaying) return;

            /**
             * Wait for the Parser and Player threads to stop if they are
             * currently running.
             */
            while (oThreadParser != null && oThreadParser.isAlive())
            {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                }
            }
            while (oThreadPlayer != null && oThreadPlayer.isAlive())
            {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                }
            }

            /**
             * Tell parser and player whether to handle audio
             */
            this.fAudioPlay = fAudioPlay;
            oParser.setAudioPlay(fAudioPlay);
            aPlayer.setAudioPlay(fAudioPlay);

            /**
             * Prime the buffers
             */
            bufVideo.open();
            bufAudio.open();

            /**
             * Create the collect/render threads
             */
            oThreadParser = new Thread(oParser, "StreamParserThread");
            // The parser thread starts before the flags below are set. The audio thread and the
            // refresh timer start only after fPlaying is true.
            oThreadParser.start();
            oThreadPlayer = new Thread(aPlayer, "AudioPlayerThread");

            /**
             * Setup a timer that can update the display based on the
             * presentation timestamps
             */
            bFrameTimer = System.currentTimeMillis() / 1000.0;
            bFrameLastDelay = 40e-3; // Initial TimeBase
            bFrameLastPts = 0;
            fFlushFFmpeg = false;

            fSeekPending = false;
            fBuffering = false;
            fPaused = false;
            fPlaying = true;
            // When this is false, no start event fires, and an empty buffered stream is treated as
            // an underrun.
            fFireStreamChangeStart = shouldFireStreamChangeStart();

            /**
             * Start the threads
             */
            oThreadPlayer.start();
            schedule_refresh(40);
        }
    }

    /**
     * Subtypes may elect not to have a StreamChangeStop event.
     */
    protected boolean shouldFireStreamChangeStop ()
    {
        return true;
    }

    /**
     * Immediately stops the threads and cleans up any lingering streams
     */
    public void stop ()
    {
        synchronized (oLockFfm)
        {
            // Flags are cleared first, so the next timer tick takes the !fPlaying branch.
            fPlaying = false;
            fPaused = false;
            fSeekPending = false;
            if (isPosDialogVisible())
                oPosDialog.hideDialog();

            aPlayer.stop();
            oParser.stop();

            bufVideo.close();
            bufAudio.close();
            if (shouldFireStreamChangeStop())
                fireStreamChangeStop();
            cancel_refresh();
            fIsUpdatePending = true;
            // Dropping the frame makes the next paint show the placeholder or the "Ready" text.
            imgCurr = null;
            update();
        }
    }

    /**
     * Handles the case when we are seeking past the last frame
     */
    public void stop (boolean fSentinal)
    {
        // The flag is ignored; both overloads behave the same.
        stop();
    }

    /**
     * Pauses or resumes the video refresh and the audio player
     */
    public void pause (boolean fPause)
    {
        fPaused = fPause;
        aPlayer.pause(fPause);

        /**
         * Wake up the player and get its reference time set
         */
        if (!fPause)
        {
            // Resuming restarts the frame clock from now and clears the video clock, so the paused
            // time is not counted as lateness.
            bFrameTimer = System.currentTimeMillis() / 1000.0;
            bFrameLastDelay = 40e-3; // Initial TimeBase
            bFrameLastPts = 0;
            bVideoClock = 0;
            fSeekPending = false;
            fBuffering = false;
            fIsUpdatePending = false;
            scaleVideoOutput();
            // The timer kept ticking every 250 ms while paused; this only brings the next tick
            // forward.
            schedule_refresh(10);
        }
    }

    /**
     * Pauses the underlying streamer, but should only be performed if
     * necessary because it calls Thread.interrupt on the streamer thread
     */
    public void pause (boolean fPause, boolean fPauseStreaming)
    {
        pause(fPause);
        if (!fPauseStreaming) return;
        // The parser thread is interrupted only when pausing, not when resuming.
        oParser.pause(fPause);
        if (fPause && oThreadParser != null)
            oThreadParser.interrupt();
    }

    /**
     * Whether this stream is currently playing
     */
    public boolean isPlaying ()
    {
        return fPlaying;
    }

    /**
     * Whether this stream is currently paused
     */
    public boolean isPaused ()
    {
        return fPaused;
    }

    /**
     * Whether the parser detected audio in the stream
     */
    public boolean checkHasAudio ()
    {
        return oParser.checkHasAudio();
    }

    /**
     * Sets the volume of the player thread
     */
    public void setVolume (float bVolume)
    {
        aPlayer.setVolume(bVolume);
    }

    /**
     * Returns the volume of the player thread
     */
    public float getVolume ()
    {
        return aPlayer.getVolume();
    }

    /**
     * Requests a seek based on type. The video buffer object will handle which
     * frame to use, and the audio buffer is aligned to the resulting video pts.
     */
    public void seek (String sType, int bAmount)
    {
        /**
         * Decide whether we are going to have a codec flush operation after
         * a new frame has been decoded.
         */
        boolean fSeekReset = false;
        // Every seek arms a decoder re-prime for the next raw frame. A forward step keeps the
        // decoder state, since the next frame follows the current one.
        fFlushFFmpeg = true;

        /**
         * Type specifies how the seek should be performed
         */
        if (sType.equals("pos"))
        {
            // Only a failed "pos" seek goes to the parser. A failed "time" seek is retried later,
            // and failures of the other types are ignored.
            if (!bufVideo.seek(Buffer.SeekType.PERCENTAGE, bAmount))
                fSeekReset = true;
        }
        else if (sType.equals("amt"))
        {
            bufVideo.seek(Buffer.SeekType.TIME_OFFSET, bAmount);
        }
        else if (sType.equals("step"))
        {
            bufVideo.seek(Buffer.SeekType.STEP_FRAME, bAmount);
            if (bAmount > 0)
                fFlushFFmpeg = false;
        }
        else if (sType.equals("frame"))
        {
            bufVideo.seek(Buffer.SeekType.FRAME_EXACT, bAmount);
        }
        else if (sType.equals("time"))
        {
            if (!bufVideo.seek(Buffer.SeekType.TIME_EXACT, bAmount))
            {
                /**
                 * The time is not buffered yet, so retry the seek from the
                 * refresh timer
                 */
                fSeekPending = true;
                sSeekType = sType;
                bSeekAmount = bAmount;
            }
            else
            {
                fSeekPending = false;
            }
        }

        /**
         * If the seek position isn't buffered, forward the request to the parser thread
         */
        if (fSeekReset)
        {
            // The parser does this seek itself, so no re-prime is armed and the audio buffer is
            // not moved here.
            oParser.requestSeek(sType, bAmount, bFrameLastPts);
            fFlushFFmpeg = false;
        }
        else
            bufAudio.seek(Buffer.SeekType.TIME_EXACT, (long)bufVideo.getCurrentPts());

        /**
         * Reinitialize frame timers
         */
        bFrameTimer = System.currentTimeMillis() / 1000.0;
        bFrameLastDelay = 40e-3; // Initial TimeBase
        bFrameLastPts = 0;

        // While paused, fSeek lets the refresh timer decode and show one frame at the new
        // position.
        if (fPaused)
        {
            fSeek = true;
            schedule_refresh(10);
        }
    }

    /**
     * Change the speed of playback, where 1.0 is nominal
     */
    public void speed (double bSpeed)
    {
        // Exact comparison, so repeating the current speed changes nothing. getSyncRefreshDelay
        // skips audio correction at any speed but 1.0.
        if (this.bSpeed == bSpeed) return;
        this.bSpeed = bSpeed;

        /**
         * Pause the audio when not playing at nominal speed
         */
        aPlayer.pause(bSpeed != 1.0);

        /**
         * Seek audio to exactly sync
         */
        bufAudio.seek(Buffer.SeekType.TIME_EXACT, 
            (long)bufVideo.getCurrentPts());

        /**
         * Reinitialize frame timers
         */
        bFrameTimer = System.currentTimeMillis() / 1000.0;
        bFrameLastDelay = 40e-3; // Initial TimeBase
        bFrameLastPts = 0;
    }


    /**
     * --------------------------------------------------------------------------
     * Utilities
     * --------------------------------------------------------------------------
     */

    /**
     * Detect a Mac running Java 1.6, where heap rendering is used instead of
     * volatile rendering
     */
    private boolean isMac ()
    {
        String sName = System.getProperty("os.name", "generic").toLowerCase();
        boolean f = sName.startsWith("mac") || sName.startsWith("darwin");
        String sVersion = System.getProperty("java.version");
        // Both a Mac OS name and a 1.6 version are required. A Mac on any other Java version uses
        // volatile rendering.
        f &= sVersion.startsWith("1.6");
        return f;
    }

    /**
     * Hides the cursor after a period of mouse inactivity
     */
    private ActionListener cursorTimeout = new ActionListener()
    {
    public void actionPerformed (ActionEvent evt)
    {
        try {
            // Once the hidden cursor is set, the next tick finds the count at 0 and stops the
            // timer until the mouse moves again.
            if (bTimerCount == 0)
            {
                oTimerCursor.stop();
                return;
            }
            bTimerCount--;
            if (bTimerCount > 0) return;
            setCursor(curIdle);
        } catch (Exception e) {
            oLogger.finer("Caught exception in cursorTimeout");
        }
    }};

    /**
     * Detect the rendering pipelines in use
     */
    static
    {
        fHasQuartz = Boolean.getBoolean("apple.awt.graphics.UseQuartz");
        try {
            // DirectDraw scaling hints apply only when both system properties are "true".
            fHasDDScale = Boolean.getBoolean("sun.java2d.ddscale") &&
                Boolean.getBoolean("sun.java2d.d3d");
        } catch (Exception ex) {
        }
    }

    /**
     * Rendering hints for the OpenGL and default pipelines
     */
    private static final Class<?> oglGraphicsConfigClass;
    private static final Map<RenderingHints.Key, Object> openglHints =
        new HashMap<RenderingHints.Key, Object>() {{
        put(RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        put(RenderingHints.KEY_RENDERING,
            RenderingHints.VALUE_RENDER_QUALITY);
    }};
    private static final Map<RenderingHints.Key, Object> defaultHints =
        new HashMap<RenderingHints.Key, Object>() {{
        put(RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        put(RenderingHints.KEY_RENDERING,
            RenderingHints.VALUE_RENDER_SPEED);
    }};
    static
    {
        Class<?> cls;
        try {
            // Looked up by name. When the class is absent, the OpenGL branch of
            // updateRenderingHints never applies.
            cls = Class.forName("sun.java2d.opengl.OGLGraphicsConfig");
        } catch (Exception ex) {
            cls = null;
        }
        oglGraphicsConfigClass = cls;
    }

    /**
     * Store the POS line items
     */
    Map<Integer, ArrayList<String>> rghExtPos = new HashMap<Integer, ArrayList<String>>();

    /**
     * Track the POS terminals in the current frame and push changed receipt
     * text to the POS dialog
     */
    private void processOverlay (ArrayList<B2_EXT_POS> rgoExtPosB2)
    {
        /**
         * Show the POS dialog prompt when several terminals are present
         */
        if (rgoExtPosB2.size() > 1)
            fShowOverlayDialog = true;

        /**
         * Peform removal of any POS terminals for which we are done tracking
         */
        for (int bPos : new ArrayList<Integer>(rghExtPos.keySet()))
        {
            /** 
             * Check whether this terminal is still present in the frame
             */
            boolean fFound = false;
            // Iterates a copy of the keys so entries can be removed from rghExtPos inside the
            // loop.
            for (B2_EXT_POS oExtPosB2 : rgoExtPosB2)
            {
                if (oExtPosB2.getPos() == bPos)
                {
                    fFound = true;
                    break;
                }
            }

            /** 
             * Remove old stream for this POS terminal if tracking
             */
            if (!fFound)
            {
                // Every key was stored after oPosDialog was created below, so the dialog exists
                // here. The list is cleared first, so the dialog receives an empty line list and
                // the dump logs no lines.
                ArrayList<String> rgs = rghExtPos.remove(bPos);
                rgs.clear();
                oPosDialog.addText(bPos, null, rgs, true);
                oLogger.fine("----------------------");
                oLogger.fine("POS Dump terminal-[" + bPos + "]");
                for (String s : rgs)
                    oLogger.fine(s);
                oLogger.fine("----------------------");
            }
        }

        /**
         * Scan through each discovered POS terminal we are tracking for lines
         */
        for (B2_EXT_POS oExtPosB2 : rgoExtPosB2)
        {
            int bPos = oExtPosB2.getPos();
            String sName = oExtPosB2.getName();
            // The stored copy is compared with equals on the next frame, so only a changed line
            // list is logged and sent to the dialog.
            ArrayList<String> rgs = oExtPosB2.getLines();

            /**
             * Fetch the previously known lines of this terminal, if any
             */
            ArrayList<String> rgsExtPos = new ArrayList<String>();
            // A new terminal is compared against an empty list, so one that arrives with no lines
            // is not recorded.
            if (rghExtPos.containsKey(bPos))
            {
                rgsExtPos = rghExtPos.get(bPos);
            }

            /**
             * Skip terminals whose lines have not changed
             */
            if (rgs.equals(rgsExtPos)) continue;

            /**
             * Print the new POS line found
             */
            oLogger.fine("----------------------");
            oLogger.fine("POS Dump terminal-[" + bPos + "] name-[" + sName + "]");
            for (String s : rgs)
                oLogger.fine(s);
            oLogger.fine("----------------------");

            /**
             * Lazy create the POS tracking dialog
             */
            if (oPosDialog == null)
            {
                oPosDialog = new PosDialog(null, false);
            }

            /**
             * Update the window's display with the new receipt text
             */
            oPosDialog.addText(bPos, sName, rgs, true);

            /**
             * Update the dictionary with the new saved POS items
             */
            rghExtPos.put(bPos, new ArrayList<String>(rgs));
        }
    }

    /**
     * Handle the click from the link
     */
    PosDialog oPosDialog = null;
    public void showPosDialog ()
    {
        // Does nothing before any POS terminal has been seen.
        if (oPosDialog == null) return;
        oPosDialog.showDialog();
    }

    /**
     * Whether the POS dialog exists and is visible
     */
    public boolean isPosDialogVisible ()
    {
        if (oPosDialog == null) return false;
        return oPosDialog.isVisible();
    }

    /**
     * Set whether the component is shown fullscreen
     */
    public void setFullscreenStatus (boolean f)
    {
        fFullscreenStatus = f;
    }

    /**
     * A sample of running the class
     */
    public static void main (String[] args)
    {
        Dimension oSize = new Dimension(640, 480);

        /**
         * Attach a console handler to the package logger
         */
        Logger oLogger = Logger.getLogger(Main.class.getPackage().getName());
        ConsoleHandler oConsoleHandler = new ConsoleHandler();
        oLogger.addHandler(oConsoleHandler);

        /**
         * Create the player and run it
         */
        JFrame fra = new JFrame();
        fra.setPreferredSize(oSize);
        fra.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        final CameraStream oStream = new CameraStream(true, false);
        oStream.setURL(args.length > 0 ? args[0] : "rtsp://192.168.0.127:554/cam1?user=admin&pass=admin");
        oStream.setLiveOverlay(true, "MM/DD/YYYY HH:MM:SS");
        oStream.setKeepAspect(false);
        oStream.setShowFPS(true);
        oStream.playAll();
        fra.addWindowListener(new WindowAdapter() {
        public void windowClosing (WindowEvent evt)
        {
            // With EXIT_ON_CLOSE this listener runs before the JVM exits. It stops the stream and
            // then waits one second.
            oStream.stop();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
            }
        }
        });
        fra.getContentPane().add(oStream);
        fra.pack();
        fra.setVisible(true);
    }
}
