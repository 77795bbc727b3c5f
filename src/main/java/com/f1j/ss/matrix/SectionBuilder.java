package com.f1j.ss.matrix;

import com.f1j.data.GrantExpressionImpl;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.ss.matrix.Token.Empty;
import com.f1j.ss.matrix.Token.TokenList;
import com.f1j.ss.matrix.Token.Value;
import com.f1j.util.CharBuffer;
import com.f1j.util.Name;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class holds and manages commands per line item section of the matrix.
 */
class SectionBuilder
{
    /**
     * Builds a tree that mirrors the SectionImpl tree. Clones made by createSiblingClone share
     * their SectionImpl with the builder they copy, so one section can map to several builders in
     * a row.
     */
    private final MatrixRangeBuilder m_matrixRangeBuilder;
    private final SectionImpl        m_section;
    private SectionBuilder           m_parent;
    private final ArrayList<SectionBuilder> m_children;

    private TokenList                m_commands;
    /**
     * A negative value means the offset has not been read yet; getSourceRangeOffset fills it on
     * first use.
     */
    private int                      m_sourceOffset;
    private int                      m_destinationOffset;
    /**
     * Starts at 1 and only grows, through growDestination, as later children report higher
     * offsets.
     */
    private int                      m_destinationSize;
    private ArrayList<Facet>         m_facetList;
    private int                      m_minSize;
    private int                      m_maxSize;
    /**
     * Links builders that share one SectionImpl; set only by fillSectionMap.
     */
    private SectionBuilder           m_nextInstanceForSection;
    private ArrayList<String>        m_namedRanges;
    private Value                    m_mergeKeyToken;
    private boolean                  m_delete;
    /**
     * Stays null until lockAllCells is called, so getLockState can tell "never set" from false.
     */
    private Boolean                  m_lockAllCells;
    private boolean                  m_pageBreakBefore;
    private boolean                  m_pageBreakBetween;
    private boolean                  m_pageBreakAfter;
    private ColorImpl                m_fillColor;
    private ColorImpl                m_fontColor;
    private int                      m_groupNum;
    /**
     * Empty.EMPTY is compared by identity in getGroupVal to mean "no local value, inherit".
     */
    private Value                    m_groupVal;

    /**
     * Initialising Constructor.  Builds a Tree of SectionBuilder(s) as clones of the SectionImpl Tree.
     * <p>
     * @param matrixRangeBuilder the MatrixRangeBuilder that owns this instance.
     * @param section            the root level SectionImpl.
     */
    SectionBuilder(MatrixRangeBuilder matrixRangeBuilder, SectionImpl section)
    {
        this.m_sourceOffset    = -1;
        this.m_destinationSize = 1;
        this.m_fillColor = null;
        this.m_fontColor = null;
        this.m_groupNum = 0;
        // The sentinel makes getGroupVal fall through to the parent or the MatrixSheet.
        this.m_groupVal = Empty.EMPTY;
        this.m_matrixRangeBuilder = matrixRangeBuilder;
        this.m_section = section;

        // take a copy of the commands
        this.m_commands = (TokenList)section.getCommands().getCommandList().copy();
        // Command copies belong to this builder, so commands run on one clone do not alter the
        // SectionImpl's list.
        this.m_children = new ArrayList<SectionBuilder>();

        // create our tree
        for (Iterator iter = section.getContents().iterator(); iter.hasNext();)
        {
            final SectionImpl sectionChild = (SectionImpl)iter.next();
            // Children get their parent only after their own subtree is built, so a child's
            // m_parent is still null during its constructor.
            final SectionBuilder child = new SectionBuilder(this, matrixRangeBuilder, sectionChild);
            this.m_children.add(child);
        }
    }

    /**
     * Private Constructor.
     * <p>
     * @param parent             the parent SectionBuilder.
     * @param matrixRangeBuilder the MatrixRangeBuilder that owns this instance.
     * @param section            the child SectionImpl.
     */
    private SectionBuilder(SectionBuilder parent, MatrixRangeBuilder matrixRangeBuilder, SectionImpl section)
    {
        this(matrixRangeBuilder, section);
        // Set after this(...) returns; the root-level constructor leaves m_parent null, which is
        // what isRoot tests.
        this.m_parent = parent;
    }

    /**
     * Cloning Constructor.
     * <p>
     * @param other the SectionBuilder to clone.
     */
    private SectionBuilder(SectionBuilder other)
    {
        // A clone starts with fresh offsets and no local group number or value. It inherits those
        // from its parents until setGroupNum or setGroupVal is called.
        this.m_sourceOffset    = -1;
        this.m_destinationSize = 1;
        this.m_groupVal        = Empty.EMPTY;

        this.m_matrixRangeBuilder = other.m_matrixRangeBuilder;
        this.m_section            = other.m_section;
        this.m_parent             = other.m_parent;

        // An empty command list is left null in the clone; build treats null and empty alike.
        if ((other.m_commands != null) && (other.m_commands.size() > 0))
        {
            this.m_commands = (TokenList)other.m_commands.copy();
        }

        if (other.m_facetList != null)
        {
            // Only the list is new; the Facet objects are shared with the original. setFacet on
            // one replaces the entry in that list only.
            this.m_facetList = new ArrayList<Facet>(other.m_facetList);
        }

        if (other.m_namedRanges != null)
        {
            this.m_namedRanges = new ArrayList<String>(other.m_namedRanges);
        }

        this.m_minSize          = other.m_minSize;
        this.m_maxSize          = other.m_maxSize;
        // The merge key token and colors are shared references, not copies.
        this.m_mergeKeyToken    = other.m_mergeKeyToken;
        this.m_delete           = other.m_delete;
        this.m_lockAllCells     = other.m_lockAllCells;
        this.m_pageBreakBefore  = other.m_pageBreakBefore;
        this.m_pageBreakBetween = other.m_pageBreakBetween;
        this.m_pageBreakAfter   = other.m_pageBreakAfter;
        this.m_fillColor        = other.m_fillColor;
        this.m_fontColor        = other.m_fontColor;

        // clone our tree
        final int sz = other.m_children.size();
        m_children = new ArrayList<SectionBuilder>(sz);
        for (int i = 0; i < sz; i++)
        {
            // copy() sets the child's parent to the original's child parent, so it must be pointed
            // at this clone here.
            final SectionBuilder child = other.m_children.get(i).copy();
            child.m_parent = this;
            m_children.add(child);
        }
    }

    /**
     * Create a copy of the current value of this object.
     * <p>
     * @return the new SectionBuilder.
     */
    private SectionBuilder copy()
    {
        return new SectionBuilder(this);
    }

    /**
     * Get the MatrixGroup that owns this instance.
     * <p>
     * @return the MatrixGroupImpl instance.
     */
    private MatrixGroupImpl getMatrixGroup()
    {
        final MatrixRangeBuilder matrixRangeBuilder = getMatrixRangeBuilder();
        return matrixRangeBuilder.getMatrixGroup();
    }

    /**
     * Get the MatrixSheet that owns this instance.
     * <p>
     * @return the MatrixSheet instance.
     */
    MatrixSheet getMatrixSheet()
    {
        final MatrixRangeBuilder matrixRangeBuilder = getMatrixRangeBuilder();
        return matrixRangeBuilder.getMatrixSheet();
    }

    /**
     * Get the MatrixRangeBuilder that owns this instance.
     * <p>
     * @return the MatrixRangeBuilder instance.
     */
    MatrixRangeBuilder getMatrixRangeBuilder()
    {
        return m_matrixRangeBuilder;
    }

    /**
     * Get the Parent SectionBuilder of this instance.
     * <p> this will return null for the Root SectionBuilder.
     * <p>
     * @return the parent SectionBuilder instance.
     */
    SectionBuilder getParent()
    {
        return m_parent;
    }

    /**
     * Get the SectionImpl that defines this SectionBuilder.
     * <p>
     * @return the SectionImpl instance.
     */
    SectionImpl getRangeSection()
    {
        return m_section;
    }

    /**
     * Get the name of this section.
     * <p>
     * @return the name of this section.
     */
    String getName()
    {
        return m_section.getName().toString();
    }

    /**
     * Get the command list.
     * <p>
     * @return the TokenList.
     */
    TokenList getCommands()
    {
        return m_commands;
    }

    /**
     * Get the source grid offset of this instance.
     * <p>
     * @return the source grid offset of this instance.
     */

    int getSourceRangeOffset()
    {
        // Cached on first call. If getAbsolutePosition returns a negative value, it is asked again
        // on every call.
        if (m_sourceOffset < 0)
        {
            m_sourceOffset = m_section.getAbsolutePosition();
        }

        return m_sourceOffset;
    }

    /**
     * Setter for the destination grid offset of this instance.
     * <p> this function cascades all row or column offsets.
     * <p>
     * @param offset the destination grid offset of this instance.
     */
    void setDestinationOffset(int offset)
    {
        // Re-anchoring is only valid before this builder has grown, while it still covers a single
        // slot.
        assert m_destinationSize == 1;
        this.m_destinationOffset = offset;

        if (m_parent != null)
        {
            // if we are the first child, update the parent
            if (m_parent.m_children.get(0) == this)
            {
                m_parent.setDestinationOffset(offset);
            }

            else
            {
                // otherwise ensure parent knows about us
                m_parent.growDestination(offset);
            }
        }
    }

    /**
     * Extends the occupied size so it reaches offset. It never shrinks, and ancestors are told
     * only when this extent actually changed.
     */
    private void growDestination(int offset)
    {
        if (offset >= (m_destinationOffset + m_destinationSize))
        {
            m_destinationSize = (offset - m_destinationOffset) + 1;
            if (m_parent != null)
            {
                m_parent.growDestination(offset);
            }
        }
    }

    /**
     * Get the destination grid offset of this instance.
     * <p>
     * @return the destination grid offset of this instance.
     */
    int getDestinationOffset()
    {
        return m_destinationOffset;
    }

    /**
     * Get the destination occupied size of this instance.
     * <p>
     * @return the destination occupied size of this instance.
     */
    int getDestinationSize()
    {
        return m_destinationSize;
    }

    /**
     * Ensures room for the expected number of additional children.
     * <p>
     * @param additionalSize the expected extra capacity required.
     */
    void increaseChildCapacity(int additionalSize)
    {
        // Only reserves room; no children are added.
        final int newCapacity = m_children.size() + additionalSize;
        m_children.ensureCapacity(newCapacity);
    }

    /**
     * Create a Sibling Clone of this Section BUilder.
     * <p>
     * @throws MatrixException when the copy fails.
     */
    SectionBuilder createSiblingClone() throws MatrixException
    {
        // each child should always have a parent and contain children (otherwise it's not a sibling)
        assert !isRoot() && !isLeaf();
        // A deep copy sharing this builder's parent and SectionImpl, placed directly after this
        // builder in the parent's children.
        final SectionBuilder sibling = copy();
        m_parent.insert(this, sibling);
        return sibling;
    }

    /**
     * Add the supplied sibling at the next position after the supplied existing section.
     * <p>
     * @param existing the existing section to insert after.
     * @param sibling  the new sibling to insert.
     */
    private void insert(SectionBuilder existing, SectionBuilder sibling) throws MatrixException
    {
        // search from the end
        for (int i = m_children.size() - 1; i >= 0; i--)
        {
            if (m_children.get(i) == existing)
            {
                // matched position in array insert new child
                m_children.add(i + 1, sibling);

                // we're done
                return;
            }
        }

        assert false : "failed to insert section";
    }

    /**
     * Add the supplied named ranges to the section builder.
     * <p> when a Named Range is added, it's added to all leaf SectionBuilders beneath this point.
     * <p> all Parent Section Builders just pass the Named Range down to all their children (i.e. leaf builders).
     * <p>
     * @param namedRange the Named Range to add.
     */
    void addToNamedRange(String namedRange)
    {
        // if we are a leaf SectionBuilder attempt to add the NamedRange.
        if (isLeaf())
        {
            // lazy create the NamedRange list
            if (m_namedRanges == null)
            {
                // Created lazily; only leaves ever hold a list.
                m_namedRanges = new ArrayList<String>(3);
            }

            // Duplicate names are not filtered.
            m_namedRanges.add(namedRange);
        }

        else
        {
            // we are a parent so just pass the NamedRange down to all our leaf children.
            for (Iterator<SectionBuilder> i = m_children.iterator(); i.hasNext();)
            {
                final SectionBuilder child = i.next();
                child.addToNamedRange(namedRange);
            }
        }
    }

    /**
     * Get the named ranges of this section builder.
     * <p> NOTE : when no named ranges were added, a new empty list is returned.
     * <p>
     * @return the cached names .
     */
    ArrayList<String> getNamedRanges()
    {
        // When no names were added, each call returns a new list, so a caller's additions are
        // lost. Otherwise the live list is returned and changes to it stick.
        return m_namedRanges == null ? new ArrayList<String>(1) : m_namedRanges;
    }

    /**
     * Maps (or overrides) a Facet with the specified name.
     * <p>
     * @param facet the facet to map/override.
     */
    void setFacet(Facet facet)
    {
        final String name = facet.getName();
        assert name != null;

        if (m_facetList == null)
        {
            m_facetList = new ArrayList<Facet>(3);
        }

        for (int i = 0; i < m_facetList.size(); i++)
        {
            final Facet old = m_facetList.get(i);
            // Matching here uses exact case, while getFacet matches ignoring case. Names differing
            // only in case are both kept, and getFacet returns the first.
            if (old.getName().equals(name))
            {
                // we already have an entry -- simply replace it
                m_facetList.set(i, facet);
                return;
            }
        }

        m_facetList.add(facet);
    }

    /**
     * Find the Facet with the given name, looking in this SectionBuilder first and then up through its parents.
     * @param name the facet name, or null for the default Facet.
     * @return the Facet.
     * @throws MatrixException
     */
    Facet getFacet(String name) throws MatrixException
    {
        // A null name means the default facet, resolved through this builder's own lookup chain.
        if (name == null)
        {
            return getDefaultFacet();
        }
        else if (isRoot())
        {
            // At the root the range builder answers; the root's own m_facetList is not consulted.
            return getMatrixRangeBuilder().getFacet(name);
        }
        else
        {
            if (m_facetList != null)
            {
                for (Iterator<Facet> iter = m_facetList.iterator(); iter.hasNext();)
                {
                    Facet facet = iter.next();

                    if (name.equalsIgnoreCase(facet.getName()))
                    {
                        return facet;
                    }
                }
            }

            // Not found locally, so climb; the walk always ends at the root.
            return m_parent.getFacet(name);
        }
    }

    /**
     * This method attempts to find the default Facet for this SectionBuilder.
     * @return the default Facet or null if not found.
     * @throws MatrixException
     */
    private Facet getDefaultFacet() throws MatrixException
    {
        // get the Default Facet of the MatrixRangeBuilder that owns this SectionBuilder.
        final MatrixRangeBuilder matrixRangeBuilder = getMatrixRangeBuilder();
        final Facet facet = matrixRangeBuilder.getDefaultFacet();

        // if we fail to find it simply return null
        if (facet == null)
        {
            return null;
        }

        // get the instance of the same Facet as this SectionBuilder will see (cloned Facet(s)).
        return getFacet(facet.getName());
    }

    /**
     * Does this SectionBuilder represent that root section?
     * @return true/false depending on whether this SectionBuilder is the Root SectionBuilder.
     */
    boolean isRoot()
    {
        return m_parent == null;
    }

    /**
     * Does this SectionBuilder represent a leaf section?
     * @return true/false depending on whether this SectionBuilder contains other SectionBuilder(s) or not.
     */
    boolean isLeaf()
    {
        // Leafness comes from the SectionImpl, not from m_children, so a builder whose children
        // were all removed is still not a leaf.
        final SectionImpl stub = m_section;
        return stub.isLeaf();
    }

    /**
     * Find the sections matching the last known name of the supplied Name.
     *
     * @param name the name of the section path.
     * @return the matching sections.
     */
    SectionFindResult findSections(Name name)
    {
        return findSections(name.getLastKnownName());
    }

    SectionFindResult findSections(String path)
    {
        // Dot separated and matched ignoring case; "a.b" gives ["a", "b"]. Trailing empty segments
        // are dropped by split.
        return findSections(path.split("\\."));
    }

    private SectionFindResult findSections(String[] paths)
    {
        // A leaf has no runtime path of its own, so the search restarts from its parent.
        if (isLeaf())
        {
            final SectionBuilder parent = getParent();
            return parent.findSections(paths);
        }
        else
        {
            final String[] runtimePath = m_section.getRuntimePath();

            // A path shorter than ours cannot name this section or anything below it.
            if (paths.length < runtimePath.length)
            {
                // we're too short try the parent (which might contain this section)
                final SectionBuilder parent = getParent();
                return parent.findSections(paths);
            }

            // Our runtime path must be a prefix of the requested path.
            for (int l = 0; l < runtimePath.length; l++)
            {
                if (!runtimePath[l].equalsIgnoreCase(paths[l]))
                {
                    // this section name doesn't match so try our parent
                    if (!isRoot())
                    {
                        final SectionBuilder parent = getParent();
                        return parent.findSections(paths);
                    }
                    else
                    {
                        // we've already passed through the root and still no match
                        return new SectionFindResult();
                    }
                }
            }

            // if we match exactly then we are the one!
            if (runtimePath.length == paths.length)
            {
                // we are a match
                final SectionFindResult match = new SectionFindResult();
                match.add(this);
                return match;
            }

            // we must now check our children
            final String childName = paths[runtimePath.length];
            final SectionFindResult result = new SectionFindResult();

            // search the non-leaf children whose last path element matches childName
            for (int i = 0, size = m_children.size(); i < size; i++)
            {
                final SectionBuilder child = m_children.get(i);
                if (!child.isLeaf())
                {
                    final String[] temp = child.m_section.getRuntimePath();
                    if (childName.equalsIgnoreCase(temp[temp.length - 1]))
                    {
                        // we've got a match but does the child represent a group section?
                        if (child.getLocalGroupNum() > 0)
                        {
                            // we've found a group on a path section.
                            result.setWasGrouped();
                        }

                        // recurse from this child using the paths
                        final SectionFindResult res = child.findSections(paths);
                        result.addAll(res);
                    }
                }
            }

            return result;
        }
    }

    /**
     * This method attempts to the List of Leaf SectionBuilder(s) that are able to be found from the current section builder.
     *
     * @param path the path to the section (or leaf).
     * @param deep true/false depending on whether to search deep.
     * @return an ArrayList of SectionBuilder(s).
     */
    ArrayList<SectionBuilder> findLeaves(Name path, boolean deep)
    {
        final SectionFindResult result = findSections(path);
        final ArrayList<SectionBuilder> paths = result.getList();
        // Initial capacity is the match count, but at least 10.
        final int bootStrapSize = paths.size() > 10 ? paths.size() : 10;
        final ArrayList<SectionBuilder> leaves = new ArrayList<SectionBuilder>(bootStrapSize);

        // iterate the retrieved find result collecting all leaves beneath each retrieved section.
        for (Iterator<SectionBuilder> i = paths.iterator(); i.hasNext();)
        {
            final SectionBuilder section = i.next();
            // Each match is a non-leaf section, so this collects the leaves below it.
            final ArrayList<SectionBuilder> matches = section.getLeaves(deep);
            leaves.addAll(matches);
        }

        return leaves;
    }

    /**
     * This method attempts to extract the list of leaf nodes directly beneath (one level deep) the current section builder.
     *
     * @param deep true/false depending on whether to search deep.
     * @return an ArrayList of SectionBuilder(s).
     */
    ArrayList<SectionBuilder> getLeaves(boolean deep)
    {
        final int bootStrapSize = m_children.size() > 10 ? m_children.size() : 10;
        final ArrayList<SectionBuilder> leaves = new ArrayList<SectionBuilder>(bootStrapSize);

        // A leaf returns a list holding just itself.
        if (isLeaf())
        {
            leaves.add(this);
        }

        else
        {
            for (final SectionBuilder child: m_children)
            {
                if (child.isLeaf())
                {
                    leaves.add(child);
                }

                else
                {
                    // When not deep, non-leaf children add nothing, so only direct leaf children
                    // are returned.
                    if (deep)
                    {
                        final ArrayList<SectionBuilder> deepChildren = child.getLeaves(deep);
                        leaves.addAll(deepChildren);
                    }
                }
            }
        }

        return leaves;
    }

    /**
     * Set the min and max size of this SectionBuilder and all child SectionBuilders.
     *
     * @param min the new min size
     * @param max the new max size
     */
    void setSize(int min, int max)
    {
        // Overwrites the whole subtree, including any per-leaf sizes set earlier.
        this.m_minSize = min;
        this.m_maxSize = max;

        for (Iterator<SectionBuilder> i = m_children.iterator(); i.hasNext();)
        {
            i.next().setSize(min, max);
        }
    }

    /**
     *Each SectionImpl's width should be set to the respective offset column width.
     *<p>
     *@param offset cell offset in Template Sheet
     */
    void setInitialColumnWidth(int offset)
    {
        if (isLeaf())
        {
            if (m_section.isAutoSized())
            {
                // -1 in both bounds marks an auto-sized leaf.
                m_minSize = m_maxSize = -1;
            }

            else
            {
                // Template column is the base offset plus this section's source offset; offset 2
                // with source offset 3 reads column 5.
                final int actualOffset = offset + getSourceRangeOffset();
                m_minSize = m_maxSize = m_matrixRangeBuilder.getMatrixSheet().getTemplateSheet().getColWidth(actualOffset);
            }
        }
        else
        {
            final int size = m_children.size();

            for (int i = 0; i < size; i++)
            {
                m_children.get(i).setInitialColumnWidth(offset);
            }
        }
    }

    /**
    *Each SectionImpl's height should be set to the respective offset row height.
    *<p>
    *@param offset cell offset in Template Sheet
    */
    void setInitialRowHeight(int offset)
    {
        if (isLeaf())
        {
            if (m_section.isAutoSized())
            {
                m_minSize = m_maxSize = -1;
            }

            else
            {
                // Same rule as for columns: base offset 2 plus source offset 3 reads row 5.
                final int actualOffset = offset + getSourceRangeOffset();
                m_minSize = m_maxSize = m_matrixRangeBuilder.getMatrixSheet().getTemplateSheet().getRowHeight(actualOffset);
            }
        }
        else
        {
            final int size = m_children.size();

            for (int i = 0; i < size; i++)
            {
                m_children.get(i).setInitialRowHeight(offset);
            }
        }
    }

    /**
     * Get the min size of this SectionBuilder.
     *
     * @return the min size of this SectionBuilder.
     */
    int getMinSize()
    {
        return m_minSize;
    }

    /**
     * Get the max size of this SectionBuilder.
     *
     * @return the max size of this SectionBuilder.
     */
    protected int getMaxSize()
    {
        return m_maxSize;
    }

    /**
     * Set the merge key of this SectionBuilder and all child SectionBuilders.
     *
     * @param token the new merge key.
     */
    void setMergeKey(Value token)
    {
        // The same token instance is stored in every builder of the subtree.
        this.m_mergeKeyToken = token;

        for (int i = 0, size = m_children.size(); i < size; i++)
        {
            m_children.get(i).setMergeKey(token);
        }
    }

    /**
     * get the merge key of this SectionBuilder.
     *
     * @return the merge key of this SectionBuilder.
     */
    Value getMergeKey()
    {
        return m_mergeKeyToken;
    }

    /**
     * This method gets the Security Token expressions of the owning section.
     * @return the validated TokenList of security expressions
     * @throws MatrixException
     */
    TokenList getSecurityExpressions() throws MatrixException
    {
        final TokenList securityExpressions = m_section.getSecurityExpressions();
        final ValidationInfo validationInfo = ValidationInfo.createSectionSecurityValidationInfo(m_section.getRoot());
        // Validation runs on every call, against the root of this section.
        securityExpressions.validate(validationInfo);
        return securityExpressions;
    }

    /**
     * Get the grant expression of the owning section.
     * @return the GrantExpressionImpl, or null if none.
     */
    GrantExpressionImpl getGrantExpression()
    {
        return m_section.findGrantExpression();
    }

    /**
     * Lock all cells in this SectionBuilder and all child SectionBuilders?
     *
     * @param lockAllCells the flag.
     */
    void lockAllCells(boolean lockAllCells)
    {
        // Stored as a Boolean so that null can mean "never set".
        this.m_lockAllCells = lockAllCells ? Boolean.TRUE : Boolean.FALSE;

        for (Iterator<SectionBuilder> i = m_children.iterator(); i.hasNext();)
        {
            i.next().lockAllCells(lockAllCells);
        }
    }

    /**
     * Get the lock all cells in this SectionBuilder and all child SectionBuilders.
     *
     * @return value
     */
    Boolean getLockState()
    {
        return m_lockAllCells;
    }

    /**
     * Set the Fill Color for this SectionBuilder and all child SectionBuilders.
     *
     * @param color the new Fill Color.
     */
    void setFillColor(ColorImpl color)
    {
        this.m_fillColor = color;

        for (Iterator<SectionBuilder> i = m_children.iterator(); i.hasNext();)
        {
            i.next().setFillColor(color);
        }
    }

    /**
     * Get the Fill Color of this SectionBuilder
     *
     * @return color
     */
    ColorImpl getFillColor()
    {
        return m_fillColor;
    }

    /**
     * Set the Font Color for this SectionBuilder and all child SectionBuilders.
     *
     * @param color the new Font Color.
     */
    void setFontColor(ColorImpl color)
    {
        this.m_fontColor = color;

        for (Iterator<SectionBuilder> i = m_children.iterator(); i.hasNext();)
        {
            i.next().setFontColor(color);
        }
    }

    /**
     * Get the Font Color of this SectionBuilder
     *
     * @return color
     */
    ColorImpl getFontColor()
    {
        return m_fontColor;
    }

    /**
     * This method executes the Commands (@XXXX()).
     * @throws MatrixException
     */
    boolean build() throws MatrixException
    {
        // Leaves run no commands and are always kept.
        if (isLeaf())
        {
            return true;
        }

        // A null or empty command list skips the invoker.
        if ((m_commands != null) && (m_commands.size() > 0))
        {
            try
            {
                getMatrixGroup().getInvoker().invokeSectionCommands(this);
            }

            catch (Exception e)
            {
                // Any failure, including a MatrixException, is rewrapped with this section's name.
                throw new MatrixException(e, 1073741876, m_section.getName().toString());
            }
        }

        // this will have been set during the @Delete() processing.
        if (m_delete)
        {
            return false;
        }

        // The root is never dropped by the facet test.
        if (!isRoot())
        {
            // drop this section when a referenced facet is empty and the range hides
            // sections without results for that facet.
            List<Facet> facetList = getMatrixGroup().getFacetList();
            for (Iterator<Facet> itr = facetList.iterator(); itr.hasNext();)
            {
                // Resolved by name through this builder's chain, so a facet overridden on this
                // section is the one tested.
                final Facet facet = getFacet(itr.next().getName());
                if (facet.size() == 0 && facet.isReferenced() && getMatrixRangeBuilder().hidesSectionsWhenNoResults(facet.getName()))
                {
                    return false;
                }
            }
        }

        try
        {
            // The security check runs only after the delete and facet checks have let the section
            // through.
            if (!getMatrixGroup().getInvoker().checkSectionSecurity(this))
            {
                return false;
            }
        }

        catch (MatrixException me)
        {
            // get the name of the grant expression.
            final GrantExpressionImpl grantExpression = getGrantExpression();
            // "(unknown)" stands in when the section has no grant expression.
            final String grantExpressionName = grantExpression == null ? "(unknown)" : grantExpression.getName();
            throw new MatrixException(me, 1073741877, grantExpressionName);
        }

        // build the children, removing those that are eliminated.
        for (int i = 0; i < m_children.size(); i++)
        {
            //get SectionBuilder at position i
            final SectionBuilder child = m_children.get(i);

            //call build for that SectionBuilder, if returns false,
            //SectionBuilder has been eliminated, so remove from tree
            if (!child.build())
            {
                m_children.remove(i);
                // Stepping back keeps the element that shifted into slot i from being skipped.
                i--;
            }
        }

        // True keeps this section in its parent's children.
        return true;
    }

    /**
     * Create a Map of Section to SectionBuilder (Note: this will ONLY be called from the ROOT Section Builder).
     *
     * @return the Map of Section to SectionBuilder.
     */
    Map<SectionImpl, SectionBuilder> createSectionMap()
    {
        assert m_parent == null : "assertion: createSectionMap should be called against root section only";
        // Keyed by SectionImpl identity, not equals.
        final Map<SectionImpl, SectionBuilder> sectionMap  = new IdentityHashMap<SectionImpl, SectionBuilder>();
        fillSectionMap(sectionMap);
        return sectionMap;
    }

    /**
     * Populate the passed in Map of Section to SectionBuilders.
     *
     * @param sectionMap the Map of Section to SectionBuilder.
     */
    private void fillSectionMap(Map<SectionImpl, SectionBuilder> sectionMap)
    {
        // chain any builder previously mapped to the same Section onto this one.
        m_nextInstanceForSection = sectionMap.put(m_section, this);

        // Reverse order leaves each chain in forward order. For siblings A then clone A', A' is
        // put first and A last, so the map holds A and A's next is A'.
        for (int i = m_children.size(); i-- > 0;)
        {
            final SectionBuilder child   = m_children.get(i);
            child.fillSectionMap(sectionMap);
        }
    }

    /**
     * Get the next instance of the SectionBuilder for the owning Section.
     *
     * @return the next instance..
     */
    SectionBuilder getNextInstanceForSection()
    {
        return m_nextInstanceForSection;
    }


    /**
     * Create the ArrayList of Leaf SectionBuilder(s).
     *
     * @return the ArrayList of Leaf SectionBuilder(s).
     */
    ArrayList<SectionBuilder> createLeafList()
    {
        // create the ordered list of all leaf sections.
        ArrayList<SectionBuilder> leaves = getAllLeaves();

        //return the list
        return leaves;
    }

    /**
     * Get all Leaves of this SectionBuilder.
     *
     * @return the list of all Leaf SectionBuilder(s).
     */
    private ArrayList<SectionBuilder> getAllLeaves()
    {
        final ArrayList<SectionBuilder> allLeaves = new ArrayList<SectionBuilder>();

        for (int i = 0, childrenSize = m_children.size(); i < childrenSize; i++)
        {
            final SectionBuilder child = m_children.get(i);

            // skip children marked as deleted.
            if (!child.m_delete)
            {
                if (child.isLeaf())
                {
                    allLeaves.add(child);
                }

                else
                {
                    final ArrayList<SectionBuilder> temp = child.getAllLeaves();

                    // A child with no leaves adds nothing, and its page breaks are dropped with
                    // it.
                    if (temp.size() > 0)
                    {
                        allLeaves.addAll(temp);

                        //apply page breaks to first/last leaf
                        if (child.m_pageBreakBefore && ((i == 0) || ((i > 0) && (child.m_section != m_children.get(i - 1).m_section))))
                        {
                            SectionBuilder breakLeaf = temp.get(0);
                            // The flag is written on the leaf itself, so the leaf's
                            // pageBreakBefore reports it.
                            breakLeaf.m_pageBreakBefore = true;
                        }
                        else if (child.m_pageBreakBetween && (i > 0) && (child.m_section == m_children.get(i - 1).m_section))
                        {
                            SectionBuilder breakLeaf = temp.get(0);
                            breakLeaf.m_pageBreakBefore = true;
                        }
                        // An after-break goes on the last leaf only when this child ends a run,
                        // either as the last child or before a different section.
                        if (child.m_pageBreakAfter && (((i + 1) >= childrenSize) || ((i + 1 < childrenSize) && (child.m_section != m_children.get(i + 1).m_section))))
                        {
                            SectionBuilder breakLeaf = temp.get(temp.size() - 1);
                            breakLeaf.m_pageBreakAfter = true;
                        }
                    }
                }
            }
        }

        return allLeaves;
    }

    /**
     * Mark this SectionBuilder as deleted -- it is then NOT included in the ArrayList of Leaf SectionBuilder(s).
     */
    void delete()
    {
        // Only flags the builder; build then returns false so the parent removes it, and
        // getAllLeaves skips it.
        m_delete = true;
    }

    /**
     * Setter for page breaks.
     *
     * @param  before  the page should break before the section
     * @param  between the page should break between repeating sections
     * @param  after   the page should break after the section
     */
    void addPageBreaks(boolean before, boolean between, boolean after)
    {
        m_pageBreakBefore = before;
        m_pageBreakBetween = between;
        m_pageBreakAfter = after;
    }

    /**
     * Get pageBreakBefore for section.
     *
     * @return boolean page break before
     */
    boolean pageBreakBefore()
    {
        return m_pageBreakBefore;
    }

    /**
     * Get pageBreakAfter for section.
     *
     * @return boolean page break after
     */
    boolean pageBreakAfter()
    {
        return m_pageBreakAfter;
    }

    /**
     * Setter for the Group Number of this SectionBuilder.
     *
     * @param groupNum the group number of this SectionBuilder.
     */
    void setGroupNum(int groupNum)
    {
        assert groupNum >= 0;
        this.m_groupNum = groupNum;
    }

    /**
     * Get the local Group Number of this SectionBuilder (if any).
     *
     * @return the local group number of this SectionBuilder.
     */
    int getLocalGroupNum()
    {
        return m_groupNum;
    }

    /**
     * Get the Group Number of this SectionBuilder.
     *
     * @return the group number of this SectionBuilder.
     */
    int getGroupNum()
    {
        // check our local
        final int groupNum = getLocalGroupNum();
        // 0 means no local group, so the parent is asked. Above the root the MatrixSheet answers.
        if (groupNum > 0)
        {
            return groupNum;
        }

        // check our parent
        final SectionBuilder parent = getParent();
        if (parent != null)
        {
            return parent.getGroupNum();
        }
        else
        {
            // walk to root and get from MatrixSheet
            final MatrixRangeBuilder mrb = getMatrixRangeBuilder();
            final MatrixSheet matrixSheet = mrb.getMatrixSheet();
            return matrixSheet.getGroupNum();
        }
    }

    /**
     * Setter for the Group Values of this SectionBuilder.
     *
     * @param value the new group value of this SectionBuilder.
     */
    void setGroupVal(Value value)
    {
        assert value != null;
        this.m_groupVal = value;
    }

    /**
     * Get the local Group Values of this SectionBuilder (if any).
     *
     * @return the local group value of this SectionBuilder.
     */
    Value getLocalGroupVal()
    {
        return m_groupVal;
    }

    /**
     * Get the Group Values of this SectionBuilder (if any).
     *
     * @return the group value of this SectionBuilder.
     */
    Value getGroupVal()
    {
        // check our local
        final Value groupVal = getLocalGroupVal();
        // An identity test against the sentinel, so any other Value instance counts as set
        // locally.
        if (groupVal != Token.Empty.EMPTY)
        {
            return groupVal;
        }

        // check our parent
        final SectionBuilder parent = getParent();
        if (parent != null)
        {
            return parent.getGroupVal();
        }
        else
        {
            // walk to root and get from MatrixSheet
            final MatrixRangeBuilder mrb = getMatrixRangeBuilder();
            final MatrixSheet matrixSheet = mrb.getMatrixSheet();
            final Value value = matrixSheet.getGroupVal();
            return value;
        }
    }

    /**
     * This method finds the SectionBuilder for the supplied section among this builder and its ancestors.
     *
     * @param section the SectionImpl.
     *
     * @return the matching SectionBuilder, or null if none.
     */
    SectionBuilder findParentSection(SectionImpl section)
    {
        // Compared by identity. Only this builder and its ancestors are searched, not siblings or
        // descendants.
        if (getRangeSection() == section)
        {
            return this;
        }

        else if (isRoot())
        {
            return null;
        }

        else
        {
            return getParent().findParentSection(section);
        }
    }

    /**
     * Represent section as a String.
     *
     * @return a String representation of this section builder.
     */
    public String toString()
    {
        // Builds a path such as "ROOT->a->(leaf)".
        if (isRoot())
        {
            return "ROOT";
        }

        else if (isLeaf())
        {
            return m_parent.toString() + "->(leaf)";
        }
        else
        {
            CharBuffer name = m_section.getName();
            // Sections with an empty name print as "(anon)".
            return m_parent.toString() + "->" + (name.length() == 0 ? "(anon)" : name.toString());
        }
    }

    /**
     * This a class used to communicate the search for ALL SectionBuilder(s).
     */
    static class SectionFindResult
    {
        /**
         * Holds the matching SectionBuilder(s).
         */
        private ArrayList<SectionBuilder> m_list;

        /**
         * Take out a note as to whether or not the names of sections used to locate the section contained some group sections
         */
        private boolean m_wasGrouped = false;

        /**
         * Constructor for the SectionFindResult class.
         */
        SectionFindResult()
        {
            // Starts empty with the grouped flag false; an empty result means nothing matched.
            m_list = new ArrayList<SectionBuilder>();
        }

        /**
         * Add the supplied SectionBuilder to the List.
         * @param sectionBuilder the SectionBuilder to add.
         */
        void add(SectionBuilder sectionBuilder)
        {
            m_list.add(sectionBuilder);
        }

        /**
         * Add the supplied SectionBuilder List to the existing List of Matching SectionBuilder(s).
         * @param result the SectionFindResult to add.
         */
        void addAll(SectionFindResult result)
        {
            final ArrayList<SectionBuilder> list = result.getList();
            m_list.addAll(list);
        }

        /**
         * Get the underlying ArrayList of SectionBuilder(s).
         * @return the underlying ArrayList of SectionBuilder(s).
         */
        ArrayList<SectionBuilder> getList()
        {
            return m_list;
        }

        /**
         * Set the Grouped flag to indicate we had passed through a Grouped Section.
         */
        void setWasGrouped()
        {
            m_wasGrouped = true;
        }

        /**
         * Get the Grouped flag to indicate we had passed through a Grouped Section.
         * @return true/false depending on whether we had passed through a Grouped Section.
         */
        boolean wasGrouped()
        {
            return m_wasGrouped;
        }
    }
}
