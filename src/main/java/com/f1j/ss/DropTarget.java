package com.f1j.ss;

/**
 * Sheet drop target that keeps the spreadsheet controller alongside the generic one, for its
 * helper and for view and book lookups.
 */
public class DropTarget extends com.f1j.mvc.DropTarget<com.f1j.impl.drawing.paint.DC>
{
   protected Controller m_ssController;
   protected MouserHelper m_helper;

   protected DropTarget(Controller ssController, short layer)
   {
      this(ssController, ssController, layer);
   }
   
   protected DropTarget(com.f1j.mvc.Controller controller, Controller ssController, short layer)
   {
      super(controller, layer);
      // Must be assigned before createHelper, because the default helper takes the controller.
      m_ssController = ssController;
      createHelper();
   }
   
   /**
    * Override to specify a different helper. Note that this is called in the
    * constructor, so your override cannot initialize anything.
    */
   protected void createHelper()
   {
      m_helper = new MouserHelper(this, m_ssController);
   }
   
   public View getSSView()
   {
      // The cast assumes this controller's view is a spreadsheet View.
      return (View)m_ssController.getView();
   }
   
   public Book getBook()
   {
      return getSSView().getBook();
   }
}
