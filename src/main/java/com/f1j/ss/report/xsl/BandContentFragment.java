package com.f1j.ss.report.xsl;

import com.obvivio.util.Debug;
import com.f1j.data.XML2Format;
import com.f1j.data.adapter.RsmlGenerator;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.MFCharBuffer;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.ss.BookImpl;
import com.f1j.ss.Cell;
import com.f1j.ss.ConditionalFormat;
import com.f1j.ss.Sheet;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.hyperlink.HyperlinkImpl;
import com.f1j.ss.report.Band;
import com.f1j.ss.report.CellVisitor;
import com.f1j.ss.report.ConditionalFormatCollection;
import com.f1j.ss.report.ConditionalFormatXmlSerializer;
import com.f1j.ss.report.GroupingLevel;
import com.f1j.ss.report.NameRegionMap;
import com.f1j.ss.report.ResultSetModel;
import com.f1j.ss.report.Style;
import com.f1j.ss.report.StyleCollection;
import com.f1j.ss.report.TemplateModel;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.StringHelpers;
import com.f1j.xml.XmlIdentifier;
import com.f1j.xml.dom.Helpers;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This class represents the contents of a single band within the larger template.
 * It does not include the &lt;band> element, or any other repeating information.
 * All this does is turn all of the non-virtual cells into the proper XML info for the XSL.
 */

public final class BandContentFragment extends Fragment
{
    /**
     * Maps template-relative cell offsets to virtual names. It is read with offsets from
     * m_nRow1/m_nCol1, not absolute sheet coordinates.
     */
    private Generator.CellVirtualNameMap m_cellVirtualNameMap;
    
    private Sheet m_sheet; // used to get specific cell info
    private StyleCollection m_styles; // styles so that a cell style can be determined
    private ConditionalFormatCollection m_conditionalFmts; // conditional formats
    private ResultSetModel m_rsm; // result set model so we can find out the data type of fields
    private NameRegionMap m_savedDefNames; // used to get cell virtual defined names
    /**
     * m_nRow1 and m_nCol1 are the template's top-left corner. They turn sheet coordinates into
     * virtual-name map offsets and are the origin for unparsing formulas.
     */
    private int m_nRow1; // top row of the template sheet region
    private int m_nCol1; // left-most column
    private final Generator.FieldNameToVariableMap m_fieldMap; //this is a map used to look up xsl:variables corresponding to xpath names

    /**
     * Create a BandContentFragment, pulling out necessary information from the TemplateModel
     */
    public BandContentFragment(TemplateModel template, Generator.CellVirtualNameMap cellVirtualNameMap, Generator.FieldNameToVariableMap fieldMap)
    {
        m_cellVirtualNameMap = cellVirtualNameMap;
        m_savedDefNames = template.getContainedDefinedNames();
        m_sheet = template.getSheet();
        m_styles = template.getStyles();
        m_conditionalFmts = template.getConditionalFormats();
        m_rsm = template.getResultSetModel();
        m_nRow1 = template.getRange().getRow1();
        m_nCol1 = template.getRange().getCol1();
        m_fieldMap = fieldMap;
    }
    
    /**
     * @see com.f1j.ss.report.xsl.Fragment#build(com.f1j.ss.report.Band)
     */
    public DocumentFragment build(Document doc, Band b)
    {
        super.build(doc, b);
        
        BandContentCellVisitor cv = new BandContentCellVisitor();
        // The visitor appends one row element per visited row into m_docFragment, so the fragment
        // returned holds the whole band's rows in visit order.
        b.visit(cv);
        
        return m_docFragment;
    }
    
    /**
     * Falls back to the decimal type number when the map has no name for it, so the hlink-type
     * attribute is never null.
     */
    private static String encodeHyperlinkType(int type)
    {
        String s = HyperlinkImpl.HyperlinkTypeMap.getInstance().lookup(type);
        if(s == null)
            s = String.valueOf(type);
        return s;
    }
    
    /**
     * This is the class that visits each of the cells in the band and generates all of the
     * specific DOM elements and output for each cell.
     * @see com.f1j.ss.report.CellVisitor
     */
    private final class BandContentCellVisitor implements CellVisitor
    {
        // state variables used by the visitor
        private int         m_nRow          = -1;   
        private int         m_nCol          = -1;
        private Cell        m_cell          = null; 
        private Element     m_curRowElement = null; //set in OnStartRow, used all over
        private Element     m_curCellElement= null; //set in OnCell, used all over
        private int         m_skipCol       = 0;    //used to calculate skip information for the current cell
        private int         m_maxWidth      = -1;   //greatest column as we're moving along
        private int         m_mergedCellCount = 0;  //how many columns after this one are to be merged into this cell?
        private String      m_styleName     = null; //string name of the first cell style
        private boolean     m_entireRowUsesSameStyle = true; //set to false as soon as we find a cell with a different style
        
        // variables used when generating rows in row groups
        private boolean     m_bDoneBeginRowGroup    = false; // used to set begin-group flag on row
        
        /**
         * Actually write out a &lt;row> element, with all the right attributes, etc.
         * @see com.f1j.ss.report.CellVisitor#onStartRow(int)
         */
        public boolean onStartRow(int nRow)
        {
            m_nRow = nRow;
            m_curRowElement = m_document.createElement("row");
            m_docFragment.appendChild(m_curRowElement);
            if (m_sheet.isRowHidden(m_nRow))
            {
                m_curRowElement.setAttribute("hidden", "true");
            }
            
            // row height is set after the hidden check
            boolean defaultRowHeightAutomatic = m_sheet.isDefaultRowHeightAutomatic();
            boolean rowHeightAutomatic = m_sheet.isRowHeightAutomatic(m_nRow);
            int rowHeight = m_sheet.getRowHeight(m_nRow);
            // With an automatic default, only fixed rows need a height. With a fixed default,
            // automatic rows get "auto" and fixed rows are written only when they differ from the
            // default. Automatic rows under an automatic default get no height.
            if (defaultRowHeightAutomatic && !rowHeightAutomatic)
            {
                m_curRowElement.setAttribute("height-twips", String.valueOf(rowHeight));
            }
            else if (!defaultRowHeightAutomatic)
            {
                if (rowHeightAutomatic)
                    m_curRowElement.setAttribute("height", "auto");    
                else if (rowHeight != m_sheet.getDefaultRowHeight())
                    m_curRowElement.setAttribute("height-twips", String.valueOf(rowHeight));
            }
            
            int nRowOutlineLevel = m_sheet.getRowOutlineLevel(m_nRow);
            if (nRowOutlineLevel > 0)
            {
                m_curRowElement.setAttribute("outline", String.valueOf(nRowOutlineLevel));
            }
            
            // outline type 2 means collapsed
            boolean bRowCollapsed = m_sheet.getRowOutlineType(m_nRow) == 2;
            if (bRowCollapsed)
                m_curRowElement.setAttribute("collapsed", String.valueOf(bRowCollapsed));
            
            // Marks the row when the first break after the previous row falls exactly on this row.
            if (m_sheet.getPrintInfo().getRowBreaks().getNextBreak(m_nRow-1) == m_nRow)
                m_curRowElement.setAttribute("page-break", "true");

            if (m_band.getGroup().isRowGroup() && !m_bDoneBeginRowGroup) {
                m_curRowElement.setAttribute("begin-group", m_band.getGroup().getName());
                m_bDoneBeginRowGroup = true;
            }
            
            // reset variables for this row
            m_skipCol = 0;                  //reset skip to 0 for new row
            m_styleName = null;             //reset style name
            m_entireRowUsesSameStyle = true;//row state used to apply a row style if we can
            
            return true;
        }
        
        /**
         * Get cell information out, write out all appropriate elements and values
         * @see com.f1j.ss.report.CellVisitor#onCell(int, int, com.f1j.ss.Cell)
         */
        public boolean onCell(int row, int col, Cell cell)
        {
            m_curCellElement = null;            //reset cell element on every pass
            m_nCol = col;
            m_cell = cell;
            
            m_maxWidth = Math.max(m_nCol, m_maxWidth);
                        
            // A null cell with no virtual name counts toward the next element's skip. With a
            // virtual name it still becomes an empty cell element, which the virtual-names
            // attribute keeps from being empty.
            if(m_cell == null && m_mergedCellCount == 0)
            {
                if(!currentCellHasVirtualName())
                {
                    // no information except skip
                    m_skipCol++;
                    //no skipped cells in a row that will be processed as a row rule
                    m_entireRowUsesSameStyle = false;
                }
                else
                {
                    m_curCellElement = m_document.createElement("cell");
                }
            }
            else if(m_mergedCellCount > 0)
            {
                m_mergedCellCount--;
            }
            else
            {
                // cell contents, variable contents, merged cells
                m_curCellElement = m_document.createElement("cell");
                
                setCellVirtualDefinedName();
                setCellStyle();
                
                setHidden();
                
                setCellConditionalFormat();
                if(m_sheet.isHyperlink(m_nRow, m_nCol) && ((SheetImpl)m_sheet).isFormulaHyperlink(m_nRow, m_nCol) == false)
                    setCellHyperlink();
                if(m_cell.getFormat().isMergedCell())
                    setMergedCells();
                setCellContent();
            }
            
            //add elements to the row if they were created          
            if(m_curCellElement != null)
            {
                // Runs before the emptiness test below, so a cell whose only information is a
                // virtual name is still emitted.
                setCellVirtualName();
                
                if(m_skipCol > 0)
                {
                    // A pending skip is carried by the first cell that has content or attributes.
                    // An empty cell is folded into the skip count instead of being output. When no
                    // skip is pending, an empty cell is still appended.
                    if(m_curCellElement.hasChildNodes() || m_curCellElement.getAttributes().getLength() != 0)
                    {
                        //add skip attribute
                        m_curCellElement.setAttribute("skip", String.valueOf(m_skipCol));
                        m_skipCol = 0;
                    }
                    else
                    {
                        //skip the cell, its identical to nothing.
                        m_entireRowUsesSameStyle = false; // cant have all the same styles if we have skipped cells
                        ++m_skipCol;
                    }
                }
                
                if(m_skipCol == 0)
                    m_curRowElement.appendChild(m_curCellElement);
            }
            
            return true;
        }
        
        /**
         * For the cell format, set the hidden attribute if the
         * hidden flag differs from the row hidden flag.
         */
        private void setHidden()
        {             
            if (m_sheet.isRowHidden(this.m_nRow) != m_cell.getFormat().isHidden())
            {
                //add a hidden attribute to the cell element
                //so that the cell hidden flag can be applied in the handler for cell elements
                m_curCellElement.setAttribute("hidden", (m_cell.getFormat().isHidden() ?
                        "true" : "false"));
            }
        }
        
        /**
         * End this row.
         * Note: we have to go BACK over all of the cells that are part of this row
         * and check to (re)determine if all of the cells have the same style.  If
         * so, we'll write out a row style attribute.
         * @see com.f1j.ss.report.CellVisitor#onEndRow(int)
         */
        public boolean onEndRow(int row)
        {
            //if all of the cells have the same style, create a style attribute for the row element
            if(m_entireRowUsesSameStyle)
            {
                m_curRowElement.setAttribute("style", m_styleName);
                
                // remove all cell-level style info, and remove skippable cells
                NodeList cellNodes = m_curRowElement.getElementsByTagName("cell");
                if(cellNodes.getLength() > 0)
                {
                    m_skipCol = 0;
                    Vector<Element> removals = new Vector<Element>();
                    for(int i = 0 ; i < cellNodes.getLength() ; ++i)
                    {
                        Element cell = (Element)cellNodes.item(i);                  
                        // all style info will be held by the row, so remove it from the cells
                        cell.removeAttribute("style");
                        
                        // A cell left with no attributes or children after losing its style is
                        // dropped. Its column is counted into the next remaining cell's skip
                        // attribute.
                        if (!cell.hasChildNodes() && cell.getAttributes().getLength() == 0)
                        {
                            //the cell contains no information, its the same as nothing
                            ++m_skipCol;
                            removals.addElement(cell);
                        }
                        else if (m_skipCol > 0)
                        {
                            cell.setAttribute("skip", String.valueOf(m_skipCol));
                            m_skipCol = 0;
                        }
                        
                    }
                    
                    // Trailing empty cells have no following cell to carry their skip, so they
                    // stay in the row. Example: [A, empty, B, empty, empty] gives removals of size
                    // 3. B gets skip="1", and setSize(3-2) keeps only the first empty cell for
                    // removal.
                    if(m_skipCol > 0)
                    {   
                        // trailing skippable cells are kept in the row
                        removals.setSize(removals.size() - m_skipCol);
                        m_skipCol = 0;
                    }
                    
                    // finally, physically remove all of the recorded, skippable cells
                    for(Enumeration it = removals.elements() ; it.hasMoreElements() ; )
                    {
                        Element removeCell = (Element)it.nextElement();
                        m_curRowElement.removeChild(removeCell);
                    }
                }
            }
            
            // If the row/band has some skipped cells at the end, write out a final
            // cell element carrying the remaining skip count.
            if(m_skipCol > 0)
            {
                Element skipCell = m_document.createElement("cell");
                m_curRowElement.appendChild(skipCell);
                if(m_skipCol > 1)
                    skipCell.setAttribute("skip", Integer.toString(m_skipCol - 1));
            }
            
            return true;
        }
        
        /**
         * Find the style for the cell format, using m_styles, then write out
         * a style attribute for the cell if appropriate. 
         * Additionally, remember the first style name and track whether the
         * entire row uses the same style.
         */
        private void setCellStyle()
        {
            // A cell with no style compares as the empty name "". Unstyled cells therefore count
            // as matching each other for the row-style test, but no style attribute is written for
            // them.
            Style style = m_styles.getStyleForFormat(m_cell.getFormat());
            String name = style == null ? "" : style.getName();
            if(name.length() > 0)
                m_curCellElement.setAttribute("style", name);
            if(m_styleName == null)
                m_styleName = name; // first cell sets the style for later comparison
            if(m_entireRowUsesSameStyle && !name.equals(m_styleName))
                m_entireRowUsesSameStyle = false;
        }
        
        /**
         * If the current cell has a conditional format on it, then write out
         * that information here...only need to write out the name of the group.
         */
        private void setCellConditionalFormat()
        {
            // Queries a single-cell area so only formats touching this cell are returned.
            TArea[] ca = new TArea[1];
            ca[0] = new TArea(m_nRow, m_nCol, m_nRow, m_nCol);
            
            ConditionalFormat[] cfs = m_sheet.getConditionalFormats(ca);
            if(cfs.length > 0)
            {
                //retrieve a serializer for this set of conditional formats
                ConditionalFormatXmlSerializer serializer = m_conditionalFmts.getSerializerForConditionalFormats(cfs);
                m_curCellElement.setAttribute("conditional", serializer.getName());
            }
        }
        
        /**
         * Is there a virtual name at the present m_nRow/m_nCol position?
         * @return true if there is a virtual name, false otherwise
         */
        private boolean currentCellHasVirtualName()
        {
            // Offsets are relative to the template's top-left. Example: a template starting at row
            // 5, column 2 looks up cell (7,3) as (2,1).
            String name = m_cellVirtualNameMap.getCellVirtualName(m_nRow - m_nRow1, m_nCol - m_nCol1);
            return (name != null && name.length() > 0); 
        }
        
        /**
         * If there is a virtual name on this cell, then write it out
         */
        private void setCellVirtualName()
        {
            String name = m_cellVirtualNameMap.getCellVirtualName(m_nRow - m_nRow1, m_nCol - m_nCol1);
            if(StringHelpers.isNullOrEmpty(name) == false)
                m_curCellElement.setAttribute("virtual-names", name);
        }
        
        /**
         * If there are any defined names in the current cell, write them as cell attributes
         */
        private void setCellVirtualDefinedName()
        {
            StringBuffer attr = new StringBuffer();
            
            // Unlike the virtual-name map, defined names are looked up with absolute sheet
            // coordinates.
            String[] names = m_savedDefNames.getNamesForCell(m_nRow, m_nCol);
            for(int i = 0 ; i < names.length ; ++i)
            {
                // Multiple names are comma-joined, e.g. {A,B} gives "A,B". No attribute is written
                // when the cell has none.
                if(attr.length() > 0)
                    attr.append(',');
                attr.append(names[i]);
            }
            if(attr.length() > 0)
                m_curCellElement.setAttribute("virtual-defined-name", attr.toString());
        }
        
        /**
         * If there is a hyperlink in the current cell, output it here
         */
        private void setCellHyperlink()
        {
            try
            {
                // All three values are read before any attribute is set, so an exception leaves no
                // partial hlink attributes on the cell.
                String linkAddr = m_sheet.getHyperlinkText(m_nRow, m_nCol);
                String toolTip  = m_sheet.getHyperlinkToolTipText(m_nRow, m_nCol);
                int nLinkType   = m_sheet.getHyperlinkType(m_nRow, m_nCol);
                
                m_curCellElement.setAttribute("hlink", linkAddr);
                m_curCellElement.setAttribute("hlink-type", encodeHyperlinkType(nLinkType));
                m_curCellElement.setAttribute("hlink-tooltip", toolTip);
            }
            catch(F1Exception e)
            {
                // Without assertions enabled the exception is silently dropped and the cell is
                // emitted without a hyperlink.
                assert Debug.dumpDebugInfo(e, "shouldn't happen because we checked to see if the cell was a hyperlink before coming in here");
            }
        }
        
        /**
         * Write out information about cells ahead that have been merged with this one at the
         * template.
         */
        private void setMergedCells()
        {
            TArea merged = m_sheet.getMergedCell(m_nRow, m_nCol);
            
            // The merge must be a single row inside the band's columns and must not start while
            // another merge is still being consumed. The countdown in onCell only handles
            // horizontal runs within one row.
            assert merged.getNrRows() == 1;
            assert merged.getCol1() >= m_band.getRange().getCol1();
            assert merged.getCol2() <= m_band.getRange().getCol2();
            assert m_mergedCellCount == 0;
            
            // merged.getNrCols includes the "column" that _this_ cell occupies, so to get a skip
            // count, one would have to subtract one.  Here, our goal is to keep m_mergedCellCount
            // 0 based so we know how many cells to _not_ output, so we can just output the merged
            // information in terms of a 0-based count of cells.
            //
            // In other words, merged contains a count of 2 columns.  m_mergedCellCount == 1 will mean that
            // the first cell non-cell is skipped, and the second cell is output...
            m_mergedCellCount = merged.getNrCols() - 1;
            
            // the attribute value here represents the 1-based column count to merge
            m_curCellElement.setAttribute("merge-horizontal", String.valueOf(m_mergedCellCount+1));
        }
        
        /**
         * Set the 'type' attribute of the cell, along with the value of the cell as it
         * is found in the text of the BandRegion template
         */
        private void setCellContent()
        {
            String cellType = null;
            short type = m_sheet.getType(m_nRow, m_nCol);
            // A negative type means the cell holds a formula. Its content and any type attribute
            // come from setFormula.
            if(type < 0)
            {
                 // either a formula in which case the attribute is already set
                 // or a data-field formula in which case the attribute is set on a parent
                cellType = setFormula();
            }
            else
            {
                // Empty buffers add no text node, but a type attribute may still be written below.
                CharBuffer cb = m_cell.getCharBuffer( m_cell.m_sheet.getBook().getGroup() );
                if ( !cb.isEmpty() )
                {
                    if(m_cell.containsRichText()) {
                        setRichTextCellContent((MFCharBuffer)cb);
                    }
                    else
                    {
                        m_curCellElement.appendChild(m_document.createTextNode(cb.toString()));
                    }
                }
                
                // 2 = string, 1 = number, 3 = boolean
                if(type == 2)
                    cellType = "text";
                else if(type == 1)
                    cellType = "number";
                else if(type == 3)
                    cellType = "boolean";
            }
            
            if(cellType != null)
                m_curCellElement.setAttribute("type", cellType);
        }
        
        /**
         * By the time this method is called, the current cell is known to have a character
         * buffer that is rich text.  This text is output with its formatting (font weight,
         * color, etc.) here.
         * @param richText
         */
        private void setRichTextCellContent(MFCharBuffer richText)
        {
            MFTextRuns runs = richText.getTextRuns();
            // Run attributes are written only where they differ from this base font: the cell's
            // own font if its format sets one, otherwise the book default.
            Font parentFont = m_cell.getFormat().isUseFont() ? 
                    m_cell.getFormat().getFont() : 
                    m_sheet.getBook().getDefaultFont();
                    
            int rgPos[] = runs.getPositions();
            for(int i = 0 ; i < rgPos.length ; i++)
            {
                // Every run starts again at the cell element, so runs become siblings rather than
                // nesting into each other.
                Element parent = m_curCellElement;
                // Each run spans from its position to the next run's position, and the last run to
                // the buffer's end. Example: positions {0,5,9} over 12 characters give [0,5),
                // [5,9) and [9,12).
                CharBuffer textRun = richText.substring(rgPos[i], i < rgPos.length-1 ? rgPos[i+1] : richText.length());
                Font font = runs.getFont(i);
                
                // create next element, make it font element regardless of whether there is a font change
                Element node = m_document.createElement("font");
                if(!font.getName().equals(parentFont.getName()))
                    node.setAttribute("name", font.getName());
                if(font.getHeightTwips() != parentFont.getHeightTwips())
                    node.setAttribute("size", String.valueOf(font.getHeightTwips()));
                if(!font.getColor().equals(parentFont.getColor()))
                {   // need to pass a stylesheet when generating a color string from a color.
                    node.setAttribute("color", XML2Format.ColorAttribute.toString(font.getColor().getRGBA(
                            ((BookImpl) m_sheet.getBook()).getStyleSheetImpl())));
                }
                
                int attributeCount = node.getAttributes().getLength();
                // The font element is attached only when name, size or colour differ, so runs with
                // no such change nest directly under the cell.
                if(attributeCount > 0)
                {
                    // it is only necessary to make a sub-element if we have some attribute info. if so,
                    // update our current parent
                    parent.appendChild(node);
                    parent = node;
                }

                // style elements for italic, bold, strikeout and underline changes
                if(font.isItalic() != parentFont.isItalic())
                {
                    node = m_document.createElement("i");
                    parent.appendChild(node);
                    parent = node;
                }
                if(font.isBold() != parentFont.isBold())
                {
                    node = m_document.createElement("b");
                    parent.appendChild(node);
                    parent = node;
                }
                if(font.isStrikeout() != parentFont.isStrikeout())
                {
                    node = m_document.createElement("s");
                    parent.appendChild(node);
                    parent = node;
                }
                if(font.getUnderline() != parentFont.getUnderline())
                {
                    node = m_document.createElement("u");
                    parent.appendChild(node);
                    parent = node;
                }
                
                // Empty runs add no text but may still leave empty formatting elements.
                if(textRun.length() > 0)
                {
                    String text = textRun.toString();
                    parent.appendChild(Helpers.textForXsl(text, m_document));
                }
            }           
        }
        
        /**
         * Output a cell formula, given that the tokens in the formula which equate to
         * data fields look like FLD:MyInformation.
         * @return string of text data type if the entire formula is a single field, or null otherwise
         */
        private String setFormula()
        {
            // get the formula as a string, then loop through that string looking for occurrences of "FLD:MyInformation"

            String formulaString = null;
            BookImpl book = (BookImpl)m_sheet.getBook();
            // The formula is unparsed with the template's top-left corner as its origin.
            CharBuffer formula = book.getCalcEngine().unparse(m_cell.getFormula(), book, (SheetImpl)m_sheet, 
                    m_nRow1, m_nCol1, m_sheet.getBook().getGroup().getBasicLocaleInfo(
                    1073807362), 786432, m_band.getGroup().getCalcIdentifier());

            DocumentFragment docFragment = m_document.createDocumentFragment();
            DatabaseFieldFormulaTokenizer tokenized = new DatabaseFieldFormulaTokenizer(formula);
            
            Vector textVarNodes = new Vector();
            Vector doubleVarNodes = new Vector();
            int nFldCount = 0, nNonFldTokenCount = 0;
            
            while(tokenized.hasMoreTokens())
            {
                String token = tokenized.nextToken();
                // Tokens that are not data fields are copied literally as text. They also count
                // against the single-field case.
                if(token.startsWith("FLD:") == false)
                {
                    // the token is not a data-field token, write it out literally
                    ++nNonFldTokenCount;
                    docFragment.appendChild(Helpers.textForXsl(token, m_document));
                }
                else
                {
                    // the token is a data-field token, so the next thing is to write out a $----_fields[$---] kind of thing.
                    boolean needOuterVersion = false;
                    // The field name is everything after the 4-character "FLD:" prefix.
                    String fieldName = token.substring(4);                  
                    
                    GroupingLevel activeGroup = m_band.getGroup();
                    try {
                        int nFieldIdx = m_rsm.getFieldIndex(fieldName);
                        assert nFieldIdx != -1;
                        int fieldLevel = m_rsm.getMetaData().getFieldGroup(nFieldIdx);
                        // A group field (level -1) resolves to the first row group found by
                        // descending first children from the band's group.
                        if(fieldLevel == -1) // grp-field
                        {
                            //to get the group that we need, navigate through active group until we find a row group
                            while(activeGroup.isRowGroup() == false)
                                activeGroup = activeGroup.getFirstChild();
                        }
                        else // data-field, need to be in scope
                        {
                            //move to the group directly below the range group
                            if(activeGroup.isRangeGroup())
                                activeGroup = activeGroup.getFirstChild();
                            else
                            {
                                while(activeGroup.getParent().isRangeGroup() == false)
                                    activeGroup = activeGroup.getParent();
                            }
                            
                            // then, decrement down the group list depending on nFieldLevel
                            while(fieldLevel-- > 0)
                                activeGroup = activeGroup.getFirstChild();
                        }
                        // When the band's group encloses the field's group, the FIRST_ or LAST_
                        // variable is used: footers read the last value, other bands the first.
                        needOuterVersion = m_band.getGroup().isOuterTo(activeGroup);
                        
                        int fieldType = m_rsm.getFieldType(nFieldIdx);
                        formulaString = RsmlGenerator.getTypeName(fieldType);
                    }
                    catch(Exception ex) {
                        assert Debug.dumpDebugInfo(ex, "what to do?");
                        formulaString = null;
                        activeGroup = m_band.getGroup();
                        needOuterVersion = false;
                    }
                    
                    // now will need to have an xsl:value-of here    
                    Element xslNode = m_document.createElement("xsl:value-of");
                    docFragment.appendChild(xslNode);
                        
                    StringBuffer value = new StringBuffer();
                    String normalizedGroupName = XmlIdentifier.makeValid(activeGroup.getName());
                    
                    String validVariableName = m_fieldMap.getValidVariableName(fieldName);
                    
                    //
                    // Note: %%%GROUPNAME%%%_fields[$%%%FIELDNAME%%%]
                    //
                    value.append('$');
                    if(needOuterVersion)
                        value.append(m_band.isFooter() ? "LAST" : "FIRST").append('_');
                    value.append(normalizedGroupName).append("_fields[$").append(validVariableName).append(']');
                    
                    xslNode.setAttribute("select", value.toString());

                    if("text".equals(formulaString))
                        textVarNodes.add(xslNode);
                    else if("double".equals(formulaString))
                        doubleVarNodes.add(xslNode);

                    nFldCount++;
                }
            }

    
            // A formula that is exactly one field becomes the cell's content and reports the
            // field's type name. Anything else becomes a formula attribute and returns null.
            boolean isSingleDatabaseField = (nFldCount == 1 && nNonFldTokenCount == 0);
                
            if(isSingleDatabaseField)
            {
                m_curCellElement.appendChild(docFragment);
            }
            else
            {
                // when there is an xsl:value-of in a formula, the text fields have to be in quotes
                // the formula might contain more than one, so we write the quotes after having put the 
                // nodes into the document fragment
                for(Enumeration it = textVarNodes.elements() ; it.hasMoreElements() ; )
                {
                    Element textNode = (Element)it.nextElement();
                    Node sib = textNode.getNextSibling();
                    Node node = textNode.getParentNode();
                    
                    node.insertBefore(m_document.createTextNode("\""), textNode);                   
                    Text quote = m_document.createTextNode("\"");
                    if(sib != null)
                        node.insertBefore(quote, sib);
                    else
                        node.appendChild(quote);
                }
                for(Enumeration it = doubleVarNodes.elements() ; it.hasMoreElements() ; )
                {   // doubles get a "##" prefix
                    Element textNode = (Element)it.nextElement();
                    Node node = textNode.getParentNode();
                    
                    node.insertBefore(m_document.createTextNode("##"), textNode);
                }
                
                //if the formula is a single text node, it can be written as a plain attribute.
                //otherwise an xsl:attribute node is created for the formula
                
                NodeList nodeList = docFragment.getChildNodes();
                
                Node nonXslNode = nodeList.item(0);                
                // The length test short-circuits before item(0) is used, so an empty fragment
                // falls through to the xsl:attribute branch.
                if(nodeList.getLength() == 1 && nonXslNode.getNodeType() == Node.TEXT_NODE)
                {
                    m_curCellElement.setAttribute("formula", nonXslNode.getNodeValue());
                }
                else
                {
                    Element attributeNode = m_document.createElement("xsl:attribute");
                    m_curCellElement.appendChild(attributeNode);
                    attributeNode.setAttribute("name", "formula");
                    // Appending the fragment moves its children into the xsl:attribute element.
                    attributeNode.appendChild(docFragment);        
                }
            }
    
            return isSingleDatabaseField ? formulaString : (String)null;
        }
    }
}
