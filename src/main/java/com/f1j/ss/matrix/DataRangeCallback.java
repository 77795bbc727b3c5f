/*
 * Callback that supplies row and column sections, commands and a matrix range, receives a result
 * value, and is told to finish.
 */
package com.f1j.ss.matrix;

import com.f1j.util.Shareable;

public interface DataRangeCallback<T extends DataRangeCallback<T>> extends Shareable<T, T, T> {

	SectionImpl getRowSectionImpl();

	SectionImpl getColSectionImpl();

	Commands getCommands();

	void setCommands(Commands value);

	MatrixRangeImpl getMatrixRange();

	void setMatrixRange(MatrixRangeImpl value);

	void setResult(Token.Value value);

	void finish();
}
