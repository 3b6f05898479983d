package net.dalnono.dview.stream;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

import net.dalnono.ffmpeg.B2_EXT_DRIVE;
import net.dalnono.ffmpeg.B2_EXT_LPR;
import net.dalnono.ffmpeg.B2_EXT_OVERLAY;
import net.dalnono.ffmpeg.B2_EXT_POS;
import net.dalnono.ffmpeg.B2_EXT_VMD;
import net.dalnono.ffmpeg.B2_EXT_WATERMARK;
import net.dalnono.ffmpeg.B2_HEADER;
import net.dalnono.ffmpeg.FFmpeg;

class Parser implements Runnable {
   protected Logger oLogger;

   /**
    * Open HTTP connection, or null while disconnected or while an FFmpeg source is in use; run
    * calls processFrame only when it is non-null.
    */
   private HttpURLConnection conStream;
   protected String sURL;
   private String sBase64Auth;
   private String sUserAgent;
   /**
    * Part separator taken from the stream's content-type by processStreamHeaders; it always starts
    * with "--" once set.
    */
   private String sBoundary;
   DataInputStream disMain;
   protected Hashtable<String, String> hStreamHeaders;
   protected Hashtable<String, String> hFrameHeaders;
   /**
    * Seek request that connect appends to the next HTTP URL; connect clears it after any
    * successful connect, so later reconnects do not seek again.
    */
   protected String sSeekType;
   protected int bSeekAmount;

   /**
    * These flags are written by control methods on other threads and polled by run, so they are
    * volatile.
    */
   private volatile boolean fRunning = false;
   private volatile boolean fPaused = false;
   private volatile boolean fConnectFailure = false;
   protected volatile boolean fSwitchUrl = false;
   private volatile boolean fReconnect = false;
   protected volatile boolean fHasAudio = false;
   protected volatile boolean fAudioPlay = false;
   /**
    * Decoder for RTSP and file sources; it is non-null only between a successful FFmpeg connect
    * and the next disconnect, and run calls processFrameFFmpeg only when it is set.
    */
   protected FFmpeg ffm;

   /**
    * Minimum gap in milliseconds between accepted FFmpeg video frames; 0 turns the limit off.
    */
   private volatile long bFrameLimit = 0L;
   private long bFrameLimitLast = 0L;

   private boolean fPreviewFrame = false;
   private boolean fLowRes = false;
   private String sLowResUrl = "";
   private long bDecodeErrors;
   private String sFisheye = "";
   private String sFisheyeQual = "HIGH";

   private int bFrameTotal;
   protected int bFrameCount;
   /**
    * Counts frames since the last URL switch; it numbers frames that have no "frame" header and
    * drives the one-hour reconnect in run.
    */
   protected int bFrameCountInternal;
   private double bTimeBase = 0;

   Buffer bufVideo;
   /**
    * Ten-slot rings of recent frame sizes and download speeds; zero slots are treated as empty by
    * the averaging getters.
    */
   protected long[] rgbFrameSize;
   protected double[] rgbDownloadSpeed;
   /**
    * Zero means no frame read has started; it is set when a frame read begins and cleared after
    * each counted video frame.
    */
   protected long bDownloadStartTime;
   protected int ixFrameSize;
   protected int ixDownloadSpeed;
   /**
    * Arrival times in milliseconds of the last ten video frames, oldest first.
    */
   private long[] rgbFrameTimes;

   Buffer bufAudio;

   private AudioFormat oFormat;
   protected long bFrameLength;
   protected int bAudioFrameCount;

   /**
    * Metadata from the most recent decoded FFmpeg frame, refreshed by processFrameB2 and applied
    * to outgoing frames by updateFrameFromB2.
    */
   private B2_HEADER oHeaderB2;
   private B2_EXT_OVERLAY oExtOverlayB2;
   private B2_EXT_DRIVE oExtDriveB2;
   private ArrayList<B2_EXT_POS> rgoExtPosB2;
   private ArrayList<B2_EXT_VMD> rgoExtVmdB2;
   private B2_EXT_LPR oExtLprB2;
   private B2_EXT_WATERMARK oExtWatermarkB2;

   private java.text.SimpleDateFormat oDateFormat;

   protected boolean fVerifyWatermark;

   private String sStreamErrMsg = "Connection Failure";

   /**
    * run holds this lock while it reads each frame.
    */
   protected Object oLock;
   /**
    * Supplied by the caller and held around every access to the decoders stored in the buffers.
    */
   private Object oLockFfm;

   // constructor
   public Parser(String sUserAgent, Buffer bufVideo, Buffer bufAudio, Object oLockFfm) {
      // The buffers and the decoder lock are shared with the caller; everything else starts empty
      // or zero.
      this.sUserAgent = sUserAgent;
      this.bufVideo = bufVideo;
      this.bufAudio = bufAudio;
      this.oLockFfm = oLockFfm;

      oLock = new Object();
      oLogger = Logger.getLogger(this.getClass().getName());
      hStreamHeaders = new Hashtable<String, String>();
      hFrameHeaders = new Hashtable<String, String>();
      fRunning = false;
      fPaused = false;
      fConnectFailure = false;
      fSwitchUrl = false;
      fReconnect = false;
      rgbFrameSize = new long[10];
      rgbDownloadSpeed = new double[10];
      fAudioPlay = false;
      fVerifyWatermark = false;
      sSeekType = null;
      bSeekAmount = 0;
      bFrameLimit = 0;
      bFrameLimitLast = 0;

      oHeaderB2 = new B2_HEADER();
      oExtOverlayB2 = new B2_EXT_OVERLAY();
      oExtDriveB2 = new B2_EXT_DRIVE();
      rgoExtPosB2 = new ArrayList<B2_EXT_POS>();
      rgoExtVmdB2 = new ArrayList<B2_EXT_VMD>();
      oExtLprB2 = new B2_EXT_LPR();
      oExtWatermarkB2 = new B2_EXT_WATERMARK();

      oDateFormat = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
   }

   /**
    * Leaves both buffers null, so run, stop and requestSeek cannot be used on an instance built
    * this way.
    */
   public Parser(String sUserAgent, Object oLockFfm) {
      this(sUserAgent, null, null, oLockFfm);
   }

   protected FFmpeg getFfm() {
      return ffm;
   }

   public void setFisheyeFilter(String sFisheye, String sQual) {
      this.sFisheye = sFisheye;
      this.sFisheyeQual = sQual;

      // With no decoder yet, the values are only stored; connect applies them to the next decoder
      // it creates.
      if (ffm != null)
         ffm.setFilterType(sFisheye, sQual);
   }

   public void prepareToMoveEPTZ() {
      if (ffm != null)
         ffm.prepareToMoveEPTZ();
   }

   public void setFisheyeEPTZ(double pan, double tilt, double rotate, double zoom) {
      if (ffm != null) {
         // For "eptw" the pan value drives pan and rotation is fixed at 0; for any other mode pan
         // is sent as rotation and pan is 0. The rotate argument is not used in either case.
         if (sFisheye.equals("eptw"))
            ffm.positionEPTZ(pan, tilt, 0, zoom);
         else
            ffm.positionEPTZ(0, tilt, pan, zoom);
      }
   }

   public void moveFisheyeEPTZ(double deltaPan, double deltaTilt, double deltaRotate, double deltaZoom) {
      if (ffm != null) {
         // Uses the same mapping as setFisheyeEPTZ: deltaPan becomes the rotation delta unless the
         // mode is "eptw", and deltaRotate is not used.
         if (sFisheye.equals("eptw"))
            ffm.moveEPTZ(deltaPan, deltaTilt, 0, deltaZoom);
         else
            ffm.moveEPTZ(0, deltaTilt, deltaPan, deltaZoom);
      }
   }

   public void setTimeZone(String sTimeZone) {
      // Affects only the timestamps that updateFrameFromB2 formats; TimeZone.getTimeZone returns
      // GMT for an ID it does not recognise.
      oDateFormat.setTimeZone(TimeZone.getTimeZone(sTimeZone));
   }

   // getter/setters
   public String getURL() {
      return sURL;
   }

   public void setURL(String sURL) {
      // Setting the current URL again does nothing, so it does not reconnect and it keeps the
      // statistics.
      if (null != this.sURL && this.sURL.equals(sURL))
         return;

      this.sURL = sURL;

      // set switch url flag - so the thread can actually switch the stream
      fSwitchUrl = true;
      // A new URL restarts the size, speed and frame-rate statistics, so readings from the old
      // stream do not carry over.
      resetBufferCalcs();
      resetFrameRate();
   }

   public void setURL(String sURL, String sUser, String sPass) {
      setURL(sURL);

      // Credentials are replaced only when both are given; otherwise any earlier Authorization
      // value stays in use.
      if (sUser != null && sPass != null) {
         sBase64Auth = encodeUsernameAndPasswordInBase64(sUser, sPass);
      }
   }

   public void requestSeek(String sType, int bAmount, double bPts) {
      // set seek
      sSeekType = sType;
      bSeekAmount = bAmount;

      // need to cleanup the decoders (we kickoff a new one)
      // flush the buffers so we don't get mixed up with different streams (with
      // different fps)
      synchronized (oLockFfm) {
         // The decoder held by the video buffer is flushed under the shared lock, so a playback
         // thread is not using it at the same moment.
         FFmpeg oWrkFfm = bufVideo.getFfm();
         if (oWrkFfm != null) {
            oWrkFfm.flushBuffers();
         }
      }

      // then restart update process; setURL keeps an unchanged URL, so the switch is raised here
      setURL(sURL);
      fSwitchUrl = true;
   }

   public boolean isRunning() {
      return fRunning;
   }

   public void pause(boolean fPause) {
      fPaused = fPause;
      // With no open HTTP connection, only the flag changes.
      if (conStream == null)
         return;
      if (fPaused) {
         // A paused stream may sit idle, so the read timeout is raised to two minutes; on resume
         // it goes back to the normal 15 seconds.
         conStream.setReadTimeout(2 * 60000);
      } else {
         conStream.setReadTimeout(15000);
      }
   }

   public boolean isPaused() {
      return fPaused;
   }

   public void setAudioPlay(boolean fAudioPlay) {
      this.fAudioPlay = fAudioPlay;
   }

   public boolean isConnectFailure() {
      return fConnectFailure;
   }

   public boolean checkHasAudio() {
      return fHasAudio;
   }

   public AudioFormat getFormat() {
      return oFormat;
   }

   public void setAudioFormat(AudioFormat oAF) {
      oFormat = oAF;
   }

   public long getFrameLength() {
      return bFrameLength;
   }

   public double getTimeBase() {
      return bTimeBase;
   }

   public int getFrameTotal() {
      return bFrameTotal;
   }

   public double getDownloadSpeed() {
      // Averages only the positive slots, so an emptied ring returns 0.0; the values are bytes per
      // millisecond, as recorded by the frame handlers.
      int b = 0;
      double s = 0;
      for (int ix = 0; ix < rgbDownloadSpeed.length; ix++) {
         if (rgbDownloadSpeed[ix] <= 0.0)
            continue;
         b++;
         s += rgbDownloadSpeed[ix];
      }

      if (b == 0)
         return 0.0;

      return (s / b);
   }

   public long getFrameSize() {
      // Averages only the positive slots with integer division; for example, 3000 and 4001 give
      // 3500.
      int b = 0;
      long s = 0;
      for (int ix = 0; ix < rgbFrameSize.length; ix++) {
         if (rgbFrameSize[ix] <= 0)
            continue;
         b++;
         s += rgbFrameSize[ix];
      }

      if (b == 0)
         return 0;

      return (s / b);
   }

   public String getErrorMsg() {
      return sStreamErrMsg;
   }

   protected void setErrorMsg(String sMsg) {
      sStreamErrMsg = sMsg;
   }

   protected void setDefaultErrorMsg() {
      sStreamErrMsg = "Connection Failure";
   }

   private void resetBufferCalcs() {
      for (int ix = 0; ix < rgbFrameSize.length; ix++) {
         rgbFrameSize[ix] = 0;
      }
      ixFrameSize = 0;
      for (int ix = 0; ix < rgbDownloadSpeed.length; ix++) {
         rgbDownloadSpeed[ix] = 0;
      }
      ixDownloadSpeed = 0;
   }

   private void resetFrameRate() {
      // Allocates a new array, so the first slot is zero again and getFrameRate reports 0 until
      // ten frames have arrived.
      rgbFrameTimes = new long[10];
      for (int i = 0; i < rgbFrameTimes.length; i++)
         rgbFrameTimes[i] = 0;
   }

   private double getFrameRate() {
      long bTimeBetweenFrames = 0;
      // The gaps telescope to last minus first; integer division by the nine gaps gives the mean
      // gap, for example (1360 - 1000) / 9 = 40 ms, which is 25.0 fps.
      for (int i = 0; i < rgbFrameTimes.length - 1; i++)
         bTimeBetweenFrames += rgbFrameTimes[i + 1] - rgbFrameTimes[i];

      bTimeBetweenFrames /= rgbFrameTimes.length - 1;

      // A zero first slot means fewer than ten samples so far, and a zero gap would divide by
      // zero, so both cases return 0.
      if (bTimeBetweenFrames <= 0 || rgbFrameTimes[0] == 0)
         return 0;

      return (1000.0 / bTimeBetweenFrames);
   }

   protected void updateFrameRate() {
      // Shifts every entry one slot toward the front and puts the newest time last, so the ring
      // always stays oldest-first.
      for (int i = 0; i < rgbFrameTimes.length - 1; i++)
         rgbFrameTimes[i] = rgbFrameTimes[i + 1];

      rgbFrameTimes[rgbFrameTimes.length - 1] = System.currentTimeMillis();
   }

   // thread run
   @Override
   public void run() {
      try {
         boolean fIOError = false;
         fPaused = false;
         fConnectFailure = false;
         // Starting with the switch flag raised makes the first pass clear the buffers and B2
         // state before it connects.
         fSwitchUrl = true;
         fReconnect = false;
         int bConnectSleep = 1000;
         bFrameCountInternal = 0;
         bAudioFrameCount = 0;
         resetBufferCalcs();
         fRunning = true;

         // Each pass idles until there is work (a switch, a failure to retry, an I/O error, or a
         // pause), waits out any pause, then reconnects, reads headers and reads frames until
         // something breaks out.
         while (fRunning) {
            // lazy sleep
            while (fRunning && !fSwitchUrl && !fConnectFailure && !fIOError && !fPaused)
               sleep(100);

            while (fRunning && fPaused)
               sleep(100);

            if (!fRunning) {
               continue;
            }

            // Marks a later connect as a reconnect, so the HTTP URL gets "&reconnect=1"; a URL
            // switch clears it again, so a new stream is opened without it.
            fReconnect = true;

            // reset the buffer if the url has switched
            if (fSwitchUrl) {
               // A new stream must not mix with queued frames or B2 metadata from the old one.
               bufVideo.clear();
               bufAudio.clear();
               oHeaderB2.reset();
               oExtOverlayB2.reset();
               oExtDriveB2.reset();
               rgoExtPosB2.clear();
               rgoExtVmdB2.clear();
               oExtLprB2.reset();
               oExtWatermarkB2.reset();
               // if we currently are playing something, stop it (because we are
               // switching streams)
               synchronized (oLockFfm) {
                  // Both decoders are closed and detached under the shared lock, because players
                  // on other threads reach them through the buffers.
                  if (bufVideo.getFfm() != null) {
                     bufVideo.getFfm().closeAviDecoder();
                     bufVideo.setFfm(null);
                  }
                  if (bufAudio.getFfm() != null) {
                     bufAudio.getFfm().closeAviDecoder();
                     bufAudio.setFfm(null);
                  }
               }

               fSwitchUrl = false;
               fReconnect = false;
               bFrameCountInternal = 0;
               bAudioFrameCount = 0;
               resetFrameRate();
            }

            // connect to stream
            try {
               // Drops any earlier connection or decoder before opening a new one.
               disconnect(); // close previous
               if (!connect()) {
                  fConnectFailure = true;

                  // sleep if connection failed
                  // back it off to not hammer the server
                  oLogger.info("Sleeping [" + bConnectSleep + "] sUrl-" + sURL + "]");
                  // Back-off doubles after each failure and is capped at 30 s: 1 s, 2 s, 4 s, 8 s,
                  // 16 s, then 30 s, where it stays.
                  sleep(bConnectSleep);
                  bConnectSleep *= 2;
                  if (bConnectSleep > 30000)
                     bConnectSleep = 30000;

                  continue;
               }
            } catch (IOException e) {
               oLogger.info("IO Error?");
               // Only the "Bad File" case from connect reaches here; it marks the video buffer and
               // retries with no back-off delay.
               bufVideo.setSentinal();
               continue;
            }

            // make sure we are still active
            if (!fRunning)
               continue;

            // continue if connect succeeded
            fConnectFailure = false;
            // A good connection restarts the back-off at one second.
            bConnectSleep = 1000; // reset sleep

            // read stream headers
            if (!processStreamHeaders()) {
               // sleep longer since we didn't even connect
               sleep(2000);
               // A bad content-type is treated as a connection failure, so the idle wait ends and
               // the next pass reconnects.
               fConnectFailure = true;
               continue;
            }

            // read data from the stream - and handle exceptions
            try {
               // start processing frames
               while (fRunning && !fSwitchUrl && !fPaused) {
                  // wait for room in the buffer
                  while (bufVideo.isBufferFull() || bufAudio.isBufferFull())
                     sleep(100);

                  // process frame
                  synchronized (oLock) {
                     // Exactly one source is active: HTTP connections go through processFrame and
                     // decoders through processFrameFFmpeg, and a false result from either ends
                     // the stream.
                     if (conStream != null) {
                        if (!processFrame())
                           break; // error
                     }

                     if (ffm != null) {
                        if (!processFrameFFmpeg())
                           break;
                     }
                  }

                  // check if we need to reconnect here for frame limit
                  double bFPS = getFrameRate();
                  // At 25 fps the limit is 90,000 frames, about an hour of video, after which the
                  // FFmpeg stream is reopened as a URL switch.
                  if (ffm != null && bFPS > 0 && bFrameCountInternal > bFPS * 3600) {
                     // safety check, reconnect after 1 hour
                     fSwitchUrl = true;
                     break;
                  }

                  // A frame read without error clears the flag, so the idle wait can hold the
                  // thread again after a later clean exit.
                  fIOError = false;
               }
            } catch (Exception e) {
               // Any read error skips the disconnect below; the next pass disconnects first and
               // reconnects at once, because the raised flag keeps the idle wait from blocking.
               fIOError = true;
               oLogger.info("IO Error [" + sURL + "]");
               continue;
            }

            // close connection if we have exited the loop
            disconnect();
         }

         // Reached when fRunning turns false, so the last connection or decoder is always
         // released.
         disconnect(); // make sure we close up not sure what exception got thrown
      } catch (Exception e) {
         oLogger.log(Level.WARNING, "Exception while parsing AV stream", e);
         // An unexpected exception ends the thread and isRunning then reports false.
         fRunning = false;
      }
   }

   public void stop() {
      // Lowering fRunning makes run leave its loops at their next check; the buffers are emptied
      // here, on the caller's thread.
      fRunning = false;
      fPaused = false;
      fConnectFailure = false;
      fSwitchUrl = false;
      fReconnect = false;
      bufVideo.clear();
      bufAudio.clear();
      synchronized (oLockFfm) {
         if (bufVideo.getFfm() != null) {
            // The decoder is only flushed here, not closed; it stays attached to the buffer.
            bufVideo.getFfm().flushBuffers(); // flush the stream
         }
      }
      resetBufferCalcs();
   }

   // private methods
   private void sleep(long bDelay) {
      try {
         // An interrupt is ignored, so the loops that call this end only through their flags.
         Thread.sleep(bDelay);
      } catch (InterruptedException e) {
      }
   }

   private String encodeUsernameAndPasswordInBase64(String usern, String psswd) {
      // Builds an HTTP Basic value: "user:pass" encoded as UTF-8, then Base64, with "Basic " in
      // front.
      String encs = java.util.Base64.getEncoder().encodeToString((usern + ":" + psswd).getBytes(java.nio.charset.StandardCharsets.UTF_8));
      return "Basic " + encs;
   }

   protected boolean connect() throws IOException {
      String sURLTmp = sURL;
      try {
         // RTSP and file sources need FFmpeg; every other URL is opened as an HTTP stream.
         if (!(sURL.startsWith("rtsp://") || sURL.endsWith(".rtsp") || sURL.startsWith("file:"))) {
            // reconnect flag
            if (fReconnect)
               sURLTmp += "&reconnect=1";

            // handle seeking
            if (sSeekType != null) {
               // Parameters are added with '&', so the HTTP URL is expected to have a query string
               // already.
               sURLTmp += "&seek=" + sSeekType;
               sURLTmp += "&value=" + bSeekAmount;
            }

            // try to connect to the URL
            URL oUrl = new URL(sURLTmp);

            // Connecting may take up to 30 s, and a read that stalls for 15 s throws, which run
            // turns into a reconnect.
            conStream = (HttpURLConnection) oUrl.openConnection();
            conStream.setConnectTimeout(30000);
            conStream.setReadTimeout(15000);
            conStream.setRequestProperty("User-Agent", sUserAgent);
            conStream.setRequestProperty("Host", oUrl.getHost());
            conStream.setRequestProperty("Connection", "Keep-Alive");

            // configure the connection details
            conStream.setUseCaches(false);
            conStream.setDoInput(true);
            conStream.setDoOutput(false);
            conStream.setInstanceFollowRedirects(true);

            // With credentials the Authorization header is sent and the connection opened here;
            // without them getInputStream below opens it.
            if (sBase64Auth != null) { // do we need to authenticate?
               conStream.setDoInput(true);
               conStream.setRequestProperty("Authorization", sBase64Auth);
               conStream.connect();
            }

            disMain = new DataInputStream(conStream.getInputStream());

            if (conStream.usingProxy()) {
               oLogger.info("connected using proxy");
            }
         } else {
            // use ffmpeg to decode rtsp
            if (FFmpeg.HAS_LIBRARY != 1) {
               // This and the other IllegalArgumentExceptions below are caught by the outer
               // handler, so connect returns false and run backs off.
               throw new IllegalArgumentException("No Library found to decode stream");
            }

            // get the low res url? Convert rtsp://host/cam5 to rtsp://host/scam5
            if (fLowRes) {
               // use the override if there is one
               if ("".equals(sLowResUrl)) {
                  sURLTmp = sURLTmp.replaceAll("rtsp://(.*)/cam(.*)", "rtsp://$1/scam$2");
               } else {
                  sURLTmp = sLowResUrl;
               }
            }

            // Each connect creates a new decoder and applies any fisheye mode stored earlier.
            ffm = new FFmpeg();

            if (!"".equals(sFisheye)) {
               oLogger.info("*** XQZ *** - getting ready to dewarp fisheye stream for " + sFisheye);
               ffm.setFilterType(sFisheye, sFisheyeQual);
            }

            boolean fResult = false;
            try {
               // try url
               setDefaultErrorMsg();
               fResult = ffm.connect(sURLTmp);
               if (!fResult) {
                  throw new IllegalArgumentException("Could not open file");
               }
            } catch (IOException e) {
               // possible errors
               // MPENGINE ERROR AV_OPEN_INPUT
               // CAMERA OBJECT IS NULL
               //
               // set format of the error message from the last exception
               if (e.getMessage().startsWith("CAMERA")) {
                  // Maps the decoder's error text to the message getErrorMsg shows: "CAMERA"
                  // becomes "No Signal", "MPENGINE" becomes "Streaming Engine Failed", and
                  // anything else becomes the default.
                  setErrorMsg("No Signal");
               } else if (e.getMessage().startsWith("MPENGINE")) {
                  setErrorMsg("Streaming Engine Failed");
               } else {
                  setDefaultErrorMsg();
               }
               throw new IllegalArgumentException("Could not open file");
            }
         }
         // Reached only on success, so a seek stays pending until a connect actually succeeds.
         sSeekType = null;
         bSeekAmount = 0;
         bDecodeErrors = 0;

         return true;
      } catch (Exception e) {
         // An HTTP 500 is turned into an IOException, which run handles by marking the video
         // buffer instead of backing off.
         if (e.getMessage().startsWith("Server returned HTTP response code: 500")) {
            throw new IOException("Bad File");
         }

         // log unknown exceptions
         oLogger.log(Level.WARNING, "Error connecting to stream URL-[" + sURLTmp + "]", e);
         oLogger.info("Error connecting to stream URL-[" + sURLTmp + "]");
      }
      // False makes run mark a connection failure and sleep for the current back-off delay.
      return false;
   }

   protected void disconnect() {
      // Each resource is closed on its own and then nulled even if closing fails, so a failure in
      // one does not stop the others from being released.
      try {
         if (disMain != null)
            disMain.close();
      } catch (Exception e) {
      } finally {
         disMain = null;
      }

      try {
         if (conStream != null)
            conStream.disconnect();
      } catch (Exception e) {
      } finally {
         conStream = null;
      }

      try {
         if (ffm != null) {
            ffm.disconnect();
            ffm = null;
         }
      } catch (Exception e) {
      } finally {
         ffm = null;
      }

      fPreviewFrame = false;
   }

   protected void readStreamHeaders() {
      String key, val;
      int i = 1;

      // Headers from any earlier connection are dropped before reading the new ones.
      hStreamHeaders.clear();

      if (conStream != null) {
         // Index 0 of HttpURLConnection is the status line, which has a null key, so reading
         // starts at 1 and stops at the first null key; keys are lowercased for lookup.
         while ((key = conStream.getHeaderFieldKey(i)) != null) {
            val = conStream.getHeaderField(i);
            hStreamHeaders.put(key.toLowerCase(), val);
            i++;
         }
      } else if (ffm != null) {
         // emulate headers for app compatibility
         hStreamHeaders.put("content-type", "video/rtsp boundary=--myBoundary");
         // A decoder has no HTTP headers, so the entries that processStreamHeaders reads are built
         // from the decoder's audio properties.
         hStreamHeaders.put("samplerate", String.valueOf(ffm.getSampleRate()));
         hStreamHeaders.put("samplesizeinbits", String.valueOf(ffm.getSampleSizeInBits()));
         hStreamHeaders.put("channels", String.valueOf(ffm.getChannels()));
         hStreamHeaders.put("framesize", String.valueOf(ffm.getFrameSize()));
         hStreamHeaders.put("framerate", String.valueOf(ffm.getFrameRate()));
         hStreamHeaders.put("framelength", String.valueOf(ffm.getFrameLength()));
      }
   }

   protected boolean processStreamHeaders() {
      String sContentType = null;
      int bidx = -1;

      readStreamHeaders();

      // get content-type
      sContentType = hStreamHeaders.get("content-type");

      // A content-type that is missing or contains "text" is taken as an error page, not a media
      // stream.
      if ((sContentType != null) && (sContentType.indexOf("text") == -1)) {
         // check for boundary string
         bidx = sContentType.indexOf("boundary=");
         // For "multipart/x-mixed-replace; boundary=myBoundary" the text after the 9-character
         // "boundary=" gives "myBoundary", which becomes "--myBoundary" below.
         if (bidx == -1) {
            oLogger.warning("Boundary not found");
            return false;
         }

         // set boundary
         sBoundary = sContentType.substring(bidx + 9);
         sContentType = sContentType.substring(0, bidx);
         if (!sBoundary.startsWith("--"))
            sBoundary = "--" + sBoundary;
      } else {
         oLogger.warning("Content-type incorrect (access denied?)");
         return false;
      }

      // parse and set frame total
      try {
         // A missing or non-numeric header gives 0 here; timebase falls back to 0.0 in the same
         // way.
         bFrameTotal = Integer.parseInt(hStreamHeaders.get("frame-total"));
      } catch (Exception e) {
         bFrameTotal = 0;
      }

      // parse and set timebase
      try {
         bTimeBase = Double.parseDouble(hStreamHeaders.get("timebase"));
      } catch (Exception e) {
         bTimeBase = 0.0;
      }

      // parse and set sample rate
      int bSampleRate;
      try {
         // Audio defaults if headers are missing: 8000 Hz, 16 bits, one channel, 2-byte frames and
         // 8000 frames per second. These build a signed little-endian PCM AudioFormat.
         bSampleRate = Integer.parseInt(hStreamHeaders.get("samplerate"));
      } catch (Exception e) {
         bSampleRate = 8000;
      }

      // parse and set sample size
      int bSampleSizeInBits;
      try {
         bSampleSizeInBits = Integer.parseInt(hStreamHeaders.get("samplesizeinbits"));
      } catch (Exception e) {
         bSampleSizeInBits = 16;
      }

      // parse and set channels
      int bChannels;
      try {
         // Audio is turned on only by a positive channel count; a value of zero or less leaves
         // fHasAudio as it was, while a missing value turns it off.
         bChannels = Integer.parseInt(hStreamHeaders.get("channels"));
         if (bChannels > 0) {
            fHasAudio = true;
         }
      } catch (Exception e) {
         fHasAudio = false;
         bChannels = 1;
      }

      // parse and set frame size
      int bFrameSize;
      try {
         bFrameSize = Integer.parseInt(hStreamHeaders.get("framesize"));
      } catch (Exception e) {
         bFrameSize = 2;
      }

      // parse and set frame rate
      int bFrameRate;
      try {
         bFrameRate = Integer.parseInt(hStreamHeaders.get("framerate"));
      } catch (Exception e) {
         bFrameRate = 8000;
      }

      // parse and set frame length
      try {
         // A missing frame length is stored as -1.
         bFrameLength = Long.parseLong(hStreamHeaders.get("framelength"));
      } catch (Exception e) {
         bFrameLength = -1;
      }

      // set audio format
      oFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, bSampleRate, bSampleSizeInBits, bChannels, bFrameSize, bFrameRate, false);

      // set other data
      bufVideo.setFrameTotal(bFrameTotal);

      return true;
   }

   protected void readFrameHeaders() throws IOException {
      String response = null;
      String tag, val;
      boolean satisfied = false;
      int idx;

      hFrameHeaders.clear();

      while (true) {
         // get next line
         response = disMain.readLine();

         // End of stream in the middle of the headers is reported as an IOException, which run
         // treats as a read error.
         if (response == null) {
            throw new IOException("Error reading image headers");
         }

         // see if it is a header
         if (response.equals("")) {
            // don't satisfy if it is the first
            if (satisfied)
               break;
            else
               continue; // this is in case the header starts with \newline

         }

         // turn on the satisfied trigger
         satisfied = true;

         // turn the header into a key, value pair and store
         idx = response.indexOf(":");
         // Lines without a colon, such as the boundary line, are skipped but still count as
         // content, so the next blank line ends the block.
         if (idx == -1)
            continue;

         tag = response.substring(0, idx);
         val = response.substring(idx + 1).trim();
         // Names are lowercased and values trimmed; a repeated name keeps its last value.
         hFrameHeaders.put(tag.toLowerCase(), val);
      }
   }

   protected StreamFrame readFrame(String sContentType, int bContentLength) throws IOException {
      // read the image from the stream into a byte array
      int bFrameRead = 0, bTmpRead = 0;
      StreamFrame oFrame = new StreamFrame();
      // grow the frame buffer as data arrives rather than sizing it from the header up front
      byte[] rgbData = new byte[Math.min(bContentLength, 65536)];

      // read the rest of the file out of the stream
      try {
         // Reading stops when the full length arrives, the stream ends, or the parser is paused;
         // either of the last two leaves a short count, which the check below rejects.
         while (!fPaused && bTmpRead != -1 && bFrameRead < bContentLength) {
            // The array doubles until it reaches the header length; for 200000 bytes it goes
            // 65536, 131072, 200000.
            if (bFrameRead == rgbData.length)
               rgbData = Arrays.copyOf(rgbData, (int) Math.min((long) rgbData.length * 2, bContentLength));
            bTmpRead = disMain.read(rgbData, bFrameRead, rgbData.length - bFrameRead);
            bFrameRead += bTmpRead;
         }
      } catch (IndexOutOfBoundsException e) {
         throw new IOException("Error reading frame");
      }
      oFrame.bytes = rgbData;

      // make sure it is a valid frame
      if (bFrameRead != bContentLength) {
         // Covers a pause, and also end of stream, where the -1 returned by read has already
         // lowered the count.
         throw new IOException("Error reading frame");
      }

      // set other fields
      oFrame.setSize(bContentLength);

      // set correct type
      if (sContentType.equals("image/jpeg")) {
         // Only these four exact content types are recognised; any other value is marked
         // TYPE_UNKNOWN and is not queued by processFrame.
         oFrame.setType(StreamFrame.TYPE_IMAGE_JPEG);
      } else if (sContentType.equals("image/rgb")) {
         oFrame.setType(StreamFrame.TYPE_IMAGE_RGB);
      } else if (sContentType.equals("audio/basic")) {
         oFrame.setType(StreamFrame.TYPE_AUDIO_PCM);
      } else if (sContentType.equals("application/octet")) {
         oFrame.setType(StreamFrame.TYPE_RAW_FRAME);
      } else {
         oFrame.setType(StreamFrame.TYPE_UNKNOWN);
      }

      return oFrame;
   }

   protected boolean processFrame() throws IOException {
      int bContentLength;
      String sContentType = null;
      String sCamName = "";
      String sTimestamp = "";
      String[] rgsOverlay = null;
      double bPts;

      // see if we need to set the download start time
      if (bDownloadStartTime == 0) {
         // Starts timing the download of this frame; the value is kept across audio frames until a
         // counted video frame uses it.
         bDownloadStartTime = System.currentTimeMillis();
      }

      // read the frame headers
      readFrameHeaders();

      // get content-type
      sContentType = hFrameHeaders.get("content-type");
      // Every part must name its type; a missing one ends the frame loop through an exception.
      if (sContentType == null) {
         throw new IOException("No content type header");
      }

      // check if it is a diagnostic signal
      if (sContentType.equals("text/plain")) {
         // check for network error and set sentinel
         bufVideo.setSentinal();

         // A plain-text part marks the video buffer and ends the frame loop. With no flag raised,
         // run then idles until a new URL, seek or pause.
         return false;
      }

      // get content length
      try {
         // A missing or bad length becomes 0, which is rejected below only after the other headers
         // are read.
         bContentLength = Integer.parseInt(hFrameHeaders.get("content-length"));
      } catch (Exception e) {
         bContentLength = 0;
      }

      // get frame count
      try {
         // If the server sends no frame number, the internal counter supplies one, starting at 1
         // after each switch.
         bFrameCount = Integer.parseInt(hFrameHeaders.get("frame"));
      } catch (Exception e) {
         // create one if unavailable
         bFrameCount = ++bFrameCountInternal;
      }

      // get pts
      try {
         bPts = Double.parseDouble(hFrameHeaders.get("pts"));
      } catch (Exception e) {
         bPts = 0;
      }

      // get camera name / time
      try {
         sCamName = hFrameHeaders.get("name");
      } catch (Exception e) {
         sCamName = "";
      }

      // get timestamp info
      try {
         sTimestamp = hFrameHeaders.get("timestamp");
      } catch (Exception e) {
         sTimestamp = "";
      }

      // get other camera overlays
      try {
         // Overlay lines are separated by '~'; a missing header leaves the overlay null.
         rgsOverlay = hFrameHeaders.get("overlay").split("~");
      } catch (Exception e) {
         rgsOverlay = null;
      }

      // check length
      if (bContentLength <= 0) {
         // The body cannot be read without a positive length, and nothing has been consumed from
         // it yet.
         throw new IOException("No image length header");
      }

      // read the image from the stream - will throw exception if failed
      // now create and set the new frame
      StreamFrame oFrame = readFrame(sContentType, bContentLength);
      oFrame.setPts(bPts);
      oFrame.setFrameCount(bFrameCount);
      oFrame.setCamName(sCamName);
      oFrame.setTimestamp(sTimestamp);
      oFrame.setOverlay(rgsOverlay);

      // add to the buffer
      if ((oFrame.getType() == StreamFrame.TYPE_IMAGE_JPEG) || (oFrame.getType() == StreamFrame.TYPE_IMAGE_RGB)) {
         // update the framerate
         updateFrameRate();
         // get frame sizes
         if (bFrameCount > 0) {
            // Each ring slot is overwritten in turn and the index wraps to 0 after the tenth.
            rgbFrameSize[(ixFrameSize++)] = oFrame.getSize();
            if (ixFrameSize >= rgbFrameSize.length)
               ixFrameSize = 0;
            // Speed is bytes per millisecond since the frame read began; 50000 bytes over 100 ms
            // records 500.0.
            rgbDownloadSpeed[(ixDownloadSpeed++)] = (oFrame.getSize() / ((double) System.currentTimeMillis() - bDownloadStartTime));
            if (ixDownloadSpeed >= rgbDownloadSpeed.length)
               ixDownloadSpeed = 0;
            bDownloadStartTime = 0;
         }
         bufVideo.add(oFrame);
      } else if (oFrame.getType() == StreamFrame.TYPE_AUDIO_PCM) {
         // Audio parts are read anyway but are queued only while playback is on; their count
         // starts at 0 after each switch.
         if (fAudioPlay) {
            // if the client purports to have no audio then override it if they
            // understand
            // what is going on
            if (!fHasAudio) {
               fHasAudio = true;
            }

            // set the audio frame count
            oFrame.setFrameCount(bAudioFrameCount++);
            bufAudio.add(oFrame);
         }
      }

      return true;
   }

   private long watermark_hash(ByteBuffer buf, int istart, int iend, long seed) {
      // Each byte from istart to iend, both included, updates hash to hash * 9 + byte; with seed 0
      // and one byte of value 1 the result is 33 * 9 + 1 = 298.
      long hash = 33 + seed;
      for (int ix = istart; ix <= iend; ix++) {
         long b = buf.get(ix) & 0xff;
         hash = (hash << 3) + hash + b;
      }

      // Long overflow wraps silently, and a wrapped negative hash stays negative after the
      // remainder.
      return (hash % Integer.MAX_VALUE);
   }

   protected void processFrameB2(FFmpeg ffm) {
      try {
         // header
         oHeaderB2.reset();
         // Each part is reset first, so a part that the decoder returns as null reads as invalid
         // instead of keeping the previous frame's value.
         B2_HEADER oB2Header = ffm.getB2header();
         if (oB2Header != null)
            oHeaderB2.set(oB2Header);

         // overlay
         oExtOverlayB2.reset();
         B2_EXT_OVERLAY oB2ExtOverlay = ffm.getB2ExtOverlay();
         if (oB2ExtOverlay != null)
            oExtOverlayB2.set(oB2ExtOverlay);

         // drive
         oExtDriveB2.reset();
         B2_EXT_DRIVE oB2ExtDrive = ffm.getB2ExtDrive();
         if (oB2ExtDrive != null)
            oExtDriveB2.set(oB2ExtDrive);

         // pos
         rgoExtPosB2.clear();
         B2_EXT_POS[] rgoB2ExtPos = ffm.getB2ExtPos();
         if (rgoB2ExtPos != null && rgoB2ExtPos.length > 0) {
            for (B2_EXT_POS o : rgoB2ExtPos)
               rgoExtPosB2.add(new B2_EXT_POS(o));
         }

         // vmd
         rgoExtVmdB2.clear();
         B2_EXT_VMD[] rgoB2ExtVmd = ffm.getB2ExtVmd();
         if (rgoB2ExtVmd != null && rgoB2ExtVmd.length > 0) {
            for (B2_EXT_VMD o : rgoB2ExtVmd)
               rgoExtVmdB2.add(new B2_EXT_VMD(o));
         }

         // lpr
         oExtLprB2.reset();
         B2_EXT_LPR oB2ExtLpr = ffm.getB2ExtLpr();
         if (oB2ExtLpr != null)
            oExtLprB2.set(oB2ExtLpr);

         // watermark
         oExtWatermarkB2.reset();
         B2_EXT_WATERMARK oB2ExtWatermark = ffm.getB2ExtWatermark();
         if (oB2ExtWatermark != null)
            oExtWatermarkB2.set(oB2ExtWatermark);
      } catch (Exception e) {
         // A failure keeps whatever parts were already refreshed and is logged only at fine level.
         oLogger.fine("Error processing B2 frame");
      }
   }

   // setters and getters
   public long getFrameLimit() {
      return bFrameLimit;
   }

   public void setFrameLimit(long bFrameLimit) {
      // Read by the capture loop on the decoder thread, which is why the field is volatile.
      this.bFrameLimit = bFrameLimit;
   }

   public boolean getLowRes() {
      return fLowRes;
   }

   public void setLowRes(boolean fLowRes) {
      // Takes effect on the next RTSP connect; an empty override URL means the "scam" name is
      // derived from the main URL.
      this.fLowRes = fLowRes;
   }

   public String getLowResUrl() {
      return sLowResUrl;
   }

   public void setLowResUrl(String sLowResUrl) {
      this.sLowResUrl = sLowResUrl;
   }

   public boolean updateFrameFromB2(StreamFrame oFrame) {
      boolean fUpdatedFrame = false;

      // Only valid parts overwrite the frame's fields; the result reports whether any part was
      // applied.
      if (oHeaderB2.checkIsValid()) {
         oFrame.setCamName(oHeaderB2.getName());
         // The B2 timestamp is in seconds, so it is multiplied by 1000 for Date and formatted as
         // yyyyMMddHHmmss in the zone set by setTimeZone; zero or less gives an empty string.
         if (oHeaderB2.getTimestamp() > 0)
            oFrame.setTimestamp(oDateFormat.format(new Date(oHeaderB2.getTimestamp() * 1000L)));
         else
            oFrame.setTimestamp("");
         oFrame.setRecord(oHeaderB2.checkHasRecord());
         oFrame.setVmd(oHeaderB2.getVmd());
         fUpdatedFrame = true;
      }

      if (oExtOverlayB2.checkIsValid()) {
         oFrame.setOverlay(oExtOverlayB2.getLinesAr());
         fUpdatedFrame = true;
      }

      if (oExtDriveB2.checkIsValid()) {
         oFrame.setDriveTime(oExtDriveB2.getTime());
         fUpdatedFrame = true;
      }

      // The cached lists are handed to the frame directly.
      if (rgoExtPosB2.size() > 0) {
         oFrame.setPos(rgoExtPosB2);
         fUpdatedFrame = true;
      }

      if (rgoExtVmdB2.size() > 0) {
         oFrame.setVmdB2(rgoExtVmdB2);
         fUpdatedFrame = true;
      }

      if (oExtLprB2.checkIsValid()) {
         oFrame.setLprB2(oExtLprB2);
         fUpdatedFrame = true;
      }

      if (oExtWatermarkB2.checkIsValid()) {
         oFrame.setWatermarkB2(oExtWatermarkB2);
         fUpdatedFrame = true;
      }

      return fUpdatedFrame;
   }

   private boolean processAudioFrameRTSPFFmpeg(byte[] oAudioFrame) {
      // don't process null frames
      if (oAudioFrame == null) {
         // Returning false makes processFrameFFmpeg return false, which ends the frame loop in
         // run.
         return false;
      }

      // get the pts
      double bPts = 0;

      try {
         bPts = ffm.getPts();
      } catch (Exception e) {
         // fail silently
         bPts = 0;
      }

      // set the frame
      StreamFrame oFrame = new StreamFrame();

      oFrame.bytes = oAudioFrame;
      oFrame.setSize(oAudioFrame.length);
      oFrame.setType(StreamFrame.TYPE_AUDIO_FFMPEG);
      oFrame.setPts(bPts);

      // set the audio frame count
      oFrame.setFrameCount(++bAudioFrameCount);

      // The counter is pre-incremented, so decoder audio frames are numbered from 1, while HTTP
      // audio frames start at 0.
      oLogger.fine("Found type-[audio] pts-[" + oFrame.getPts() + "] size-[" + oFrame.getSize() + "]");
      bufAudio.add(oFrame);

      return true;
   }

   protected boolean processFrameRTSPFFmpeg(BufferedImage oImage) {
      // don't process null frames
      if (oImage == null) {
         // A missing image is not an error; nothing is queued and the loop continues.
         return true;
      }

      // get frame count
      try {
         // Decoder frames are always numbered by the internal counter.
         bFrameCount = ++bFrameCountInternal;
      } catch (Exception e) {
         bFrameCount = ++bFrameCountInternal;
      }

      // get the pts
      double bPts = 0;

      try {
         bPts = ffm.getPts();
      } catch (Exception e) {
         // fail silently
         bPts = 0;
      }

      // set the frame
      StreamFrame oFrame = new StreamFrame();

      oFrame.img = oImage;
      // Size is estimated as three bytes per pixel, so a 640x480 image counts as 921600 bytes in
      // the size and speed averages.
      oFrame.setSize(ffm.getWidth() * ffm.getHeight() * 3);
      oFrame.setType(StreamFrame.TYPE_IMAGE_BUF);
      oFrame.setPts(bPts);
      oFrame.setFrameCount(bFrameCount);

      // Attaches the B2 metadata that processFrameB2 just read from the same decoder frame.
      updateFrameFromB2(oFrame);

      // update the framerate
      updateFrameRate();

      // get frame sizes
      if (bFrameCount > 0) {
         rgbFrameSize[(ixFrameSize++)] = oFrame.getSize();
         if (ixFrameSize >= rgbFrameSize.length)
            ixFrameSize = 0;
         // Uses the start time set before capture, so the speed includes decode time as well as
         // network time.
         rgbDownloadSpeed[(ixDownloadSpeed++)] = (oFrame.getSize() / ((double) System.currentTimeMillis() - bDownloadStartTime));
         if (ixDownloadSpeed >= rgbDownloadSpeed.length)
            ixDownloadSpeed = 0;
         bDownloadStartTime = 0;
      }

      oLogger.fine("Found type-[video] pts-[" + oFrame.getPts() + "] size-[" + oFrame.getSize() + "]");
      bufVideo.add(oFrame);

      return true;
   }

   protected boolean processFrameFFmpeg() throws IOException {
      // see if we need to set the download start time; it is set before the capture, so the
      // speed of a video frame covers the time spent reading it
      if (bDownloadStartTime == 0) {
         bDownloadStartTime = System.currentTimeMillis();
      }

      // read frame (if it is audio - it will read all frames till a video frame is decoded)
      while (ffm.capture()) {
         // Each call handles at most one non-video packet and then returns, so run can check its
         // flags and buffer room between packets. When capture returns false the loop ends and the
         // IOException after it makes run reconnect.
         if (ffm.getType() != FFmpeg.TYPE.VIDEO) {
            if (ffm.getType() == FFmpeg.TYPE.AUDIO) {
               if (fAudioPlay) {
                  if (!processAudioFrameRTSPFFmpeg(ffm.encodeAudioFrameAsPCM())) {
                     return false;
                  }

                  // if the client purports to have no audio then override it if they
                  // understand
                  // what is going on
                  if (!fHasAudio) {
                     fHasAudio = true;
                  }
               }
            }

            return true;
         }

         // Frames arriving sooner than the limit after the last accepted one are skipped in this
         // same call; with a limit of 200 ms, at most about five frames per second get through.
         if (bFrameLimit > 0) {
            long bFrameLimitCurr = System.currentTimeMillis();
            if ((bFrameLimitCurr - bFrameLimitLast) < bFrameLimit) {
               continue;
            }

            bFrameLimitLast = bFrameLimitCurr;
         }

         // read b2 header
         try {
            // B2 data must be read before the image is queued, because processFrameRTSPFFmpeg
            // copies it onto the frame.
            processFrameB2(ffm);
         } catch (Exception e) {
            e.printStackTrace();
         }

         // Only one video frame is queued per call.
         if (!processFrameRTSPFFmpeg(ffm.getImage()))
            return false;

         return true;
      }

      // must have failed
      throw new IOException("capture failed");
   }
}
