package net.dalnono.dview.stream;

import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.ArrayList;

import net.dalnono.ffmpeg.B2_EXT_LPR;
import net.dalnono.ffmpeg.B2_EXT_POS;
import net.dalnono.ffmpeg.B2_EXT_VMD;
import net.dalnono.ffmpeg.B2_EXT_WATERMARK;
import net.dalnono.ffmpeg.FFmpeg;

/**
 * Encapsulates one frame of data in the stream.
 */
class StreamFrame implements Serializable {     
   static int TYPE_UNKNOWN       = 0x00;
   static int TYPE_IMAGE_JPEG    = 0x01;
   static int TYPE_IMAGE_RGB     = 0x02;
   static int TYPE_AUDIO_PCM     = 0x03;
   static int TYPE_IMAGE_BUF     = 0x04;
   static int TYPE_AUDIO_XUG     = 0x05;
   static int TYPE_RAW_FRAME     = 0x06;
   static int TYPE_AUDIO_FFMPEG  = 0x07;
   
   public byte[] bytes = null;
   public BufferedImage img = null;
   private FFmpeg oAviFfm;
   private boolean fIsIFrame;
   private int bSize;
   private int bType;
   private double bPts;
   private int bFrameCount;
   private String sCamName;
   private String sTimestamp;
   private String[] rgsOverlay;
   private String sDriveTime;
   private ArrayList<B2_EXT_POS> rgoExtPOS;
   private ArrayList<B2_EXT_VMD> rgoExtVMD;
   private B2_EXT_LPR oExtLpr;
   private B2_EXT_WATERMARK oExtWatermark;
   private boolean fRecord;
   private int bVmd;

   /**
    * Defaults: the overlay stays null until setOverlay is called, bVmd is -1, the extension lists
    * start empty, and LPR and watermark are null.
    */
   public StreamFrame() {
      bSize = 0;
      bType = TYPE_UNKNOWN;
      bPts = 0.0;
      bFrameCount = 0;
      sCamName = "";
      sTimestamp = "";
      rgsOverlay = null;
      sDriveTime = "";
      rgoExtPOS = new ArrayList<B2_EXT_POS>();
      rgoExtVMD = new ArrayList<B2_EXT_VMD>();
      oExtLpr = null;
      oExtWatermark = null;
      fRecord = false;  // hasRecord
      bVmd = -1;
      fIsIFrame = false;
   }

   /**
    * @return the bSize
    */
   public int getSize() {
      // The byte count the playback buffers add on add and subtract on purge, so it must not
      // change while the frame is buffered.
      return bSize;
   }

   /**
    * @param bSize the bSize to set
    */
   public void setSize(int bSize) {
      this.bSize = bSize;
   }
   
   /**
    * @return the bType
    */
   public int getType() {
      return bType;
   }

   /**
    * @param bType the bType to set
    */
   public void setType(int bType) {
      this.bType = bType;
   }
   
   /**
    * @return the bPts
    */
   public double getPts() {
      // Seeks compare Math.round of this value, so only its whole part is matched.
      return bPts;
   }
   
   /**
    * @param bPts the bPts to set
    */
   public void setPts(double bPts) {
      this.bPts = bPts;
   }   

   /**
    * @return the bFrameCount
    */
   public int getFrameCount() {
      // Playback buffers use this as the map key and step through keys by one, so consecutive
      // frames need consecutive counts.
      return bFrameCount;
   }

   /**
    * @param bFrameCount the bFrameCount to set
    */
   public void setFrameCount(int bFrameCount) {
      this.bFrameCount = bFrameCount;
   }
   
   public boolean isIFrame() {
      return fIsIFrame;
   }
   
   public void setIsIFrame(boolean flg) {
      this.fIsIFrame = flg;
   }

   /**
    * @return the sCamName
    */
   public String getCamName() {
      return sCamName;
   }

   /**
    * @param sCamName the sCamName to set
    */
   public void setCamName(String sCamName) {
      this.sCamName = sCamName;
   }

   /**
    * @return the sTimestamp
    */
   public String getTimestamp() {
      return sTimestamp;
   }

   /**
    * @param sTimestamp the sTimestamp to set
    */
   public void setTimestamp(String sTimestamp) {
      this.sTimestamp = sTimestamp;
   }
   
   /**
    * @return the rgsOverlay
    */
   public String[] getOverlay() {
      // Null if setOverlay was never called; after setOverlay(null) it is an empty array.
      return rgsOverlay;
   }
      
   public void setOverlay(String[] rgs) {
      if (rgs == null) {
         rgsOverlay = new String[0];
      } else {
         // Copies the array, so later changes to the caller's array do not show here.
         rgsOverlay = new String[rgs.length];
         for (int ix = 0; ix < rgs.length; ix++) {
            rgsOverlay[ix] = rgs[ix];
         }
      }
   }
   
   /**
    * @return the rgoExtPOS
    */
   public ArrayList<B2_EXT_POS> getPos() {
      // Returns the live list that setPos appends to.
      return rgoExtPOS;
   }
   
   public void setPos(ArrayList<B2_EXT_POS> rgo) {
      // Appends rather than replaces. A null list throws NullPointerException.
      for (B2_EXT_POS o : rgo) {
         rgoExtPOS.add(new B2_EXT_POS(o));
      }
   }

   public void setPos(B2_EXT_POS o) {
      rgoExtPOS.add(new B2_EXT_POS(o));
   }
   
   /**
    * @return the rgoExtVMD
    */
   public ArrayList<B2_EXT_VMD> getVmdB2() {
      return rgoExtVMD;
   }
   
   /**
    * Appends rather than replaces. A null list throws NullPointerException.
    */
   public void setVmdB2(ArrayList<B2_EXT_VMD> rgo) {
      for (B2_EXT_VMD o : rgo) {
         rgoExtVMD.add(new B2_EXT_VMD(o));
      }
   }

   public void setVmdB2(B2_EXT_VMD o) {
      rgoExtVMD.add(new B2_EXT_VMD(o));
   }   
   
   /**
    * Replaces any earlier value.
    */
   public void setLprB2(B2_EXT_LPR o) {
      oExtLpr = new B2_EXT_LPR(o);
   }
   
   public B2_EXT_LPR getLprB2() {
      return oExtLpr;
   }
      
   public void setWatermarkB2(B2_EXT_WATERMARK o) {
      oExtWatermark = new B2_EXT_WATERMARK(o);
   }
   
   public B2_EXT_WATERMARK getWatermarkB2() {
      return oExtWatermark;
   }

   /**
    * @return the sDriveTime
    */
   public String getDriveTime() {
      return sDriveTime;
   }

   /**
    * @param sDriveTime the sDriveTime to set
    */
   public void setDriveTime(String sDriveTime) {
      this.sDriveTime = sDriveTime;
   }

   /**
    * Did we receive the REC record marker?
    * @return True if we found the record marker in the stream
    */
   public boolean checkHasRecord() {
      return fRecord;
   }
   
   public void setRecord(boolean fRecord) {
      this.fRecord = fRecord;
   }
   
   /**
    * @return the bVmd
    */
   public int getVmd() {
      return bVmd;
   }
   
   /**
    * @param bVmd the bVmd to set
    */
   public void setVmd(int bVmd) {
      this.bVmd = bVmd;
   }
}
