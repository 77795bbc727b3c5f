/*
 * An abstract base dialog for editing a pivot field's group definition: its starting and ending
 * values. Each end has a checkbox that asks the definition for its default and a text field
 * holding the value. Checking a box sets the flag and refills the text from the definition, while
 * typing in a field clears both the flag and the box. init copies the definition into the controls
 * that initLayout looked up, and set writes both texts back. Subclasses pass their dialog resource
 * ID and reach the data through getField and getDefinition.
 */
package com.f1j.swing.ui.ss.pivot;

import com.f1j.ss.pivot.Field;
import com.f1j.ss.pivot.FieldGroupDef;
import com.f1j.swing.engine.ss.JBook;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

public abstract class GroupDlg extends Dialog {
	private final Field          m_field;
	/**
	 * Changed in place by the checkbox and text handlers as well as by set.
	 */
	private final FieldGroupDef  m_definition;

	private JCheckBox            m_cbxStarting;
	private JCheckBox            m_cbxEnding;
	private JTextField           m_txtStarting;
	private JTextField           m_txtEnding;

	public GroupDlg( JBook forBook, int dialog, Field field, FieldGroupDef definition ) {
		super(forBook,true,dialog);
		assert( field != null );
		assert( definition != null );

		m_field = field;
		m_definition = definition;
	}

	protected Field getField() {
		return m_field;
	}

	protected FieldGroupDef getDefinition() {
		return m_definition;
	}

	//--------------------------------------------------------------------------------
	//
	public void actionPerformed( ActionEvent ae ) {
		Object source = ae.getSource();
		if( source == m_cbxStarting )
			onStarting();
		else if( source == m_cbxEnding )
			onEnding();
		else
			super.actionPerformed(ae);
	}

	protected void initLayout() {
		super.initLayout();

		m_cbxStarting = getJCheckBox( 1073872955 );
		m_cbxEnding = getJCheckBox( 1073872957 );
		m_txtStarting = getJTextField( 1073872956 );
		m_txtEnding = getJTextField( 1073872958 );
	}

	//--------------------------------------------------------------------------------
	//
	public void init() {
		// Needs initLayout to have looked up the controls.
		m_cbxStarting.setSelected( m_definition.wantsDefaultInitialValue() );
		m_cbxEnding.setSelected( m_definition.wantsDefaultFinalValue() );
		m_txtStarting.setText( m_definition.getInitialValueAsString() );
		m_txtEnding.setText( m_definition.getFinalValueAsString() );
	}

	/**
	 * Checking the box refills the text from the definition; unchecking leaves the text as it was.
	 */
	void onEnding() {
		boolean checked = m_cbxEnding.isSelected();
		m_definition.setWantsDefaultFinalValue( checked );
		if( checked )
			m_txtEnding.setText( m_definition.getFinalValueAsString() );
	}

	void onStarting() {
		boolean checked = m_cbxStarting.isSelected();
		m_definition.setWantsDefaultInitialValue( checked );
		if( checked )
			m_txtStarting.setText( m_definition.getInitialValueAsString() );
	}

	//--------------------------------------------------------------------------------
	//
	public void set() throws Throwable {
		// Both texts are written even when a default box is checked; the text then holds what the
		// definition last reported.
		m_definition.setInitialValue( m_txtStarting.getText() );
		m_definition.setFinalValue( m_txtEnding.getText() );
	}

	//--------------------------------------------------------------------------------
	//
	public void textUpdated() {
		// The focus owner decides which end was edited, so text written by onStarting or onEnding
		// while a checkbox has focus does not clear the flag.
		Component c = getFocusOwner();
		if( c == m_txtStarting ) {
			m_definition.setWantsDefaultInitialValue( false );
			m_cbxStarting.setSelected(false);
		} else if( c == m_txtEnding ) {
			m_definition.setWantsDefaultFinalValue( false );
			m_cbxEnding.setSelected(false);
		}
	}
}
