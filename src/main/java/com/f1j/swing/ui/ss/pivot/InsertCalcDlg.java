package com.f1j.swing.ui.ss.pivot;

import com.obvivio.util.Debug;
import com.f1j.ss.pivot.Field;
import com.f1j.ss.pivot.Item;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.Label;
import com.f1j.swing.tools.ScrollList;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.RscDialog;
import com.f1j.util.WeightTable;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;

/**
 * Adds, changes and deletes the calculated fields of a pivot range when m_field is null, or else
 * the calculated items of m_field. Modify and Delete apply at once. The text in the editable name
 * combo chooses which entry is targeted.
 */
public class InsertCalcDlg extends Dialog implements ScrollList.DoubleClickListener {
    private final PivotRange m_pivotRange;
    private final Field      m_field;

    private final WeightTable	m_weights;

    // construction time options
    private String m_modify;
    private String m_add;

    // these are for default names

    private final StringBuffer m_strBuf;  // used to build default name

    private String m_baseDefaultName;
    private String m_defaultName;
    private int    m_defaultNameIndex;

    // flags
    private boolean m_isInitializing;
    private boolean m_formulaModified;

    // controls
    private JComboBox                 m_cboNames;
    private JTextField                m_txtFormula;
    private JButton                   m_btnModify;
    private JButton                   m_btnDelete;
    private ScrollList< String >      m_lstFields;
    private JButton                   m_btnInsertField;
    private Label                     m_lblItems;
    private ScrollList< String >      m_lstItems;
    private JButton                   m_btnInsertItem;
    private JButton                   m_btnClose;

    // some constants
    private static final String kDefaultFormula = "= 0";

    //------------------------------------
    //
    public InsertCalcDlg( JBook jBook,
                          PivotRange pivotRange,
                          Field field ) {
        super( jBook, true, 1073741884 );

	// assign things to members
	m_pivotRange = pivotRange;
	m_field = field;

	m_strBuf = new StringBuffer();

	m_weights = jBook.getAdapter().getGroup().getWeightTable();
    }

    //--------------------------------------------------------------------------------
    //
    public JComponent createCustomControl( RscDialog rscDlg ) {
	// The combo is created on the first call whatever the ID, so it already exists when the layout
	// asks for it by ID.
	if( m_cboNames == null ) {
	    m_cboNames = new JComboBox();
	    m_cboNames.setEditable(true);
	}

	if( rscDlg.m_nID == 1073873012 )
	    return m_cboNames;

	return super.createCustomControl(rscDlg);
    }

    //--------------------------------------------------------------------------------
    //
    protected void initLayout() {
	super.initLayout();

	// get the controls
	m_txtFormula = getJTextField( 1073873015 );
	m_btnModify = getJButton( 1073873013 );
	m_btnDelete = getJButton( 1073873016 );
	m_lstFields = getScrollList( String.class, 1073873018 );
	m_btnInsertField = getJButton( 1073873019 );
	m_lblItems = getLabel( 1073873020 );
	m_lstItems = getScrollList( String.class, 1073873011 );
	m_btnInsertItem = getJButton( 1073873021 );
	m_btnClose = getJButton( 1073873022 );

	m_lstFields.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
	m_lstItems.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

	// get construction time strings

	m_modify = m_btnModify.getText();
	m_add = getImplString( 1073741883 );

	m_lstFields.addDoubleClickListener(this);
	m_lstItems.addDoubleClickListener(this);
    }

    //--------------------------------------------------------------------------------
    //
    private boolean isCalculatedField() {
	return (m_field == null);
    }

    //--------------------------------------------------------------------------------
    //
    private void checkDefaultName(String name) {
	// init first calls this with the default itself, so the first default is the base name
	// followed by 1. Each later name equal to the current default, ignoring case, bumps the index.
	// Each bump rechecks the names already listed, so existing base1 then base2, or base2 then
	// base1, give base3.
	if (getGroup().equalsIgnoreCase(name, m_defaultName)) {
	    do {
		m_strBuf.setLength(0);
		m_strBuf.append(m_baseDefaultName).append(++m_defaultNameIndex);
		m_defaultName = m_strBuf.toString();
	    } while (findName(m_defaultName) != null);
	}
    }

    //--------------------------------------------------------------------------------
    //
    public void init() {
	// Suppresses actionPerformed and valueChanged while combo items and selections are being set
	// in code.
	m_isInitializing = true;

	// default name stuff
	if( isCalculatedField() ) {
	    m_baseDefaultName = getImplString(1073741881);
	    m_defaultName = m_baseDefaultName;
	    checkDefaultName(m_defaultName);

	    // Make item controls invisible
	    m_lblItems.setVisible( false );
	    m_lstItems.setVisible( false );
	    m_btnInsertItem.setVisible( false );

	    // set dialog title
	    setTitle( getImplString(1073741879) );

	    // get up our names
	    int num = m_pivotRange.getCalculatedFieldCount();
	    for( int f = 0; f < num; ++f ) {
		String calcName = m_pivotRange.getCalculatedField(f).getName();
		m_cboNames.addItem( calcName );
		checkDefaultName( calcName );
		}
	    }
	else {
	    m_baseDefaultName = getImplString(1073741882);
	    m_defaultName = m_baseDefaultName;
	    checkDefaultName(m_defaultName);

	    // set dialog title
	    setTitle( getResources().formatString(1073741880, m_field.getName() ) );

	    // update our names
	    int num = m_field.getCalculatedItemCount();
	    for( int f = 0; f < num; ++f ) {
		String calcName = m_field.getCalculatedItem(f).getName();
		m_cboNames.addItem( calcName );
		checkDefaultName( calcName );
		}
	    }

	// we want the default name to show in calc names field
	m_cboNames.setSelectedItem( m_defaultName );

	// initialize the formula
	m_txtFormula.setText( kDefaultFormula );
	m_txtFormula.selectAll();
	// The default formula does not count as an edit, so Modify stays disabled for an existing name
	// until the formula changes.
	m_formulaModified = false;

	// clear this now
	m_isInitializing = false;
	// true preselects the edited field in the field list.
	updateFields(true);
    }

    //--------------------------------------------------------------------------------
    //
    public void actionPerformed( ActionEvent ae ) {
	if (m_isInitializing) return;

	Object source = ae.getSource();

	if (source == m_btnModify)
	    onModify();
	else if (source == m_btnDelete)
	    onDelete();
	else if (source == m_cboNames)
	    updateFormula();
	else if (source == m_btnInsertField)
	    onInsertField();
	else if (source == m_btnInsertItem)
	    onInsertItem();
	else if (source == m_btnClose)
	    cancelClicked();
	else
	    super.actionPerformed(ae);
    }

    //--------------------------------------------------------------------------------
    //
    public void focusLost( FocusEvent fe ) {
	Object source = fe.getSource();
	if (source != m_txtFormula) {
	    super.focusLost( fe );
	}
    }

    //--------------------------------------------------------------------------------
    //
    private void insertText( String str ) {
	// str must be non-empty, since charAt(0) throws on "". Names flagged by the weight table, or
	// not starting with a letter, are wrapped in single quotes.
	boolean needsQuotes = false;

	// quote names that need quoting or do not start with a letter
	if( m_weights.needsQuotes( str ) ||
	    !m_weights.isLetter( m_weights.getParseWeight( str.charAt( 0 ) ) ) )
	    needsQuotes = true;

	// if formula is empty or insertion point is at 0 position then
	// replace the formula with an '='
	if ((m_txtFormula.getSelectionStart() == 0))
	    m_txtFormula.replaceSelection("=");
	else {
	    // At position 1, right after a leading "=", no space is added. Examples: "= 0" fully
	    // selected with Sales inserted gives "=Sales"; with the caret at 3 it gives "= 0 Sales".
	    if ( m_txtFormula.getSelectionStart() > 1 )
		m_txtFormula.replaceSelection(" ");
	}

	if (needsQuotes)
	    m_txtFormula.replaceSelection("'");

	CharBuffer buf = new CharBuffer();
	buf.concat3dPart( m_weights, str, needsQuotes );
	m_txtFormula.replaceSelection( buf.toString() );

	// insert closing '
	if (needsQuotes)
	    m_txtFormula.replaceSelection("'");

	// if caret is not at the end force a space to be added at the
	// caret position
	if (m_txtFormula.getCaretPosition() != m_txtFormula.getText().length())
	    m_txtFormula.replaceSelection(" ");
    }

    //--------------------------------------------------------------------------------
    //
    private void onDelete() {
	String name = getCalcName();

	try {
	    if( isCalculatedField() )
		m_pivotRange.deleteCalculatedField(name);
	    else
		m_field.deleteCalculatedItem(name);

	    // remove it from our list of names
	    m_cboNames.removeItem( name );
	    // No name is selected after a delete. updateFields(false) then selects the first field.
	    m_cboNames.setSelectedIndex( -1 );
	} catch( F1Exception f1e ) {
	    assert( Debug.logException( f1e ) );
	    handleException( f1e );
	}

	// there is no field selected now
	updateFields(false);
    }

    //--------------------------------------------------------------------------------
    //
    private void onInsertField() {
	// just insert the selectedItem
	insertText( m_lstFields.getSelectedItem() );
	m_formulaModified = true;
	updateButtons();
    }

    //--------------------------------------------------------------------------------
    //
    private void onInsertItem() {
	// clear the formula if it is the default 0
	if (m_txtFormula.getText().equals(kDefaultFormula))
	     m_txtFormula.setText("");
	// now insert the item
	insertText( m_lstItems.getSelectedItem() );
	// Marks the formula as edited so that Modify is enabled for an existing name.
	m_formulaModified = true;
	updateButtons();
    }

    //--------------------------------------------------------------------------------
    //
    private void onModify() {
	try {
	    set();
	    updateItems();
	} catch (Throwable t) {
	    handleException(t);
	}
    }

    //--------------------------------------------------------------------------------
    //
    public void set() throws Throwable {
	// Clears the modified flag first. An empty name changes nothing but the combo selection. A
	// name not found is added and appended to the combo; a name that is found only gets its
	// formula replaced.
	m_formulaModified = false;

	String calcName = getCalcName();

	if (calcName.length()!=0) {
	    // start a fresh undo queue
	    getJBook().getSSController().clearUndoableEdits();
	    if( isCalculatedField() ) {
		Field field = m_pivotRange.getField(calcName);
		if( field == null ) {
		    m_pivotRange.addCalculatedField( calcName, m_txtFormula.getText() );

		    // add the new name to the end of the list
		    m_cboNames.addItem( calcName );
		} else {
		    field.setFormulaLocal(m_txtFormula.getText());
		}
	    } else {
		Item item = m_field.getItem(calcName);
		if( item == null ) {
		    m_field.addCalculatedItem( calcName, m_txtFormula.getText() );

		    // add the new name to the end of the list
		    m_cboNames.addItem( calcName );
		} else {
		    item.setFormulaLocal(m_txtFormula.getText());
		}
	    }
	}

	m_cboNames.setSelectedItem( calcName );
    }

    //--------------------------------------------------------------------------------
    //
    public void textUpdated() {
	// The focus owner tells which box changed. Only the formula box marks the formula as modified.
	if (getFocusOwner() == m_cboNames.getEditor().getEditorComponent())
	    updateButtons();
	else if (getFocusOwner() == m_txtFormula) {
	    m_formulaModified = true;
	    updateButtons();
	}
    }

    //--------------------------------------------------------------------------------
    //
    private String getCalcName() {
        // Reads the editor text, so a typed name that has not been saved counts, not just the
        // selected entry.
        return (String) m_cboNames.getEditor().getItem();
    }

    //--------------------------------------------------------------------------------
    //
    private String findName(String name) {
	// Compares ignoring case using the Group's rules, and returns the spelling stored in the
	// combo, or null if none matches.
	String memberName;
	int items = m_cboNames.getItemCount();
	Group group = getGroup();
	for (int f = 0; f < items; ++f) {
	    memberName = (String) m_cboNames.getItemAt(f);
	    if (group.equalsIgnoreCase(name, memberName))
		return memberName;
	}

	return null;
    }

    //--------------------------------------------------------------------------------
    //
    private void updateButtons() {
	// not enabled unless we have  some text in calc name edit box
	String name = getCalcName();
	// Modify needs a non-empty name. For an existing name it shows the modify label and stays
	// enabled only after a formula edit. A new name shows the add label and disables Delete.
	m_btnModify.setEnabled((name != null && !name.equals("")));
	name = findName( name );
	if (name != null && !name.equals("")) {
	    // then it is a modify
	    m_btnModify.setText(m_modify);
	    m_btnDelete.setEnabled(true);
	    if (m_btnModify.isEnabled() && !m_formulaModified)
		m_btnModify.setEnabled(false);
	} else {
	    // it is an add
	    m_btnModify.setText(m_add);
	    m_btnDelete.setEnabled(false);
	}
	// update fields buttons - based on field selections
	m_btnInsertField.setEnabled( (m_lstFields.getSelectedIndex() != -1) );
	// base on item list selection for calculated fields field selections
	if (!isCalculatedField())
	    m_btnInsertItem.setEnabled( (m_lstItems.getSelectedIndex() != -1) );
    }

    //--------------------------------------------------------------------------------
    //
    private void updateFormula() {
	// An index of -1 means the name was typed and is not in the list, so the formula box is left
	// as it is. A listed name must exist in the range or field.
	if( m_cboNames.getSelectedIndex() != -1 ) {
	    String calcName = getCalcName();
	    String formula;

	    // the current selection is the selection in our combo box
	    // and is also the name of a defined field
	    if( isCalculatedField() ) {
		Field field = m_pivotRange.getField(calcName);
		assert( field != null );
		formula = field.getFormulaLocal();
	    }
	    else {
		Item item = m_field.getItem(calcName);
		assert( item != null );
		formula = item.getFormulaLocal();
	    }

	    // put the formula for the current selection into the formula text edit box
	    // and highlight the txt
	    m_txtFormula.setText( formula );
	    m_txtFormula.selectAll();
	}
    }

    //--------------------------------------------------------------------------------
    //
    private void updateFields(boolean showCurField) {
	// update our field list
	m_lstFields.removeAllItems();

	// Falls back to the first field when showCurField is false or the edited field is not found.
	int sel = 0;

	// populate the field list
	int num = m_pivotRange.getFieldCount();
	for( int f = 0; f < num; ++f ) {

	    String name = m_pivotRange.getField(f).getName();

	    m_lstFields.addItem( name );
	    // if showCurField (defaults to true in init) then
	    // show current field if just added and field is
	    // not-null
	    if( showCurField && m_field != null && name.equals( m_field.getName() ) )
		sel = f;
	}

	// this also populates the item list
	m_lstFields.setSelectedIndex( sel );
	updateItems();
    }

    //--------------------------------------------------------------------------------
    //
    private void updateItems() {
	// clear the item list
	m_lstItems.removeAllItems();
	if( !isCalculatedField() ) {
	    // a field must be selected to show its item names
	    int index = m_lstFields.getSelectedIndex();
	    if( index != -1 ) {
		try {
		    // Uses the list index as the field index, which relies on updateFields adding fields
		    // in getField order.
		    Field field = m_pivotRange.getField( index );
		    int num = field.getItemCount();
		    for( int i = 0; i < num; ++i ) {
			m_lstItems.addItem( field.getItem(i).getName() );
		     }
		} catch (F1Exception f1e) {
		    // this should not fail
		    assert( Debug.logExceptionAndAssert( f1e ) );
		}
	    }
	}
	// Item selection is cleared on every refresh, so Insert Item stays disabled until an item is
	// picked.
	m_lstItems.setSelectedIndex( -1 );
	updateButtons();
    }

    //--------------------------------------------------------------------------------
    // this is a listener method
    public void valueChanged( ListSelectionEvent le ) {
	// Skips selection events caused by filling the lists during init.
	if( m_isInitializing ) return;

	Object source = le.getSource();
	if( source == m_lstFields.getList() ) {
	    updateItems();
	}
	else if( source == m_lstItems.getList() )
	    updateButtons();
    }

    //--------------------------------------------------------------------------------
    // this is a listener method
    public void doubleClicked(ScrollList sl) {
	if(sl == m_lstFields)
	    onInsertField();
	else if(sl == m_lstItems)
	    onInsertItem();
    }
}
