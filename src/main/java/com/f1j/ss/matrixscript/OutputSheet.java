package com.f1j.ss.matrixscript;

import com.f1j.drawing.ShapeRange;
import com.f1j.ss.BookImpl;
import com.f1j.ss.BookModel;
import com.f1j.ss.CellFormat;
import com.f1j.ss.DataConflictException;
import com.f1j.ss.Sheet;
import com.f1j.ss.SheetImpl;
import com.f1j.util.F1Exception;

import java.util.ArrayList;
import java.util.Iterator;

public class OutputSheet
{
    /**
     * Constructs the root template sheet.
     * 
     * @param template
     *            The associated Template
     * @param parent
     *            The parent for this OutputSheet
     */
    OutputSheet(Template template, OutputSheet parent)
    {
        m_template = template;
        m_parent = parent;
        
        m_children = new ArrayList<>();
        // A root has no data yet. A child starts with a copy of its parent's list, but no node
        // lists, chart list or name.
        if (parent == null)
        {
            m_dataList = new ArrayList<>(3);
        } else
        {
            m_dataList = (ArrayList) parent.m_dataList.clone();
        }
    }
    
    /**
     * Constructs an output sheet with copies of the given data and command
     * lists.
     * 
     * @param template
     *            The associated Template
     * @param parent
     *            The parent for this OutputSheet
     * @param dataList
     *            the list of data sources to copy
     * @param commands
     *            the list of commands to copy, may be null
     */
    private OutputSheet(Template template, OutputSheet parent, ArrayList dataList, ArrayList commands)
    {
        m_template = template;
        m_parent = parent;
        
        m_children = new ArrayList<>();
        m_dataList = (ArrayList) dataList.clone();
        if (commands != null)
        {
            m_commands = (ArrayList) commands.clone();
        }
        m_xNodeList = new ArrayList<>(50);
        m_yNodeList = new ArrayList<>(500);
        m_nodeList = m_xNodeList;
        m_sheet = null;
        m_sheetName = m_template.getName();
        m_chartInfos = new ArrayList<>();
    }
    
    /**
     * Constructs an output sheet using the data list of the given parent.
     * 
     * @param template
     *            The associated Template
     * @param parent
     *            The parent for this OutputSheet
     * @param commands
     *            the list of commands to copy, may be null
     */
    protected OutputSheet(Template template, OutputSheet parent, ArrayList commands)
    {
        // The parent must not be null, since its data list is copied.
        this(template, parent, parent.m_dataList, commands);
    }
    
    /**
     * Makes a deep copy of the current instance.
     */
    private OutputSheet copy()
    {
        // This copies the structure only. The clone gets fresh node and chart lists, no output
        // sheet, no code name and the template's name. Data and command lists are copied as lists,
        // so their elements are shared. The caller places the clone in a parent.
        OutputSheet clone;
        
        // copy this sheet
        clone = new OutputSheet(m_template, m_parent, m_dataList, m_commands);
        // recursively copy all children
        for (int i = 0; i < m_children.size(); i++)
        {
            OutputSheet child = (OutputSheet) m_children.get(i);
            child = child.copy();
            child.m_parent = clone;
            clone.m_children.add(child);
        }
        
        return clone;
    }
    
    /**
     * @return the invoker of the associated template.
     */
    protected Invoker getInvoker()
    {
        return m_template.getInvoker();
    }
    
    /*****************************************************************************/
    /* Data Table Information. Every OutputSheet has a list of Data objects */
    /*****************************************************************************/
    
    public void setData(Data data)
    {
        // Unnamed data always goes to index 0, replacing whatever is there, or becomes the first
        // entry on an empty list. Named data replaces the first entry with an equal name, or is
        // appended.
        String dataName = data.getName();
        if (dataName == null)
        {
            if (m_dataList.size() == 0)
            {
                m_dataList.add(data);
            } else
            {
                m_dataList.set(0, data);
            }
            return;
        }
        
        for (int i = 0; i < m_dataList.size(); i++)
        {
            String d_name = ((Data) m_dataList.get(i)).getName();
            if (d_name == null)
            {
                continue;
            }
            if (d_name.equals(dataName))
            {
                m_dataList.set(i, data);
                return;
            }
        }
        m_dataList.add(data);
    }
    
    /**
     * An empty list is an error. A null name returns index 0. Names match case-sensitively,
     * unnamed entries are skipped, and no match is an error naming the requested data.
     */
    public Data getData(String dataName) throws MatrixScriptException
    {
        if (m_dataList.size() == 0)
        {
            throw new MatrixScriptException(1073741853);
        }
        
        if (dataName == null)
        {
            return (Data) m_dataList.get(0);
        }
        
        for (int i = 0; i < m_dataList.size(); i++)
        {
            Data data = (Data) m_dataList.get(i);
            if (data.getName() == null)
            {
                continue;
            }
            if (dataName.equals(data.getName()))
            {
                return data;
            }
        }
        
        throw new MatrixScriptException(1073741854, dataName);
    }
    
    /**
     * Get the data that corresponds to the position index
     * 
     * @param index
     *            an index in the list of the data objects
     * 
     * @return the n'th data object
     */
    public Data getData(int index)
    {
        // The assert is checked only with assertions enabled; otherwise a bad index fails in
        // ArrayList.get.
        assert (index >= 0 && index < getDataSourceCount()) : "Index is invalid: " + index;
        return (Data) m_dataList.get(index);
    }
    
    /**
     * @return the number of data objects of this OutputSheet
     */
    public int getDataSourceCount()
    {
        return m_dataList.size();
    }
    
    /*****************************************************************************/
    /* Basic Information for each OutputSheet. This class can be overridden */
    /*****************************************************************************/
    
    /**
     * Get the template associated with this OutputSheet
     * 
     * @return the associated template
     */
    public Template getTemplate()
    {
        return m_template;
    }
    
    /**
     * get a reference to the spreadsheet for this instance. This is the one in
     * which the output will appear.
     * 
     * @return the associated book
     */
    public BookModel getBook()
    {
        return m_template.getBook();
    }
    
    public void setSheetCodeName(String codeName)
    {
        m_sheetCodeName = codeName;
    }
    
    public void setSheetName(String name)
    {
        m_sheetName = name;
    }
    
    /**
     * The name for output that will be associated with "this" OutputSheet. This
     * is the name the user sees in the spreadsheet.
     * 
     * @return the corresponding SheetName
     */
    public String getSheetName()
    {
        return m_sheetName;
    }
    
    /**
     * @return This sheet's Sheet object
     */
    public Sheet getSheet()
    {
        return m_sheet;
    }
    
    /**
     * Obtains the command list of this OutputSheet object.
     * 
     * @return A list containing all commands associated with these instance.
     */
    public ArrayList getCommands()
    {
        return m_commands;
    }
    
    /**
     * Tests whether this instance is a leaf. It is a leaf if the list of child
     * nodes is empty.
     * 
     * @return a boolean value which indicates if the instance is a leaf
     */
    private boolean isLeaf()
    {
        return (m_children.size() == 0);
    }
    
    /**
     * add a child to this OutputSheet
     * 
     * @param sheet
     *            the OutputSheet that will be added to this OutputSheets list
     *            of children
     */
    void addChild(OutputSheet sheet)
    {
        m_children.add(sheet);
    }
    
    /*****************************************************************************/
    /* These functions are used in building the output template model. */
    /*****************************************************************************/
    
    /**
     * Clones the current instance and inserts the clone after it in the
     * parent's list of children. A leaf whose grandparent is not the root
     * delegates the cloning to its parent.
     * 
     * @exception MatrixScriptException
     */
    public void createSiblingClone() throws MatrixScriptException
    {
        OutputSheet clone;
        
        // A leaf whose parent is not the root does not clone itself. It asks its parent to clone
        // instead, so the whole parent branch is duplicated. The root has no parent, so calling
        // this on the root fails.
        if (isLeaf() && (m_parent.m_parent != null))
        {
            m_parent.createSiblingClone();
        } else
        {
            clone = copy();
            
            m_parent.insert(this, clone);
        }
    }
    
    /**
     * Inserts "clone" into the list of children after "original".
     * 
     * @param original
     *            an original OutputSheet
     * @param clone
     *            a copy of the original OutputSheet
     * @exception MatrixScriptException
     */
    private void insert(OutputSheet original, OutputSheet clone) throws MatrixScriptException
    {
        // Children are matched by identity. If original is not a child, an error is thrown.
        OutputSheet child;
        int i;
        
        for (i = 0; i < m_children.size(); i++)
        {
            child = (OutputSheet) m_children.get(i);
            if (child == original)
            {
                m_children.add(i + 1, clone);
                return;
            }
        }
        throw new MatrixScriptException(1073741862);
    }
    
    /**
     * Grows all leaves at this level first, then recursively grows the child
     * branches.
     * @throws MatrixScriptException 
     */
    public void growBranch() throws MatrixScriptException
    {
        // process all leaves at this level first
        for (int i = 0; i < m_children.size(); i++)
        {
            OutputSheet outputSheet = (OutputSheet) m_children.get(i);
            if (outputSheet.isLeaf())
            {
                try
                {
                    outputSheet.growLeaf();
                }
                catch(Exception e)
                {
                    throw new MatrixScriptException(e, 1073741861, outputSheet.m_template.getSheetName());
                }
            }
        }
        
        // then process children
        for (int i = 0; i < m_children.size(); i++)
        {
            OutputSheet outputSheet = (OutputSheet) m_children.get(i);
            if (!outputSheet.isLeaf())
            {
                outputSheet.growBranch();
            }
        }
    }
    
    /**
     * This function is called once for every leaf node in the output sheet
     * tree. Once it is executed on a leaf, the leaf is likely to have one or
     * more child datasets. These children will be generated in this function.
     * @throws MatrixScriptException 
     */
    private void growLeaf() throws MatrixScriptException
    {
        try
        {
            getInvoker().invoke(this);
        } 
        catch(Exception e)
        {
            // point the template's active cell at its corner
            int row = m_template.getBottomRow();
            int col = m_template.getRightCol();
            String value;
            try
            {            
                getBook().setSheet(m_template.getSheet().getSheetNumber());
                getBook().setActiveCell(row, col);
                value = getBook().formatRCNr(row, col, false);
            } 
            catch(F1Exception e1)
            {
                value = "(ERROR GETTING LOCATION)";
            }
            
            throw new MatrixScriptException(e, 1073741852, value);
        }
        // This runs only after a successful invoke. It pushes this leaf's data list to the parent
        // and to every child of the parent, including this sheet and its siblings.
        m_parent.setDefaultDataList(m_dataList);
    }
    
    /**
     * Assigns names to all output sheets.
     * 
     * @throws MatrixScriptException
     */
    void generateSheetNames() throws MatrixScriptException
    {
        // Only leaves get names. The current name is passed to the invoker as the base.
        if (isLeaf())
        {
            m_sheetName = getInvoker().createSheetName(m_sheetName);
        } else
        {
            Iterator sheets = m_children.iterator();
            while (sheets.hasNext())
            {
                OutputSheet outputSheet = (OutputSheet) sheets.next();
                outputSheet.generateSheetNames();
            }
        }
    }
    
    /**
     * This is where actual sheets are created with names based on this
     * OutputSheet objects output sheetname.
     * @throws MatrixScriptException 
     */
    void createWorkbookSheets() throws MatrixScriptException
    {
        Iterator sheets = m_children.iterator();
        while (sheets.hasNext())
        {
            OutputSheet outputSheet = (OutputSheet) sheets.next();
            if (outputSheet.isLeaf())
            {
                try
                {
                    outputSheet.createWorkbookSheet();
                } 
                catch(Exception e)
                {
                    throw new MatrixScriptException(e, 1073741861, outputSheet.m_template.getSheetName());
                }
            }
            else
            {
                outputSheet.createWorkbookSheets();
            }
        }
    }
    
    /**
     * Creates the contents of all output sheets below this one.
     * @throws MatrixScriptException 
     */
    void createContents() throws MatrixScriptException
    {
        // Branches are filled before the leaves of this level.
        Iterator sheets = m_children.iterator();
        while (sheets.hasNext())
        {
            OutputSheet outputSheet = (OutputSheet) sheets.next();
            if (!outputSheet.isLeaf())
            {
                outputSheet.createContents();
            }
        }
        
        // then process leaves.
        Iterator leaves = m_children.iterator();
        while (leaves.hasNext())
        {
            OutputSheet outputSheet = (OutputSheet) leaves.next();
            if (outputSheet.isLeaf())
            {
                try
                {
                    outputSheet.createContent();
                } 
                catch(Exception e)
                {
                    throw new MatrixScriptException(e, 1073741861, outputSheet.m_template.getSheetName());
                }
            }
        }
    }
    
    /**
     * Presentation Node tree construction of X and Y axiis for this output
     * sheet
     * @throws MatrixScriptException 
     */
    private void createContent() throws MatrixScriptException
    {
        Node root;
        
        root = m_template.copyXAxisTree();
        // m_nodeList must point at the matching list before build, because writeNode appends to it
        // and the error-location helpers compare it with m_xNodeList to pick the axis. The lists
        // are never cleared here, so a sheet is built only once.
        root.setDefaultDataList(m_dataList);
        try
        {
            m_nodeList = m_xNodeList;
            root.build(this);
            root.write(this);
        } 
        catch(Exception e)
        {
            throw new MatrixScriptException(e, 1073741855);
        }
        
        root = m_template.copyYAxisTree();
        root.setDefaultDataList(m_dataList);
        try
        {
            m_nodeList = m_yNodeList;
            root.build(this);
            root.write(this);
        } 
        catch(Exception e)
        {
            throw new MatrixScriptException(e, 1073741856);
        }
        
        // If either axis produced no nodes, the sheet made for this leaf is deleted instead of
        // written.
        if (m_xNodeList.size() > 0 && m_yNodeList.size() > 0)
        {
            writeSpreadsheet();
        } else
        {
            try
            {
                getBook().deleteSheets(m_sheet.getSheetNumber(), 1);
            } 
            catch(F1Exception e)
            {
                throw new MatrixScriptException(e.getMessage());
            }
        }
        
        updateCharts();
        
        Iterator children = m_children.iterator();
        while (children.hasNext())
        {
            OutputSheet child = (OutputSheet) children.next();
            child.createContent();
        }
    }
    
    /**
     * Sets a copy of dataList as the data list of this sheet and all its
     * children.
     * 
     * @param dataList
     *            a default list of data sources
     */
    private void setDefaultDataList(ArrayList dataList)
    {
        // Every sheet keeps its own copy of the list; the Data objects themselves are shared.
        m_dataList = (ArrayList) dataList.clone();
        
        Iterator children = m_children.iterator();
        while (children.hasNext())
        {
            OutputSheet outputSheet = (OutputSheet) children.next();
            outputSheet.setDefaultDataList(dataList);
        }
    }
    
    /**
     * Obtain the cell locations of the building/writing node tree
     * 
     * @param index
     *            the place requested in the tree
     * @return A string representing the position in the tree
     * @throws MatrixScriptException 
     */
    String getTreeBuildCellRef(int index) throws MatrixScriptException
    {
        String ref;
        int row;
        int col;
        
        // X-axis locations lie on the template's bottom row at column index; y-axis locations lie
        // in the template's right column at row index. Example: bottom row 10 and index 3 give the
        // cell at row 10, column 3.
        if (m_nodeList == m_xNodeList)
        {
            row = m_template.getBottomRow();
            col = index;
        } else
        {
            row = index;
            col = m_template.getRightCol();
        }
        
        try
        {
            ref = getBook().formatRCNr(row, col, false);
        } 
        catch(F1Exception e)
        {
            throw new MatrixScriptException(e.getMessage());
        }
        return ref;
    }
    
    /**
     * This routine is a exception handler for the treebuilding/writing method.
     * Locations are based on the index into the respective node lists.
     * 
     * @throws MatrixScriptException
     */
    void throwTreeBuildException(int index, MatrixScriptException e) throws MatrixScriptException
    {
        String ref;
        int row;
        int col;
        
        // This method never returns normally. It also makes the located template cell active.
        if (m_nodeList == m_xNodeList)
        {
            row = m_template.getBottomRow();
            col = index;
        } else
        {
            row = index;
            col = m_template.getRightCol();
        }
        
        try
        {
            getBook().setSheet(m_template.getSheet().getSheetNumber());
            getBook().setActiveCell(row, col);
            ref = getBook().formatRCNr(row, col, false);
        } 
        catch(F1Exception ex)
        {
            throw new MatrixScriptException(ex.getMessage());
        }
        
        throw new MatrixScriptException(e, 1073741858, ref);
    }
    
    /**
     * Add a new node and its positional information to the local lists.
     * 
     * @param node
     * @throws MatrixScriptException 
     */
    void writeNode(Node node) throws MatrixScriptException
    {
        // The output offset is the node's position in the current list, 0 for the first one
        // written. X-axis names pass the offset as the column with row -1; y-axis names pass it as
        // the row with column -1.
        node.setOutputOffset(m_nodeList.size());
        m_nodeList.add(node);
        
        ArrayList names = node.getNamedRanges();
        Iterator itr = names.iterator();
        while (itr.hasNext())
        {
            String name = (String) itr.next();
            if (m_nodeList == m_xNodeList)
            {
                getInvoker().addDefinedName(name, m_sheetName, -1, node.getOutputOffset());
            } else
            {
                getInvoker().addDefinedName(name, m_sheetName, node.getOutputOffset(), -1);
            }
        }
    }
    
    /**
     * Write out the xNodeList and yNodeList to the spreadsheet.
     * @throws MatrixScriptException 
     */
    private void writeSpreadsheet() throws MatrixScriptException
    {
        try
        {
            getBook().setSheet(m_sheet.getSheetNumber());
            
            // The merge table must exist before processCells so that cell commands can add keys to
            // it. Columns are written before rows because writeRows copies whole rows across the
            // already written columns. Merging comes last, after sizes and outlines are set.
            // setColWidth and similar calls act on the current sheet, hence the setSheet first.
            createMergeTable();
            writeColumns();
            writeRows();
            processCells();
            
            fixColumns();
            fixRows();
            mergeCells();
            
            // Set the cursor location
            getBook().setActiveCell(0, 0);
        } 
        catch(F1Exception e)
        {
            throw new MatrixScriptException(e.getMessage());
        }
    }
    
    /**
     * Write out the columns.
     * @throws F1Exception 
     * @throws MatrixScriptException 
     */
    private void writeColumns() throws MatrixScriptException, F1Exception
    {
        Sheet src;
        Sheet dest;
        int fs;
        int ls;
        int fd;
        int ld;
        int fc;
        int size;
        int row;
        int conseq;
        
        src = m_template.getSheet();
        dest = m_sheet;
        fs = src.getSheetNumber();
        fd = dest.getSheetNumber();
        
        // Only template rows 0 to bottom row minus one are copied; the bottom row itself is not.
        size = m_xNodeList.size();
        ls = m_template.getBottomRow();
        ld = ls;
        fc = 0;
        
        // copy each run of consecutive template columns in one go
        int startNew = 0;
        try
        {
            // Runs of consecutive template columns are copied in one call each. The first run is
            // taken to start at template column 0. Example: column offsets 0, 1, 2, 2, 3 copy
            // template columns 0-2 to output columns 0-2, then template columns 2-3 to output
            // columns 3-4.
            conseq = 1;
            for (int i = 1; i < size; i++)
            {
                Node node = (Node) m_xNodeList.get(i);
                row = node.getTemplateOffset();
                if (row == fc + conseq)
                {
                    conseq++;
                } else
                {
                    getBook().copyRange(fd, 0, startNew, ld - 1, startNew + conseq - 1, getBook(), fs, 0, fc, ls - 1,
                            fc + conseq - 1, (short) 7);
                    conseq = 1;
                    fc = row;
                    startNew = i;
                }
            }
            getBook().copyRange(fd, 0, startNew, ld - 1, startNew + conseq - 1, getBook(), fs, 0, fc, ls - 1,
                    fc + conseq - 1, (short) 7);
        } 
        catch(DataConflictException ex)
        {
            if (ex.getType() == DataConflictException.ePartialMergedCell)
                throw new MatrixScriptException(ex, 1073741857);
            else
                throw new MatrixScriptException(ex.getMessage());
        }
        
        // Output cells whose template cell has commands are blanked, so copied command content
        // does not remain before processCells fills them. This pass covers rows 0 to bottom row
        // minus one.
        for (int r = 0; r < ls; r++)
        {
            Node node;
            
            for (int i = 0; i < size; i++)
            {
                node = (Node) m_xNodeList.get(i);
                
                ArrayList cl = m_template.getCellCommands(r, node.getTemplateOffset());
                if (cl != null)
                {
                    m_sheet.setEntry(r, i, "");
                }
            }
        }
    }
    
    /**
     * Fix the column widths and the outline information of the columns.
     * @throws F1Exception 
     */
    private void fixColumns() throws F1Exception
    {
        Sheet src;
        Sheet dest;
        
        int size;
        int width;
        int position;
        
        int index;
        int prevChrOffset = 0;
        int curLev;
        int curChrOffset;
        int lstLev;
        short type;
        boolean summaryFirst;
        
        int t;
        
        size = m_xNodeList.size();
        for (int i = 0; i < size; i++)
        {
            Node node = (Node) m_xNodeList.get(i);
            width = node.getSize();
            // A negative size means the width is fitted to the contents of the whole column.
            if (width < 0)
            {
                getBook().setColWidthAuto(0, i, getBook().getLastRow(), i, false);
            } else
            {
                getBook().setColWidth(i, width);
            }
        }
        
        src = m_template.getSheet();
        dest = m_sheet;
        summaryFirst = src.isColOutlineSummaryBeforeDetail();
        lstLev = 0;
        
        // When the summary comes before the detail, columns are walked from last to first;
        // otherwise from first to last.
        position = summaryFirst ? size - 1 : 0;
        index = summaryFirst ? -1 : size;
        t = summaryFirst ? -1 : 1;
        for (int i = position; i != index; i += t)
        {
            Node node = (Node) m_xNodeList.get(i);
            curChrOffset = node.getTemplateOffset();
            curLev = src.getColOutlineLevel(curChrOffset);
            
            // change the level first, then set the template's level
            dest.setColOutlineLevel(i, i, curLev > 0 ? curLev - 1 : curLev + 1, false);
            dest.setColOutlineLevel(i, i, curLev, false);
            
            // The collapse state is copied from the template when the summary comes first, or when
            // the level drops below the previous column's level. In the latter case it is read
            // from the template column just after the previous column's source. Type 0 leaves the
            // state unchanged, 2 collapses, and any other value expands.
            if (summaryFirst || curLev < lstLev)
            {
                type = src.getColOutlineType(summaryFirst ? curChrOffset : prevChrOffset + 1);
                if (type != 0)
                    dest.setColOutlineCollapsed(i, type == 2);
            }
            lstLev = curLev;
            prevChrOffset = curChrOffset;
        }
    }
    
    /**
     * Write the rows to the output spreadsheet.
     * @throws MatrixScriptException 
     * @throws F1Exception 
     */
    private void writeRows() throws MatrixScriptException, F1Exception
    {
        int fs;
        int ls;
        int fd;
        int ld;
        int size;
        int row;
        int conseq;
        int p;
        
        fs = m_sheet.getSheetNumber();
        ls = m_xNodeList.size() - 1;
        
        fd = 0;
        // Runs of consecutive template rows are copied across all output columns into a staging
        // area that starts at the template's bottom row. The source rows are this sheet's own rows
        // as writeColumns laid them out. The first run is taken to start at row 0. Example: bottom
        // row 5 and row offsets 0, 1, 1, 2 copy rows 0-1 to rows 5-6, then rows 1-2 to rows 7-8.
        p = m_template.getBottomRow();
        ld = p;
        conseq = 1;
        size = m_yNodeList.size();
        // copy each run of consecutive template rows below the template area
        for (int i = 1; i < size; i++)
        {
            Node node = (Node) m_yNodeList.get(i);
            row = node.getTemplateOffset();
            if (row == fd + conseq)
            {
                conseq++;
            } else
            {
                getBook().copyRange(fs, p, 0, p + conseq - 1, ls, getBook(), fs, fd, 0, fd + conseq - 1, ls,
                        (short) 7);
                
                conseq = 1;
                fd = row;
                p = i + ld;
            }
        }
        getBook().copyRange(fs, p, 0, p + conseq - 1, ls, getBook(), fs, fd, 0, fd + conseq - 1, ls,
                (short) 7);
        
        // getDrawing and deleteRange act on the book's current sheet, so that sheet must still be
        // the output sheet.
        if (getBook().getSheet() != m_sheet.getSheetNumber())
        {
            throw new MatrixScriptException(1073741860);
        }
        // The staged rows are then moved to rows 0 to size-1 and the rest is deleted. In the
        // example, rows 5-8 move to rows 0-3 and rows 4-9 are deleted. Shapes found on the sheet
        // at this point are deleted afterwards.
        ShapeRange shapes = getBook().getDrawing().getAllShapes();
        
        // move the generated rows to the top and remove the rest
        getBook().copyRange(fs, 0, 0, size - 1, ls, getBook(), fs, ld, 0, ld + size - 1, ls,
                (short) 7);
        
        getBook().deleteRange(size, 0, size + ld, ls, (short) 3);
        for (int i = 0; i < shapes.getShapeCount(); i++)
            shapes.getShape(i).delete();
    }
    
    /**
     * Fix the row heights and the outline information of the rows.
     * @throws F1Exception 
     */
    private void fixRows() throws F1Exception
    {
        Sheet src;
        Sheet dest;
        
        int i;
        int size;
        int position;
        int height;
        
        int index;
        int prevChrOffset = 0;
        int curLev;
        int curChrOffset;
        int lstLev;
        short type;
        boolean summaryFirst;
        
        int t;
        
        size = m_yNodeList.size();
        for (i = 0; i < size; i++)
        {
            Node node = (Node) m_yNodeList.get(i);
            height = node.getSize();
            // A negative size means the height is fitted to the contents of the whole row.
            if (height < 0)
            {
                getBook().setRowHeightAuto(i, 0, i, getBook().getLastCol(), true);
            } else
            {
                getBook().setRowHeight(i, height);
            }
        }
        
        src = m_template.getSheet();
        dest = m_sheet;
        summaryFirst = src.isRowOutlineSummaryBeforeDetail();
        lstLev = 0;
        
        position = summaryFirst ? size - 1 : 0;
        index = summaryFirst ? -1 : size;
        t = summaryFirst ? -1 : 1;
        for (i = position; i != index; i += t)
        {
            Node node = (Node) m_yNodeList.get(i);
            curChrOffset = node.getTemplateOffset();
            curLev = src.getRowOutlineLevel(curChrOffset);
            
            // change the level first, then set the template's level
            dest.setRowOutlineLevel(i, i, curLev > 0 ? curLev - 1 : curLev + 1, false);
            dest.setRowOutlineLevel(i, i, curLev, false);
            
            // Same collapse rule as for columns, applied to rows.
            if (summaryFirst || curLev < lstLev)
            {
                type = src.getRowOutlineType(summaryFirst ? curChrOffset : prevChrOffset + 1);
                if (type != 0)
                    dest.setRowOutlineCollapsed(i, type == 2);
            }
            lstLev = curLev;
            prevChrOffset = curChrOffset;
        }
    }
    
    /**
     * Process the cells for the output.
     * @throws MatrixScriptException 
     * @throws F1Exception 
     */
    private void processCells() throws MatrixScriptException, F1Exception
    {
        int xLen;
        int yLen;
        int xOffset;
        int yOffset;
        Node xNode;
        Node yNode;
        Invoker inv;
        BookModel book;
        
        yLen = m_yNodeList.size();
        xLen = m_xNodeList.size();
        
        inv = getInvoker();
        book = getBook();
        
        for (xOffset = 0; xOffset < xLen; xOffset++)
        {
            xNode = (Node) m_xNodeList.get(xOffset);
            for (yOffset = 0; yOffset < yLen; yOffset++)
            {
                yNode = (Node) m_yNodeList.get(yOffset);
                try
                {
                    buildCell(inv, xNode, yNode);
                } 
                catch(Exception ex)
                {
                    // report the failing cell's template location
                    int x = xNode.getTemplateOffset();
                    int y = yNode.getTemplateOffset();
                    book.setSheet(m_template.getSheet().getSheetNumber());
                    book.setActiveCell(y, x);
                    
                    // The failing template cell is made the active cell before the exception is
                    // thrown. Cells are processed column by column.
                    throw new MatrixScriptException(ex, 1073741858, getBook().formatRCNr(y, x, false));
                }
            }
        }
    }
    
    /**
     * Builds a cell from the commands at the template location of the given
     * nodes.
     * 
     * @param inv
     *            invoker to use in invocation
     * @param xNode
     *            xAxis node
     * @param yNode
     *            yAxis node
     * @throws MatrixScriptException 
     */
    private void buildCell(Invoker inv, Node xNode, Node yNode) throws MatrixScriptException
    {
        int x;
        int y;
        ArrayList cl;
        
        y = yNode.getTemplateOffset();
        x = xNode.getTemplateOffset();
        // A null command list means the template cell is left alone.
        cl = m_template.getCellCommands(y, x);
        if (cl != null)
        {
            // every cell gets its own instance
            inv.invoke(this, yNode, xNode, (ArrayList) cl.clone());
        }
    }
    
    /**
     * Create a spreadsheet to place output in for the given OutputSheet
     * @throws MatrixScriptException 
     */
    private void createWorkbookSheet() throws MatrixScriptException, F1Exception
    {
        Sheet template;
        Sheet sheet;
        BookModel model;
        
        model = getBook();
        
        // check to see if sheet with this name already exists
        int index = MatrixScript.findSheet(model, m_sheetName);
        if (index >= 0)
        {
            // An existing sheet with the target name is an error. The message gives the template
            // sheet name and the clashing name.
            throw new MatrixScriptException(1073741826, m_template.getSheet().getName(), m_sheetName);
        }
        
        index = m_template.getSheetInsertionPoint();
        template = m_template.getSheet();
        
        sheet = (Sheet) ((BookImpl) model.getBook()).copySheet(index, (SheetImpl) template);
        m_sheet = sheet;
        m_sheet.setIsMatrixScriptInstance(true);
        
        try
        {
            sheet.setName(m_sheetName);
        } 
        catch(F1Exception e)
        {
            // If naming fails, the new copy is removed so no stray sheet is left behind, and the
            // error is rethrown.
            model.deleteSheets(index, 1);
            throw e;
        }
        if (m_sheetCodeName != null)
            sheet.setCodeName(m_sheetCodeName);
        
        // Clear the sheet
        getBook().setSheet(m_sheet.getSheetNumber());
        int r = sheet.getLastRow();
        int c = sheet.getLastCol();
        
        // clearRange and getDrawing act on the current sheet. The copy keeps the template's sheet
        // settings but loses its cells and shapes.
        if (getBook().getSheet() != m_sheet.getSheetNumber())
        {
            throw new MatrixScriptException(1073741860);
        }
        getBook().clearRange(0, 0, r, c, (short) 7);
        
        getBook().getDrawing().getAllShapes().delete();
    }
    
    /**
     * Adds a new defined name to the spreadsheet
     * 
     * @param name
     *            the name of the new defined name
     * @param row
     *            the row location
     * @param col
     *            the col location
     * @throws MatrixScriptException 
     */
    public void addDefinedName(String name, int row, int col) throws MatrixScriptException
    {
        getInvoker().addDefinedName(name, m_sheetName, row, col);
    }
    
    /**
     * create a default key based merge table.
     */
    void createMergeTable()
    {
        int yLen;
        int xLen;
        
        yLen = m_yNodeList.size();
        xLen = m_xNodeList.size();
        
        // Keys are indexed [row][column], that is, [y offset][x offset]. Column keys are laid down
        // first; row keys then overwrite them wherever both are set.
        m_mergeKeys = new Token[yLen][xLen];
        
        for (int i = 0; i < xLen; i++)
        {
            Token key = ((Node) m_xNodeList.get(i)).getMergeKey();
            if (key == null)
                continue;
            
            for (int j = 0; j < yLen; j++)
            {
                m_mergeKeys[j][i] = key;
            }
        }
        
        for (int i = 0; i < yLen; i++)
        {
            Token key = ((Node) m_yNodeList.get(i)).getMergeKey();
            if (key == null)
                continue;
            
            for (int j = 0; j < xLen; j++)
            {
                m_mergeKeys[i][j] = key;
            }
        }
    }
    
    /**
     * Adds a key to be used for merge determination
     * 
     * @param row
     *            the row location
     * @param col
     *            the col location
     * @param key
     *            The key token used for merge determination
     */
    public void addMerge(int row, int col, Token key)
    {
        // Coordinates are output row and column. The table only exists once createMergeTable has
        // run, so this works only during processCells; keys set here survive until mergeCells.
        m_mergeKeys[row][col] = key;
    }
    
    /**
     * Merge cells in the output spreadsheet. Merge keys have to be set for each
     * cell we wish to be merged. A key should be set to null if we do not wish
     * to be merged.
     * @throws MatrixScriptException 
     */
    void mergeCells() throws MatrixScriptException
    {
        int xLen;
        int yLen;
        
        yLen = m_yNodeList.size();
        xLen = m_xNodeList.size();
        
        // Scanning is column by column, top to bottom.
        for (int i = 0; i < xLen; i++)
            for (int j = 0; j < yLen; j++)
            {
                if (m_mergeKeys[j][i] != null)
                    mergeCell(j, i);
            }
    }
    
    /**
     * Merge a given cell
     * 
     * @param row
     *            the row location
     * @param col
     *            the col location
     * @throws MatrixScriptException
     */
    void mergeCell(int row, int col) throws MatrixScriptException
    {
        int xLen;
        int yLen;
        Token key;
        
        // These are the last valid indices, not counts.
        yLen = m_yNodeList.size() - 1;
        xLen = m_xNodeList.size() - 1;
        
        key = m_mergeKeys[row][col];
        
        int currentCol = col;
        int rngR1 = row;
        int rngR2;
        int rngC1 = col;
        int rngC2;
        
        // The range first grows right while the neighbouring key is of the same type and compares
        // equal. It then grows down while every cell in that column span matches. Example: keys
        // row 0 = A, A, B and row 1 = A, A, null merge rows 0-1, columns 0-1 from cell (0,0).
        while (currentCol < xLen)
        {
            Token stt = m_mergeKeys[row][currentCol + 1];
            if (stt != null && key.isSameType(stt) && key.compareTo(stt) == 0)
                currentCol++;
            else
                break;
        }
        rngC2 = currentCol;
        
        int brk = 0;
        int currentRow = row;
        while (currentRow < yLen)
        {
            for (int j = rngC1; j <= rngC2; j++)
            {
                Token stt = m_mergeKeys[currentRow + 1][j];
                if (stt == null || !key.isSameType(stt) || key.compareTo(stt) != 0)
                {
                    brk = 1;
                    break;
                }
            }
            if (brk != 0)
                break;
            
            currentRow++;
        }
        rngR2 = currentRow;
        
        // Consumed keys are cleared, so mergeCells skips the other cells of this block. A lone key
        // still gets the merge flag set on a 1x1 range.
        for (int i = rngR1; i <= rngR2; i++)
        {
            for (int j = rngC1; j <= rngC2; j++)
            {
                m_mergeKeys[i][j] = null;
            }
        }
        
        try
        {
            CellFormat cf;
            
            // The top-left cell's format, with merging switched on, is applied to the whole
            // rectangle.
            cf = getBook().getCellFormat(rngR1, rngC1, rngR1, rngC1);
            cf.align().setMergeCells(true);
            getBook().setCellFormat(cf, rngR1, rngC1, rngR2, rngC2);
        } 
        catch(F1Exception e)
        {
            String start = rngR1 + "," + rngC1;
            String end = rngR2 + "," + rngC2;
            throw new MatrixScriptException(e, 1073741859, start, end);
        }
    }
    
    /**
     * Add a chart to the spreadsheet output
     * 
     * @param refType
     *            the reference type
     * @param ref
     *            a reference to a target
     * @param inRow
     *            indicator for source data (i.e. series in Row)
     */
    public void addChartInfo(String refType, String ref, boolean inRow)
    {
        Invoker.ChartInfo ci;
        // The chart is null here. updateCharts registers each entry under the output sheet's name,
        // so the sheet must exist by then.
        ci = getInvoker().makeChartInfo(null, refType, ref, inRow);
        m_chartInfos.add(ci);
    }
    
    /**
     * setsTheData source and type for all charts on the output sheet
     */
    void updateCharts()
    {
        Invoker.ChartInfo ci;
        for (Iterator itr = m_chartInfos.iterator(); itr.hasNext();)
        {
            ci = (Invoker.ChartInfo) itr.next();
            getInvoker().addChartInfo(getSheet().getName(), ci.getChart(), ci.getSource(), ci.wantSeriesInRow());
        }
    }
    
    /**
     * Find the first sheet(in presentation order) created from the named
     * template sheet and return its name
     * 
     * @param name
     *            the sheet name that we are interested in
     */
    String findInitialActiveSheet(String name)
    {
        // The search is depth-first in child order. It returns the first leaf whose template sheet
        // name matches ignoring case, or null if none does.
        if (isLeaf())
        {
            String tname = m_template.getSheetName();
            if (name.equalsIgnoreCase(tname))
            {
                return m_sheetName;
            }
        } else
        {
            Iterator sheets = m_children.iterator();
            while (sheets.hasNext())
            {
                OutputSheet outputSheet = (OutputSheet) sheets.next();
                String on = outputSheet.findInitialActiveSheet(name);
                if (on != null)
                    return on;
            }
        }
        return null;
    }
    
    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        
        // Prints one '>' per ancestor, followed by the name and then the children, with no
        // separators.
        OutputSheet ptr = m_parent;
        while (ptr != null)
        {
            buff.append(">");
            ptr = ptr.m_parent;
        }
        
        if (m_sheetName != null)
        {
            buff.append(m_sheetName);
        } else
        {
            if (m_parent == null)
            {
                buff.append("<root>");
            } else
            {
                buff.append("<node>");
            }
        }
        
        for (int i = 0; i < m_children.size(); i++)
        {
            OutputSheet outputSheet = (OutputSheet) m_children.get(i);
            buff.append(outputSheet.toString());
        }
        return buff.toString();
    }
    
    // Private Data
    
    private final Template m_template; // the associated template and command
                                       // list
    private OutputSheet m_parent; // the parent of "this" OutputSheet
    
    private ArrayList m_children; // The list of children for "this currant
                                  // TemplateSheet
    private ArrayList m_dataList;
    private ArrayList m_commands;
    
    /*****************************************************************************/
    /* FIELDS USED IN THE CELL BUILDING PHASE. */
    /*****************************************************************************/
    private ArrayList m_xNodeList; // writeNode populates these lists with
                                   // data used to place output
    private ArrayList m_yNodeList; // writeNode populates these lists with
                                   // data used to place output
    private ArrayList m_chartInfos; // A list of chartInfo objects
    
    /*****************************************************************************/
    /* FIELDS USED IN THE TREEBUILD PHASE. */
    /*****************************************************************************/
    private ArrayList m_nodeList; // A reference to either the xNodeList or
                                  // yNodeList. Used by writeNode
                                  // to ascertain which is in use
    
    /*****************************************************************************/
    /* FIELDS USED IN THE MERGE Sheet PHASE. */
    /*****************************************************************************/
    private Token[][] m_mergeKeys; // A two dimensional array of merge key
                                   // objects
    
    private String m_sheetName; // the name that the user sees in the xls
                                // spreadsheet
    private String m_sheetCodeName;
    
    /**
     * This stays null until createWorkbookSheet runs.
     */
    private Sheet m_sheet; // This is the sheet the output is generated in
    
};
