package net.dalnono.dview.stream;

import com.alok.diskmap.DiskBackedMap;

import java.io.File;
import java.util.logging.Logger;

/**
 * Playback buffer keyed by frame count and stored in a DiskBackedMap under sPath. ixFirst..ixLast
 * is the stored range, and ixCurr is the next frame getNext returns. An index of 0 means nothing
 * has been added since open or clear. Purging only ever removes frames below ixCurr.
 */
class PlaybackBuffer extends Buffer {
   private Logger oLogger;    
   private Object oNewFrame = new Object();
   private DiskBackedMap<Integer, StreamFrame> buf;
   private volatile int ixCurr;
   private volatile int ixFirst;
   private volatile int ixLast;
   private int bFrameTotal;
   private boolean fSentinal;
   private String sName;
   private String sPath;
   
   private static final long MAX_BUFFER_LIMIT      = 1073741824L; // 1GB
   private static final int MAX_BUFFER_MULTIPLIER  = 2;
   private long bMinBufferSize;
   private long bSize = 0;
   
   public PlaybackBuffer (String sName, String sPath) {
      this.sName = sName;
      this.sPath = sPath;
      oLogger = Logger.getLogger(getClass().getName());      
      ixLast = 0;
      ixFirst = 0;
      ixCurr = 0;
      bFrameTotal = 0;
      fSentinal = false;
      buf = null;
   }
   
   public void setSentinal() {
      fSentinal = true;
      // The last frame count received becomes the total, so PERCENTAGE seeks span the whole
      // finished stream.
      bFrameTotal = ixLast;
   }
   
   public void clearSentinal() {
      fSentinal = false;
   }
   
   public boolean checkSentinal() {
      return fSentinal;
   }
   
   public void setPath(String sPath) {
      this.sPath = sPath;
   }
   
   @Override
   public void open() {
      super.open();
      try {
         File oDir = new File(sPath);
         if (oDir.exists() == false) {
            oDir.mkdirs();
         }
         buf = new DiskBackedMap<Integer, StreamFrame>(sPath);
         buf.clear();
         
         // Use half of 40% of the free space, capped at 512MB
         long bFree = (long) (oDir.getFreeSpace() * 0.4);
         // Example: with 10 GB free, 40% is 4 GB and half is 2 GB, so the cap applies. With 500 MB
         // free the budget is 100 MB.
         if ((bFree/MAX_BUFFER_MULTIPLIER) < 536870912L) {
            bMinBufferSize = bFree/MAX_BUFFER_MULTIPLIER;
         } else {
            bMinBufferSize = 536870912L;
         }
         oLogger.info("Found [" + getPrettySpace(oDir.getFreeSpace())
               + "] free, using [" + getPrettySpace(bMinBufferSize)
               + "] for [" + sPath + "]");
      } catch (Exception e) {          
         // Any failure while opening tears the buffer down again and removes sPath, so no
         // exception reaches the caller.
         close();   
      }
   }

   @Override
   public void close() {
      super.close();
      try {
         clear();
         if (buf != null) {
            buf.close();
         }
         buf = null;
         File oDir = new File(sPath);
         // If sPath does not exist, listFiles returns null and the loop throws; the empty catch
         // absorbs it.
         for (File oFile : oDir.listFiles()) {
            oFile.delete();
         }
         oDir.delete();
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
         // Refuse the frame only when nothing has been played yet, because purging can free only
         // frames before ixCurr.
         if (isBufferFull() == true) {
            return false;
         }
         // Over budget with played frames behind the cursor: drop the oldest of them to make room
         // for this frame.
         if (isPurgeNeeded() == true) {
            purgeFrames(oFrame.getSize());
         }
         // Frame counts are the map keys and getNext walks them one at a time, so frames must
         // arrive with counts rising by one.
         ixLast = oFrame.getFrameCount();
         if (buf != null) {
            buf.put(ixLast, oFrame);
         }         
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
   
   @Override
   public StreamFrame getFrameNumber(int fn) {
      return buf.get(fn);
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
               // bTimeout is in seconds and wait takes milliseconds. After a notify, a timeout or
               // a spurious wakeup alike, the range is checked again. It is also checked under the
               // lock before waiting, so an add since the check above is not missed.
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
      // Post-increment leaves ixCurr one past the returned frame. A missing key returns null and
      // still advances. The step is taken under the same lock as add, seek and clear.
      synchronized (this) {
         return buf.get(ixCurr++);
      }
   }
   
   @Override
   public int getBufferCount() {
      // ixCurr..ixLast are unread. After the last frame is read, ixCurr is ixLast + 1, so this
      // returns 0, as it does before the first add.
      if (ixCurr == 0) {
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
      
      System.out.println("Seek!!! type: " + bType + " amount: " + bAmount);
      // No frame has been added yet.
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
         // Example: a total of 3000 and 50 gives frame 1500. The result is only range-checked
         // further down.
         ixCurr = (bFrameTotal * (int) bAmount) / 100;
      } else if (bType == SeekType.TIME_OFFSET) {
         oFrame = buf.get(ixCurr);
         if (oFrame == null) {
            return false;
         }
         // Pts values are compared after rounding, so offsets resolve to whole pts units. The scan
         // moves in the direction of the offset's sign. With no match, ixCurr ends one past the
         // range and is clamped below.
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
         // An amount equal to the current pts leaves the cursor where it is. A failed search
         // returns false but leaves ixCurr where the scan stopped.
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
         // ixCurr already sits one past the frame getNext last returned, hence the -1. A step of 1
         // leaves it unchanged so the next frame follows; a step of -1 moves back two so the
         // previous frame is shown again.
         ixCurr += (int) bAmount - 1;  
      } else if (bType == SeekType.FRAME_EXACT) {
         oFrame = buf.get(ixCurr);
         if (oFrame == null) {
            return false;
         }
         // Keys equal frame counts, so this walks toward bAmount one key at a time.
         bStep = (bAmount >= oFrame.getFrameCount()) ?  1 : -1;
         while ((ixCurr >= ixFirst && ixCurr <= ixLast)) {
            oFrame = buf.get(ixCurr);
            if (oFrame == null || bAmount == oFrame.getFrameCount()) {
               break;
            }
            ixCurr += bStep;
         }
      }
      // A percentage result may overshoot the range by at most one before clamping; anything
      // further fails and leaves the cursor where it was.
      if (bType==SeekType.PERCENTAGE) {
           if (ixCurr > ixLast+1 || ixCurr < ixFirst-1) {
              ixCurr = ixPrev;
              return false;
           }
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
         // Returns 0 both outside the range and when the frame at ixCurr is missing.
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
         // Removes played frames oldest first until the unused budget fits bPurgeSize. Example:
         // budget 100 MB, 100 MB held, 2 MB incoming: frames go until at most 98 MB is held or
         // ixFirst reaches ixCurr.
         while (ixFirst < ixCurr && (bMinBufferSize - bSize) < bPurgeSize) {
            bSize -= buf.get(ixFirst).getSize();
            buf.remove(ixFirst++);
         }
         // Calls gc on the map only once its on-disk size exceeds twice the budget.
         if (buf.sizeOnDisk() > (bMinBufferSize*MAX_BUFFER_MULTIPLIER)) {
            buf.gc();
         }
      } catch (Exception e) {}   
   }
   
   private String getPrettySpace(long bBytes) {
      String sUnit;
      double b;
      
      b = bBytes;
      sUnit = "B";
      // The test is strict greater-than, so 1024 prints as "1024.00 B" and 1536 as "1.50 KB". TB
      // is the largest unit.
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
