package com.f1j.ss.matrixscript;

import com.f1j.ss.BookModel;
import com.f1j.ss.Sheet;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Template
 *
 * This class represents the context tree in MatrixScript. All the sheets
 * and commands used in processing are organized into a tree graph where
 * all nodes apart from the leaf nodes represent the contexts. Leaf nodes
 * represent output sheets. The class takes care of parsing the OriginCell,
 * output cell formulas, sectioning etc.
 *
 */
class Template {

    static private final String kCornerMarker = "##";

    /**
     * Template
     *
     * Creates a new template as root in the template tree
     */
    Template(Invoker inv) {

        m_invoker  = inv;
    }

    /**
     * Template
     *
     * Creates a new a context based upon the specified context name. The
     * context inherits context from it's parent.
     *
     * @param parent The parent context
     * @param contextName The name of this context
     */
    private Template(Template parent, String contextName) {

        m_parent   = parent;
        m_invoker  = m_parent.m_invoker;
        m_name     = contextName;
    }

    /**
     * Template
     *
     * Creates a new context based upon the specified output sheet. The context
     * inherits context from it's parent.
     *
     * @param parent The parent context
     * @param sheet The output sheet that represents this context
     */
    private Template(Template parent, Sheet sheet)
    throws MatrixScriptException, F1Exception {

        m_parent     = parent;
        m_invoker    = m_parent.m_invoker;
        m_name       = m_parent.m_name;
        m_sheet      = sheet;

        // The book calls below act on the current sheet, so this template's sheet must be selected
        // first.
        getBook().setSheet(m_sheet.getSheetNumber());
        int last = getBook().getLastRow();

        // Find locate template corner marker
        for (int i = 0; i <= last; ++i) {
            String value = getBook().getText(i, 0);
            if (value.startsWith(kCornerMarker)) {
                m_bottomRow = i;
                break;
            }
        }
        // Zero doubles as the not-found value, so a marker in row 0 is rejected as well.
        if (m_bottomRow == 0) {
            throw new MatrixScriptException(1073741835);
        }
        last = getBook().getLastCol();

        // Locate the right side of the template sheet
        for (int i = 0; i <= last; ++i) {
            String value = getBook().getText(0, i);
            if (value.startsWith(kCornerMarker)) {
                m_rightCol = i;
                break;
            }
        }
        if (m_rightCol == 0) {
            throw new MatrixScriptException(1073741836);
        }

        try {
            // The X-axis tree must be built before the Y-axis tree, because Y-axis sections are
            // checked against the X-axis names. Only F1Exceptions are wrapped here.
            // MatrixScriptExceptions pass through unchanged.
            parseOrigin();
            createTemplateXAxisTree();
            createTemplateYAxisTree();
            parseOutputCellFormulas();

        } catch (F1Exception e) {
            throw new MatrixScriptException(e,
                1073741849);
        }
    }

    /**
     * add
     *
     * Adds a new output sheet into the context tree.
     *
     * @param outputSheet The output sheet that will be added
     */
    void add(Sheet outputSheet)
    throws MatrixScriptException {

        // Strip leading separator
        String[] values = outputSheet.getName().substring(1).split("\\.");

        // Create path and verify that no values are empty
        ArrayList path = new ArrayList();
        // For example, ".a.b" gives the path ["a", "b"] and ".a..b" is rejected for its empty
        // segment. split drops trailing empty strings, so only leading or inner empty segments
        // reach this check.
        for (int i = 0; i < values.length; i++) {
            if (values[i].length() == 0) {
                throw new MatrixScriptException(1073741847,
                    outputSheet.getName());
            }
            path.add(values[i]);
        }
        // Add the output sheet
        try {
            add(path, outputSheet);

        } catch (F1Exception e) {
            // Only the message of the F1Exception is kept.
            throw new MatrixScriptException(e.getMessage());
        }
    }

    /**
     * add
     *
     * The method basically creates and adds new contexts and output sheets. The
     * method is called recursively after adding a new context until a leaf node
     * is reached(the output sheet).
     *
     * @param path The remaining path segments
     * @param outputSheet The output sheet that will be added
     */
    private void add(ArrayList path, Sheet outputSheet)
        throws MatrixScriptException, F1Exception {

        // Add output sheet
        if (path.size() == 0) {

            // An empty path means this template is the context that owns the sheet, so the sheet
            // becomes a leaf child here.
            Template ts = new Template(this, outputSheet);

            m_children.add(ts);

        } else { // Add new context

            // The path list is consumed one segment per level as the recursion descends.
            String name = (String) path.remove(0);
            int ccount = m_children.size() - 1;

            // Check if new context already exists
            for (int i = 0; i <= ccount; ++i) {
                Template child = (Template) m_children.get(i);

                // Only contexts are matched, and names are compared case-insensitively.
                if (child.isLeaf())
                    continue;

                if (child.m_name.equalsIgnoreCase(name)) {
                    // An existing context is reused only if it is the last child. This keeps all
                    // sheets of one context contiguous, and a context that reappears after another
                    // sibling is rejected.
                    if (i != ccount) { // Subcontext found in another context

                        throw new MatrixScriptException(1073741848,
                            outputSheet.getName());
                    }
                    child.add(path, outputSheet);
                    return;
                }
            } // Add a new context

            // A new context is always appended after the existing children.
            Template child = new Template(this, name);
            m_children.add(child);

            child.add(path, outputSheet);
        }
    }

    /**
     * parseOrigin
     *
     * Parses the origin formula. The origin formula is an extension of a
     * statement: sheetcommands( statements ). For a leaf node (Output sheet)
     * this means that if a sheetcommand list is present the list will taken
     * into account in the parsing of the output cell formulas.
     */
    private void parseOrigin()
        throws MatrixScriptException, F1Exception {

        // Set the active cell
        getBook().setActiveCell(m_bottomRow, m_rightCol);

        // Get the origin text
        String origin = m_sheet.getText(m_bottomRow, m_rightCol).trim();

        // Strip leading # signs
        while (origin.startsWith("#")) {
            // Every leading '#' is removed. The trim happened before this, so spaces after the
            // hashes remain.
            origin = origin.substring(1);
        }

        // Parse tokens
        try {
            // Any failure, including a runtime exception from the parser, is reported against the
            // corner cell.
            ArrayList result = Parser.parseStatement(origin, getBook().getBook().getGroup());

            m_originCommands = result;

        } catch (Exception e) {
            throw new MatrixScriptException(e,
                1073741838,
                getBook().formatRCNr(m_bottomRow, m_rightCol, false));
        }
    }

    /**
     * initOutputSheets
     *
     * Initializes the output sheets. A leaf node is the output sheet itself. A
     * child node is always a parent over the leaf nodes and cannot become a
     * leaf node from replacing a leaf node. This guarantees that the output
     * sheets will be in order.
     */
    OutputSheet initOutputSheets() {

        // Get parent output sheet
        OutputSheet osparent = (m_parent == null) ? null : m_parent.m_outputSheet;

        if (isLeaf()) {
            // This template's output sheet is assigned before the children recurse, because each
            // child reads it as its parent. Only leaves receive the origin commands.
            m_outputSheet  = new OutputSheet(this, osparent, m_originCommands);
        } else {
            m_outputSheet = new OutputSheet(this, osparent);

            int count = m_children.size();
            for (int i = 0; i < count; ++i) {
                OutputSheet os = (((Template) m_children.get(i)).initOutputSheets());

                m_outputSheet.addChild(os);
            }
        }
        return m_outputSheet;
    }

    /**
     * createTemplateXAxisTree
     *
     * Adds section labels on the X-axis (top) to the section tree
     */
    private void createTemplateXAxisTree()
        throws MatrixScriptException, F1Exception {

        int offset = m_bottomRow;
        // Labels come from the marker row, columns 0 to rightCol - 1, so the corner cell itself is
        // never a label. Each node's size is its column width.
        Node branches = m_xTree = new Node(this);

        for (int col = 0; col < m_rightCol; col++) {
            String section = m_sheet.getText(offset, col);
            try {
                // Strip '#' - signs
                while (section.startsWith("#"))
                    section = section.substring(1);

                // Strip leading and trailing spaces
                section = section.trim();

                Node child = addSectionNode(branches, col, section);
                child.setSize(getBook().getColWidth(col));

            } catch (Exception e) {
                // Set the active cell for error handling
                getBook().setActiveCell(offset, col);
                throw new MatrixScriptException(e,
                    1073741839,
                    getBook().formatRCNr(offset, col, false));
            }
        }
    }

    /**
     * createTemplateYAxisTree
     *
     * Adds section labels on the Y-axis (side) to the section tree
     */
    private void createTemplateYAxisTree()
        throws MatrixScriptException, F1Exception {

        int offset = m_rightCol;
        // Labels come from the right column, rows 0 to bottomRow - 1, sized by row height. This
        // mirrors the X-axis but must run after it.
        Node branches = m_yTree = new Node(this);

        for (int row = 0; row < m_bottomRow; row++) {

            String section = m_sheet.getText(row, offset);
            try {
                // Strip '#' - signs
                while (section.startsWith("#"))
                    section = section.substring(1);

                // Strip leading and trailing spaces
                section = section.trim();

                // Add section node
                Node child = addSectionNode(branches, row, section);
                child.setSize(getBook().getRowHeight(row));
            }
            catch (Exception e) {
                // Set the active cell for error handling
                getBook().setActiveCell(row, offset);
                throw new MatrixScriptException(e,
                    1073741840,
                    getBook().formatRCNr(row, offset, false));
            }
        }
    }

    /**
     * parseOutputCellFormulas
     *
     * Parses output cell formulas found in template sheet.
     */
    private void parseOutputCellFormulas()
        throws MatrixScriptException, F1Exception {

        ArrayList cellKeys = new ArrayList(200);
        ArrayList cellDefs = new ArrayList(200);
        Group group = getBook().getBook().getGroup();

        // Only the body above the bottom row and left of the right column is scanned, column by
        // column.
        for (int col = 0; col < m_rightCol; col++) {
            for (int row = 0; row < m_bottomRow; row++) {

                short type = (short) Math.abs(m_sheet.getType(row, col));

                // Cells of type 4 are skipped
                if (type == 4)
                    continue;

                // Get cell formula
                String formula = m_sheet.getText(row, col);

                // Only cells whose text starts with '#' are formulas. Just one '#' is stripped
                // here, unlike the origin, where all of them are.
                if (formula.startsWith("#")) {
                    // Strip '#'
                    formula = formula.substring(1);

                    ArrayList commands = null;

                    try {
                        commands = Parser.parseStatement(formula, group);

                    } catch (Exception e) {
                        throw new MatrixScriptException(e,
                            1073741842,
                            getBook().formatRCNr(row, col, false));
                    }
                    // The key format "row,col" (for example "3,5") must match the key built in
                    // getCellCommands.
                    cellKeys.add(Integer.toString(row) + "," + Integer.toString(col));
                    cellDefs.add(commands);
                }
            }
        } // Add cell formulas to hash map

        int count = cellKeys.size();
        m_outputCellFormulas = new HashMap(count);
        for (int i = 0; i < count; i++) {
            m_outputCellFormulas.put(cellKeys.get(i), cellDefs.get(i));
        }
    }

    /**
     * getCellCommands
     *
     * Return the output cell formula associated with the cell coordinates if any.
     *
     * @param row
     * @param col
     * @return null if no cell command list was found for this cell.
     */
    ArrayList getCellCommands(int row, int col) {

        // Create key
        String cellKey = Integer.toString(row) + "," + Integer.toString(col);

        // Lookup cell formula
        return (ArrayList) m_outputCellFormulas.get(cellKey);
    }

    /**
     * getSheet
     *
     * Returns the sheet parsed by this template.
     */
    Sheet getSheet() {
        return m_sheet;
    }

    /**
     * getSheetName
     *
     * If the sheet attribute has been set it returns the sheet name
     * otherwise it returns null.
     */
    String getSheetName() {

        return (m_sheet != null) ? m_sheet.getName() : null;
    }

    /**
     * getName
     *
     * Returns the name of the context.
     */
    String getName() {
        return m_name;
    }

    /**
     * getBook
     *
     * Returns the book being processed
     */
    BookModel getBook() {
        return (getInvoker().getBook());
    }

    /**
     * getInvoker
     *
     * Returns the invoker.
     */
    Invoker getInvoker() {
        return (m_invoker);
    }

    /**
     * getParent
     *
     * Returns the parent context.
     */
    Template getParent() {
        return m_parent;
    }

    /**
     * isLeaf
     *
     * Returns true if this is a leaf node. Leaf nodes represent output sheets
     */
    private boolean isLeaf() {
        return (m_children.size() == 0);
    }

    /**
     * getSheetInsertionPoint
     *
     * This method returns the output sheetnumber that this template should
     * use as its insertionpoint when creating its output sheet.
     *
     * @return The sheetnumber the new output sheet should be added beneath. If
     * the new sheet should be the first sheet in the book zero is returned.
     */
    int getSheetInsertionPoint() {

        // check to make sure we are after root
        if ((m_parent == null) || (m_parent.m_parent == null))
            return 0; // insert new one as the very first one

        Template temp = m_parent;
        // This climbs to the ancestor that is a direct child of the root, then descends through
        // first children to its first leaf. For a sheet under a.b, that is the first sheet found
        // under a.
        while (temp.m_parent.m_parent != null) {

            temp = temp.m_parent;
        }

        // walk down the tree and pick up the first leaf
        while (!temp.isLeaf()) {
            temp = (Template) temp.m_children.get(0);
        }

        return temp.m_sheet.getSheetNumber();
    }

    /**
     * copyXAxisTree
     *
     * Copies the contents of the X-axis branches.
     *
     * @return A copy of the X-axis branches.
     */
    Node copyXAxisTree() {
        return m_xTree.copy();
    }

    /**
     * copyYAxisTree
     *
     * Copies the contents of the Y-axis branches.
     *
     * @return A copy of the Y-axis branches.
     */
    Node copyYAxisTree() {
        return m_yTree.copy();
    }

    /**
     * isSectionName
     *
     * Returns true if the name is found on either the X or Y-axis
     */
    boolean isSectionName(String name) {

        // Only leaves have axis trees. Contexts answer by searching their subtree, so this returns
        // true if any sheet below has the name on either axis.
        if (isLeaf()) {
            String[] parts = new String[] { name };
            if (m_xTree.findSectionNodes(parts).size() > 0)
                return true;

            if (m_yTree.findSectionNodes(parts).size() > 0)
                return true;
        }

        // Check all the child sheets
        for (Template child : (ArrayList<Template>) m_children) {
            if (child.isSectionName(name))
                return true;
        }
        return false;
    }

    /**
     * addSectionNode
     *
     * Parses a section definition and creates a new node which is added
     * as a child of the parent supplied.
     *
     * @param parent The node that will be the parent of this node
     * @param pos The position in section branch that the node will
     *          correspond to
     * @param section The raw text containing the section definition
     * @return The node that was added to the branch.
     */
    private Node addSectionNode(Node parent, int pos, String section)
        throws MatrixScriptException {

        // Parse cell contents
        ArrayList postfix = Parser.parseStatement(section, getBook().getBook().getGroup());

        // No definitions are treated as empty leaf node sections
        if (postfix.size() == 0)
            return parent.addLeaf(null, pos, postfix);

        Token name = (Token) postfix.get(0);
        String sectionName = null;
        String nodeName = null;

        // A leading identifier names the section, and an optional second identifier names the
        // node. The remaining tokens stay as the node's commands. If the first token is not an
        // identifier, the whole statement belongs to an unnamed leaf.
        if (name.isType(Token.IDENTIFIER)) {
            postfix.remove(0);
            sectionName = (String) name.getValue();

            // Determine the name of this node (leaf or branch)
            if (postfix.size() > 0) {
                name = (Token) postfix.get(0);
                if (name.isType(Token.IDENTIFIER)) {
                    postfix.remove(0);
                    nodeName = (String) name.getValue();
                }
            }
        } // If this is a leaf node without a name return here
        if (sectionName == null)
            return parent.addLeaf(null, pos, postfix);

        // Separate into sublevels
        String[] parts = sectionName.split("\\.");

        // A section on the Y-axis must not already exist on the X-axis
        if (parent == m_yTree) {
            String[] tmp = new String[] { parts[0] };
            ArrayList nodes = m_xTree.findSectionNodes(tmp);
            if (nodes.size() > 0)
                throw new MatrixScriptException(1073741843,
                    tmp[0]);
        } // Add the branch or leaf node
        return parent.addBranch(parts, nodeName, pos, postfix);
    }

    /**
     * verifySectionExists
     *
     * Verifies that the supplied section name exists in the tree.
     *
     * @param sectionName The name of the section to search for
     * @param nodeName The node name to search for. If the argument is null
     *          or an empty string this parameter will be ignored.
     *
     * @throws MatrixScriptException Thrown if the section can not be verified
     * @throws MatrixScriptException Thrown if the section name could be verified
     *          but not the nodename.
     */
    void verifySectionExists(String sectionName, String nodeName)
        throws MatrixScriptException {

        String[] parts = sectionName.split("\\.");

        // Verify that the section name exists on the X-axis or the Y-axis
        ArrayList nodes = m_xTree.findSectionNodes(parts);
        if (nodes.size() == 0) {
            nodes = m_yTree.findSectionNodes(parts);
        }
        if (nodes.size() == 0) {
            throw new MatrixScriptException(1073741845,
                sectionName);
        } // Verify that the node is also present
        if ((nodeName == null) || (nodeName.length() == 0))
            return;

        nodes = m_xTree.findLeafNodes(parts, nodeName);
        if (nodes.size() == 0) {
            nodes = m_yTree.findLeafNodes(parts, nodeName);
        }
        if (nodes.size() == 0) {
            throw new MatrixScriptException(1073741846,
                sectionName, nodeName);
        }
    }

    /**
     * getBottomRow
     *
     * @return The bottom row of the template.
     */
    int getBottomRow() {
        return m_bottomRow;
    }

    /**
     * getRightCol
     *
     * @return The right column of the template.
     */
    int getRightCol() {
        return m_rightCol;
    }

    public String toString() {

        StringBuffer buf = new StringBuffer();
        Template p = m_parent;
        // Each ancestor adds one '>' to show the depth. Children are appended directly after the
        // name without a separator.
        while (p != null) {
            buf.append(">");
            p = p.m_parent;
        }
        if (m_name != null) {
            buf.append(m_name);
        } else {
            if (m_parent == null)
                buf.append("<root>");
            else
                buf.append("<node>");
        }
        for (int i = 0; i < m_children.size(); i++) {
            Template tt = (Template) m_children.get(i);
            buf.append(tt.toString());
        }
        return buf.toString();
    }

    private Template m_parent; // The template that created this template
    private Invoker m_invoker; // The invoker that this template is a part of
    private ArrayList m_children = new ArrayList(); // Contexts this template has created
    private Sheet m_sheet; // The template sheet if any
    private Node m_xTree; // The X-axis section nodes
    private Node m_yTree; // The Y-axis section nodes
    private String m_name; // The name of this context
    private int m_bottomRow; // The 'y-offset' of the template
    private int m_rightCol; // The 'x-offset' of the template
    private OutputSheet m_outputSheet; // The output sheet created for this template
    private ArrayList m_originCommands; // The sheet commands specified in origin (if any)
    private HashMap m_outputCellFormulas; // Formulas from cells in the template sheet
}
