package com.f1j.ss.hyperlink;

import com.f1j.ss.Controller;
import com.f1j.ss.SelectMouser;
import com.f1j.ss.View;

/**
 * Handles mouse events that are related to hyperlinks.
 * 
 * @see com.f1j.ss.SelectMouser
 */
public class HyperlinkMouser extends SelectMouser
{

  /**
   * The mouse button is pressed if this <code>HyperlinkMouser</code> is active.
   * An action performs if a hyperlink is underneath the current mouse position.
   *
   * @return <code>true</code> if the event is consumed, <code>false</code> otherwise.
   */
  public boolean down()
  {
    // The superclass handling always runs first. Its result is replaced only when a hyperlink is
    // actually followed.
    boolean result = super.down();
    // Button 3, modifier keys and popup-trigger presses never follow a link. They keep the result
    // from the superclass.
    if( getButton() != 3 ) {
      if( !isControlDown() && !isShiftDown() ) {
        if( !((View)getView()).getAdapter().isPopupTrigger() ) {
          View view = (View)getView();
          if( view.isHyperlink(this.getX(), this.getY()) ) {
            view.followHyperlink();
            result = true;
          }
        }
      }
    }
    return result;
  }


  /**
   * The mouse is moved if this <code>HyperlinkMouser</code> is active.
   *
   * @return <code>true</code> if the movement is consumed, <code>false</code> otherwise.
   */
  public boolean move()
  {
    // Report that the event is consumed
    return true;
  }
  
  /**
   * Return whether a hyperlink is underneath the current mouse position.
   * <p>
   * The cursor changes to its hyperlink image.
   *
   * @return <code>true</code> if a hyperlink is underneath the current mouse position.
   * @see #getToolTipText()
   */
  public boolean hit()
  {
    View view = (View)getView();
    boolean result = super.hit();
    if( result ) {
      // A hyperlink is tested only where the superclass already reports a hit.
      result = view.isHyperlink(this.getX(), this.getY());
    }
    // The cursor is set whether or not a hyperlink was found. It is the same code 12 that the
    // constructor passes as the default cursor.
    setCursor((short)12);
    return result;
  }


  /**
   * <p>
   * Hovering above a hyperlink returns the tool tip text of the hyperlink.
   * 
   * @return The tool tip text of the hyperlink that is underneath the current mouse position.
   */
  public String getToolTipText()
  {
    return ((View)getView()).getHyperlinkToolTipText();
  }


  /**
   * Constructs a new <code>HyperlinkMouser</code>.
   *
   * @param controller controller.
   */
  public HyperlinkMouser(Controller controller)
  {
    super(controller, (short)12, false);
  }
}
