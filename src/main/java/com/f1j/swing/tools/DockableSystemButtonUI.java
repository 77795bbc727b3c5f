/*
 * A basic button look whose pressed state is shown by swapping a raised bevel border for a lowered
 * one, rather than by painting a pressed fill. A custom listener tracks a press that began on the
 * button: the press lowers the border, leaving raises it, re-entering lowers it again, and release
 * restores it.
 */
package com.f1j.swing.tools;

import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicButtonListener;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A button UI with a raised bevel border that is lowered while the button is pressed.
 */
public class DockableSystemButtonUI extends BasicButtonUI {

  Border m_upBorder;
  Border m_downBorder;

  public DockableSystemButtonUI() {
    m_upBorder = new BevelBorder(BevelBorder.RAISED);
    m_downBorder = new BevelBorder(BevelBorder.LOWERED);
  }

  @Override
  protected void installDefaults(AbstractButton b) {
    super.installDefaults(b);
    // With an offset of 1, setTextShiftOffset in paintButtonPressed nudges the text and icon by
    // one pixel while pressed.
    defaultTextShiftOffset = 1;
    b.setBorder(m_upBorder);
  }

  @Override
  protected BasicButtonListener createButtonListener(AbstractButton b) {
    return new Listener(b);
  }

  @Override
  protected void paintButtonPressed(Graphics g, AbstractButton b) {
    setTextShiftOffset();
  }

  private class Listener extends BasicButtonListener {

    private void raise() {
      m_b.setBorder(m_upBorder);
    }

    private void lower() {
      m_b.setBorder(m_downBorder);
    }

    Listener(AbstractButton b) {
      super(b);
      m_b = b;
    }

    @Override
    public void mousePressed(MouseEvent e) {
      super.mousePressed(e);
      // Checking after super handles the press means a press the model does not register leaves
      // the border raised.
      if (!m_bDown && m_b.getModel().isPressed()) {
        lower();
        m_bDown = true;
      }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      super.mouseReleased(e);
      if (m_bDown) {
        raise();
        m_bDown = false;
      }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
      super.mouseEntered(e);
      if (m_bDown) {
        lower();
      }
    }

    @Override
    public void mouseExited(MouseEvent e) {
      super.mouseExited(e);
      if (m_bDown) {
        raise();
      }
    }
    /**
     * This stays true from press to release, even while the pointer is outside the button, so
     * re-entering can lower the border again.
     */
    boolean m_bDown = false;
    AbstractButton m_b;
  }
}
