/*
 * Keeps an editable copy of one data field's name and summaries, with a hidden flag for each
 * summary. put fills the copy from a field. get writes it back: it rejects a name that another
 * field uses, renames the field and removes each summary flagged hidden from the data area. Public
 * accessors run under the owning group's lock, and put must run before isVisible or setVisibility,
 * since they index the flag array put allocates.
 */
package com.f1j.ss.pivot;

import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.F1UnsupportedOperationException;
import com.f1j.util.Group;
import com.f1j.util.NumberFormat;
import com.f1j.util.Obj;

public class DataFieldSettingsImpl extends Obj implements RowColumnFieldSettings
{
  private final Group m_group;
  private String m_name;
  private final Summary.Array m_summaries;
  /**
   * Reused buffer for the name lookup in checkName, so a check does not allocate a new buffer.
   */
  private final CharBuffer m_tempCB;
  private boolean[] m_hidden;

  DataFieldSettingsImpl(Group group)
  {
    m_group = group;
    m_summaries = new Summary.Array();
    m_tempCB = new CharBuffer();
  }

  @Override
  public void getLock()
  {
    m_group.getLock();
  }

  @Override
  public void releaseLock()
  {
    m_group.releaseLock();
  }

  @Override
  public String getName()
  {
    getLock();
    try
    {
      return m_name;
    }
    finally
    {
      releaseLock();
    }
  }

  @Override
  public void setName(String name) throws InvalidNameException
  {
    getLock();
    try
    {
      if (name == null || name.length() == 0)
        throw new InvalidNameException(InvalidNameException.eInvalidFieldName);

      m_name = name;
    }
    finally
    {
      releaseLock();
    }
  }

  @Override
  public int getItemCount()
  {
    getLock();
    try
    {
      return m_summaries.getSize();
    }
    finally
    {
      releaseLock();
    }
  }

  @Override
  public String[] getItems()
  {
    getLock();
    try
    {
      String[] r = new String[getItemCount()];

      for (int i = 0; i < r.length; i++)
      {
        r[i] = m_summaries.get(i).getName().toString();
      }

      return r;
    }
    finally
    {
      releaseLock();
    }
  }

  @Override
  public boolean isVisible(int i)
  {
    getLock();
    try
    {
      return !m_hidden[i];
    }
    finally
    {
      releaseLock();
    }
  }

  @Override
  public void setVisibility(int i, boolean visible)
  {
    getLock();
    try
    {
      m_hidden[i] = !visible;
    }
    finally
    {
      releaseLock();
    }
  }

  @Override
  public void setNumberFormat(NumberFormat nf)
  {
    getLock();
    try
    {
      throw new F1UnsupportedOperationException();
    }
    finally
    {
      releaseLock();
    }
  }

  @Override
  public NumberFormat getNumberFormat()
  {
    getLock();
    try
    {
      throw new F1UnsupportedOperationException();
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Passes when no field has the name, or when the match is pf itself, so renaming a field to its
   * current name is allowed.
   */
  private void checkName(PivotField pf) throws DuplicateNameException
  {
    PivotField other = pf.getPivotRange().findFieldNamed(m_tempCB.init(m_name));
    if (other == null || other == pf)
      return;

    throw new DuplicateNameException(DuplicateNameException.eDuplicateFieldName);
  }

  void get(DataArea.DataField df)
  {
    try
    {
      checkName(df);
      df.setName(new CharBuffer(m_name));

      DataArea da = df.getPivotRange().getDataArea();

      // Index i addresses both the field's summaries and m_hidden, so the field must not have
      // gained summaries since put. With a count of 3, the loop visits 2, 1, 0.
      for (int i = df.getSummaryCount(); i-- > 0;)
      {
        Summary s = df.getSummary(i);
        if (m_hidden[i])
          da.removeField(s);
      }
    }
    catch (F1Exception ex)
    {
      // The whole call sits inside the assert, so the exception is logged only when assertions are
      // enabled. Either way the remaining steps are skipped.
      assert (logExceptionAndAssert(ex));
    }
  }

  void put(DataArea.DataField df)
  {
    m_name = df.getName().toString();
    int c = df.getSummaryCount();
    m_summaries.clear();
    // A fresh array resets every flag, so all summaries start visible after each put.
    m_hidden = new boolean[c];
    for (int i = 0; i < c; i++)
    {
      Summary s = df.getSummary(i);
      m_summaries.add(s);
      m_hidden[i] = false;
    }
  }
}
