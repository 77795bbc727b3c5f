package com.f1j.swing.engine.ss;

import com.f1j.ss.BookImpl;
import com.f1j.ss.BookModel;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.TArea;
import com.f1j.ss.View;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.util.F1Exception;

import javax.swing.JTextField;

/**
 *  A field of a dialog in which a formula, most often a reference, is typed. The formula is read
 *  and shown relative to the active cell of the book model's view, with the parse flags the field
 *  was made with. A formula that does not parse is reported as a DialogDataException that points
 *  at the field.
 */
public class RefEdit extends JTextField
{
	public static final long serialVersionUID = 1L;

	private final transient BookModel m_bookModel;

	private final int m_flags;

	public RefEdit( BookModel bookModel, int flags )
	{
		this( bookModel, flags, 0 );
	}

	public RefEdit( BookModel bookModel, int flags, int columns )
	{
		super( columns );
		m_bookModel = bookModel;
		m_flags = flags;
	}

	public boolean isEmpty()
	{
		return getText().trim().length() == 0;
	}

	/**
	 *  The formula typed, or null when the field is empty.
	 */
	public CalcFormula getFormula() throws DialogDataException
	{
		View view = m_bookModel.getSSView();
		BookImpl book = view.getBook();
		book.getLock();
		try
		{
			return book.getCalcEngine().parse( getText().trim(), book, view.getSheet(), m_bookModel.getActiveRow(),
					m_bookModel.getActiveCol(), m_flags, null, book.getGroup().getBasicLocaleInfo() );
		}
		catch ( F1Exception e )
		{
			throw new DialogDataException( this, e );
		}
		finally
		{
			book.releaseLock();
		}
	}

	/**
	 *  The text of the formula typed, once it is known to parse.
	 */
	public String getFormulaString() throws DialogDataException
	{
		getFormula();
		return getText().trim();
	}

	/**
	 *  Shows the formula, or empties the field for null.
	 */
	public void setFormula( CalcFormula formula )
	{
		if ( formula == null )
		{
			setText( "" );
			return;
		}
		View view = m_bookModel.getSSView();
		BookImpl book = view.getBook();
		book.getLock();
		try
		{
			setText( book.getCalcEngine().unparse( formula, book, view.getSheet(), m_bookModel.getActiveRow(),
					m_bookModel.getActiveCol(), book.getGroup().getBasicLocaleInfo() ).toString() );
		}
		finally
		{
			book.releaseLock();
		}
	}

	/**
	 *  Shows an absolute reference to the area of the view's sheet.
	 */
	public void setFormulaToRange( TArea area )
	{
		try
		{
			String text = m_bookModel.formatRCNr( area.getRow1(), area.getCol1(), true );
			if ( !area.isSingleCell() )
			{
				text += ":" + m_bookModel.formatRCNr( area.getRow2(), area.getCol2(), true );
			}
			setText( text );
		}
		catch ( F1Exception e )
		{
			setText( "" );
		}
	}
}
