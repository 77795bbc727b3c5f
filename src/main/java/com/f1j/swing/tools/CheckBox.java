/*
 * A check box with an optional third, undefined state. A TristateButtonModel wraps the model
 * JCheckBox created and encodes undefined as armed and pressed but not selected. Mouse presses and
 * the "pressed" key action both go to performAction, which advances the state one step and fires
 * change and action events. Callers read and set the state through getState and setState using the
 * eUnchecked, eChecked and eUndefined values.
 */
package com.f1j.swing.tools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ActionMapUIResource;

public class CheckBox extends JCheckBox {
   public static final int eUnchecked = 0;
   public static final int eChecked = 1;
   public static final int eUndefined = 2;
   private final TristateButtonModel m_model;
   /**
    * When false, nextState never enters the undefined state.
    */
   private boolean m_is3StateBox;

   public CheckBox(String text, Icon icon, boolean selected) {
      super(text, icon);
      // Registered through super because this class's addMouseListener discards listeners; the
      // state changes on press, not on click.
      super.addMouseListener(new MouseAdapter() {
         public void mousePressed(MouseEvent e) {
            CheckBox.this.performAction();
         }
      });
      // Replacing the UI action map sends the "pressed" key action to performAction and removes
      // "released", so only the press changes state.
      ActionMap map = new ActionMapUIResource();
      map.put("pressed", new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            CheckBox.this.performAction();
         }
      });
      map.put("released", null);
      SwingUtilities.replaceUIActionMap(this, map);
      // Wraps the model JCheckBox created, so its listeners, group and mnemonic handling are kept.
      this.m_model = new TristateButtonModel(this.getModel());
      this.setModel(this.m_model);
      this.setState(selected ? 1 : 0);
   }

   /**
    * Disabled boxes ignore input. Otherwise focus moves to the box, the state advances one step,
    * and a change event and an ACTION_PERFORMED event carrying the action command are fired.
    */
   private void performAction() {
      if (this.isEnabled()) {
         this.grabFocus();
         this.m_model.nextState();
         this.fireStateChanged();
         this.fireActionPerformed(new ActionEvent(this, 1001, this.getActionCommand()));
      }

   }

   public CheckBox(String text, boolean selected) {
      this(text, (Icon)null, selected);
   }

   public CheckBox(String text) {
      this(text, false);
   }

   public CheckBox() {
      this((String)null);
   }

   // mouse handling is done by the listener installed in the constructor only
   public void addMouseListener(MouseListener l) {
   }

   public void setState(int nState) {
      this.m_model.setState(nState);
   }

   /**
    * Turning three-state off folds an undefined box to unchecked.
    */
   public void set3State(boolean is3State) {
      this.m_is3StateBox = is3State;
      if (!this.m_is3StateBox && this.m_model.getState() == 2) {
         this.m_model.setState(0);
      }

   }

   /**
    * A two-state box always counts as defined.
    */
   public boolean isDefined() {
      return !this.m_is3StateBox || this.m_model.getState() != 2;
   }

   /**
    * The undefined state is stored as not selected, so it reads false here.
    */
   public boolean isSelected() {
      return this.m_model.isSelected();
   }

   public int getState() {
      return this.m_model.getState();
   }

   public void setSelected(boolean selected) {
      this.setState(selected ? 1 : 0);
   }

   /**
    * Delegates every ButtonModel call to the base model, except setArmed, which it ignores, and
    * setEnabled, which also syncs focusability.
    */
   private class TristateButtonModel implements ButtonModel {
      private final ButtonModel m_baseModel;
      private boolean m_undefined;

      private TristateButtonModel(ButtonModel baseModel) {
         this.m_baseModel = baseModel;
      }

      // the undefined state is shown as armed and pressed but not selected
      private void setState(int state) {
         // Any value other than 0 or 1 is treated as undefined; 5, for example, acts like 2.
         this.m_undefined = state != 0 && state != 1;
         switch(state) {
         case 0:
            this.m_baseModel.setArmed(false);
            this.setPressed(false);
            this.setSelected(false);
            break;
         case 1:
            this.m_baseModel.setArmed(false);
            this.setPressed(false);
            this.setSelected(true);
            break;
         default:
            // Armed is set on the base model directly, because this wrapper's setArmed does
            // nothing.
            this.m_baseModel.setArmed(true);
            this.setPressed(true);
            this.setSelected(false);
         }

      }

      private int getState() {
         // Selected and not undefined gives checked (1). Undefined and not selected gives undefined (2).
         // Every other combination reads as unchecked (0).
         return this.isSelected() && !this.m_undefined ? 1 : (!this.isSelected() && this.m_undefined ? 2 : 0);
      }

      /**
       * Unchecked goes to checked, or to undefined on a three-state box; undefined goes to
       * checked, and checked to unchecked. A three-state box therefore cycles 0, 2, 1, 0.
       */
      private void nextState() {
         switch(this.getState()) {
         case 0:
            this.setState(CheckBox.this.m_is3StateBox ? 2 : 1);
            break;
         case 1:
            this.setState(0);
            break;
         default:
            this.setState(1);
         }

      }

      /**
       * Ignored so that arming from the UI leaves alone the armed flag setState uses for the
       * undefined state.
       */
      public void setArmed(boolean b) {
      }

      /**
       * Focusability follows enabled. On enable the armed, pressed and selected flags are
       * rewritten from the current state.
       */
      public void setEnabled(boolean b) {
         CheckBox.this.setFocusable(b);
         this.m_baseModel.setEnabled(b);
         if (b) {
            this.setState(this.getState());
         }
      }

      public boolean isArmed() {
         return this.m_baseModel.isArmed();
      }

      public boolean isSelected() {
         return this.m_baseModel.isSelected();
      }

      public boolean isEnabled() {
         return this.m_baseModel.isEnabled();
      }

      public boolean isPressed() {
         return this.m_baseModel.isPressed();
      }

      public boolean isRollover() {
         return this.m_baseModel.isRollover();
      }

      public void setSelected(boolean b) {
         this.m_baseModel.setSelected(b);
      }

      public void setPressed(boolean b) {
         this.m_baseModel.setPressed(b);
      }

      public void setRollover(boolean b) {
         this.m_baseModel.setRollover(b);
      }

      public void setMnemonic(int key) {
         this.m_baseModel.setMnemonic(key);
      }

      public int getMnemonic() {
         return this.m_baseModel.getMnemonic();
      }

      public void setActionCommand(String s) {
         this.m_baseModel.setActionCommand(s);
      }

      public String getActionCommand() {
         return this.m_baseModel.getActionCommand();
      }

      public void setGroup(ButtonGroup group) {
         this.m_baseModel.setGroup(group);
      }

      public void addActionListener(ActionListener l) {
         this.m_baseModel.addActionListener(l);
      }

      public void removeActionListener(ActionListener l) {
         this.m_baseModel.removeActionListener(l);
      }

      public void addItemListener(ItemListener l) {
         this.m_baseModel.addItemListener(l);
      }

      public void removeItemListener(ItemListener l) {
         this.m_baseModel.removeItemListener(l);
      }

      public void addChangeListener(ChangeListener l) {
         this.m_baseModel.addChangeListener(l);
      }

      public void removeChangeListener(ChangeListener l) {
         this.m_baseModel.removeChangeListener(l);
      }

      public Object[] getSelectedObjects() {
         return this.m_baseModel.getSelectedObjects();
      }
   }
}
