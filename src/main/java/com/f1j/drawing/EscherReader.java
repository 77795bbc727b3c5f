/*
 * Parses a little-endian stream of nested records, each with an 8-byte header carrying version,
 * instance, type and length, into a drawing group, its drawings, their shape trees and a saved
 * selection. Each public entry point calls initRead, walks records with next(), enters and leaves
 * containers through paired startContainer/finishContainer calls, and ends with uninitRead. Record
 * and container ends are kept as offsets into the current buffer. When data runs out, the client
 * refills the buffer, those offsets are shifted back, and m_nBufAdjustment records the total shift
 * so that saved container ends stay valid. The drawing group must be read before any drawing, and
 * the current drawing, group and shape fields are shared state that nested readers set and
 * restore.
 */
package com.f1j.drawing;

import com.f1j.imagex.EFormat;
import com.f1j.impl.paint.Rect;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.GUID;
import com.f1j.util.InvalidFileException;
import com.f1j.util.Obj;
import com.f1j.util.Reader;
import com.f1j.util.StringHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class EscherReader extends Obj implements Reader, EscherConstants, ShapeConstants {
   /**
    * Drawing group set by read() or copied from another reader; readDrawing refuses to run without
    * it, and read() refuses to run while it is set.
    */
   public DrawingGroupImpl m_dgg;
   /**
    * Drawing being built by readDgContainer; readSelection does nothing while it is null.
    */
   public DrawingImpl m_dg;
   /**
    * Shape currently being read; set to null when a shape container is dropped.
    */
   public ShapeImpl m_sp;
   /**
    * Group that newly created shapes attach to; readSpgrContainer restores it after each nested
    * group.
    */
   public GroupShapeImpl m_spgr;
   byte[] m_buf;
   /**
    * Offset in m_buf where data starts after each refill; getMoreBytes resets the read position to
    * it.
    */
   int m_nReserved;
   /**
    * End of the valid data in m_buf, as returned by the client after a refill.
    */
   int m_nBufLen;
   int m_nBuf;
   /**
    * End of the enclosing container in buffer coordinates; Integer.MAX_VALUE at top level, so the
    * first next() never reaches it.
    */
   int m_nContainerEnd;
   int m_nRecInst;
   int m_nRecVer;
   short m_eRecType;
   int m_nRecLen;
   /**
    * End of the current record in buffer coordinates; next() jumps here before reading the
    * following header.
    */
   int m_nRecEnd;
   /**
    * Total bytes shifted out by refills; adding it to a buffer offset gives a position that
    * survives later refills.
    */
   int m_nBufAdjustment;
   EscherReaderClient m_client;
   public Object m_context;
   /**
    * Maps drawings to their shape-ID clusters so that shape IDs can be turned into per-drawing
    * shape numbers.
    */
   private final LegacyShapeIDReadInfo m_legacyShapeIDInfo = new LegacyShapeIDReadInfo();

   public EscherReader(EscherReaderClient client) {
      this.m_client = client;
   }

   /**
    * Starts with the drawing group of an earlier reader, so readDrawing can be called without
    * read().
    */
   public EscherReader(EscherReader reader, EscherReaderClient client) {
      this.m_dgg = reader.m_dgg;
      this.m_client = client;
   }

   /**
    * The first record must be type -4096. Any failure clears m_dgg, so a later read() is not
    * rejected.
    */
   public void read(DrawingGroupImpl dgg, Object context, byte[] bytes, int len, int bufLen) throws Exception {
      try {
         if (this.m_dgg != null) {
            throwCorruptFile();
         }

         this.initRead(context, bytes, len, bufLen);
         this.m_dgg = dgg;
         if (this.next() && this.m_eRecType == -4096) {
            this.readDggContainer();
         } else {
            throwCorruptFile();
         }
      } catch (Exception e) {
         this.m_dgg = null;
         throw e;
      } finally {
         this.uninitRead();
      }

   }

   /**
    * The first record must be type -4094. The drawing group must already be set, and m_dg is
    * cleared on failure.
    */
   public DrawingImpl readDrawing(Object context, DrawingClient dg, byte[] bytes, int len, int bufLen) throws Exception {
      try {
         if (this.m_dgg == null) {
            throwCorruptFile();
         }

         this.initRead(context, bytes, len, bufLen);
         if (this.next() && this.m_eRecType == -4094) {
            DrawingImpl result = this.readDgContainer(dg);
            return result;
         }

         throwCorruptFile();
      } catch (Exception e) {
         this.m_dg = null;
         throw e;
      } finally {
         this.uninitRead();
      }

      // Reached only if throwCorruptFile returned, which it never does.
      throw new InternalError("should not get here");
   }

   /**
    * Reads a single property record of type -4085 into props; any other first record, or an empty
    * stream, leaves props untouched.
    */
   public void readGelFrame(PropertyContainer props, Object context, byte[] bytes, int len, int bufLen) throws Exception {
      try {
         this.initRead(context, bytes, len, bufLen);
         this.m_nRecVer = 15;
         if (this.next()) {
            this.m_nContainerEnd = this.m_nRecEnd;
            switch (this.m_eRecType) {
               case -4085:
                  props.readProperties(com.f1j.nio.Helpers.wrap(this.getRecordBuf()), this.m_dgg, this.m_nRecInst);
               default:
            }
         }
      } finally {
         this.uninitRead();
      }

   }

   /**
    * Here start is the first record's offset and end is the end of valid data, as initRead
    * expects.
    */
   public void readSelection(Selection sel, Object context, byte[] bytes, int start, int end) throws Exception {
      // The selection is cleared first, so it stays empty when no drawing has been read or the
      // record is not type -3815.
      sel.m_eSelectionType = 0;
      sel.m_spFocus = null;
      sel.m_selections.clear();
      sel.m_bNeedsUpdate = true;
      if (this.m_dg != null) {
         try {
            this.initRead(context, bytes, start, end);
            if (this.next()) {
               this.m_nContainerEnd = this.m_nRecEnd;
               switch (this.m_eRecType) {
                  case -3815:
                     // Body layout: count, the selection type (low 16 bits kept), the focus shape
                     // ID, then count shape IDs.
                     int count = this.readInt();
                     sel.m_eSelectionType = (short)(this.readInt() & 65535);
                     sel.m_spFocus = this.m_dg.findShape(this.readInt());

                     int j;
                     ShapeImpl s;
                     for(j = 0; j < count; ++j) {
                        // IDs not found in the drawing are dropped, so the list can end up shorter
                        // than count.
                        s = this.m_dg.findShape(this.readInt());
                        if (s != null) {
                           sel.m_selections.add(s);
                        }
                     }

                     // With no valid focus, the first selected shape takes its place.
                     if (sel.m_spFocus == null && sel.m_selections.getSize() > 0) {
                        sel.m_spFocus = (ShapeImpl)sel.m_selections.getObject(0);
                     }
               }
            }
         } finally {
            this.uninitRead();
         }

      }
   }

   /**
    * len is the offset of the first record and bufLen the end of valid data; m_nRecEnd starts at
    * len, so the first next() reads a header right there.
    */
   protected void initRead(Object context, byte[] bytes, int len, int bufLen) throws Exception {
      this.m_context = context;
      this.m_buf = bytes;
      this.m_nRecEnd = this.m_nBuf = this.m_nReserved = len;
      this.m_nBufLen = bufLen;
      this.m_nContainerEnd = Integer.MAX_VALUE;
      this.m_nBufAdjustment = 0;
   }

   /**
    * Moves every buffer-relative end back by the bytes of this buffer so that it still points at
    * the same stream byte. Example: with m_nReserved 0 and m_nBufLen 100, a record end of 150
    * becomes 50, m_nBufAdjustment grows by 100, and reading resumes at m_nReserved. Without a
    * client, running out of data means the stream is cut short.
    */
   protected void getMoreBytes() throws Exception {
      if (this.m_client == null) {
         throwCorruptFile();
      }

      int reserved = this.m_nBufLen - this.m_nReserved;
      this.m_nRecEnd -= reserved;
      this.m_nContainerEnd -= reserved;
      this.m_nBufAdjustment += reserved;
      this.m_nBufLen = this.m_client.getMoreBytes(this.m_context);
      this.m_nBuf = this.m_nReserved;
   }

   /**
    * Drops the buffer and context; m_dgg, m_dg and the shape fields are kept for later calls.
    */
   protected void uninitRead() throws Exception {
      this.m_buf = null;
      this.m_nBufLen = 0;
      this.m_context = null;
   }

   /**
    * Moves to the header of the next record in the current container and returns false at the
    * container's end. Unread bytes of the current record are skipped by jumping to m_nRecEnd, so
    * callers need not consume whole bodies.
    */
   boolean next() throws Exception {
      assert this.m_nBuf <= this.m_nRecEnd;

      // Refills until the current record's end lies inside the buffer before jumping there.
      while(this.m_nRecEnd > this.m_nBufLen) {
         this.getMoreBytes();
      }

      this.m_nBuf = this.m_nRecEnd;
      if (this.m_nRecEnd == this.m_nContainerEnd) {
         return false;
      } else {
         // Reserving the 8 header bytes first lets readHeader's length checks pass and catches a
         // header that would cross the container end.
         this.m_nRecEnd += 8;
         if (this.m_nRecEnd > this.m_nContainerEnd) {
            throwCorruptFile();
         }

         this.readHeader();
         // From here bytesLeft() counts only this record's body.
         this.m_nRecEnd = this.m_nBuf + this.m_nRecLen;
         return true;
      }
   }

   /**
    * The first word holds the version in its low 4 bits and the instance in its high 12 bits; a
    * 16-bit type and a 32-bit length follow. Example: the word 0x002F gives version 15 and
    * instance 2.
    */
   final void readHeader() throws Exception {
      short data0 = this.readShort();
      this.m_nRecVer = data0 & 15;
      this.m_nRecInst = (data0 & '\uffff') >>> 4;
      this.m_eRecType = this.readShort();
      this.m_nRecLen = this.readInt();
   }

   /**
    * Enters the current record as a container, which needs version 15, and returns the outer
    * container's end in refill-proof form for finishContainer. Setting m_nRecEnd to the read
    * position makes the next next() read the first child header instead of skipping the body.
    * Example: an outer end of 500 with adjustment 0 returns 500.
    */
   final int startContainer() throws Exception {
      if (this.m_nRecVer != 15) {
         throwCorruptFile();
      }

      int ret = this.m_nContainerEnd + this.m_nBufAdjustment;
      this.m_nContainerEnd = this.m_nRecEnd;
      this.m_nRecEnd = this.m_nBuf;
      return ret;
   }

   /**
    * Leaves a container entered by startContainer. It positions at the container's end, skipping
    * any unread children, and converts the saved outer end back to buffer coordinates. Continuing
    * the example, after a 100-byte refill the outer end becomes 500 - 100 = 400.
    */
   final void finishContainer(int container) throws Exception {
      assert this.m_nRecEnd <= this.m_nContainerEnd;

      assert this.m_nContainerEnd <= container;

      while(this.m_nContainerEnd > this.m_nBufLen) {
         this.getMoreBytes();
      }

      this.m_nBuf = this.m_nRecEnd = this.m_nContainerEnd;
      this.m_nContainerEnd = container - this.m_nBufAdjustment;
   }

   /**
    * The container's instance is passed to preAllocate before any image entry is read.
    */
   void readBStoreContainer() throws Exception {
      this.m_dgg.m_imageTable.preAllocate(this.m_nRecInst);
      int container = this.startContainer();

      while(this.next()) {
         switch (this.m_eRecType) {
            case -4089:
               // The type byte indexes s_imageFormats directly.
               byte eImageType = this.readByte();
               EFormat eClientFormat = s_imageFormats[eImageType];
               GUID guidClientID = GUID.UNDEFINED;
               this.skip(1);
               GUID guidTypeID = this.readGUID();
               this.skip(2);
               int nImageLen = this.readInt();
               int nPriority = this.readInt();
               this.skip(4);
               short nTag = (short)this.readByte();
               byte strLen = this.readByte();
               this.skip(2);
               String name = null;
               // The name is read as 16-bit characters up to a zero character; strLen only decides
               // whether a name is present.
               if (strLen > 0) {
                  CharBuffer cb = new CharBuffer();

                  char ch;
                  while((ch = (char)this.readShort()) != 0) {
                     cb.append(ch);
                  }

                  name = cb.toString();
               }

               int nBlipTag = 255;
               byte[] blipData;
               boolean bFileIdClash;
               // The embedded image header is read in place without next(), so m_nRecEnd stays at
               // the end of the outer entry and bytesLeft() below covers everything up to it.
               if (nImageLen > 0) {
                  this.readHeader();
                  // Bit 0 of the embedded instance means a second GUID follows, which replaces the
                  // type GUID.
                  bFileIdClash = (this.m_nRecInst & 1) != 0;
                  switch (eImageType) {
                     case 2:
                     case 3:
                     case 4:
                     case 5:
                     case 6:
                     case 7:
                        guidClientID = this.readGUID();
                        if (bFileIdClash) {
                           guidTypeID = this.readGUID();
                        }

                        // Only non-metafile formats carry a one-byte tag; otherwise nBlipTag stays
                        // 255.
                        if (!Image.isFormatMetafile(eClientFormat)) {
                           nBlipTag = this.readByte();
                        }
                     // Types 2 to 7 fall through here too, so every image with data takes the
                     // remaining bytes of the entry as its data.
                     default:
                        blipData = new byte[this.bytesLeft()];
                        this.readBytes(blipData, blipData.length);
                  }
               } else {
                  // Entries without data are still added, with the error format, keeping the table
                  // in the same order as the file's entries.
                  blipData = null;
                  bFileIdClash = false;
                  eClientFormat = Image.eFormatError;
               }

               Image image = new Image(blipData, eClientFormat, name, nTag, nPriority, guidTypeID, guidClientID, bFileIdClash, this.m_dgg.getGroup(), nBlipTag);
               this.m_dgg.m_imageTable.add(image);
            // Entry records fall through into the ignored types; next() skips every other child.
            case -4096:
            case -4095:
            case -4094:
            case -4093:
            case -4092:
            case -4091:
            case -4090:
            case -4088:
            case -4087:
            case -4086:
            case -4085:
            case -4084:
            case -4083:
            case -4082:
            case -4081:
            case -4080:
            case -4079:
            case -4014:
            case -3991:
            case -3990:
            case -3989:
            case -3988:
            case -3818:
            case -3817:
            case -3816:
            case -3815:
            case -3814:
            case -3813:
            case -3812:
            case -3811:
            case -3810:
            default:
         }
      }

      this.finishContainer(container);
   }

   /**
    * The -4090 record is required; the other records may appear in any order.
    */
   void readDggContainer() throws Exception {
      boolean bDrawingGroup = false;
      int container = this.startContainer();

      while(this.next()) {
         switch (this.m_eRecType) {
            case -4095:
               // Falls through to the break below.
               this.readBStoreContainer();
            case -4094:
            case -4093:
            case -4092:
            case -4091:
            case -4089:
            case -4088:
            case -4087:
            case -4086:
            case -4085:
            default:
               break;
            // Cluster table: after the first four ints come cidcl - 1 pairs of drawing ID and
            // count, and pair i is mapped to cluster i. Example: cidcl 3 gives pairs for clusters
            // 1 and 2.
            case -4090:
               bDrawingGroup = true;
               // maximum shape id, not needed here
               this.readInt();
               int cidcl = this.readInt();
               this.skip(4);
               this.skip(4);
               // Drawings the group already holds are cleared before the cluster entries are read.
               this.m_dgg.m_drawings.clear();

               for(int i = 1; i < cidcl; ++i) {
                  int drawingId = this.readInt();
                  this.m_legacyShapeIDInfo.mapClusterToDrawing(drawingId, i);
                  // shape id count of the cluster, not needed here
                  this.readInt();
               }
               break;
            case -3814:
               // The instance gives the colour count, capped at the array length so that extra
               // colours are left unread.
               this.m_dgg.m_nMruColors = Math.min(this.m_nRecInst, this.m_dgg.m_mruColors.length);

               for(int i = 0; i < this.m_dgg.m_nMruColors; ++i) {
                  this.m_dgg.m_mruColors[i] = this.readInt();
               }

               // Example: 5 colours give position 5, and 8 give 0.
               this.m_dgg.m_nMruPos = this.m_dgg.m_nMruColors % 8;
         }
      }

      if (!bDrawingGroup) {
         throwCorruptFile();
      }

      this.finishContainer(container);
   }

   /**
    * The drawing record (-4088) must come before any shape-group (-4093) or regroup (-3816)
    * record, since those need m_dg.
    */
   DrawingImpl readDgContainer(DrawingClient dg) throws Exception {
      this.m_dg = null;
      int container = this.startContainer();

      while(this.next()) {
         switch (this.m_eRecType) {
            case -4096:
            case -4095:
            case -4094:
            case -4092:
            case -4091:
            case -4090:
            case -4089:
            case -4087:
            case -4086:
            case -4085:
            case -4084:
            default:
               break;
            case -4093:
               if (this.m_dg == null) {
                  throwCorruptFile();
               }

               this.readSpgrContainer(true);
               break;
            case -4088:
               // The instance is the drawing's ID; it also selects the cluster list that
               // LegacyShapeIDReadInfo uses for shape numbers.
               this.m_dg = dg.createDrawing(this.m_dgg, this.m_nRecInst, this);
               this.m_legacyShapeIDInfo.setDrawingInstance(this.m_nRecInst);
               // Of the next two ints, the first is skipped and the second is read and discarded.
               this.skip(4);
               this.readInt();
               this.m_dgg.addDrawing(this.m_dg, this.m_nRecInst, this);
               this.m_client.initDrawingClient(dg, this.m_dg);
               break;
            case -3816:
               if (this.m_dg == null) {
                  throwCorruptFile();
               }

               // The instance gives the item count; each item is two shorts.
               for(int i = 0; i < this.m_nRecInst; ++i) {
                  RegroupItem item = new RegroupItem(this.readShort(), this.readShort());
                  this.m_dg.addRegroupItem(item, this);
               }
         }
      }

      if (this.m_dg == null) {
         throwCorruptFile();
      }

      this.finishContainer(container);
      // Called after the container is finished, once every shape of the drawing has been added.
      this.m_dg.getShapeIDFactory().initMRUShapeID(this);
      return this.m_dg;
   }

   /**
    * Reads the first child of the top shape group. It must be a shape container that holds the
    * group coordinates record (-4087) followed by the shape record (-4086) of the root group.
    */
   void readPatriarch() throws Exception {
      if (!this.next() || this.m_eRecType != -4092) {
         throwCorruptFile();
      }

      int container = this.startContainer();
      boolean shapeGroup = false;
      boolean patriarch = false;

      while(true) {
         while(this.next()) {
            switch (this.m_eRecType) {
               case -4087:
                  shapeGroup = true;
                  break;
               case -4086:
                  if (!shapeGroup) {
                     throwCorruptFile();
                  }

                  patriarch = true;
                  int grpid = this.readInt();
                  // The root group has no parent and becomes the current group for the shapes that
                  // follow.
                  this.m_spgr = new GroupShapeImpl(this.m_dg, grpid, (GroupShapeImpl)null, this);
                  this.m_dg.setPatriarch(this.m_spgr, this);
                  // The low three flag bits must be exactly 5, with bits 0 and 2 set and bit 1
                  // clear, whereas readSpContainer rejects bit 2 on every other shape.
                  if ((this.readInt() & 7) != 5) {
                     throwCorruptFile();
                  }
            }
         }

         if (!patriarch) {
            throwCorruptFile();
         }

         this.finishContainer(container);
         return;
      }
   }

   /**
    * For the top group, the first child is the root shape. Otherwise the first child must be a
    * shape container that creates this group and makes it current.
    */
   void readSpgrContainer(boolean patriarch) throws Exception {
      int container = this.startContainer();
      if (patriarch) {
         this.readPatriarch();
      } else if (this.next()) {
         if (this.m_eRecType != -4092) {
            throwCorruptFile();
         }

         this.readSpContainer(true);
      }

      while(this.next()) {
         GroupShapeImpl oldgrp;
         switch (this.m_eRecType) {
            case -4093:
               // Saving and restoring m_spgr makes shapes after a nested group attach to this
               // group again, even if the nested read throws.
               oldgrp = this.m_spgr;

               try {
                  this.readSpgrContainer(false);
               } finally {
                  this.m_spgr = oldgrp;
               }
               break;
            case -4092:
               this.readSpContainer(false);
         }
      }

      this.finishContainer(container);
   }

   /**
    * Early returns drop the shape, and the finally block still moves to the container end so that
    * the caller's next() stays in step.
    */
   void readSpContainer(boolean shapeGroup) throws Exception {
      this.m_sp = null;
      int container = this.startContainer();
      Rect rcSpgrCoord = null;

      try {
         while(true) {
            while(this.next()) {
               int shapeId;
               switch (this.m_eRecType) {
                  case -4087:
                     int nX = this.readInt();
                     int nY = this.readInt();
                     int nWidth = this.readInt();
                     int nHeight = this.readInt();
                     // The four ints are passed to Rect in the order read.
                     rcSpgrCoord = new Rect(nX, nY, nWidth, nHeight);
                     break;
                  case -4086:
                     // A group's coordinate record must come before its shape record.
                     if (shapeGroup && rcSpgrCoord == null) {
                        throwCorruptFile();
                     }

                     shapeId = this.readInt();
                     if (shapeGroup) {
                        // createGroupShape parents the new group under the current m_spgr before
                        // m_spgr is replaced by it.
                        this.m_sp = this.m_spgr = this.createGroupShape(shapeId);
                        this.m_spgr.setCoordinateSpace(rcSpgrCoord);
                     } else {
                        // The instance picks the shape class; unsupported kinds yield null and the
                        // container is dropped.
                        this.m_sp = this.createShape(this.m_nRecInst, shapeId);
                        if (this.m_sp == null) {
                           return;
                        }
                     }

                     int shapeNumber = this.m_legacyShapeIDInfo.getShapeNumber(shapeId);
                     // A name property read later may overwrite this default name.
                     String name = this.m_sp.getDefaultName(shapeNumber);
                     this.m_sp.setName(name);
                     // Flag bits: bit 0 marks a group and bit 1 a child shape, and bit 2 is
                     // rejected. Bit 3 or bits 8 and 10 drop the shape, and bits 6 and 7 set the
                     // flips.
                     int nFlags = this.readInt();
                     if ((nFlags & 4) != 0) {
                        throwCorruptFile();
                     }

                     // Bit 0 must match whether a group is being read, and bit 1 must be set
                     // exactly when the shape is not top-level.
                     if ((nFlags & 1) != 0 ^ shapeGroup) {
                        throwCorruptFile();
                     }

                     if (((nFlags & 2) != 0) ^ !this.m_sp.isTopLevel()) {
                        throwCorruptFile();
                     }

                     if ((nFlags & 8) != 0) {
                        this.m_sp = null;
                        return;
                     }

                     this.m_sp.setHorizontalFlip((nFlags & 64) != 0);
                     this.m_sp.setVerticalFlip((nFlags & 128) != 0);

                     // 1280 covers bits 8 and 10.
                     if ((nFlags & 1280) != 0) {
                        this.m_sp = null;
                        return;
                     }
                     break;
                  case -4085:
                     if (this.m_sp == null) {
                        throwCorruptFile();
                     }

                     ByteBuffer buffer = com.f1j.nio.Helpers.wrap(this.getRecordBuf());
                     this.m_sp.readProperties(buffer, this.m_dgg, this.m_nRecInst);
                     // The shape is also its own property container, so the name and rotation
                     // properties just read are applied to it.
                     this.convertPropertiesContainer(this.m_sp, this.m_sp);
                     break;
                  case -4083:
                     if (this.m_sp == null) {
                        throwCorruptFile();
                     }

                     // When the whole record is in the buffer, the client reads it in place;
                     // otherwise it is first collected into a copy. The anchor and client-data
                     // cases do the same.
                     if (this.m_nRecEnd <= this.m_nBufLen) {
                        this.m_client.readClientTextbox(this.m_context, this.m_sp, this.m_buf, this.m_nBuf, this.m_nRecEnd - this.m_nBuf);
                     } else {
                        byte[] data = this.getRecordBuf();
                        this.m_client.readClientTextbox(this.m_context, this.m_sp, data, 0, data.length);
                     }
                     break;
                  case -4081:
                     if (this.m_sp == null) {
                        throwCorruptFile();
                     }

                     this.m_sp.setChildAnchor(new Rect(this.readInt(), this.readInt(), this.readInt(), this.readInt()));
                     break;
                  case -4080:
                     if (this.m_sp == null) {
                        throwCorruptFile();
                     }

                     if (this.m_nRecEnd <= this.m_nBufLen) {
                        this.m_sp.initClientAnchor(this.m_client.readClientAnchor(this.m_context, this.m_buf, this.m_nBuf, this.m_nRecEnd - this.m_nBuf));
                     } else {
                        byte[] data = this.getRecordBuf();
                        this.m_sp.initClientAnchor(this.m_client.readClientAnchor(this.m_context, data, 0, data.length));

                        assert this.m_sp.getClientAnchorReadOnly() != null;
                     }
                     break;
                  case -4079:
                     if (this.m_sp == null) {
                        throwCorruptFile();
                     }

                     if (this.m_nRecEnd <= this.m_nBufLen) {
                        // The client may return a different shape, which replaces m_sp.
                        this.m_sp = this.m_client.readClientData(this.m_context, this.m_sp, this.m_buf, this.m_nBuf, this.m_nRecEnd - this.m_nBuf);
                     } else {
                        byte[] data = this.getRecordBuf();
                        this.m_sp = this.m_client.readClientData(this.m_context, this.m_sp, data, 0, data.length);
                     }

                     // A null result or a form-control stub ends the container without adding a
                     // shape.
                     if (this.m_sp == null || this.m_sp instanceof FormControl.Stub) {
                        this.m_sp = null;
                        return;
                     }
                  default:
                     break;
               }
            }

            // Only shapes that reach the container end are added to their parent group.
            this.m_sp.getParentGroupShape().addShape(this.m_sp, false);
            return;
         }
      } finally {
         this.finishContainer(container);
      }
   }

   /**
    * Unread bytes of the current record.
    */
   final int bytesLeft() {
      return this.m_nRecEnd - this.m_nBuf;
   }

   /**
    * Copies len bytes of the current record, refilling as often as needed; fails if the record has
    * fewer.
    */
   final void readBytes(byte[] bytes, int len) throws Exception {
      if (this.m_nRecEnd - this.m_nBuf < len) {
         throwCorruptFile();
      }

      int soFar;
      int chunk;
      // Each pass empties the buffer before refilling, since getMoreBytes resets the read
      // position.
      for(soFar = 0; this.m_nBufLen - this.m_nBuf < len; this.getMoreBytes()) {
         chunk = this.m_nBufLen - this.m_nBuf;
         System.arraycopy(this.m_buf, this.m_nBuf, bytes, soFar, chunk);
         soFar += chunk;
         this.m_nBuf += chunk;
         len -= chunk;
      }

      System.arraycopy(this.m_buf, this.m_nBuf, bytes, soFar, len);
      this.m_nBuf += len;
   }

   /**
    * A GUID that crosses the buffer end is copied out first; otherwise it is built from the buffer
    * directly.
    */
   private GUID readGUID() throws Exception {
      if (this.m_nRecEnd - this.m_nBuf < 16) {
         throwCorruptFile();
      }

      if (this.m_nBufLen - this.m_nBuf < 16) {
         byte[] bytes = new byte[16];
         this.readBytes(bytes, 16);
         return new GUID(bytes);
      } else {
         GUID guid = new GUID(this.m_buf, this.m_nBuf);
         this.m_nBuf += 16;
         return guid;
      }
   }

   /**
    * Little-endian read of up to four bytes one at a time, refilling at the buffer end; the other
    * readers use it only when a value crosses that end. Example: bytes 0x34, 0x12 give 0x1234.
    */
   final int readInt(int bytes) throws Exception {
      assert this.m_nRecEnd - this.m_nBuf >= bytes;

      int result = 0;

      for(int i = 0; i < bytes; ++i) {
         if (this.m_nBuf == this.m_nBufLen) {
            this.getMoreBytes();
         }

         result |= (this.m_buf[this.m_nBuf++] & 255) << i * 8;
      }

      return result;
   }

   /**
    * Masking with 255 and casting back still yields a signed byte.
    */
   final byte readByte() throws Exception {
      if (this.m_nRecEnd - this.m_nBuf < 1) {
         throwCorruptFile();
      }

      return this.m_nBufLen - this.m_nBuf < 1 ? (byte)this.readInt(1) : (byte)(this.m_buf[this.m_nBuf++] & 255);
   }

   /**
    * Four bytes, little-endian: 01 00 00 00 gives 1.
    */
   final int readInt() throws Exception {
      if (this.m_nRecEnd - this.m_nBuf < 4) {
         throwCorruptFile();
      }

      return this.m_nBufLen - this.m_nBuf < 4 ? this.readInt(4) : this.m_buf[this.m_nBuf++] & 255 | (this.m_buf[this.m_nBuf++] & 255) << 8 | (this.m_buf[this.m_nBuf++] & 255) << 16 | (this.m_buf[this.m_nBuf++] & 255) << 24;
   }

   /**
    * Two bytes, little-endian and sign-extended: FF FF gives -1.
    */
   final short readShort() throws Exception {
      if (this.m_nRecEnd - this.m_nBuf < 2) {
         throwCorruptFile();
      }

      return this.m_nBufLen - this.m_nBuf < 2 ? (short)this.readInt(2) : (short)(this.m_buf[this.m_nBuf++] & 255 | (this.m_buf[this.m_nBuf++] & 255) << 8);
   }

   /**
    * Skips within the current record. Example: at position 95 with a buffer end of 100, a skip of
    * 8 leaves 3 bytes to skip after the refill.
    */
   final void skip(int nBytes) throws Exception {
      if (this.m_nRecEnd - this.m_nBuf < nBytes) {
         throwCorruptFile();
      }

      for(this.m_nBuf += nBytes; this.m_nBuf > this.m_nBufLen; ) {
         // bytes still to skip in the next buffer
         int overflow = this.m_nBuf - this.m_nBufLen;
         this.getMoreBytes();
         this.m_nBuf += overflow;
      }

   }

   /**
    * Copies the rest of the current record into a new array across refills. m_nBuf is left at the
    * start of the last chunk, which next() later skips past.
    */
   final byte[] getRecordBuf() throws Exception {
      assert this.m_eRecType == -4085 || this.m_nRecEnd > this.m_nBufLen : "EscherReader.getRecordBuf() is very costly.  Don't use it unless you really have to.";

      byte[] result = new byte[this.m_nRecEnd - this.m_nBuf];

      int begin;
      for(begin = 0; this.m_nRecEnd > this.m_nBufLen; this.getMoreBytes()) {
         System.arraycopy(this.m_buf, this.m_nBuf, result, begin, this.m_nBufLen - this.m_nBuf);
         begin += this.m_nBufLen - this.m_nBuf;
         this.m_nBuf = this.m_nBufLen;
      }

      System.arraycopy(this.m_buf, this.m_nBuf, result, begin, this.m_nRecEnd - this.m_nBuf);
      return result;
   }

   /**
    * Little-endian reads from any array. getShort is sign-extended and getWord is not, so FF FF
    * gives -1 and 65535.
    */
   final int getInt(byte[] b, int offset) {
      assert offset + 4 <= b.length;

      return b[offset] & 255 | (b[offset + 1] & 255) << 8 | (b[offset + 2] & 255) << 16 | (b[offset + 3] & 255) << 24;
   }

   final short getShort(byte[] b, int offset) {
      assert offset + 2 <= b.length;

      return (short)(b[offset] & 255 | (b[offset + 1] & 255) << 8);
   }

   final int getWord(byte[] b, int offset) {
      assert offset + 2 <= b.length;

      return b[offset] & 255 | (b[offset + 1] & 255) << 8;
   }

   /**
    * Always throws, so code after a call runs only on valid data.
    */
   static final void throwCorruptFile() throws Exception {
      throw new InvalidFileException();
   }

   /**
    * id is the shape record's instance. 1, 3, 20 and 202 become auto shapes of kinds 0 to 3, 75
    * becomes a picture and 201 a form-control stub; other values return null. New shapes attach to
    * the current group m_spgr.
    */
   protected ShapeImpl createShape(int id, int shapeid) throws Exception {
      switch (id) {
         case 1:
            return new AutoShapeImpl(this.m_dg, shapeid, this.m_spgr, (short)0, this);
         case 3:
            return new AutoShapeImpl(this.m_dg, shapeid, this.m_spgr, (short)1, this);
         case 20:
            return new AutoShapeImpl(this.m_dg, shapeid, this.m_spgr, (short)2, this);
         case 75:
            return new PictureImpl(this.m_dg, shapeid, this.m_spgr, this);
         case 201:
            FormControl.Stub stub = new FormControl.Stub(this.m_dg, shapeid, this.m_spgr, this);
            // The stub is given its per-drawing shape number from the legacy shape ID.
            stub.setShapeNumber(this.m_legacyShapeIDInfo.getShapeNumber(shapeid), this);
            return stub;
         case 202:
            return new AutoShapeImpl(this.m_dg, shapeid, this.m_spgr, (short)3, this);
         case 0:
         case 2:
         default:
            assert actraceSimple("EscherReader.createShape() unsupported type=" + id);

            return null;
      }
   }

   protected GroupShapeImpl createGroupShape(int shapeid) throws Exception {
      // Group shape records must have instance 0.
      if (this.m_nRecInst != 0) {
         throwCorruptFile();
      }

      GroupShapeImpl group = new GroupShapeImpl(this.m_dg, shapeid, this.m_spgr, this);
      return group;
   }

   /**
    * Delegates to the client.
    */
   public Object getFileRecoveryCookie() {
      return this.m_client.getFileRecoveryCookie();
   }

   /**
    * No locale information is supplied.
    */
   public BasicLocaleInfo getBasicLocaleInfo() {
      return null;
   }

   private void convertNVDrawingProperties(ShapeImpl shape, PropertyContainer properties) {
      // Property 896 replaces the default name only when it holds text.
      String spName = properties.getString((short)896);
      if (StringHelpers.isNotNullOrEmpty(spName, true)) {
         shape.setName(spName);
      }

   }

   private void convertTransform(ShapeImpl shape, PropertyContainer properties) {
      // Property 4 is applied as the rotation in degrees.
      double rotation = properties.getDouble((short)4);
      shape.setRotationInDegrees(rotation);
   }

   private void convertPropertiesContainer(ShapeImpl shape, PropertyContainer properties) {
      this.convertNVDrawingProperties(shape, properties);
      this.convertTransform(shape, properties);
   }

   /**
    * Shape IDs hold a cluster in the bits above 10 and an index in the low 10 bits; this class
    * turns them into numbers counted within one drawing.
    */
   private class LegacyShapeIDReadInfo {
      static final int kSPIDIndexMask = 1023;
      static final int kSPIDClusterShift = 10;
      private int m_drawingInstanceID;
      /**
       * Drawing ID to its cluster numbers, in the order the group record listed them.
       */
      HashMap<Integer, ArrayList<Integer>> m_drawingClusterMap = new HashMap();

      void setDrawingInstance(int instanceID) {
         this.m_drawingInstanceID = instanceID;
      }

      /**
       * Called once per cluster entry of the group record, so a drawing with several clusters gets
       * them in file order.
       */
      void mapClusterToDrawing(int drawingInstance, int clusterID) {
         ArrayList<Integer> clusterIDs = (ArrayList)this.m_drawingClusterMap.get(drawingInstance);
         if (clusterIDs == null) {
            clusterIDs = new ArrayList();
            this.m_drawingClusterMap.put(drawingInstance, clusterIDs);
         }

         clusterIDs.add(clusterID);
      }

      /**
       * Without a cluster list for the current drawing, only the low 10 bits are used. Example:
       * clusters [2, 5] and ID 5127 (cluster 5, index 7) give 7 + 1024 = 1031. A cluster not in
       * the list adds 1024 for each listed one.
       */
      int getShapeNumber(int legacyShapeID) {
         ArrayList<Integer> clusterIDs = (ArrayList)this.m_drawingClusterMap.get(this.m_drawingInstanceID);
         if (clusterIDs == null) {
            return legacyShapeID & 1023;
         } else {
            assert clusterIDs.size() > 0;

            int shapeNumber = legacyShapeID & 1023;
            int cluster = legacyShapeID >>> 10;
            // each cluster of this drawing before the shape's own one holds 1024 shapes
            for(int i = 0; i < clusterIDs.size() && clusterIDs.get(i) != cluster; ++i) {
               shapeNumber += 1024;
            }

            return shapeNumber;
         }
      }
   }
}
