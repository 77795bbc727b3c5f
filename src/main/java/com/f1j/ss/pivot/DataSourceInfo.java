/*
 * Describes where a pivot range takes its data from: a sheet list, an external data query or
 * another pivot range, as EType selects. The setters store a source of one kind and the getters
 * read it back. The lookup methods find an existing pivot range built on a given list formula or
 * query.
 */
package com.f1j.ss.pivot;

import com.f1j.data.query.DataQuery;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.Sheet;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidStateException;

public interface DataSourceInfo extends com.f1j.util.Lockable
{
  /**
   * Each constant is created separately, so the three kinds are distinct objects.
   */
  public final static class EType extends com.f1j.util.F1Enum
  {
    public final static EType eList = new EType();
    public final static EType eF1ExternalData = new EType();
    public final static EType ePivotRange = new EType();
  }

  public CalcFormula getDefaultFormula();

  public PivotRange getExistingPivotRangeUsing(CalcFormula parsedSourceRange)
          throws com.f1j.util.InvalidArgumentException, com.f1j.util.SelectionException, F1Exception;

  public PivotRange getExistingPivotRangeUsing(DataQuery q) throws com.f1j.util.InvalidArgumentException, F1Exception;

  public DataQuery getDataQuery() throws InvalidStateException, F1Exception;

  public com.f1j.ss.Range getList() throws InvalidStateException, F1Exception;

  public CalcFormula getListFormula() throws InvalidStateException, F1Exception;

  public String getListString() throws InvalidStateException, F1Exception;

  public String getListStringLocal() throws InvalidStateException, F1Exception;

  public int getPivotRangeCount();

  public String getPivotRangeDisplayName(PivotRange pr);

  public PivotRange[] getPivotRanges() throws InvalidStateException, F1Exception;

  public PivotRange getSourcePivotRange() throws InvalidStateException, F1Exception;

  public EType getType();

  /**
   * InvalidArgumentException and SelectionException written without a package resolve to types in
   * this pivot package, not the com.f1j.util types named elsewhere in this interface.
   */
  public void setDataQuery(DataQuery q) throws InvalidArgumentException, F1Exception;

  public void setList(com.f1j.ss.Range range) throws SelectionException, com.f1j.util.InvalidArgumentException, F1Exception;

  /**
   * Takes the list as a sheet plus first and last rows and columns. The other overloads take the
   * same list as a range, a parsed formula or formula text.
   */
  public void setList(Sheet sheet, int firstRow, int firstCol, int lastRow, int lastCol) throws SelectionException,
          com.f1j.util.InvalidArgumentException, F1Exception;

  public void setList(CalcFormula f) throws SelectionException, com.f1j.util.InvalidArgumentException, F1Exception;

  public void setList(String listFormulaString) throws SelectionException, F1Exception;

  public void setListLocal(String listFormulaString) throws SelectionException, F1Exception;

  public void setSourcePivotRange(PivotRange pr) throws InvalidStateException, F1Exception;

  public void setType(EType et) throws InvalidStateException, F1Exception;
}
