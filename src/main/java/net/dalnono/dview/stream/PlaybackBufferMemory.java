package net.dalnono.dview.stream;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * In-memory counterpart of PlaybackBuffer with a fixed budget of MAX_BUFFER_LIMIT bytes. The same
 * index rules hold: keys are frame counts, 0 means empty, and only frames below ixCurr are purged.
 */
class PlaybackBufferMemory extends Buffer {
   private Logger oLogger;    
   private Object oNewFrame = new Object();
   private Map<Integer, StreamFrame> buf;
   private volatile int ixCurr;
   private volatile int ixFirst;
   private volatile int ixLast;
   private int bFrameTotal;
   private boolean fSentinal;
   
   private static final long MAX_BUFFER_LIMIT      = 104857600L; // 100MB
   private static final int MAX_BUFFER_MULTIPLIER  = 1;
   private long bMinBufferSize;
   private long bSize = 0;
   
   public PlaybackBufferMemory () {
      oLogger = Logger.getLogger(getClass().getName());      
      ixLast = 0;
      ixFirst = 0;
      ixCurr = 0;
      bFrameTotal = 0;
      fSentinal = false;
      buf = null;
   }
   
   public void setSentinal() {
      // Unlike PlaybackBuffer, this does not set the frame total, so PERCENTAGE seeks depend on
      // setFrameTotal.
      fSentinal = true;
   }
   
   public void clearSentinal() {
      fSentinal = false;
   }
   
   public boolean checkSentinal() {
      return fSentinal;
   }
   
   @Override
   public void open() {
      super.open();
      try {
         buf = new ConcurrentHashMap<Integer, StreamFrame>();
         buf.clear();
         bMinBufferSize = MAX_BUFFER_LIMIT;
         oLogger.info("Playback buffer using [" + getPrettySpace(bMinBufferSize)
               + "] for [memory]");
      } catch (Exception e) {          
         // A failure during open clears all state and leaves buf null.
         close();   
      }
   }

   @Override
   public void close() {
      super.close();
      try {
         clear();
         buf = null;
      } catch (Exception e) {}        
   }
      
   @Override
   public void setFrameTotal(int bFrameTotal) {
      this.bFrameTotal = bFrameTotal;           
   }
   
   @Override
   public int getFrameTotal() {
      return bFrameTotal;
   }

   @Override
   public synchronized void clear() {
      try {
         if (buf != null) {
            buf.clear();
         }
      } catch (Exception e) {}
         
      ixLast = 0;
      ixFirst = 0;
      ixCurr = 0;
      bSize = 0;
      clearSentinal();
   }

   @Override
   public synchronized boolean add(StreamFrame oFrame) {
      try {
         // Refuse the frame only when nothing has been played, because purging can free only
         // frames before ixCurr.
         if (isBufferFull() == true) {
            return false;
         }
         if (isPurgeNeeded() == true) {
            purgeFrames(oFrame.getSize());
         }
         ixLast = oFrame.getFrameCount();
         // Before open, buf is null; the NullPointerException is caught and add returns false.
         buf.put(ixLast, oFrame);
         bSize += oFrame.getSize();
         if (ixFirst == 0) {
            ixFirst = ixLast;
         }
         if (ixCurr == 0) {
            ixCurr = ixFirst;
         }
         // Wakes one reader blocked in getNext(int).
         synchronized(oNewFrame) {
            oNewFrame.notify();
         }
      } catch (Exception e) {
         return false;
      }
      return true;
   }
   
   /**
    * Try and pull a frame from the buffer. (Non-blocking)
    * 
    * @return A null value will be returned if no frame is available.
    */
   @Override
   public StreamFrame getNext() {
      return getNext(0);
   }

   /**
    * Try and pull a frame from the buffer.
    * 
    * @param bTimeout If no frame is available then causing the current thread
    * to block for bTimeout seconds. 0 indicates the call is non-blocking.
    * @return A null value may be returned if no frame is available.
    */
   @Override
   public StreamFrame getNext(int bTimeout) {
      // Handles a call after clear or before the first add, when ixCurr is still 0.
      if (ixCurr == 0) {
         ixCurr = ixFirst;
      }
      if (ixCurr == 0 || ixCurr > ixLast) {
         if (bTimeout <= 0) {
            return null;
         }
         synchronized (oNewFrame) {
            try {
               // bTimeout is in seconds and wait takes milliseconds. The range is rechecked after
               // any wakeup, and under the lock before waiting, so an add since the check above is
               // not missed.
               if ((ixCurr == 0 && ixFirst == 0) || ixCurr > ixLast) {
                  oNewFrame.wait(bTimeout * 1000);
               }
            } catch (InterruptedException e) {
               return null;
            }
         }
         if (ixCurr == 0) {
            ixCurr = ixFirst;
         }
         if (ixCurr == 0 || ixCurr > ixLast) {
            return null;
         }
      }
      // Post-increment leaves ixCurr one past the returned frame; a missing key returns null. The
      // step is taken under the same lock as add, seek and clear.
      synchronized (this) {
         return buf.get(ixCurr++);
      }
   }
   
   @Override
   public int getBufferCount() {
      // ixCurr..ixLast are unread. Clamped because ixCurr is ixLast + 1 once the last frame has
      // been read, and 0 before the first add.
      if (ixCurr == 0 || ixLast - ixCurr < 0) {
         return 0;
      }
      return ixLast - ixCurr + 1;
   }
   
   @Override
   public int getBufferStart() {
      return ixFirst;
   }
   
   @Override
   public int getBufferEnd() {
      return ixLast;
   }
   
   @Override
   public int getCurrentIndex() {
      return ixCurr;
   }
         
   @Override
   public synchronized boolean seek(SeekType bType, long bAmount) {
      StreamFrame oFrame;
      long bTargetPts;
      int bStep;
      
      if (ixFirst == 0 || ixLast == 0) {
         return false;
      }
      if (ixCurr > ixLast) {
         ixCurr = ixLast;
      }
      if (ixCurr < ixFirst) {
         ixCurr = ixFirst;
      }
      int ixPrev = ixCurr;
      if (bType == SeekType.PERCENTAGE) {
         if (bFrameTotal == 0) {
            return true;
         }
         // Example: a total of 3000 and 25 gives frame 750.
         ixCurr = (bFrameTotal * (int) bAmount) / 100;
      } else if (bType == SeekType.TIME_OFFSET) {
         oFrame = buf.get(ixCurr);
         if (oFrame == null) {
            return false;
         }
         // Pts values are compared after rounding, so offsets resolve to whole pts units.
         bTargetPts = Math.round(oFrame.getPts() + bAmount);
         bStep = bAmount > 0 ? 1 : -1;
         while ((ixCurr >= ixFirst && ixCurr <= ixLast)) {
            oFrame = buf.get(ixCurr);
            if (oFrame == null || bTargetPts == Math.round(oFrame.getPts())) {
               break;
            }
            ixCurr += bStep;
         }
      } else if (bType == SeekType.TIME_EXACT) {
         bTargetPts = bAmount;
         oFrame = buf.get(ixCurr);
         if (oFrame == null) {
            return false;
         }
         // A failed search returns false but leaves ixCurr where the scan stopped.
         if (bAmount > oFrame.getPts()) {
            bStep = 1;
            while (ixCurr < ixLast) {
               oFrame = buf.get(ixCurr);
               if (oFrame == null || bTargetPts == Math.round(oFrame.getPts())){
                  break;
               }
               ixCurr += bStep;
            }
            // The scan stops on ixLast, or backward on ixFirst, without examining it, so the frame
            // it stopped on is read again.
            oFrame = buf.get(ixCurr);
            if (oFrame == null || bTargetPts != Math.round(oFrame.getPts())) {
               return false;
            }
         } else if (bAmount < oFrame.getPts()) {
            bStep = -1;
            while (ixCurr > ixFirst) {
              oFrame = buf.get(ixCurr);
              if (oFrame == null || bTargetPts == Math.round(oFrame.getPts())){
                 break;
              }
              ixCurr += bStep;
           }
           oFrame = buf.get(ixCurr);
           if (oFrame == null || bTargetPts != Math.round(oFrame.getPts())) {
              return false;
           }
        }
      } else if (bType == SeekType.STEP_FRAME) {
         // ixCurr sits one past the frame last returned. A step of 1 leaves it unchanged; a step
         // of -1 moves back two so the previous frame repeats.
         ixCurr += (int) bAmount - 1;  
      } else if (bType == SeekType.FRAME_EXACT) {
         oFrame = buf.get(ixCurr);
         if (oFrame == null) {
            return false;
         }
         bStep = (bAmount >= oFrame.getFrameCount()) ?  1 : -1;
         while ((ixCurr >= ixFirst && ixCurr <= ixLast)) {
            oFrame = buf.get(ixCurr);
            if (oFrame == null || bAmount == oFrame.getFrameCount()) {
               break;
            }
            ixCurr += bStep;
         }
      }
      // Any seek that ends outside the stored range fails and leaves ixCurr there, including a
      // TIME_OFFSET or FRAME_EXACT scan with no match, which stops one past the range. A
      // percentage point not buffered yet, or already purged, leaves the cursor where it was.
      if (bType == SeekType.PERCENTAGE && (ixCurr > ixLast || ixCurr < ixFirst)) {
         ixCurr = ixPrev;
         return false;
      }
      if (ixCurr > ixLast) {
         return false;
      }
      if (ixCurr < ixFirst) {
         return false;
      }
      if (ixCurr > ixLast) {
         ixCurr = ixLast;
      }
      if (ixCurr < ixFirst) {
         ixCurr = ixFirst;
      }
      return true;
   }
   
   /**
    * The current position in the stream
    * @return Floating point value.
    */
   @Override
   public double getCurrentPts() {
      try {
         if (ixCurr < ixFirst || ixCurr > ixLast) {
            return 0;
         }
         return buf.get(ixCurr).getPts();
      } catch (NullPointerException e) {
         return 0;
      }
   }
   
   @Override
   public boolean isStreamFinished() {
      return checkSentinal();
   }
   
   @Override
   public boolean isBufferFull() {
      if (ixCurr == ixFirst && bSize >= bMinBufferSize) {
         return true;
      }
      return false;
   }
   
   /**
    * Called to check if the buffer is getting full. If true its recommended
    * that you remove currently viewed frames.
    * @return True if we should purge, false otherwise.
    */   
   public boolean isPurgeNeeded() {
      if (bSize >= bMinBufferSize && ixCurr > ixFirst) {
         return true;
      }

      return false;
   }
   
   public void purgeFrames(int bPurgeSize) {
      try {
         // Removes played frames oldest first until the unused budget fits bPurgeSize, or until
         // ixFirst reaches ixCurr.
         while (ixFirst < ixCurr && (bMinBufferSize - bSize) < bPurgeSize) {
            bSize -= buf.get(ixFirst).getSize();
            buf.remove(ixFirst++);
         }
      } catch (Exception e) {}   
   }
   
   private String getPrettySpace(long bBytes) {
      String sUnit;
      double b;
      
      b = bBytes;
      sUnit = "B";
      // The test is strict greater-than, so 1024 stays "1024.00 B" while 1536 becomes "1.50 KB".
      if (b > 1024) {
         sUnit = "KB";
         b/=1024;
      }
      if (b > 1024) {
         sUnit = "MB";
         b/=1024;
      }
      if (b > 1024) {
         sUnit = "GB";
         b/=1024;
      }
      if (b > 1024) {
         sUnit = "TB";
         b/=1024;
      }
      return String.format("%1$.2f %2$s", b, sUnit);
   }
}
