/*
 * Sheet drawing that creates chart graphic frames and converts shape anchor offsets for sheet
 * cells. Public callers go through API, whose addFormControl takes the lock, turns a ShapeAnchor
 * into a ClientAnchor and calls addGraphicFrame; addChart and addPivotChart build on it.
 * RWDrawingImpl, made fresh by getRWDrawing, converts between anchor cell offsets and EMUs using
 * the sizes of the anchor's own columns and rows, read from the sheet that owns the drawing. Both
 * creation and conversion assert that the drawing client is a sheet.
 */
package com.f1j.ss;

import com.f1j.drawing.ClientAnchor;
import com.f1j.drawing.ClientData;
import com.f1j.drawing.DrawingClient;
import com.f1j.drawing.DrawingGroupImpl;
import com.f1j.drawing.GraphicFrameImpl;
import com.f1j.drawing.Shape;
import com.f1j.drawing.ShapeImpl;
import com.f1j.impl.paint.LRect;
import com.f1j.impl.paint.Rect;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.ss.pivot.PivotRangeImpl;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.Reader;

public class DrawingImpl extends com.f1j.drawing.DrawingImpl implements DrawingConstants
{
   public DrawingImpl(DrawingClient drawingClient, DrawingGroupImpl drawingGroupImpl)
   {
      super(drawingClient, drawingGroupImpl);
   }

   public DrawingImpl(DrawingClient drawingClient, DrawingGroupImpl drawingGroupImpl, int nBaseId, Reader rdr)
   {
      super(drawingClient, drawingGroupImpl, nBaseId, rdr);
   }

   /**
    * Copy constructor used by sharedNewInstance; the copying itself is done by the base class with
    * copyInfo.
    */
   protected DrawingImpl(DrawingImpl drawingImpl, CopyInfo copyInfo)
   {
      super(drawingImpl, copyInfo);
   }
   
   /**
    * Creates a frame of the given type anchored at anchor and adds it to this drawing.
    * checkAllowNewShapes runs first, so a client that disallows new shapes fails the call before
    * anything is built. Only CHART is handled; any other type returns null.
    */
   public ShapeImpl addGraphicFrame(GraphicFrameTypes type, ClientAnchor anchor) throws AccessDeniedException
   {
      assert (SheetImpl.isSheet(getClient()));
      getClient().checkAllowNewShapes();

      switch(type)
      {
      case CHART :
      	// when you add this graphic on a sheet, set up defaults
         SheetImpl sheetImpl = SheetImpl.fromDrawingClient(getClient());
         ChartGraphicImpl chartGraphicImpl = new ChartGraphicImpl(sheetImpl);
         // Defaults are set before the frame wraps the graphic, so the chart is complete when the
         // frame is added.
         chartGraphicImpl.setDefaults();
         GraphicFrameImpl graphicFrameImpl = new GraphicFrameImpl(sheetImpl.getDrawingImpl(), anchor, chartGraphicImpl);
         addShape(graphicFrameImpl);
         return graphicFrameImpl;

      default :
         assert(false);
         return null;
      }
   }
   
   /**
    * Called when this drawing is copied; the new instance is built from this one through the copy
    * constructor.
    */
   @Override
   protected Mutable sharedNewInstance(CopyInfo copyInfo)
   {
      return new DrawingImpl(this, copyInfo);
   }

   @Override
   protected void sharedCopy(Const constPartner, CopyInfo copyInfo)
   {
      super.sharedCopy(constPartner, copyInfo);
   }

   /**
    * Supplies the sheet API, which adds the chart and form-control methods of Drawing.
    */
   @Override
   protected API createAPI()
   {
      return new API();
   }

   /**
    * Each call returns a new reader/writer helper bound to base.
    */
   public RWDrawing getRWDrawing(RWBase base)
   {
      return new RWDrawingImpl(base);
   }

   //////////////////////////////////////////////////////////////////////////////
   //  PUBLIC API
   //////////////////////////////////////////////////////////////////////////////
   public class API extends com.f1j.drawing.DrawingImpl.API implements Drawing
   {
      public FcChart addChart(ShapeAnchor shapeAnchor) throws AccessDeniedException
      {
         return (FcChart)addFormControl(FormControlTypes.eControlChart, shapeAnchor);
      }
      
      public ChartGraphic addPivotChart(PivotRange range, boolean fieldButtonsVisible, ShapeAnchor shapeAnchor) throws AccessDeniedException
      {
         // this is a two step process - first define the rectangle of the chart, then assign the range to the chart.
         // you can't do the assignment if the rectangle hasn't been created
         Shape chart = addFormControl(FormControlTypes.eControlChart, shapeAnchor);
         // The graphic exists only once the frame has been created, so the pivot range and
         // field-button setting are applied afterwards, outside the lock that addFormControl held.
         ChartGraphic graphic = (ChartGraphic)chart.getGraphic();
         ChartGraphicImpl graphicImpl = ChartGraphicImpl.fromChartGraphic(graphic);
         graphicImpl.setPivotRange(PivotRangeImpl.fromAPI(range));
         graphicImpl.setShowFieldButtons(fieldButtonsVisible);
         return graphic;
      }
      
     /**
      * Holds the drawing lock for the whole call and releases it in finally, even when
      * checkAllowNewShapes throws. The client turns the ShapeAnchor into a ClientAnchor; only the
      * chart control is built, and any other control returns null.
      */
     public Shape addFormControl(EFormControl eControl, ShapeAnchor shapeAnchor) throws AccessDeniedException
     {
        getLock();

        try {
           if (eControl == FormControlTypes.eControlChart)
           {
              ClientAnchor anchor = DrawingImpl.this.getClient().getClientAnchor(null, shapeAnchor);
              ShapeImpl shape = DrawingImpl.this.addGraphicFrame(GraphicFrameTypes.CHART, anchor);
              return shape.getAPI();
           }
           assert(false);
           return null;
         } finally {
            releaseLock();
         }
      }
   }

   private final class RWDrawingImpl extends com.f1j.drawing.DrawingImpl.RWDrawingImpl implements RWDrawing
   {  
      private RWDrawingImpl(RWBase rwBase)
      {
         super(rwBase);
      }
      
      /**
       * Anchor offsets are stored in 1/1024 of a column width and 1/256 of a row height.
       */
      @Override
      public void convertShapeOffsetsToEmus(ClientAnchorImpl clientAnchorImpl, Rect emus)
      {
         // An offset of 1024 spans one full column width and 256 one full row height; the scaled
         // size is then multiplied by 635 to give EMUs. Example: m_nC1 of 512 in a column of size
         // 64 gives 512/1024*64 = 32, and 32*635 = 20320.
         final int EXCEL_OFFSET_FACTOR_X = 1024;
         final int EXCEL_OFFSET_FACTOR_Y = 256;
         final long toEmu = 635;
         
         LRect rcSize = new LRect();
         getRCSize(clientAnchorImpl, rcSize);
         
         // Each edge uses the size of its own cell: left and right scale against the first and
         // second anchor columns, top and bottom against the first and second rows. Adding 0.5
         // before the int cast rounds positive values to the nearest whole number.
         int left = (int)((clientAnchorImpl.m_nC1 / (double)EXCEL_OFFSET_FACTOR_X * rcSize.left) * toEmu + 0.5);
         int right = (int)((clientAnchorImpl.m_nC2 / (double)EXCEL_OFFSET_FACTOR_X * rcSize.right) * toEmu + 0.5);
         int top = (int)((clientAnchorImpl.m_nR1 / (double)EXCEL_OFFSET_FACTOR_Y * rcSize.top) * toEmu + 0.5);
         int bottom = (int)((clientAnchorImpl.m_nR2 / (double)EXCEL_OFFSET_FACTOR_Y * rcSize.bottom) * toEmu + 0.5);

         emus.set(left, top, right, bottom);
      }

      @Override
      public void convertShapeOffsetsFromEmus(final ClientAnchorImpl clientAnchorImpl, final Rect emus)
      {
         final int EXCEL_OFFSET_FACTOR_X = 1024;
         final int EXCEL_OFFSET_FACTOR_Y = 256;
         final long toEmu = 635;
         
         LRect rcSize = new LRect();
         getRCSize(clientAnchorImpl, rcSize);

         // Inverse of convertShapeOffsetsToEmus: 20320 EMUs in a column of size 64 gives
         // 20320*1024/(64*635) = 512. The result is narrowed to short, so it must fit in a short
         // to keep its value.
         clientAnchorImpl.m_nC1 = (short)((emus.left * (double)EXCEL_OFFSET_FACTOR_X / (rcSize.left * toEmu)) + 0.5);
         clientAnchorImpl.m_nC2 = (short)((emus.right * (double)EXCEL_OFFSET_FACTOR_X / (rcSize.right * toEmu)) + 0.5);
         clientAnchorImpl.m_nR1 = (short)((emus.top * (double)EXCEL_OFFSET_FACTOR_Y / (rcSize.top * toEmu)) + 0.5);
         clientAnchorImpl.m_nR2 = (short)((emus.bottom * (double)EXCEL_OFFSET_FACTOR_Y / (rcSize.bottom * toEmu)) + 0.5);
      }

      /**
       * Fills rc with four separate sizes, not a rectangle: left and right hold the converted
       * widths of columns col1 and col2, top and bottom the heights of rows row1 and row2.
       */
      private void getRCSize(ClientAnchorImpl clientAnchorImpl, LRect rc)
      {
         assert (SheetImpl.isSheet(DrawingImpl.this.getClient()));
         SheetImpl sheetImpl = SheetImpl.fromDrawingClient(DrawingImpl.this.getClient());
         
         rc.left = sheetImpl.convertColWidth(sheetImpl.getColWidth(clientAnchorImpl.getCol1()), true);
         rc.right = sheetImpl.convertColWidth(sheetImpl.getColWidth(clientAnchorImpl.getCol2()), true);
         rc.top = sheetImpl.getRowHeight(clientAnchorImpl.getRow1());
         rc.bottom = sheetImpl.getRowHeight(clientAnchorImpl.getRow2());
      }

      /**
       * Gives each shape sheet-specific client data.
       */
      @Override
      protected ClientData makeClientData(ShapeImpl impl)
      {
         return new ClientDataImpl(impl);
      }
   }
}
