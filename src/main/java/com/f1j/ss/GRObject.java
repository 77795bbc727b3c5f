/*
 * Wraps one drawing shape in the older GRObject interface for spreadsheet graphics, turning each
 * get or set call into reads and writes of the shape's numbered properties, its text formatting,
 * its anchor or its picture data. Each public method that touches shape state first checks that
 * the shape kind supports the call. It then holds the owning book's lock through getLock and
 * releaseLock in a try/finally. Text formatting goes through a cached ShapeFormatImpl: getFormat
 * loads the shape's current format into it, the caller edits it, and setFormat writes it back.
 * Calls that do not apply to the wrapped shape throw F1Exception or an unsupported-operation
 * exception.
 */
package com.f1j.ss;

import com.f1j.drawing.GraphicFrameImpl;
import com.f1j.drawing.Helpers;
import com.f1j.drawing.PictureImpl;
import com.f1j.drawing.PropertyConstants;
import com.f1j.drawing.Shape;
import com.f1j.drawing.ShapeConstants;
import com.f1j.drawing.ShapeImpl;
import com.f1j.impl.paint.color.RGBColor;
import com.f1j.util.F1Exception;
import com.f1j.util.F1UnsupportedOperationException;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.Obj;
import com.f1j.util.UnsupportedFeatureException;

import java.awt.Point;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Implements ShapeConstants and PropertyConstants so their constants are in scope; the public
 * short constants below are the values this API exposes, and getType, the arrow methods and
 * isValidObjectType map the shape's internal codes onto them.
 */
public class GRObject extends Obj implements ShapeConstants, PropertyConstants {
   /**
    * The wrapped shape; every kind check and property access reads it, and its drawing (m_dg) is
    * how the constructor finds the sheet.
    */
   private ShapeImpl m_sp;
   /**
    * Sheet that owns the shape; its book supplies both the lock and the colour palette.
    */
   private SheetImpl m_sheet;
   /**
    * Created on first use by getFormat and reused afterwards; getFormat reloads it from the shape
    * on each call, so a setter must call getFormat before setFormat.
    */
   private ShapeFormatImpl m_format;
   /**
    * Cell-link kinds taken by the cell methods' signatures; every cell method here throws whatever
    * value is passed.
    */
   public static final short eCellNone = 0;
   public static final short eCellValue = 1;
   public static final short eCellText = 2;
   /**
    * Object kinds; getType returns these and isValidObjectType accepts exactly the 0 to 13 range
    * they cover.
    */
   public static final short eLine = 0;
   public static final short eRectangle = 1;
   public static final short eOval = 2;
   public static final short eArc = 3;
   public static final short eChart = 4;
   public static final short eText = 5;
   public static final short eButton = 6;
   public static final short ePicture = 7;
   public static final short ePolygon = 8;
   public static final short eDropDown = 9;
   public static final short eCheckBox = 10;
   public static final short eListBox = 11;
   public static final short eGroup = 12;
   public static final short eRadioButton = 13;
   /**
    * Arrowhead styles as getArrowStyle reports them and setArrowStyle accepts them.
    */
   public static final short eArrowNone = 0;
   public static final short eArrowHollow = 1;
   public static final short eArrowFilled = 2;
   /**
    * Arrowhead sizes, shared by the length and width getters and setters.
    */
   public static final short eArrowSmall = 0;
   public static final short eArrowMedium = 1;
   public static final short eArrowLarge = 2;

   /**
    * Leaves every field null; only the shape constructor sets up the shape and sheet that the
    * other methods use.
    */
   public GRObject() {
   }

   /**
    * The sheet is found from the client object of the shape's drawing, so m_dg must already be set
    * when the wrapper is built.
    */
   public GRObject(ShapeImpl shape) {
      this.m_sp = shape;
      this.m_sheet = SheetImpl.fromDrawingClient(this.m_sp.m_dg.getClient());
   }

   public ShapeImpl getShapeImpl() {
      return this.m_sp;
   }

   /**
    * Throws in both branches: a non-group shape gets F1Exception code 37 and a group gets
    * UnsupportedFeatureException, so no child is ever added.
    */
   public void addObject(GRObject object) throws F1Exception {
      if (!this.m_sp.isGroup()) {
         throw new F1Exception((short)37);
      } else {
         throw new UnsupportedFeatureException();
      }
   }

   /**
    * Copies the source shape into this one only when both wrappers report the same getType value;
    * getType itself throws for shapes it cannot classify, so such shapes cannot be copied either.
    */
   public void copy(GRObject object) throws F1Exception {
      if (this.getType() != object.getType()) {
         throw new F1Exception((short)37);
      } else {
         // This object's book lock is taken first and the source's second, and the nested finally
         // blocks release them in reverse order even when the copy throws.
         this.getLock();

         try {
            object.getLock();

            try {
               SheetImpl sourceSheet = object.m_sheet;
               ShapeImpl sourceShape = object.getShapeImpl();
               // The copy context carries the target and source sheets, and Helpers.initCopyInfo
               // then fills it with the source and target drawings before the shape copy uses it.
               CopyInfo info = new CopyInfo(this.m_sheet, sourceSheet);
               Helpers.initCopyInfo(info, sourceShape.m_dg, this.m_sp.m_dg);
               this.m_sp.copy(sourceShape, info);
            } finally {
               object.releaseLock();
            }

         } finally {
            this.releaseLock();
         }
      }
   }

   /**
    * Like addObject, throws in both branches, so objects are never removed.
    */
   public void removeAllObjects() throws F1Exception {
      if (!this.m_sp.isGroup()) {
         throw new F1Exception((short)37);
      } else {
         throw new UnsupportedFeatureException();
      }
   }

   /**
    * The selection and list-item methods throw F1Exception code 37 whatever the shape or
    * arguments.
    */
   public void setMultipleSelections(boolean multiple) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public boolean allowsMultipleSelections() throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setSelections(int[] selections) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public int getSelectionCount() throws F1Exception {
      throw new F1Exception((short)37);
   }

   public int[] getSelections() throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void getSelections(int[] selections) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void addItem(String item) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void deleteItem(int index) throws F1Exception {
      throw new F1Exception((short)37);
   }

   /**
    * Reads arrow length property 469 and maps it onto the size constants: 0 stays 0, 2 stays 2,
    * and 1 or any other value reads as eArrowMedium, e.g. a stored 5 returns 1. Each return inside
    * the try still passes through the finally that releases the lock.
    */
   public short getArrowLength() throws F1Exception {
      if (!this.m_sp.usesArrowFormat()) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         short result;
         try {
            switch(this.m_sp.getInt((short)469)) {
            case 0:
               result = 0;
               return result;
            case 1:
            default:
               result = 1;
               return result;
            case 2:
               result = 2;
               return result;
            }
         } finally {
            this.releaseLock();
         }
      }
   }

   /**
    * Collapses the stored arrowhead kind: 0 or an unknown value gives eArrowNone, 1 through 4 give
    * eArrowFilled, and 5 gives eArrowHollow. setArrowStyle writes 1 for filled and 5 for hollow,
    * so each style written there reads back unchanged.
    */
   public short getArrowStyle() throws F1Exception {
      if (!this.m_sp.usesArrowFormat()) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         short result;
         try {
            switch(this.m_sp.getInt((short)465)) {
            case 0:
            default:
               result = 0;
               return result;
            case 1:
            case 2:
            case 3:
            case 4:
               result = 2;
               return result;
            case 5:
               result = 1;
               return result;
            }
         } finally {
            this.releaseLock();
         }
      }
   }

   /**
    * Same mapping as getArrowLength, but for width property 468: unknown stored values read as
    * eArrowMedium.
    */
   public short getArrowWidth() throws F1Exception {
      if (!this.m_sp.usesArrowFormat()) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         short result;
         try {
            switch(this.m_sp.getInt((short)468)) {
            case 0:
               result = 0;
               return result;
            case 1:
            default:
               result = 1;
               return result;
            case 2:
               result = 2;
               return result;
            }
         } finally {
            this.releaseLock();
         }
      }
   }

   /**
    * The cell-link getters throw for every object.
    */
   public String getCell() throws F1Exception {
      throw new F1Exception((short)37);
   }

   public int getCellCol() throws F1Exception {
      throw new F1Exception((short)37);
   }

   public int getCellRow() throws F1Exception {
      throw new F1Exception((short)37);
   }

   public short getCellType() throws F1Exception {
      throw new F1Exception((short)37);
   }

   /**
    * Returns 1 or 0 when the text format defines bold and -1 when it does not; only shapes with
    * m_eShape 3, which getType reports as eText, are accepted.
    */
   public int getFontBold() throws F1Exception {
      if (this.m_sp.m_eShape != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         int result;
         try {
            FontFormatImpl font = this.getFormat().m_font;
            result = font.isDefineProp(FontFormat.eBold) ? (font.isBold() ? 1 : 0) : -1;
         } finally {
            this.releaseLock();
         }

         return result;
      }
   }

   /**
    * Same result as getFontBold(), but taken from characters start to end; getFormat(start, end)
    * validates the range first and throws F1Exception code 2 when it is out of bounds.
    */
   public int getFontBold(int start, int end) throws F1Exception {
      if (this.m_sp.m_eShape != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         int result;
         try {
            FontFormatImpl font = this.getFormat(start, end).m_font;
            result = font.isDefineProp(FontFormat.eBold) ? (font.isBold() ? 1 : 0) : -1;
         } finally {
            this.releaseLock();
         }

         return result;
      }
   }

   /**
    * Returns the resolved colour with the top byte masked off, e.g. an RGBA of 0xFF336699 gives
    * 0x336699; -1 means the colour is not defined. The format is passed to getRGBA so the colour
    * is resolved against it.
    */
   public int getFontColor() throws F1Exception {
      if (this.m_sp.m_eShape != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         int result;
         try {
            ShapeFormatImpl format = this.getFormat();
            FontFormatImpl font = format.m_font;
            result = font.isDefineProp(FontFormat.eColor) ? font.getColor().getRGBA(format) & 0xffffff : -1;
         } finally {
            this.releaseLock();
         }

         return result;
      }
   }

   /**
    * Range form of getFontColor; 16777215 is the same 0xffffff mask.
    */
   public int getFontColor(int start, int end) throws F1Exception {
      if (this.m_sp.m_eShape != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         int result;
         try {
            ShapeFormatImpl format = this.getFormat(start, end);
            FontFormatImpl font = format.m_font;
            result = font.isDefineProp(FontFormat.eColor) ? font.getColor().getRGBA(format) & 16777215 : -1;
         } finally {
            this.releaseLock();
         }

         return result;
      }
   }

   /**
    * Italic as 1 or 0, or -1 when the format leaves italic undefined.
    */
   public int getFontItalic() throws F1Exception {
      if (this.m_sp.m_eShape != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         int result;
         try {
            FontFormatImpl font = this.getFormat().m_font;
            result = font.isDefineProp(FontFormat.eItalic) ? (font.isItalic() ? 1 : 0) : -1;
         } finally {
            this.releaseLock();
         }

         return result;
      }
   }

   /**
    * Range form of getFontItalic, validated like the other ranged getters.
    */
   public int getFontItalic(int start, int end) throws F1Exception {
      if (this.m_sp.m_eShape != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         int result;
         try {
            FontFormatImpl font = this.getFormat(start, end).m_font;
            result = font.isDefineProp(FontFormat.eItalic) ? (font.isItalic() ? 1 : 0) : -1;
         } finally {
            this.releaseLock();
         }

         return result;
      }
   }

   /**
    * Returns null instead of a name when the format does not define one.
    */
   public String getFontName() throws F1Exception {
      if (this.m_sp.m_eShape != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         String result;
         try {
            FontFormatImpl font = this.getFormat().m_font;
            result = font.isDefineProp(FontFormat.eName) ? font.getName() : null;
         } finally {
            this.releaseLock();
         }

         return result;
      }
   }

   /**
    * Range form of getFontName; null when the name is undefined over the range.
    */
   public String getFontName(int start, int end) throws F1Exception {
      if (this.m_sp.m_eShape != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         String result;
         try {
            FontFormatImpl font = this.getFormat(start, end).m_font;
            result = font.isDefineProp(FontFormat.eName) ? font.getName() : null;
         } finally {
            this.releaseLock();
         }

         return result;
      }
   }

   /**
    * Size in twips as held by the font format, or -1 when undefined.
    */
   public int getFontSize() throws F1Exception {
      if (this.m_sp.m_eShape != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         int result;
         try {
            FontFormatImpl font = this.getFormat().m_font;
            result = font.isDefineProp(FontFormat.eSize) ? font.getSizeTwips() : -1;
         } finally {
            this.releaseLock();
         }

         return result;
      }
   }

   /**
    * Range form of getFontSize.
    */
   public int getFontSize(int start, int end) throws F1Exception {
      if (this.m_sp.m_eShape != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         int result;
         try {
            FontFormatImpl font = this.getFormat(start, end).m_font;
            result = font.isDefineProp(FontFormat.eSize) ? font.getSizeTwips() : -1;
         } finally {
            this.releaseLock();
         }

         return result;
      }
   }

   /**
    * Only eUnderlineSingle reports 1; any other defined underline kind, including none, reports 0,
    * and -1 means undefined.
    */
   public int getFontUnderline() throws F1Exception {
      if (this.m_sp.m_eShape != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         int result;
         try {
            FontFormatImpl font = this.getFormat().m_font;
            result = font.isDefineProp(FontFormat.eUnderline) ? (font.getUnderline() == FontFormat.eUnderlineSingle ? 1 : 0) : -1;
         } finally {
            this.releaseLock();
         }

         return result;
      }
   }

   /**
    * Range form of getFontUnderline with the same 1, 0 or -1 result.
    */
   public int getFontUnderline(int start, int end) throws F1Exception {
      if (this.m_sp.m_eShape != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         int result;
         try {
            FontFormatImpl font = this.getFormat(start, end).m_font;
            result = font.isDefineProp(FontFormat.eUnderline) ? (font.getUnderline() == FontFormat.eUnderlineSingle ? 1 : 0) : -1;
         } finally {
            this.releaseLock();
         }

         return result;
      }
   }

   /**
    * Returns the wrapper held by the shape's client data, so the GRObject for a shape is looked
    * up, not created; the client data must be a ClientDataImpl or the cast fails.
    */
   public static GRObject getGRObject(Shape shape) {
      ShapeImpl shapeImpl = ShapeImpl.fromShape(shape);
      return ((ClientDataImpl)shapeImpl.m_cd).getGRObject();
   }

   /**
    * Maps center, right and justify to 2, 3 and 4; left and any other alignment fall through to 1.
    * The early returns inside the try still release the lock in the finally.
    */
   public int getHorizontalAlignment() throws F1Exception {
      if (this.m_sp.m_eShape != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         int result;
         try {
            com.f1j.paint.AlignFormat.EHorizontal alignment = this.getFormat().align().getHorizontalAlignment();
            if (alignment == AlignFormat.eHorizontalCenter) {
               result = 2;
               return result;
            }

            if (alignment == AlignFormat.eHorizontalRight) {
               result = 3;
               return result;
            }

            if (alignment == AlignFormat.eHorizontalJustify) {
               result = 4;
               return result;
            }

            result = 1;
         } finally {
            this.releaseLock();
         }

         return result;
      }
   }

   /**
    * The ID comes from the shape's client data and is the key getNextObject passes to the sheet.
    */
   public int getID() {
      this.getLock();

      int result;
      try {
         result = this.getClientDataImpl().m_nID;
      } finally {
         this.releaseLock();
      }

      return result;
   }

   /**
    * Only shapes with m_eType 3, which getType reports as ePicture, pass; the cast to PictureImpl
    * relies on that check. Returns null when no image is set.
    */
   public byte[] getImage() throws F1Exception {
      if (this.m_sp.m_eType != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         byte[] result;
         try {
            PictureImpl picture = (PictureImpl)this.m_sp;
            result = picture.hasImage() ? picture.getImage() : null;
         } finally {
            this.releaseLock();
         }

         return result;
      }
   }

   /**
    * Accepts only pictures and returns null for each of them.
    */
   public String getImageFileName() throws F1Exception {
      if (this.m_sp.m_eType != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();
         String fileName = null;
         this.releaseLock();
         return fileName;
      }
   }

   /**
    * Accepts only pictures and returns null for each of them.
    */
   public String getImageURL() throws F1Exception {
      if (this.m_sp.m_eType != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();
         String url = null;
         this.releaseLock();
         return url;
      }
   }

   public String getItem(int index) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public int getItemCount() throws F1Exception {
      throw new F1Exception((short)37);
   }

   public String getItems() throws F1Exception {
      throw new F1Exception((short)37);
   }

   /**
    * Resolves line colour property 448 through the book palette with Helpers.getRGB; setLineColor
    * stores values through Helpers.flipRGB.
    */
   public int getLineColor() throws F1Exception {
      if (!this.m_sp.usesLineFormat()) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         int result;
         try {
            result = Helpers.getRGB(this.m_sheet.m_book.getPalette(), this.m_sp.getInt((short)448), 64);
         } finally {
            this.releaseLock();
         }

         return result;
      }
   }

   /**
    * The pen style conversion lives in GRObjectCompatibility; this method only checks for a line
    * format and holds the lock.
    */
   public short getLineStyle() throws F1Exception {
      if (!this.m_sp.usesLineFormat()) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         short result;
         try {
            result = GRObjectCompatibility.getGRObjectPenStyle(this.m_sp);
         } finally {
            this.releaseLock();
         }

         return result;
      }
   }

   /**
    * Pen weight is converted by GRObjectCompatibility in the same way as the style.
    */
   public int getLineWeight() throws F1Exception {
      if (!this.m_sp.usesLineFormat()) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         int result;
         try {
            result = GRObjectCompatibility.getGRObjectPenWeight(this.m_sp);
         } finally {
            this.releaseLock();
         }

         return result;
      }
   }

   /**
    * Pictures always report auto size; setAutoSize accepts only true.
    */
   public boolean isAutoSize() throws F1Exception {
      if (this.m_sp.m_eType != 3) {
         throw new F1Exception((short)37);
      } else {
         return true;
      }
   }

   /**
    * Always false for shapes that have a line format; setLineAuto accepts only false.
    */
   public boolean isLineAuto() throws F1Exception {
      if (!this.m_sp.usesLineFormat()) {
         throw new F1Exception((short)37);
      } else {
         return false;
      }
   }

   /**
    * Selectability is read straight from the shape's allow-selection flag.
    */
   public boolean isSelectable() {
      this.getLock();

      boolean result;
      try {
         result = this.m_sp.isAllowSelection();
      } finally {
         this.releaseLock();
      }

      return result;
   }

   public String getName() {
      this.getLock();

      String result;
      try {
         result = this.m_sp.getName();
      } finally {
         this.releaseLock();
      }

      return result;
   }

   /**
    * Asks the sheet for the object that follows this one's client-data ID; what is returned after
    * the last object is decided by SheetImpl.
    */
   public GRObject getNextObject() {
      this.getLock();

      GRObject result;
      try {
         result = this.m_sheet.getNextGRObject(this.getClientDataImpl().m_nID);
      } finally {
         this.releaseLock();
      }

      return result;
   }

   /**
    * Pattern conversion is done by GRObjectCompatibility from the shape's fill properties.
    */
   public short getPattern() throws F1Exception {
      if (!this.m_sp.usesFillFormat()) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         short result;
         try {
            result = GRObjectCompatibility.getGRObjectPattern(this.m_sp);
         } finally {
            this.releaseLock();
         }

         return result;
      }
   }

   /**
    * Fill background is property 387 and foreground is 385; both go through the palette with
    * 16777215 as the last argument, where the line colour passes 64.
    */
   public int getPatternBG() throws F1Exception {
      if (!this.m_sp.usesFillFormat()) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         int result;
         try {
            result = Helpers.getRGB(this.m_sheet.m_book.getPalette(), this.m_sp.getInt((short)387), 16777215);
         } finally {
            this.releaseLock();
         }

         return result;
      }
   }

   /**
    * Foreground counterpart of getPatternBG, read from property 385.
    */
   public int getPatternFG() throws F1Exception {
      if (!this.m_sp.usesFillFormat()) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         int result;
         try {
            result = Helpers.getRGB(this.m_sheet.m_book.getPalette(), this.m_sp.getInt((short)385), 16777215);
         } finally {
            this.releaseLock();
         }

         return result;
      }
   }

   /**
    * Always null for shapes with a fill format; setPatternURL throws for them.
    */
   public String getPatternURL() throws F1Exception {
      if (!this.m_sp.usesFillFormat()) {
         throw new F1Exception((short)37);
      } else {
         return null;
      }
   }

   /**
    * Non-top-level shapes throw F1UnsupportedOperationException here, while setPos throws
    * UnsupportedFeatureException for the same case.
    */
   public GRObjectPos getPos() {
      if (!this.m_sp.isTopLevel()) {
         throw new F1UnsupportedOperationException();
      } else {
         this.getLock();

         GRObjectPos result;
         try {
            // The anchor returned through the shape API is cast to this package's ShapeAnchor, and
            // its four edges become the GRObjectPos.
            ShapeAnchor anchor = (ShapeAnchor)this.m_sp.getAPI().getShapeAnchor();
            double left = anchor.getLeft();
            double top = anchor.getTop();
            double right = anchor.getRight();
            double bottom = anchor.getBottom();
            result = new GRObjectPos(left, top, right, bottom);
         } finally {
            this.releaseLock();
         }

         return result;
      }
   }

   /**
    * Returns the public Shape behind this wrapper, the reverse of getGRObject.
    */
   public Shape getShape() {
      return this.m_sp.getAPI();
   }

   /**
    * The kind check runs inside the lock, so the finally releases the lock even when it throws.
    * Returns null when the shape has no client textbox.
    */
   public String getText() throws F1Exception {
      String text;
      this.getLock();

      try {
         if (this.m_sp.m_eShape != 3) {
            throw new F1Exception((short)37);
         }

         text = this.m_sp.hasClientTextbox() ? this.m_sp.m_ct.getText() : null;
      } finally {
         this.releaseLock();
      }

      return text;
   }

   /**
    * Type 1 splits by m_eShape (0 rectangle, 1 oval, 2 line, 3 text), type 3 is a picture, type 4
    * a group, and type 5 a chart only when it is a GraphicFrameImpl holding a ChartGraphicImpl.
    * Every other combination, such as type 1 with shape 4, reaches the throw of
    * F1UnsupportedOperationException; the finally releases the lock on every path.
    */
   public short getType() {
      this.getLock();

      short result;
      try {
         switch(this.m_sp.m_eType) {
         case 1:
            switch(this.m_sp.m_eShape) {
            case 0:
               result = 1;
               return result;
            case 1:
               result = 2;
               return result;
            case 3:
               result = 5;
               return result;
            case 2:
               result = 0;
               return result;
            }
            // A type-1 shape with an m_eShape not listed leaves the inner switch and reaches the
            // throw below.
            break;
         case 2:
         default:
            break;
         case 3:
            result = 7;
            return result;
         case 4:
            result = 12;
            return result;
         case 5:
            // A type-5 frame whose graphic is not a chart also falls out to the throw.
            if (this.m_sp instanceof GraphicFrameImpl) {
               if (((GraphicFrameImpl)this.m_sp).getGraphic() instanceof ChartGraphicImpl) {
                  result = 4;
                  return result;
               }
            }
         }

         throw new F1UnsupportedOperationException();
      } finally {
         this.releaseLock();
      }

   }

   public int getValue() throws F1Exception {
      throw new F1Exception((short)37);
   }

   /**
    * Vertical counterpart of getHorizontalAlignment: center 2, bottom 3, justify 4, and top or
    * anything else 1.
    */
   public int getVerticalAlignment() throws F1Exception {
      if (this.m_sp.m_eShape != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         int result;
         try {
            com.f1j.paint.AlignFormat.EVertical alignment = this.getFormat().align().getVerticalAlignment();
            if (alignment == AlignFormat.eVerticalCenter) {
               result = 2;
               return result;
            }

            if (alignment == AlignFormat.eVerticalBottom) {
               result = 3;
               return result;
            }

            if (alignment == AlignFormat.eVerticalJustify) {
               result = 4;
               return result;
            }

            result = 1;
         } finally {
            this.releaseLock();
         }

         return result;
      }
   }

   public void insertItem(int index, String item) throws F1Exception {
      throw new F1Exception((short)37);
   }

   /**
    * True for 0 through 13, exactly eLine to eRadioButton, although getType only ever produces 0,
    * 1, 2, 4, 5, 7 and 12.
    */
   public static boolean isValidObjectType(short type) {
      switch(type) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
         return true;
      default:
         return false;
      }
   }

   /**
    * Visibility is fixed at true; setVisible(false) throws.
    */
   public boolean isVisible() {
      return true;
   }

   /**
    * Writes property 469: 0 and 2 pass through, and any other input, e.g. 9, is stored as 1, which
    * getArrowLength reads back as eArrowMedium.
    */
   public void setArrowLength(short length) throws F1Exception {
      if (!this.m_sp.usesArrowFormat()) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         try {
            short value;
            switch(length) {
            case 0:
               value = 0;
               break;
            case 2:
               value = 2;
               break;
            default:
               value = 1;
            }

            this.m_sp.putInt((short)469, value);
         } finally {
            this.releaseLock();
         }

      }
   }

   /**
    * eArrowHollow is stored as 5, eArrowFilled as 1 and anything else as 0, so getArrowStyle reads
    * each style back unchanged.
    */
   public void setArrowStyle(short style) throws F1Exception {
      if (!this.m_sp.usesArrowFormat()) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         try {
            switch(style) {
            case 1:
               this.m_sp.putInt((short)465, 5);
               break;
            case 2:
               this.m_sp.putInt((short)465, 1);
               break;
            default:
               this.m_sp.putInt((short)465, 0);
            }
         } finally {
            this.releaseLock();
         }

      }
   }

   /**
    * Writes property 468; unlike setArrowLength, an unknown input such as 9 is stored as 2
    * (eArrowLarge), while getArrowWidth reads unknown stored values as 1.
    */
   public void setArrowWidth(short width) throws F1Exception {
      if (!this.m_sp.usesArrowFormat()) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         try {
            short value;
            switch(width) {
            case 0:
               value = 0;
               break;
            case 1:
               value = 1;
               break;
            default:
               value = 2;
            }

            this.m_sp.putInt((short)468, value);
         } finally {
            this.releaseLock();
         }

      }
   }

   /**
    * Pictures accept only true, which changes nothing because they always report auto size; false
    * throws UnsupportedFeatureException.
    */
   public void setAutoSize(boolean autoSize) throws F1Exception {
      if (this.m_sp.m_eType != 3) {
         throw new F1Exception((short)37);
      } else if (!autoSize) {
         throw new UnsupportedFeatureException();
      }
   }

   /**
    * The cell-link setters throw for every object.
    */
   public void setCell(short type, int row, int col) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setCell(String cell) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setCell(short type, String cell) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setCellCol(int col) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setCellRow(int row) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setCellType(short type) throws F1Exception {
      throw new F1Exception((short)37);
   }

   /**
    * Each font setter follows the same order: load the whole-text format with getFormat, change
    * one font attribute, then call setFormat to write the format back into the shape.
    */
   public void setFontBold(boolean bold) throws F1Exception {
      if (this.m_sp.m_eShape != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         try {
            this.getFormat().m_font.setBold(bold);
            this.setFormat();
         } finally {
            this.releaseLock();
         }

      }
   }

   /**
    * getFormat(start, end) loads and validates the character range; setFormat then writes back
    * through get(m_sp) without range arguments.
    */
   public void setFontBold(boolean bold, int start, int end) throws F1Exception {
      if (this.m_sp.m_eShape != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         try {
            this.getFormat(start, end).m_font.setBold(bold);
            this.setFormat();
         } finally {
            this.releaseLock();
         }

      }
   }

   /**
    * The int colour is wrapped in an RGBColor without Helpers.flipRGB, unlike the line and fill
    * colours.
    */
   public void setFontColor(int color) throws F1Exception {
      if (this.m_sp.m_eShape != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         try {
            this.getFormat().m_font.setColor(new RGBColor(color));
            this.setFormat();
         } finally {
            this.releaseLock();
         }

      }
   }

   public void setFontColor(int color, int start, int end) throws F1Exception {
      if (this.m_sp.m_eShape != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         try {
            this.getFormat(start, end).m_font.setColor(new RGBColor(color));
            this.setFormat();
         } finally {
            this.releaseLock();
         }

      }
   }

   public void setFontItalic(boolean italic) throws F1Exception {
      if (this.m_sp.m_eShape != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         try {
            this.getFormat().m_font.setItalic(italic);
            this.setFormat();
         } finally {
            this.releaseLock();
         }

      }
   }

   public void setFontItalic(boolean italic, int start, int end) throws F1Exception {
      if (this.m_sp.m_eShape != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         try {
            this.getFormat(start, end).m_font.setItalic(italic);
            this.setFormat();
         } finally {
            this.releaseLock();
         }

      }
   }

   public void setFontName(String name) throws F1Exception {
      if (this.m_sp.m_eShape != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         try {
            this.getFormat().m_font.setName(name);
            this.setFormat();
         } finally {
            this.releaseLock();
         }

      }
   }

   public void setFontName(String name, int start, int end) throws F1Exception {
      if (this.m_sp.m_eShape != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         try {
            this.getFormat(start, end).m_font.setName(name);
            this.setFormat();
         } finally {
            this.releaseLock();
         }

      }
   }

   /**
    * Negative sizes are rejected with InvalidArgumentException before the lock is taken, and zero
    * is accepted. The size is in twips, so 240 means 12 points.
    */
   public void setFontSize(int size) throws F1Exception {
      if (this.m_sp.m_eShape != 3) {
         throw new F1Exception((short)37);
      } else if (size < 0) {
         throw new InvalidArgumentException();
      } else {
         this.getLock();

         try {
            this.getFormat().m_font.setSizeTwips(size);
            this.setFormat();
         } finally {
            this.releaseLock();
         }

      }
   }

   public void setFontSize(int size, int start, int end) throws F1Exception {
      if (this.m_sp.m_eShape != 3) {
         throw new F1Exception((short)37);
      } else if (size < 0) {
         throw new InvalidArgumentException();
      } else {
         this.getLock();

         try {
            this.getFormat(start, end).m_font.setSizeTwips(size);
            this.setFormat();
         } finally {
            this.releaseLock();
         }

      }
   }

   /**
    * true maps to eUnderlineSingle and false to eUnderlineNone, the only two kinds these setters
    * write.
    */
   public void setFontUnderline(boolean underline) throws F1Exception {
      if (this.m_sp.m_eShape != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         try {
            this.getFormat().m_font.setUnderline(underline ? FontFormat.eUnderlineSingle : FontFormat.eUnderlineNone);
            this.setFormat();
         } finally {
            this.releaseLock();
         }

      }
   }

   public void setFontUnderline(boolean underline, int start, int end) throws F1Exception {
      if (this.m_sp.m_eShape != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         try {
            this.getFormat(start, end).m_font.setUnderline(underline ? FontFormat.eUnderlineSingle : FontFormat.eUnderlineNone);
            this.setFormat();
         } finally {
            this.releaseLock();
         }

      }
   }

   /**
    * 2, 3 and 4 select center, right and justify; 1 or any other value, e.g. 0, sets left, and
    * setFormat afterwards writes the change into the shape.
    */
   public void setHorizontalAlignment(int alignment) throws F1Exception {
      if (this.m_sp.m_eShape != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         try {
            switch(alignment) {
            case 2:
               this.getFormat().align().setHorizontalAlignment(AlignFormat.eHorizontalCenter);
               break;
            case 3:
               this.getFormat().align().setHorizontalAlignment(AlignFormat.eHorizontalRight);
               break;
            case 4:
               this.getFormat().align().setHorizontalAlignment(AlignFormat.eHorizontalJustify);
               break;
            default:
               this.getFormat().align().setHorizontalAlignment(AlignFormat.eHorizontalLeft);
            }

            this.setFormat();
         } finally {
            this.releaseLock();
         }

      }
   }

   /**
    * Hands the bytes to PictureImpl.initFromOldObj; only picture shapes pass the type check that
    * makes the cast valid.
    */
   public void setImage(byte[] image) throws F1Exception {
      if (this.m_sp.m_eType != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         try {
            ((PictureImpl)this.m_sp).initFromOldObj(image);
         } finally {
            this.releaseLock();
         }

      }
   }

   /**
    * Reads the image from the URL stream while holding the book lock; the finally releases the
    * lock before closing the stream, and errors from close are ignored.
    */
   public void setImageURL(String url) throws F1Exception {
      if (this.m_sp.m_eType != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         InputStream in = null;
         try {
            in = (new URL(url)).openStream();
            ((PictureImpl)this.m_sp).initFromOldObj(in);
         } catch (Exception e) {
            // an unreadable image leaves the picture empty
            ((PictureImpl)this.m_sp).initFromOldObj((byte[])null);
         } finally {
            this.releaseLock();
            if (in != null) {
               try {
                  in.close();
               } catch (IOException e) {
               }
            }
         }

      }
   }

   /**
    * Same flow as setImageURL, but the image is read from a file path.
    */
   public void setImageFileName(String fileName) throws F1Exception {
      if (this.m_sp.m_eType != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         FileInputStream in = null;
         try {
            in = new FileInputStream(fileName);
            ((PictureImpl)this.m_sp).initFromOldObj(in);
         } catch (Exception e) {
            // an unreadable image leaves the picture empty
            ((PictureImpl)this.m_sp).initFromOldObj((byte[])null);
         } finally {
            this.releaseLock();
            if (in != null) {
               try {
                  in.close();
               } catch (IOException e) {
               }
            }
         }

      }
   }

   public void setItem(int index, String item) throws F1Exception {
      throw new F1Exception((short)37);
   }

   public void setItems(String items) throws F1Exception {
      throw new F1Exception((short)37);
   }

   /**
    * The colour goes through Helpers.flipRGB before it is stored in property 448; getLineColor
    * reads it back through the palette lookup.
    */
   public void setLineColor(int color) throws F1Exception {
      if (!this.m_sp.usesLineFormat()) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         try {
            this.m_sp.putInt((short)448, Helpers.flipRGB(color));
         } finally {
            this.releaseLock();
         }

      }
   }

   /**
    * Conversion of the style to drawing properties is done by GRObjectCompatibility.
    */
   public void setLineStyle(short style) throws F1Exception {
      if (!this.m_sp.usesLineFormat()) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         try {
            GRObjectCompatibility.setDrawingPenStyle(this.m_sp, style);
         } finally {
            this.releaseLock();
         }

      }
   }

   public void setLineWeight(int weight) throws F1Exception {
      if (!this.m_sp.usesLineFormat()) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         try {
            GRObjectCompatibility.setDrawingPenWeight(this.m_sp, weight);
         } finally {
            this.releaseLock();
         }

      }
   }

   /**
    * Accepts only false, which changes nothing; true throws UnsupportedFeatureException.
    */
   public void setLineAuto(boolean auto) throws F1Exception {
      if (!this.m_sp.usesLineFormat()) {
         throw new F1Exception((short)37);
      } else if (auto) {
         throw new UnsupportedFeatureException();
      }
   }

   public void setName(String name) {
      this.getLock();

      try {
         this.m_sp.setName(name);
      } finally {
         this.releaseLock();
      }

   }

   /**
    * GRObjectCompatibility turns the pattern code into the shape's fill properties.
    */
   public void setPattern(short pattern) throws F1Exception {
      if (!this.m_sp.usesFillFormat()) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         try {
            GRObjectCompatibility.setDrawingPattern(this.m_sp, pattern);
         } finally {
            this.releaseLock();
         }

      }
   }

   /**
    * Stores the background fill in property 387 after Helpers.flipRGB, mirroring setLineColor.
    */
   public void setPatternBG(int color) throws F1Exception {
      if (!this.m_sp.usesFillFormat()) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         try {
            this.m_sp.putInt((short)387, Helpers.flipRGB(color));
         } finally {
            this.releaseLock();
         }

      }
   }

   public void setPatternFG(int color) throws F1Exception {
      if (!this.m_sp.usesFillFormat()) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         try {
            this.m_sp.putInt((short)385, Helpers.flipRGB(color));
         } finally {
            this.releaseLock();
         }

      }
   }

   /**
    * Throws in both branches, so no pattern URL is ever set.
    */
   public void setPatternURL(String url) throws F1Exception {
      if (!this.m_sp.usesFillFormat()) {
         throw new F1Exception((short)37);
      } else {
         throw new UnsupportedFeatureException();
      }
   }

   /**
    * setPoints throws for every object.
    */
   public void setPoints(Point[] points, boolean closed) throws F1Exception {
      throw new F1Exception((short)37);
   }

   /**
    * Accepts left and right in [0, 32768) and top and bottom in [0, 1073741824); e.g. left 40000
    * throws F1Exception code 37 after the lock is taken, and the finally still releases it.
    */
   public void setPos(double left, double top, double right, double bottom) throws F1Exception {
      if (!this.m_sp.isTopLevel()) {
         throw new UnsupportedFeatureException();
      } else {
         this.getLock();

         try {
            if (left >= 0.0D && left < 32768.0D && right >= 0.0D && right < 32768.0D && top >= 0.0D && top < 1.073741824E9D && bottom >= 0.0D && bottom < 1.073741824E9D) {
               // The anchor is fetched, repositioned, then passed back to setShapeAnchor so the
               // shape API receives the new edges.
               ShapeAnchor anchor = (ShapeAnchor)this.m_sp.getAPI().getShapeAnchor();
               anchor.setPosition(left, top, right, bottom);
               this.m_sp.getAPI().setShapeAnchor(anchor);
            } else {
               throw new F1Exception((short)37);
            }
         } finally {
            this.releaseLock();
         }

      }
   }

   /**
    * As in getText, the kind check sits inside the lock; the assertion expects every text shape to
    * have a client textbox.
    */
   public void setText(String text) throws F1Exception {
      this.getLock();

      try {
         if (this.m_sp.m_eShape != 3) {
            throw new F1Exception((short)37);
         }

         assert this.m_sp.hasClientTextbox();

         this.m_sp.m_ct.setText(text);
      } finally {
         this.releaseLock();
      }

   }

   public void setValue(int value) throws F1Exception {
      throw new F1Exception((short)37);
   }

   /**
    * 2, 3 and 4 select center, bottom and justify; any other value sets top before setFormat
    * writes it back.
    */
   public void setVerticalAlignment(int alignment) throws F1Exception {
      if (this.m_sp.m_eShape != 3) {
         throw new F1Exception((short)37);
      } else {
         this.getLock();

         try {
            switch(alignment) {
            case 2:
               this.getFormat().align().setVerticalAlignment(AlignFormat.eVerticalCenter);
               break;
            case 3:
               this.getFormat().align().setVerticalAlignment(AlignFormat.eVerticalBottom);
               break;
            case 4:
               this.getFormat().align().setVerticalAlignment(AlignFormat.eVerticalJustify);
               break;
            default:
               this.getFormat().align().setVerticalAlignment(AlignFormat.eVerticalTop);
            }

            this.setFormat();
         } finally {
            this.releaseLock();
         }

      }
   }

   /**
    * true does nothing; false throws F1UnsupportedOperationException.
    */
   public void setVisible(boolean visible) {
      if (!visible) {
         throw new F1UnsupportedOperationException();
      }
   }

   /**
    * Creates the format once from the sheet's drawing client for the shape's drawing group, then
    * on every call reloads it from the whole shape with put, so callers see the shape's current
    * values.
    */
   private ShapeFormatImpl getFormat() throws F1Exception {
      if (this.m_format == null) {
         this.m_format = (ShapeFormatImpl)this.m_sheet.getDrawingClient().createShapeFormat(this.m_sp.m_dg.m_dgg);
      }

      this.m_format.put(this.m_sp);
      return this.m_format;
   }

   /**
    * Validates the range before touching m_format, so a bad range throws without reloading the
    * cached format; it then loads only the format over start to end.
    */
   private ShapeFormatImpl getFormat(int start, int end) throws F1Exception {
      this.validatePositions(start, end);
      if (this.m_format == null) {
         this.m_format = (ShapeFormatImpl)this.m_sheet.getDrawingClient().createShapeFormat(this.m_sp.m_dg.m_dgg);
      }

      this.m_format.put(this.m_sp, start, end);
      return this.m_format;
   }

   /**
    * Writes the edited cached format back into the shape; the assertion requires a prior getFormat
    * call.
    */
   private void setFormat() {
      assert this.m_format != null;

      this.m_format.get(this.m_sp);
   }

   /**
    * A position is valid only when the shape has client text and 0 <= position < its character
    * count. For example, with 5 characters, 4 passes and 5 fails with F1Exception code 2, and a
    * shape without text fails every position.
    */
   private void validatePosition(int position) throws F1Exception {
      if (this.m_sp.m_ct != null && position >= 0 && position < this.m_sp.m_ct.getMFText().getCharBuffer().length()) {
         return;
      }

      throw new F1Exception((short)2);
   }

   /**
    * Both ends are inclusive and must each be valid; start equal to end is allowed, and start
    * greater than end throws code 2.
    */
   private void validatePositions(int start, int end) throws F1Exception {
      this.validatePosition(start);
      this.validatePosition(end);
      if (start > end) {
         throw new F1Exception((short)2);
      }
   }

   /**
    * The lock belongs to the book, so every GRObject on sheets of the same book shares one lock.
    */
   private void getLock() {
      this.m_sheet.m_book.getLock();
   }

   private void releaseLock() {
      this.m_sheet.m_book.releaseLock();
   }

   /**
    * The cast assumes the client data is a ClientDataImpl, as getGRObject does too.
    */
   private ClientDataImpl getClientDataImpl() {
      return (ClientDataImpl)this.m_sp.m_cd;
   }
}
