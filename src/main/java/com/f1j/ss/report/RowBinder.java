package com.f1j.ss.report;

import com.f1j.data.query.Row;
import com.f1j.data.query.RowListener;
import com.f1j.util.F1Exception;

/**
 * Binds the fields of a template to the values of each row of a run, so that the cells stamped
 * for the row take those values in place of the fields.
 */
class RowBinder implements RowListener
{
    private final TemplateModel m_template;

    RowBinder(TemplateModel template)
    {
        m_template = template;
    }

    public void onRow(Row row) throws F1Exception
    {
        m_template.getResultSetModel().bind(row);
    }

    public void onEnd() throws F1Exception
    {
        m_template.getResultSetModel().bind(null);
    }
}
