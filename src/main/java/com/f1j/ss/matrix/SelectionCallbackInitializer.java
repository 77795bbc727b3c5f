/*
 * Builds the data mappings behind a selection-based callback, all at construction. From the
 * selection's row and column sets it collects sections whose only child is a leaf. It then treats
 * one side as repeating data and the other as headings, and turns pairs of sections into
 * ScriptSelections for the data, the item names and the list names. The update methods parse a
 * stored ScriptSelection's report function into a DataRangeCallback through the matrix group. If
 * neither direction fits, an error message goes to the group's error listener and no data is
 * mapped.
 */
package com.f1j.ss.matrix;

import com.f1j.ss.TCell;

import java.util.ArrayList;
import java.util.List;

class SelectionCallbackInitializer implements CallbackInitializer {
    private final Selection m_selection;
    private final MatrixRangeImpl m_matrixRange;
    private final MatrixGroupImpl m_matrixGroup;

    private ScriptSelection m_dataItemNames;
    private ScriptSelection m_dataListNames;
    private ScriptSelection m_data[];

    SelectionCallbackInitializer(Selection selection){

        m_selection = selection;
        // A null selection or matrix range leaves the group null, so init is skipped and the
        // object reports no data and no mapping.
        m_matrixRange = m_selection != null ? m_selection.getMatrixRange() : null;
        m_matrixGroup = m_matrixRange != null ? m_matrixRange.getMatrixGroup() : null;

        m_dataItemNames = null;
        m_dataListNames = null;
        // An empty array, not null, lets getDataCount return 0 and hasMapping return false without
        // null checks.
        m_data = new ScriptSelection[0];

        if (m_matrixGroup != null) {
            init();
        }
    }

    // CallbackInitializer implementation
    public int getDataCount() {
        return m_data.length;
    }

    public boolean hasMapping() {
        return m_data.length > 0;
    }

    public void updateData(int dataID, DataRangeCallback callback) {
        // dataID must lie in 0 to getDataCount()-1; any other value throws
        // ArrayIndexOutOfBoundsException.
        updateCallback(callback, m_data[dataID]);
    }

    public void updateDataListNames(DataRangeCallback callback) {
        updateCallback(callback, m_dataListNames);
    }

    public void updateDateItemNames(DataRangeCallback callback) {
        updateCallback(callback, m_dataItemNames);
    }

    // Helpers
    private void updateCallback(DataRangeCallback callback, ScriptSelection sel) {
        // A null ScriptSelection, for names that were never found, leaves the callback unchanged.
        if (sel != null) {
            try {
                m_matrixGroup.parseCallbackCommands(
                        sel.getReportFunction(),
                        m_matrixGroup.getGroup().getBasicLocaleInfo(),
                        callback);
            } catch (MatrixException e) {
                // A parse failure only trips this assertion; with assertions off, the exception is
                // swallowed and the caller is not told.
                assert (false) : "Selection based callback parse didn't work";
            }
        }
    }

    private void init() {

        // Get length one sets
        List rowSections = getLengthOneSections(m_selection.getRowSet());
        List colSections = getLengthOneSections(m_selection.getColSet());

        // Figure out user bias
        boolean horizontalInputBias = isHorizontalBias();

        // Try both directions
        boolean success = false;

        // isHorizontalBias always returns false, so the columns are tried as the repeating side
        // first, then the rows. The || stops at the first direction that succeeds, so that
        // direction's fields are the ones kept.
        if (horizontalInputBias) {
            if (tryDirection(rowSections, colSections) ||
                    tryDirection(colSections, rowSections)) {
                success = true;
            }
        } else {
            if (tryDirection(colSections, rowSections) ||
                    tryDirection(rowSections, colSections)) {
                success = true;
            }
        }

        // No mapping found...
        if (!success) {
            ErrorListener errList = m_matrixGroup.getErrorListener();
            if (errList != null) {
                Resources r = Resources.getResources(m_matrixGroup.getGroup());
                errList.onMessage(r.getString(1073742105));
            }
        }
    }

    /**
     * The last heading section is the data row and must have a repeating ancestor; otherwise
     * nothing is assigned and false is returned. With more than one repeating section, the first
     * gives the item names and is skipped for data. For example, three repeating sections give
     * item names from section 0 and two data entries from sections 1 and 2. A single section keeps
     * skip at 0 and gives one data entry.
     */
    private boolean tryDirection(List repeatingSections, List headingsSections) {
        boolean success = false;
        int skip = 0;

        int headingSize = headingsSections.size();
        int repeatSize = repeatingSections.size();

        if (repeatSize > 0 && headingSize > 0) {
            SectionImpl dataRow = (SectionImpl) headingsSections.get(headingSize - 1);

            if (isAncestorRepeating(dataRow)) {
                if (repeatSize > 1) {
                    skip = 1;
                    m_dataItemNames = createScriptSelection((SectionImpl) repeatingSections.get(0),
                            dataRow,
                            false);
                }
                // Get data
                m_data = new ScriptSelection[repeatSize - skip];
                for (int i = skip; i < repeatSize; i++) {
                    SectionImpl nextRow = (SectionImpl) repeatingSections.get(i);
                    m_data[i - skip] = createScriptSelection(nextRow, dataRow, false);
                }

                // Datalistnames
                if (headingSize > 1) {
                    // With two or more heading sections, the first one gives the list names only
                    // if it has no repeating ancestor. It is placed against the first data
                    // section, at index skip, and built as a spin selection.
                    SectionImpl listRow = (SectionImpl) headingsSections.get(0);

                    if (!isAncestorRepeating(listRow)) {
                        m_dataListNames = createScriptSelection(listRow,
                                (SectionImpl) repeatingSections.get(skip),
                                true);
                    }
                }
                success = true;
            }
        }

        return success;
    }


    private boolean isHorizontalBias() {
        return false;
    }

    /**
     * Each top-level section of the set is searched in depth-first order, so the list follows the
     * display order of the tree.
     */
    private ArrayList<SectionImpl> getLengthOneSections(RangeImpl.SectionSetImpl sectionSet) {
        ArrayList<SectionImpl> lengthOne = new ArrayList<SectionImpl>();

        for (int i = 0; i < sectionSet.getSectionCount(); i++) {
            SectionImpl s = sectionSet.getSection(i);
            accumulateLengthOneSections(s, lengthOne);
        }
        return lengthOne;

    }

    // Collects sections whose only child is a leaf, recursing into other non-leaf sections
    private void accumulateLengthOneSections(SectionImpl section, ArrayList<SectionImpl> l) {

        // A section with exactly one leaf child is collected and its child is not searched. Leaves
        // themselves are never collected, and any other section has each of its children searched.
        if (section.getChildCount() == 1 && section.getChild(0).isLeaf()) {
            // We've found a section
            l.add(section);
        } else if (!section.isLeaf()) {
            for (int i = 0; i < section.getChildCount(); i++) {
                accumulateLengthOneSections(section.getChild(i), l);
            }
        }
    }

    // Only selections that are length one parents of a set are allowed; the script selection
    // is lined up with the display tree

    private ScriptSelection createScriptSelection(SectionImpl section,
                                                  SectionImpl parent,
                                                  boolean spin) {
        // The two sections must lie in different areas. The cell takes its row from whichever one
        // is in the row area and its column from the other. For example, a row section at first RC
        // 5 and a column parent at first RC 2 give TCell(5, 2).
        assert (section.isInRowArea() != parent.isInRowArea());

        int row = section.isInRowArea() ? section.getFirstRC() : parent.getFirstRC();
        int col = section.isInRowArea() ? parent.getFirstRC() : section.getFirstRC();
        TCell location = new TCell(row, col);

        ScriptSelection ss = new ScriptSelection(m_matrixRange, parent.isInRowArea(), null, location);
        if (spin) {
            // For spin, a second ScriptSelection is built at the same cell, from the first one's
            // orientation and spin section.
            ss = new ScriptSelection(m_matrixRange, ss.isVertical(), ss.getSpinSection(), location);
        }
        return ss;
    }

    private boolean isAncestorRepeating(SectionImpl section) {
        assert (section != null);
        // The check climbs the parent chain until it finds a repeating section. It stops at a null
        // parent or at the root, and the root itself is never tested.
        return section.isRepeating()
                || (section.getParent() != null
                && !section.getParent().isRoot()
                && isAncestorRepeating(section.getParent()));
    }
}
