package com.f1j.swing.tools;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.JComboBox;

/**
    JTextFieldList

    This is a wrapper around JComboBox.  It gives us a new way of loading,
    saving, and accessing the DialogPreferences data.
*/

public class JTextFieldList extends JComboBox implements ActionListener {

    private String m_strName = null;
    private int    m_iColumns = 0;

    public JTextFieldList(String strName) {
        super();

        init(strName,0);
    }

    public JTextFieldList(String strName, int iColumns) {
        super();

        init(strName, iColumns);
    }

    // init()
    private void init(String strName, int iColumns) {
        m_strName       = strName;
        m_iColumns      = iColumns;

        // Editable, so the editor holds free text alongside the remembered list.
        setEditable(true);
    }

    // load()
    //
    // Populates the text field with the first entry from the combo
    // list stored under this name.  All remaining entries are added
    // to the JComboBox

    public void load() {
        // The stored value is a ';'-separated list. For example, "a;b;c" gives items a, b, c with
        // text a. Empty tokens are skipped, so "a;;b" yields two items.
        DialogPreferences.loadProperties();
        String tValue = DialogPreferences.getProperty(m_strName);
               
        if (tValue != null) {
            StringTokenizer st = new StringTokenizer(tValue, ";");
            int tokenCount = st.countTokens();

            if (tokenCount>0) {
                String firstEntry = st.nextToken();

                addItem(firstEntry);
                // The entry was just added at index 0, so setText finds it there and does not move
                // it.
                setText(firstEntry);

                for (int x=1; x<tokenCount; x++) {
                    String tempString = st.nextToken();
                    addItem(tempString);
                }
            }
        }
    }

    // save()
    //
    // Save the current JComboBox data under this particular 
    // combo box's name

    public void save() {
        // Null or empty text saves nothing and leaves the stored value unchanged.
        String currentText = (String) getEditor().getItem();

        if ((currentText == null) || (currentText.length() < 1))
            return;

        DialogPreferences.loadProperties();
                
        // The current text goes first, followed by up to the first 10 items other than it, so at
        // most 11 entries are stored. For example, text x and items [a, x, b] store "x;a;b". Items
        // must be Strings.
        String tValue = currentText;

        // Save at most the first 10 items
        int totalItems = Math.min(getItemCount(), 10);

        for (int x=0; x<totalItems; x++) {
            String tempValue = (String) getItemAt(x);
            if (!tempValue.equals(currentText))
                tValue += ";"  + tempValue;
        }

        DialogPreferences.putProperty(m_strName, tValue);
        DialogPreferences.storeProperties();
    }

    // find()
    //
    // Find the given string in the Combo Box list

    private int find(String searchString) {
        int result = -1;
        Object currText;

        for (int x=0; x<getItemCount(); x++) {
            currText = getItemAt(x);

            // An exact, case-sensitive match; the first occurrence wins.
            if (searchString.equals(currText)) {
                result = x;
                break;
            }
        }

        return result;
    }

    // setText()
    //
    // Set the combo box text (handles combo list too)

    public void setText(String text) {
        // The editor always takes the text, but the list changes only for non-empty text.
        getEditor().setItem(text);

        if ((text == null) || (text.length() <= 0))
            return;

        // Put text at front of Combo List.
        // Check to see if it already exists in the combo box.
        int foundIndex = find(text);

        // Moving a found entry to the front rather than inserting it again keeps the list free of
        // duplicates.
        if (foundIndex < 0) {
            insertItemAt(text, 0);
        } else if (foundIndex > 0) {
            removeItemAt(foundIndex);
            insertItemAt(text, 0);
        }
        
        if (getSelectedIndex() != 0)
            setSelectedIndex(0);
    }

    // getText
    //
    // Get the combo box text

    public String getText() {        
        return (String) getEditor().getItem();
    }

    // setItems()
    //
    // Add common items to combo box.

    public void setItems(String[] items) {
        removeAllItems();

        if ((items != null) && (items.length > 0)) {
            for (int x=0; x<items.length; x++) {
                addItem(items[x]);
            }

            // The first given item becomes the selection. An empty or null array leaves the list
            // empty.
            if (getSelectedIndex() != 0)
                setSelectedIndex(0);
        }
    }
    
    // getPreferredSize()
    // 
    // We override getPreferredSize() to give the JTextFieldList a suggested 
    // column amount.

    public Dimension getPreferredSize() {
        Dimension parentPreferred = super.getPreferredSize();

        if (m_iColumns > 0) {
            // The width becomes the column count times the width of 'm', plus one field height.
            // For example, 20 columns, 8 px and height 22 give 182. With zero columns, Swing's
            // width is kept.
            parentPreferred.width = (m_iColumns) * getFontMetrics(getFont()).charWidth('m') + parentPreferred.height;
        }

        return parentPreferred;
    }

    // actionPerformed
    //
    // Whenever the user hits enter or selects a new choice
    // from the combo box, we put the selected item at the top
    // of the list and make it the selected text

    public void actionPerformed (ActionEvent e) {
        // The combo box's own handling runs first, then the entered text is moved to the front.
        super.actionPerformed(e);

        String currText = getText();
        if ((currText == null) || (currText.length() <= 0))
            return;

        // Put text at front of Combo List.
        // Check to see if it already exists in the combo box.
        int foundIndex = find(currText);
        // Same move-to-front as setText, so the latest choice is item 0 and appears once.
        if (foundIndex < 0) {
            insertItemAt(currText, 0);
        } else if (foundIndex > 0) {
            removeItemAt(foundIndex);
            insertItemAt(currText, 0);
        }

        if (getSelectedIndex() != 0)
            setSelectedIndex(0);        
    }
}
