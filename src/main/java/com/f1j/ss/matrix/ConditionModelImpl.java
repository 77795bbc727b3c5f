/*
 * Describes a single condition in a filter or group model: a field and its type, a modifier, an
 * operation, a value, and script, NOT and NULL flags. The condition text is built lazily by
 * MatrixCommandBuilder.createCondition and cached; every setter clears that cache.
 * getRepresentation() serializes the state into six escaped, '|'-separated parts, and
 * readRepresentation() parses them back. The copy constructor round-trips through that string.
 */
package com.f1j.ss.matrix;

import com.f1j.util.StringHelpers;

public class ConditionModelImpl implements ConditionModel {

	/**
	 * These bit values encode the three boolean flags in the fifth part of the representation.
	 */
	private final int SCRIPT_FLAG = 0x01;
	private final int NOT_FLAG = 0x02;
	private final int NULL_FLAG = 0x04;

	private String m_field;
	private MatrixCommandBuilder.FieldModifier m_fieldModifier = MatrixCommandBuilder.FieldModifier.UNMODIFIED;

	private MatrixCommandBuilder.Operation m_operation;
	private String m_value;
	private int m_fieldType;
	/**
	 * Cached output of createCondition. Null means it must be rebuilt on the next getCondition()
	 * call.
	 */
	private String m_condition = null;

	private final MatrixCommandBuilder m_mcb;
	private final FilterAndGroupModelImpl m_groupModel;

	private boolean m_isScript = false;
	private boolean m_isNot = false;
	private boolean m_isNull = false;

	ConditionModelImpl(FilterAndGroupModelImpl groupModel, MatrixCommandBuilder mcb) {

		m_mcb = mcb;
		m_groupModel = groupModel;
	}

	public ConditionModelImpl(ConditionModel model) {

		// The model is copied through its serialized form, so the argument must be a
		// ConditionModelImpl or the cast fails.
		this(((ConditionModelImpl) model).m_groupModel, ((ConditionModelImpl) model).m_mcb, ((ConditionModelImpl) model)
				.getRepresentation());
	}

	ConditionModelImpl(FilterAndGroupModelImpl groupModel, MatrixCommandBuilder mcb, String representation) {

		m_mcb = mcb;
		m_groupModel = groupModel;
		readRepresentation(representation);
	}

	public String getField() {
		return m_field;
	}

	public int getFieldType() {
		return m_fieldType;
	}

	public void setField(String field, int fieldType) {
		m_fieldType = fieldType;
		this.m_field = field;
		m_condition = null;
	}

	public MatrixCommandBuilder.FieldModifier getFieldModifier() {
		return m_fieldModifier;
	}

	public void setFieldModifier(MatrixCommandBuilder.FieldModifier fieldModifier) {
		this.m_fieldModifier = fieldModifier;
		m_condition = null;
	}

	public boolean isScript() {
		return m_isScript;
	}

	public void setScript(boolean isScript) {
		this.m_isScript = isScript;
		m_condition = null;
	}

	public boolean isNot() {
		return m_isNot;
	}

	public void setNot(boolean isNot) {
		this.m_isNot = isNot;
		m_condition = null;
	}

	public boolean isNull() {
		return m_isNull;
	}

	public void setNull(boolean isNull) {
		this.m_isNull = isNull;
		m_condition = null;
	}

	public MatrixCommandBuilder.Operation getOperation() {
		return m_operation;
	}

	public void setOperation(MatrixCommandBuilder.Operation operation) {
		this.m_operation = operation;
		m_condition = null;
	}

	public String getValue() {
		return m_value;
	}

	public void setValue(String value) {
		this.m_value = value;
		m_condition = null;
	}

	public String getCondition() {
		if (m_condition == null) {
			m_condition = m_mcb.createCondition(this);
		}
		return m_condition;
	}

	public void readRepresentation(String representation) {

		// A null or empty representation leaves the defaults in place. Otherwise at least six
		// parts are expected, and parts 1 to 4 must parse as integers.
		if (StringHelpers.isNotNullOrEmpty(representation, true)) {
			String[] parts = StringHelpers.splitWithEscape(representation, '|', '\\', true);
			m_field = parts[0];
			m_fieldType = Integer.parseInt(parts[1]);
			m_fieldModifier = MatrixCommandBuilder.FieldModifier.getFieldModifier(Integer.parseInt(parts[2]));
			m_operation = MatrixCommandBuilder.Operation.getOperation(Integer.parseInt(parts[3]));

			// Example: script and NULL set gives flags 1|4 = 5, so a condition might read
			// "Amount|2|0|1|5|x" for field type 2, modifier ID 0 and operation ID 1.
			int flags = Integer.parseInt(parts[4]);
			m_isScript = (flags & SCRIPT_FLAG) > 0;
			m_isNot = (flags & NOT_FLAG) > 0;
			m_isNull = (flags & NULL_FLAG) > 0;

			m_value = parts[5];
		}
	}

	public String getRepresentation() {

		int flags = (m_isScript ? SCRIPT_FLAG : 0) | (m_isNot ? NOT_FLAG : 0) | (m_isNull ? NULL_FLAG : 0);

		// The part order here must match the indexes used in readRepresentation(). The escaping
		// lets the field and value themselves contain '|'.
		String str = StringHelpers.joinWithEscape(new String[] { m_field, String.valueOf(m_fieldType),
				String.valueOf(m_fieldModifier.getID()), String.valueOf(m_operation.getID()),
				String.valueOf(flags), m_value }, '|', '\\');

		return str;
	}

	public void verify() throws MatrixException {

		// Only script values are checked, and the check is delegated to the owning group model.
		// Plain values always pass.
		if (m_isScript) {
			m_groupModel.validateScript(m_value);
		}
	}

	public String toString() {
		return getCondition();
	}
}
