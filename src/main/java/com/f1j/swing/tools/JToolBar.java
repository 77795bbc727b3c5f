/*
 * Horizontal toolbar whose own visibility and whose child controls' state are pulled from a
 * CommandListener. updateUIInfo first asks the listener about the toolbar itself by m_nID. It then
 * asks about each CommandButton, CommandToggleButton, CommandComboBox and CommandButtonMenu child,
 * resetting one shared CommandUI to defaults before each call and applying only the fields that
 * differ. Separators are then shown or hidden so hidden controls do not leave back-to-back
 * separators, and any visibility change triggers redoLayout up the parent chain.
 * getPreferredButtonSize caches the largest child button size in a static field shared by every
 * toolbar, which updateUI resets.
 */
package com.f1j.swing.tools;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JRootPane;

/**
 * Command-configurable toolbar.
 */

public class JToolBar extends javax.swing.JToolBar
  {
  /**
   * Source of all UI state; when null, updateUIInfo does nothing, so the toolbar stays in its
   * initial hidden state.
   */
  private CommandListener m_listener;

  /**
   * Static, so one cached size serves every JToolBar instance; a zero width or height means it
   * still has to be computed.
   */
  private static Dimension s_preferredButtonSize = new Dimension(0,0);

  /**
   * Root pane found by checkIgnoreFocus; stays null until the toolbar is inside a root pane.
   */
  private JRootPane m_rootPane = null;

  /**
   * ID sent to the listener when it is asked about the toolbar itself rather than a child.
   */
  int		m_nID;

  /**
   * Reported by isUniformButtonSize.
   */
  private boolean m_bUseUniformButtonSize;
  
  /**
   * Constructor.
   * @param listener UI listener.
   * @param nID Unique ID.
   * @param bUniform true to use uniform button size.
   */

  public JToolBar(CommandListener listener, int nID, boolean bUniform)
    {
    m_listener = listener;
    m_nID = nID;

    m_bUseUniformButtonSize = bUniform;

    // X_AXIS places the children in a single left-to-right row.
    setLayout( new BoxLayout(this, BoxLayout.X_AXIS) );

    setRollover(true);
    setFloatable(false);

    // Initially invisible, until the command listener has a chance to
    // weigh in and say otherwise.

    setVisible(false);
    }

  /**
   * Update UI info.
   */

  public void updateUIInfo()
    {
    if ( m_listener != null )
      {
      // Set when any visibility changes; because it is read in the finally block, the layout is
      // still redone if the listener throws partway through.
      boolean bUI = false;

      try
        {
        // Runs before the listener is asked, so the root pane is made non-focusable as soon as it
        // becomes reachable.
        checkIgnoreFocus();

	// One CommandUI object is reused for the toolbar and every child, so every field is reset
	// before each listener call to keep values from leaking from the previous control.
	CommandUI ui = new CommandUI();

        ui.m_nID = m_nID;
        ui.m_strText = null;
        ui.m_chMnemonic = 0;
        ui.m_multiText = null;
        ui.m_bEnabled = true;
        // The toolbar defaults to hidden: it appears only if the listener sets m_bVisible to true.
        ui.m_bVisible = false;
        ui.m_icon = null;
        ui.m_nIndex = 0;
        ui.m_bChecked = false;
        ui.m_background = getBackground();

        m_listener.updateCommandUI(ui, this);

        if (ui.m_bVisible != isVisible())
          {
          setVisible(ui.m_bVisible);
	  bUI = true;
          }

        int iLen = getComponentCount();

        // Children are visited from the last index to the first; each is handled on its own, so
        // the order does not change the result.
        while ( iLen-- > 0 )
          {
          Component comp = getComponent(iLen);

          if ( comp instanceof CommandButton )
            {
            CommandButton button = (CommandButton)comp;

            ui.m_nID = button.m_nID;
            ui.m_strText = null;
            ui.m_chMnemonic = 0;
            ui.m_multiText = null;
            // Children default to disabled and visible, so a listener that ignores an ID leaves
            // that control greyed out but shown.
            ui.m_bEnabled = false;
            ui.m_bVisible = true;
            ui.m_icon = button.getIcon();
            ui.m_nIndex = 0;
            ui.m_bChecked = false;
            ui.m_background = button.getBackground();

            m_listener.updateCommandUI(ui, button);

            // Properties are set only when they differ, which avoids needless property changes and
            // repaints.
            if ( ui.m_bEnabled != button.isEnabled() )
              button.setEnabled(ui.m_bEnabled);

            if ( ui.m_bVisible != button.isVisible() )
              {
              bUI = true;
              button.setVisible(ui.m_bVisible);
              }

            // Icons are compared by reference, so an equal but distinct icon object is still set.
            if ( ui.m_icon != button.getIcon() )
              button.setIcon(ui.m_icon);
            }
          else
          if ( comp instanceof CommandToggleButton )
            {
            CommandToggleButton button = (CommandToggleButton)comp;

            ui.m_nID = button.m_nID;
            ui.m_strText = null;
            ui.m_chMnemonic = 0;
            ui.m_multiText = null;
            ui.m_bEnabled = false;
            ui.m_bVisible = true;
            ui.m_icon = button.getIcon();
            ui.m_nIndex = 0;
            ui.m_bChecked = false;
            ui.m_background = button.getBackground();

            m_listener.updateCommandUI(ui, button);

            if ( ui.m_bEnabled != button.isEnabled() )
              button.setEnabled(ui.m_bEnabled);

            if ( ui.m_bVisible != button.isVisible() )
              {
              button.setVisible(ui.m_bVisible);
              bUI = true;
              }

            if ( ui.m_icon != button.getIcon() )
              button.setIcon(ui.m_icon);

            if ( ui.m_bChecked != button.isSelected() )
              button.setSelected(ui.m_bChecked);
            }
          else
          if ( comp instanceof CommandComboBox )
            {
            CommandComboBox comboBox = (CommandComboBox)comp;

            ui.m_nID = comboBox.m_nID;

            Object obj = comboBox.getSelectedItem();

            // A selected item that is not a String is passed as null text.
            ui.m_strText = ( obj instanceof String )? (String)obj : null;
            ui.m_chMnemonic = 0;
            ui.m_multiText = null;
            ui.m_bEnabled = false;
            ui.m_bVisible = true;
            ui.m_icon = null;
            ui.m_nIndex = comboBox.getSelectedIndex();
            ui.m_bChecked = false;

            m_listener.updateCommandUI(ui, comboBox);

            if ( ui.m_bEnabled != comboBox.isEnabled() )
              comboBox.setEnabled(ui.m_bEnabled);

            if ( ui.m_bVisible != comboBox.isVisible() )
              {
              comboBox.setVisible(ui.m_bVisible);
              bUI = true;
              }

            // An index of -2 means the selection is given by text.
            if ( ui.m_nIndex == -2 )
              {
              // With index -2 the listener must supply a non-null m_strText, since equals is
              // called on it.
              if ( !ui.m_strText.equals(comboBox.getSelectedItem()) )
                comboBox.setSelectedItemWithoutEvent(ui.m_strText);
              }
            else if ( ui.m_nIndex != comboBox.getSelectedIndex() )
              comboBox.setSelectedIndexWithoutEvent(ui.m_nIndex);
            }
          else
          if ( comp instanceof CommandButtonMenu )
            {
            // For button menus only the enabled and visible states are synchronised; no icon or
            // checked state is applied.
            CommandButtonMenu buttonMenu = (CommandButtonMenu)comp;

            ui.m_nID = buttonMenu.m_nID;
            ui.m_strText = null;
            ui.m_chMnemonic = 0;
            ui.m_multiText = null;
            ui.m_bEnabled = false;
            ui.m_bVisible = true;
            ui.m_icon = null;
            ui.m_nIndex = 0;
            ui.m_bChecked = false;

            m_listener.updateCommandUI(ui, buttonMenu);

            if ( ui.m_bEnabled != buttonMenu.isEnabled() )
              buttonMenu.setEnabled(ui.m_bEnabled);

            if ( ui.m_bVisible != buttonMenu.isVisible() )
              {
              buttonMenu.setVisible(ui.m_bVisible);
              bUI = true;
              }
            }
          }

        // This takes care of separator placement necessary
        // for optional UI.
        
        boolean bSeparator = false;

        // bSeparator stays true after a separator until a visible non-separator follows, and any
        // separator met in that state is hidden. For example, in [A, Sep1, B hidden, Sep2, C],
        // Sep1 is shown, B keeps the flag set so Sep2 is hidden, and C clears the flag.
        for (int iIndex=0; iIndex<getComponentCount(); iIndex++)
          {
          Component comp = getComponent(iIndex);
          
          if (comp instanceof Separator)
            {
            comp.setVisible(!bSeparator);
            bSeparator = true;
            }
          else
            {
            if (bSeparator && comp.isVisible()) bSeparator = false;
            }
          }
        }
      finally
        {
        // Only visibility changes need a relayout; enabled, icon and selection changes do not
        // alter sizes here.
        if (bUI)
          redoLayout();
        }
      }
    }

  /**
   * Invalidates and lays out each ancestor in turn. At a FloatingToolbarWindow it resizes that
   * window to its preferred size and stops, so containers above it are untouched; otherwise it
   * climbs to the top-level container.
   */
  void redoLayout()
    {
    // Invalidate and lay out each container up the parent chain.

    Component comp = this;


    while (comp!=null)
      {
      comp.invalidate();
      comp.doLayout();

      // A floating menu should be preferred size after a change.

      if (comp instanceof FloatingToolbarWindow)
        {
        comp.setSize( comp.getPreferredSize() );
        comp.doLayout();
        break;
        }
      
      comp = comp.getParent();
      }
    }

  boolean isUniformButtonSize()
    {
    return m_bUseUniformButtonSize;
    }
    
  /**
   * Computes only while the cached width or height is zero, taking the largest width and the
   * largest height separately over AbstractCommandButton children other than compExclude. For
   * example, children of 24x22 and 30x20 give 30x22. The shared Dimension itself is returned, and
   * once both values are non-zero every toolbar gets that value without scanning its children. If
   * no child yields a size, it stays zero and is recomputed on the next call.
   */
  Dimension getPreferredButtonSize(Component compExclude)
    {
    if (s_preferredButtonSize.height == 0 ||
        s_preferredButtonSize.width == 0)
      {
      for (int i = getComponentCount();i-- > 0;)
        {
        Component comp = getComponent(i);
        
        if (comp!=compExclude)
          {
          Dimension dim = null;
          
          if (comp instanceof AbstractCommandButton)
            dim = ((AbstractCommandButton)comp).getSuperPreferredSize();
  
          if (dim!=null)
            {
            if (dim.width>s_preferredButtonSize.width)
              s_preferredButtonSize.width = dim.width;
        
            if (dim.height>s_preferredButtonSize.height)
              s_preferredButtonSize.height = dim.height;
            }
          }
        }
      }
      
    return s_preferredButtonSize;
    }
    
  public void updateUI()
    {
    // A look-and-feel change can alter button sizes, so the cache is zeroed below to force
    // getPreferredButtonSize to recompute.
    super.updateUI();

    if (s_preferredButtonSize != null)
      s_preferredButtonSize.width = s_preferredButtonSize.height = 0;
    }

  /**
   * Looks up the root pane only until the first non-null result; before the toolbar is attached,
   * getRootPane returns null and the lookup is retried on later updates.
   */
  private void checkIgnoreFocus()
    {
    if (m_rootPane==null)
      {
      m_rootPane = getRootPane();

      if (m_rootPane!=null)
        {
        m_rootPane.setFocusable(false);
        }
      }
    }
      
  /**
   * Applies to buttons, toggle buttons and combo boxes; button menus are not included.
   */
  public void setToolTipAbove(boolean bAbove)
    {
      for (int iIndex=0; iIndex < getComponentCount(); iIndex++)
        {
        Component comp = getComponent(iIndex);
        
        if (comp instanceof CommandButton)
          ((CommandButton)comp).setToolTipAbove(bAbove);
        else if (comp instanceof CommandToggleButton)
          ((CommandToggleButton)comp).setToolTipAbove(bAbove);
        else if (comp instanceof CommandComboBox)
          ((CommandComboBox)comp).setToolTipAbove(bAbove);
        }
    }
    
  /**
   * Returns the first child in index order with a matching ID, or null if none matches.
   */
  public Component getComponentById(int comandID)
    {
    for (int iIndex=0; iIndex<getComponentCount(); iIndex++)
      {
      Component comp = getComponent(iIndex);

      // && binds tighter than ||, so each type check is paired only with its own ID comparison.
      if ( (comp instanceof CommandButton) &&
           (comandID == ((CommandButton)comp).m_nID) ||
           (comp instanceof CommandToggleButton) &&
           (comandID == ((CommandToggleButton)comp).m_nID) ||
           (comp instanceof CommandComboBox) &&
           (comandID == ((CommandComboBox)comp).m_nID) ||
           (comp instanceof CommandButtonMenu) &&
           (comandID == ((CommandButtonMenu)comp).m_nID) )
        {
        return comp;
        }
      }

    return null;
    }
  }
