/*
 * A JOptionPane subclass whose buttons are custom JButton options, labelled and given mnemonics
 * from the resource strings. createOptions builds the buttons for an option type and records the
 * default button. showDialog creates the dialog, waits for show to return, and maps the chosen
 * button back to its stored result code. Clicking a button or typing its mnemonic sets the value,
 * copies any input text, and hides the dialog, which lets showDialog continue. The static helpers
 * construct the pane, show it, and dispose it.
 */
package com.f1j.swing.tools;

import com.f1j.stdgui.tools.Resources;
import com.f1j.util.Group;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * OptionPane -- Emulates JOptionPane interface, with buttons whose labels and
 * mnemonics come from the group resource strings.
 */
public class OptionPane
             extends JOptionPane
             implements ActionListener, KeyListener
{
      JDialog m_dlg = null;
      private Object m_default;
      private Object m_cancel;
      /**
       * The value 1000 keeps this option type apart from JOptionPane's own option constants, which
       * run from -1 to 2.
       */
      public static final int CANCELONLY_OPTION = 1000;

      private Object[] createOptions(int option)
      {
         Object buttons[];
         
         // An unknown type fails the assert and then falls through into case -1 (DEFAULT_OPTION),
         // so with assertions disabled it still gets a single OK button.
         switch (option)
         {
         case CANCELONLY_OPTION:
            buttons = new Object[1];
            m_cancel = buttons[0] = createButton(1073741832, null, CANCEL_OPTION);
            m_default = buttons[0];
            break;

         default:
            assert false;
         case -1:
            buttons = new Object[1];
            m_cancel = buttons[0] = createButton(1073741831, null, OK_OPTION);
            m_default = buttons[0];
            break;

         case YES_NO_CANCEL_OPTION:
            buttons = new Object[3];
            m_default = buttons[0] = createButton(1073741835, null, YES_OPTION);
            buttons[1] = createButton(1073741836, (JButton)buttons[0], NO_OPTION);
            m_cancel = buttons[2] = createButton(1073741832, (JButton)buttons[0], CANCEL_OPTION);
            break;

         case YES_NO_OPTION:
            buttons = new Object[2];
            m_default = buttons[0] = createButton(1073741835, null, YES_OPTION);
            buttons[1] = createButton(1073741836, (JButton)buttons[0], NO_OPTION);
            break;
         
         case OK_CANCEL_OPTION:
            buttons = new Object[2];
            m_default = buttons[0] = createButton(1073741831, null, OK_OPTION);
            m_cancel = buttons[1] = createButton(1073741832, (JButton)buttons[0], CANCEL_OPTION);
            break;

         }
         return buttons;
      }
      
      // Creates a button labelled from the resource strings, using the default
      // locale when no group is available.
      private JButton createButton(int sID, JButton next, int result)
      {
         Locale defaultLocale = Locale.getDefault();
         
         // Labels come from the resources of an available group; when no group is available, the
         // default locale's language and country select them.
         Group group = Group.findAvailable(false);
         Resources res = group == null
               ? Resources.getResources(null, com.f1j.util.Locale.makeLocaleID(defaultLocale.getLanguage(),
                     defaultLocale.getCountry(), (short)0))
               : Resources.lockAndGetResources(group);
      
         OptionPaneBtn btn = new OptionPaneBtn(res.getString(sID), next, result);
         char mnemChar = res.getChar(sID);
         // A mnemonic of '\0' means the button has no mnemonic.
         if (mnemChar != '\0')
            btn.setMnemonic(mnemChar);
         
         // Each button reports both clicks and typed keys back to this pane, so mnemonics work
         // while a button has focus.
         btn.addActionListener(this);
         btn.addKeyListener(this);
         
         return btn;
      }


      public OptionPane(Object message, int messageType, int optionType)
      {
         super(message, messageType);
         Object[] options = createOptions(optionType);
         setOptions(options);
      }

      private Component m_parent;
      private String m_strTitle;
      
      public OptionPane(Component parent, String title, Object message, int messageType, int optionType)
      {
         super(message, messageType);
         Object[] options = createOptions(optionType);
         setOptions(options);
         m_parent = parent;
         m_strTitle = title;
      }
      
      /**
       * showDialog must be called before closeDialog, because it creates m_dlg.
       */
      public int showDialog()
      {
           m_dlg = this.createDialog(m_parent, m_strTitle);
           m_dlg.setResizable(false);
           m_dlg.addKeyListener(this);
           
           if (m_default != null)
           {
              m_dlg.getRootPane().setDefaultButton((javax.swing.JButton)m_default);
           }
           
           m_dlg.show();
           // The dialog is modal, so this line runs only after actionPerformed or keyTyped has
           // hidden it, or after the window is closed.
           Object selectedValue = getValue();

           if(selectedValue == null)
              return JOptionPane.CLOSED_OPTION;

           int  counter     = 0;
           Object[] options = getOptions();

           int maxCounter = options.length;

           for(; counter < maxCounter; counter++)
           {
              // The chosen value is the button object itself, so its result code is returned; for
              // example, the second button of YES_NO_CANCEL_OPTION returns NO_OPTION. A value that
              // matches no option gives CLOSED_OPTION.
              if(options[counter].equals(selectedValue))
                 return ((OptionPaneBtn)options[counter]).m_nResult;                        
           }
           return JOptionPane.CLOSED_OPTION;
      }
      
      public void closeDialog()
      {
          m_dlg.dispose();
      }
                 

       public static int showConfirmDialog(java.awt.Component parentComponent,
                                           java.lang.Object message,
                                           java.lang.String title,
                                           int optionType,
                                           int messageType)
        {
            OptionPane pane = new OptionPane(parentComponent, title,
                                       message, messageType, optionType);
            int result = pane.showDialog();
            pane.closeDialog();
            return result;
        }

       /**
        * This is a message only dialog, single Ok button, title.
        */
       public static void showMessageDialog(java.awt.Component parentComponent,
                                            java.lang.Object message,
                                            java.lang.String title,
                                            int messageType)
        {
            // DEFAULT_OPTION is -1, which selects the single OK button in createOptions.
            OptionPane.showConfirmDialog(parentComponent, message, title,
                          JOptionPane.DEFAULT_OPTION, messageType);
        }

       public static String showInputDialog(Component parentComponent, Object message, String title, int messageType)
        {
         OptionPane dlg = new OptionPane(parentComponent, title, message, messageType, OK_CANCEL_OPTION);
            dlg.setWantsInput(true);
         dlg.setSelectionValues(null);
         dlg.setInitialSelectionValue("");
                 
         // The input text is returned only for OK; Cancel or closing the window gives null.
         String ret = OK_OPTION == dlg.showDialog() ? dlg.getInputValue().toString() : null;
         dlg.closeDialog();
         return ret;
        }

  
    public void actionPerformed(ActionEvent e)
    {
         // The value must be set before the dialog is hidden, because showDialog reads it as soon
         // as show returns. The text is copied by hand because custom buttons do not commit the
         // input field.
         setValue(e.getSource());
         if (wantsInput)
            endEditing();
         m_dlg.hide();
    }


    private void endEditing()
    {
       javax.swing.JTextField textBox = findTextField(this);
       if (textBox != null)
           setInputValue(textBox.getText());
    }

    /**
     * Searches the component tree depth first and returns the first JTextField found, or null when
     * there is none.
     */
    private javax.swing.JTextField findTextField(java.awt.Container c)
    {
        int cnt = c.getComponentCount();
        for (int i = 0; i < cnt; i++)
        {
            java.awt.Component comp = c.getComponent(i);
            if (comp instanceof javax.swing.JTextField)
            {
                return (javax.swing.JTextField)comp;
            }
            else if (comp instanceof java.awt.Container)
            {
                javax.swing.JTextField text = findTextField((java.awt.Container)comp);
                if (text != null)
                    return text;
            }
        }
        return null;
    }

   public class OptionPaneBtn extends JButton
   {
   int   m_nResult;
   
   public OptionPaneBtn(String sLabel, JButton sibling, int result)
   {
      super(sLabel);
      m_nResult = result;
   }
   
   }
    
    public void keyPressed(KeyEvent e) {}
    public void keyReleased(KeyEvent e) {}
    public void keyTyped(KeyEvent e)
    {
        // If they've ALT'ed or CONTROL'ed, I'm not interested.
        if (!e.isAltDown() && !e.isControlDown())
        {
            // Letters are matched without regard to case, so a button whose mnemonic is 'N' is
            // chosen by typing n or N; the first matching option wins.
            char k = Character.toUpperCase(e.getKeyChar());
            Object[] options = getOptions();
            int cnt = options.length;
            for (int i = 0; i < cnt; i++)
            {
                if (k == Character.toUpperCase( (char)((javax.swing.JButton)options[i]).getMnemonic()))
                {
                    // consume KeyEvent only if one of the options accepted keypress
                    e.consume();
                    setValue(options[i]);
                    if (wantsInput)
                        endEditing();
                    m_dlg.hide();
                    return;
                }
            }
        }
    }
}
