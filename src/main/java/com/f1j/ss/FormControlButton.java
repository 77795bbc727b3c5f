package com.f1j.ss;

import com.f1j.drawing.ClientAnchor;
import com.f1j.drawing.FormControl;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.mvc.ModelPvt;
import com.f1j.ss.mvc.Adapter;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/**
 * A button form control. Text and font changes travel from model events to view flags, and
 * layoutView applies them.
 */
public class FormControlButton extends FormControlImpl {

  // ******************** From Model *************
  protected static interface ModelListener extends FormControlImpl.ModelListener {

    //
    // Methods
    //
    public void onTextChanged();

    public void onFontChanged();
  }

  /**
   * Copy constructor.
   * @param src The button to copy
   * @param ci copy information
   */
  protected FormControlButton(FormControlButton src, CopyInfo ci) {
    super(src, ci);
  }

  /**
   * Creates and initializes a new button form control
   * bound to sheet, and about which client must specify the anchor
   *
   * @param impl: Sheet on which to place button,
   * @param anchor: anchor by which caller positions it in terms
   *    of sheet cells
   */
  public FormControlButton(SheetImpl impl, ClientAnchor anchor) {
    this(impl, anchor, false);
  }

  /**
   * Creates and initializes a new button form control
   * bound to sheet, and about which client may specify the anchor

   * @param impl: Sheet on which to place button,
   * @param anchor: anchor by which caller positions it in terms
   *    of sheet cells
   * @param isPrivate: private flag passed to the base control
   */
  public FormControlButton(SheetImpl impl, ClientAnchor anchor,
                           boolean isPrivate) {
    this(impl, impl.getDrawingImpl(), anchor, isPrivate);
  }

  /**
   * Creates and initializes a new button drawing control
   * bound to drawing and positioned by anchor.
   *
   * @param impl  sheet on which to place control,
   * @param drawing containing drawing,
   * @param anchor  anchor by which caller positions the container
   * @param isPrivate  private flag passed to the base control
   */
  FormControlButton(SheetImpl impl, com.f1j.drawing.DrawingImpl drawing,
                    ClientAnchor anchor, boolean isPrivate) {
    super(impl, drawing, anchor, (short) 7, isPrivate);
  }

  /**
   * Creates and initializes button drawing control
   * from client data, and with sheet to be its parent
   *
   * @param impl Sheet on which place control
   * @param ct FormControl Stub from which to create control
   *
   */
  FormControlButton(SheetImpl impl, FormControl.Stub ct) {
    // Uses the same type code, 7, as the other constructor.
    super(impl, ct, (short) 7);
  }

  // ******************** Implementation ********************
  protected Mutable sharedNewInstance(CopyInfo ci) {
    return new FormControlButton(this, ci);
  }

  protected ModelPvt createModel() {
    FormControlButton.Model model = new FormControlButton.Model();
    // A new button's text starts as the control's name.
    model.setText(getName());
    m_ct.getMFText().setHorizontalAlignment(2);
    m_ct.getMFText().setVerticalAlignment(1);
    putBool((short) 956, true);
    return model;
  }

  /**
   * Return default name to be assigned at creation time
   * @return the default name
   * @param num A number to associate with button name
   */
  public String getDefaultName(int num) {
    // num is passed as the only argument of the formatted resource string.
    return com.f1j.ss.pvt.Resources.getResources(getGroup()).formatString(
        1073741828,
        Integer.toString(num));
  }

  public boolean isAllowText() {
    return true;
  }

  public void onTextChanged() {
    ( (Model) getModel()).fireTextChangedEvent();
  }

  public void onFontChanged() {
    ( (Model) getModel()).fireFontChangedEvent();
  }

  // ******************** From Model *************
  private class Model
      extends FormControlImpl.Model {

    private Model() {
      super(FormControlButton.this);
    }

    /**
     * Copy Constructor.
     * @param src
     * @param ci copy information
     */
    protected Model(Model src, CopyInfo ci) {
      super(src, ci);
    }

    protected Mutable sharedNewInstance(CopyInfo ci) {
      // The copied model must be an inner instance of the destination button. Otherwise it would
      // read and write the source button.
      FormControlButton dst = (FormControlButton) FormControlButton.this.getDstCopy(ci);
      return dst.new Model(this, ci);
    }

    protected void sharedCopy(Const src, CopyInfo ci) {
      FormControlButton.Model sOrg = (FormControlButton.Model) src;
      super.sharedCopy(src, ci);
    }

    public void setText(String val) {
      // The model lock is held while the control changes and listeners are notified. It is
      // released even if setText throws.
      getLock();
      try {
        FormControlButton.this.setText(val);
        fireTextChangedEvent();
      }
      finally {
        releaseLock();
      }
    }

    public String getText() {
      return FormControlButton.this.getText();
    }

    /**
     * Returns null when the button has no client textbox. The view then keeps its current font.
     */
    public Font getFont() {
      if (FormControlButton.this.hasClientTextbox()) {
        return FormControlButton.this.m_ct.getMFText().getFont(0);
      }
      else {
        return null;
      }
    }

    private void fireTextChangedEvent() {
      notifyModelListeners(ts_textChangedEvent);
    }

    /**
     * Each event object is built once per model and reused on every fire.
     */
    private final ModelChangedEvent ts_textChangedEvent = new ModelChangedEvent() {
      // Every registered listener must implement FormControlButton.ModelListener; any other
      // listener throws ClassCastException here.
      protected void notify(FormControlImpl.ModelListener l) {
        ( (FormControlButton.ModelListener) l).onTextChanged();
      }
    };

    private void fireFontChangedEvent() {
      notifyModelListeners(ts_fontChangedEvent);
    }

    private final ModelChangedEvent ts_fontChangedEvent = new ModelChangedEvent() {
      protected void notify(FormControlImpl.ModelListener l) {
        ( (FormControlButton.ModelListener) l).onFontChanged();
      }
    };

  }

  // ******************** From View *************
  protected static class View
      extends FormControlImpl.View
      implements FormControlButton.ModelListener {

    public View(FormControlView fcv) {
      super(fcv);
    }

    protected FormControlImpl.Controller createController() {
      return new FormControlImpl.Controller(this);
    }

    protected com.f1j.ui.drawing.FormControl createFormControlComponent(
        FormControlView fcv) {
      // The button is kept so that later text and font updates can reach it.
      m_button = ( (Adapter) fcv.m_adapter.getClient()).
          createFormControlButton();
      return m_button;
    }

    //
    // Private Methods
    //
    private FormControlButton.Model getFormControlButtonModel() {
      return (FormControlButton.Model) getModel();
    }

    public void onTextChanged() {
      // This only records the change. layoutView applies it.
      m_modifiedFlags |= MODIFY_TEXT;
    }

    public void onFontChanged() {
      m_modifiedFlags |= MODIFY_FONT;
    }

    private void updateText() {
      m_button.setText(getFormControlButtonModel().getText());
    }

    private void updateFont() {
      Font font = getFormControlButtonModel().getFont();
      if (font != null) {
        m_button.setFont(font,
                         getPaletteSource(),
                         getFormControlButtonModel().getFormControl().m_dg.
                         getClient());
      }
    }

    void onViewScaleChanged() {
      m_modifiedFlags |= MODIFY_VIEW_SCALE;
    }

    /**
     * A font change or a scale change rebuilds the font. The flags are cleared only after the
     * updates run.
     */
    public void layoutView() {
      super.layoutView();
      if (m_modifiedFlags != MODIFY_NONE) {
        if ( (m_modifiedFlags & MODIFY_FONT) != 0 ||
            (m_modifiedFlags & MODIFY_VIEW_SCALE) != 0) {
          updateFont();
        }
        if ( (m_modifiedFlags & MODIFY_TEXT) != 0) {
          updateText();
        }
        m_modifiedFlags = MODIFY_NONE;
      }
    }

    private static final int MODIFY_NONE = 0;
    private static final int MODIFY_ALL = -1;
    private static final int MODIFY_TEXT = 1;
    private static final int MODIFY_FONT = 2;
    private static final int MODIFY_VIEW_SCALE = 4;

    private com.f1j.ui.drawing.FormControlButton m_button;
    /**
     * Starts with all bits set, so the first layout applies both font and text.
     */
    private int m_modifiedFlags = MODIFY_ALL;

  }

}
