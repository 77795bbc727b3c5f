/*
 * Serializes a matrix group and its matrix ranges through the shared BifBookWriter as a sequence
 * of records, each opened with start, filled with putInt, writeString or similar calls, and closed
 * with write. The group path writes a payload-free opening record and an empty record before the
 * global macros, one record per macro, then for each sheet info a sheet record, one record per
 * dataset info and a group-definition record, and ends with a closing record. The range path
 * writes the range record, its name space, the column and then the row section trees depth-first,
 * and finally the intersection rules. Section file indexes are assigned while the trees are
 * written and read back by the rule records, so sections must always be written before rules.
 */
package com.f1j.ss.matrix;

import com.f1j.data.SharedDataSet;
import com.f1j.ss.BifBookWriter;
import com.f1j.ss.BifHelpers;
import com.f1j.ss.BifRecords;
import com.f1j.ss.TAreaConst;
import com.f1j.ss.styles.StyleSheetImpl;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.Obj;
import com.f1j.util.StringHelpers;

import java.util.Iterator;

public class BifWriter extends Obj implements BifRecords, BifConstants {

  /**
   * Every record in both write paths goes through this one writer, each bracketed by a start call
   * and a write call.
   */
  private final BifBookWriter m_writer;

  public BifWriter(BifBookWriter writer) {
    m_writer = writer;
  }

  private void write(final SheetInfo sheetInfo) throws Exception {
    // Cache sheets produce no records at all, not even the dataset-info or group-definition
    // records.
    if (!sheetInfo.getSheet().isCacheSheet()) {
      // Header.
      m_writer.start(61890);

      // This sheet.
      m_writer.putInt(sheetInfo.getSheet().getSheetNumber());

      // Parent (optional).
      m_writer.putInt((sheetInfo.getParentSheet() == null) ? -1 : sheetInfo.getParentSheet().getSheetNumber());

      // The count goes in ahead of the dataset-info records so a reader knows how many of them
      // follow the sheet record.
      m_writer.putInt(sheetInfo.getDataSetInfoCount());
      final BasicLocaleInfo localeInfo = m_writer.getBook().getGroup().getBasicLocaleInfo(1073741824);

      // Data.
      m_writer.writeString(sheetInfo.getCommands().unparse(localeInfo));
      // Grant Expression
      m_writer.writeString(sheetInfo.getGrantExpressionName());
      // Closes the sheet record first, because each dataset info is written as a separate record
      // after it.
      m_writer.write();

      // Dataset infos.
      for (int i = 0; i < sheetInfo.getDataSetInfoCount(); i++) {
        m_writer.start(61889);
        final SheetInfo.DataSetInfo dataSetInfo = sheetInfo.getDataSetInfo(i);
        m_writer.putInt(dataSetInfo.getName().getLegacyNewIndex());

        // Only bit 1 is used, set when the dataset info hides sections; every other bit stays
        // zero.
        int flags = 0;
        if (dataSetInfo.hidesSections()) {
          flags |= 1;
        }
        m_writer.putInt(flags);
        
        m_writer.write();
      }

      // Model definition.
      m_writer.start(61880);
      // Passing true puts the group-for-sheet-name int in front of the data set index and group
      // string; sections pass false and leave it out.
      write(sheetInfo.getGroupDef(), true);
      m_writer.write();
    }
  }

  /**
   * Writes one record per macro, with the declaration text before the definition text.
   */
  private void write(final MatrixGroupImpl group, final MacroImpl macro) throws Exception {
    // Add new record.
    m_writer.start(61885);

    // Data.
    final BasicLocaleInfo localeInfo = group.getBook().getGroup().getBasicLocaleInfo(1073741824);
    m_writer.writeString(macro.unparseDeclaration(localeInfo));
    m_writer.writeString(macro.unparseDefinition(localeInfo));

    m_writer.write();
  }

  public void write(final MatrixGroupImpl group) throws Exception {
    // Write group.
    m_writer.start(63431);
    m_writer.write();

    // Write Global macros.
    m_writer.start(63428);
    m_writer.write();
    for (int i = 0; i < group.getMacroCount(); i++) {
      write(group, group.getMacro(i));
    }

    // Write sheet infos.
    for (final Iterator iter = group.getSheetInfosForWriting(); iter.hasNext();) {
      write((SheetInfo) iter.next());
    }

    // Wrap up.
    m_writer.start(61891);
    m_writer.write();
  }

  /**
   * Writes the subtree headed by the specified section. Also assigns iFileIndex integers to all the sections based on
   * depth-first traversal.
   * 
   * @param section the section whose subtree is to be written
   * @param iParentFileIndex the file index of the parent section, or -1 if writing is starting at the root
   * @param iFileIndex the next section file index
   * @return the next section file index
   */
  private int write(final SectionImpl section, final int iParentFileIndex, final int iFileIndex) throws Exception {
    // Next index for the following section.
    int iNextFileIndex = iFileIndex + 1;

    // The index is stored on the section because the intersection-rule records written later look
    // sections up by this file index.
    section.setFileIndex(iFileIndex);

    // Write the section.
    m_writer.start(61887);
    // A section with no shareable name is written as -1.
    m_writer.putInt((section.getShareableName() == null) ? -1 : section.getShareableName().getLegacyNewIndex());
    m_writer.putInt(iParentFileIndex);
    // Flag bits are 1 for row area, 2 for root, 4 for leaf and 8 for a section that uses a
    // filter-and-group model; for example, a root row section without a model writes 3.
    int iFlags = 0;
    if (section.isInRowArea()) {
      iFlags |= 1;
    }
    if (section.isRoot()) {
      iFlags |= 2;
    }
    if (section.isLeaf()) {
      iFlags |= 4;
    }
    if (section.isUsesFilterAndGroupModel()) {
      iFlags |= 8;
    }
    m_writer.putInt(iFlags);
    final BasicLocaleInfo localeInfo = section.getGroup().getBasicLocaleInfo(1073741824);
    // Null commands are written as an empty string, so the string field is always present.
    m_writer.writeString((section.getCommands() == null) ? "" : section.getCommands().unparse(localeInfo));

    // Grant Expression
    m_writer.writeString(section.getGrantExpressionName());

    // The group definition is appended only when flag bit 8 is set, so a reader can tell from the
    // flags whether those fields follow.
    if (section.isUsesFilterAndGroupModel()) {
      write(section.getGroupDef(), false);
    }
    m_writer.write();

    // Recursively process children (if not a leaf).
    if (!section.isLeaf()) {
      // Children of a section flagged as a leaf are never visited, even when getChildCount is
      // nonzero.
      for (int i = 0; i < section.getChildCount(); i++) {
        // The next index is threaded through each child's subtree, which numbers sections in
        // pre-order and keeps every index unique.
        iNextFileIndex = write(section.getChild(i), iFileIndex, iNextFileIndex);
      }
    }
    return iNextFileIndex;
  }

  private void write(final GroupAndFilterModelDef groupDef, boolean writeIsGroupForSheetNames) throws Exception {
    // A null definition is replaced by the empty definition, so the same fields are written in
    // either case.
    final GroupAndFilterModelDef theGroupDef = (groupDef != null) ? groupDef : GroupAndFilterModelDef.EMPTY_GROUP_DEF;
    if (writeIsGroupForSheetNames) {
      m_writer.putInt(theGroupDef.useGroupForSheetName() ? 1 : 0);
    }
    final SharedDataSet dataSet = theGroupDef.getDataSet();
    // -1 stands for no data set.
    m_writer.putInt((dataSet != null) ? dataSet.getShareableName().getLegacyNewIndex() : -1);
    m_writer.writeString(StringHelpers.toEmptyIfPossible(theGroupDef.getGroups()));
  }

  /**
   * The row and column sections are referenced by the file indexes set during section writing, so
   * this is only valid after both section trees of the same range have been written.
   */
  private void write(final IntersectionRuleImpl intersection) throws Exception {
    m_writer.start(61886);

    // Data.
    m_writer.putInt(intersection.getRowSection().getFileIndex());
    m_writer.putInt(intersection.getColSection().getFileIndex());

    // Format bit 1 marks a border rule and bit 2 a merge-cells rule. Any other rule type writes
    // format 0, calls setLostData on the writer and gets no payload.
    int format = 0;
    if (intersection instanceof BorderRuleImpl) {
      format |= 1;
    } else if (intersection instanceof MergeCellsRuleImpl) {
      format |= 2;
    } else {
      assert false;
      m_writer.setLostData();
    }
    m_writer.putInt(format);

    // Only border rules carry extra data.
    switch (format & 3) {
    case 1:
      assert intersection instanceof BorderRuleImpl;
      final BorderRuleImpl borderRule = (BorderRuleImpl) intersection;
      final StyleSheetImpl styleSheet = m_writer.getBook().getStyleSheetImpl();
      // Each int packs the border style code into the top byte and the colour's RGB into the low
      // 24 bits, with the top byte of getRGBA masked away. For example, style code 2 and RGBA
      // 0xFF112233 give 0x02112233. The order is bottom, left, right, top, inside horizontal,
      // inside vertical.
      m_writer.putInt((BifHelpers.borderStyle2Bif(borderRule.m_bottomStyle) << 24) | (borderRule.m_bottomColor.getRGBA(styleSheet) & 0x00ffffff));
      m_writer.putInt((BifHelpers.borderStyle2Bif(borderRule.m_leftStyle) << 24) | (borderRule.m_leftColor.getRGBA(styleSheet) & 0x00ffffff));
      m_writer.putInt((BifHelpers.borderStyle2Bif(borderRule.m_rightStyle) << 24) | (borderRule.m_rightColor.getRGBA(styleSheet) & 0x00ffffff));
      m_writer.putInt((BifHelpers.borderStyle2Bif(borderRule.m_topStyle) << 24) | (borderRule.m_topColor.getRGBA(styleSheet) & 0x00ffffff));
      m_writer.putInt((BifHelpers.borderStyle2Bif(borderRule.m_insideHorizStyle) << 24) | (borderRule.m_insideHorizColor.getRGBA(styleSheet) & 0x00ffffff));
      m_writer.putInt((BifHelpers.borderStyle2Bif(borderRule.m_insideVertStyle) << 24) | (borderRule.m_insideVertColor.getRGBA(styleSheet) & 0x00ffffff));
      break;

    default:
      // No data.
      break;
    }

    m_writer.write();
  }

  public void write(final MatrixRangeImpl range) throws Exception {
    // Write range.
    m_writer.start(61888);
    final TAreaConst bounds = range.getBounds();
    m_writer.writeRow(bounds.getRow1());
    m_writer.writeCol(bounds.getCol1());
    m_writer.writeRow(bounds.getRow2());
    m_writer.writeCol(bounds.getCol2());
    m_writer.writeString(range.getName());
    int flags = 0;
    if (range.displayNullNumbersAsBlank()) {
      flags |= 1;
    }
    m_writer.putInt(flags);

    // Name of the default dataset, or empty if none.
    final SharedDataSet dataSet = range.getDefaultDataSet(false);
    // An empty string is written when the range has no default data set.
    m_writer.putString(dataSet == null ? "" : dataSet.getName());
    m_writer.write();

    // Write model.
    m_writer.start(63428);
    // An empty record is written before the name space and section records.
    m_writer.write();
    m_writer.writeNameSpace(range.getNameSpace());
    // One counter runs across both trees, so rows are numbered after all columns. For example,
    // column root C with leaf children C1 and C2 takes 0, 1 and 2 and returns 3; row root R with
    // leaf R1 then takes 3 and 4 and returns 5.
    int currentFileIndex = 0;
    currentFileIndex = write(range.getColumns(), -1, currentFileIndex);
    currentFileIndex = write(range.getRows(), -1, currentFileIndex);

    // Write intersection rules (which must follow section records).
    final IntersectionRuleImpl.Collection rules = range.getRuleCollection();
    // Rules must follow the section records because they refer to the section file indexes.
    for (int i = 0; i < rules.getSize(); i++) {
      write(rules.getIntersectionRule(i));
    }

    // Wrap up.
    m_writer.start(61891);
    m_writer.write();
  }
}
