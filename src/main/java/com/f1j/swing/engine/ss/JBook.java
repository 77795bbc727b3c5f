/*
 * A Swing spreadsheet component that builds a View and a Controller over a Book in init, wraps
 * them in a BookModelImpl kept in m_bookModel, and forwards most of its public API to that model.
 * It also holds one counted reference on the attached book's Document, and every path that
 * switches books releases the old reference before taking the new one. Per-event listener Vectors
 * are changed only under the book group lock, and the inner ListenerAdapter receives view,
 * controller and book callbacks and passes each one to the matching Vector. Hyperlink clicks are
 * resolved by a chain of fallbacks. Serialization writes either the whole workbook or just a file
 * name, and readObject rebuilds all wiring by calling init with deserializing set.
 */
package com.f1j.swing.engine.ss;

import com.obvivio.util.Debug;
import com.f1j.chart.ViewEvent;
import com.f1j.chart.ViewListener;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataSourceCollection;
import com.f1j.drawing.GraphicFrameImpl;
import com.f1j.image.GenericBitmap;
import com.f1j.image.GifRleEncoder;
import com.f1j.image.PngEncoder;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.io.OISInputStream;
import com.f1j.mvc.ModalHook;
import com.f1j.mvc.ModalHookClient;
import com.f1j.office.CompatibilityMode;
import com.f1j.ss.AccessDeniedException;
import com.f1j.ss.Action;
import com.f1j.ss.Book;
import com.f1j.ss.BookImpl;
import com.f1j.ss.BookListener;
import com.f1j.ss.BookModel;
import com.f1j.ss.BookModelImpl;
import com.f1j.ss.BookView;
import com.f1j.ss.BookViewInfo;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.CallbackManager;
import com.f1j.ss.CellFormat;
import com.f1j.ss.CellRef;
import com.f1j.ss.ConditionalFormat;
import com.f1j.ss.Controller;
import com.f1j.ss.Document;
import com.f1j.ss.DrawingModel;
import com.f1j.ss.FindReplaceInfo;
import com.f1j.ss.GRObject;
import com.f1j.ss.Hyperlink;
import com.f1j.ss.NumberFormat;
import com.f1j.ss.PrintInfo;
import com.f1j.ss.Range;
import com.f1j.ss.RangeRef;
import com.f1j.ss.ReadParams;
import com.f1j.ss.ReadResults;
import com.f1j.ss.ReportPreviewException;
import com.f1j.ss.Selection;
import com.f1j.ss.SelectionException;
import com.f1j.ss.SelectionFormat;
import com.f1j.ss.Sheet;
import com.f1j.ss.SheetViewInfo;
import com.f1j.ss.TArea;
import com.f1j.ss.TAreaConst;
import com.f1j.ss.View;
import com.f1j.ss.WriteParams;
import com.f1j.ss.datarange.DataRange;
import com.f1j.ss.datarange.DataRangeModel;
import com.f1j.ss.filter.AutoFilter;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.ss.pivot.PivotRangeModel;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.swing.common.Panel;
import com.f1j.swing.engine.chart.JChart;
import com.f1j.swing.engine.drawing.DrawingClient;
import com.f1j.ui.mvc.UIListener;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.InvalidIndexException;
import com.f1j.util.Obj;
import com.f1j.util.Resources;
import com.f1j.util.Trial;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EventListener;
import java.util.Vector;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JComponent;
import javax.swing.JDialog;

/**
 *  Swing spreadsheet component. It owns a View and a Controller on a Book and
 *  delegates the BookModel interface to a BookModelImpl built on them.
 */
public class JBook extends Panel implements DrawingClient, BookModel, ViewListener, KeyListener, ModalHookClient, Serializable
{
	/**
	 * Fixed value, so streams written by writeObject stay readable by this class as long as the
	 * stream layout it writes is unchanged.
	 */
	public static final long serialVersionUID = 1L;

	/**
	 * Created in init over the current BookImpl; book(), sheet(), selection(), palette() and
	 * sheetViewInfo() all read through it. Being transient, it is rebuilt by init during
	 * readObject rather than restored from the stream.
	 */
	protected transient View m_ssView;

	/**
	 * Built in init from m_ssView and installed on the view; it receives the modal hook and the
	 * activation and update notifications from the ModalHookClient methods.
	 */
	protected transient Controller m_ssController;

	/**
	 * When non-empty, writeObject stores only this name (format 1) and writes the book to that
	 * file; readObject sets it from the stream, and attachToFileName compares it across open books
	 * so one workbook file can be shared.
	 */
	transient String m_fileName;

	/**
	 * Document of the attached book, held with one addRef per component; every book switch calls
	 * releaseDocumentWithoutException on the old value before calling addRef on the new one,
	 * keeping the count balanced.
	 */
	private Document m_document;

	/**
	 * Last hook given to setModalHook; kept here for getModalHook and also forwarded to the
	 * controller.
	 */
	private ModalHook m_modalHook;

	public void addColPageBreak( int col ) throws F1Exception
	{
		m_bookModel.addColPageBreak( col );

	}

	public GRObject addObject( short type, double x, double y, double width, double height ) throws F1Exception
	{
		return m_bookModel.addObject( type, x, y, width, height );
	}

	public void addPageBreak() throws F1Exception
	{
		m_bookModel.addPageBreak();

	}

	public GRObject addPicture( double x, double y, double width, double height, byte pictureData[] ) throws F1Exception
	{
		return m_bookModel.addPicture( x, y, width, height, pictureData );
	}

	public GRObject addPicture( double x, double y, double width, double height, URL url ) throws F1Exception
	{
		return m_bookModel.addPicture( x, y, width, height, url );
	}

	public GRObject addPolygon( double x, double y, double width, double height, Point vertex[], boolean bInside )
			throws F1Exception
	{
		return m_bookModel.addPolygon( x, y, width, height, vertex, bInside );
	}

	public void addRowPageBreak( int row ) throws F1Exception
	{
		m_bookModel.addRowPageBreak( row );
	}

	public void addSelection( int row1, int col1, int row2, int col2 ) throws F1Exception
	{
		m_bookModel.addSelection( row1, col1, row2, col2 );

	}

	public void addSelection( GRObject object )
	{
		m_bookModel.addSelection( object );
	}

	/**
	 * Drops this component's reference on m_document and clears the field. An IOException from
	 * release is rethrown as an unchecked UndeclaredThrowableException so that attach and destroy,
	 * which declare no IOException, can call it. It dereferences m_document directly, so a
	 * document must be held when it runs.
	 */
	private void releaseDocumentWithoutException()
	{
		try
		{
			m_document.release();
			m_document = null;
		}
		catch ( IOException e )
		{
			throw new UndeclaredThrowableException( e );
		}
	}

	/**
	 * Attaches the model to the source book first and only then swaps the document reference, so
	 * m_document always ends up matching the book the model now shows.
	 */
	public void attach( Book sourceBook )
	{
		m_bookModel.attach( sourceBook );
		releaseDocumentWithoutException();
		m_document = sourceBook.getDocument();
		m_document.addRef();
	}

	public void attach( BookModel bookModel )
	{
		// Same order as the Book overload, with the document reached through the model's book.
		m_bookModel.attach( bookModel );
		releaseDocumentWithoutException();
		m_document = bookModel.getBook().getDocument();
		m_document.addRef();
	}

	/**
	 * Unlike the other overloads, the document reference changes only when the named book turns
	 * out to have a different Document; if the same document comes back, its single reference is
	 * left untouched instead of being released and added again.
	 */
	public void attach( String bookName ) throws F1Exception
	{
		m_bookModel.attach( bookName );
		//if the document has changed correctly update my reference
		if ( m_document != m_bookModel.getBook().getDocument() )
		{
			releaseDocumentWithoutException();
			m_document = m_bookModel.getBook().getDocument();
			m_document.addRef();
		}
	}

	public void autoFreezePanes() throws F1Exception
	{
		m_bookModel.autoFreezePanes();

	}

	public void autoSplitView( boolean horizontal, boolean vertical ) throws F1Exception
	{
		m_bookModel.autoSplitView( horizontal, vertical );

	}

	public static int color2RGB( Color color )
	{
		// Packs only the red, green and blue parts through PaletteImpl.RGB, so any alpha in the
		// AWT colour is dropped; rgb2Color is the reverse mapping.
		return PaletteImpl.RGB( color.getRed(), color.getGreen(), color.getBlue() );
	}

	public void cancelEdit()
	{
		m_bookModel.cancelEdit();

	}

	public int charWidthToTwips( int nWidth ) throws F1Exception
	{
		// Pure delegation; the model does the conversion between character widths and twips, with
		// twipsToCharWidth going the other way.
		return m_bookModel.charWidthToTwips( nWidth );
	}

	public void checkRecalc()
	{
		m_bookModel.checkRecalc();
	}

	public void clearRange( int row1, int col1, int row2, int col2, short options ) throws F1Exception
	{
		m_bookModel.clearRange( row1, col1, row2, col2, options );
	}

	public void copyAll( BookModel sourceBookModel ) throws F1Exception
	{
		m_bookModel.copyAll( sourceBookModel );
	}

	public void copyAllToBook( Book targetBook ) throws F1Exception
	{
		m_bookModel.copyAllToBook( targetBook );
	}

	public void copyDataFromArray( int row1, int col1, int row2, int col2, int sheet, double[][] numbers )
			throws F1Exception
	{
		m_bookModel.copyDataFromArray( row1, col1, row2, col2, sheet, numbers );
	}

	public void copyDataToArray( int row1, int col1, int row2, int col2, int sheet, double[][] numbers )
			throws F1Exception
	{
		m_bookModel.copyDataToArray( row1, col1, row2, col2, sheet, numbers );
	}

	public void copyRange( int row1, int col1, int row2, int col2, int sheet, BookModel targetModel, int targetSheet,
			int targetRow1, int targetCol1, int targetRow2, int targetCol2 ) throws F1Exception
	{
		// Fills in the fixed mergeTypes value 7, so this overload behaves like the twelve-argument
		// overload called with 7.
		m_bookModel.copyRange( row1, col1, row2, col2, sheet, targetModel, targetSheet, targetRow1, targetCol1,
				targetRow2, targetCol2, (short)7 );
	}

	public void copyRange( int row1, int col1, int row2, int col2, BookModel targetModel, int targetRow1, int targetCol1,
			int targetRow2, int targetCol2 ) throws F1Exception
	{
		// Same fixed mergeTypes value 7 as the sheet-based overload, here working on the current
		// sheet of each model.
		m_bookModel
				.copyRange( row1, col1, row2, col2, targetModel, targetRow1, targetCol1, targetRow2, targetCol2,
						(short)7 );
	}

	public void copyRange( int row1, int col1, int row2, int col2, BookModel targetModel, int targetRow1, int targetCol1,
			int targetRow2, int targetCol2, short mergeTypes ) throws F1Exception
	{
		m_bookModel
				.copyRange( row1, col1, row2, col2, targetModel, targetRow1, targetCol1, targetRow2, targetCol2,
						mergeTypes );
	}

	public void copyRange( int row1, int col1, int row2, int col2, int sheet, BookModel targetModel, int targetSheet,
			int targetRow1, int targetCol1, int targetRow2, int targetCol2, short mergeTypes ) throws F1Exception
	{
		m_bookModel.copyRange( row1, col1, row2, col2, sheet, targetModel, targetSheet, targetRow1, targetCol1,
				targetRow2, targetCol2, mergeTypes );
	}

	public void deleteAutoFillItems( int col ) throws F1Exception
	{
		m_bookModel.deleteAutoFillItems( col );
	}

	public void deleteDefinedName( String name ) throws F1Exception
	{
		m_bookModel.deleteDefinedName( name );

	}

	public void deleteRange( int row1, int col1, int row2, int col2, short shift ) throws F1Exception
	{
		m_bookModel.deleteRange( row1, col1, row2, col2, shift );
	}

	public void deleteSheets( int sheetN, int sheetCount ) throws F1Exception
	{
		m_bookModel.deleteSheets( sheetN, sheetCount );

	}

	public void deleteSheet() throws SelectionException, InvalidArgumentException, AccessDeniedException
	{
		m_bookModel.deleteSheet();
	}

	public void deleteSheet( Range range ) throws SelectionException, InvalidArgumentException, AccessDeniedException
	{
		m_bookModel.deleteSheet( range );
	}

	public void editCopyDown() throws F1Exception
	{
		m_bookModel.editCopyDown();
	}

	public void editCopyRight() throws F1Exception
	{
		m_bookModel.editCopyRight();
	}

	public void editDelete( short shift ) throws F1Exception
	{
		m_bookModel.editDelete( shift );
	}

	public void editDeleteSheets() throws F1Exception
	{
		m_bookModel.editDeleteSheets();
	}

	public void editInsert( short shift ) throws F1Exception
	{
		m_bookModel.editInsert( shift );
	}

	public void editInsertSheets() throws F1Exception
	{
		m_bookModel.editInsertSheets();
	}

	public void endEdit() throws F1Exception
	{
		m_bookModel.endEdit();
	}

	public String errorNumberToText( short errorCode ) throws F1Exception
	{
		return m_bookModel.errorNumberToText( errorCode );
	}

	public void filePrint( boolean showDialog ) throws F1Exception
	{
		// Passes a null print job, leaving the model to handle printing without a caller-supplied
		// job.
		filePrint( showDialog, null );
	}

	public void filePrint( boolean showDialog, Object printJob ) throws F1Exception
	{
		m_bookModel.filePrint( showDialog, printJob );

	}

	public void fileBookPrint( Object o, PrintRequestAttributeSet as ) throws F1Exception
	{

		m_bookModel.fileBookPrint( o, as );
	}

	public void printObject( GRObject grObj, boolean showDialog ) throws F1Exception
	{
		// Passes a null print job, as filePrint(boolean) does.
		printObject( grObj, showDialog, null );
	}

	public void printObject( GRObject grObj, boolean showDialog, Object printJob ) throws F1Exception
	{
		m_bookModel.printObject( grObj, showDialog, printJob );
	}

	public void filePrintPreview() throws F1Exception
	{
		m_bookModel.filePrintPreview();
	}

	public FindReplaceInfo find( String findWhat, int dlgOptions ) throws F1Exception
	{
		return m_bookModel.find( findWhat, dlgOptions );
	}

	public FindReplaceInfo findFirst( int startRow, int startCol, int endRow, int endCol, int startSheet,
			int endSheet, String findWhat, int findOptions ) throws F1Exception
	{
		return m_bookModel.findFirst( startRow, startCol, endRow, endCol, startSheet, endSheet, findWhat, findOptions );
	}

	public FindReplaceInfo findFirst( String findWhat, int findOptions ) throws F1Exception
	{
		return m_bookModel.findFirst( findWhat, findOptions );
	}

	public FindReplaceInfo findFirst( int row, int col, int lastFlatRow, int lastFlatCol, String findWhat,
			int findOptions ) throws F1Exception
	{
		return m_bookModel.findFirst( row, col, lastFlatRow, lastFlatCol, findWhat, findOptions );
	}

	public FindReplaceInfo findNext( String findWhat, int findOptions, FindReplaceInfo outOfFind )
	{
		return m_bookModel.findNext( findWhat, findOptions, outOfFind );
	}

	public FindReplaceInfo findNext( String findWhat, int findOptions ) throws F1Exception
	{
		return m_bookModel.findNext( findWhat, findOptions );
	}

	public void flushModifiedEvents()
	{
		m_bookModel.flushModifiedEvents();
	}

	public String formatRCNr( int flatRow, int flatCol, boolean isColNumberAbsolute ) throws F1Exception
	{
		return m_bookModel.formatRCNr( flatRow, flatCol, isColNumberAbsolute );
	}

	public RangeRef formulaToRangeRef( final String text ) throws F1Exception
	{
		return m_bookModel.formulaToRangeRef( text );
	}

	public RangeRef formulaToRangeRefLocal( final String text ) throws F1Exception
	{
		return m_bookModel.formulaToRangeRefLocal( text );
	}

	public void freezePanes( int firstScrollRow, int firstScrollCol, int lastTopRow, int lastLeftCol, boolean setFocus )
			throws F1Exception
	{
		m_bookModel.freezePanes( firstScrollRow, firstScrollCol, lastTopRow, lastLeftCol, setFocus );
	}

	public CellRef getActiveCell() throws F1Exception
	{
		return m_bookModel.getActiveCell();
	}

	public Range getActiveCellEx() throws SelectionException, F1Exception
	{
		return m_bookModel.getActiveCellEx();
	}

	public Range getActiveCellEx( final Range resultRange ) throws SelectionException, F1Exception
	{
		return m_bookModel.getActiveCellEx( resultRange );
	}

	public int getActiveCol()
	{
		return m_bookModel.getActiveCol();
	}

	public int getActivePane()
	{
		return m_bookModel.getActivePane();
	}

	public int getActiveRow()
	{
		return m_bookModel.getActiveRow();
	}

	public String getApplicationName()
	{
		return m_bookModel.getApplicationName();
	}

	public String getAutoFillItems( int index ) throws F1Exception
	{
		return m_bookModel.getAutoFillItems( index );
	}

	public int getAutoFillItemsCount()
	{
		return m_bookModel.getAutoFillItemsCount();
	}

	/**
	 * Returns the book as the model sees it; the lock-checked book() further down reaches the same
	 * object through m_ssView instead.
	 */
	public Book getBook()
	{
		return m_bookModel.getBook();
	}

	public BookModel getBookModelImpl()
	{
		return m_bookModel.getBookModelImpl();
	}

	public BookViewInfo getBookViewInfo()
	{
		return m_bookModel.getBookViewInfo();
	}

	public CellFormat getAppliedCellFormat( int row, int col, int sheetN ) throws F1Exception
	{
		return m_bookModel.getAppliedCellFormat( row, col, sheetN );
	}

	public void getCellFormat( CellFormat buffer )
	{
		m_bookModel.getCellFormat( buffer );
	}

	public void getCellFormat( CellFormat buffer, int row1, int col1, int row2, int col2 ) throws F1Exception
	{
		m_bookModel.getCellFormat( buffer, row1, col1, row2, col2 );
	}

	public void getCellFormat( CellFormat buffer, int row1, int col1, int sheetNum1, int row2, int col2, int sheetNum2 )
			throws F1Exception
	{
		m_bookModel.getCellFormat( buffer, row1, col1, sheetNum1, row2, col2, sheetNum2 );
	}

	public CellFormat getCellFormat()
	{
		return m_bookModel.getCellFormat();
	}

	public CellFormat getCellFormat( int row1, int col1, int row2, int col2 ) throws F1Exception
	{
		return m_bookModel.getCellFormat( row1, col1, row2, col2 );
	}

	public CellFormat getCellFormat( int row1, int col1, int sheetNum1, int row2, int col2, int sheetNum2 ) throws F1Exception
	{
		return m_bookModel.getCellFormat( row1, col1, sheetNum1, row2, col2, sheetNum2 );
	}

	public String getCellText() throws F1Exception
	{
		return m_bookModel.getCellText();
	}

	public String getClip() throws F1Exception
	{
		return m_bookModel.getClip();
	}

	public String getClipValues() throws F1Exception
	{
		return m_bookModel.getClipValues();
	}

	public int getCol() throws F1Exception
	{
		return m_bookModel.getCol();
	}

	public int getColOutlineLevel( int col ) throws F1Exception
	{
		return m_bookModel.getColOutlineLevel( col );
	}

	public String getColText( int col ) throws F1Exception
	{
		return m_bookModel.getColText( col );
	}

	public int getColWidth( int col ) throws F1Exception
	{
		return m_bookModel.getColWidth( col );
	}

	public int getColWidthTwips( int col ) throws F1Exception
	{
		return m_bookModel.getColWidthTwips( col );
	}

	public short getColWidthUnits()
	{
		return m_bookModel.getColWidthUnits();
	}

	public CompatibilityMode getCompatibilityMode()
	{
		return m_bookModel.getCompatibilityMode();
	}

	public ConditionalFormat[] getConditionalFormats() throws F1Exception
	{
		return m_bookModel.getConditionalFormats();
	}

	public DataRangeCollection getDataRangeCollection( int sheet ) throws F1Exception
	{
		return m_bookModel.getDataRangeCollection( sheet );
	}

	public DataSourceCollection getDataSourceCollection()
	{
		return m_bookModel.getDataSourceCollection();
	}

	public int getDefaultColWidth()
	{
		return m_bookModel.getDefaultColWidth();
	}

	public String getDefaultFontName()
	{
		return m_bookModel.getDefaultFontName();
	}

	public int getDefaultFontSize()
	{
		return m_bookModel.getDefaultFontSize();
	}

	public int getDefaultRowHeight()
	{
		return m_bookModel.getDefaultRowHeight();
	}

	public String getDefinedName( String name ) throws F1Exception
	{
		return m_bookModel.getDefinedName( name );
	}

	public String getDefinedName( int index ) throws F1Exception
	{
		return m_bookModel.getDefinedName( index );
	}

	public int getDefinedNameCount()
	{
		return m_bookModel.getDefinedNameCount();
	}

	public String getDefinedNameLocal( String name ) throws F1Exception
	{
		return m_bookModel.getDefinedNameLocal( name );
	}

	public Document getDocument()
	{
		// Returns the Document reference this component holds, not one read from the model, so it
		// changes only through the attach methods, init and destroy.
		return m_document;
	}

	public DrawingModel getDrawing()
	{
		return m_bookModel.getDrawing();
	}

	public com.f1j.drawing.DrawingModel getDrawingDrawing()
	{
		// Returns the same object as getDrawing, but typed as the drawing package's DrawingModel
		// for callers that need that interface.
		return m_bookModel.getDrawing();
	}

	public String getEntry( int row, int col ) throws F1Exception
	{
		return m_bookModel.getEntry( row, col );
	}

	public String getEntry() throws F1Exception
	{
		return m_bookModel.getEntry();
	}

	public String getEntry( int flatRow, int flatCol, int sheetNum ) throws F1Exception
	{
		return m_bookModel.getEntry( flatRow, flatCol, sheetNum );
	}

	public String getEntry( String aName ) throws F1Exception
	{
		return m_bookModel.getEntry( aName );
	}

	public String getFileName()
	{
		return m_bookModel.getFileName();
	}

	public NumberFormat getFirstNumberFormat() throws F1Exception
	{
		return m_bookModel.getFirstNumberFormat();
	}

	public GRObject getFirstObject()
	{
		return m_bookModel.getFirstObject();
	}

	public int getFixedCol()
	{
		return m_bookModel.getFixedCol();
	}

	public int getFixedCols()
	{
		return m_bookModel.getFixedCols();
	}

	public int getFixedRow()
	{
		return m_bookModel.getFixedRow();
	}

	public int getFixedRows()
	{
		return m_bookModel.getFixedRows();
	}

	public String getFormattedText( int flatRow, int flatCol ) throws F1Exception
	{
		return m_bookModel.getFormattedText( flatRow, flatCol );
	}

	public String getFormattedText( int flatRow, int flatCol, int sheetNum ) throws F1Exception
	{
		return m_bookModel.getFormattedText( flatRow, flatCol, sheetNum );
	}

	public String getFormattedText() throws F1Exception
	{
		return m_bookModel.getFormattedText();
	}

	public String getFormula() throws F1Exception
	{
		return m_bookModel.getFormula();
	}

	public String getFormula( int row, int col ) throws F1Exception
	{
		return m_bookModel.getFormula( row, col );
	}

	public String getFormula( int row, int col, int sheet ) throws F1Exception
	{
		return m_bookModel.getFormula( row, col, sheet );
	}

	public String getFormulaLocal( int row, int col ) throws F1Exception
	{
		return m_bookModel.getFormulaLocal( row, col );
	}

	public String getFormulaLocal( int row, int col, int sheet ) throws F1Exception
	{
		return m_bookModel.getFormulaLocal( row, col, sheet );
	}

	public String getFormulaLocal() throws F1Exception
	{
		return m_bookModel.getFormulaLocal();
	}

	public String getGroup()
	{
		return m_bookModel.getGroup();
	}

	public int getHeaderHeight()
	{
		return m_bookModel.getHeaderHeight();
	}

	public int getHeaderWidth()
	{
		return m_bookModel.getHeaderWidth();
	}

	public int getIterationMax()
	{
		return m_bookModel.getIterationMax();
	}

	public double getIterationMaxChange()
	{
		return m_bookModel.getIterationMaxChange();
	}

	public int getLastCol()
	{
		return m_bookModel.getLastCol();
	}

	public int getLastColForRow( int row ) throws F1Exception
	{
		return m_bookModel.getLastColForRow( row );
	}

	public int getLastRow()
	{
		return m_bookModel.getLastRow();
	}

	public int getLeftCol() throws F1Exception
	{
		return m_bookModel.getLeftCol();
	}

	public int getLeftCol( int sheet ) throws F1Exception
	{
		return m_bookModel.getLeftCol( sheet );
	}

	public void getLock()
	{
		m_bookModel.getLock();
	}

	public int getMaxCol()
	{
		return m_bookModel.getMaxCol();
	}

	public int getMaxRow()
	{
		return m_bookModel.getMaxRow();
	}

	public int getMinCol()
	{
		return m_bookModel.getMinCol();
	}

	public int getMinRow()
	{
		return m_bookModel.getMinRow();
	}

	public short getMode()
	{
		return m_bookModel.getMode();
	}

	public int getNextColPageBreak( int col ) throws F1Exception
	{
		return m_bookModel.getNextColPageBreak( col );
	}

	public NumberFormat getNextNumberFormat( NumberFormat current ) throws F1Exception
	{
		return m_bookModel.getNextNumberFormat( current );
	}

	public int getNextRowPageBreak( int row ) throws F1Exception
	{
		return m_bookModel.getNextRowPageBreak( row );
	}

	public double getNumber( int row, int col, int sheet ) throws F1Exception
	{
		return m_bookModel.getNumber( row, col, sheet );
	}

	public double getNumber( int row, int col ) throws F1Exception
	{
		return m_bookModel.getNumber( row, col );
	}

	public double getNumber() throws F1Exception
	{
		return m_bookModel.getNumber();
	}

	public int getNumSheets()
	{
		return m_bookModel.getNumSheets();
	}

	public GRObject getObject( String name )
	{
		return m_bookModel.getObject( name );
	}

	public GRObject getObject( int index )
	{
		return m_bookModel.getObject( index );
	}

	public short getParameterType( int position ) throws F1Exception
	{
		return m_bookModel.getParameterType( position );
	}

	public short getPolyEditMode()
	{
		return m_bookModel.getPolyEditMode();
	}

	public String getPrintArea() throws F1Exception
	{
		return m_bookModel.getPrintArea();
	}

	public String getPrintAreaLocal() throws F1Exception
	{
		return m_bookModel.getPrintAreaLocal();
	}

	public double getPrintBottomMargin()
	{
		return m_bookModel.getPrintBottomMargin();
	}

	public String getPrintFooter()
	{
		return m_bookModel.getPrintFooter();
	}

	public double getPrintFooterMargin()
	{
		return m_bookModel.getPrintFooterMargin();
	}

	public String getPrintHeader()
	{
		return m_bookModel.getPrintHeader();
	}

	public double getPrintHeaderMargin()
	{
		return m_bookModel.getPrintHeaderMargin();
	}

	public double getPrintLeftMargin()
	{
		return m_bookModel.getPrintLeftMargin();
	}

	public double getPrintRightMargin()
	{
		return m_bookModel.getPrintRightMargin();
	}

	public int getPrintScale()
	{
		return m_bookModel.getPrintScale();
	}

	public int getPrintScaleFitHPages()
	{
		return m_bookModel.getPrintScaleFitHPages();
	}

	public int getPrintScaleFitVPages()
	{
		return m_bookModel.getPrintScaleFitVPages();
	}

	public String getPrintTitles() throws F1Exception
	{
		return m_bookModel.getPrintTitles();
	}

	public String getPrintTitlesLocal() throws F1Exception
	{
		return m_bookModel.getPrintTitlesLocal();
	}

	public double getPrintTopMargin()
	{
		return m_bookModel.getPrintTopMargin();
	}

	public ReadResults getReadResults()
	{
		return m_bookModel.getReadResults();
	}

	public ReportParameterCollection getReportParameterCollection()
	{
		return m_bookModel.getReportParameterCollection();
	}

	public int getRow() throws F1Exception
	{
		return m_bookModel.getRow();
	}

	public int getRowHeight( int row ) throws F1Exception
	{
		return m_bookModel.getRowHeight( row );
	}

	public int getRowOutlineLevel( int row ) throws F1Exception
	{
		return m_bookModel.getRowOutlineLevel( row );
	}

	public String getRowText( int row ) throws F1Exception
	{
		return m_bookModel.getRowText( row );
	}

	public GRObject getSelectedObject( int index ) throws F1Exception
	{
		return m_bookModel.getSelectedObject( index );
	}

	public int getSelectedObjectCount()
	{
		return m_bookModel.getSelectedObjectCount();
	}

	/**
	 * Returns the number of selected sheets.
	 * <P>
	 * @return       Number of selected sheets.
	 */
	public int getSelectedSheetCount()
	{
		// Counts the sheet indexes from 0 to getSheetCount()-1 that BookViewInfo marks as
		// selected. It takes no lock itself, and book() asserts the group lock, so with assertions
		// enabled callers must already hold it.
		Book book = book();
		BookViewInfo bookViewInfo = getSSView().getBookViewInfo();

		int count = 0;
		int sheetCount = book.getSheetCount();
		for ( int sheetNum = 0; sheetNum < sheetCount; ++sheetNum )
		{
			if ( bookViewInfo.isSheetSelected( sheetNum ) )
			{
				count++;
			}
		}

		return count;
	}

	/**
	 * Tests if any of the selected sheets are protected.  A sheet is
	 * protected if calling {@link Sheet#isProtected()} returns true on
	 * that sheet.
	 * <P>
	 * @return       Returns true if any of the selected sheets are
	 *               protected.  Otherwise returns false.
	 */
	public boolean isAnySelectedSheetProtected()
	{
		// Stops at the first selected sheet that is protected; unselected sheets are never
		// checked, so protected but unselected sheets do not affect the answer.
		Book book = book();
		BookViewInfo bookViewInfo = getSSView().getBookViewInfo();

		boolean isProtected = false;

		int sheetCount = book.getSheetCount();
		for ( int sheetNum = 0; sheetNum < sheetCount; ++sheetNum )
		{
			if ( bookViewInfo.isSheetSelected( sheetNum ) )
			{
				Sheet sheet = book.getSheet( sheetNum );
				if ( sheet.isProtected() )
				{
					isProtected = true;
					break;
				}
			}
		}

		return isProtected;
	}

	/**
	 * Gathers protection flags for the selected sheet currently
	 * protected.  A sheet is protected if calling {@link Sheet#isProtected()}
	 * returns true.  If more than one sheet is selected the protection flags
	 * returned represents the most restrictive flags used in any of the selected
	 * sheets.  In other words, if any of the sheets don't allow cell editing
	 * the returned flags will not have the
	 * {@link Sheet#PROTECT_FLAG_CELL_EDIT} flag set.
	 * <P>
	 * This method can be thought of simply as the "protection flags in use".
	 * The following code shows how to determine what a particular sheet
	 * doesn't allow when the sheet is protected
	 * <p><blockquote><pre>
	 * Sheet sheet = book().getSheet( sheetNum );
	 * if ( sheet.isProtected() )
	 * {
	 *     int protectionFlags = sheet.getProtectionFlags();
	 *     if ( 0 == ( protectionFlags & Sheet.PROTECT_FLAG_CELL_EDIT ) )
	 *     {
	 *         // this sheet doesn't allow cell editing
	 *     }
	 * }
	 * </pre></blockquote>
	 * <P>
	 * @return       Returns the protection flags or -1 if none of the selected
	 *               sheets are protected.  In other words, if no sheet is protected
	 *               then the return value is -1.
	 */
	public int getSelectedSheetProtectionFlags()
	{
		// Callers need the group lock here as well, because book() asserts it.
		Book book = book();
		BookViewInfo bookViewInfo = getSSView().getBookViewInfo();

		// Starting from -1, with every bit set, means the AND below keeps only bits allowed by
		// every protected selected sheet. Example: flags 6 and 3 give -1 & 6 = 6, then 6 & 3 = 2.
		// With no protected selection the value stays -1.
		int protectionFlags = -1;

		int sheetCount = book.getSheetCount();
		for ( int sheetNum = 0; sheetNum < sheetCount; ++sheetNum )
		{
			if ( bookViewInfo.isSheetSelected( sheetNum ) )
			{
				Sheet sheet = book.getSheet( sheetNum );
				if ( sheet.isProtected() )
				{
					protectionFlags &= sheet.getProtectionFlags();
				}
			}
		}

		return protectionFlags;
	}

	public Range getSelectedRange()
	{
		return m_bookModel.getSelectedRange();
	}

	public Range getSelectedRange( final Range resultRange )
	{
		return m_bookModel.getSelectedRange( resultRange );
	}

	public RangeRef getSelection( int selectionNumber ) throws F1Exception
	{
		return m_bookModel.getSelection( selectionNumber );
	}

	public String getSelection()
	{
		return m_bookModel.getSelection();
	}

	public int getSelectionCount()
	{
		return m_bookModel.getSelectionCount();
	}

	public String getSelectionLocal()
	{
		return m_bookModel.getSelectionLocal();
	}

	public int getSelEndCol() throws F1Exception
	{
		return m_bookModel.getSelEndCol();
	}

	public int getSelEndRow() throws F1Exception
	{
		return m_bookModel.getSelEndRow();
	}

	public int getSelStartCol() throws F1Exception
	{
		return m_bookModel.getSelStartCol();
	}

	public int getSelStartRow() throws F1Exception
	{
		return m_bookModel.getSelStartRow();
	}

	public int getSheet()
	{
		return m_bookModel.getSheet();
	}

	public String getSheetName( int sheet ) throws F1Exception
	{
		return m_bookModel.getSheetName( sheet );
	}

	public SheetViewInfo getSheetViewInfo()
	{
		return m_bookModel.getSheetViewInfo();
	}

	public short getShowHScrollBar()
	{
		return m_bookModel.getShowHScrollBar();
	}

	public short getShowSelections()
	{
		return m_bookModel.getShowSelections();
	}

	public short getShowTabs()
	{
		return m_bookModel.getShowTabs();
	}

	public short getShowVScrollBar()
	{
		return m_bookModel.getShowVScrollBar();
	}

	public boolean getSplitPos( Point pos )
	{
		return m_bookModel.getSplitPos( pos );
	}

	public Controller getSSController()
	{
		// Returns the controller built in init; it is replaced only by another init call.
		return m_ssController;
	}

	public View getSSView()
	{
		return m_ssView;
	}

	public String getTabbedText( int flatRow1, int flatCol1, int flatRow2, int flatCol2, boolean formatted )
			throws F1Exception
	{
		return m_bookModel.getTabbedText( flatRow1, flatCol1, flatRow2, flatCol2, formatted );
	}

	public String getText( int flatRow, int flatCol ) throws F1Exception
	{
		return m_bookModel.getText( flatRow, flatCol );
	}

	public String getText( int flatRow, int flatCol, int sheetNum ) throws F1Exception
	{
		return m_bookModel.getText( flatRow, flatCol, sheetNum );
	}

	public int getTextSelectionStart() throws F1Exception
	{
		return m_bookModel.getTextSelectionStart();
	}

	public int getTextSelectionEnd() throws F1Exception
	{
		return m_bookModel.getTextSelectionEnd();
	}

	public CellFormat[] getTextFormats() throws F1Exception
	{
		return m_bookModel.getTextFormats();
	}

	public int[] getTextFormatPositions() throws F1Exception
	{
		return m_bookModel.getTextFormatPositions();
	}

	public String getTopLeftText()
	{
		return m_bookModel.getTopLeftText();
	}

	public int getTopRow() throws F1Exception
	{
		return m_bookModel.getTopRow();
	}

	public int getTopRow( int sheet ) throws F1Exception
	{
		return m_bookModel.getTopRow( sheet );
	}

	public short getType( int flatRow, int flatCol ) throws F1Exception
	{
		return m_bookModel.getType( flatRow, flatCol );
	}

	public short getType( int flatRow, int flatCol, int sheetNum ) throws F1Exception
	{
		return m_bookModel.getType( flatRow, flatCol, sheetNum );
	}

	public short getType() throws F1Exception
	{
		return m_bookModel.getType();
	}

	public int getViewScale()
	{
		return m_bookModel.getViewScale();
	}

	public String getWorkbookName()
	{
		return m_bookModel.getWorkbookName();
	}

	public boolean hasDrawing()
	{
		return m_bookModel.hasDrawing();
	}

	public boolean hasPivotGroup()
	{
		return m_bookModel.hasPivotGroup();
	}

	public boolean hasReportFunctionsGroup()
	{
		return m_bookModel.hasReportFunctionsGroup();
	}

	public void initWorkbook() throws F1Exception, OutOfMemoryError
	{
		m_bookModel.initWorkbook();
	}

	public void insertRange( int row1, int col1, int row2, int col2, short shift ) throws F1Exception
	{
		m_bookModel.insertRange( row1, col1, row2, col2, shift );
	}

	public void insertSheets( int beforeSheetN, int count ) throws F1Exception
	{
		m_bookModel.insertSheets( beforeSheetN, count );
	}

	public void insertSheet() throws SelectionException, AccessDeniedException
	{
		m_bookModel.insertSheet();
	}

	public boolean isAllowArrows()
	{
		return m_bookModel.isAllowArrows();
	}

	public boolean isAllowAutoFill()
	{
		return m_bookModel.isAllowAutoFill();
	}

	public boolean isAllowCellTextDlg()
	{
		return m_bookModel.isAllowCellTextDlg();
	}

	public boolean isAllowDelete()
	{
		return m_bookModel.isAllowDelete();
	}

	public boolean isAllowDesigner()
	{
		return m_bookModel.isAllowDesigner();
	}

	public boolean isAllowEditHeaders()
	{
		return m_bookModel.isAllowEditHeaders();
	}

	public boolean isAllowFillRange()
	{
		return m_bookModel.isAllowFillRange();
	}

	public boolean isAllowFormulas()
	{
		return m_bookModel.isAllowFormulas();
	}

	public boolean isAllowInCellEditing()
	{
		return m_bookModel.isAllowInCellEditing();
	}

	public boolean isAllowLockedCellsErrMsg()
	{
		return m_bookModel.isAllowLockedCellsErrMsg();
	}

	public boolean isAllowMoveRange()
	{
		return m_bookModel.isAllowMoveRange();
	}

	public boolean isAllowNewShapes()
	{
		return m_bookModel.isAllowNewShapes();
	}

	public boolean isAllowObjSelections()
	{
		return m_bookModel.isAllowObjSelections();
	}

	public boolean isAllowResize()
	{
		return m_bookModel.isAllowResize();
	}

	public boolean isAllowSelections()
	{
		return m_bookModel.isAllowSelections();
	}

	public boolean isAllowShortcutMenus()
	{
		return m_bookModel.isAllowShortcutMenus();
	}

	public boolean isAllowTabs()
	{
		return m_bookModel.isAllowTabs();
	}

	public boolean isAutoRecalc()
	{
		return m_bookModel.isAutoRecalc();
	}

	public boolean isBorder()
	{
		return m_bookModel.isBorder();
	}

	public boolean isColHeaderSelected()
	{
		return m_bookModel.isColHeaderSelected();
	}

	public boolean isColHidden( int col ) throws F1Exception
	{
		return m_bookModel.isColHidden( col );
	}

	public boolean isColSummaryBeforeDetail()
	{
		return m_bookModel.isColSummaryBeforeDetail();
	}

	public boolean isDefaultRowHeightAutomatic()
	{
		return m_bookModel.isDefaultRowHeightAutomatic();
	}

	public boolean isEnableProtection( int sheet ) throws F1Exception
	{
		return m_bookModel.isEnableProtection( sheet );
	}

	public boolean isEnableProtection()
	{
		return m_bookModel.isEnableProtection();
	}

	public boolean isSheetProtected( int sheet ) throws InvalidArgumentException, F1Exception
	{
		return m_bookModel.isSheetProtected( sheet );
	}

	public boolean isSheetProtected()
	{
		return m_bookModel.isSheetProtected();
	}

	public boolean isAllowedSheetAction( int sheet, int actionFlag ) throws InvalidArgumentException, F1Exception
	{
		return m_bookModel.isAllowedSheetAction( sheet, actionFlag );
	}

	public boolean isAllowedSheetAction( int actionFlag )
	{
		return m_bookModel.isAllowedSheetAction( actionFlag );
	}

	public boolean isEnterMovesDown()
	{
		return m_bookModel.isEnterMovesDown();
	}

	public boolean isFormatPaintMode()
	{
		return m_bookModel.isFormatPaintMode();
	}

	public boolean isFrozenPanes()
	{
		return m_bookModel.isFrozenPanes();
	}

	public boolean isIterationEnabled()
	{
		return m_bookModel.isIterationEnabled();
	}

	public boolean isLogical() throws F1Exception
	{
		return m_bookModel.isLogical();
	}

	public boolean isLogical( int row, int col ) throws F1Exception
	{
		return m_bookModel.isLogical( row, col );
	}

	public boolean isLogical( int row, int col, int sheet ) throws F1Exception
	{
		return m_bookModel.isLogical( row, col, sheet );
	}

	public boolean isLotusEvaluation()
	{
		return m_bookModel.isLotusEvaluation();
	}

	public boolean isParameter( int index ) throws F1Exception
	{
		return m_bookModel.isParameter( index );
	}

	public boolean isParameterStripped( int index ) throws F1Exception
	{
		return m_bookModel.isParameterStripped( index );
	}

	public boolean isPasswordProtected( int index ) throws F1Exception
	{
		return m_bookModel.isPasswordProtected( index );
	}

	public boolean isSheetPasswordProtected( int sheet ) throws InvalidArgumentException, F1Exception
	{
		return m_bookModel.isSheetPasswordProtected( sheet );
	}

	public boolean isPrecisionAsDisplayed()
	{
		return m_bookModel.isPrecisionAsDisplayed();
	}

	public boolean isPrintAutoPageNumbering()
	{
		return m_bookModel.isPrintAutoPageNumbering();
	}

	public void setPrintAutoPageNumbering( boolean bValue )
	{
		m_bookModel.setPrintAutoPageNumbering( bValue );
	}

	public boolean isPrintColHeading()
	{
		return m_bookModel.isPrintColHeading();
	}

	public short getPrintPaperSize()
	{
		return m_bookModel.getPrintPaperSize();
	}

	public int getPrintPaperHeight()
	{
		return m_bookModel.getPrintPaperHeight();
	}

	public int getPrintPaperWidth()
	{
		return m_bookModel.getPrintPaperWidth();
	}

	public void setPrintPaperSize( short paperType ) throws F1Exception
	{
		m_bookModel.setPrintPaperSize( paperType );
	}

	public void setPrintPaperSize( int width, int height ) throws F1Exception
	{
		m_bookModel.setPrintPaperSize( width, height );
	}

	public int getPrintStartPageNumber()
	{
		return m_bookModel.getPrintStartPageNumber();
	}

	public void setPrintStartPageNumber( int startPageNumber ) throws F1Exception
	{
		m_bookModel.setPrintStartPageNumber( startPageNumber );
	}

	public int getPrintNumberOfCopies()
	{
		return m_bookModel.getPrintNumberOfCopies();
	}

	public void setPrintNumberOfCopies( int copies ) throws F1Exception
	{
		m_bookModel.setPrintNumberOfCopies( copies );
	}

	public boolean isPrintGridLines()
	{
		return m_bookModel.isPrintGridLines();
	}

	public boolean isPrintHCenter()
	{
		return m_bookModel.isPrintHCenter();
	}

	public boolean isPrintLandscape()
	{
		return m_bookModel.isPrintLandscape();
	}

	public boolean isPrintLeftToRight()
	{
		return m_bookModel.isPrintLeftToRight();
	}

	public boolean isPrintNoColor()
	{
		return m_bookModel.isPrintNoColor();
	}

	public boolean isPrintRowHeading()
	{
		return m_bookModel.isPrintRowHeading();
	}

	public boolean isPrintScaleFitToPage()
	{
		return m_bookModel.isPrintScaleFitToPage();
	}

	public boolean isPrintVCenter()
	{
		return m_bookModel.isPrintVCenter();
	}

	public boolean isRepaint()
	{
		return m_bookModel.isRepaint();
	}

	public boolean isRightToLeft()
	{
		return m_bookModel.isRightToLeft();
	}

	/**
	 * Get whether the row header is currently selected.  Note that any number of other
	 * headers and/or selections can also be selected, and the row header can be
	 * selected independently. Therefore, getting the selected state reveals nothing
	 * about the state of other selections.
	 * <P>
	 * @return       T/F whether the row header is currently selected
	 */
	public boolean isRowHeaderSelected()
	{
		return m_bookModel.isRowHeaderSelected();
	}

	public boolean isRowHeightAutomatic( int row ) throws F1Exception
	{
		return m_bookModel.isRowHeightAutomatic( row );
	}

	public boolean isRowHidden( int row ) throws F1Exception
	{
		return m_bookModel.isRowHidden( row );
	}

	public boolean isRowMode()
	{
		return m_bookModel.isRowMode();
	}

	public boolean isRowSummaryBeforeDetail()
	{
		return m_bookModel.isRowSummaryBeforeDetail();
	}

	public boolean isScrollToLastRC()
	{
		return m_bookModel.isScrollToLastRC();
	}

	public boolean isSheetSelected( int sheet ) throws F1Exception
	{
		return m_bookModel.isSheetSelected( sheet );
	}

	public boolean isShowColHeading()
	{
		return m_bookModel.isShowColHeading();
	}

	public boolean isShowDefinedNameInDlg( int index ) throws F1Exception
	{
		return m_bookModel.isShowDefinedNameInDlg( index );
	}

	public boolean isShowEditBar()
	{
		return m_bookModel.isShowEditBar();
	}

	public boolean isShowEditBarCellRef()
	{
		return m_bookModel.isShowEditBarCellRef();
	}

	public boolean isShowFormulas()
	{
		return m_bookModel.isShowFormulas();
	}

	public boolean isShowGridLines()
	{
		return m_bookModel.isShowGridLines();
	}

	public boolean isShowOutlines()
	{
		return m_bookModel.isShowOutlines();
	}

	public boolean isShowRowHeading()
	{
		return m_bookModel.isShowRowHeading();
	}

	public boolean isShowTypeMarkers()
	{
		return m_bookModel.isShowTypeMarkers();
	}

	public boolean isShowZeroValues()
	{
		return m_bookModel.isShowZeroValues();
	}

	public boolean isSplitView()
	{
		return m_bookModel.isSplitView();
	}

	public boolean isTopLeftHeaderSelected()
	{
		return m_bookModel.isTopLeftHeaderSelected();
	}

	public void moveRange( int row1, int col1, int row2, int col2, int rowToInsertBefore, int colToInsertBefore )
			throws F1Exception
	{
		m_bookModel.moveRange( row1, col1, row2, col2, rowToInsertBefore, colToInsertBefore );
	}

	public void setChartLocation( GraphicFrameImpl graphicFrame, int flatRow, boolean absolute, String sheetName )
			throws F1Exception
	{
		m_bookModel.setChartLocation( graphicFrame, flatRow, absolute, sheetName );
	}

	public void objectBringToFront()
	{
		m_bookModel.objectBringToFront();
	}

	public short objectPosToPixels( double x, double y, double w, double h, Rectangle pixelRect ) throws F1Exception
	{
		return m_bookModel.objectPosToPixels( x, y, w, h, pixelRect );
	}

	public short objectPosToTwips( double x, double y, double w, double h, Rectangle pixelRect ) throws F1Exception
	{
		return m_bookModel.objectPosToTwips( x, y, w, h, pixelRect );
	}

	public void objectSendToBack()
	{
		m_bookModel.objectSendToBack();
	}

	public short rangeToPixels( int minRow, int minCol, int maxRow, int maxCol, Rectangle pixelRect ) throws F1Exception
	{
		return m_bookModel.rangeToPixels( minRow, minCol, maxRow, maxCol, pixelRect );
	}

	public short rangeToTwips( int minRow, int minCol, int maxRow, int maxCol, Rectangle pixelRect ) throws F1Exception
	{
		return m_bookModel.rangeToTwips( minRow, minCol, maxRow, maxCol, pixelRect );
	}

	public short read( InputStream stream ) throws IOException, F1Exception
	{
		return m_bookModel.read( stream );
	}

	public ReadResults read( InputStream stream, ReadParams params ) throws IOException, F1Exception
	{
		return m_bookModel.read( stream, params );
	}

	public short read( String fileName ) throws IOException, F1Exception
	{
		return m_bookModel.read( fileName );
	}

	public ReadResults read( String fileName, ReadParams params ) throws IOException, F1Exception
	{
		return m_bookModel.read( fileName, params );
	}

	public short readFromBlob( byte blob[] ) throws F1Exception, IOException
	{
		return m_bookModel.readFromBlob( blob );
	}

	public ReadResults readFromBlob( byte blob[], ReadParams params ) throws F1Exception, IOException
	{
		return m_bookModel.readFromBlob( blob, params );
	}

	public short readURL( String urlName ) throws MalformedURLException, IOException, F1Exception
	{
		return m_bookModel.readURL( urlName );
	}

	public ReadResults readURL( String urlName, ReadParams params ) throws MalformedURLException, IOException,
			F1Exception
	{
		return m_bookModel.readURL( urlName, params );
	}

	public short readURL( String urlName, int startOffset, String background ) throws MalformedURLException,
			IOException, F1Exception
	{
		return m_bookModel.readURL( urlName, startOffset, background );
	}

	public ReadResults readURL( String urlName, int startOffset, String background, ReadParams params )
			throws MalformedURLException, IOException, F1Exception
	{
		return m_bookModel.readURL( urlName, startOffset, background, params );
	}

	public ReadResults readURL( URL url, ReadParams params ) throws IOException, F1Exception
	{
		return m_bookModel.readURL( url, params );
	}

	public void recalc() throws F1Exception
	{
		m_bookModel.recalc();
	}

	public void releaseLock()
	{
		m_bookModel.releaseLock();
	}

	public void removeColPageBreak( int col ) throws F1Exception
	{
		m_bookModel.removeColPageBreak( col );
	}

	public void removeObject( GRObject object ) throws F1Exception
	{
		m_bookModel.removeObject( object );
	}

	public void removePageBreak() throws F1Exception
	{
		m_bookModel.removePageBreak();
	}

	public void removeRowPageBreak( int row ) throws F1Exception
	{
		m_bookModel.removeRowPageBreak( row );
	}

	public void removeSplit()
	{
		m_bookModel.removeSplit();
	}

	public boolean replace( String findWhat, String replaceWith, int replaceOptions,
			FindReplaceInfo outOfFind ) throws F1Exception
	{
		return m_bookModel.replace( findWhat, replaceWith, replaceOptions, outOfFind );
	}

	public void saveWindowInfo()
	{
		// Same call as saveViewInfo; both names lead to the model's saveViewInfo.
		m_bookModel.saveViewInfo();
	}

	public void saveViewInfo()
	{
		m_bookModel.saveViewInfo();
	}

	public void setActiveCell( int row, int col ) throws F1Exception
	{
		m_bookModel.setActiveCell( row, col );
	}

	public void setActiveCell( final Range range ) throws SelectionException, F1Exception
	{
		m_bookModel.setActiveCell( range );
	}

	public void setActivePane( int pane ) throws F1Exception
	{
		m_bookModel.setActivePane( pane );
	}

	public void setAllowArrows( boolean allow )
	{
		m_bookModel.setAllowArrows( allow );
	}

	public void setAllowAutoFill( boolean allow )
	{
		m_bookModel.setAllowAutoFill( allow );
	}

	public void setAllowCellTextDlg( boolean allow )
	{
		m_bookModel.setAllowCellTextDlg( allow );
	}

	public void setAllowDelete( boolean allow )
	{
		m_bookModel.setAllowDelete( allow );
	}

	public void setAllowDesigner( boolean allow )
	{
		m_bookModel.setAllowDesigner( allow );
	}

	public void setAllowEditHeaders( boolean allow )
	{
		m_bookModel.setAllowEditHeaders( allow );
	}

	public void setAllowFillRange( boolean allow )
	{
		m_bookModel.setAllowFillRange( allow );
	}

	public void setAllowFormulas( boolean allow )
	{
		m_bookModel.setAllowFormulas( allow );
	}

	public void setAllowInCellEditing( boolean allow )
	{
		m_bookModel.setAllowInCellEditing( allow );
	}

	public void setAllowLockedCellsErrMsg( boolean allow )
	{
		m_bookModel.setAllowLockedCellsErrMsg( allow );
	}

	public void setAllowMoveRange( boolean allow )
	{
		m_bookModel.setAllowMoveRange( allow );
	}

	public void setAllowObjectSelections( boolean allow )
	{
		m_bookModel.setAllowObjectSelections( allow );
	}

	public void setAllowResize( boolean allow )
	{
		m_bookModel.setAllowResize( allow );
	}

	public void setAllowSelections( boolean allow )
	{
		m_bookModel.setAllowSelections( allow );
	}

	public void setAllowShortcutMenus( boolean allow )
	{
		m_bookModel.setAllowShortcutMenus( allow );
	}

	public void setAllowTabs( boolean allow )
	{
		m_bookModel.setAllowTabs( allow );
	}

	public void setApplicationName( String name )
	{
		m_bookModel.setApplicationName( name );
	}

	public void setAutoFillItems( int idx, String items ) throws F1Exception
	{
		m_bookModel.setAutoFillItems( idx, items );
	}

	public void setAutoRecalc( boolean autoRecalcFlag )
	{
		m_bookModel.setAutoRecalc( autoRecalcFlag );
	}

	public void setBorder( boolean border )
	{
		m_bookModel.setBorder( border );
	}

	public void setCellText( String value ) throws F1Exception
	{
		m_bookModel.setCellText( value );
	}

	public void setCellFormat( CellFormat format, int row1, int col1, int row2, int col2 ) throws F1Exception
	{
		m_bookModel.setCellFormat( format, row1, col1, row2, col2 );
	}

	public void setCellFormat( CellFormat format, int row1, int col1, int sheetNum1, int row2, int col2, int sheetNum2 )
			throws F1Exception
	{
		m_bookModel.setCellFormat( format, row1, col1, sheetNum1, row2, col2, sheetNum2 );
	}

	public void setCellFormat( CellFormat format ) throws F1Exception
	{
		m_bookModel.setCellFormat( format );
	}

	public void setClip( int row1, int col1, int row2, int col2 )
	{
		m_bookModel.setClip( row1, col1, row2, col2 );
	}

	public void setClip( String clipAreas ) throws F1Exception
	{
		m_bookModel.setClip( clipAreas );
	}

	public void setClipValues( String data ) throws F1Exception
	{
		m_bookModel.setClipValues( data );
	}

	public void setCol( int col ) throws F1Exception
	{
		m_bookModel.setCol( col );
	}

	public void setColHeaderSelected( boolean select )
	{
		m_bookModel.setColHeaderSelected( select );
	}

	public void setColHidden( int firstCol, int lastCol, boolean hidden ) throws F1Exception
	{
		m_bookModel.setColHidden( firstCol, lastCol, hidden );
	}

	public void setColHidden( int col, boolean hidden ) throws F1Exception
	{
		m_bookModel.setColHidden( col, hidden );
	}

	public void setColOutlineLevel( int firstCol, int lastCol, int level, boolean collapsed ) throws F1Exception
	{
		m_bookModel.setColOutlineLevel( firstCol, lastCol, level, collapsed );
	}

	public void setColSummaryBeforeDetail( boolean before )
	{
		m_bookModel.setColSummaryBeforeDetail( before );
	}

	public void setColText( int col, String text ) throws F1Exception
	{
		m_bookModel.setColText( col, text );
	}

	public void setColWidth( int firstCol, int lastCol, int width, boolean suppressUpdate ) throws F1Exception
	{
		m_bookModel.setColWidth( firstCol, lastCol, width, suppressUpdate );

	}

	public void setColWidth( int col, int width ) throws F1Exception
	{
		m_bookModel.setColWidth( col, width );
	}

	public void setColWidthAuto( int firstRow, int firstCol, int lastRow, int lastCol, boolean includeHidden )
			throws F1Exception
	{
		m_bookModel.setColWidthAuto( firstRow, firstCol, lastRow, lastCol, includeHidden );
	}

	public void setColWidthTwips( int firstCol, int lastCol, int width, boolean suppressUpdate ) throws F1Exception
	{
		m_bookModel.setColWidthTwips( firstCol, lastCol, width, suppressUpdate );
	}

	public void setColWidthTwips( int col, int width ) throws F1Exception
	{
		m_bookModel.setColWidthTwips( col, width );
	}

	public void setColWidthUnits( short units ) throws F1Exception
	{
		m_bookModel.setColWidthUnits( units );
	}

	public void setConditionalFormats( ConditionalFormat[] newFormats ) throws F1Exception
	{
		m_bookModel.setConditionalFormats( newFormats );
	}

	public void setDefaultColWidth( int width ) throws F1Exception
	{
		m_bookModel.setDefaultColWidth( width );
	}

	public void setDefaultFont( String fontName, int fontSize )
	{
		m_bookModel.setDefaultFont( fontName, fontSize );
	}

	public void setDefaultFontName( String fontName )
	{
		m_bookModel.setDefaultFontName( fontName );
	}

	public void setDefaultFontSize( int points )
	{
		m_bookModel.setDefaultFontSize( points );
	}

	public void setDefaultRowHeight( int twips ) throws F1Exception
	{
		m_bookModel.setDefaultRowHeight( twips );
	}

	public void setDefaultRowHeightAutomatic( boolean automatic ) throws F1Exception
	{
		m_bookModel.setDefaultRowHeightAutomatic( automatic );
	}

	public void setDefinedName( String name, String refersTo ) throws F1Exception
	{
		m_bookModel.setDefinedName( name, refersTo );
	}

	public void setDefinedName( String name, String refersTo, boolean isLocal, boolean isShownInUI,
			short insertSheetNum ) throws F1Exception
	{
		m_bookModel.setDefinedName( name, refersTo, isLocal, isShownInUI, insertSheetNum );
	}

	public void setDefinedNameLocal( String name, String refersTo ) throws F1Exception
	{
		m_bookModel.setDefinedNameLocal( name, refersTo );
	}

	public void setDefinedNameLocal( String name, String refersTo, boolean isLocal, boolean isShownInUI,
			short insertSheetNum ) throws F1Exception
	{
		m_bookModel.setDefinedNameLocal( name, refersTo, isLocal, isShownInUI, insertSheetNum );
	}

	public void setEnableProtection( boolean enableProtection )
	{
		m_bookModel.setEnableProtection( enableProtection );
	}

	public void setEnableProtection( int sheet, boolean sheetProtected, String sheetPassword ) throws F1Exception
	{
		m_bookModel.setEnableProtection( sheet, sheetProtected, sheetPassword );
	}

	public void setSheetProtection( int sheet, boolean protect, String password, int protectionFlags )
			throws InvalidArgumentException, F1Exception
	{
		m_bookModel.setSheetProtection( sheet, protect, password, protectionFlags );
	}

	public int getSheetProtectionFlags( int sheet ) throws InvalidArgumentException, F1Exception
	{
		return m_bookModel.getSheetProtectionFlags( sheet );
	}

	public void setEnterMovesDown( boolean enterMovesDown )
	{
		m_bookModel.setEnterMovesDown( enterMovesDown );
	}

	public void setEntry( int flatRow, int flatCol, String contents ) throws F1Exception
	{
		m_bookModel.setEntry( flatRow, flatCol, contents );
	}

	public void setEntry( String text ) throws F1Exception
	{
		m_bookModel.setEntry( text );
	}

	public void setEntry( int flatRow, int flatCol, int sheetNum, String contents ) throws F1Exception
	{
		m_bookModel.setEntry( flatRow, flatCol, sheetNum, contents );
	}

	public void setEntry( String aName, String refersTo ) throws F1Exception
	{
		m_bookModel.setEntry( aName, refersTo );
	}

	public void setFileName( String fileName ) throws IOException
	{
		m_bookModel.setFileName( fileName );
	}

	public void setFixedCol( int fixedCol ) throws F1Exception
	{
		m_bookModel.setFixedCol( fixedCol );
	}

	public void setFixedCols( int lastCol, int maxWidthInPixels ) throws F1Exception
	{
		m_bookModel.setFixedCols( lastCol, maxWidthInPixels );
	}

	public void setFixedCols( int fixedCols ) throws F1Exception
	{
		m_bookModel.setFixedCols( fixedCols );
	}

	public void setFixedRow( int fixedRow ) throws F1Exception
	{
		m_bookModel.setFixedRow( fixedRow );
	}

	public void setFixedRows( int lastRow, int maxHeightInPixels ) throws F1Exception
	{
		m_bookModel.setFixedRows( lastRow, maxHeightInPixels );
	}

	public void setFixedRows( int fixedRows ) throws F1Exception
	{
		m_bookModel.setFixedRows( fixedRows );
	}

	public void setFormatPaintMode( boolean formatPaintMode ) throws F1Exception
	{
		m_bookModel.setFormatPaintMode( formatPaintMode );
	}

	public void setFormula( int flatRow, int flatCol, String formula ) throws F1Exception
	{
		m_bookModel.setFormula( flatRow, flatCol, formula );
	}

	public void setFormula( int flatRow, int flatCol, int sheetNum, String formula ) throws F1Exception
	{
		m_bookModel.setFormula( flatRow, flatCol, sheetNum, formula );
	}

	public void setFormula( String formula ) throws F1Exception
	{
		m_bookModel.setFormula( formula );
	}

	public void setFormulaLocal( int flatRow, int flatCol, String formula ) throws F1Exception
	{
		m_bookModel.setFormulaLocal( flatRow, flatCol, formula );
	}

	public void setFormulaLocal( int flatRow, int flatCol, int sheetNum, String formula ) throws F1Exception
	{
		m_bookModel.setFormulaLocal( flatRow, flatCol, sheetNum, formula );
	}

	public void setFormulaLocal( String formula ) throws F1Exception
	{
		m_bookModel.setFormulaLocal( formula );
	}

	public void setGroup( String group ) throws F1Exception
	{
		m_bookModel.setGroup( group );
	}

	public void setHeaderHeight( int twips ) throws F1Exception
	{
		m_bookModel.setHeaderHeight( twips );
	}

	public void setHeaderSelection( boolean rowHeaders, boolean colHeaders, boolean topLeftCorner )
	{
		m_bookModel.setHeaderSelection( rowHeaders, colHeaders, topLeftCorner );
	}

	public void setHeaderWidth( int twips ) throws F1Exception
	{
		m_bookModel.setHeaderWidth( twips );
	}

	public void setIterationEnabled( boolean doIterationFlag )
	{
		m_bookModel.setIterationEnabled( doIterationFlag );
	}

	public void setIterationMax( int count )
	{
		m_bookModel.setIterationMax( count );
	}

	public void setIterationMaxChange( double delta )
	{
		m_bookModel.setIterationMaxChange( delta );
	}

	public void setLeftCol( int leftCol ) throws F1Exception
	{
		m_bookModel.setLeftCol( leftCol );
	}

	public void setLeftCol( int leftCol, int sheetNum ) throws F1Exception
	{
		m_bookModel.setLeftCol( leftCol, sheetNum );
	}

	public void setLogical( int row, int col, boolean logical ) throws F1Exception
	{
		m_bookModel.setLogical( row, col, logical );
	}

	public void setLogical( int row, int col, int sheet, boolean logical ) throws F1Exception
	{
		m_bookModel.setLogical( row, col, sheet, logical );
	}

	public void setLogical( boolean logical ) throws F1Exception
	{
		m_bookModel.setLogical( logical );
	}

	public void setLotusEvaluation( boolean isLotusEvaluation )
	{
		m_bookModel.setLotusEvaluation( isLotusEvaluation );
	}

	public void setMaxCol( int maxCol ) throws F1Exception
	{
		m_bookModel.setMaxCol( maxCol );
	}

	public void setMaxRow( int maxRow ) throws F1Exception
	{
		m_bookModel.setMaxRow( maxRow );
	}

	public void setMinCol( int minCol ) throws F1Exception
	{
		m_bookModel.setMinCol( minCol );
	}

	public void setMinRow( int minRow ) throws F1Exception
	{
		m_bookModel.setMinRow( minRow );
	}

	public void setMode( short mode ) throws F1Exception
	{
		m_bookModel.setMode( mode );
	}

	public void setNumber( int row, int col, double value ) throws F1Exception
	{
		m_bookModel.setNumber( row, col, value );
	}

	public void setNumber( int row, int col, int sheet, double value ) throws F1Exception
	{
		m_bookModel.setNumber( row, col, sheet, value );
	}

	public void setNumber( double value ) throws F1Exception
	{
		m_bookModel.setNumber( value );
	}

	public void setNumSheets( int ns ) throws F1Exception
	{
		m_bookModel.setNumSheets( ns );
	}

	public void setPolyEditMode( short polyEditMode ) throws F1Exception
	{
		m_bookModel.setPolyEditMode( polyEditMode );
	}

	public void setPrecisionAsDisplayed( boolean precisionAsDisplayed )
	{
		m_bookModel.setPrecisionAsDisplayed( precisionAsDisplayed );
	}

	public void setPrintArea( String range ) throws F1Exception
	{
		m_bookModel.setPrintArea( range );
	}

	public void setPrintAreaLocal( String range ) throws F1Exception
	{
		m_bookModel.setPrintAreaLocal( range );
	}

	public void setPrintArea() throws F1Exception
	{
		m_bookModel.setPrintArea();
	}

	public void setPrintBottomMargin( double margin )
	{
		m_bookModel.setPrintBottomMargin( margin );
	}

	public void setPrintColHeading( boolean printColHeading )
	{
		m_bookModel.setPrintColHeading( printColHeading );
	}

	public void setPrintFooter( String format )
	{
		m_bookModel.setPrintFooter( format );
	}

	public void setPrintFooterMargin( double margin )
	{
		m_bookModel.setPrintFooterMargin( margin );
	}

	public void setPrintGridLines( boolean printGridLines )
	{
		m_bookModel.setPrintGridLines( printGridLines );
	}

	public void setPrintHCenter( boolean hCenter )
	{
		m_bookModel.setPrintHCenter( hCenter );

	}

	public void setPrintHeader( String format )
	{
		m_bookModel.setPrintHeader( format );
	}

	public void setPrintHeaderMargin( double margin )
	{
		m_bookModel.setPrintHeaderMargin( margin );

	}

	public void setPrintLandscape( boolean landscape )
	{
		m_bookModel.setPrintLandscape( landscape );
	}

	public void setPrintLeftMargin( double margin )
	{
		m_bookModel.setPrintLeftMargin( margin );

	}

	public void setPrintLeftToRight( boolean leftToRight )
	{
		m_bookModel.setPrintLeftToRight( leftToRight );
	}

	public void setPrintNoColor( boolean noColor )
	{
		m_bookModel.setPrintNoColor( noColor );
	}

	public void setPrintRightMargin( double margin )
	{
		m_bookModel.setPrintRightMargin( margin );
	}

	public void setPrintRowHeading( boolean printRowHeading )
	{
		m_bookModel.setPrintRowHeading( printRowHeading );
	}

	public void setPrintScale( int percent ) throws F1Exception
	{
		m_bookModel.setPrintScale( percent );

	}

	public void setPrintScale( int percent, boolean printFitToPage_, int fitPrintHPages_, int fitPrintVPages_ )
			throws F1Exception
	{
		m_bookModel.setPrintScale( percent, printFitToPage_, fitPrintHPages_, fitPrintVPages_ );
	}

	public void setPrintScaleFitHPages( int pages ) throws F1Exception
	{
		m_bookModel.setPrintScaleFitHPages( pages );
	}

	public void setPrintScaleFitToPage( boolean fitToPage )
	{
		m_bookModel.setPrintScaleFitToPage( fitToPage );
	}

	public void setPrintScaleFitVPages( int pages ) throws F1Exception
	{
		m_bookModel.setPrintScaleFitVPages( pages );
	}

	public void setPrintTitles( String range ) throws F1Exception
	{
		m_bookModel.setPrintTitles( range );
	}

	public void setPrintTitlesLocal( String range ) throws F1Exception
	{
		m_bookModel.setPrintTitlesLocal( range );
	}

	public void setPrintTitles() throws F1Exception
	{
		m_bookModel.setPrintTitles();
	}

	public void setPrintTopMargin( double margin )
	{
		m_bookModel.setPrintTopMargin( margin );
	}

	public void setPrintVCenter( boolean centre )
	{
		m_bookModel.setPrintVCenter( centre );
	}

	public void setRepaint( boolean repaint )
	{
		m_bookModel.setRepaint( repaint );
	}

	public void setRightToLeft( boolean rightToLeft )
	{
		m_bookModel.setRightToLeft( rightToLeft );
	}

	public void setRow( int row ) throws F1Exception
	{
		m_bookModel.setRow( row );
	}

	public void setRowHeaderSelected( boolean select )
	{
		m_bookModel.setRowHeaderSelected( select );
	}

	public void setRowHeight( int firstRow, int lastRow, int heightInTwips, boolean useTwips, boolean suppressUpdate )
			throws F1Exception
	{
		m_bookModel.setRowHeight( firstRow, lastRow, heightInTwips, useTwips, suppressUpdate );
	}

	public void setRowHeight( int row, int heightInTwips ) throws F1Exception
	{
		m_bookModel.setRowHeight( row, heightInTwips );
	}

	public void setRowHeightAuto( int firstRow, int firstCol, int lastRow, int lastCol, boolean force ) throws F1Exception
	{
		m_bookModel.setRowHeightAuto( firstRow, firstCol, lastRow, lastCol, force );
	}

	public void setRowHeightAutomatic( int row, boolean automatic ) throws F1Exception
	{
		m_bookModel.setRowHeightAutomatic( row, automatic );
	}

	public void setRowHidden( int firstRow, int lastRow, boolean hidden ) throws F1Exception
	{
		m_bookModel.setRowHidden( firstRow, lastRow, hidden );
	}

	public void setRowHidden( int row, boolean hidden ) throws F1Exception
	{
		m_bookModel.setRowHidden( row, hidden );
	}

	public void setRowMode( boolean rowSelect )
	{
		m_bookModel.setRowMode( rowSelect );
	}

	public void setRowOutlineLevel( int firstRow, int lastRow, int level, boolean collapsed ) throws F1Exception
	{
		m_bookModel.setRowOutlineLevel( firstRow, lastRow, level, collapsed );
	}

	public void setRowSummaryBeforeDetail( boolean before )
	{
		m_bookModel.setRowSummaryBeforeDetail( before );

	}

	public void setRowText( int row, String text ) throws F1Exception
	{
		m_bookModel.setRowText( row, text );
	}

	public void setScrollToLastRC( boolean scrollToLastRC )
	{
		m_bookModel.setScrollToLastRC( scrollToLastRC );
	}

	public void setSelection( RangeRef rangeRef ) throws F1Exception
	{
		m_bookModel.setSelection( rangeRef );
	}

	public void setSelection( String range ) throws F1Exception
	{
		m_bookModel.setSelection( range );
	}

	public void setSelection( int row1, int col1, int row2, int col2 ) throws F1Exception
	{
		m_bookModel.setSelection( row1, col1, row2, col2 );
	}

	public void setSelection( GRObject inObject )
	{
		m_bookModel.setSelection( inObject );
	}

	public void setSelectionLocal( String range ) throws F1Exception
	{
		m_bookModel.setSelectionLocal( range );
	}

	public void setSelEndCol( int col ) throws F1Exception
	{
		m_bookModel.setSelEndCol( col );
	}

	public void setSelEndRow( int row ) throws F1Exception
	{
		m_bookModel.setSelEndRow( row );
	}

	public void setSelStartCol( int col ) throws F1Exception
	{
		m_bookModel.setSelStartCol( col );
	}

	public void setSelStartRow( int row ) throws F1Exception
	{
		m_bookModel.setSelStartRow( row );
	}

	public void setSheet( int sheet ) throws F1Exception
	{
		m_bookModel.setSheet( sheet );
	}

	public void setSheetName( int sheet, String label ) throws F1Exception
	{
		m_bookModel.setSheetName( sheet, label );
	}

	public void setSheetSelected( int sheet, boolean selectFlag ) throws F1Exception
	{
		m_bookModel.setSheetSelected( sheet, selectFlag );
	}

	public void setShowColHeading( boolean show )
	{
		m_bookModel.setShowColHeading( show );

	}

	public void setShowEditBar( boolean show )
	{
		m_bookModel.setShowEditBar( show );

	}

	public void setShowEditBarCellRef( boolean show )
	{
		m_bookModel.setShowEditBarCellRef( show );
	}

	public void setShowFormulas( boolean showFormulas )
	{
		m_bookModel.setShowFormulas( showFormulas );
	}

	public void setShowGridLines( boolean show )
	{
		m_bookModel.setShowGridLines( show );

	}

	public void setShowHScrollBar( short showHScrollBar ) throws F1Exception
	{
		m_bookModel.setShowHScrollBar( showHScrollBar );
	}

	public void setShowOutlines( boolean showOutlines )
	{
		m_bookModel.setShowOutlines( showOutlines );
	}

	public void setShowRowHeading( boolean showRowHeading )
	{
		m_bookModel.setShowRowHeading( showRowHeading );
	}

	public void setShowSelections( short showSelections ) throws F1Exception
	{
		m_bookModel.setShowSelections( showSelections );
	}

	public void setShowTabs( short showTabs ) throws F1Exception
	{
		m_bookModel.setShowTabs( showTabs );
	}

	public void setShowTypeMarkers( boolean showTypeMarkers )
	{
		m_bookModel.setShowTypeMarkers( showTypeMarkers );
	}

	public void setShowVScrollBar( short showVScrollBar ) throws F1Exception
	{
		m_bookModel.setShowVScrollBar( showVScrollBar );
	}

	public void setShowZeroValues( boolean showZeroValues )
	{
		m_bookModel.setShowZeroValues( showZeroValues );
	}

	public RangeRef setTabbedText( int row, int col, boolean allowResize, String text ) throws F1Exception
	{
		return m_bookModel.setTabbedText( row, col, allowResize, text );
	}

	public void setText( int flatRow, int flatCol, int sheetNum, String text ) throws F1Exception
	{
		m_bookModel.setText( flatRow, flatCol, sheetNum, text );
	}

	public void setText( int flatRow, int flatCol, String text ) throws F1Exception
	{
		m_bookModel.setText( flatRow, flatCol, text );
	}

	public void setTextSelection( int selStart, int selEnd ) throws F1Exception
	{
		m_bookModel.setTextSelection( selStart, selEnd );
	}

	public void setTopLeftHeaderSelected( boolean selected )
	{
		m_bookModel.setTopLeftHeaderSelected( selected );
	}

	public void setTopLeftText( String text ) throws F1Exception
	{
		m_bookModel.setTopLeftText( text );
	}

	public void setTopRow( int topRow ) throws F1Exception
	{
		m_bookModel.setTopRow( topRow );
	}

	public void setTopRow( int topRow, int sheetNum ) throws F1Exception
	{
		m_bookModel.setTopRow( topRow, sheetNum );
	}

	public void setViewScale( int viewScale ) throws F1Exception
	{
		m_bookModel.setViewScale( viewScale );
	}

	public void setWorkbookName( String name )
	{
		m_bookModel.setWorkbookName( name );
	}

	public void showActiveCell() throws F1Exception
	{
		m_bookModel.showActiveCell();
	}

	public void sort( int row1, int col1, int row2, int col2, boolean isHeader, int[] keys ) throws F1Exception
	{
		m_bookModel.sort( row1, col1, row2, col2, isHeader, keys );
	}

	public void sort3( int row1, int col1, int row2, int col2, boolean isHeader, int key0, int key1, int key2 )
			throws F1Exception
	{
		m_bookModel.sort3( row1, col1, row2, col2, isHeader, key0, key1, key2 );
	}

	public void splitView( int splitCol, int splitRow ) throws F1Exception
	{
		m_bookModel.splitView( splitCol, splitRow );
	}

	public void startEdit( boolean formulaEdit, boolean replaceCurrent, boolean editing )
	{
		m_bookModel.startEdit( formulaEdit, replaceCurrent, editing );
	}

	public void startSheetNameEdit()
	{
		m_bookModel.startSheetNameEdit();
	}

	public void swapWorkbooks( BookModel anotherBookModel )
	{
		m_bookModel.swapWorkbooks( anotherBookModel );
	}

	public void transactCommit() throws F1Exception
	{
		m_bookModel.transactCommit();
	}

	public void transactRollback() throws F1Exception
	{
		m_bookModel.transactRollback();
	}

	public void transactStart() throws F1Exception
	{
		m_bookModel.transactStart();
	}

	public int twipsToCharWidth( int twips ) throws F1Exception
	{
		return m_bookModel.twipsToCharWidth( twips );
	}

	public CellRef twipsToRC( int x, int y )
	{
		return m_bookModel.twipsToRC( x, y );
	}

	public void unfreezePanes()
	{
		m_bookModel.unfreezePanes();
	}

	public void write( String name, short format ) throws IOException, F1Exception
	{
		m_bookModel.write( name, format );
	}

	public void write( String name, WriteParams params ) throws IOException, F1Exception
	{
		m_bookModel.write( name, params );
	}

	public void write( String name, int startRow, int startCol, int endRow, int endCol, int startSheet, int endSheet,
			short format ) throws IOException, F1Exception
	{
		m_bookModel.write( name, startRow, startCol, endRow, endCol, startSheet, endSheet, format );
	}

	public void write( String name, int startRow, int startCol, int endRow, int endCol, int startSheet, int endSheet,
			WriteParams params ) throws IOException, F1Exception
	{
		m_bookModel.write( name, startRow, startCol, endRow, endCol, startSheet, endSheet, params );
	}

	public void write( OutputStream stream, short format ) throws IOException, F1Exception
	{
		m_bookModel.write( stream, format );
	}

	public void write( OutputStream stream, WriteParams params ) throws IOException, F1Exception
	{
		m_bookModel.write( stream, params );
	}

	public void write( OutputStream stream, int row1, int col1, int row2, int col2, int sheet1, int sheet2,
			short format ) throws IOException, F1Exception
	{
		m_bookModel.write( stream, row1, col1, row2, col2, sheet1, sheet2, format );
	}

	public void write( OutputStream stream, int row1, int col1, int row2, int col2, int sheet1, int sheet2,
			WriteParams params ) throws IOException, F1Exception
	{
		m_bookModel.write( stream, row1, col1, row2, col2, sheet1, sheet2, params );
	}

	public byte[] writeToBlob() throws IOException, F1Exception
	{
		return m_bookModel.writeToBlob();
	}

	public byte[] writeToBlob( WriteParams params ) throws IOException, F1Exception
	{
		return m_bookModel.writeToBlob( params );
	}

	public void writeURL( String urlName, short format ) throws MalformedURLException, IOException, F1Exception
	{
		m_bookModel.writeURL( urlName, format );
	}

	public void writeURL( String urlName, WriteParams params ) throws MalformedURLException, IOException, F1Exception
	{
		m_bookModel.writeURL( urlName, params );
	}

	public void writeURL( String urlName, int startOffset, String data, String name, short format )
			throws MalformedURLException, IOException, F1Exception
	{
		m_bookModel.writeURL( urlName, startOffset, data, name, format );
	}

	public void writeURL( String urlName, int startOffset, String data, String name, WriteParams params )
			throws MalformedURLException, IOException, F1Exception
	{
		m_bookModel.writeURL( urlName, startOffset, data, name, params );
	}

	public void writeURL( String urlName, int row1, int col1, int row2, int col2, int sheet1, int sheet2, short format )
			throws MalformedURLException, IOException, F1Exception
	{
		m_bookModel.writeURL( urlName, row1, col1, row2, col2, sheet1, sheet2, format );
	}

	public void writeURL( String urlName, int row1, int col1, int row2, int col2, int sheet1, int sheet2,
			WriteParams params ) throws MalformedURLException, IOException, F1Exception
	{
		m_bookModel.writeURL( urlName, row1, col1, row2, col2, sheet1, sheet2, params );
	}

	public void writeURL( URL url, short format ) throws IOException, F1Exception
	{
		m_bookModel.writeURL( url, format );
	}

	public void writeURL( URL url, WriteParams params ) throws IOException, F1Exception
	{
		m_bookModel.writeURL( url, params );
	}

	public void writeURL( URL url, int row1, int col1, int row2, int col2, int sheet1, int sheet2, short format )
			throws IOException, F1Exception
	{
		m_bookModel.writeURL( url, row1, col1, row2, col2, sheet1, sheet2, format );
	}

	public void writeURL( URL url, int row1, int col1, int row2, int col2, int sheet1, int sheet2,
			WriteParams params ) throws IOException, F1Exception
	{
		m_bookModel.writeURL( url, row1, col1, row2, col2, sheet1, sheet2, params );
	}

	public void writeURL( String urlName, int startOffset, String data, String name, int row1, int col1, int row2,
			int col2, int sheet1, int sheet2, short format ) throws MalformedURLException, IOException, F1Exception
	{
		m_bookModel.writeURL( urlName, startOffset, data, name, row1, col1, row2, col2, sheet1, sheet2, format );
	}

	public void writeURL( String urlName, int startOffset, String data, String name, int row1, int col1, int row2,
			int col2, int sheet1, int sheet2, WriteParams params ) throws MalformedURLException, IOException,
			F1Exception
	{
		m_bookModel.writeURL( urlName, startOffset, data, name, row1, col1, row2, col2, sheet1, sheet2, params );
	}

	public byte[] writeParametersFileToBlob( short format ) throws F1Exception
	{
		return m_bookModel.writeParametersFileToBlob( format );
	}

	public void writeParametersFile( String filename, short format ) throws F1Exception, IOException
	{
		m_bookModel.writeParametersFile( filename, format );
	}

	public void writeParametersFile( OutputStream os, short format ) throws F1Exception, IOException
	{
		m_bookModel.writeParametersFile( os, format );
	}

	public void addHyperlink( int sheet, int r0, int c0, int r1, int c1, String address, int type, String toolTip )
			throws F1Exception
	{
		m_bookModel.addHyperlink( sheet, r0, c0, r1, c1, address, type, toolTip );
	}

	public Hyperlink[] getHyperlinks( int sheet ) throws F1Exception
	{
		return m_bookModel.getHyperlinks( sheet );
	}

	public Hyperlink[] getHyperlinks( int sheet, int row, int col, int includeValidation )
	{
		return m_bookModel.getHyperlinks( sheet, row, col, includeValidation );
	}

	public void removeHyperlink( Hyperlink link ) throws F1Exception
	{
		m_bookModel.removeHyperlink( link );
	}

	public String getHyperlinkBase()
	{
		return m_bookModel.getHyperlinkBase();
	}

	public void setHyperlinkBase( String url )
	{
		m_bookModel.setHyperlinkBase( url );
	}

	public void setBookProtection( boolean protect, String password, int protectionFlags )
			throws ReportPreviewException, F1Exception
	{
		m_bookModel.setBookProtection( protect, password, protectionFlags );
	}

	public boolean isBookProtected()
	{
		return m_bookModel.isBookProtected();
	}

	public boolean isBookPasswordProtected()
	{
		return m_bookModel.isBookPasswordProtected();
	}

	public int getBookProtectionFlags()
	{
		return m_bookModel.getBookProtectionFlags();
	}

	public boolean isProhibitedBookAction( int action )
	{
		return m_bookModel.isProhibitedBookAction( action );
	}

	public Sheet checkSheet( int sheet ) throws InvalidArgumentException
	{
		return m_bookModel.checkSheet( sheet );
	}

	public static int getVersion()
	{
		// Static, so the number can be read without creating a component.
		return Obj.getVersionNumber();
	}

	public static String getVersionString()
	{
		// Looks up a string resource by numeric ID and passes it to Obj.getVersionNumberString to
		// build the displayed text.
		Resources resources = Resources.getResources( null, 1415342 );
		return Obj.getVersionNumberString( resources.getString( 1073742047 ) );
	}

	public static void main( String args[] )
	{
		// Entry point that hands the arguments to BookModelImpl.main, so starting this class
		// starts the same program.
		BookModelImpl.main( args );
	}

	public static Color rgb2Color( int rgb )
	{
		// Unpacks the red, green and blue parts with PaletteImpl accessors; the resulting Color is
		// opaque whatever the input held.
		return new Color( PaletteImpl.getRValue( rgb ), PaletteImpl.getGValue( rgb ), PaletteImpl
				.getBValue( rgb ) );
	}

	public void addCancelEditListener( CancelEditListener listener )
	{
		// Every add and remove method follows the same pattern: take the group lock, change the
		// Vector, and release the lock in finally so an exception cannot leave it held.
		getLock();
		try
		{
			// addListener creates the Vector when the field is still null, so its result must be
			// assigned back here; a listener added twice is stored twice and notified twice.
			cancelEditListeners = addListener( cancelEditListeners, listener );
		}
		finally
		{
			releaseLock();
		}
	}

	public void addChartViewListener( ChartViewListener listener )
	{
		getLock();
		try
		{
			chartViewListeners = addListener( chartViewListeners, listener );
		}
		finally
		{
			releaseLock();
		}
	}

	public void addEndEditListener( EndEditListener listener )
	{
		getLock();
		try
		{
			endEditListeners = addListener( endEditListeners, listener );
		}
		finally
		{
			releaseLock();
		}
	}

	public void addEndRecalcListener( EndRecalcListener listener )
	{
		getLock();
		try
		{
			endRecalcListeners = addListener( endRecalcListeners, listener );
		}
		finally
		{
			releaseLock();
		}
	}

	public void addHyperlinkListener( HyperlinkListener listener )
	{
		getLock();
		try
		{
			m_HyperlinkListeners = addListener( m_HyperlinkListeners, listener );
		}
		finally
		{
			releaseLock();
		}
	}

	public void addModifiedListener( ModifiedListener listener )
	{
		getLock();
		try
		{
			flushModifiedEvents(); // make sure all events go out
			modifiedListeners = addListener( modifiedListeners, listener );
		}
		finally
		{
			releaseLock();
		}
	}

	public void addObjectListener( ObjectListener listener )
	{
		getLock();
		try
		{
			objectListeners = addListener( objectListeners, listener );
		}
		finally
		{
			releaseLock();
		}
	}

	public void addSelectionChangedListener( SelectionChangedListener listener )
	{
		getLock();
		try
		{
			selectionChangedListeners = addListener( selectionChangedListeners, listener );
		}
		finally
		{
			releaseLock();
		}
	}

	public void addStartEditListener( StartEditListener listener )
	{
		getLock();
		try
		{
			startEditListeners = addListener( startEditListeners, listener );
		}
		finally
		{
			releaseLock();
		}
	}

	public void addStartRecalcListener( StartRecalcListener listener )
	{
		getLock();
		try
		{
			startRecalcListeners = addListener( startRecalcListeners, listener );
		}
		finally
		{
			releaseLock();
		}
	}

	public void addUpdateListener( UpdateListener listener )
	{
		getLock();
		try
		{
			updateListeners = addListener( updateListeners, listener );
		}
		finally
		{
			releaseLock();
		}
	}

	public void addValidationFailedListener( ValidationFailedListener listener )
	{
		getLock();
		try
		{
			validationFailedListeners = addListener( validationFailedListeners, listener );
		}
		finally
		{
			releaseLock();
		}
	}

	public void addViewChangedListener( ViewChangedListener listener )
	{
		getLock();
		try
		{
			viewChangedListeners = addListener( viewChangedListeners, listener );
		}
		finally
		{
			releaseLock();
		}
	}

	public void removeCancelEditListener( CancelEditListener listener )
	{
		getLock();
		try
		{
			// removeListener changes the Vector in place, so no assignment is needed; a null
			// Vector is ignored, and only the first matching entry is removed.
			removeListener( cancelEditListeners, listener );
		}
		finally
		{
			releaseLock();
		}
	}

	public void removeChartViewListener( ChartViewListener listener )
	{
		getLock();
		try
		{
			removeListener( chartViewListeners, listener );
		}
		finally
		{
			releaseLock();
		}
	}

	public void removeEndEditListener( EndEditListener listener )
	{
		getLock();
		try
		{
			removeListener( endEditListeners, listener );
		}
		finally
		{
			releaseLock();
		}
	}

	public void removeEndRecalcListener( EndRecalcListener listener )
	{
		getLock();
		try
		{
			removeListener( endRecalcListeners, listener );
		}
		finally
		{
			releaseLock();
		}
	}

	public void removeHyperlinkListener( HyperlinkListener listener )
	{
		getLock();
		try
		{
			removeListener( m_HyperlinkListeners, listener );
		}
		finally
		{
			releaseLock();
		}
	}

	public void removeModifiedListener( ModifiedListener listener )
	{
		getLock();
		try
		{
			flushModifiedEvents(); // make sure all events go out
			removeListener( modifiedListeners, listener );
		}
		finally
		{
			releaseLock();
		}
	}

	public void removeObjectListener( ObjectListener listener )
	{
		getLock();
		try
		{
			removeListener( objectListeners, listener );
		}
		finally
		{
			releaseLock();
		}
	}

	public void removeSelectionChangedListener( SelectionChangedListener listener )
	{
		getLock();
		try
		{
			removeListener( selectionChangedListeners, listener );
		}
		finally
		{
			releaseLock();
		}
	}

	public void removeStartEditListener( StartEditListener listener )
	{
		getLock();
		try
		{
			removeListener( startEditListeners, listener );
		}
		finally
		{
			releaseLock();
		}
	}

	public void removeStartRecalcListener( StartRecalcListener listener )
	{
		getLock();
		try
		{
			removeListener( startRecalcListeners, listener );
		}
		finally
		{
			releaseLock();
		}
	}

	public void removeUpdateListener( UpdateListener listener )
	{
		getLock();
		try
		{
			removeListener( updateListeners, listener );
		}
		finally
		{
			releaseLock();
		}
	}

	public void removeValidationFailedListener( ValidationFailedListener listener )
	{
		getLock();
		try
		{
			removeListener( validationFailedListeners, listener );
		}
		finally
		{
			releaseLock();
		}
	}

	public void removeViewChangedListener( ViewChangedListener listener )
	{
		getLock();
		try
		{
			removeListener( viewChangedListeners, listener );
		}
		finally
		{
			releaseLock();
		}
	}

	public JBook( JBook source )
	{
		// A null source passes null for both document and book, so init creates a new BookImpl
		// with a null group; otherwise the new component shares the source's Document and Book.
		this( source == null ? null : source.getDocument(), source == null ? null : source.getBook(), null );
	}

	public JBook( Book book, Group group )
	{
		// Passes no document, so init takes the document from the given book, or from a newly
		// created BookImpl in the given group when book is null.
		this( null, book, group );
	}

	public JBook( Document document )
	{
		// Reads the book from the document twice, so a null document throws NullPointerException
		// here; the book's own group is passed on.
		this( document, document.getBook(), document.getBook().getGroup() );
	}

	protected JBook( Document document, Book book, Group group )
	{
		// The panel is created with a fresh BookAdapter, and init later wires this adapter to the
		// new view and controller.
		super( new BookAdapter() );
		Trial.checkTrial( "JBook creation is not supported in the free API" );
		try
		{
			// init only declares IOException because it may release a previous document; it is
			// rethrown unchecked since the constructors declare nothing.
			init( document, book, group, false );
		}
		catch ( IOException e )
		{
			throw new UndeclaredThrowableException( e );
		}
	}

	protected void init( Document document, Book book, Group group, boolean deserializing ) throws IOException
	{
		// On a fresh component the field is still null. During readObject it is also null, because
		// default field deserialization is not used, so this release runs only when init is called
		// again on a live component.
		if ( m_document != null )
		{
			m_document.release();
		}
		if ( book == null )
		{
			// The book is chosen in this order: the given book, then the document's book, then a
			// new BookImpl in the given group (which may be null).
			book = document == null ? new BookImpl( group ) : document.getBook();
		}
		m_document = document;
		if ( document == null )
		{
			m_document = book.getDocument();
		}
		else
		{
			// When both a document and a book are given they must belong together; this is checked
			// only with assertions enabled.
			assert m_document == book.getDocument();
		}
		// Takes this component's single reference; releaseDocumentWithoutException and the attach
		// methods undo or move it.
		m_document.addRef();
		// The view, controller and listener wiring below is done under the book's own lock, which
		// is released in finally even if a step throws.
		book.getLock();
		try
		{
			if ( deserializing )
			{
				// Constructors do not run on deserialization, so the panel gets a new BookAdapter
				// here. The key listener and book initialisation below are skipped on this path.
				super.init( new BookAdapter() );
			}
			else
			{
				addKeyListener( this );
				// A book shared with another component is already initialised, so init and
				// onNewBook run at most once per BookImpl.
				if ( !( (BookImpl)book ).isInited() )
				{
					( (BookImpl)book ).init( false );
					( (BookImpl)book ).onNewBook();
				}
			}
			// Order matters: the View needs the adapter, the Controller needs the View, and the
			// adapter is initialised only once both exist.
			view = m_ssView = new View( (BookImpl)book, adapter );
			m_ssController = new Controller( m_ssView );
			view.setController( m_ssController );
			adapter.setContainer( this );
			adapter.init( m_ssView, m_ssController );
			// One ListenerAdapter is registered with the view, the controller and the book, so all
			// three event streams reach the same listener Vectors; destroy removes it from all
			// three.
			m_ssView.addViewListener( m_listenerAdapter = createListenerAdapter() );
			m_ssController.addControllerListener( m_listenerAdapter );
			book().addBookListener( m_listenerAdapter );
			// The model is built last, over the finished view and controller, and replaces any
			// model from an earlier init call.
			m_bookModel = new BookModelImpl( m_ssView, m_ssController );
			createDefaultUIListeners();
		}
		finally
		{
			book.releaseLock();
		}
	}

	public JBook()
	{
		// Chains through JBook(Book, Group) with nulls, so a new book is created.
		this( null, null );
		getLock();
		try
		{
			// Only this constructor hides the edit bar; the others keep whatever the model starts
			// with.
			setShowEditBar( false );
		}
		finally
		{
			releaseLock();
		}
	}

	public void attach( JBook source )
	{
		getLock();
		try
		{
			// The current view state is saved into the old book before the view switches, so
			// returning to that book later restores it.
			m_ssView.saveViewInfo();
			// Attaches the view directly to the source's BookImpl rather than going through
			// m_bookModel, then takes the source's Document under this component's own counted
			// reference.
			m_ssView.attach( (BookImpl)source.getBook() );
			releaseDocumentWithoutException();
			m_document = source.m_document;
			m_document.addRef();
		}
		finally
		{
			releaseLock();
		}
	}

	public Object clone()
	{
		// Returns a new component that shares this one's Document and Book, so edits through
		// either show in both; it does not call Object.clone.
		return new JBook( this );
	}

	public void childIsActive()
	{
		getLock();
		try
		{
			getAdapter().childIsActive();
		}
		finally
		{
			releaseLock();
		}
	}

	public void copyAll( JBook source ) throws F1Exception
	{
		getLock();
		try
		{
			// Copies view to view through the View objects, holding only this component's group
			// lock.
			m_ssView.copyAll( source.m_ssView );
		}
		finally
		{
			releaseLock();
		}
	}

	public void copyRange( int row1, int col1, int row2, int col2, int sheet, JBook target, int targetSheet,
			int targetRow1, int targetCol1, int targetRow2, int targetCol2 ) throws F1Exception
	{
		// Unwraps the target to its m_bookModel and uses the fixed mergeTypes value 7, as the
		// BookModel overloads do.
		m_bookModel.copyRange( row1, col1, row2, col2, sheet, target.m_bookModel, targetSheet, targetRow1, targetCol1,
				targetRow2, targetCol2, (short)7 );
	}

	public void copyRange( int row1, int col1, int row2, int col2, JBook target, int targetRow1, int targetCol1,
			int targetRow2, int targetCol2 ) throws F1Exception
	{
		m_bookModel.copyRange( row1, col1, row2, col2, target.m_bookModel, targetRow1, targetCol1, targetRow2,
				targetCol2, (short)7 );
	}

	public void copyRange( int row1, int col1, int row2, int col2, JBook target, int targetRow1, int targetCol1,
			int targetRow2, int targetCol2, short mergeTypes ) throws F1Exception
	{
		m_bookModel.copyRange( row1, col1, row2, col2, target.m_bookModel, targetRow1, targetCol1, targetRow2,
				targetCol2, mergeTypes );
	}

	public void copyRange( int row1, int col1, int row2, int col2, int sheet, JBook target, int targetSheet,
			int targetRow1, int targetCol1, int targetRow2, int targetCol2, short mergeTypes ) throws F1Exception
	{
		m_bookModel.copyRange( row1, col1, row2, col2, sheet, target.m_bookModel, targetSheet, targetRow1, targetCol1,
				targetRow2, targetCol2, mergeTypes );
	}

	public void destroy()
	{
		// Runs only while the view still has a group. The group is captured before teardown and
		// released directly, so the unlock does not go back through this component after
		// super.destroy has run.
		if ( m_ssView != null && m_ssView.getGroup() != null )
		{
			getLock();
			Group group = getBook().getGroup();
			try
			{
				// Teardown undoes init in this order: key listener, view and controller listeners,
				// the document reference, the book listener, the default UI factories, and finally
				// the panel itself.
				removeKeyListener( this );
				m_ssView.removeViewListener( m_listenerAdapter );
				m_ssController.removeControllerListener( m_listenerAdapter );
				releaseDocumentWithoutException();
				( (BookModelImpl)m_bookModel ).book().removeBookListener( m_listenerAdapter );
				destroyDefaultUIListeners();
				super.destroy();
			}
			finally
			{
				group.releaseLock();
			}
		}
	}

	public boolean doObjSelection()
	{
		return m_ssView.doObjSelection();
	}

	public void draw( Graphics graphics, int x, int y, int width, int height, int row1, int col1, int[] rowCoords,
			int[] colCoords, int row2, int col2, int scrollRow, int scrollCol ) throws F1Exception
	{
		getLock();
		try
		{
			// Wraps the caller's Graphics in an adapter DC; a null DC ends the call with
			// F1Exception code 1.
			com.f1j.swing.common.DC dc = adapter.getDC( graphics );
			if ( dc == null )
			{
				throwException( (short)1 );
			}
			// Printing options from the model's PrintInfo (no-colour, scale, horizontal and
			// vertical centring) drive this drawing, so the output follows the print setup rather
			// than the screen view.
			PrintInfo info = ( (BookModelImpl)m_bookModel.getBookModelImpl() ).printInfo();
			m_ssView.createOverlaysForPrinter();
			// The last argument is true when any of grid lines, row headings or column headings is
			// set to print.
			m_ssView.draw( dc, x, y, width, height, row1, col1, rowCoords, colCoords, row2, col2, scrollRow, scrollCol,
					true, true, info.isNoColor(), info.getScale(), info.isHCenter(), info.isVCenter(),
					info.isShowGridLines() || info.isShowRowHeading() || info.isShowColHeading() );
			adapter.release( dc );
		}
		finally
		{
			releaseLock();
		}
	}

	public void editClear( short clearType ) throws F1Exception
	{
		// Passes editing=true, so the locked-cell check in editClear(short, boolean) uses its
		// editing variant.
		editClear( clearType, true );
	}

	public void editCopy() throws SelectionException, F1Exception
	{
		m_bookModel.editCopy();
	}

	public void editCut() throws SelectionException, F1Exception
	{
		m_bookModel.editCut();
	}

	public void editPaste() throws SelectionException, F1Exception
	{
		m_bookModel.editPaste();
	}

	public void editPaste( boolean pasteValues ) throws SelectionException, F1Exception
	{
		m_bookModel.editPaste( pasteValues );
	}

	public void editPasteSpecial( short pasteWhat ) throws SelectionException, F1Exception
	{
		// Only the low three bits are accepted. Example: 5 passes and is handed to
		// editPaste(short), while 8 or 9 fails with code 2.
		if ( ( pasteWhat & ~7 ) != 0 )
		{
			throwException( (short)2 );
		}
		editPaste( pasteWhat );
	}

	public byte[] encodeImage( Image image, short imageFormat ) throws F1Exception
	{
		// Stays null for every failure path, whether an exception, an unfinished pixel grab or an
		// unsupported format, so the caller always sees the same F1Exception code 2.
		byte[] encoded = null;
		try
		{
			// Width and height of -1 grab the whole image, and forceRGB true delivers default RGB
			// ints, which is why getPixels can be cast to int[] below.
			PixelGrabber grabber = new PixelGrabber( image, 0, 0, -1, -1, true );
			if ( grabber.grabPixels() )
			{
				GenericBitmap bitmap = new GenericBitmap( grabber.getWidth(), grabber.getHeight(), false );
				bitmap.m_iImage = (int[])grabber.getPixels();
				// The encoders work on the shrunk bitmap; the GIF path checks its colour type and
				// palette size before encoding.
				GenericBitmap shrunk = bitmap.shrink();
				switch ( imageFormat )
				{
					case 0: // PNG
						encoded = new PngEncoder().encode( shrunk );
						break;
					case 1: // GIF, only for palette images of at most 256 colours
						if ( shrunk.m_nColorType == 1 && shrunk.m_red.length <= 256 )
						{
							encoded = new GifRleEncoder().encode( shrunk );
						}
						break;
					default:
						break;
				}
			}
		}
		catch ( Exception e )
		{
			encoded = null;
		}
		if ( encoded == null )
		{
			throw new F1Exception( (short)2 );
		}
		return encoded;
	}

	public int encodeImage( OutputStream stream, Image image, short imageFormat ) throws IOException, F1Exception
	{
		// Writes the full encoded array and returns its length; a failed encode throws before
		// anything reaches the stream.
		byte[] encoded = encodeImage( image, imageFormat );
		stream.write( encoded, 0, encoded.length );
		return encoded.length;
	}

	public Color getBackColor()
	{
		getLock();
		try
		{
			// Converts the palette index stored in the sheet view into an AWT Color; setBackColor
			// stores the nearest palette index, so the colour read back can differ from the one
			// set.
			return index2AWTColor( sheetViewInfo().getBackColor() );
		}
		finally
		{
			releaseLock();
		}
	}

	public BookModel getBookModel()
	{
		return m_bookModel;
	}

	public String getText() throws F1Exception
	{
		return m_bookModel.getCellText();
	}

	public static Clipboard getClipboard()
	{
		// Static: the clipboard belongs to the shared clipboard adapter, so getClipboard and
		// setClipboard affect every component at once.
		return com.f1j.swing.common.Adapter.s_clipboardAdapter.getClipboard();
	}

	public Color getExtraColor()
	{
		getLock();
		try
		{
			return index2AWTColor( sheetViewInfo().getExtraColor() );
		}
		finally
		{
			releaseLock();
		}
	}

	public JBook getFirstJWorkBook()
	{
		getLock();
		try
		{
			// Scans the listeners registered on the shared BookImpl in order and returns the panel
			// of the first View whose adapter is the Swing Adapter and whose panel is a JBook;
			// this component itself may be the answer.
			BookImpl impl = bookImpl();
			int bookListenerCount = impl.getBookListenerCount();
			for ( int idx = 0; idx < bookListenerCount; idx++ )
			{
				BookListener bookListener = impl.getBookListener( idx );
				if ( bookListener instanceof View )
				{
					View listenerView = (View)bookListener;
					if ( listenerView.getAdapter() instanceof com.f1j.swing.common.Adapter )
					{
						com.f1j.ui.mvc.Panel panel = listenerView.getAdapter().getPanel();
						if ( panel instanceof JBook )
						{
							return (JBook)panel;
						}
					}
				}
			}
			return null;
		}
		finally
		{
			releaseLock();
		}
	}

	public Graphics getGraphics()
	{
		// Falls back to the JDK adapter's Graphics when the component has none.
		Graphics graphics = super.getGraphics();
		if ( graphics == null )
		{
			graphics = com.f1j.swing.common.Adapter.getJDKAdapter().getGraphics( this );
		}
		return graphics;
	}

	public JBook getNextJWorkBook()
	{
		getLock();
		try
		{
			// Returns the JBook listed after this one in the same scan order as getFirstJWorkBook.
			// Example: with panels [A, this, B] it returns B; it returns null when this is last or
			// not found.
			BookImpl impl = bookImpl();
			int bookListenerCount = impl.getBookListenerCount();
			boolean foundThis = false;
			for ( int idx = 0; idx < bookListenerCount; idx++ )
			{
				BookListener bookListener = impl.getBookListener( idx );
				if ( bookListener instanceof View )
				{
					View listenerView = (View)bookListener;
					if ( listenerView.getAdapter() instanceof com.f1j.swing.common.Adapter )
					{
						com.f1j.ui.mvc.Panel panel = listenerView.getAdapter().getPanel();
						if ( panel instanceof JBook )
						{
							if ( foundThis )
							{
								return (JBook)panel;
							}
							if ( panel == this )
							{
								foundThis = true;
							}
						}
					}
				}
			}
			return null;
		}
		finally
		{
			releaseLock();
		}
	}

	public Color getPaletteEntry( int index ) throws F1Exception
	{
		int rgb = m_bookModel.getPaletteRGB( index );
		// Splits the packed 0xRRGGBB value. Example: 0x336699 becomes red 51, green 102, blue 153.
		return new Color( rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff );
	}

	public int getPaletteRGB( int index ) throws F1Exception
	{
		return m_bookModel.getPaletteRGB( index );
	}

	public boolean isCanEditPaste()
	{
		// Same result as canEditPaste, under the bean-style name.
		return canEditPaste();
	}

	public boolean isCanEditPasteSpecial()
	{
		return canEditPasteSpecial();
	}

	public void keyPressed( final KeyEvent event )
	{
		// F3 launches the designer
		if ( event.getKeyCode() == 114 && isAllowDesigner() )
		{
			// Inside a modal dialog the designer is not opened; the component beeps and leaves the
			// key event unconsumed.
			JDialog parentDialog = getParentDialog( this );
			if ( parentDialog != null && parentDialog.isModal() )
			{
				Obj.beep();
			}
			else
			{
				// Plain F3 passes true and Ctrl+F3 passes false; launchDesigner also passes false.
				// The event is consumed only when the designer is launched.
				designer( !event.isControlDown() );
				event.consume();
			}
		}
		else
		{
			// debugging hooks for F10 and F11, only run with assertions enabled
			assert new Debug.AssertBlock()
			{
				// The block is built and run only while evaluating the assert, so none of it runs
				// when assertions are disabled.
				protected void run()
				{
					if ( event.getKeyCode() == 121 )
					{
						JBook.this.getLock();
						try
						{
							JBook.this.saveWindowInfo();
							// F10 builds a separate temporary component, selects rows and columns
							// 1 to 2 in it, and traces the range in 1-based form with its pixel
							// rectangle. Example: the selection 1,1 to 2,2 prints as r2c2r3c3.
							JBook testBook = new JBook();
							testBook.setSelection( 1, 1, 2, 2 );
							Rectangle rectangle = new Rectangle();
							RangeRef selection = testBook.getSelection( 0 );
							short type = testBook.rangeToPixels( selection.getRow1(), selection.getCol1(),
									selection.getRow2(), selection.getCol2(), rectangle );
							Obj.actrace( "eType=" + type + " range=r" + ( selection.getRow1() + 1 ) + "c"
									+ ( selection.getCol1() + 1 ) + "r" + ( selection.getRow2() + 1 ) + "c"
									+ ( selection.getCol2() + 1 ) + " pixels=" + rectangle );
						}
						catch ( Throwable e )
						{
							com.f1j.util.Debug.logException( e );
						}
						finally
						{
							JBook.this.releaseLock();
						}
					}
					else if ( event.getKeyCode() == 122 )
					{
						JBook.this.getLock();
						try
						{
							// F11 defines the name aname as 123 in this workbook through
							// setEntry(name, refersTo), then prints what getEntry returns for it.
							JBook.this.setEntry( "aname", "123" );
							System.out.println( "getEntry(aname)=" + JBook.this.getEntry( "aname" ) );
						}
						catch ( Throwable e )
						{
							com.f1j.util.Debug.logException( e );
						}
						finally
						{
							JBook.this.releaseLock();
						}
					}
				}
			}.result();
		}
	}

	private static JDialog getParentDialog( java.awt.Component component )
	{
		// Walks up the parent chain until a JDialog is found, returning null at the top;
		// keyPressed uses it for the modal check.
		while ( component != null && !( component instanceof JDialog ) )
		{
			component = component.getParent();
		}
		return component == null ? null : (JDialog)component;
	}

	public void keyReleased( KeyEvent event )
	{
	}

	public void keyTyped( KeyEvent event )
	{
	}

	public void launchDesigner()
	{
		designer( false );
	}

	public int messageBox( String message, String title, short style )
	{
		getLock();
		try
		{
			// Runs the adapter's message box under the group lock and returns its answer code;
			// editClear compares that code with 4.
			return getAdapter().messageBox( message, title, style );
		}
		finally
		{
			releaseLock();
		}
	}

	public void rewindLock( int count )
	{
		// Hands the count to the view; it pairs with unwindLock, whose result is meant to be
		// passed back here.
		getView().rewindLock( count );
	}

	public void setBackColor( Color color )
	{
		getLock();
		try
		{
			// Maps the requested colour to the nearest palette entry (with 65 as the second
			// argument) and stores only that index.
			int nearestPaletteIndex = m_ssView.getPalette().getNearestPaletteIndex( color.getRGB(), 65 );
			sheetViewInfo().setBackColor( nearestPaletteIndex );
		}
		finally
		{
			releaseLock();
		}
	}

	public void setBoundsWithClip( int x, int y, int width, int height, int clipX, int clipY, int clipWidth,
			int clipHeight )
	{
		// Only the bounds are applied; the clip arguments are ignored.
		setBounds( x, y, width, height );
	}

	public static void setClipboard( Clipboard clipboard )
	{
		com.f1j.swing.common.Adapter.s_clipboardAdapter.setClipboard( clipboard );
	}

	public void setExtraColor( Color color )
	{
		getLock();
		try
		{
			// Same nearest-palette mapping as setBackColor but with 67 as the second argument, and
			// through palette(), which asserts the lock taken just above.
			int nearestPaletteIndex = palette().getNearestPaletteIndex( color.getRGB(), 67 );
			sheetViewInfo().setExtraColor( nearestPaletteIndex );
		}
		finally
		{
			releaseLock();
		}
	}

	public void setPaletteEntry( int index, Color color ) throws F1Exception
	{
		// Splits the Color into red, green and blue and ignores its alpha.
		m_bookModel.setPaletteRGB( index, color.getRed(), color.getGreen(), color.getBlue() );
	}

	public void setPaletteRGB( int index, int red, int green, int blue ) throws F1Exception
	{
		m_bookModel.setPaletteRGB( index, red, green, blue );
	}

	public void setPaletteRGB( int index, int rgb ) throws F1Exception
	{
		m_bookModel.setPaletteRGB( index, rgb );
	}

	public void setText( String text ) throws F1Exception
	{
		// Same as setCellText; getText() above is the matching read through getCellText.
		setCellText( text );
	}

	public void showError( Throwable e )
	{
		// Shows the exception's localized message through showError(String).
		showError( e.getLocalizedMessage() );
	}

	public void showError( String message )
	{
		// Uses the application name as the title and the fixed style 513.
		messageBox( message, getApplicationName(), (short)513 );
	}

	public void swapWorkbooks( JBook other )
	{
	}

	public int unwindLock()
	{
		return getView().unwindLock();
	}

	public void editPaste( short pasteWhat ) throws F1Exception
	{
		m_bookModel.editPaste( pasteWhat );
	}

	public File getCurrentDirectory()
	{
		return DesignerLauncher.getCurrentDirectory();
	}

	private void readObject( ObjectInputStream ois ) throws IOException
	{

		// Trace output runs only with assertions enabled, as do the other actrace and logException
		// calls in this class.
		assert Obj.actrace( "+readObject(ois=" + ois + ")" );
		removeAll(); // deserialized form should lead the book to delete all gui stuff
		// Rebuilds the view, controller, model and listeners from scratch, with a new BookImpl,
		// before any workbook data is read into it.
		init( null, null, null, true );
		getLock();
		try
		{
			// The leading short written by writeObject selects the format: 0 means workbook data
			// follows on the stream, 1 means a file name follows; any other value aborts with
			// IOException.
			switch ( ois.readShort() )
			{
				default:
					throw new IOException( "Unsupported com.f1j.swing.engine.ss.JBook format" );

				case 0:
					// format_onWorkbook:
					//	read the entire stream from ois as a workbook file type
					try
					{
						// Wraps the object stream so the book reader can consume the workbook
						// bytes directly; the wrapper is released in finally whether or not the
						// read succeeds.
						final com.obvivio.io.InputStream out = new OISInputStream( ois );
						try
						{
							( (BookImpl) book() ).read( out, null, null );
						}
						finally
						{
							out.release();
						}
						break;
					}
					catch ( final IOException iox )
					{
						// IOException passes through unchanged, while any other exception becomes
						// an IOException carrying only its message.
						throw iox;
					}
					catch ( final Exception ex )
					{
						assert Debug.logException( ex );
						throw new IOException( ex.getMessage() );
					}

				case 1:
					// format_onFileName:
					//	a file name is on the stream in this case
					m_fileName = ois.readUTF();
					assert Obj.actrace( "JBook.readObject() trying to read fileName=" + m_fileName );
					// First tries to share a workbook already open under the same file name; only
					// if none is found is the file read into this component's own book.
					if ( !( (BookModelImpl) m_bookModel.getBookModelImpl() ).attachToFileName( m_fileName ) )
					{
						book().read( m_fileName );
					}
					break;
			}
		}
		catch ( final F1Exception fx )
		{
			// F1Exception from either format is turned into IOException, the only checked
			// exception readObject may throw.
			throw new IOException( fx.getLocalizedMessage() );
		}
		finally
		{
			releaseLock();
		}
		assert Obj.actrace( "-readObject(ois=" + ois + ")" );
	}

	private void writeObject( ObjectOutputStream oos ) throws IOException
	{
		assert Obj.actrace( "+View.writeObject(oos=" + oos + ")" );
		getLock();
		try
		{
			// Saves the current view state into the book first, so the written workbook carries
			// it.
			getSSView().saveViewInfo();
			if ( m_fileName == null || m_fileName.length() == 0 )
			{
				// format_onWorkbook:
				// default private serialization of live workbook to the stream
				oos.writeShort( 0 ); //private format
				// Format 0 writes the whole book, with the current sheet, onto the object stream
				// in the format given by the constant 20; readObject's case 0 reads it back
				// through OISInputStream.
				book().write( sheet(), oos, (short)20 );
			}
			else
			{
				// format_onFileName:
				//	file name is cross platform knowledge -- write it as UTF
				oos.writeShort( 1 ); //file name format
				oos.writeUTF( m_fileName );
				// Format 1 also writes the book to the named file, so the stream carries only the
				// name and a reader needs that file to exist where it runs.
				book().write( sheet(), m_fileName, (short)20 );
			}
		}
		catch ( final F1Exception fx )
		{
			throw new IOException( fx.getLocalizedMessage() );
		}
		finally
		{
			releaseLock();
		}
		assert Obj.actrace( "-View.writeObject(oos=" + oos + ")" );
	}

	/**
	 * Always throws. Because it is a method call rather than a throw statement, the compiler still
	 * treats the code after each call site as reachable.
	 */
	final void throwException( short exceptionCode ) throws F1Exception
	{
		throw new F1Exception( exceptionCode );
	}

	// Clipboard support

	String getClip( boolean formulas ) throws F1Exception
	{
		// Uses only the first selected area and throws code 35 when nothing is selected; the
		// formulas flag is passed straight through as getTabbedText's last argument.
		getLock();
		try
		{
			checkAtLeastOneSelection();
			TAreaConst area = selection().getAreaConst( 0 );
			return getTabbedText( area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), formulas );
		}
		finally
		{
			releaseLock();
		}
	}

	boolean attachToFileName( String fileName ) throws F1Exception
	{
		// Looks through every other book in the shared cache for a JBook listener whose m_fileName
		// equals the given name, and attaches to the first match, sharing its book and Document.
		// It returns false when nothing matches, so readObject reads the file itself.
		BookImpl source = bookImpl();
		for ( int idx = 0; idx < source.m_cache.getBookCount(); idx++ )
		{
			final BookImpl anotherBook = source.m_cache.getBook( idx );
			if ( anotherBook != source )
			{
				for ( int jdx = 0; jdx < anotherBook.getBookListenerCount(); jdx++ )
				{
					final BookListener bookListener = anotherBook.getBookListener( jdx );
					if ( bookListener instanceof JBook )
					{
						JBook jworkbook = (JBook)bookListener;
						if ( ( jworkbook.m_fileName != null ) && jworkbook.m_fileName.equals( fileName ) )
						{
							attach( jworkbook );
							return true;
						}
					}
				} //each listener
			}
		} //each open book
		return false;
	}

	public final Book book()
	{
		// These accessors assume the group lock is already held and check it only with assertions
		// enabled.
		assert hasLock();
		return m_ssView.getBook();
	}

	public final Sheet sheet()
	{
		assert hasLock();
		return m_ssView.getSheet();
	}

	final BookImpl bookImpl()
	{
		assert hasLock();
		return m_ssView.getBook();
	}

	protected final boolean hasLock()
	{
		// Asks the group of the view's current book, so after an attach the answer follows the
		// newly attached book's group.
		return m_ssView.getBook().getGroup().hasLock();
	}

	void checkAtLeastOneSelection() throws F1Exception
	{
		// Shared guard for clipboard paths; an empty selection ends the call with F1Exception code
		// 35.
		if ( 0 == m_bookModel.getSelectionCount() )
		{
			throwException( (short)35 );
		}
	}

	Action action()
	{
		assert hasLock();
		// The controller's Action does the locked-cell checks and clearing used by editClear.
		return m_ssController.getAction();
	}

	Selection selection()
	{
		assert hasLock();
		return m_ssView.getSelection();
	}

	PaletteImpl palette()
	{
		assert hasLock();
		return m_ssView.getPalette();
	}

	SheetViewInfo sheetViewInfo()
	{
		assert hasLock();
		return m_ssView.getSheetViewInfo();
	}

	void editClear( short nClearType, boolean editing ) throws F1Exception
	{
		getLock();
		try
		{
			// With none of the low three bits set, the user is asked whether to clear everything.
			// Example: 0 or 8 both take this path, while 9 has a low bit and a higher bit and
			// reaches the code 2 check below.
			if ( ( nClearType & 7 ) == 0 )
			{
				// nothing to clear given: ask whether to clear everything
				final com.f1j.ss.Resources res = com.f1j.ss.Resources.getResources( getBook().getGroup() );
				final int answer;
				// With no selection there is nothing to clear, so it returns without asking.
				if ( 0 == m_bookModel.getSelectionCount() )
				{
					return;
				}
				answer = messageBox( res.getString( 1073741891 ), res.getString( 1073741892 ), (short)12 );
				// Answer code 4 repeats the call with all three low bits set; any other answer
				// clears nothing.
				if ( answer == 4 )
				{
					editClear( (short)7, editing );
				}
				return;
			}

			if ( ( nClearType & ~7 ) != 0 )
			{
				throwException( (short)2 );
			}

			// Checks locked cells before anything is cleared, using 15 when editing and 14
			// otherwise.
			action().checkLocked( editing ? (short)15 : (short)14 );
			// Clears every selected area in turn; the selection count is read again on each pass.
			for ( int i = 0; i < m_bookModel.getSelectionCount(); i++ )
			{
				action().clearRange( selection().getAreaConst( i ), false, (short)6, nClearType, true );
			}

		}
		catch ( final RuntimeException rx )
		{
			// Runtime failures from the view layer are wrapped so callers only need to handle
			// F1Exception.
			throw new F1Exception( rx );
		}
		finally
		{
			releaseLock();
		}
	}

	// Color clients

	Color index2AWTColor( int index )
	{
		// Reads the palette entry for the index and drops its alpha when building the AWT Color.
		final int argb = palette().getRGB( index );
		return new Color( PaletteImpl.getRValue( argb ), PaletteImpl.getGValue( argb ), PaletteImpl
				.getBValue( argb ) );
	}

	void designer( boolean launchVTS )
	{
		getLock();
		try
		{
			// Saves the view state before the designer opens, so it starts from the current view.
			saveWindowInfo();
			DesignerLauncher.launch( this, launchVTS );
		}
		finally
		{
			releaseLock();
		}
	}

	protected void removeListener( Vector listeners, EventListener egli )
	{
		getLock();
		try
		{
			// A Vector that was never created is ignored, so removing before any add is harmless.
			if ( listeners != null )
			{
				listeners.removeElement( egli );
			}
		}
		finally
		{
			releaseLock();
		}
	}

	protected Vector addListener( Vector theOldListeners, EventListener egli )
	{
		getLock();
		try
		{
			Vector listeners = theOldListeners;
			if ( listeners == null )
			{
				// Created lazily with room for one listener; the caller must store the returned
				// Vector.
				listeners = new Vector( 1 );
			}
			listeners.addElement( egli );
			return listeners;
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Once false, createDefaultUIListeners installs nothing. Being transient, it is false on a
	 * deserialized instance, because field initializers do not run then, so init called from
	 * readObject skips the default UI factories.
	 */
	private transient boolean m_bDefaultUIEnabled = true;

	/**
	 * Each listener Vector stays null until the first add; every ListenerAdapter callback checks
	 * for null before building an event.
	 */
	transient Vector startEditListeners;

	transient Vector endEditListeners;

	transient Vector cancelEditListeners;

	transient Vector validationFailedListeners;

	transient Vector selectionChangedListeners;

	transient Vector startRecalcListeners;

	transient Vector endRecalcListeners;

	transient Vector viewChangedListeners;

	transient Vector modifiedListeners;

	transient Vector objectListeners;

	transient Vector updateListeners;

	/**
	 * Listeners for chart selection and view changes, served by selectionChanged(ViewEvent) and
	 * viewChanged(ViewEvent) rather than by ListenerAdapter.
	 */
	transient Vector chartViewListeners;

	/**
	 * Hyperlink listeners are asked in reverse order of registration, and the first one to return
	 * true stops the default handling.
	 */
	transient Vector m_HyperlinkListeners;

	/**
	 * Set by init to a BookModelImpl over the view and controller. Neither writeObject nor
	 * readObject uses default field serialization, so it is rebuilt by init rather than restored.
	 */
	protected BookModel m_bookModel;

	/**
	 * The single adapter that init registers with the view, the controller and the book, and that
	 * destroy removes from all three.
	 */
	protected transient ListenerAdapter m_listenerAdapter;

	public void addUIListener( UIListener listener )
	{

		getAdapter().addUIListener( listener );
	}

	public void disableDefaultUIListeners()
	{

		// Clears the flag before removing, so any later init call also skips the default
		// factories.
		m_bDefaultUIEnabled = false;
		destroyDefaultUIListeners();
	}

	public com.f1j.swing.tools.UIFactory getUIFactoryEngine()
	{
		return m_uiFactoryEngine;
	}

	public com.f1j.swing.tools.UIFactory getUIFactoryUI()
	{
		return m_uiFactoryUI;
	}

	public void removeUIListener( UIListener listener )
	{

		getAdapter().removeUIListener( listener );
	}

	private void createDefaultUIListeners()
	{

		// The engine factory is always created when enabled. The UI factory is found by class name
		// at run time, so when that class cannot be loaded the ClassNotFoundException is only
		// logged and the engine factory is the only one installed.
		if ( m_bDefaultUIEnabled)
		{ 
			// if nothing explicitly turned off
			m_uiFactoryEngine = new UIFactory( this );
			addUIListener( m_uiFactoryEngine );
			try
			{
				// load reflectively
				Object[] params =
				{ this };
				m_uiFactoryUI = (com.f1j.swing.tools.UIFactory)Obj.getInstance( Class
						.forName( "com.f1j.swing.ui.ss.UIFactory" ), params );
				addUIListener( m_uiFactoryUI );
			}
			catch ( ClassNotFoundException e )
			{
				assert Debug.logException( e );
			}
		}
	}

	private void destroyDefaultUIListeners()
	{

		// Removes and destroys the UI factory first, then the engine factory, nulling each field;
		// a second call finds both null and does nothing.
		if ( m_uiFactoryUI != null )
		{
			removeUIListener( m_uiFactoryUI );
			m_uiFactoryUI.destroy();
			m_uiFactoryUI = null;
		}
		if ( m_uiFactoryEngine != null )
		{
			removeUIListener( m_uiFactoryEngine );
			m_uiFactoryEngine.destroy();
			m_uiFactoryEngine = null;
		}
	}

	private transient com.f1j.swing.tools.UIFactory m_uiFactoryEngine;

	private transient com.f1j.swing.tools.UIFactory m_uiFactoryUI;

	public void selectionChanged( ViewEvent event )
	{
		// One ChartViewEvent, wrapping a new JChart over the event's chart model, is built per
		// call and shared by all chart view listeners; nothing is built when none are registered.
		if ( isChartViewListeners() )
		{
			ChartViewEvent pe = createChartViewEvent( event );
			for ( int i = 0; i < getChartViewListenerCount(); i++ )
			{
				getChartViewListener( i ).selectionChanged( pe );
			}
		}
	}

	public void viewChanged( ViewEvent event )
	{
		if ( isChartViewListeners() )
		{
			ChartViewEvent pe = createChartViewEvent( event );
			for ( int i = 0; i < getChartViewListenerCount(); i++ )
			{
				getChartViewListener( i ).viewChanged( pe );
			}
		}
	}

	private ChartViewEvent createChartViewEvent( ViewEvent ve )
	{
		return new ChartViewEvent( new JChart( ve.getChartModel() ) );
	}

	private ChartViewListener getChartViewListener( int idx )
	{
		return (ChartViewListener)chartViewListeners.elementAt( idx );
	}

	private int getChartViewListenerCount()
	{
		return ( chartViewListeners == null ) ? 0 : chartViewListeners.size();
	}

	private boolean isChartViewListeners()
	{
		return getChartViewListenerCount() > 0;
	}

	public ListenerAdapter createListenerAdapter()
	{
		return new ListenerAdapter();
	}

	/**
	 * Receives view, controller and book callbacks for the enclosing component and passes each to
	 * the matching listener Vector of that JBook. It also resolves hyperlinks with the helpers
	 * below.
	 */
	public class ListenerAdapter extends com.f1j.ss.ListenerAdapter
	{

		// hyperlinks are managed by a file and link within that file in the form
		// "fileName#BookMark".  This small section will pull these can attempt
		// to take action on them.

		private String getBookMark( String link )
		{
			// Returns the text after the last '#'. Example: book.vts#Sheet1!A1 gives Sheet1!A1; a
			// link with no '#' or ending in '#' gives null.
			final int i = link.lastIndexOf( "#" );
			if ( i < 0 )
			{
				return null;
			}
			String bkm = link.substring( i + 1 );
			if ( bkm.length() < 1 )
			{
				return null;
			}
			return bkm;
		}

		private String getFileName( String link )
		{
			// Returns the text before the last '#', or the whole link if there is none. Example:
			// #A1 gives null because the part before '#' is empty.
			final int i = link.lastIndexOf( "#" );
			if ( i < 0 )
			{
				return link;
			}
			String bkm = link.substring( 0, i );
			if ( bkm.length() < 1 )
			{
				return null;
			}
			return bkm;
		}

		private void setRange( String range, JBook workbook ) throws F1Exception
		{
			// Selects the range, and for a multi-cell range scrolls to the bottom-right corner
			// first and then to the top-left one, so both are brought into view as far as possible
			// and the active cell ends at the top-left. Example: B2:D5 shows D5, then B2.
			if ( range == null || range.equals( "" ) )
			{
				return;
			}
			workbook.setSelection( range );
			RangeRef rr = workbook.formulaToRangeRef( range );
			if ( rr != null && ( rr.getRow1() != rr.getRow2() || rr.getCol1() != rr.getCol2() ) )
			{
				workbook.setActiveCell( rr.getRow2(), rr.getCol2() );
				workbook.showActiveCell();
				workbook.setActiveCell( rr.getRow1(), rr.getCol1() );
			}
			workbook.showActiveCell();
		}

		private String getRelativePathName( String pathName )
		{
			// Keeps only the part after the last File.separator, so a full path becomes its bare
			// file name.
			if ( pathName == null )
			{
				return null;
			}
			final int i = pathName.lastIndexOf( File.separator );
			if ( i > -1 )
			{
				return pathName.substring( i + 1 );
			}
			return pathName;
		}

		private String getParentPath( String pathName )
		{
			// Returns null when the file does not exist, and File.getParent also gives null for a
			// bare name; openHyperlink treats null as a cue to prefix the workbook's folder.
			if ( pathName == null )
			{
				return null;
			}

			File file = new File( pathName );
			if ( !file.exists() )
			{
				return null;
			}

			return file.getParent();
		}

		private void openHyperlink( String link )
		{
			// Tries, in order: attaching to the link when it names this workbook's own file,
			// opening a .vts or .xls file, showing the link through the applet context, opening a
			// bracketed or '#' book reference, and running external helpers. Each success returns;
			// failures are logged only with assertions enabled.
			JBook workbook = JBook.this;
			if ( link == null )
			{
				return;
			}

			String workbookName = workbook.getBook().getName();
			String relative = getRelativePathName( workbookName );
			String workingDir = getParentPath( workbookName );
			// Try to attach to book.

			if ( relative != null && relative.equalsIgnoreCase( link ) )
			{
				// The link equals this workbook's file name (ignoring case), so attaching by name
				// is tried first.
				try
				{
					workbook.attach( link );
					return;
				}
				catch ( Exception e )
				{
					assert Debug.logException( e );
				}
			}

			// Missed attempted attach, try appropriate programs

			if ( link.lastIndexOf( ".vts" ) >= 0 || link.lastIndexOf( ".xls" ) >= 0 )
			{
				// The part before any '#' must end in one of the two four-character extensions.
				// Example: data.xls has length 8, so offset is 4 and matches, while data.xls.bak
				// fails.
				String file = getFileName( link );
				int offset = ( file == null ) ? -1 : file.length() - 4;

				if ( ( file != null ) && ( ( file.lastIndexOf( ".vts" ) == offset ) || ( file.lastIndexOf( ".xls" ) == offset ) ) )
				{
					try
					{
						String fileName = file;

						// A file that cannot be found as given is looked for in the current
						// workbook's folder.
						if ( ( getParentPath( file ) == null ) && ( workingDir != null ) )
						{
							fileName = workingDir + File.separator + file;
						}

						boolean isRelative = ( ( relative != null ) && ( relative.equalsIgnoreCase( link ) ) );
						// Outside an applet, and when the link is not this workbook,
						// DesignerLauncher.readBook opens the file; otherwise this component
						// attaches to it in place.
						if ( ( getApplet( workbook ) == null ) && !isRelative )
						{
							workbook = DesignerLauncher.readBook( workbook, fileName );
						}
						else
						{
							workbook.attach( fileName );
						}

						if ( workbook != null )
						{
							// Any bookmark after '#' is then applied as a range selection in the
							// book that was opened.
							if ( getBookMark( link ) != null )
							{
								setRange( getBookMark( link ), workbook );
							}
						}

						// A null result from readBook falls through to the later attempts.
						if ( workbook != null )
						{
							return;
						}
					}
					catch ( Exception e )
					{
						assert Debug.logException( e );
					}
				}
			}

			//  Attempt to run on browser

			try
			{
				Applet app = getApplet( workbook );
				if ( app != null )
				{
					AppletContext appcon = app.getAppletContext();
					if ( appcon != null )
					{
						String myAddress = link;
						if ( myAddress.startsWith( "www." ) )
						{
							myAddress = "http://" + myAddress;
						}
						appcon.showDocument( new URL( app.getDocumentBase(), myAddress ) );
						return;
					}
				}
			}
			catch ( Exception e )
			{
				assert Debug.logException( e );
			}

			// Try to open a book named in brackets, or the current book for "#range" links.
			try
			{
				String bookName = getBookName( link );
				// A link starting with '#' refers to the current workbook, so its file name is
				// used and the '#' is stripped, leaving just the range.
				if ( link.startsWith( "#" ) )
				{
					bookName = relative;
					link = link.substring( 1 );
				}
				if ( bookName != null )
				{
					if ( ( getParentPath( bookName ) == null ) && ( workingDir != null ) )
					{
						bookName = workingDir + File.separator + bookName;
					}
					// Compares full paths ignoring case; the same workbook is attached in place
					// instead of being opened again.
					boolean isRelative = ( workbookName != null && workbookName.equalsIgnoreCase( bookName ) );
					if ( ( getApplet( workbook ) == null ) && !isRelative )
					{
						workbook = DesignerLauncher.readBook( workbook, bookName );
					}
					else
					{
						workbook.attach( bookName );
					}
					if ( workbook != null )
					{
						setRange( getRangeLink( link ), workbook );
						return;
					}
				}
			}
			catch ( Exception e )
			{
				assert Debug.logException( e );
			}
			// Try to use the HyperlinkHelper if defined.
			try
			{
				Runtime r = Runtime.getRuntime();
				if ( r != null )
				{
					// Runs an external program named HyperlinkHelper with the link; if it cannot
					// be started, exec throws and the next attempt runs.
					r.exec( new String[] { "HyperlinkHelper", link } );
					return;
				}
			}
			catch ( Exception e )
			{
				assert Debug.logException( e );
			}

			// Try shell execution hyperlink helper on windows
			try
			{
				Runtime r = Runtime.getRuntime();
				if ( r != null )
				{
					// Last attempt: hands the file part of the link to the system's shell handler;
					// only tried when HyperlinkHelper could not be started.
					r.exec( new String[] { "rundll32", "url.dll,FileProtocolHandler", getFileName( link ) } );
					return;
				}
			}
			catch ( Exception e )
			{
				assert Debug.logException( e );
			}
		} // openHyperlink

		private String getBookName( String link )
		{
			// Returns the text between the first '[' and the first ']'. Example:
			// [book.vts]Sheet1!A1 gives book.vts; empty brackets, a missing bracket, or ']' before
			// '[' give null.
			int sPos = link.indexOf( "[" );
			if ( sPos < 0 )
			{
				return null;
			}
			int ePos = link.indexOf( "]" );
			if ( ePos < 0 )
			{
				return null;
			}
			if ( ePos - sPos <= 1 )
			{
				return null;
			}
			return link.substring( sPos + 1, ePos );
		}

		private String getRangeLink( String link )
		{
			// Returns the text after the first ']' when a book name is present, otherwise the
			// whole link. Example: [book.vts]Sheet1!A1 gives Sheet1!A1.
			if ( getBookName( link ) == null )
			{
				return link;
			}
			int ePos = link.indexOf( "]" );
			return link.substring( ePos + 1 );
		}

		public boolean hyperlinkClicked( String link, int nID )
		{
			// Registered hyperlink listeners see the click first, newest first. A negative ID on a
			// bracketed link is treated as ID 0, which opens the book and selects the range; other
			// IDs go to openHyperlink. The method always reports the click as handled.
			JBook workbook = JBook.this;
			if ( m_HyperlinkListeners != null )
			{
				HyperlinkEvent event = new HyperlinkEvent( workbook, link, nID );
				for ( int i = m_HyperlinkListeners.size() - 1; i >= 0; i-- )
				{
					HyperlinkListener l = (HyperlinkListener)m_HyperlinkListeners.elementAt( i );
					if ( l.hyperlinkClicked( event ) )
					{
						return true;
					}
				}
			}
			if ( nID < 0 && getBookName( link ) != null )
			{
				nID = 0;
			}
			switch ( nID )
			{
				default:
					openHyperlink( link );
					break;
				case 0: // Open a link in a view
				{
					try
					{
						String bookName = getBookName( link );
						if ( bookName != null )
						{
							link = getRangeLink( link );
							if ( getApplet( workbook ) == null )
							{
								workbook = DesignerLauncher.readBook( workbook, bookName );
							}
							else
							{
								workbook.attach( bookName );
							}
						}
						if ( workbook != null )
						{
							setRange( link, workbook );
						}
					}
					catch ( Exception e )
					{
						assert Debug.logException( e );
					}
				}
					break;
			}
			return true;
		}

		public void cancelEdit()
		{
			// One event is shared by all cancel-edit listeners, which are called in registration
			// order.
			if ( cancelEditListeners != null )
			{
				CancelEditEvent cee = new CancelEditEvent( JBook.this );
				for ( int i = 0; i < cancelEditListeners.size(); i++ )
				{
					( (CancelEditListener)cancelEditListeners.elementAt( i ) ).cancelEdit( cee );
				}
			}
		}

		public boolean endEdit( CharBuffer sB, boolean bCancel )
		{
			// Every listener sees the same event, and the event's canceled state after all of them
			// have run decides the result; with no listeners the caller's bCancel is returned
			// unchanged.
			if ( endEditListeners != null )
			{
				EndEditEvent eee = new EndEditEvent( JBook.this, sB );
				for ( int i = 0; i < endEditListeners.size(); i++ )
				{
					( (EndEditListener)endEditListeners.elementAt( i ) ).endEdit( eee );
				}
				bCancel = eee.isCanceled();
			}
			return bCancel;
		}

		public void endRecalc( boolean cancelled )
		{
			// The cancelled flag from the recalc is passed on in the event unchanged.
			if ( endRecalcListeners != null )
			{
				EndRecalcEvent ree = new EndRecalcEvent( JBook.this, cancelled );
				for ( int i = 0; i < endRecalcListeners.size(); i++ )
				{
					( (EndRecalcListener)endRecalcListeners.elementAt( i ) ).endRecalc( ree );
				}
			}
		}

		public void modified()
		{
			// Delivers to modified listeners in registration order; the add and remove methods
			// flush pending modified events before changing this list.
			if ( modifiedListeners != null )
			{
				ModifiedEvent me = new ModifiedEvent( JBook.this );
				for ( int i = 0; i < modifiedListeners.size(); i++ )
				{
					( (ModifiedListener)modifiedListeners.elementAt( i ) ).modified( me );
				}
			}
		}

		/**
		 * Called when the book is initialised, so the model drops its cached drawing model.
		 */
		public void bookInited()
		{
			( (BookModelImpl)m_bookModel ).clearDrawingModel();
		}

		private Applet getApplet( java.awt.Component comp )
		{
			// Walks up the parent chain to the enclosing Applet; null means the component is not
			// inside one, which decides between readBook and attach above.
			while ( comp != null )
			{
				if ( comp instanceof Applet )
				{
					return (Applet)comp;
				}
				comp = comp.getParent();
			}
			return null;
		}

		public void selectionChanged()
		{
			// One event per change, shared by all selection listeners in registration order.
			if ( selectionChangedListeners != null )
			{
				SelectionChangedEvent sce = new SelectionChangedEvent( JBook.this );
				for ( int i = 0; i < selectionChangedListeners.size(); i++ )
				{
					( (SelectionChangedListener)selectionChangedListeners.elementAt( i ) ).selectionChanged( sce );
				}
			}
		}

		public boolean startEdit( CharBuffer sB, boolean bCancel )
		{
			// Same cancel rule as endEdit: the event's canceled state after all listeners decides
			// the result.
			if ( startEditListeners != null )
			{
				StartEditEvent see = new StartEditEvent( JBook.this, sB );
				for ( int i = 0; i < startEditListeners.size(); i++ )
				{
					( (StartEditListener)startEditListeners.elementAt( i ) ).startEdit( see );
				}
				bCancel = see.isCanceled();
			}
			return bCancel;
		}

		public void startRecalc()
		{
			if ( startRecalcListeners != null )
			{
				StartRecalcEvent sre = new StartRecalcEvent( JBook.this );
				for ( int i = 0; i < startRecalcListeners.size(); i++ )
				{
					( (StartRecalcListener)startRecalcListeners.elementAt( i ) ).startRecalc( sre );
				}
			}
		}

		public short validationFailed( Sheet sh, int row, int col, short nAction, CharBuffer sB, CharBuffer sM )
		{
			// Listeners may change the action on the shared event; the value left after the last
			// listener is returned to the caller.
			if ( validationFailedListeners != null )
			{
				ValidationFailedEvent vfe = new ValidationFailedEvent( JBook.this, sB, sh.getSheetNumber(), row, col,
						sM, nAction );
				for ( int i = 0; i < validationFailedListeners.size(); i++ )
				{
					( (ValidationFailedListener)validationFailedListeners.elementAt( i ) ).validationFailed( vfe );
				}
				nAction = vfe.getAction();
			}
			return nAction;
		}

		public void viewChanged()
		{
			// Notifies listeners registered through addViewChangedListener, separate from the
			// chart view listeners served by the enclosing class's viewChanged(ViewEvent).
			if ( viewChangedListeners != null )
			{
				ViewChangedEvent vce = new ViewChangedEvent( JBook.this );
				for ( int i = 0; i < viewChangedListeners.size(); i++ )
				{
					( (ViewChangedListener)viewChangedListeners.elementAt( i ) ).viewChanged( vce );
				}
			}
		}

		public void viewUpdate()
		{
			// Update listeners receive update events in registration order.
			if ( updateListeners != null )
			{
				UpdateEvent ue = new UpdateEvent( JBook.this );
				for ( int i = 0; i < updateListeners.size(); i++ )
				{
					( (UpdateListener)updateListeners.elementAt( i ) ).update( ue );
				}
			}
		}

		public Object getBookModel()
		{
			// Returns the enclosing component's model as an Object, reading the field on each call
			// so it follows any later init.
			return m_bookModel;
		}

	}

	public CalcFormula getSelectionFormula() throws F1Exception
	{
		return m_bookModel.getSelectionFormula();
	}

	public boolean isSelectionFormatUsed()
	{
		return m_bookModel.isSelectionFormatUsed();
	}

	public SelectionFormat getSelectionFormat()
	{
		return m_bookModel.getSelectionFormat();
	}

	public void setSelectionFormat( SelectionFormat format )
	{
		m_bookModel.setSelectionFormat( format );
	}

	public void setSelection( CalcFormula formula ) throws F1Exception
	{
		m_bookModel.setSelection( formula );
	}

	public void setSelection( final Range range ) throws com.f1j.ss.InvalidArgumentException, F1Exception
	{
		m_bookModel.setSelection( range );
	}

	public void setSelectedCells( final Range range )
	{
		m_bookModel.setSelectedCells( range );
	}

	public Object getAPIObject( Object impl )
	{
		// Maps an implementation object to its API object; when the answer is this component's own
		// model, the JBook itself is returned so callers get the Swing component.
		Object retval = ( (BookModelImpl)m_bookModel.getBookModelImpl() ).getAPIObject( impl );

		if ( retval == m_bookModel )
		{
			retval = this;
		}
		return retval;
	}

	public DataRangeModel getDataRangeModel()
	{
		return m_bookModel.getDataRangeModel();
	}

	public DataRange getSelectedDataRange()
	{
		return m_bookModel.getSelectedDataRange();
	}

	public PivotRangeModel getPivotRangeModel()
	{
		return m_bookModel.getPivotRangeModel();
	}

	public PivotRange getSelectedPivotRange()
	{
		return m_bookModel.getSelectedPivotRange();
	}

	public boolean canEditCut()
	{
		return m_bookModel.canEditCut();
	}

	public boolean canEditCopy()
	{
		return m_bookModel.canEditCopy();
	}

	public boolean canEditPaste()
	{
		return m_bookModel.canEditPaste();
	}

	public boolean canEditPasteSpecial()
	{
		return m_bookModel.canEditPasteSpecial();
	}

	public void cancelClipboard()
	{
		m_bookModel.cancelClipboard();
	}

	public JComponent getComponent()
	{
		// Returns this component, so callers holding the component as an interface type can reach
		// it as a JComponent.
		return this;
	}

	public boolean isShowFlatHeaders()
	{
		return getBookModel().isShowFlatHeaders();
	}

	public boolean isSystemParameter( int idx ) throws F1Exception
	{
		return getBookModel().isSystemParameter( idx );
	}

	public boolean isVirtualDefinedName( int idx ) throws F1Exception
	{
		return getBookModel().isVirtualDefinedName( idx );
	}

	public void setDefinedName( String name, String refersTo, short sheetId ) throws F1Exception
	{
		getBookModel().setDefinedName( name, refersTo, sheetId );
	}

	public void setDefinedNameLocal( String name, String refersTo, short sheetId ) throws F1Exception
	{
		getBookModel().setDefinedNameLocal( name, refersTo, sheetId );
	}

	public void setShowFlatHeaders( boolean bShow )
	{
		getBookModel().setShowFlatHeaders( bShow );
	}

	public CallbackManager getCallbackManager()
	{
		return getBookModel().getCallbackManager();
	}

	public void writeVTF( OutputStream os, int maxBytes ) throws IOException, F1Exception, Exception
	{
		getBookModel().writeVTF( os, maxBytes );
	}

	private void setReportMode( final short reportMode, final boolean allowPivotOverwrite ) throws Exception
	{
		// Needs the model to be a BookModelImpl and passes this component along with the mode.
		final BookModelImpl bmi = (BookModelImpl)getBookModelImpl();
		bmi.setReportMode( reportMode, allowPivotOverwrite, this );
	}

	//
	// implement ModalHookClient
	//
	public void setModalHook( ModalHook modalHook )
	{
		m_modalHook = modalHook;
		// The hook is stored here and also installed on the controller.
		m_ssController.setModalHook( m_modalHook );
	}

	public ModalHook getModalHook()
	{
		return m_modalHook;
	}

	public void activated()
	{
		// Activation and deactivation go straight to the controller without the lock, unlike
		// updated.
		m_ssController.activated();
	}

	public void deactivated()
	{
		m_ssController.deactivated();
	}

	public void updated()
	{
		getLock();
		try
		{
			m_ssController.updated();
		}
		finally
		{
			releaseLock();
		}
	}

	public void setReportDesignMode()
	{
		try 
		{
			// Mode 1 switches to design mode; any failure is swallowed and only logged when
			// assertions are enabled.
			setReportMode( (short)1, false );
		}
		catch ( final Exception x )
		{
			assert Debug.logException( x );
		}
	}

	public void setReportPreviewMode( final boolean allowPivotOverwrite ) throws Exception
	{
		// If already in preview, the book first goes back to design mode, so preview (mode 0) is
		// always entered from design.
		if ( isReportModePreview() )
		{
			setReportDesignMode();
		}
		setReportMode( (short)0, allowPivotOverwrite );
	}

	public boolean isReportModeDesign()
	{
		return getBookModel().isReportModeDesign();
	}

	public boolean isReportModePreview()
	{
		return getBookModel().isReportModePreview();
	}

	public TArea getSingleSelectedRange() throws F1Exception
	{
		return getBookModel().getSingleSelectedRange();
	}

	public void closeDataSourceConnections()
	{
		// Delegates to the model, which owns the data source connections.
		m_bookModel.closeDataSourceConnections();
	}

	public Range getRange( final int row1, final int col1, final int row2, final int col2 )
	{
		return m_bookModel.getRange( row1, col1, row2, col2 );
	}

	public Range getRange( final int sheetNumber1, final int row1, final int col1, final int sheetNumber2,
			final int row2, final int col2 ) throws InvalidIndexException
	{
		return m_bookModel.getRange( sheetNumber1, row1, col1, sheetNumber2, row2, col2 );
	}

	public AutoFilter getAutoFilter()
	{
		return m_bookModel.getAutoFilter();
	}

	public boolean hasAutoFilter()
	{
		return m_bookModel.hasAutoFilter();
	}

	public boolean isFiltering()
	{
		return m_bookModel.isFiltering();
	}

	public void showAllData() throws F1Exception
	{
		m_bookModel.showAllData();
	}

	public void setScreenResolution( final int aDPIX, final int aDPIY )
	{
		m_bookModel.setScreenResolution( aDPIX, aDPIY );
	}

	public void moveSheet( final int insertBefore ) throws InvalidArgumentException
	{
		m_bookModel.moveSheet( insertBefore );
	}

	public void moveSheet( final int insertAfter, final Range src ) throws InvalidArgumentException
	{
		m_bookModel.moveSheet( insertAfter, src );
	}

	public void copySheet( final int insertBefore ) throws InvalidArgumentException
	{
		m_bookModel.copySheet( insertBefore );
	}

	public void copySheet( final int insertAfter, final Range src ) throws InvalidArgumentException
	{
		m_bookModel.copySheet( insertAfter, src );
	}

	public void checkForUnsupportedDataSources() throws F1Exception
	{
		m_bookModel.checkForUnsupportedDataSources();
	}
	
	public BookView getBookView()
	{
		return m_bookModel.getBookView();
	}
}
