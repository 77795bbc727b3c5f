package com.f1j.ss.matrix;

/**
 * ConditionModel represents an individual rule in a FilterModel or
 * GroupModel. ie <field> <modifier> <operation> <value>
 * 
 */
public interface ConditionModel extends MatrixCommandBuilder.SelectCommandObject {

	/**
	 * Get the name of the field being modified
	 * 
	 * @return the name of the field being modified
	 */
	String getField();

	/**
	 * Get the type of the field being modified
	 * 
	 * @return the type of the field being modified
	 */
	int getFieldType();

	/**
	 * Set the name and type of the field being modified
	 * 
	 * @param field
	 *            the name of the field being modified
	 * @param type
	 *            the type of the field being modified
	 */
	void setField(String field, int type);

	/**
	 * Get the modifier operation for the field being modified
	 * 
	 * @return the modifier operation for the field being modified
	 */
	MatrixCommandBuilder.FieldModifier getFieldModifier();

	/**
	 * Set the modifier operation for the field being modified
	 * 
	 * @param fieldModifier
	 *            the modifier operation for the field being modified
	 */
	void setFieldModifier(MatrixCommandBuilder.FieldModifier fieldModifier);

	/**
	 * Get whether the condition value is a script or not
	 * 
	 * @return whether the condition value is a script or not
	 */
	boolean isScript();

	/**
	 * Set whether the condition value is a script or not
	 * 
	 * @param isScript
	 *            whether the condition value is a script or not
	 */
	void setScript(boolean isScript);

	/**
	 * Get whether this is a NOT condition or not
	 * 
	 * @return whether this is a NOT condition or not
	 */
	boolean isNot();

	/**
	 * Set whether this is a NOT condition or not
	 * 
	 * @param isNot
	 *            whether this is a NOT condition or not
	 */
	void setNot(boolean isNot);

	/**
	 * Get whether this is a NULL condition or not
	 * 
	 * @return whether this is a NULL condition or not
	 */
	boolean isNull();

	/**
	 * Set whether this is a NULL condition or not
	 * 
	 * @param isNull
	 *            whether this is a NULL condition or not
	 */
	void setNull(boolean isNull);

	/**
	 * Get the operation used in this condition
	 * 
	 * @return the operation used in this condition
	 */
	MatrixCommandBuilder.Operation getOperation();

	/**
	 * Set the operation used in this condition
	 * 
	 * @param operation
	 *            the operation used in this condition
	 */
	void setOperation(MatrixCommandBuilder.Operation operation);

	/**
	 * Get the value used in this condition as string
	 * 
	 * @return the value used in this condition as string
	 */
	String getValue();

	/**
	 * Set the value used in this condition as string
	 * 
	 * @param value
	 *            the value used in this condition as string
	 */
	void setValue(String value);

	/**
	 * Verifies that this condition is valid
	 * 
	 * @throws MatrixException
	 *             if the script verification fails
	 */
	public void verify() throws MatrixException;

}
