package com.f1j.swing.common;

import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.impl.paint.AbstractFont;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.UnderlineStyle;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.ui.drawing.MFTextAreaIF;
import com.f1j.ui.mvc.TextArea;
import com.f1j.ui.mvc.TextAreaListener;

import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.ParagraphView;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 *  The Swing text area of a multi-font text, which the Swing adapter makes to edit a cell, a
 *  textbox or a chart's text in place. Each character keeps its font under FONT in its attributes,
 *  beside the Swing attributes it is shown with at the area's scale; typed text takes the input
 *  font. Its listeners are told of each change of the text, as state 0 with the position and the
 *  length, of each move of the caret, as state 4 with the selection's start and length, and of
 *  right clicks.
 */
public class MultiFontTextArea extends JTextPane implements MFTextAreaIF
{
	public static final long serialVersionUID = 1L;

	/**
	 *  The attribute that holds a character's font.
	 */
	static final Object FONT = "f1jFont";

	private final Adapter m_adapter;

	private final Vector<com.f1j.mvc.TextAreaListener> m_listeners = new Vector<com.f1j.mvc.TextAreaListener>();

	private final boolean m_bWrap;

	private Font m_inputFont;

	private int m_iScale = 100;

	private int m_iHorzAlign = 1;

	private int m_iTopMargin;

	private boolean m_bWantsMouseEvents;

	private Object m_viewData;

	MultiFontTextArea( Adapter adapter, boolean bWrap )
	{
		m_adapter = adapter;
		m_bWrap = bWrap;
		setEditorKit( new MultiFontEditorKit() );
		setMargin( new Insets( 0, 0, 0, 0 ) );
		getDocument().addDocumentListener( new DocumentListener()
		{
			public void insertUpdate( DocumentEvent e )
			{
				fireUpdate( 0, e.getOffset(), e.getLength() );
			}

			public void removeUpdate( DocumentEvent e )
			{
				fireUpdate( 0, e.getOffset(), e.getLength() );
			}

			public void changedUpdate( DocumentEvent e )
			{
				fireUpdate( 0, e.getOffset(), e.getLength() );
			}
		} );
		addCaretListener( new javax.swing.event.CaretListener()
		{
			public void caretUpdate( javax.swing.event.CaretEvent e )
			{
				// the input font is the font of the character before the caret
				if ( e.getDot() > 0 )
				{
					m_inputFont = getFontAt( e.getDot() - 1 );
				}
				fireUpdate( 4, getSelectionStart(), getSelectionEnd() - getSelectionStart() );
			}
		} );
		addMouseListener( new MouseAdapter()
		{
			public void mousePressed( MouseEvent e )
			{
				if ( e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3 )
				{
					for ( int i = 0; i < m_listeners.size(); i++ )
					{
						m_listeners.elementAt( i ).rightClick( e.getX(), e.getY() );
					}
				}
			}
		} );
	}

	/**
	 *  The listeners are told under the view's lock, as they may measure the text.
	 */
	private void fireUpdate( int iState, int iStart, int iLen )
	{
		m_adapter.getLock();
		try
		{
			for ( int i = 0; i < m_listeners.size(); i++ )
			{
				if ( m_listeners.elementAt( i ) instanceof TextAreaListener )
				{
					( (TextAreaListener)m_listeners.elementAt( i ) ).update( this, iState, iStart, iLen );
				}
			}
		}
		finally
		{
			m_adapter.releaseLock();
		}
	}

	// ---------------------------------------------------------------- text and fonts

	public String getTxt()
	{
		return getText();
	}

	/**
	 *  The text in font, or, without one, in the font of its first character, the input font when
	 *  it has none. An area that has never been given a font counts as changed.
	 */
	public boolean setTxt( String str, Font font )
	{
		boolean bChanged = font != null || m_inputFont == null || !str.equals( getText() );
		if ( font == null )
		{
			font = getLength() > 0 ? getFontAt( 0 ) : inputFont();
		}
		if ( bChanged )
		{
			try
			{
				getDocument().remove( 0, getLength() );
				getDocument().insertString( 0, str, attributes( font ) );
			}
			catch ( BadLocationException e )
			{
				throw new IllegalStateException( e );
			}
			align();
			setInputFont( font );
		}
		return bChanged;
	}

	public boolean addTxt( String str, Font font )
	{
		return insertTxt( str, getLength(), font );
	}

	/**
	 *  Without a font, the text takes the font of the character before it, else the input font.
	 */
	public boolean insertTxt( String str, int iPos, Font font )
	{
		if ( str.length() == 0 )
		{
			return false;
		}
		if ( font == null )
		{
			font = iPos > 0 ? getFontAt( iPos - 1 ) : inputFont();
		}
		try
		{
			getDocument().insertString( iPos, str, attributes( font ) );
		}
		catch ( BadLocationException e )
		{
			throw new IllegalArgumentException( e );
		}
		return true;
	}

	/**
	 *  An empty range sets the input font.
	 */
	public boolean setFnt( Font fnt, int iPos, int iLen )
	{
		if ( iLen <= 0 )
		{
			boolean bChanged = !fnt.equals( inputFont() );
			setInputFont( fnt );
			return bChanged;
		}
		MFTextRuns runs = getRuns();
		getStyledDocument().setCharacterAttributes( iPos, iLen, attributes( fnt ), true );
		// the text typed at the caret goes on in the font of the character before it
		if ( getCaretPosition() > iPos && getCaretPosition() <= iPos + iLen )
		{
			setInputFont( fnt );
		}
		return !runs.equals( getRuns() );
	}

	/**
	 *  The runs of the text, one a font, each from its first character; an empty text has the
	 *  input font's.
	 */
	public MFTextRuns getRuns()
	{
		MFTextRuns runs = new MFTextRuns();
		Font last = null;
		for ( int iPos = 0; iPos < getLength(); )
		{
			Element elem = getStyledDocument().getCharacterElement( iPos );
			Font font = getFont( elem.getAttributes() );
			if ( last == null || !last.equals( font ) )
			{
				runs.addFont( font, iPos );
				last = font;
			}
			iPos = elem.getEndOffset();
		}
		if ( last == null )
		{
			runs.addFont( inputFont(), 0 );
		}
		return runs;
	}

	private int getLength()
	{
		return getDocument().getLength();
	}

	private Font getFontAt( int iPos )
	{
		return getFont( getStyledDocument().getCharacterElement( iPos ).getAttributes() );
	}

	private Font getFont( AttributeSet attrs )
	{
		Font font = (Font)attrs.getAttribute( FONT );
		return font != null ? font : inputFont();
	}

	/**
	 *  The font with the Swing attributes that show it at the area's scale.
	 */
	private SimpleAttributeSet attributes( Font font )
	{
		SimpleAttributeSet attrs = new SimpleAttributeSet();
		attrs.addAttribute( FONT, font );
		StyleConstants.setFontFamily( attrs, font.getName() );
		// twips to pixels at the screen's resolution, then to the scale
		StyleConstants.setFontSize( attrs, Math.max( 1, Adapter.round( font.getHeightTwips() * DC.getScreenResolution() * m_iScale, 144000 ) ) );
		StyleConstants.setBold( attrs, font.isBold() );
		StyleConstants.setItalic( attrs, font.isItalic() );
		StyleConstants.setUnderline( attrs, font.getUnderline() != UnderlineStyle.NONE );
		StyleConstants.setStrikeThrough( attrs, font.isStrikeout() );
		StyleConstants.setForeground( attrs, m_adapter.getColor( font.getColor() ) );
		return attrs;
	}

	/**
	 *  Shows each character anew in its font.
	 */
	private void restyle()
	{
		for ( int iPos = 0; iPos < getLength(); )
		{
			Element elem = getStyledDocument().getCharacterElement( iPos );
			iPos = elem.getEndOffset();
			getStyledDocument().setCharacterAttributes( elem.getStartOffset(), iPos - elem.getStartOffset(),
				attributes( getFont( elem.getAttributes() ) ), true );
		}
		setInputFont( inputFont() );
	}

	/**
	 *  A copy, which the caller may change and set again.
	 */
	public Font getInputFont()
	{
		return inputFont().clone( null );
	}

	private Font inputFont()
	{
		if ( m_inputFont == null )
		{
			m_inputFont = AbstractFont.getLocalSansSerif( new Font(), m_adapter.getGroup(), 200, false, false );
		}
		return m_inputFont;
	}

	/**
	 *  Text typed from here on takes the font, until the caret moves.
	 */
	public void setInputFont( Font fontIn )
	{
		m_inputFont = fontIn;
		MutableAttributeSet input = getInputAttributes();
		input.removeAttributes( input );
		input.addAttributes( attributes( fontIn ) );
	}

	/**
	 *  Changes a copy of the font of each selected character, or of the input font when nothing is
	 *  selected.
	 */
	private void changeFont( Consumer<Font> change )
	{
		int iStart = getSelectionStart();
		int iEnd = getSelectionEnd();
		if ( iStart == iEnd )
		{
			Font font = inputFont().clone( null );
			change.accept( font );
			setInputFont( font );
			return;
		}
		for ( int iPos = iStart; iPos < iEnd; )
		{
			Element elem = getStyledDocument().getCharacterElement( iPos );
			int iRunEnd = Math.min( iEnd, elem.getEndOffset() );
			Font font = getFont( elem.getAttributes() ).clone( null );
			change.accept( font );
			getStyledDocument().setCharacterAttributes( iPos, iRunEnd - iPos, attributes( font ), true );
			iPos = iRunEnd;
		}
	}

	public void setFontName( final String strName )
	{
		changeFont( font -> font.setName( strName ) );
	}

	/**
	 *  The size in points.
	 */
	public void setFontSize( final int iPointSize )
	{
		changeFont( font -> font.setHeightPoints( iPointSize ) );
	}

	public void setFontBold( final boolean bFlag )
	{
		changeFont( font -> font.setBold( bFlag ) );
	}

	public void setFontItalic( final boolean bFlag )
	{
		changeFont( font -> font.setItalic( bFlag ) );
	}

	public void setFontUnderline( final boolean bFlag )
	{
		changeFont( font -> font.setUnderline( bFlag ? UnderlineStyle.SINGLE : UnderlineStyle.NONE ) );
	}

	public void setFontStrikeout( final boolean bFlag )
	{
		changeFont( font -> font.setStrikeout( bFlag ) );
	}

	/**
	 *  A palette color or an RGB value.
	 */
	public void setFontColor( final int iColor )
	{
		changeFont( font -> font.setColor( ColorImpl.createCompatiblePaletteColor( iColor ) ) );
	}

	public char charAt( int i )
	{
		return getText().charAt( i );
	}

	public int indexOf( char ch )
	{
		return getText().indexOf( ch );
	}

	/**
	 *  Sets the text only where it differs, so the caret stays where it is otherwise.
	 */
	public void setCheckedText( String text )
	{
		if ( !getText().equals( text ) )
		{
			setTxt( text, null );
		}
	}

	// ---------------------------------------------------------------- alignment, margins, scale

	/**
	 *  1 is left, 2 center, 3 right, 5 and 7 justified.
	 */
	public boolean setHorzAlign( int iAlign )
	{
		if ( iAlign == m_iHorzAlign )
		{
			return false;
		}
		m_iHorzAlign = iAlign;
		align();
		return true;
	}

	private void align()
	{
		SimpleAttributeSet attrs = new SimpleAttributeSet();
		StyleConstants.setAlignment( attrs, m_iHorzAlign == 2 ? StyleConstants.ALIGN_CENTER : m_iHorzAlign == 3 ? StyleConstants.ALIGN_RIGHT
			: m_iHorzAlign == 5 || m_iHorzAlign == 7 ? StyleConstants.ALIGN_JUSTIFIED : StyleConstants.ALIGN_LEFT );
		getStyledDocument().setParagraphAttributes( 0, getLength() + 1, attrs, false );
	}

	public int getHorzAlign()
	{
		return m_iHorzAlign;
	}

	/**
	 *  The percentage the fonts are shown at.
	 */
	public void setScale( int iScale )
	{
		if ( iScale != m_iScale )
		{
			m_iScale = iScale;
			restyle();
		}
	}

	/**
	 *  The space above the text, inside the border; a negative margin moves the text up.
	 */
	public boolean setTopMargin( int iMargin )
	{
		if ( iMargin == m_iTopMargin )
		{
			return false;
		}
		m_iTopMargin = iMargin;
		setMargin( new Insets( iMargin, 0, 0, 0 ) );
		return true;
	}

	public int getTopMargin()
	{
		return m_iTopMargin;
	}

	/**
	 *  The border's widths, and the margins but the top one, on each side.
	 */
	public Rect getBorderMargin()
	{
		Insets insets = getInsets();
		return new Rect( insets.left, insets.top - m_iTopMargin, insets.right, insets.bottom );
	}

	public void setEmptyBorder()
	{
		setBorder( BorderFactory.createEmptyBorder() );
	}

	public com.f1j.impl.drawing.paint.DC getDC()
	{
		return m_adapter.getDC();
	}

	// ---------------------------------------------------------------- the clipboard and the view

	public void cut( Object paramObj )
	{
		cut();
	}

	public void copy( Object paramObj )
	{
		copy();
	}

	public void paste( Object paramObj )
	{
		paste();
	}

	public void setViewData( Object vd )
	{
		m_viewData = vd;
	}

	public Object getViewData()
	{
		return m_viewData;
	}

	/**
	 *  Whether the view's controller gets the mouse events over the area; the area places its
	 *  caret itself unless it is asked to.
	 */
	public void setWantsMouseEvents( boolean bFlag )
	{
		m_bWantsMouseEvents = bFlag;
	}

	public boolean wantsMouseEvents()
	{
		return m_bWantsMouseEvents;
	}

	public Object getNativeTextComponent()
	{
		return this;
	}

	public boolean isFocus()
	{
		return isFocusOwner();
	}

	public void addListener( TextAreaListener listener )
	{
		m_listeners.addElement( listener );
	}

	/**
	 *  The associate is told of right clicks, and of the changes too when it listens to text
	 *  areas.
	 */
	void addAssociate( com.f1j.mvc.TextAreaListener associate )
	{
		if ( associate != null )
		{
			m_listeners.addElement( associate );
		}
	}

	public void removeListener( TextAreaListener listener )
	{
		m_listeners.removeElement( listener );
	}

	/**
	 *  Takes the text and the selection of the other area.
	 */
	public void syncTo( TextArea textArea )
	{
		if ( textArea != null )
		{
			setCheckedText( textArea.getText() );
			select( textArea.getSelectionStart(), textArea.getSelectionEnd() );
		}
	}

	// ---------------------------------------------------------------- the component

	public void getBounds( Rectangle r )
	{
		java.awt.Rectangle rect = getBounds();
		r.setBounds( rect.x, rect.y, rect.width, rect.height );
	}

	public void setBoundsWithClip( int x, int y, int width, int height, int left, int top, int right, int bottom )
	{
		// the clip is ignored
		setBounds( x, y, width, height );
	}

	public void destroy()
	{
		m_listeners.removeAllElements();
	}

	/**
	 *  The styled editor kit, whose paragraphs are not broken into lines when the area does not
	 *  wrap.
	 */
	class MultiFontEditorKit extends StyledEditorKit
	{
		public static final long serialVersionUID = 1L;

		public ViewFactory getViewFactory()
		{
			final ViewFactory factory = super.getViewFactory();
			return new ViewFactory()
			{
				public View create( Element elem )
				{
					if ( m_bWrap || !AbstractDocument.ParagraphElementName.equals( elem.getName() ) )
					{
						return factory.create( elem );
					}
					return new ParagraphView( elem )
					{
						public int getFlowSpan( int index )
						{
							return Short.MAX_VALUE;
						}
					};
				}
			};
		}
	}
}
