/*
 * Keeps one spreadsheet hyperlink: a type code, a link string, an optional tooltip, and the set of
 * cell areas it covers. Each area is an Anchor registered with the owning sheet. Adding an area
 * first pulls in any existing anchors that touch or border it, removes them, coalesces everything
 * and re-adds the result, so neighbouring pieces can fuse. The sheet calls back into Anchor when
 * cells are cloned, fragmented, rejoined or cleared. getQualifiedLink resolves relative files and
 * URLs, first against the book's hyperlink base and then against the directory of the book's name.
 * The API and RW wrappers expose read-only getters; the API wrapper holds the sheet lock around
 * each call.
 */
package com.f1j.ss.hyperlink;

import com.obvivio.util.IndirectValue;
import com.f1j.impl.paint.RTree;
import com.f1j.ss.AreaAnchor;
import com.f1j.ss.Helpers;
import com.f1j.ss.Hyperlink;
import com.f1j.ss.Region;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.TAreaConst;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.SharedObj;
import com.f1j.util.String2IntMap;
import com.f1j.util.StringHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * Copies go through SharedObj: sharedNewInstance builds an empty shell on the right sheet, then
 * sharedCopy fills in type, link, tooltip and areas.
 */
public class HyperlinkImpl extends SharedObj {

    /**
     * Scratch area shared by Anchor.cloneAtOffset and Anchor.onUnfragment; each use overwrites it
     * before reading, so it holds nothing between calls.
     */
    private final TArea m_tmpArea = new TArea();
    /**
     * Every area in this region is an Anchor, because AnchorRegion.createNewArea builds them
     * through createAnchor.
     */
    private final AnchorRegion m_region;

    private final SheetImpl m_sheet;

    /**
     * One of the codes 0 to 5 registered in HyperlinkTypeMap; getQualifiedLink and
     * getQualifiedType switch on it.
     */
    private int m_type;
    private String m_link;
    private String m_toolTip;

    /**
     * Leaves the region empty; sharedNewInstance and Anchor cloning fill it afterwards through
     * copy.
     */
    protected HyperlinkImpl(SheetImpl sheet) {
        m_sheet = sheet;
        m_region = new AnchorRegion();
    }

    public HyperlinkImpl(SheetImpl sheet, int row1, int col1, int row2, int col2, int type, String link, String toolTip, boolean updateSheet) {
        this(sheet);
        // The area is added before the link is stored, but updateSheet runs after, so the cell
        // text it may write is the new link.
        this.add(row1, col1, row2, col2);
        m_type = type;
        m_link = link;
        m_toolTip = toolTip;
        if (updateSheet) {
            updateSheet();
        }
    }

    public HyperlinkImpl(SheetImpl sheet, int row1, int col1, int row2, int col2, int type, String link, String toolTip) {
        this(sheet, row1, col1, row2, col2, type, link, toolTip, true);
    }

    /**
     * For undo or a copy between sheets, the shell is bound to the destination sheet, otherwise to
     * this hyperlink's own sheet; it holds no data until sharedCopy runs.
     */
    public Mutable sharedNewInstance(CopyInfo cop) {
        HyperlinkImpl newObj = null;
        if (((com.f1j.ss.CopyInfo) cop).isUndo() || ((com.f1j.ss.CopyInfo) cop).isCopyBetweenSheets()) {
            newObj = new HyperlinkImpl(((com.f1j.ss.CopyInfo) cop).getDstSheet());
        } else {
            newObj = new HyperlinkImpl(this.getSheet());
        }
        return newObj;
    }

    public void sharedCopy(Const source, CopyInfo cop) {
        final HyperlinkImpl sourceHyperlink = (HyperlinkImpl) source;
        m_type = sourceHyperlink.m_type;
        m_link = sourceHyperlink.m_link;
        m_toolTip = sourceHyperlink.m_toolTip;
        // The region copy receives the same CopyInfo, so its anchors are copied under the same
        // undo or cross-sheet rules.
        m_region.copy(sourceHyperlink.m_region, cop);
        super.sharedCopy(source, cop);
    }

    /**
     * Equality looks only at type, link and tooltip, not at the covered areas, so identical
     * targets on different ranges compare equal; a non-HyperlinkImpl argument fails the cast.
     */
    public boolean equals(Const obj) {
        HyperlinkImpl hyperlinkImpl = (HyperlinkImpl) obj;
        return (m_type == hyperlinkImpl.m_type) &&
            StringHelpers.equals(m_link, hyperlinkImpl.m_link) &&
            StringHelpers.equals(m_toolTip, hyperlinkImpl.m_toolTip);
    }

    public SheetImpl getSheet() {
        return m_sheet;
    }

    private final int getAreaCount() {
        return m_region.getAreaCount();
    }

    private TArea getArea(int i) {
        return m_region.getArea(i);
    }

    protected boolean intersects(int row1, int col1, int row2, int col2) {
        return m_region.intersects(row1, col1, row2, col2);
    }

    /**
     * Meant for hyperlinks with exactly one area; the assert is checked only when assertions are
     * enabled, and otherwise the first area is returned.
     */
    public Anchor getAnchor() {
        assert getAreaCount() == 1;
        return (Anchor) getArea(0);
    }

    public TAreaConst getBounds() {
        return m_region.getBounds();
    }

    /**
     * Removes the area equal to the current bounds (or the part of the anchors it overlaps), adds
     * the new bounds through the merging path, then registers this hyperlink with the sheet again.
     */
    protected void setBounds(TAreaConst bounds) {
        remove(getBounds());
        add(bounds);
        getSheet().addHyperlink(this);
    }

    /**
     * Takes the text after the last '#'; for "a.xls#Sheet1!A1" it returns "Sheet1!A1", and it
     * returns null both for a link with no '#' and for "a.xls#".
     */
    protected static String getBookMark(String link) {
        int end = link.lastIndexOf("#");
        if (end < 0) {
            return null;
        }
        String bookMark = link.substring(end + 1);
        if (bookMark.length() < 1) {
            return null;
        }
        return bookMark;
    }

    /**
     * Takes the text between the first '[' and the first ']'; "[Book.xls]Sheet1!A1" gives
     * "Book.xls", while "[]A1", a missing bracket, or ']' before '[' give null.
     */
    protected static String getBookName(String link) {
        String result;
        int startIndex = link.indexOf("[");
        if (startIndex < 0) {
            return null;
        }
        int endIndex = link.indexOf("]");
        if (endIndex < 0 || endIndex - startIndex <= 1) {
            return null;
        }
        result = link.substring(startIndex + 1, endIndex);
        return result;
    }

    /**
     * Drops the bracketed book name, keeping everything after the first ']': "[Book.xls]Sheet1!A1"
     * gives "Sheet1!A1"; a link with no book name comes back whole.
     */
    private static String getRangeLink(String link) {
        String result;
        String bookName = getBookName(link);
        if (bookName == null) {
            result = link;
        } else {
            int end = link.indexOf("]");
            result = link.substring(end + 1);
        }
        return result;
    }

    /**
     * Keeps the text before the last '#': "a.xls#B2" gives "a.xls", a link without '#' is returned
     * whole, and "#B2" gives null because nothing precedes the '#'.
     */
    public static String getFileName(String link) {
        int end = link.lastIndexOf("#");
        if (end < 0) {
            return link;
        }
        String fileName = link.substring(0, end);
        if (fileName.length() < 1) {
            return null;
        }
        return fileName;
    }

    /**
     * Replaces every occurrence, searching again from the start after each substitution; "a\\b\\c"
     * with "\\" to "/" gives "a/b/c". Equal patterns return the input untouched, which is what
     * happens for the platform separator on a system where it equals the pattern.
     */
    protected static String replace(String srcStr, String oldPattern, String newPattern) {
        if (!oldPattern.equals(newPattern)) {
            String tmpStr = srcStr;
            int i = tmpStr.indexOf(oldPattern);
            int len = oldPattern.length();
            while (i >= 0) {
                tmpStr = tmpStr.substring(0, i) + newPattern +
                    tmpStr.substring(i + len);
                i = tmpStr.indexOf(oldPattern);
            }
            return tmpStr;
        }
        return srcStr;
    }

    // joins two path parts so that exactly one separator lies between them
    private static String combine(String str1, String str2, String sepStr) {
        // Three cases: both sides carry the separator, so one copy is dropped ("dir/" + "/f" gives
        // "dir/f"); neither does, so one is inserted ("dir" + "f" gives "dir/f"); exactly one
        // does, so they are simply joined.
        int sepStrLen = sepStr.length();
        boolean str1EndsWithSepStr = (str1.length() - sepStrLen == str1.lastIndexOf(sepStr));
        boolean str2StartsWithSepStr = (0 == str2.indexOf(sepStr));
        if (str1EndsWithSepStr == str2StartsWithSepStr) {
            if (str1EndsWithSepStr) {
                return str1 + str2.substring(sepStrLen);
            } else {
                return str1 + sepStr + str2;
            }
        }
        return str1 + str2;
    }

    /**
     * Resolves a relative file link to a platform path, keeping any "#bookmark" suffix. The
     * hyperlink base is tried first; if that fails, the directory of the book's name is used; null
     * comes back when neither can be used.
     */
    private static String getAbsolutePath(SheetImpl sheetImpl, String linkString) {
        String filePath = linkString;
        String bookMark = getBookMark(linkString);
        if (bookMark == null) {
            bookMark = "";
        } else {
            bookMark = "#" + bookMark;
            filePath = getFileName(linkString);
        }

        // Both slash styles are mapped to the platform separator so that combine and File see a
        // single separator form.
        filePath = replace(filePath, "\\", File.separator);
        filePath = replace(filePath, "/", File.separator);

        // try to use the preset hyperlinkbase value:
        String linkBase = sheetImpl.getBook().getHyperlinkBase();
        if (linkBase != null) {
            linkBase = replace(linkBase, "\\", File.separator);
            linkBase = replace(linkBase, "/", File.separator);

            File absFile;
            try {
                absFile = new File(combine(linkBase, filePath, File.separator));
                // A missing file is still accepted when the book has no name, because there is no
                // other location to try; with a named book the search falls through to the book's
                // directory.
                if (!absFile.exists() && sheetImpl.getBook().getName() != null) {
                    // not found there; try it relative to the sheet location below.
                } else {
                    return absFile.getAbsolutePath() + bookMark;
                }
            } catch (Exception ex) {
                Debug.printStackTrace(ex);
            }
        }

        // we will try to find the file relative to the sheet location.
        String baseLoc = sheetImpl.getBook().getName();
        if (baseLoc != null) {
            baseLoc = replace(baseLoc, "\\", File.separator);
            baseLoc = replace(baseLoc, "/", File.separator);
            File absFile;
            // The book's directory is its name up to the last separator; for "/docs/Main.xls" that
            // is "/docs". A name with no separator gives no base, so null is returned.
            int i = baseLoc.lastIndexOf(File.separator);
            if (i >= 0) {
                baseLoc = baseLoc.substring(0, i);
            } else {
                // no sheet loc to base on.
                return null;
            }
            try {
                // Unlike the hyperlink-base attempt, this result is not checked for existence.
                absFile = new File(combine(baseLoc, filePath, File.separator));
                return absFile.getAbsolutePath() + bookMark;
            } catch (Exception ex) {
                Debug.printStackTrace(ex);
                return null;
            }
        }
        return null; // did not find file, return null.
    }

    // tell whether the path resolves to an existing file relative to the hyperlink base or the sheet location.
    protected static boolean isRelativePath(SheetImpl sheetImpl, String linkString) {

        boolean nullIfAbs = false;

        try {
            String absLoc = getAbsolutePath(sheetImpl, linkString);
            if (absLoc == null) {
                // cannot find abs loc due to missing sheet location.
                return nullIfAbs;
            } else {
                // we have an absolute file loc to check.
                File absFile = new File(absLoc);
                if (!absFile.exists()) {
                    return nullIfAbs;
                }
            }
        } catch (Exception ex) {
            Debug.printStackTrace(ex);
            return nullIfAbs;
        }
        return true;
    }

    /**
     * URL counterpart of getAbsolutePath, but it always returns a string for a link it can parse.
     * The order is: hyperlink base (accepted unverified for an unnamed book, otherwise only if a
     * stream opens); then the directory of the book's name, unverified; finally the bare relative
     * path. Any bookmark is re-appended.
     */
    private static String getAbsoluteURL(SheetImpl sheetImpl, String linkString) {
        String bookMark = getBookMark(linkString);
        String filePath;

        if (bookMark == null) {
            bookMark = "";
        } else {
            bookMark = "#" + bookMark;
            linkString = getFileName(linkString);
        }

        // getFileName gives null for a link such as "#B2", so an empty path is used and the result
        // becomes the base plus "#B2".
        if (linkString == null) {
            linkString = "";
        }
        filePath = replace(linkString, "\\", "/");
        filePath = replace(filePath, File.separator, "/");

        // try to use the preset hyperlinkbase value:
        String linkBase = sheetImpl.getBook().getHyperlinkBase();
        if (linkBase != null) {
            linkBase = replace(linkBase, "\\", "/");
            linkBase = replace(linkBase, File.separator, "/");

            String absLoc = combine(linkBase, filePath, "/");

            // in the case the sheet does not have a storage location we will
            // make a best guess that the absLoc is correct without verifying the remote location.
            if (sheetImpl.getBook().getName() == null) {
                return absLoc + bookMark;
            }
            try {
                // A malformed base or an unreachable target throws; the exception is logged and
                // resolution falls through to the book location.
                URL url = new URL(absLoc);
                InputStream is = url.openStream();
                if (is != null) {
                    is.close();
                    return absLoc + bookMark;
                }
            } catch (Exception ex) {
                Debug.printStackTrace(ex);
                // any thing might throw exceptions here.
            }
        }

        String baseLoc = sheetImpl.getBook().getName();
        if (baseLoc != null) {
            baseLoc = replace(baseLoc, "\\", "/");
            baseLoc = replace(baseLoc, File.separator, "/");
            int i = baseLoc.lastIndexOf("/");
            if (i >= 0) {
                baseLoc = baseLoc.substring(0, i);
            } else {
                return filePath + bookMark;
            }
            return combine(baseLoc, filePath, "/") + bookMark;
        }
        return filePath + bookMark;
    }

    /**
     *
     * @return type of hyperlink or -1 for an unknown type
     */
    public int getQualifiedType() {
        int type = -1;
        switch (m_type) {
            case 0: // intradocument
                type = 0;
                break;
            case 2: // relative URL
                type = 1;
                break;
            case 1: // absolute URL
                type = 1;
                break;
            case 4: // relative file path
                type = 2;
                break;
            case 3: // absolute file path
                type = 2;
                break;
            case 5: // network file path
                type = 3;
                break;
            default:
                type = -1;
        }
        return type;
    }

    /**
     * Gets qualified hyperlink string for display
     *
     * @return Hyperlink String for display
     */
    public String getQualifiedLink() {
        String result;
        String newPath;

        switch (m_type) {

            case 0: // intradocument
                result = getBookName(m_link);
                if (result != null) {
                    if (isRelativePath(getSheet(), result)) {
                        newPath = getRangeLink(m_link);
                        return "[" + getAbsolutePath(this.getSheet(), result) + "]" + newPath;
                    }
                    // The book name did not resolve to a file, so only the separators of the whole
                    // link are normalised.
                    result = replace(m_link, "\\", File.separator);
                    result = replace(result, "/", File.separator);
                    return result;
                }
                break;
            case 1: // absolute URL
                newPath = replace(m_link, File.separator, "/");
                newPath = replace(newPath, "\\", "/");
                return newPath;

            case 2: // relative URL
                return getAbsoluteURL(this.getSheet(), m_link);

            case 3: // absolute file path
                newPath = replace(m_link, "\\", File.separator);
                newPath = replace(newPath, "/", File.separator);
                return newPath;

            case 4: // relative file path
                newPath = getAbsolutePath(this.getSheet(), m_link);
                // An unresolved relative path falls back to the stored link rather than null.
                return newPath == null ? m_link : newPath;

            default:
                break;
        }

        return m_link;
    }

    /**
     * With no stored tooltip the qualified link is shown; for types 0, 2 and 4 that may probe the
     * file system or open a URL.
     */
    public String getToolTipText() {
        return (m_toolTip == null) ? getQualifiedLink() : m_toolTip;
    }

    protected void setToolTip(String res) {
        m_toolTip = res;
    }

    public void setType(int type) {
        m_type = type;
    }

    public void setLinkString(String link) {
        m_link = link;
    }

    /**
     * Writes the link into the top-left cell of the bounds only if that cell has no text, so an
     * existing label is kept. Exceptions are swallowed, and logException runs only when assertions
     * are enabled.
     */
    private void updateSheet() {
        try {
            SheetImpl sheet = getSheet();
            if (sheet != null) {
                TAreaConst bounds = getBounds();
                String val = sheet.getText(bounds.getRow1(), bounds.getCol1());
                if (val == null || val.length() < 1) {
                    sheet.setText(bounds.getRow1(), bounds.getCol1(), m_link);
                }
            }
        } catch (Exception ex) {
            assert logException(ex);
        }
    }

    public String toString() {
        // IndirectValue lets the anonymous block below replace the string; since the block runs
        // inside an assert, the field dump is appended only when assertions are enabled.
        final IndirectValue<String> result = new IndirectValue<String>(super.toString());

        // DUMP CONTENT
        assert new com.obvivio.util.Debug.AssertBlock() {
            @Override
            protected void run() {
                result.set(result.get() + "\n HyperLink" +
                " Type:" + HyperlinkImpl.this.m_type +
                " Link:" + HyperlinkImpl.this.m_link +
                " ToolTip:" + HyperlinkImpl.this.m_toolTip );
            }
        }.result();

        return result.get();
    }

    /*
     * Adds the area straight to the region, without merging it with neighbouring anchors.
     * Also invoked from the inner classes.
     */
    private TArea addDirect(int row1, int col1, int row2, int col2) {
        // The returned area is an Anchor created by AnchorRegion, but it is not yet inserted on
        // the sheet; callers do that or leave it to the sheet.
        return m_region.add(row1, col1, row2, col2);
    }

    /**
     * Walks the sheet's hyperlink anchors through AnchorIterator, keeping those owned by this
     * hyperlink that intersect the box, and collects them into a new AnchorRegion without merging.
     * The iterator is released in finally, even if an anchor check throws.
     */
    private Region getAnchors(int row1, int col1, int row2, int col2) {
        Region region = new AnchorRegion();

        {
            AnchorIterator it = new AnchorIterator();
            try{
                while (it.hasNext()) {
                    Anchor anchor = it.next();
                    if (anchor.intersects(row1, col1, row2, col2)) {
                        region.addDirect(anchor);
                    }
                } //while (it.hasNext())
            } finally {
                it.release();
            } //try...finally
        }

        return region;
    }

    private void add(int row1, int col1, int row2, int col2, boolean modify) {
        Region tmpRegion = null;

        // The first area skips the search, since there is nothing to merge with.
        if (modify && 0 < getAreaCount()) {
            // collect the anchors touching the area or lying next to it
            tmpRegion = getAnchors(row1 == 0 ? row1 : row1 - 1,
                                   col1 == 0 ? col1 : col1 - 1,
                                   row2 == 1073741823 ? row2 : row2 + 1,
                                   col2 == 32767 ? col2 : col2 + 1);
        }

        if ( tmpRegion != null && tmpRegion.getAreaCount() != 0) {
            // The found anchors are removed with their sheet content, the new area is coalesced
            // with them in the temporary region, and every resulting area is re-added without
            // another neighbour search.
            remove(tmpRegion);
            tmpRegion.add(row1, col1, row2, col2, Region.Coalesce.YES);
            add(tmpRegion);
        } else {
            // No neighbours: one new anchor is created and inserted on the sheet directly.
            Anchor anchor = (Anchor) addDirect(row1, col1, row2, col2);
            //add to sheet
            anchor.insertAnchor(m_sheet, true);
        }
    }

    /*
     * Adds the area, merging it with the adjacent anchors of this hyperlink.
     */
    protected void add(int row1, int col1, int row2, int col2) {
        add(row1, col1, row2, col2, true);
    }

    private void add(TAreaConst area) {
        add(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
    }

    /*
     * Removes the area without deleting the anchor contents from the sheet.
     */
    public void remove(TAreaConst area) {
        remove(area, false);
    }

    /**
     * Adds with modify false, so each area is placed as is; this is the re-add step of add and
     * remove and must not trigger another merge.
     */
    private void add(Region region) {
        for (TArea area : region.getAreas()) {
            add(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), false);
        }
    }

    /**
     * An exact match is removed whole, and its sheet anchor is deleted with content only when
     * removeContent is set and it is on the sheet; AnchorRegion.removeArea still deletes it
     * without content otherwise. For a partial overlap, every intersecting anchor is removed with
     * content, the area is subtracted from the collected copy, and the leftover pieces are
     * re-added without merging.
     */
    private void remove(TAreaConst area, boolean removeContent) {
        Anchor removalAnchor = getEqualAnchor(area);
        if (removalAnchor != null) {
            if (removalAnchor.isOnSheet() && removeContent) {
                removalAnchor.deleteAnchor(this.getSheet(), removeContent);
            }
            m_region.removeArea(removalAnchor);
        } else {
            Region tmpRegion = getAnchors(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
            remove(tmpRegion);
            tmpRegion.subtract(area);
            add(tmpRegion);
        }
    }

    /**
     * Each area is removed with its sheet content, which add and remove rely on before re-adding
     * merged or trimmed areas.
     */
    private void remove(Region region) {
        for (TAreaConst area : region.getAreas()) {
            remove(area, true);
        }
    }

    public int getType() {
        return m_type;
    }

    /*
     * Return the hyperlink target as stored, unqualified.
     */
    public String getLinkString() {
        return m_link;
    }

    public String getToolTipString() {
        return m_toolTip;
    }

    /**
     * Formats the overall bounds, not each area, as range text for the API wrapper.
     */
    private String getRange() {
        CharBuffer result = new CharBuffer();
        result.clear();

        final TAreaConst bounds = getBounds();
        Helpers.formatArea(this.getSheet(),
                bounds.getRow1(),
                bounds.getCol1(),
                bounds.getRow2(),
                bounds.getCol2(),
                true, true, true, true, false, result);
        return result.toString();
    }

    /**
     * Linear scan returning the first anchor whose range equals the area exactly, or null.
     */
    private Anchor getEqualAnchor(TAreaConst area) {
        int count = getAreaCount();

        for (int i = 0; i < count; ++i) {
            Anchor anchor = (Anchor) getArea(i);
            if (anchor.getRangeDirect().equals(area)) {
                return anchor;
            }
        }
        return null;
    }

    /**
     * Like getEqualAnchor, but accepts the first anchor whose range contains the area.
     */
    private Anchor getContainingAnchor(TAreaConst area) {
        int count = getAreaCount();
        for (int i = 0; i < count; ++i) {
            Anchor anchor = (Anchor) getArea(i);
            if (anchor.getRangeDirect().contains(area)) {
                return anchor;
            }
        }
        return null;
    }


    /*
     * Creates a new anchor on this hyperlink's sheet
     * @return new Anchor
     */
    private Anchor createAnchor() {
        return new Anchor(getSheet());
    }

    /**
     * Builds a new read-only wrapper on each call rather than caching one.
     */
    public RWHyperlink getRWHyperlink(RWBase parent) {
        return RWHyperlinkImpl.newInstance(this, parent);
    }

    /**
     * Region whose areas are this hyperlink's anchors; removing an area also takes the anchor off
     * the sheet, keeping region and sheet consistent during coalesce and subtract.
     */
    private class AnchorRegion
        extends Region {

        protected TArea createNewArea() {
            return createAnchor();
        }

        /*
         * Overridden, because anchors have to be removed from the sheet
         * when coalesced/subtracted.
         */
        protected void removeArea(TArea area) {
            super.removeArea(area);
            Anchor anchor = (Anchor) area;
            if (anchor.isOnSheet()) {
                anchor.deleteAnchor(getSheet(), false);
            }
        }
    }

    /**
     * The sheet-side object for one area of the hyperlink; the sheet calls it when cells are
     * copied, cleared, split or rejoined, and it keeps the owning hyperlink's region in step.
     */
    public class Anchor
        extends AreaAnchor {

        private Anchor(SheetImpl sheetImpl) {
            // Starts as an empty zero area of kind eHyperlink, the kind AnchorIterator asks the
            // sheet's anchor tree for.
            super(sheetImpl, 0, 0, 0, 0, eHyperlink, 272);
        } // Anchor constructor

        private HyperlinkImpl getHyperlink() {
            return HyperlinkImpl.this;
        }

        /**
         * Works only when the target sheet is this hyperlink's own sheet: the whole hyperlink is
         * copied, registered with the sheet, and its single anchor returned. Any other sheet gives
         * null, with a stack dump when assertions are enabled.
         */
        protected Const _clone(CopyInfo cop) {
            SheetImpl newSheet = null;
            if (((com.f1j.ss.CopyInfo) cop).isUndo() || ((com.f1j.ss.CopyInfo) cop).isCopyBetweenSheets()) {
                newSheet = ((com.f1j.ss.CopyInfo) cop).getDstSheet();
            } else {
                newSheet = getHyperlink().getSheet();
            }
            assert newSheet == getHyperlink().getSheet();
            if (newSheet == getHyperlink().getSheet()) {
                HyperlinkImpl newHyperlink = new HyperlinkImpl(newSheet);
                newHyperlink.copy(getHyperlink(), cop);
                newSheet.addHyperlink(newHyperlink);
                return newHyperlink.getAnchor();
            } else {
                assert dumpStack();
            }
            return null;
        } // _clone

        /**
         * Non-Reference Semantic Clone: Clones only the information that is needed for the receiving spreadsheet to store and operate on an anchor independently of
         * this anchor. Flags and additional info is transferred with cloned data on storage.
         */
        public com.f1j.ss.Anchor cloneAtOffset(CopyInfo cop, int dr, int dc) {
            SheetImpl newSheet = null;
            if (((com.f1j.ss.CopyInfo) cop).isUndo() || ((com.f1j.ss.CopyInfo) cop).isCopyBetweenSheets()) {
                newSheet = ((com.f1j.ss.CopyInfo) cop).getDstSheet();
            } else {
                newSheet = getHyperlink().getSheet();
            }
            if (newSheet == getHyperlink().getSheet()) {
                HyperlinkImpl newHyperlink = new HyperlinkImpl(newSheet);
                newHyperlink.copy(getHyperlink(), cop);
                newHyperlink.getAnchor().offset(dr, dc); //in case of undo we need to offset.
                newSheet.addHyperlink(newHyperlink);
                return newHyperlink.getAnchor();
            } else {
                //The sheets differ, so a new hyperlink is added to the destination sheet.
                HyperlinkImpl.this.m_tmpArea.copy(getRangeDirect());
                HyperlinkImpl.this.m_tmpArea.add(dr, dc); //Only the range is needed.
                try {
                    Anchor tmpAnchor = newSheet.addHyperlink(
                        HyperlinkImpl.this.m_tmpArea.getRow1(), HyperlinkImpl.this.m_tmpArea.getCol1(),
                        HyperlinkImpl.this.m_tmpArea.getRow2(), HyperlinkImpl.this.m_tmpArea.getCol2(),
                        HyperlinkImpl.this.m_link, HyperlinkImpl.this.m_type, HyperlinkImpl.this.m_toolTip).getAnchor();
                    tmpAnchor.deleteAnchor(newSheet, true);
                    return tmpAnchor;
                }
                catch (F1Exception ex) {
                    assert logException(ex);
                    return null;
                }
            }
        }

        /**
         * Non-Reference Semantic Clone: Clones only the information that is needed for the receiving spreadsheet (i.e. the destination sheet) to store and operate on an
         * anchor independently of this anchor. Flags and additional info is transferred with cloned data on storage.
         */
        public com.f1j.ss.Anchor getClonedAnchor(CopyInfo cop) {
            // The following is only legal for Undo.Redo calls or copies between Sheets
            assert ((((com.f1j.ss.CopyInfo) cop).isCopyBetweenSheets() || ((com.f1j.ss.CopyInfo) cop).isUndo()));
            TArea clonedRange = getRangeDirect();
            HyperlinkList hyperlinks = ((com.f1j.ss.CopyInfo) cop).getDstSheet().getHyperlinks(clonedRange);
            assert hyperlinks.getHyperlinkCount() == 1;
            HyperlinkImpl clonedHyperlink = hyperlinks.getHyperlink(0);
            assert clonedHyperlink.getAreaCount() == 1;
            return (Anchor) clonedHyperlink.getArea(0);
        }

        /**
         * Copies with the cells only when the base rule agrees and option bit value 4 is set.
         */
        public boolean copiesWithCells(short options) {
            return super.copiesWithCells(options) && (options & 4) != 0;
        } // copiesWithCells

        /**
         * Dies with the cells only when the base rule agrees and clear-type bit value 1 is set.
         */
        public boolean diesWithCells(short clearType) {
            return super.diesWithCells(clearType) && (clearType & 1) != 0;
        }

        /**
         * Drops this anchor from the region if it is still there, then unregisters the owning
         * hyperlink from the sheet.
         */
        protected void onDie() {
            if (HyperlinkImpl.this.m_region.hasArea(this)) {
                HyperlinkImpl.this.m_region.removeArea(this);
            }
            getHyperlink().getSheet().removeHyperlink(getHyperlink());
        } // onDie

        /**
         * Splits this range around the given rectangle with TArea.fragment, subtracts the old
         * range from the region, and adds each piece back directly without merging. The returned
         * array holds the new Anchor objects, not the raw fragments.
         */
        protected TArea.Array onFragment(int row1, int col1, int row2, int col2) {
            final TArea range = getRangeDirect();
            TArea.Array resultArray = range.fragment(row1, col1, row2, col2);

            //Update HyperlinkRegion:
            final Anchor thisAnchor = this;

            HyperlinkImpl.this.m_region.subtract(thisAnchor.getRangeDirect());

            //Add the fragments to the region and collect the resulting areas
            final HyperlinkImpl hyperlink = getHyperlink();
            int areaCount = resultArray.getSize();
            TArea.Array newAreas = new TArea.Array();
            for (int j = 0; j < areaCount; ++j) {
                final TArea newArea = resultArray.get(j);
                final TArea addReturn = hyperlink.addDirect(newArea.getRow1(),
                                                            newArea.getCol1(),
                                                            newArea.getRow2(),
                                                            newArea.getCol2());
                assert addReturn != null;
                newAreas.add(addReturn);
            }

            return newAreas;
        } // onFragment

        protected com.f1j.ss.Anchor onUnfragment() {
            // The range is saved before coalescing, since coalesce may remove this anchor from the
            // region.
            HyperlinkImpl.this.m_tmpArea.copy(getRangeDirect());
            HyperlinkImpl.this.m_region.coalesce();

            // More than one area after coalescing means the pieces did not rejoin into one, so no
            // single anchor is returned.
            if (1 < HyperlinkImpl.this.getAreaCount()) {
                return null;
            }

            Anchor anchor = HyperlinkImpl.this.getContainingAnchor(HyperlinkImpl.this.m_tmpArea);
            assert anchor != null;
            return anchor;
        } // onUnfragment

    }

    /**
     * Look-ahead iterator: m_next always holds the next anchor of this hyperlink, or null at the
     * end. The underlying tree iterator must be released by the caller.
     */
    private class AnchorIterator {
        private final RTree.Iterator m_iterator;
        private Anchor m_next;

        private AnchorIterator() {
            //Get Area via SheetImpl.m_anchors
            m_iterator = m_sheet.m_anchors.getIterator(Anchor.eHyperlink);
            m_next = getNext();
        }

        private Anchor getNext() {
            while (m_iterator.next()) {
                final Anchor anchor = (Anchor) m_iterator.get();
                // The tree holds every hyperlink anchor on the sheet, so those owned by other
                // hyperlinks are skipped by identity.
                if (anchor.getHyperlink() == HyperlinkImpl.this) {
                    return anchor;
                }
            }
            return null;
        }

        private boolean hasNext() {
            return m_next != null;
        }

        private Anchor next() {
            Anchor retVal = m_next;
            m_next = getNext();
            return retVal;
        }

        private void release() {
            m_iterator.release();
        }
    }

    /**
     * Maps type names to the codes used in m_type; lookups ignore case, and an unknown name yields
     * -1. One shared instance is built at class initialisation.
     */
    public static final class HyperlinkTypeMap
        extends String2IntMap {
        private HyperlinkTypeMap() {
            put("absoluteurl", 1);
            put("relativeurl", 2);
            put("absolutefilepath", 3);
            put("relativefilepath", 4);
            put("networkfilepath", 5);
            put("intradocument", 0);
        }

        public int invalidValue() {
            return -1;
        }

        public boolean isCaseSensitive() {
            return false;
        }

        public static HyperlinkTypeMap getInstance() {
            return s_theOne;
        }

        private final static HyperlinkTypeMap s_theOne = new HyperlinkTypeMap();
    }

    /**
     * Array typed to HyperlinkImpl; newInstance returns an empty array of the same kind.
     */
    public static class Array
        extends com.f1j.util.Array {

        public Array() {
            super(HyperlinkImpl.class);
        }

        public Mutable newInstance(CopyInfo cinfo) {
            return new Array();
        }
    }

    /*
     * - Bridge classes ---------------------------
     * HyperlinkImpl.API is a link to the external
     * Hyperlink - API.
     */
    private transient API m_api;

    /**
     * Created lazily and cached; the field is transient, so it is not serialised and is rebuilt on
     * demand.
     */
    public Hyperlink getAPI() {
        if (m_api == null) {
            m_api = new API();
        }
        return m_api;
    }

    /**
     * Works only on objects from getAPI; any other Hyperlink implementation fails the cast.
     */
    public static HyperlinkImpl fromAPI(Hyperlink api) {
        return ((API) api).getHyperlinkImpl();
    }

    /**
     * Each getter takes the sheet lock, reads, and releases it in finally, so the lock is freed
     * even when the read throws.
     */
    private class API implements Hyperlink {

        public final void getLock(){
            HyperlinkImpl.this.getSheet().getLock();
        }

        public final void releaseLock(){
            HyperlinkImpl.this.getSheet().releaseLock();
        }

        private final HyperlinkImpl getHyperlinkImpl() {
            return HyperlinkImpl.this;
        }


        public int getType() {
            getLock();
            try{
                return getHyperlinkImpl().getType();
            } finally {
                releaseLock();
            }
        }

        public String getLinkString() {
            getLock();
            try{
                return getHyperlinkImpl().getLinkString();
            } finally {
                releaseLock();
            }
        }

        public String getToolTipString() {
            getLock();
            try{
                return getHyperlinkImpl().getToolTipString();
            } finally {
                releaseLock();
            }
        }

        public String getRange() {
            getLock();
            try {
                return getHyperlinkImpl().getRange();
            } finally {
                releaseLock();
            }
        }
    }

    /**
     * Read-only view used when reading or writing a book; it delegates straight to the hyperlink
     * and takes no sheet lock.
     */
    private static final class RWHyperlinkImpl
        extends RWBase
        implements RWHyperlink {

        private HyperlinkImpl m_hyperlink;

        static RWHyperlinkImpl newInstance(HyperlinkImpl hyperlink, RWBase parent) {
            return new RWHyperlinkImpl(hyperlink, parent);
        }

        private RWHyperlinkImpl(HyperlinkImpl hyperlink, RWBase parent) {
            super(parent);
            init(hyperlink);
        }

        private RWHyperlinkImpl init(HyperlinkImpl hyperlink) {
            m_hyperlink = hyperlink;
            return this;
        }

        public TAreaConst getBounds() {
            return m_hyperlink.getBounds();
        }

        public int getType() {
            return m_hyperlink.getType();
        }

        public String getLinkString() {
            return m_hyperlink.getLinkString();
        }

        public String getToolTipString() {
            return m_hyperlink.getToolTipString();
        }


    } //RWHyperlinkImpl


} //HyperlinkImpl
