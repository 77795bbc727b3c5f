/*
 * Keeps an ordered tree of sections along one axis (rows or columns) of a matrix range. A Root
 * holds the axis and its own name, named or unnamed inner sections group their children and carry
 * commands, and each Leaf stands for exactly one row or column through an anchor on the sheet.
 * Sizes and positions are not stored: they are summed on demand from the leaves, each of which
 * counts 1. Structural edits (wrap, unwrap, insert, delete, shrink) rearrange m_contents, keep the
 * dotted full names in the matrix range's namespace in step, and then revalidate the matrix range.
 * The inner API class wraps each call in the book lock, and copying goes through sharedNewInstance
 * followed by sharedCopy.
 */
package com.f1j.ss.matrix;

import com.f1j.data.GrantExpression;
import com.f1j.data.GrantExpressionImpl;
import com.f1j.ss.AccessDeniedException;
import com.f1j.ss.AreaAnchor;
import com.f1j.ss.AreaAnchorEx;
import com.f1j.ss.BookImpl;
import com.f1j.ss.CellAxis;
import com.f1j.ss.DataConflictException;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.datarange.DuplicateNameException;
import com.f1j.ss.datarange.SelectionException;
import com.f1j.ss.report.functions.InvalidArgumentException;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.CollateInfo;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.F1InternalError;
import com.f1j.util.F1UnsupportedOperationException;
import com.f1j.util.GUID;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.InvalidIndexException;
import com.f1j.util.InvalidNameException;
import com.f1j.util.InvalidStateException;
import com.f1j.util.Mutable;
import com.f1j.util.Name;
import com.f1j.util.NameSpace;
import com.f1j.util.Reader;
import com.f1j.util.SharedObj;
import com.f1j.util.StringHelpers;
import com.f1j.util.StringToken;

import java.util.ArrayList;

public class SectionImpl extends SharedObj
{

    /**
     * compare checks these two markers by reference, so only these exact instances pick the
     * nesting order; any other CollateInfo sorts ancestors before descendants.
     */
    public static final CollateInfo COLLATE_INSIDE_OUT = new CollateInfo();
    public static final CollateInfo COLLATE_OUTSIDE_IN = new CollateInfo();
    /**
     * Created lazily by getAPI, so each section hands out one wrapper object.
     */
    private transient API m_api;

    /**
     * Starts with no children, no name, no model definition and an empty command list bound to the
     * book's matrix group.
     */
    protected SectionImpl(MatrixRangeImpl a_mri)
    {
        m_hit = false;
        m_contents = new Array();
        m_groupDef = null;
        m_autoSize = false;
        m_isDead = false;
        m_matrixRange = a_mri;
        m_name = null;

        m_commands = new Commands(m_matrixRange.getBook().getMatrixGroupImpl());

        m_groupDef = null;
    }

    protected SectionImpl(MatrixRangeImpl a_mri, boolean a_doGrow)
    {
        this(a_mri);
        // With a_doGrow the new section starts with one leaf, appended without moving any sheet
        // cells.
        if (a_doGrow)
        {
            growSection();
        }
    }

    /**
     * Copy constructor: the matrix range is mapped to its destination copy and the contents start
     * empty; sharedCopy fills them in afterwards.
     */
    protected SectionImpl(SectionImpl a_src, CopyInfo copyInfo)
    {
        super( a_src, copyInfo);
        m_contents = new Array();
        m_matrixRange = (MatrixRangeImpl) a_src.m_matrixRange.getDstCopy(copyInfo);
        m_commands = new Commands(m_matrixRange.getBook().getMatrixGroupImpl());
        
    }
    
    @Override
    public Mutable sharedNewInstance(CopyInfo info) {
        return new SectionImpl(this, info);
    }

    
    
    @Override
    public void sharedCopy(Const srcObj, CopyInfo copyInfo) {
        
        // Names, children and the grant-expression link are mapped to their destination copies
        // through copyInfo; the model definition is cloned when there is one.
        SectionImpl src = (SectionImpl) srcObj;
        
        m_name = Helpers.getDstCopy(src.m_name, copyInfo);
        m_contents.copy(src.m_contents, copyInfo);
        m_commands.copy(src.m_commands, copyInfo);
        m_groupDef = src.m_groupDef != null ?
            (GroupAndFilterModelDef) src.m_groupDef.newInstance(copyInfo) : null;
        m_autoSize = src.m_autoSize;
        m_isDead = src.m_isDead;

        super.sharedCopy(srcObj, copyInfo);
        
        m_parent = Helpers.getDstCopy(src.m_parent, copyInfo);
        m_grantExpression = Helpers.getDstCopy(src.m_grantExpression, copyInfo);
    }
        
    
    
    
    @Override
    public int compare(Const a_obj, CollateInfo a_parms)
    {
        // Nesting wins over position: with COLLATE_INSIDE_OUT a descendant sorts before its
        // ancestor, otherwise after it. Unrelated sections are ordered by absolute position; for
        // example, positions 3 and 5 give 3 - 5 = -2.
        SectionImpl sec = (SectionImpl) a_obj;
        if (this == sec)
        {
            return 0;
        }

        boolean insideOut = (a_parms == COLLATE_INSIDE_OUT);

        {
            if (isSubsectionOf(sec))
            {
                return (insideOut ? -1 : 1);
            }
            else if (sec.isSubsectionOf(this))
            {
                return (insideOut ? 1 : -1);
            }
        }

        return getAbsolutePosition() - sec.getAbsolutePosition();
    }

    @Override
    public void clear()
    {
        try
        {
            // A fresh leaf is first put at index 0. This keeps m_contents from ever becoming empty
            // during the deletions below, which would otherwise make deleteSection delete this
            // section itself (or kill the matrix range when this is the root).
            growBeforePosition(0, false);
        }
        catch (DataConflictException e)
        {
            assert (false);
        }

        // Counts down to index 1 only, so the leaf just added at index 0 survives the loop. It is
        // then detached by hand before the list is emptied.
        for (int i = m_contents.getSize(); --i > 0;)
        {
            m_contents.get(i).deleteSection(false);
        }
        final SectionImpl mr = m_contents.get(0);
        assert (mr.isLeaf());
        mr.detachFromSheet();
        m_contents.clear();
        m_commands = new Commands(m_matrixRange.getBook().getMatrixGroupImpl());
        m_grantExpression = null;
    }

    protected FilterAndGroupModel getFilterAndGroupModel(BasicLocaleInfo a_blInfo) throws InvalidDataException
    {
        // When no model definition is held, getGroupDef supplies an empty one.
        return new FilterAndGroupModelImpl(getMatrixRange(),getGroupDef(),
                                                    a_blInfo);
    }

    /**
     * Set all command filter and group definitions based on a section model.
     * 
     * @param a_fagModel
     * @throws MatrixException
     */
    protected void setFilterAndGroupModel(FilterAndGroupModel a_fagModel) throws MatrixException
    {
        
        // If parse throws, m_groupDef has already been replaced while m_commands keeps its old
        // value.
        String s = a_fagModel.generateCommand();
        
        //
        // Keep a handle on the group defs used by the model (if any).
        //   Set this before the parse, which compares the commands against this model.
        //
        m_groupDef = ((FilterAndGroupModelImpl) a_fagModel).getGroupDef();
 
        parse(s, getGroup().getBasicLocaleInfo());
    }

    /**
     * Does this object use the model?
     * 
     * @return 
     */
    protected boolean isUsesFilterAndGroupModel()
    {
        // A missing definition and an empty definition both mean the model is not in use.
        return !(m_groupDef == null || m_groupDef.isEmpty());
    }
    
    /**
     * Get a diff'able version of the Pivot/Badge grouping commands.
     * 
     * @return 
     */
    protected GroupAndFilterModelDef getGroupDef()
    {
        // Never returns null. A fresh empty definition is built each time none is held, and it is
        // not stored, so changes made to it are lost.
        return m_groupDef != null ? m_groupDef : new GroupAndFilterModelDef(null,null);
    }
    
    /**
     * Update the group defs held internally to this group
     * 
     * @param a_groupDef 
     */
    protected void setGroupDef(GroupAndFilterModelDef a_groupDef)
    {
        m_groupDef = a_groupDef;
    }

    protected MatrixRangeImpl getMatrixRange()
    {
        return m_matrixRange;
    }

    protected Group getGroup()
    {
        return getMatrixRange().getBook().getGroup();
    }

    private NameSpace getNameSpace()
    {
        return getMatrixRange().getNameSpace();
    }

    private BookImpl getBook()
    {
        return getMatrixRange().getBook();
    }

    protected SheetImpl getSheet()
    {
        return getMatrixRange().getSheet();
    }
    
    /**
     * Returns the name associated with the grant expression
     * 
     * @return name associated with grant expression, if set, or 
     *          an empty string if not set
     */
    protected String getGrantExpressionName()
    {
        // A link whose expression has vanished from the cache still yields its stored name here,
        // because this method does no lookup.
        return m_grantExpression == null ? "" : m_grantExpression.getName();       
    }

    protected void setGrantExpression(GrantExpressionImpl a_grantExpressionImpl)
    {
        m_grantExpression = (a_grantExpressionImpl == null ? null : a_grantExpressionImpl.getShareableName());
    }
    
    /**
     * This internal method gets the Grant Expression by name from the cache.  This is a convenience method for 
     * finding the grant expression name this section is linked to.
     * 
     * @return grant expression impl, or null if not set or found.
     */
    protected GrantExpressionImpl findGrantExpression()
    {
        // Looking the expression up has a side effect: if the book's grant-expression cache no
        // longer holds the name, the link is dropped. Later calls then return null at once, and
        // hasGrantExpression and getSecurityExpressions can clear it too.
        if (m_grantExpression == null)
        {
            return null;
        }
        
        final GrantExpressionImpl expr = this.getBook().getDataSourceCollectionImpl().getDataCache().getGrantExpressions().find(m_grantExpression.getName());
        if (expr == null)
        {
            m_grantExpression = null;
        }
        
        return expr;
    }
    
    protected boolean hasGrantExpression()
    {
        return findGrantExpression() != null;
    }

    /**
     * Wraps children a_from..a_to into one new named section. If a wrapped child already has the
     * requested name (case-insensitive), the duplicate check is skipped. That child moves one
     * level down, so its full name changes, for example from "Region.City" to "Region.City.City".
     */
    private SectionImpl createChild(int a_from, int a_to, StringToken a_name) throws InvalidNameException
    {
        boolean mustRename = false;
        int renameAt = -1;

        assert (a_from >= 0);
        assert (a_to < getChildCount());
        assert (a_from <= a_to);
        assert (!isLeaf());

        // A null token is compared as an empty buffer here. checkName then rejects it, unless an
        // unnamed child matched first.
        CharBuffer pName = (a_name == null ? new CharBuffer() : new CharBuffer(a_name));

        for (int i = a_from; i <= a_to; i++)
        {
            if (m_contents.get(i).getName().equalsIgnoreCase(pName))
            {
                mustRename = true;
                renameAt = i;
                break;
            }
        }

        // verify we will be creating a new name
        if (mustRename == false)
        {
            checkName(a_name, true);
        }

        SectionImpl sec = addSection(a_from, a_to);

        if (mustRename)
        {
            // In the rename case the new section is first registered under the name plus a random
            // GUID with '-' turned into '_'. The next line then renames that entry to the plain
            // name.
            sec.setName(a_name + GUID.createRandom().toString().replace('-', '_'));
        }

        sec.setName(a_name);
        m_matrixRange.validate(true);
        return sec;
    }

    protected SectionImpl createChild(int a_from, int a_to, String a_name) throws InvalidNameException
    {
        // The parser may return no token for a string it does not accept; that case is reported as
        // an invalid section name.
        StringToken string = getStringToken(a_name);

        if (string == null)
        {
            throw new com.f1j.ss.datarange.InvalidNameException(
                    com.f1j.ss.datarange.InvalidNameException.eInvalidSectionName);
        }
        return createChild(a_from, a_to, string);
    }

    private SectionImpl addChild(SectionImpl a_impl, int a_where)
    {
        // Out-of-range indexes are clamped rather than rejected. For example, -3 becomes 0, and 10
        // becomes 4 when there are 4 children.
        if (a_where < 0)
        {
            a_where = 0;
        }
        else if (a_where > m_contents.getSize())
        {
            a_where = m_contents.getSize();
        }

        a_impl.m_parent = this;
        // A child always inherits the parent's auto-size flag when it is attached.
        a_impl.m_autoSize = m_autoSize;
        m_contents.insert(a_impl, a_where);
        return a_impl;
    }

    private SectionImpl createChild(int a_where)
    {
        SectionImpl sec = new SectionImpl(m_matrixRange);
        return addChild(sec, a_where);
    }

    protected SectionImpl.Leaf createLeaf(int a_where)
    {
        assert (!isLeaf());

        // The leaf's anchor goes onto the sheet before the leaf is linked into the tree; its real
        // area is set later by Leaf.validate.
        SectionImpl.Leaf sec = new SectionImpl.Leaf(m_matrixRange);
        sec.attachToSheet();
        addChild(sec, a_where);
        return sec;
    }

    protected SectionImpl.Leaf createLeaf()
    {
        return createLeaf(m_contents.getSize());
    }

    protected SectionImpl createParent(String a_name) throws InvalidNameException
    {
        assert (!isRoot());
        // Wraps just this section, from index to index, in a new named parent that takes this
        // section's place.
        final int index = getIndex();
        return getParent().createChild(index, index, a_name);
    }

    private SectionImpl addSection(int a_from, int a_to)
    {
        assert (!isLeaf());
        assert (a_from <= a_to && a_from >= 0 && a_to < m_contents.getSize());

        // The new section is first appended after a_to. The children are then moved into it from
        // last to first, each at index 0, which keeps their order. For example, wrapping indexes
        // 1..2 out of 4 children leaves the new section at index 1, holding the old children 1 and
        // 2.
        SectionImpl newSec = createChild(a_to + 1);

        for (int i = a_to; i >= a_from; i--)
        {
            SectionImpl child = m_contents.get(i);
            m_contents.delete(i, 1);
            newSec.addChild(child, 0);
        }

        return newSec;
    }

    protected SectionImpl addSection(int a_where, Reader a_reader)
    {
        // The reader is only used for the audit check. The section at a_where is wrapped alone in
        // a new unnamed section.
        Reader.Auditor.verify(a_reader, SectionImpl.class);

        return addSection(a_where, a_where);
    }

    protected void addSection(SectionImpl a_sec, Reader a_reader)
    {
        // Used while reading: the section is appended at the end, with no clamping, naming or
        // validation.
        m_contents.add(a_sec);
        a_sec.m_parent = this;
        a_sec.m_autoSize = m_autoSize;
    }

    protected SectionImpl appendUntitledSection()
    {
        // The result is an unnamed section holding exactly one new leaf, placed last.
        int where = createLeaf().getIndex();

        return addSection(where, where);
    }

    public CharBuffer getFullName()
    {
        // Returns the full dotted name stored in the namespace entry, such as "Region.City", not
        // the last segment that getName gives.
        return new CharBuffer(m_name.getName());
    }

    private CharBuffer makeFullName(StringToken a_name, boolean a_self)
    {
        // With a_self true the prefix is this section's full name, which gives the name for a new
        // child. With false it is the parent's full name, which gives the name for this section or
        // a sibling. The root adds no prefix, so "City" under the root stays "City", and under
        // "Region" it becomes "Region.City".
        assert (a_name != null);

        CharBuffer name;

        if (a_self)
        {
            if (!isRoot())
            {
                name = getFullName();
                name.append(".");
            }
            else
            {
                name = new CharBuffer();
            }
        }
        else
        {
            if (!getParent().isRoot())
            {
                name = getParent().getFullName();
                name.append(".");
            }
            else
            {
                name = new CharBuffer();
            }
        }
        name.append(a_name);
        return name;
    }

    private CharBuffer makeFullName(StringToken a_name)
    {
        return makeFullName(a_name, false);
    }

    protected void setNameDirect(NameSpace.Name a_name, Reader a_reader)
    {
        // Used while reading: the name entry is stored as is, with no namespace registration and
        // no renaming of children.
        assert Reader.Auditor.verify(a_reader, SectionImpl.class);

        m_name = a_name;
    }

    /**
     * Re-registers the section under its own last segment, so its full name picks up the current
     * prefix of its parents; the same is then done for every descendant.
     */
    private void refreshName()
    {
        if (m_name != null)
        {
            try
            {
                setName(getName().toString());
            }
            catch (InvalidNameException e) // just can't get into this state
            {
                throw new F1InternalError(e);
            }

            for (int i = 0; i < m_contents.getSize(); i++)
            {
                (m_contents.get(i)).refreshName();
            }
        }
    }

    private void setName(StringToken a_nameToken) throws InvalidNameException
    {
        // An existing entry is renamed in place. A null token is an error for a named section, but
        // an unnamed section given a null token simply stays unnamed.
        CharBuffer name;
        if (m_name != null)
        {
            if (a_nameToken == null)
            {
                throw new com.f1j.ss.datarange.InvalidNameException(
                        com.f1j.ss.datarange.InvalidNameException.eInvalidSectionName);
            }

            name = makeFullName(a_nameToken);
            m_name.rename(name.toString());
        }
        else if (a_nameToken != null)
        {
            name = makeFullName(a_nameToken);
            m_name = getNameSpace().add(name.toString());
        }
        // Children store full dotted names, so every rename has to be pushed down to rebuild their
        // prefixes.
        for (int i = 0; i < m_contents.getSize(); i++)
        {
            (m_contents.get(i)).refreshName();
        }
    }

    protected void setName(String a_name) throws InvalidNameException
    {
        setName(getStringToken(a_name));
    }

    protected NameSpace.Name getShareableName()
    {
        return m_name;
    }

    private StringToken getStringToken(String s)
    {
        return getMatrixRange().getMatrixGroup().getParser().createStringToken(s);
    }

    private StringToken getStringToken(CharBuffer a_buf)
    {
        return getMatrixRange().getMatrixGroup().getParser().createStringToken(a_buf);
    }

    protected CharBuffer getName()
    {
        CharBuffer name = new CharBuffer();

        if (m_name != null)
        {
            // Keeps only the text after the last dot: "Region.City" gives "City". Unnamed
            // sections, leaves included, give an empty buffer.
            String strTemp = m_name.getName();
            final String[] strName = strTemp.split("\\.");
            name.init(strName[strName.length - 1]);
        }
        return name;
    }

    protected void validateMatrixRange(boolean a_doDetectFunctions)
    {
        getMatrixRange().validate(a_doDetectFunctions);
    }

    protected void validate()
    {
        // Inner sections hold no anchors, so validation just recurses until Leaf.validate does the
        // work.
        for (final SectionImpl section : m_contents)
        {
            section.validate();
        }
    }

    /**
     * Runs when a leaf's anchor dies. It unlinks this section from its parent, and if the parent
     * is left empty the parent dies as well, so the removal cascades upward. Non-leaf sections
     * also free their namespace name.
     */
    protected void onDie()
    {
        if (m_parent != null)
        {
            int pos = getIndex();
            if (pos >= 0)
            {
                m_parent.m_contents.delete(pos, 1);
                if (m_parent.m_contents.getSize() == 0)
                {
                    m_parent.onDie();
                }
                m_parent = null;
            }

            // This check sits inside the parent test, so a section that already has no parent
            // keeps its namespace entry.
            if (!isLeaf())
            {
                if (m_name != null)
                {
                    getNameSpace().remove(m_name);
                }
            }
        }

        m_isDead = true;
        getBook().notifyModified(65536, 256, getSheet().getSheetNumber());
    }

    protected void deleteSection(boolean a_adjustSheet)
    {
        try
        {
            int rowOff = 0;
            int colOff = 0;

            TArea area = new TArea();

            // Without a_adjustSheet the area stays empty and no cells are moved, so the offsets
            // computed next are never used.
            if (a_adjustSheet)
            {
                getBounds(area);
            }

            if (isInRowArea())
            {
                // The block after the section is shifted back by the section's length. For
                // example, for rows 10..12, rowOff is -3 and rows 13 onward move up so that row 13
                // lands on row 10.
                rowOff = -area.getNrRows();
                area.setRows(area.getRow1() - rowOff, 1073741823);
            }
            else
            {
                colOff = -area.getNrCols();
                area.setCols(area.getCol1() - colOff, 32767);
            }

            // Delete the root node as usual, including any children.
            if (isRoot())
            {
                // Deleting the root deletes the whole matrix range.
                getMatrixRange().die(true, false);
            }
            else
            {
                if (!isLeaf())
                {
                    // Each child deletion removes that child from m_contents, so index 0 is always
                    // the next one. Deleting the last child makes this section's contents empty,
                    // which deletes this section through the empty-parent rule below. In that case
                    // find returns -1 afterwards and the removal block is skipped.
                    while (m_contents.getSize() > 0)
                    {
                        m_contents.get(0).deleteSection(false);
                    }
                }

                final int pos = m_parent.m_contents.find(this);

                if (pos >= 0)
                {
                    m_parent.m_contents.delete(pos, 1);

                    if (!isLeaf())
                    {
                        if (m_name != null)
                        {
                            getNameSpace().remove(m_name);
                        }
                    }

                    // A section left with no children is deleted too, and this can climb all the
                    // way to the root and so to the matrix range.
                    if (m_parent.m_contents.getSize() == 0)
                    {
                        m_parent.deleteSection(false);
                    }
                }

                m_isDead = true;
            }

            if (a_adjustSheet)
            {
                // The whole matrix range is off the sheet while the cells move. It is reattached
                // in finally only if the move did not kill it.
                getMatrixRange().detachFromSheet();
                try
                {
                    getSheet().move(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), rowOff, colOff,
                            false, true, true, false, 0);
                }
                catch (F1Exception e) // really unlikely, but make sure if it happens, we go where we are sane
                {
                    // The exception is logged only when assertions are enabled; otherwise it is
                    // dropped and deletion goes on.
                    assert (logException(e));
                }
                finally
                {
                    if (!getMatrixRange().isDead())
                    {
                        getMatrixRange().attachToSheet();
                    }
                }
            }
        }
        finally
        {
            // Runs even when an exception leaves this method, so the matrix range is always
            // revalidated after a delete.
            getMatrixRange().validate(true);
        }
    }

    private TArea getBounds(TArea a_area)
    {
        // Takes the matrix range bounds and narrows the section's axis to its own span. For
        // example, range rows 5..20 with start 3 and size 2 give rows 8..9.
        a_area.copy(m_matrixRange.getBounds());
        final int rc1 = getFirstRC();
        a_area.setRCs(getCellAxis(), rc1, rc1 + getSize() - 1);
        return a_area;
    }

    /**
     * This section is removed, but keep any sub-elements
     */
    protected void removeSection(boolean a_bChildren) throws DuplicateNameException
    {
        // Unwraps this section into its parent at the same place. With a_bChildren true, inner
        // subsections are kept and renamed. With false, each inner non-leaf section is unwrapped
        // recursively, so only leaves move up.
        assert (!isLeaf());

        try
        {
            // Border rules tied to this section are cleared before any restructuring.
            getMatrixRange().clearBorderRules(this);

            if (isRoot())
            {
                assert (a_bChildren == false);
                deleteSection(false);
                return;
            }

            // check for duplicate names first
            if (a_bChildren)
            {
                for (int i = 0; i < m_contents.getSize(); i++)
                {
                    final SectionImpl child = (m_contents.get(i));

                    if (!child.isLeaf())
                    {
                        if (!getName().equalsIgnoreCase(child.getName()))
                        {
                            // A named child that moves up one level must not clash with a name
                            // already in the parent's scope. A child with this section's own name
                            // is exempt, because this section's entry is about to be freed.
                            m_parent.checkName(getStringToken(child.getName()), true);
                        }
                    }
                }
            }

            final int pos = getIndex();

            int i = pos + 1;
            while (m_contents.getSize() > 0)
            {
                // Every child is inserted at the fixed index pos + 1, just after this section,
                // which is deleted from pos once the loop ends.
                final SectionImpl child = m_contents.pop();
                child.m_parent = m_parent;
                m_parent.m_contents.insert(child, i);

                if (a_bChildren || child.isLeaf())
                {
                    child.refreshName();
                }
                else
                {
                    // Recursing here runs after the child is already linked under the grandparent,
                    // so the child's own children land right after it there.
                    child.removeSection(a_bChildren);
                }
            }
            m_parent.m_contents.delete(pos, 1);
            m_isDead = true;

            if (!isLeaf())
            {
                if (m_name != null)
                {
                    getNameSpace().remove(m_name);
                }
            }

            getMatrixRange().validate(true);
        }
        catch (final DuplicateNameException e)
        {
            // Any clash found while renaming is reported as a clash caused by the delete.
            throw new DuplicateNameException(DuplicateNameException.eCausedByDelete);
        }
        catch (final InvalidNameException e)
        {
            throw new F1InternalError(e); // likewise, in this state, it's not possible
        }
    }

    protected void shrinkAtPosition(int a_what, boolean a_doAdjust)
    {
        assert (!isLeaf()) : "Nested Leaf class should override this method";
        assert (m_contents.getSize() > 0);
        assert (a_what >= 0);
        assert (a_what < getSize());

        // Only leaves are removed; any inner section left empty by this is deleted through
        // deleteSection's cascade.
        final Leaf child = getLeafAtPosition(a_what);

        child.deleteSection(a_doAdjust);
    }

    protected int getIndex()
    {
        int pos = 0;

        // The root counts as index 0. For other sections, find gives the index in the parent's
        // list, or -1 once the section has been unlinked.
        if (isRoot())
        {
            return pos;
        }
        else
        {
            return m_parent.m_contents.find(this);
        }
    }

    int getLevel()
    {
        assert (!isRoot());
        // The depth is counted by recursion up to Root, whose override returns 0.
        return m_parent.getLevel() + 1;
    }

    SectionImpl insertBefore() throws com.f1j.util.DataConflictException
    {
        assert (!isRoot());
        // The new leaf takes this section's index, so it sits just before this section, and the
        // sheet is shifted to make room.
        final SectionImpl sec = getParent().growAtIndex(getIndex(), true, false);
        m_matrixRange.validate(true);
        return sec;
    }

    SectionImpl insertAfter() throws com.f1j.util.DataConflictException
    {
        assert (!isRoot());
        // The new leaf goes at index + 1, just after this section.
        final SectionImpl sec = getParent().growAtIndex(getIndex() + 1, true, true);
        m_matrixRange.validate(true);
        return sec;
    }

    private void growBeforePosition(int a_where, boolean a_doAdjust) throws DataConflictException
    {
        assert (!isLeaf());
        assert (a_where >= 0);
        assert (a_where < getSize());
        // Converts a position in leaves into the index of the direct child that contains it, then
        // inserts in front of that child.
        growAtIndex(getChildAtPosition(a_where).getIndex(), a_doAdjust, false);
    }

    private SectionImpl growAtIndex(int a_index, boolean a_doAdjust, boolean a_below) throws DataConflictException
    {
        assert (!isLeaf());
        assert (a_index >= 0);
        assert (a_index <= m_contents.getSize());
        // The leaf is linked in before the sheet is grown. If growing hits a data conflict, the
        // leaf is deleted again and the exception is passed on, so the tree is left as it was.
        final SectionImpl.Leaf rd = createLeaf(a_index);

        if (a_doAdjust)
        {
            try
            {
                rd.growSheet(a_below);
            }
            catch (final DataConflictException e)
            {
                rd.deleteSection(false);
                throw e;
            }
        }
        return rd;
    }

    private void growSection()
    {
        try
        {
            growSection(false);
        }
        catch (final DataConflictException e)
        {
            // Without sheet adjustment growSheet is never called, so no DataConflictException can
            // arise.
            assert (false);     //impossible - just won't happen in this call...
        }
    }

    private void growSection(boolean a_doAdjust) throws DataConflictException
    {
        growAtIndex(m_contents.getSize(), a_doAdjust, false);
    }

    protected Array getContents()
    {
        return m_contents;
    }

    protected SectionImpl getChild(String inName)
    {
        SectionImpl child = null;

        // Returns the first direct child whose last name segment matches, ignoring case. Leaves
        // have an empty name, so an empty search string would match a leaf.
        final int sz = m_contents.getSize();
        for (int i = 0; i < sz; i++)
        {
            final SectionImpl sec = m_contents.get(i);
            if (sec != null)
            {
                if ((sec.getName()).equalsIgnoreCase(inName))
                {
                    return sec;
                }
            }
        }
        // out of the loop => no child found
        return child;
    }

    /**
     * Every leaf counts 1, so the size is the number of leaves below this section. For example,
     * children of sizes 2 and 3 give 5.
     */
    protected int getSize()
    {
        int sz = 0;

        for (final SectionImpl section : m_contents)
        {
            sz += section.getSize();
        }
        return sz;
    }

    protected int getRelativePosition()
    {
        if (isRoot())
        {
            return 0;
        }

        // Sums the sizes of the earlier siblings. For example, with siblings of sizes 2 and 3
        // before it, the position is 5.
        int pos = 0;
        for (final SectionImpl section : getParent().getContents())
        {
            if (section == this)
            {
                break;
            }
            pos += section.getSize();
        }
        return pos;
    }

    protected int getAbsolutePosition()
    {
        // Adds the relative position of every ancestor. A section at relative 1 inside one at
        // absolute 4 is at 5.
        int pos = getRelativePosition();
        if (!isRoot())
        {
            pos += getParent().getAbsolutePosition();
        }

        return pos;
    }

    private int getMatrixRangeRC()
    {
        // The matrix range's first row or column on this section's axis, for turning positions
        // into sheet coordinates.
        return m_matrixRange.getBounds().getRC1(getCellAxis());
    }

    protected int getFirstRC()
    {
        // For example, with the range starting at row 5 and the section at position 3, this gives
        // row 8.
        return getStart() + getMatrixRangeRC();
    }

    protected int getLastRC()
    {
        return getEnd() + getMatrixRangeRC();
    }

    protected int getStart()
    {
        return getAbsolutePosition();
    }

    protected int getEnd()
    {
        final int sz = getSize();
        // Needs at least one leaf; an empty section would give an end before its start.
        assert (sz > 0);
        return getStart() + sz - 1;
    }

    protected SectionImpl getChildAtPosition(int a_base, int a_levelsFromLeaf)
    {
        assert (a_base >= 0 && a_base < getSize());
        // Goes down one level for each step of a_levelsFromLeaf and stops at zero or at a leaf. At
        // each level the position is turned into one relative to the chosen child.
        if (a_levelsFromLeaf == 0 || isLeaf())
        {
            return this;
        }
        else
        {
            final SectionImpl sec = getChildAtPosition(a_base);
            return sec.getChildAtPosition(a_base - sec.getRelativePosition(), a_levelsFromLeaf - 1);
        }
    }

    protected SectionImpl getChildAtPosition(int a_base)
    {
        assert (a_base >= 0 && a_base < getSize());
        assert (!isLeaf());

        // The position is made absolute so that it can be compared with the absolute start and end
        // of each child. For example, position 2 in a section at absolute 4 is 6, which falls in a
        // child spanning 5..7.
        final int pos = a_base + getStart();

        for (final SectionImpl child : m_contents)
        {
            if (child.getStart() <= pos && child.getEnd() >= pos)
            {
                return child;
            }
        }
        // out of the loop => no child found -- big error
        assert (false);
        return null;
    }

    protected SectionImpl.Leaf getLeafAtPosition(int a_pos)
    {
        SectionImpl child = getChildAtPosition(a_pos);

        if (child.isLeaf())
        {
            return (SectionImpl.Leaf) child;
        }
        else
        {
            // The child's relative position is taken off so the position is relative to that
            // child. For example, 4 in a child starting at relative 3 becomes 1.
            return child.getLeafAtPosition(a_pos - child.getRelativePosition());
        }
    }

    /**
     * Finds the section on this section's branch that is a direct child of the lowest common
     * ancestor of this and a_sibling, by marking nodes with m_hit. If either section lies on the
     * other's parent chain, that section is returned instead.
     */
    SectionImpl getAncestorSibling(SectionImpl a_sibling)
    {
        for (SectionImpl rd = this; rd != null; rd = rd.m_parent)
        {
            if (rd == a_sibling)
            {
                return a_sibling;
            }

            // Clearing m_hit along this section's own chain means stale marks from earlier calls
            // cannot be mistaken for a common ancestor in the third pass.
            rd.m_hit = false;
        }

        for (SectionImpl rd = a_sibling.m_parent; rd != null; rd = rd.m_parent)
        {
            if (rd == this)
            {
                return this;
            }

            // Marks every ancestor of a_sibling, so the first marked parent met from this section
            // upward is the lowest common ancestor.
            rd.m_hit = true;
        }

        for (SectionImpl rd = this; rd.m_parent != null; rd = rd.m_parent)
        {
            if (rd.m_parent.m_hit)
            {
                return rd;
            }
        }

        return getRoot();
    }

    protected SectionImpl getRoot()
    {
        // Recurses up the parent chain until the Root override returns itself.
        assert (!isRoot());
        return getParent().getRoot();
    }

    protected boolean isInRowArea()
    {
        return getCellAxis().isRows();
    }

    protected CellAxis getCellAxis()
    {
        assert (!isRoot());
        // Only the root stores the axis; every other section asks the root.
        return getRoot().getCellAxis();
    }

    protected boolean isDead()
    {
        // A section also counts as dead when its matrix range or any ancestor is dead, even if its
        // own flag was never set.
        return (m_isDead || m_matrixRange.isDead() || (m_parent != null && m_parent.isDead()));
    }

    protected boolean isRoot()
    {
        // Every section except Root must have a parent; Root overrides this method.
        assert (m_parent != null);
        return false;
    }

    protected boolean isLeaf()
    {
        return false;
    }

    protected SectionImpl getParent()
    {
        return m_parent;
    }

    /**
     * Checks strict ancestry only, so a section is never a subsection of itself.
     */
    boolean isSubsectionOf(SectionImpl a_possParent)
    {
        for (SectionImpl sec = m_parent; sec != null; sec = sec.m_parent)
        {
            if (sec == a_possParent)
            {
                return true;
            }
        }
        return false;
    }

    int getChildCount()
    {
        return m_contents.getSize();
    }

    SectionImpl getFirstChild()
    {
        // Needs at least one child.
        return m_contents.get(0);
    }

    SectionImpl getLastChild()
    {
        return m_contents.get(m_contents.getSize() - 1);
    }

    SectionImpl getChild(int n)
    {
        assert (n >= 0 && n < m_contents.getSize()) : ("child index is invalid");

        return m_contents.get(n);
    }

    /**
     * Move the entire contents of the section the specified number
     * of rows and columns.  
     * @param row
     * @param col
     */
    protected void offset(int row, int col)
    {
        // Only the leaf anchors move; inner sections have no coordinates of their own.
        assert (!isLeaf());

        for (final Object o : getContents())
        {
            final SectionImpl impl = (SectionImpl) o;
            impl.offset(row, col);
        }
    }

    protected void attachToSheet()
    {
        // Recurses down to the leaves, whose overrides insert their anchors.
        assert (!isLeaf());

        for (final Object o : getContents())
        {
            final SectionImpl impl = (SectionImpl) o;
            impl.attachToSheet();
        }
    }

    protected void detachFromSheet()
    {
        assert (!isLeaf());

        for (final Object o : getContents())
        {
            final SectionImpl impl = (SectionImpl) o;
            impl.detachFromSheet();
        }
    }

    protected void appendCommands(Token.TokenList a_commandList)
    {
        m_commands.append(a_commandList);
    }

    protected Commands getCommands()
    {
        return m_commands;
    }

    public String unparseCommands()
    {
        // Commands are turned back into text with the group's locale settings.
        return m_commands.unparse(getGroup().getBasicLocaleInfo());
    }

    /**
     * 
     * @return a TokenList of the Expressions of a Grant Expression associated with this section.
     */
    protected Token.TokenList getSecurityExpressions()
    {
        // Returns an empty list when no grant expression is linked or the linked one has gone from
        // the cache. In the second case findGrantExpression also drops the link.
        final Token.TokenList tokens = new Token.TokenList();
        final GrantExpressionImpl impl = findGrantExpression();
        if (impl == null)
        {
            return tokens;
        }

        for (final java.util.Iterator iToken = impl.getTokens(); iToken.hasNext();)
        {
            final Token t = (Token) iToken.next();
            tokens.add(t);
        }

        return tokens;
    }

    boolean isRepeating()
    {
        // A section repeats when its commands call GROUP or DETAIL at least once.
        final Functions fn = getBook().getMatrixGroupImpl().getFunctions();

        Token.TokenList grps = m_commands.getCommandList().findFunctionCall(fn.GROUP);
        Token.TokenList dtws = m_commands.getCommandList().findFunctionCall(fn.DETAIL);

        return grps.size() + dtws.size() <= 0 ? false : true;
    }

    /**
     * Lists the sections from the first level below the root down to this one; the root is left
     * out. For example, root → A → B gives [A, B].
     */
    private Array getPath()
    {
        if (isRoot())
        {
            return new Array();
        }
        else
        {
            final Array path = m_parent.getPath();

            // add this section
            path.add(this);

            return path;
        }
    }

    String[] getRuntimePath()
    {
        // Built once and cached; every later call returns the same array instance.
        if (m_runtimePath != null)
        {
            return m_runtimePath;
        }

        Array path = getPath();

        m_runtimePath = new String[path.getSize()];
        for (int i = 0; i < m_runtimePath.length; i++)
        {
            // Each entry is the last name segment, so a leaf in the path adds an empty string.
            m_runtimePath[i] = (path.get(i)).getName().toString();
        }
        return m_runtimePath;
    }

    /**
     * Resolves a path of names, walking upward until a section's own path is a prefix of a_names,
     * then going down through matching non-leaf children. For example, ["A","B"] asked of C with
     * path [A, C] fails at C, retries on A, matches A, and finds child B.
     */
    private SectionImpl find(String[] a_names)
    {
        // can only find non-leaf paths smartly. All leaf paths need to be resolved
        // by walking the parent or root chain to find a ns node
        if (this.isLeaf())
        {
            return getParent().find(a_names);
        }

        Array path = getPath();

        // A path longer than the request can't match it, so the search goes to the parent.
        if (a_names.length < path.getSize())
        {
            return getParent().find(a_names);
        }

        int i = 0;
        for (; i < path.getSize(); i++)
        {
            if (!(path.get(i)).getName().toString().equalsIgnoreCase(a_names[i]))
            {
                if (!this.isRoot())
                {
                    return getParent().find(a_names);
                }
                else
                {
                    // The root's path is empty, so this loop never mismatches at the root; the
                    // null here is only reached by a non-root section.
                    return null;
                }
            }
        }

        if (path.getSize() == a_names.length)
        {
            return this;
        }

        String name = a_names[i];

        for (int j = 0, sz = m_contents.getSize(); j < sz; j++)
        {
            SectionImpl child = m_contents.get(j);
            if (!child.isLeaf() && name.equalsIgnoreCase(child.getName().toString()))
            {
                return child.find(a_names);
            }
        }

        // No non-leaf child has the next name, so the path does not resolve.
        return null;
    }

    protected SectionImpl find(Name a_name)
    {
        return find(a_name.getName());
    }

    protected SectionImpl find(String a_path)
    {
        // A dotted full name such as "Region.City" becomes the segments that find(String[])
        // matches.
        return find(a_path.split("\\."));
    }

    protected ArrayList<SectionImpl> findAll(String a_wildname)
    {
        // Collects this section and every non-leaf descendant, depth first, whose last name
        // segment equals the argument ignoring case.
        final ArrayList<SectionImpl> result = new ArrayList<SectionImpl>();

        if (getName().equalsIgnoreCase(a_wildname))
        {
            result.add(this);
        }
        for (final SectionImpl section : m_contents)
        {
            if (!section.isLeaf())
            {
                result.addAll(section.findAll(a_wildname));
            }
        }
        return result;
    }

    protected void parse(String a_command, BasicLocaleInfo a_blInfo) throws MatrixException
    {
        // If building or validating the commands throws, the exception propagates and m_commands
        // keeps its old value.
        final Commands commands = new Commands(getMatrixRange().getBook().getMatrixGroupImpl(), a_command, a_blInfo);
        ;
        // Structural validation against the root's sections is skipped for one particular m_lcidUI
        // value.
        if (a_blInfo.m_lcidUI != 1073741824)
        {
            commands.validateSectionCommands((Root) getRoot());
        }

        // Build a new command structure from the model. If this differs
        //   from the parse of the supplied command, then
        //   we just don't remember the model def
        try
        {
            // The model is regenerated from the current definition and parsed too. If the two
            // command sets differ, or the regeneration fails, the definition is dropped, so it is
            // kept only when it reproduces exactly the commands being set.
            Commands modelComs = new Commands(getMatrixRange().getBook().getMatrixGroupImpl(),
                    getFilterAndGroupModel(a_blInfo).generateCommand(),a_blInfo);
            
            if (!modelComs.equals(commands))
            {
                m_groupDef = null;
            }
        }
        catch (MatrixException | InvalidDataException e)
        {
            m_groupDef = null;
        }

        m_commands = commands;
    }
    
    protected boolean isAutoSized()
    {
        return m_autoSize;
    }

    protected void setAutoSize(boolean a_autosize)
    {
        // The flag is pushed down to every descendant, and the book is marked modified.
        m_autoSize = a_autosize;
        getBook().modified(false);
        final int ct = m_contents.getSize();

        for (int i = 0; i < ct; i++)
        {
            final SectionImpl kid = m_contents.get(i);
            kid.setAutoSize(a_autosize);
        }
    }

    protected Resources getResources()
    {
        return Resources.getResources(getGroup());
    }

    private void revalidateCommands(ValidationInfo a_vi)
    {
        // A failure in this section's commands does not stop the walk; every descendant is still
        // checked with the same ValidationInfo.
        try
        {
            if (getCommands() != null)
            {
                getCommands().validate(a_vi);
            }
        }
        catch (final MatrixException mae)
        {
            // validation errors are ignored here
        }

        for (final Object childObject : getContents())
        {
            final SectionImpl child = (SectionImpl) childObject;
            child.revalidateCommands(a_vi);
        }
    }


    SectionImpl getSmallestContainingSection(TArea a_area)
    {
        // Returns the deepest section, possibly a leaf, whose bounds contain a_area, trying
        // children in order. It returns null when this section's own bounds do not contain the
        // area.
        TArea secRes = null;

        secRes = new TArea();
        getBounds(secRes);

        //if a_area is not inside my range, I can shortcut this
        if (!a_area.isContainedBy(secRes))
            return null;

        int iLim = getChildCount();
        for (int i = 0; i < iLim; ++i)
        {
            SectionImpl secResChild = getChild(i);
            SectionImpl secChild = secResChild.getSmallestContainingSection(a_area);
            if (secChild != null)
                return secChild;
        }
        //if no one child contains it, this is the one.
        return this;
    }

    @Override
    public String toString()
    {
        // Prints the chain from the root. Named sections show their full dotted name, so a leaf
        // can print as "ROOT->Region->Region.City->(leaf)".
        if (isRoot())
        {
            return "ROOT";
        }
        if (isLeaf())
        {
            return m_parent.toString() + "->(leaf)";
        }
        return m_parent.toString() + "->" + (m_name == null ? "(anon)" : m_name.getName());
    }

    /**
     * CLASS ROOT
     */
    static protected class Root extends SectionImpl
    {

        /**
         * The root's own name. It is never put in the namespace and it hides nothing in the
         * inherited m_name, which stays null for the root.
         */
        private final CharBuffer m_name;
        /**
         * The axis the whole tree lays out along; every other section reads it through
         * getCellAxis.
         */
        private final CellAxis m_axis;

        private Root(Root a_src, CopyInfo a_copyInfo)
        {
            super(a_src, a_copyInfo);

            m_name = new CharBuffer(a_src.m_name);
            m_axis = a_src.m_axis;
        }

        @Override
        public Mutable sharedNewInstance(CopyInfo info) {
            return new Root(this, info);
        }
        
        protected Root(MatrixRangeImpl a_matrix, String a_name, CellAxis a_axis, boolean doGrow)
        {
            super(a_matrix, doGrow);
            m_name = new CharBuffer(a_name);
            m_axis = a_axis;
        }

        protected Root(MatrixRangeImpl a_matrix, String a_name, CellAxis a_axis)
        {
            this(a_matrix, a_name, a_axis, true);
        }

        protected int getLevel()
        {
            return 0;
        }

        protected CharBuffer getName()
        {
            return m_name;
        }

        public CharBuffer getFullName()
        {
            return new CharBuffer(m_name);
        }

        /**
         * Renaming is refused once the root has a non-empty name; otherwise the call does nothing,
         * because no name is stored.
         */
        protected void setName(String a_name)
        {
            // can't rename the root
            if (getName() != null && getName().length() > 0)
            {
                throw new UnsupportedOperationException();
            }
        }

        // our job here is to adjust the size of the structure by a_amount, creating blank leaves if needed, and deleting
        // existing leaves if not
        protected void adjustSize(int a_amount)
        {
            // Shrinking deletes leaves from the last position backward without moving sheet cells,
            // and growing appends leaves directly under the root. For example, size 5 and a_amount
            // -2 remove positions 4 and 3. Removing every leaf deletes the root through the
            // empty-parent cascade, and that kills the matrix range.
            int pos = getSize() - 1;
            while (a_amount < 0 && pos >= 0)
            {
                shrinkAtPosition(pos, false);
                ++a_amount;
                --pos;
            }

            while (a_amount > 0)
            {
                createLeaf();
                --a_amount;
            }
        }

        protected SectionImpl getRoot()
        {
            return this;
        }

        protected CellAxis getCellAxis()
        {
            return m_axis;
        }

        /**
         * A root must never have been given a parent.
         */
        protected boolean isRoot()
        {
            assert (getParent() == null);
            return true;
        }

        protected void revalidateCommands()
        {
            // One ValidationInfo built from the root is shared by every descendant. The root's own
            // commands are not part of this walk.
            ValidationInfo vi = ValidationInfo.createSectionValidationInfo(this);

            for (final Object childObject : getContents())
            {
                final SectionImpl child = (SectionImpl) childObject;
                child.revalidateCommands(vi);
            }
        }
    }

    /**
     * CLASS LEAF
     */
    static protected class Leaf extends SectionImpl
    {

        /**
         * Marks this leaf's single row or column on the sheet. Sheet edits move it, and its death
         * removes the leaf from the tree through Anchor.onDie.
         */
        private final AreaAnchor m_anchor;

        @Override
        public Mutable sharedNewInstance(CopyInfo info) {
            // The copy is bound to the destination matrix range. Its anchor starts as a blank area
            // and gets its values in sharedCopy.
            return new Leaf((MatrixRangeImpl) getMatrixRange().getDstCopy(info));
        }
        
        @Override
        public void sharedCopy(Const srcObj, CopyInfo copyInfo) {
            Leaf src = (Leaf) srcObj;
            m_anchor.copy(src.m_anchor, copyInfo);
            
            super.sharedCopy(src, copyInfo);
        }
        
        protected Leaf(MatrixRangeImpl a_mri)
        {
            super(a_mri);

            m_anchor = new Anchor(getSheet(), 0, 0, 0, 0);
        }

        protected void setName(String a_name)
        {
            // Leaves never carry names.
            throw new UnsupportedOperationException();
        }

        @Override
        public CharBuffer getFullName()
        {
            return new CharBuffer("");
        }

        protected boolean isLeaf()
        {
            return true;
        }

        protected void validate()
        {
            // make area from the matrix range and section coordinates
            TArea mrArea = getMatrixRange().getBounds();
            // The anchor area is the matrix range bounds with the section's axis narrowed to this
            // leaf's one position. For example, a range from row 5 with the leaf at position 3
            // gives row 8 only.
            TArea area = new TArea(mrArea);

            CellAxis ax = getCellAxis();

            area.setRC1(ax, mrArea.getRC1(ax) + getStart());
            area.setRC2(ax, mrArea.getRC1(ax) + getEnd());

            assert (area.getNrRCs(ax) == getSize());

            // init anchor to the new area -- removed from the sheet first if already there
            if (m_anchor.isOnSheet())
            {
                // The anchor is taken off the sheet and put back so the sheet records its new
                // area.
                m_anchor.deleteAnchorDirect(getSheet());
            }

            m_anchor.init(area);
            m_anchor.insertAnchorDirect(getSheet());
        }

        protected int getSize()
        {
            return 1;
        }

        @Override
        protected void shrinkAtPosition(int a_what, boolean a_doAdjust)
        {
            // The arguments are ignored: a leaf always deletes itself and closes the gap on the
            // sheet.
            deleteSection(true);
        }

        @Override
        protected void deleteSection(boolean a_doAdjust)
        {
            super.deleteSection(a_doAdjust);
            // After unlinking from the tree, the anchor is taken off the sheet.
            detachFromSheet();
        }

        /**
         * Opens one blank row or column at this leaf's place by shifting everything from there on
         * by one. For example, a new leaf at row 8 moves rows 8 through 1073741822 down one.
         */
        private void growSheet(boolean a_below) throws DataConflictException
        {
            // ensure anchor is set up correctly before the move
            validate();

            // The matrix range is off the sheet during the move. It is always reattached and
            // revalidated in finally, even when the move throws.
            getMatrixRange().detachFromSheet();

            try
            {
                TArea area = new TArea(m_anchor);

                int dRow = 0;
                int dCol = 0;

                if (isInRowArea())
                {
                    dRow = 1;
                    area.setRow2(1073741822);
                }
                else
                {
                    dCol = 1;
                    area.setCol2(32766);
                }

                try
                {
                    getSheet().move(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), dRow, dCol, true,
                            false, true, false, a_below ? 32 : 80);
                }
                catch (AccessDeniedException e) // should not happen
                {
                    // Logged only when assertions are enabled.
                    assert (logExceptionAndAssert(e));
                }
            }
            finally
            {
                getMatrixRange().attachToSheet();
                getMatrixRange().validate(true);
            }
        }

        protected void offset(int a_rowOffset, int a_colOffset)
        {
            m_anchor.offset(a_rowOffset, a_colOffset);
        }

        protected void attachToSheet()
        {
            if (!m_anchor.isOnSheet())
            {
                m_anchor.insertAnchorDirect(getSheet());
            }
        }

        protected void detachFromSheet()
        {
            if (m_anchor.isOnSheet())
            {
                m_anchor.deleteAnchorDirect(getSheet());
            }
        }

        // Create a new leaf next to this one that shares this leaf's anchor area.
        private Leaf replicate(boolean a_below)
        {
            // The new leaf gets the same anchor area. a_below true places it at this leaf's index,
            // in front of it; false places it just after.
            Leaf mr = new Leaf(getMatrixRange());

            getParent().addChild(mr, getIndex() + (a_below ? 0 : 1));
            mr.m_anchor.copy(m_anchor);

            return mr;
        }

        /**
         * CLASS ANCHOR
         */
        private class Anchor extends AreaAnchorEx
        {

            protected Anchor(SheetImpl a_sheet, int row1, int col1, int row2, int col2)
            {
                super(a_sheet, row1, col1, row2, col2, AreaAnchorEx.eMatrixRangeLeaf, 208);
            }

            public Mutable newInstance(CopyInfo copyInfo)
            {
                // copying between sheets or undoing?
                final com.f1j.ss.CopyInfo thunk = (com.f1j.ss.CopyInfo) copyInfo;
                // For copies between sheets and for undo, the anchor is built on the destination
                // sheet; otherwise it stays on this leaf's sheet.
                final SheetImpl dstSheet =
                    ((thunk.isCopyBetweenSheets() || thunk.isUndo()) ? thunk.getDstSheet() : getSheet());

                // The new anchor belongs to the destination copy of this leaf and keeps the same
                // corner coordinates.
                return ((SectionImpl.Leaf) Leaf.this.getDstCopy(copyInfo)).new Anchor(dstSheet, getRow1(), getCol1(),
                        getRow2(), getCol2());
            }

            public MatrixRangeImpl getMatrixRange()
            {
                return Leaf.this.getMatrixRange();
            }

            public com.f1j.ss.Anchor getClonedAnchor(CopyInfo copyInfo)
            {
                // we are getting the dst anchor here as part of the sheet copy
                // anywhere else and we're bogus
                final com.f1j.ss.CopyInfo thunk = (com.f1j.ss.CopyInfo) copyInfo;
                assert (thunk.isCopyBetweenSheets() || thunk.isUndo());
                // Returns the anchor of this leaf's destination copy, which copying between sheets
                // or undo is expected to have created.
                return ((SectionImpl.Leaf) Leaf.this.getDstCopy(copyInfo)).m_anchor;
            }

            public com.f1j.ss.Anchor replicate(CellAxis a_axis, boolean a_below)
            {
                assert (a_axis == Leaf.this.getCellAxis());
                // Replication happens only along the section's own axis.
                return Leaf.this.replicate(a_below).m_anchor;
            }

            protected void onDie()
            {
                // The anchor's own cleanup runs first, then the leaf is removed from the tree, the
                // range is revalidated and the book is marked modified.
                super.onDie();
                Leaf.this.onDie();
                getMatrixRange().validate(true);
                getMatrixRange().getBook().modified(false);
            }

            public boolean isDead()
            {
                return Leaf.this.isDead();
            }

            public boolean replicatesWithCells(CellAxis a_axis)
            {
                // Only cell operations along the section axis copy the leaf.
                return a_axis == Leaf.this.getCellAxis();
            }

            /**
             * Allows a move only if it inserts, deletes, or moves the entire
             * matrix range; otherwise throws a DataConflictException.
             */
            public void checkMove(com.f1j.ss.Anchor.Params params) throws DataConflictException
            {
                // Partial moves are refused because they would pull a leaf out of step with its
                // neighbours in the matrix range.
                if ((params.isInserting() || params.isDeleting()) ||
                    isMovingEntireRange(params.getRow1(), params.getCol1(), params.getRow2(), params.getCol2()))
                {
                    return;
                }

                // If we got here, we cannot move the block as requested.........
                throw new DataConflictException();
            }
            
            
            private boolean isMovingEntireRange(int a_row1, int a_col1, int a_row2, int a_col2)
            {
                // True when the moved block covers all of the matrix range bounds. For example,
                // moving rows 1..50 covers a range on rows 5..20, but moving rows 10..50 does not.
                TArea mrRange = getMatrixRange().getBounds();
                
                return new TArea(a_row1, a_col1, a_row2, a_col2).contains(mrRange);
            }
        }
    }

    static class Array extends com.f1j.util.Array<SectionImpl>
    {

        /**
         * The typed backing array captured in setObjects, so get needs no cast.
         */
        private SectionImpl[] m_items;

        public Array()
        {
            super(SectionImpl.class);
        }

        protected Mutable sharedNewInstance(CopyInfo copyInfo) {
            // The copy starts empty; the SectionImpl copy code fills it.
            return new Array();
        }
        
        @Override
        protected void setObjects(Object[] objs)
        {
            super.setObjects(objs);

            // Assumes the base array hands over a SectionImpl[], as the constructor asked for
            // SectionImpl.class.
            m_items = (SectionImpl[]) objs;
        }

        protected SectionImpl get(int a_what)
        {
            // Reads the backing array directly, so callers must keep the index below getSize().
            return m_items[a_what];
        }
    }

    //    Reference to the parent section (or null if this is a Root)
    private SectionImpl m_parent;

    // Normal data members.
    private MatrixRangeImpl m_matrixRange;
    /**
     * Namespace entry holding the full dotted name. It is null for leaves and for unnamed
     * sections.
     */
    private NameSpace.Name m_name;
    /**
     * This section's parsed command list. parse replaces it and clear resets it to an empty list.
     */
    private Commands m_commands;
    /**
     * Filter and group model definition. It is kept only while it regenerates exactly the current
     * commands, as parse checks.
     */
    private GroupAndFilterModelDef m_groupDef;
    /**
     * Children in their order along the axis; this order defines every position and size.
     */
    private Array m_contents;
    /**
     * Copied down to children when they are attached and when the flag is set.
     */
    private boolean m_autoSize;
    /**
     * Set when this section is deleted or unwrapped; isDead also looks at ancestors and the matrix
     * range.
     */
    private boolean m_isDead;

    // Hold the name of any grant expression associated with this section.  The expression itself
    // is held in a cache of grant expressions owned by the book.
    private NameSpace.Name m_grantExpression;
    /**
     * Cache for getRuntimePath.
     */
    private String[] m_runtimePath;

    /**
     * Scratch marker used only by getAncestorSibling; it means nothing between calls.
     */
    private boolean m_hit;

    private transient TestAPI m_testAPI;

    protected TestAPI getTestAPI()
    {
        // Created on first use and reused afterwards.
        if (m_testAPI == null)
        {
            m_testAPI = new TestAPI();
        }
        return m_testAPI;
    }

    protected class TestAPI
    {

        private SectionImpl getSectionImpl()
        {
            return SectionImpl.this;
        }

        protected int getChildCount()
        {
            return getSectionImpl().getChildCount();
        }

        protected SectionImpl getChild(int a_child)
        {
            return getSectionImpl().getChild(a_child);
        }

        protected SectionImpl getChild(String a_name)
        {
            return getSectionImpl().getChild(a_name);
        }

        protected AreaAnchor getAnchor()
        {
            // Only leaves have anchors.
            assert (getSectionImpl() instanceof Leaf);
            return ((Leaf) getSectionImpl()).m_anchor;
        }

    }

    private boolean hasNamedChild(int a_from, int a_to)
    {
        assert (a_from >= 0);
        assert (a_to < getChildCount());
        assert (a_from <= a_to);

        for (int i = a_from; i <= a_to; i++)
        {
            // A child counts as named once it has a namespace entry.
            if (((m_contents.get(i))).m_name != null)
            {
                return true;
            }
        }

        return false;
    }

    protected boolean hasNamedChild()
    {
        // Needs at least one child, since an empty section would pass -1 as the upper bound.
        return hasNamedChild(0, getChildCount() - 1);
    }

    /**
     * Rejects a missing name, a name already used by a data query, and a full dotted name already
     * in the section namespace. a_prevSec true checks the name as a child of this section; false
     * checks it as a sibling.
     */
    private void checkName(StringToken a_name, boolean a_prevSec) throws DuplicateNameException,
                                                                 com.f1j.ss.datarange.InvalidNameException
    {
        if (a_name == null)
        {
            throw new com.f1j.ss.datarange.InvalidNameException(
                    com.f1j.ss.datarange.InvalidNameException.eInvalidSectionName);
        }

        // have to make sure that this name is not already a data set
        if (getBook().getDataQueryNameSpace().find(a_name) != null)
        {
            throw new com.f1j.ss.datarange.InvalidNameException(
                    com.f1j.ss.datarange.InvalidNameException.eCollidesWithDataSet);
        }

        CharBuffer name = makeFullName(a_name, a_prevSec);
        final NameSpace.Name nsName = getNameSpace().find(name.toString());
        if (nsName != null)
        {
            throw new DuplicateNameException(DuplicateNameException.eDuplicateSectionName);
        }
    }

    private void checkName(StringToken a_name) throws DuplicateNameException,
                                              com.f1j.ss.datarange.InvalidNameException
    {
        checkName(a_name, false);
    }

    private int m_fileIndex;

    void setFileIndex(int a_fileNum)
    {
        // Only stored and returned here.
        m_fileIndex = a_fileNum;
    }

    int getFileIndex()
    {
        return m_fileIndex;
    }

    public com.f1j.ss.datarange.Section getAPI()
    {
        if (m_api == null)
        {
            m_api = new API();
        }

        return m_api;
    }

    /**
     * Get the internal section implementation for a given API.
     *
     * @param a_section  the section API
     * @return  the internal section impl
     */
    public static SectionImpl fromAPI(com.f1j.ss.datarange.Section a_section)
    {
        // Works only with wrappers made by getAPI; any other Section implementation fails the
        // cast.
        return ((SectionImpl.API) a_section).getSectionImpl();
    }

    /**
     * CLASS API
     */
    protected class API implements Section
    {

        private SectionImpl getSectionImpl()
        {
            return (SectionImpl.this);
        }

        public void getLock()
        {
            // Every API method takes the book lock on entry and releases it in finally.
            SectionImpl.this.getBook().getLock();
        }

        public void releaseLock()
        {
            SectionImpl.this.getBook().releaseLock();
        }

        public com.f1j.ss.datarange.Section createParent(String a_name) throws SelectionException,
                                                                         InvalidNameException
        {
            getLock();
            try
            {
                if (SectionImpl.this.isRoot())
                {
                    throw new SelectionException(SelectionException.eNoRootSections);
                }

                return SectionImpl.this.createParent(a_name).getAPI();
            }
            finally
            {
                releaseLock();
            }
        }

        public void delete()
        {
            getLock();
            try
            {
                // A delete through the API also closes the gap on the sheet.
                SectionImpl.this.deleteSection(true);
            }
            finally
            {
                releaseLock();
            }
        }

        public int getStart()
        {
            getLock();
            try
            {
                return getSectionImpl().getStart();
            }
            finally
            {
                releaseLock();
            }
        }

        public int getEnd()
        {
            getLock();
            try
            {
                return getSectionImpl().getEnd();
            }
            finally
            {
                releaseLock();
            }
        }

        public com.f1j.ss.datarange.Section getParent()
        {
            getLock();
            try
            {
                if (isRoot())
                {
                    return null;
                }

                return getSectionImpl().getParent().getAPI();
            }
            finally
            {
                releaseLock();
            }
        }

        public int getSize()
        {
            getLock();
            try
            {
                return getSectionImpl().getSize();
            }
            finally
            {
                releaseLock();
            }
        }

        public int getIndex()
        {
            getLock();
            try
            {
                return getSectionImpl().getIndex();
            }
            finally
            {
                releaseLock();
            }
        }

        public int getChildCount()
        {
            getLock();
            try
            {
                return getSectionImpl().getChildCount();
            }
            finally
            {
                releaseLock();
            }
        }

        public com.f1j.ss.datarange.Section getChild(String a_name) throws com.f1j.ss.datarange.InvalidNameException
        {
            getLock();
            try
            {
                // Empty names are refused here because a lookup with "" would match an unnamed
                // leaf.
                if (a_name == null || a_name.length() == 0)
                {
                    throw new com.f1j.ss.datarange.InvalidNameException(
                            com.f1j.ss.datarange.InvalidNameException.eInvalidSectionName);
                }

                final SectionImpl child = (getSectionImpl().getChild(a_name));
                return child == null ? null : child.getAPI();
            }
            finally
            {
                releaseLock();
            }
        }

        public com.f1j.ss.datarange.Section getChild(int a_index) throws InvalidIndexException
        {
            getLock();
            try
            {
                // a_index counts direct children; getChildAt below counts leaf positions instead.
                if (a_index < 0 || a_index >= getChildCount())
                {
                    throw new InvalidIndexException();
                }

                return (getSectionImpl().getChild(a_index)).getAPI();
            }
            finally
            {
                releaseLock();
            }
        }

        public com.f1j.ss.datarange.Section getChildAt(int a_pos)
        {
            getLock();
            try
            {
                // Returns the direct child that covers the leaf position, not necessarily a leaf.
                if (a_pos < 0 || a_pos >= getSize())
                {
                    throw new IndexOutOfBoundsException();
                }

                return (getSectionImpl().getChildAtPosition(a_pos)).getAPI();
            }
            finally
            {
                releaseLock();
            }
        }

        public com.f1j.ss.datarange.Section insertBefore() throws InvalidStateException
        {
            getLock();
            try
            {
                if (SectionImpl.this.isRoot())
                {
                    throw new SelectionException(SelectionException.eNoRootSections);
                }

                return (SectionImpl.this.insertBefore()).getAPI();
            }
            finally
            {
                releaseLock();
            }
        }

        public com.f1j.ss.datarange.Section insertAfter() throws InvalidStateException
        {
            getLock();
            try
            {
                if (SectionImpl.this.isRoot())
                {
                    throw new SelectionException(SelectionException.eNoRootSections);
                }

                return (SectionImpl.this.insertAfter()).getAPI();
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean isDeleted()
        {
            getLock();
            try
            {
                return getSectionImpl().isDead();
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean isInRowArea()
        {
            getLock();
            try
            {
                return (getSectionImpl().isInRowArea());
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean isLeaf()
        {
            getLock();
            try
            {
                return (getSectionImpl()).isLeaf();
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean isRoot()
        {
            getLock();
            try
            {
                return (getSectionImpl()).isRoot();
            }
            finally
            {
                releaseLock();
            }
        }

        public void shrinkAt(int a_start)
        {
            getLock();
            try
            {
                if (a_start < 0 || a_start >= getSize())
                {
                    throw new java.lang.IndexOutOfBoundsException();
                }

                // The leaf at the position is deleted with sheet adjustment, then the range is
                // revalidated.
                SectionImpl.this.shrinkAtPosition(a_start, true);
                SectionImpl.this.getMatrixRange().validate(true);
            }
            finally
            {
                releaseLock();
            }
        }

        public String getName()
        {
            getLock();
            try
            {
                return (getSectionImpl().getName().toString());
            }
            finally
            {
                releaseLock();
            }
        }

        public String getFullName()
        {
            getLock();
            try
            {
                return getSectionImpl().getFullName().toString();
            }
            finally
            {
                releaseLock();
            }
        }

        public void setName(String a_name) throws InvalidNameException, F1UnsupportedOperationException
        {
            getLock();
            try
            {
                assert (!isLeaf()) : "How'd we get at a leaf via API";

                if (isRoot())
                {
                    throw new F1UnsupportedOperationException();
                }

                // If the names are the same, get out...
                StringToken string = getStringToken(a_name);
                // Compares the requested token with the current last segment. An identical string
                // is a no-op. An equal token spelled differently skips the duplicate check, since
                // otherwise the name would clash with itself.
                StringToken strTok = new StringToken(getGroup(), getSectionImpl().getName());

                boolean bSame = false;
                if (string != null && strTok.equals(string))
                {
                    String strName = a_name;
                    if (strName.equals(getSectionImpl().getName().toString()))
                    {
                        return; // Same name.
                    }

                    bSame = true; // Case is different.
                }

                if (bSame == false)
                {
                    // checkName also turns a null token, from an unparseable name, into an
                    // InvalidNameException.
                    SectionImpl.this.checkName(string);
                }

                getSectionImpl().setName(string);
                getSectionImpl().validateMatrixRange(false);
            }
            finally
            {
                releaseLock();
            }
        }

        public void remove(boolean a_children) throws SelectionException, DuplicateNameException
        {
            getLock();
            try
            {
                // A root may only be removed without keeping children, which deletes the whole
                // matrix range.
                if (SectionImpl.this.isRoot() && a_children)
                {
                    throw new SelectionException(SelectionException.eNoRootSections);
                }

                if (SectionImpl.this.isLeaf())
                {
                    throw new SelectionException(SelectionException.eNoLeafSections);
                }

                SectionImpl.this.removeSection(a_children);
            }
            finally
            {
                releaseLock();
            }
        }

        public String getCommands()
        {
            getLock();
            try
            {
                return SectionImpl.this.unparseCommands();
            }
            finally
            {
                releaseLock();
            }
        }

        public void setCommands(String a_vals) throws InvalidArgumentException, SelectionException
        {
            getLock();
            try
            {
                if (SectionImpl.this.isRoot())
                {
                    throw new SelectionException(SelectionException.eNoRootSections);
                }

                if (SectionImpl.this.isLeaf())
                {
                    throw new SelectionException(SelectionException.eNoLeafSections);
                }

                String strPreCom = getCommands();

                // Commands are parsed into a new object; a failure leaves the old commands and is
                // reported as an InvalidArgumentException.
                getSectionImpl().parse(a_vals, SectionImpl.this.getGroup().getBasicLocaleInfo());

                // Revalidate the matrix range only if the commands actually changed.
                if (!StringHelpers.equals(getCommands(), strPreCom, false, false, true))
                {
                    getSectionImpl().validateMatrixRange(false);
                }
            }
            catch (MatrixException e)
            {
                throw new InvalidArgumentException(e.getMessage(getSectionImpl().getResources()));
            }
            finally
            {
                releaseLock();
            }
        }

        public void setGrantExpression(GrantExpression a_expression)
        {
            getLock();
            try
            {
                // Passing the API object already returned for the current link is a no-op.
                if (getGrantExpression() == a_expression)
                {
                    return;
                }

                if (a_expression == null)
                {
                    m_grantExpression = null;
                }
                else
                {
                    // Only the expression's name is stored; findGrantExpression resolves it from
                    // the cache when needed.
                    GrantExpressionImpl exprImpl = GrantExpressionImpl.fromAPI(a_expression);

                    m_grantExpression = exprImpl.getShareableName();
                }
                
                // take care of the "security" command
                validateMatrixRange(false);
            }
            finally
            {
                releaseLock();
            }
        }

        public GrantExpression getGrantExpression()
        {
            getLock();

            try
            {
                final GrantExpressionImpl impl = SectionImpl.this.findGrantExpression();
                return impl == null ? null : impl.getAPI();
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean isAutoSized()
        {
            getLock();

            try
            {
                return getSectionImpl().isAutoSized();
            }
            finally
            {
                releaseLock();
            }
        }

        public void setAutoSize(boolean a_autosize)
        {
            getLock();

            try
            {
                getSectionImpl().setAutoSize(a_autosize);
            }
            finally
            {
                releaseLock();
            }
        }

        public FilterAndGroupModel getFilterAndGroupModel() throws Exception
        {
            getLock();

            try
            {
                // The model is built with the group's locale settings.
                return getSectionImpl().getFilterAndGroupModel(getSectionImpl().getBook().getGroup().getBasicLocaleInfo());
            }
            finally
            {
                releaseLock();
            }
        }

        public void setFilterAndGroupModel(FilterAndGroupModel a_model) throws InvalidArgumentException
        {
            getLock();
            try
            {
                // The commands before and after are compared as text so that the range is
                // revalidated only when the model really changed them.
                String strCom = getCommands();

                getSectionImpl().setFilterAndGroupModel(a_model);

                // Revalidate the matrix range only if the commands actually changed.
                if (!StringHelpers.equals(getCommands(), strCom, false, false, true))
                {
                    getSectionImpl().validateMatrixRange(false);
                }
            }
            catch (MatrixException e)
            {
                throw new InvalidArgumentException(e.getMessage(m_matrixRange.getMatrixGroup().getResources()));
            }
            finally
            {
                releaseLock();
            }
        }
    }
}
