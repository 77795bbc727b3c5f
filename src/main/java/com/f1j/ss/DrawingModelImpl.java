package com.f1j.ss;

import com.f1j.drawing.ClientAnchor;
import com.f1j.drawing.ClientView;
import com.f1j.drawing.Shape;
import com.f1j.drawing.ShapeImpl;
import com.f1j.drawing.ShapeRange;
import com.f1j.drawing.ShapeRangeImpl;
import com.f1j.mvc.ClipboardAdapter;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.ss.pivot.PivotRangeImpl;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.F1Exception;

/**
 * Works on the view's active drawing, so the target sheet follows whichever drawing client is
 * active.
 */
public class DrawingModelImpl extends com.f1j.drawing.DrawingModelImpl
{
   /**
    * Stays null until createAPI runs.
    */
   private API m_API;

   /**
    * The drawing view of the client view, taken when the model is made, as its controller is.
    */
   public final com.f1j.drawing.View m_view;

   public DrawingModelImpl(ClientView clientView)
   {
      super(clientView);
      m_view = clientView.getDrawingView();
   }

   /**
    * Tells whether shapes can be pasted into the model's view; false while there is no model.
    * The shapes cut or copied are kept by the drawing model, not on the platform's clipboard.
    */
   public static boolean canEditPaste(com.f1j.drawing.DrawingModelImpl model, ClipboardAdapter clipboard)
   {
      return model != null && model.canEditPaste();
   }

   public static boolean isValidClipboardForEditPaste(com.f1j.drawing.DrawingModelImpl model, ClipboardAdapter clipboard)
   {
      return canEditPaste(model, clipboard);
   }

   /**
    * Returns the API object that answers to obj, such as the chart model of a chart view's
    * controller, from the shape views of the view's visible panes; null where none answers.
    */
   public Object getAPIObject(Object obj)
   {
      // the four panes of a split view
      for (int nPane = 0; nPane < 4; nPane++)
      {
         if (!m_view.isVisiblePane(nPane))
            continue;
         Object apiObject = m_view.getPainter(nPane, 0).getAPIObject(obj);
         if (apiObject != null)
            return apiObject;
      }
      return null;
   }

   /**
    * The permission check comes before the factory is built, so a refused call never creates a
    * shape.
    */
   public ShapeImpl addFormControl(short type, ClientAnchor anchor) throws AccessDeniedException
   {
      m_clientView.getActiveDrawingClient().checkAllowNewShapes();
      
      FormControlFactoryImpl factory
         = new FormControlFactoryImpl(View.fromClientView(m_clientView), type);

      return m_clientView.getActiveDrawing().addFormControl(factory, anchor);
   }
   
   public ShapeImpl addGraphicFrame(GraphicFrameTypes type, ClientAnchor anchor) throws AccessDeniedException
   {
      m_clientView.getActiveDrawingClient().checkAllowNewShapes();
      
      GraphicFrameFactoryImpl factory
         = new GraphicFrameFactoryImpl(View.fromClientView(m_clientView), type);

      return m_clientView.getActiveDrawing().addGraphicFrame(factory, anchor);
   } 
   
   @Override
   public void createAPI()
   {
      m_API = new API();
   }

   /**
    * Puts the controller into interactive drawing of the control instead of placing it at a fixed
    * anchor.
    */
   public void drawFormControl(short type) throws AccessDeniedException
   {
	   m_clientView.getActiveDrawingClient().checkAllowNewShapes();
      m_dgController.drawFormControl(new FormControlFactoryImpl(View.fromClientView(m_clientView), type));
   }

   @Override
   public com.f1j.drawing.DrawingModel getAPI()
   {
      return m_API;
   }
   
   /**
    * Returns -1 unless the controller is in mode 2. The cast relies on that mode's factory being
    * the FormControlFactoryImpl set by drawFormControl.
    */
   public short getDrawingModeFormControl()
   {
      // drawing mode 2 draws a form control
      if (m_dgController.getDrawingModeType() != 2)
         return -1;
      return ((FormControlFactoryImpl)m_dgController.getDrawingModeFormControlFactory()).m_eControl;
   }
   
   //////////////////////////////////////////////////////////////////////////////
   //  PUBLIC API
   //////////////////////////////////////////////////////////////////////////////
   public class API extends com.f1j.drawing.DrawingModelImpl.API implements DrawingModel
   {
      @Override
      public DrawingModelImpl getDrawingModelImpl()
      {
         return DrawingModelImpl.this;
      }

      public ShapeRange getAllShapes()
      {
         getLock();
         try
         {
            com.f1j.drawing.DrawingImpl drawing = m_clientView.getActiveDrawing();
            ShapeRangeImpl shapes = new ShapeRangeImpl(drawing);
            for (int i = 0; i < drawing.getShapeCount(); i++)
               shapes.add(drawing.getShapeImpl(i));
            return shapes.getAPI();
         }
         finally
         {
            releaseLock();
         }
      }

      public FcChart addChart(ShapeAnchor shapeAnchor) throws AccessDeniedException
      {
         return (FcChart)addFormControl(FormControlTypes.eControlChart, shapeAnchor);
      }
      
      public ChartGraphic addPivotChart(PivotRange range, boolean fieldButtonsVisible, ShapeAnchor shapeAnchor) throws AccessDeniedException
      {
         // this is a two step process - first define the rectangle of the chart, then assign the range to the chart.
         // you can't do the assignment if the rectangle hasn't been created
         Shape chart = addFormControl(FormControlTypes.eControlChart, shapeAnchor);
         ChartGraphic graphic = (ChartGraphic)chart.getGraphic();
         ChartGraphicImpl graphicImpl = ChartGraphicImpl.fromChartGraphic(graphic);
         graphicImpl.setPivotRange(PivotRangeImpl.fromAPI(range));
         graphicImpl.setShowFieldButtons(fieldButtonsVisible);
         return graphic;
      }
      
      public Shape addFormControl(EFormControl eControl, ShapeAnchor shapeAnchor) throws AccessDeniedException
      {
        getLock();

        try {
           // The anchor is resolved once, before branching, so charts and other controls use the
           // same placement; the null first argument matches the sheet drawing's own call.
           ClientAnchor anchor = DrawingModelImpl.this.m_clientView.getActiveDrawing().getClient().getClientAnchor(null, shapeAnchor);
           if (eControl  == FormControlTypes.eControlChart)
           {
              ShapeImpl shape = DrawingModelImpl.this.addGraphicFrame(GraphicFrameTypes.CHART, anchor);
              return shape.getAPI();
           }
           else
           {
              // The enum value is narrowed to the short code the implementation takes.
              ShapeImpl shape = DrawingModelImpl.this.addFormControl(eControl.getValue(), anchor);
              return shape.getAPI();
           }
         } finally {
            releaseLock();
         }
      }
      
      public ShapeAnchor createShapeAnchor(double left, double top, double right, double bottom)
      {
         getLock();

         try {
            ShapeAnchorImpl anchor = new ShapeAnchorImpl();
            // Coordinates are stored as given, with no ordering or range check.
            anchor.set(left, top, right, bottom);
            return anchor;
         } finally {
            releaseLock();
         }
      }
      
      public void drawFormControl(EFormControl type) throws AccessDeniedException
      {
         getLock();

         try {
            DrawingModelImpl.this.drawFormControl(type.getValue());
         } finally {
            releaseLock();
         }
      }
      
      public EFormControl getDrawingModeFormControl() throws F1Exception
      {
         getLock();

         try {
            return Helpers.getEFormControl(DrawingModelImpl.this.getDrawingModeFormControl());
         } finally {
            releaseLock();
         }
      }
   }
}
