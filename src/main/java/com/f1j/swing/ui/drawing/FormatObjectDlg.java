package com.f1j.swing.ui.drawing;

import com.f1j.drawing.Format;
import com.f1j.drawing.ShapeRange;
import com.f1j.mvc.UndoableEdit;
import com.f1j.stdgui.ui.drawing.Resources;
import com.f1j.swing.engine.drawing.DrawingClient;
import com.f1j.util.F1Exception;

/**
 * Format object dialog.
 */
public class FormatObjectDlg extends TabDialog
{
	/**
	 * Page flags. kAllPages sets all low 16 bits, so it includes every flag below.
	 */
	public static final int kAllPages				= 0xffff;
	public static final int kColorsAndLinesPage		= 1 << 0;
	public static final int kSizePage				= 1 << 1;
	public static final int kPicturePage			= 1 << 2;
	public static final int kPropertiesPage			= 1 << 3;
	public static final int kProtectionPage			= 1 << 4;
	public static final int kFontPage				= 1 << 5;
	public static final int kAlignmentPage			= 1 << 6;
	public static final int kMarginsPage			= 1 << 7;
	public static final int kFormControlPage		= 1 << 8;

	/**
	 * Constructs a new object format dialog.
	 * 
	 * @param dg The drawing client.
	 */
	public FormatObjectDlg(DrawingClient dg)
	{
		this(dg, kAllPages);
	}

	/**
	 * Constructs a new object format dialog.
	 * 
	 * @param dg The drawing client.
	 * @param nPages Flags defining which pages to include.
	 */
	public FormatObjectDlg(DrawingClient dg, int nPages)
	{
		super(dg, true, 1073741831, false);
		// The format must be read from the selection before addPages, which checks which of its
		// parts are in use.
		initFormat();
		addPages(nPages);
		// The title needs m_sel, so it is set after initFormat.
		updateTitle();
	}

	/**
	 * Adds the specified pages to the dialog.
	 * 
	 * @param nPages Flags defining which pages to include.
	 */
	protected void addPages(int nPages)
	{
		// A tab is added only when its flag is set and the selection uses that part. Colors and
		// lines needs either fill or line. The properties, protection, font, alignment, margins
		// and form control flags add no tab here.
		if ((nPages & kColorsAndLinesPage) != 0 && (m_format.fill().isUsed() || m_format.line().isUsed())) addTab(new TabColorsAndLines(this,
				m_format.fill(), m_format.line()));
		if ((nPages & kSizePage) != 0 && m_format.placement().isUsed()) addTab(new TabSize(this, m_format.placement()));
		if ((nPages & kPicturePage) != 0 && m_format.picture().isUsed()) addTab(new TabPicture(this, m_format.picture()));
	}

	/** Initializes the format object. */
	protected void initFormat()
	{
		m_sel = m_dg.getSelectedShapes();
		m_format = m_sel.getFormat();
	}

	protected void afterSetTabs()
	{
		// Applies the edited format to the whole selection.
		m_sel.setFormat(m_format);
	}

	protected int getDefaultIndex()
	{
		return s_nDefaultIndex;
	}

	protected void setDefaultIndex(int nDefaultIndex)
	{
		s_nDefaultIndex = nDefaultIndex;
	}

	/**
	 * Static, so every object format dialog shares one remembered tab index.
	 */
	static int			s_nDefaultIndex	= 0;

	protected UndoableEdit createUndoableEdit() throws F1Exception
	{
		Resources rDlg = Resources.lockAndGetResources(m_client.getAdapter().getGroup());
		return com.f1j.drawing.UndoableEdit.getPropertiesEdit(m_dg.getDrawingModelImpl().getView(),
				rDlg.getString(1073741855));
	}

	private void updateTitle()
	{
		// The title is a resource pattern filled in with the selection's description.
		setTitle(Resources.formatString(
			Resources.lockAndGetResources(m_client.getAdapter().getGroup()).getString(1073741858),
			getObjectDescription()));
	}

	protected String getObjectDescription()
	{
		return m_sel.getDescription();
	}

	/** The selection. */
	public ShapeRange	m_sel;

	/** A temporary copy of the format. */
	public Format		m_format;
}
