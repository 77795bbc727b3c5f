/*
 * Converts a pivot cache definition between SpreadsheetML XML and an RWPivotCache, in both
 * directions. On read, the root attributes are collected and checked first. Child elements then go
 * to readCacheSource, readCacheFields (which passes each field's sharedItems and fieldGroup on,
 * both ending in readItems) and readCalculatedItems. After that the records part named by r:id is
 * handed to RecordsRW, and onReadFinished is called. Writing emits the same structure in the same
 * order and registers the records part as a related write. Caches are registered by index through
 * add and looked up with getCache, and a single PivotAreaRW serves every calculated item's pivot
 * area.
 */
package com.f1j.ooxml.office.sml.pivot;

import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.ooxml.office.sml.AbstractSmlRW;
import com.f1j.ooxml.office.sml.Constants;
import com.f1j.ooxml.office.sml.ReaderDecorator;
import com.f1j.ooxml.office.sml.SheetRW;
import com.f1j.ooxml.office.sml.WorkbookRW;
import com.f1j.ooxml.office.sml.WriterDecorator;
import com.f1j.ss.InvalidArgumentException;
import com.f1j.ss.TArea;
import com.f1j.ss.pivot.RWCacheField;
import com.f1j.ss.pivot.RWCacheItem;
import com.f1j.ss.pivot.RWCalculatedItem;
import com.f1j.ss.pivot.RWPivotArea;
import com.f1j.ss.pivot.RWPivotCache;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidFileException;
import com.f1j.util.enums.EnumAdapter;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.XMLException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class PivotCacheRW extends AbstractSmlRW<RWPivotCache, RWPivotCache, PivotCacheRW.Element, PivotCacheRW.Attribute> {

    /**
     * Handed to the base class so the element and attribute enums resolve against the
     * SpreadsheetML main namespace, with the r prefix bound to the relationships namespace.
     */
    public static final NamespaceMap s_namespaceMap =
        new NamespaceMap("http://schemas.openxmlformats.org/spreadsheetml/2006/main").add("r",
                                                                        "http://schemas.openxmlformats.org/officeDocument/2006/relationships");

    /**
     * Each sharedItems flag default is used twice: readSharedItems applies it before parsing
     * attributes, and writeSharedItems passes it as the default argument of writeAttribute.
     * Changing one constant therefore changes both sides at once.
     */
    private static final boolean CONTAINSSEMIMIXEDTYPES_DEFAULT = true;
    private static final boolean CONTAINSNONDATE_DEFAULT = true;
    private static final boolean CONTAINSDATE_DEFAULT = false;
    private static final boolean CONTAINSSTRING_DEFAULT = true;
    private static final boolean CONTAINSBLANK_DEFAULT = false;
    private static final boolean CONTAINSMIXEDTYPES_DEFAULT = false;
    private static final boolean CONTAINSNUMBER_DEFAULT = false;
    private static final boolean CONTAINSINTEGER_DEFAULT = false;
    /**
     * The rangePr defaults follow the same pairing: readRangeGroupingProperties applies them
     * first, and the writer compares against them.
     */
    private static final boolean AUTO_START_DEFAULT = true;
    private static final boolean AUTO_END_DEFAULT = true;
    private static final double GROUP_INTERVAL_DEFAULT = 1;

    /**
     * Used only to turn a cacheField numFmtId into the field's value format while reading.
     */
    private final WorkbookRW m_workbookRW;

    /**
     * Registered caches keyed by their index. With assertions disabled, add silently replaces an
     * existing entry and removeCache on an absent index does nothing.
     */
    private final Map<Integer, RWPivotCache> m_caches = new HashMap<>();
    /**
     * One instance is shared by readCalculatedItems and the calculated-item writer, each call
     * getting a sub-context.
     */
    private final PivotAreaRW m_pivotAreaRW = new PivotAreaRW();

    public PivotCacheRW(WorkbookRW workbookRW) {
        super(s_namespaceMap, Element.class, Attribute.class, Constants.CONTENT_SML_PIVOT_CACHE_DEFINITION_XML);
        m_workbookRW = workbookRW;
    }

    WorkbookRW getWorkbookRW() {
        return m_workbookRW;
    }

    public void add(int index, RWPivotCache cache) {
        assert !m_caches.containsKey(index);
        m_caches.put(index, cache);
    }

    public void removeCache(int oldIndex) {
        assert m_caches.containsKey(oldIndex);
        m_caches.remove(oldIndex);
    }

    /**
     * Returns null for an id that was never added or has been removed.
     */
    RWPivotCache getCache(int cacheId) {
        return m_caches.get(cacheId);
    }

    /**
     * Fills the caller's cache from a pivotCacheDefinition element and returns it. It returns null
     * when the source is not a worksheet, leaving the cache with its root attributes set but
     * without the later children, records or onReadFinished.
     */
    @Override
    protected RWPivotCache read(RWPivotCache cache, ReaderDecorator<PivotCacheRW.Element, PivotCacheRW.Attribute> decoratedReader, ReaderContext context) throws Throwable {

        final RecordsRW recordsRW = new RecordsRW();

        // Locals hold the attribute values until all are parsed. The null, NaN and -1 starting
        // values mark the three required attributes as not yet seen; the others keep defaults
        // (true for saveData and enableRefresh, 0 for the versions).
        String relatedId = null;
        boolean saveData = true;
        boolean enableRefresh = true;
        String refreshedBy = null;
        double refreshedDate = Double.NaN;
        int createdVersion = 0;
        int refreshedVersion = 0;
        int minRefreshableVersion = 0;
        int recordCount = -1;
        assert cache != null;
        for (Attribute attr : decoratedReader.attributes()) {
            switch (attr) {
                case r_id:
                    relatedId = decoratedReader.getText();
                    break;
                case saveData:
                    saveData = decoratedReader.getBoolean();
                    break;
                case enableRefresh:
                    enableRefresh = decoratedReader.getBoolean();
                    break;
                case refreshedBy:
                    refreshedBy = decoratedReader.getText();
                    break;
                case refreshedDate:
                    refreshedDate = decoratedReader.getDouble();
                    break;
                case createdVersion:
                    createdVersion = decoratedReader.getInt();
                    break;
                case refreshedVersion:
                    refreshedVersion = decoratedReader.getInt();
                    break;
                case minRefreshableVersion:
                    minRefreshableVersion = decoratedReader.getInt();
                    break;
                case recordCount:
                    recordCount = decoratedReader.getInt();
                    break;

            }
        } //for(attr)
        // A missing refreshedBy, refreshedDate or recordCount rejects the file. A recordCount of 0
        // is accepted.
        if (refreshedBy == null || Double.isNaN(refreshedDate) || recordCount < 0) { throw new InvalidFileException(); }
        cache.setSaveData(saveData);
        cache.setEnableRefresh(enableRefresh);
        cache.setRefreshedBy(refreshedBy);
        cache.setRefreshedDate(refreshedDate);
        cache.setCreatedVersion(createdVersion);
        cache.setRefreshedVersion(refreshedVersion);
        cache.setMinRefreshableVersion(minRefreshableVersion);
        cache.setRecordCount(recordCount);
        // Only a cacheSource child can clear this flag, and it is checked after every child, so
        // reading stops at the first non-worksheet source.
        boolean success = true;
        for (Element e : decoratedReader.childElements()) {
            switch (e) {
                case cacheSource:
                    success = readCacheSource(cache, decoratedReader);
                    break;
                case cacheFields:
                    readCacheFields(cache, decoratedReader, context);
                    break;
                case calculatedItems:
                    readCalculatedItems(cache, decoratedReader, context);
                    break;
            }
            if (!success) { return null; }
        } //for(children)
        // Read after all children, so the records reader sees a cache whose fields and items are
        // in place. Without r:id no records are loaded.
        if (relatedId != null) { recordsRW.read(cache, context.getRelatedContext(relatedId)); }
        cache.onReadFinished();
        return cache;
    }

    /**
     * Returns false as soon as the type attribute names anything but worksheet, before any child
     * is looked at. It throws when type is missing, when worksheetSource lacks ref or sheet, or
     * when setSheetSource rejects them. For example, type="worksheet" with ref="A1:C10" and
     * sheet="Data" leads to setSheetSource("Data", area).
     */
    private boolean readCacheSource(final RWPivotCache cache,
                                    ReaderDecorator<PivotCacheRW.Element, PivotCacheRW.Attribute> decoratedReader) throws InvalidFileException, XMLException, IOException {
        assert cache != null;
        EnumAdapter sourceType = null;
        TArea dataArea = null;
        String dataSheet = null;
        for (Attribute attr : decoratedReader.attributes(Attribute.type)) {
            sourceType = decoratedReader.getEnumAdapter(Types.ST_SourceType.class);
            if (sourceType.getEnumValue() != Types.ST_SourceType.worksheet) { return false; }
        }
        if (sourceType == null) { throw new InvalidFileException(); }
        // Only worksheetSource children are examined. If several appear, the last ref and sheet
        // seen win.
        for (Element e : decoratedReader.childElements()) {
            switch (e) {
                case worksheetSource:
                    for (Attribute attr : decoratedReader.attributes()) {
                        switch (attr) {
                            case ref:
                                dataArea = decoratedReader.getArea(new TArea());
                                break;
                            case sheet:
                                dataSheet = decoratedReader.getText();
                                break;
                        }
                    } //for(attr)
                    break;
            }
        } //for(children)
        if (dataArea == null || dataSheet == null) { throw new InvalidFileException(); }
        try {
            cache.setSheetSource(dataSheet, dataArea);
        } catch (F1Exception e) {
            // The F1Exception is not passed on as a cause here, unlike the other wrapped failures
            // in this class.
            throw new InvalidFileException();
        }
        return true;
    }

    /**
     * Reads every cacheField, requiring a non-negative count on cacheFields and a name and
     * numFmtId on each field. It also works out how many leading fields are base fields: the count
     * grows with each field until the first field that carries a databaseField attribute, and then
     * it is frozen. The count attribute is checked against the fields actually read only by
     * assertion.
     */
    private void readCacheFields(final RWPivotCache cache,
                                 ReaderDecorator<PivotCacheRW.Element, PivotCacheRW.Attribute> decoratedReader,
                                 ReaderContext context) throws InvalidFileException, XMLException, IOException {
        assert cache != null;
        int count = -1;
        // carried over between fields until a field states it
        boolean isDatabaseField = true;
        for (Attribute attr : decoratedReader.attributes(Attribute.count)) {
            count = decoratedReader.getInt();
        }
        if (count < 0) { throw new InvalidFileException(); }
        // -1 means the number of base fields is not fixed yet.
        int nBaseFields = -1;
        int nFields = 0;
        RWCacheField field = null;
        for (Element e : decoratedReader.childElements(Element.cacheField)) {
            String name = null;
            int numFmtId = -1;
            String formula = null;
            for (Attribute attr : decoratedReader.attributes()) {
                switch (attr) {
                    case name:
                        name = decoratedReader.getText();
                        break;
                    case numFmtId:
                        numFmtId = decoratedReader.getInt();
                        break;
                    case databaseField:
                        isDatabaseField = decoratedReader.getBoolean();
                        // Worked example: fields A, B and C have no databaseField, so
                        // setNumBaseFields is called with 1, 2 and 3. Field D carries
                        // databaseField="0", which fixes nBaseFields at 3. If the very first field
                        // carries the attribute, even with value 1, the count is fixed at 0.
                        if (nBaseFields < 0) {
                            nBaseFields = nFields;
                            cache.setNumBaseFields(nBaseFields);
                        }
                        break;
                    case formula:
                        formula = decoratedReader.getText();
                        break;
                }
            }//for(attr)
            // numFmtId must be present and non-negative, because its -1 default fails the check.
            if (name == null || numFmtId < 0) { throw new InvalidFileException(); }
            if (nBaseFields < 0) {
                ++nFields;
                cache.setNumBaseFields(nFields);
            }

            // A formula attribute alone makes the field calculated. An unparsable formula becomes
            // an InvalidFileException that keeps the cause.
            field = cache.makeField(name, formula != null);
            if (field.isCalculatedField()) {
                try {
                    field.setFormula(formula);
                } catch (InvalidArgumentException e1) {
                    throw new InvalidFileException(e1);
                }
            }

            field.setValueFormat(getWorkbookRW().getValueFormat(numFmtId));

            for (Element child : decoratedReader.childElements()) {
                switch (child) {
                    case sharedItems:
                        readSharedItems(field, decoratedReader, context);
                        break;
                    case fieldGroup:
                        // The flag passed on is the last databaseField value seen on this field or
                        // on any earlier one, because it is not reset per field.
                        readFieldGroup(cache, field, isDatabaseField, decoratedReader, context);
                        break;
                }
            } //for(children)
        } //for(e)
        assert count == cache.getFieldCount();
    }

    /**
     * Resets all eight contains flags to their defaults first, so any flag absent from the element
     * ends up at its default rather than at a value the field already held. The count attribute
     * defaults to 0 and is compared with the items read only by assertion.
     */
    private void readSharedItems(final RWCacheField field,
                                 ReaderDecorator<PivotCacheRW.Element, PivotCacheRW.Attribute> decoratedReader,
                                 ReaderContext context) throws InvalidFileException, XMLException, IOException {
        field.setContainsSemiMixedTypes(CONTAINSSEMIMIXEDTYPES_DEFAULT);
        field.setContainsNonDate(CONTAINSNONDATE_DEFAULT);
        field.setContainsDate(CONTAINSDATE_DEFAULT);
        field.setContainsString(CONTAINSSTRING_DEFAULT);
        field.setContainsBlank(CONTAINSBLANK_DEFAULT);
        field.setContainsMixedTypes(CONTAINSMIXEDTYPES_DEFAULT);
        field.setContainsNumber(CONTAINSNUMBER_DEFAULT);
        field.setContainsInteger(CONTAINSINTEGER_DEFAULT);
        //defaults done
        int count = 0;
        for (Attribute attribute : decoratedReader.attributes()) {
            switch (attribute) {
                case containsSemiMixedTypes:
                    field.setContainsSemiMixedTypes(decoratedReader.getBoolean());
                    break;
                case containsNonDate:
                    field.setContainsNonDate(decoratedReader.getBoolean());
                    break;
                case containsDate:
                    field.setContainsDate(decoratedReader.getBoolean());
                    break;
                case containsString:
                    field.setContainsString(decoratedReader.getBoolean());
                    break;
                case containsBlank:
                    field.setContainsBlank(decoratedReader.getBoolean());
                    break;
                case containsMixedTypes:
                    field.setContainsMixedTypes(decoratedReader.getBoolean());
                    break;
                case containsNumber:
                    field.setContainsNumber(decoratedReader.getBoolean());
                    break;
                case containsInteger:
                    field.setContainsInteger(decoratedReader.getBoolean());
                    break;
                // The date bounds are parsed and dropped. writeSharedItems never emits them, so
                // they do not survive a load and save.
                case minDate:
                    decoratedReader.getDate();
                    break;
                case maxDate:
                    decoratedReader.getDate();
                    break;
                case minValue:
                    field.setMinValue(decoratedReader.getDouble());
                    break;
                case maxValue:
                    field.setMaxValue(decoratedReader.getDouble());
                    break;
                case count:
                    count = decoratedReader.getInt();
                    break;
            }
        } //for(attr)
        readItems(field, decoratedReader, context);
        assert field.getItemCount() == count;
    }

    /**
     * Serves both sharedItems and groupItems. The child element name picks the item kind: n
     * number, s string (or calculated when f is true), d date, b boolean, m blank, e error. Every
     * kind except b and m must carry v. The u attribute marks an item unused.
     */
    private void readItems(RWCacheField field, ReaderDecorator<PivotCacheRW.Element, PivotCacheRW.Attribute> decoratedReader, ReaderContext context) throws InvalidFileException, XMLException, IOException {
        for (Element item : decoratedReader.childElements()) {
            RWCacheItem i = null;
            boolean isUnused = false;
            switch (item) {
                case n:
                    double value = Double.NaN;
                    for (Attribute attribute : decoratedReader.attributes()) {
                        switch (attribute) {
                            case v:
                                value = decoratedReader.getDouble();
                                break;
                            case u:
                                isUnused = decoratedReader.getBoolean();
                                break;
                        }
                    } //for(attr)
                    // NaN doubles as "v not seen", so an n element without v is rejected.
                    if (Double.isNaN(value)) { throw new InvalidFileException(); }
                    i = field.makeNumber(value);
                    break;
                case s:
                    String v = null;
                    boolean isCalculated = false;
                    for (Attribute attribute : decoratedReader.attributes()) {
                        switch (attribute) {
                            case v:
                                v = decoratedReader.getText();
                                break;
                            case u:
                                isUnused = decoratedReader.getBoolean();
                                break;
                            case f:
                                isCalculated = decoratedReader.getBoolean();
                                break;
                        }
                    } //for(attr)
                    if (v == null) { throw new InvalidFileException(); }
                    // f="1" on an s item creates a calculated item, the counterpart of the f
                    // attribute the item writer emits.
                    if (isCalculated) {
                        i = field.makeCalculated(v);
                    } else {
                        i = field.makeString(v);
                    }
                    break;
                case d:
                    Calendar date = null;
                    for (Attribute attribute : decoratedReader.attributes()) {
                        switch (attribute) {
                            case v:
                                date = decoratedReader.getDate();
                                break;
                            case u:
                                isUnused = decoratedReader.getBoolean();
                                break;
                        }
                    } //for(attr)
                    if (date == null) { throw new InvalidFileException(); }
                    i = field.makeDate(date);
                    break;
                case b:
                    // A b element without v yields a false item rather than an error.
                    boolean bv = false;
                    for (Attribute attribute : decoratedReader.attributes()) {
                        switch (attribute) {
                            case v:
                                bv = decoratedReader.getBoolean();
                                break;
                            case u:
                                isUnused = decoratedReader.getBoolean();
                                break;
                        }
                    } //for(attr)
                    i = field.makeBoolean(bv);
                    break;
                case m:
                    // The attributes of m are not read, u included, so a blank item is always left
                    // marked as used.
                    i = field.makeBlank();
                    break;
                case e:
                    String errString = null;
                    for (Attribute attribute : decoratedReader.attributes()) {
                        switch (attribute) {
                            case v:
                                errString = decoratedReader.getText();
                                break;
                            case u:
                                isUnused = decoratedReader.getBoolean();
                                break;
                        }
                    } //for(attr)
                    if (errString == null) { throw new InvalidFileException(); }
                    // The error text is mapped through the ErrorValue enum adapter to its
                    // published ordinal, which is what the field stores.
                    i = field.makeError(context.getEnumAdapter(SheetRW.ErrorValue.class, errString).getPublishedOrdinal());
                    break;
            } //switch(item)
            // An unrecognised child element produces no item and is skipped.
            if (i != null) { i.setIsUnused(isUnused); }
        } //for(item)
        // Runs once, after every item has been added, so the indexes and the checks see the
        // complete list.
        field.resetIndexes();
        field.checkItems();
    }

    /**
     * Makes the field a group. A missing base (-1) or a base equal to the field's own index means
     * the field is its own base. The base field's contains flags, set earlier by readSharedItems,
     * decide the grouping kind: if neither dates nor numbers are present it is a text (discrete)
     * group, otherwise a range group. The group flags are set before makeGroup is called.
     */
    private void readFieldGroup(final RWPivotCache cache,
                                final RWCacheField field,
                                boolean isDatabaseField,
                                ReaderDecorator<PivotCacheRW.Element, PivotCacheRW.Attribute> decoratedReader,
                                ReaderContext context) throws InvalidFileException, XMLException, IOException {
        assert field != null;
        int par = -1;
        int base = -1;
        for (Attribute attribute : decoratedReader.attributes()) {
            switch (attribute) {
                case par:
                    par = decoratedReader.getInt();
                    break;
                case base:
                    base = decoratedReader.getInt();
                    break;
            }
        } //for(attr)
        boolean isBase = base < 0 || base == field.getIndex();
        assert isBase == isDatabaseField;
        RWCacheField baseField = isBase ? field : cache.getField(base);
        // Example: a base field with containsNumber="1" gives a range group; one with only the
        // default flags (date and number both false) gives a text group.
        boolean isTextGroup = !baseField.containsDate() && !baseField.containsNumber();
        field.setIsTextGroup(isTextGroup);
        // Any non-negative par marks a related group field; -1 means there is none.
        boolean hasRelatedGroupField = par >= 0;
        field.setHasRelatedGroupField(hasRelatedGroupField);
        field.makeGroup(par, base);
        for (Element e : decoratedReader.childElements()) {
            switch (e) {
                case discretePr:
                    assert field.isTextGroup();
                    readDiscreteGroupingProperties(field, decoratedReader);
                    break;
                case rangePr:
                    assert !field.isTextGroup();
                    readRangeGroupingProperties(field, decoratedReader);
                    break;
                case groupItems:
                    readGroupItems(field, decoratedReader, context);
                    break;
            }
        } //for(children)
    }

    /**
     * Reads discretePr, whose count is required and must exactly equal the number of x children.
     * Each x needs a non-negative v. For example, count=3 with v values 0, 2 and 1 stores [0, 2,
     * 1].
     */
    private void readDiscreteGroupingProperties(RWCacheField field,
                                                ReaderDecorator<PivotCacheRW.Element, PivotCacheRW.Attribute> decoratedReader) throws InvalidFileException, XMLException, IOException {
        int count = -1;
        for (Attribute attribute : decoratedReader.attributes(Attribute.count)) {
            count = decoratedReader.getInt();
        } //for(attr)
        if (count < 0) { throw new InvalidFileException(); }
        ArrayList<Integer> items = new ArrayList<>();
        for (Element e : decoratedReader.childElements()) {
            switch (e) {
                case x:
                    int idx = -1;
                    for (Attribute attribute : decoratedReader.attributes(Attribute.v)) {
                        idx = decoratedReader.getInt();
                    } //for(attr)
                    if (idx < 0) { throw new InvalidFileException(); }
                    // An extra x is rejected before it is added; a shortfall is caught after the
                    // loop.
                    if (items.size() >= count) { throw new InvalidFileException(); }
                    items.add(idx);
                    break;
            }
        } //for(children)
        if (items.size() != count) { throw new InvalidFileException(); }
        int[] discreteItems = new int[items.size()];
        for (int i = 0; i < discreteItems.length; ++i) {
            discreteItems[i] = items.get(i);
        }
        field.setDiscreteItems(discreteItems);
    }

    /**
     * Applies autoStart, autoEnd and groupInterval defaults before parsing, so absent attributes
     * take them. groupBy is stored as its published ordinal, which the writer later maps back
     * through the enum adapter.
     */
    private void readRangeGroupingProperties(RWCacheField field,
                                             ReaderDecorator<PivotCacheRW.Element, PivotCacheRW.Attribute> decoratedReader) throws InvalidFileException, XMLException, IOException {
        field.setWantAutoStart(AUTO_START_DEFAULT);
        field.setWantAutoEnd(AUTO_END_DEFAULT);
        field.setGroupInterval(GROUP_INTERVAL_DEFAULT);
        for (Attribute attribute : decoratedReader.attributes()) {
            switch (attribute) {
                case autoStart:
                    field.setWantAutoStart(decoratedReader.getBoolean());
                    break;
                case autoEnd:
                    field.setWantAutoEnd(decoratedReader.getBoolean());
                    break;
                case groupBy:
                    EnumAdapter groupBy = decoratedReader.getEnumAdapter(Types.ST_GroupBy.class);
                    assert groupBy.getEnumValue() != Types.ST_GroupBy.range : "GroupBy is using 'range'!!! How did we produce this type of grouping in Excel?  --tgh";
                    field.setGroupBy(groupBy.getPublishedOrdinal());
                    break;
                case startDate:
                    field.setStartDate(decoratedReader.getDate());
                    break;
                case endDate:
                    field.setEndDate(decoratedReader.getDate());
                    break;
                case startNum:
                    field.setStartNum(decoratedReader.getDouble());
                    break;
                case endNum:
                    field.setEndNum(decoratedReader.getDouble());
                    break;
                case groupInterval:
                    field.setGroupInterval(decoratedReader.getDouble());
                    break;
            }
        } //for(attr)
    }

    /**
     * The count stays -1 if absent and is checked only by assertion. Range groups compare it with
     * the group label count and text groups with the item count, depending on which collection the
     * field's make methods fill.
     */
    private void readGroupItems(RWCacheField field, ReaderDecorator<PivotCacheRW.Element, PivotCacheRW.Attribute> decoratedReader, ReaderContext context) throws InvalidFileException, XMLException, IOException {
        int count = -1;
        for (Attribute attribute : decoratedReader.attributes(Attribute.count)) {
            count = decoratedReader.getInt();
        }
        readItems(field, decoratedReader, context);
        assert field.isTextGroup() || field.getGroupLabelCount() == count;
        assert !field.isTextGroup() || field.getItemCount() == count;
    }

    /**
     * Needs a non-negative count, which is not compared with the number of calculatedItem
     * children. Each child needs a pivotArea, read into the item's own area. A missing formula
     * attribute leaves null to be passed to setFormula, and a rejected formula becomes an
     * InvalidFileException with its cause.
     */
    private void readCalculatedItems(final RWPivotCache cache,
                                     ReaderDecorator<PivotCacheRW.Element, PivotCacheRW.Attribute> decoratedReader,
                                     ReaderContext context) throws AccessDeniedException, InvalidFileException, XMLException, IOException {
        assert cache != null;
        int count = -1;
        for (Attribute attr : decoratedReader.attributes(Attribute.count)) {
            count = decoratedReader.getInt();
        } //for(attr)
        if (count < 0) { throw new InvalidFileException(); }
        for (Element e : decoratedReader.childElements(Element.calculatedItem)) {
            RWCalculatedItem calculatedItem = cache.getCalculatedItem();
            String formula = null;
            for (Attribute attr : decoratedReader.attributes(Attribute.formula)) {
                formula = decoratedReader.getText();
            } //for(attr)
            RWPivotArea area = null;
            for (Element p : decoratedReader.childElements(Element.pivotArea)) {
                assert area == null : "Why do we have more than one area?";
                area = calculatedItem.getPivotArea();
                m_pivotAreaRW.read(area, context.getSubContext());
            } //for(pivotArea)
            if (area == null) { throw new InvalidFileException(); }
            try {
                calculatedItem.setFormula(formula);
            } catch (F1Exception e1) {
                throw new InvalidFileException(e1);
            }
        } //for(calculatedItem)
    }

    /**
     * True when the cache's source type has no published name in the ST_SourceType mapping. Such
     * caches are written as worksheet sources with enableRefresh set to false.
     */
    private boolean sourceNeedsConverted(RWPivotCache cache,
                                         final WriterContext context) {
        EnumAdapter enumAdapter = context.getEnumAdapter(Types.ST_SourceType.class, cache.getSourceType());
        return !enumAdapter.hasPublishedName();
    }

    /**
     * Writes cacheSource with its type and a worksheetSource holding ref and sheet. A published
     * type other than worksheet throws IOException after both elements have been opened.
     */
    private void writeCacheSource(final RWPivotCache cache,
                                  WriterDecorator<PivotCacheRW.Element, PivotCacheRW.Attribute> decoratedWriter,
                                  WriterContext context) throws IOException, XMLException {
        decoratedWriter.startElement(Element.cacheSource);
        EnumAdapter enumAdapter = context.getEnumAdapter(Types.ST_SourceType.class, cache.getSourceType());
        Types.ST_SourceType type = sourceNeedsConverted(cache, context) ? Types.ST_SourceType.worksheet : (Types.ST_SourceType)enumAdapter.getEnumValue();
        decoratedWriter.writeAttribute(Attribute.type, type);
        decoratedWriter.startElement(Element.worksheetSource);
        switch (type) {
            case worksheet:
                String ref = cache.getRef().toString();
                decoratedWriter.writeAttribute(Attribute.ref, ref);
                String sheet = cache.getSheet();
                decoratedWriter.writeAttribute(Attribute.sheet, sheet);
                break;
            default:
                throw new IOException("We only support worksheet sources in Pivot Tables.");
        } //switch
        decoratedWriter.finishElement();
        decoratedWriter.finishElement();
    }

    /**
     * Fields are written in index order, and that position is what the reader uses when it counts
     * base fields.
     */
    private void writeCacheFields(final RWPivotCache cache,
                                  WriterDecorator<PivotCacheRW.Element, PivotCacheRW.Attribute> decoratedWriter,
                                  WriterContext context) throws IOException, XMLException {
        decoratedWriter.startElement(Element.cacheFields);
        int nFields = cache.getFieldCount();
        decoratedWriter.writeAttribute(Attribute.count, nFields);
        for (int i = 0; i < nFields; ++i) {
            RWCacheField field = cache.getField(i);
            write(field, decoratedWriter, context);
        } //for(fields)
        decoratedWriter.finishElement();
    }

    /**
     * The calculatedItems element is left out entirely when there are none, which the reader
     * treats as optional.
     */
    private void writeCalculatedItems(final RWPivotCache cache,
                                      WriterDecorator<PivotCacheRW.Element, PivotCacheRW.Attribute> decoratedWriter,
                                      WriterContext context) throws IOException, XMLException {
        int nCalculatedItems = cache.getCalculatedItemCount();
        if (nCalculatedItems > 0) {
            decoratedWriter.startElement(Element.calculatedItems);
            decoratedWriter.writeAttribute(Attribute.count, nCalculatedItems);
            for (int i = 0; i < nCalculatedItems; ++i) {
                RWCalculatedItem calc = cache.getCalculatedItem(i);
                write(calc, decoratedWriter, context);
            }
            decoratedWriter.finishElement();
        }
    }

    /**
     * Writes the formula and then the pivot area inside calculatedItem, the order in which
     * readCalculatedItems expects them.
     */
    private void write(RWCalculatedItem calculatedItem,
                       WriterDecorator<PivotCacheRW.Element, PivotCacheRW.Attribute> decoratedWriter,
                       WriterContext context) throws IOException, XMLException {
        decoratedWriter.startElement(Element.calculatedItem);
        decoratedWriter.writeAttribute(Attribute.formula, calculatedItem.getFormula(), null);
        m_pivotAreaRW.write(calculatedItem.getPivotArea(), context.getSubContext());
        decoratedWriter.finishElement();
    }

    /**
     * Resets item indexes before writing. Only non-calculated fields that are ungrouped or base
     * groups get sharedItems; every other field gets databaseField="0". For fields A, B and a
     * calculated C, A and B get sharedItems and C is marked, so on reading the first databaseField
     * fixes the base count at 2.
     */
    private void write(RWCacheField field,
                       WriterDecorator<PivotCacheRW.Element, PivotCacheRW.Attribute> decoratedWriter,
                       WriterContext context) throws IOException, XMLException {
        field.resetIndexes();
        decoratedWriter.startElement(Element.cacheField);
        decoratedWriter.writeAttribute(Attribute.name, field.getName());
        // A field without a value format is written with numFmtId 0, which keeps the reader's
        // non-negative check satisfied.
        decoratedWriter.writeAttribute(Attribute.numFmtId, field.getValueFormat() == null ? 0 : field.getValueFormat().getIndex());
        if (field.isCalculatedField()) { decoratedWriter.writeAttribute(Attribute.formula, field.getFormula()); }
        if (!field.isCalculatedField() && (!field.isGrouped() || field.isBase())) {
            writeSharedItems(field, decoratedWriter);
            assert !field.isCalculatedField() && (!field.isGrouped() || field.isBase());
        } else {
            decoratedWriter.writeAttribute(Attribute.databaseField, "0");
        }

        if (field.isGrouped()) { writeFieldGroup(field, decoratedWriter, context); }
        decoratedWriter.finishElement();
    }

    /**
     * Writes the contains flags against their defaults, then the items when the field has shared
     * items. Without items the element carries only flags, and the reader then sees its count
     * default of 0.
     */
    private void writeSharedItems(final RWCacheField field,
                                  WriterDecorator<PivotCacheRW.Element, PivotCacheRW.Attribute> decoratedWriter) throws IOException, XMLException {
        decoratedWriter.startElement(Element.sharedItems);
        decoratedWriter.writeAttribute(Attribute.containsSemiMixedTypes, field.containsSemiMixedTypes(), CONTAINSSEMIMIXEDTYPES_DEFAULT);
        decoratedWriter.writeAttribute(Attribute.containsNonDate, field.containsNonDate(), CONTAINSNONDATE_DEFAULT);
        decoratedWriter.writeAttribute(Attribute.containsDate, field.containsDate(), CONTAINSDATE_DEFAULT);
        decoratedWriter.writeAttribute(Attribute.containsString, field.containsString(), CONTAINSSTRING_DEFAULT);
        decoratedWriter.writeAttribute(Attribute.containsBlank, field.containsBlank(), CONTAINSBLANK_DEFAULT);
        decoratedWriter.writeAttribute(Attribute.containsMixedTypes, field.containsMixedTypes(), CONTAINSMIXEDTYPES_DEFAULT);
        decoratedWriter.writeAttribute(Attribute.containsNumber, field.containsNumber(), CONTAINSNUMBER_DEFAULT);
        decoratedWriter.writeAttribute(Attribute.containsInteger, field.containsInteger(), CONTAINSINTEGER_DEFAULT);
        if (!field.isGrouped() || !field.containsDate()) {
            // min/max values are only written for grouped numeric fields that hold no dates
            if (field.isGrouped() && field.containsNumber()) {
                decoratedWriter.writeAttribute(Attribute.minValue, field.getMinValue());
                decoratedWriter.writeAttribute(Attribute.maxValue, field.getMaxValue());
            }
        }
        // The count is passed with 0 as its default, matching the reader's starting value.
        if (field.hasSharedItems()) {
            int n = field.getItemCount();
            decoratedWriter.writeAttribute(Attribute.count, n, 0);
            for (int i = 0; i < n; ++i) {
                RWCacheItem item = field.getItem(i);
                write(item, decoratedWriter);
            } //for(sharedItems)
        }
        decoratedWriter.finishElement();
    }

    /**
     * Picks the element name in the same kind-to-name mapping readItems uses. An item of no known
     * kind falls back to e with no value once assertions are disabled.
     */
    private void write(RWCacheItem item,
                       WriterDecorator<PivotCacheRW.Element, PivotCacheRW.Attribute> decoratedWriter) throws IOException, XMLException {
        Element elem;
        if (item.isNumber()) elem = Element.n;
        else if (item.isString()) elem = Element.s;
        else if (item.isDate()) elem = Element.d;
        else if (item.isBoolean()) elem = Element.b;
        else if (item.isBlank()) elem = Element.m;
        else if (item.isError()) elem = Element.e;
        else {
            elem = Element.e;
            assert false : "Unsupported cache item type!";
        }
        decoratedWriter.startElement(elem);
        if (item.isNumber()) {
            decoratedWriter.writeAttribute(Attribute.v, item.getNumberValue());
        } else if (item.isString()) {
            decoratedWriter.writeAttribute(Attribute.v, item.getStringValue());
            if (item.isCalculated()) { decoratedWriter.writeAttribute(Attribute.f, "1"); }
        } else if (item.isDate()) {
            decoratedWriter.writeAttribute(Attribute.v, item.getDateValue());
        } else if (item.isBoolean()) {
            decoratedWriter.writeAttribute(Attribute.v, item.getBooleanValue());
        } else if (item.isBlank()) {
            // blank items carry no value
        } else if (item.isError()) {
            decoratedWriter.writeAttribute(Attribute.v, item.getErrorValue());
        }
        // Written against a default of false, the value readItems assumes when u is absent.
        decoratedWriter.writeAttribute(Attribute.u, item.isUnused(), false);
        decoratedWriter.finishElement();
    }

    /**
     * Writes par only when the field has a parent. Date or number fields write their own index as
     * base, and text fields write getBase unless they are a text base. Text base fields get
     * neither grouping properties nor groupItems. Non-base text groups get discretePr and
     * groupItems, and range groups get rangePr and groupItems.
     */
    private void writeFieldGroup(final RWCacheField field,
                                 WriterDecorator<PivotCacheRW.Element, PivotCacheRW.Attribute> decoratedWriter,
                                 WriterContext context) throws IOException, XMLException {
        decoratedWriter.startElement(Element.fieldGroup);
        if (field.hasParent()) { decoratedWriter.writeAttribute(Attribute.par, field.getParent()); }
        if (field.containsDate() || field.containsNumber()) {
            decoratedWriter.writeAttribute(Attribute.base, field.getIndex());
        } else {
            //optional for text links
            if (!field.isTextGroup() || !field.isBase()) {
                decoratedWriter.writeAttribute(Attribute.base, field.getBase());
            }
        }

        if (field.isTextGroup() && !field.isBase()) {
            writeDiscreteGroupingProperties(field, decoratedWriter);
        } else if (!field.isTextGroup()) {
            writeRangeGroupingProperties(field, decoratedWriter, context);
        }

        if (!field.isTextGroup() || !field.isBase()) {
            writeGroupItems(field, decoratedWriter);
        }
        decoratedWriter.finishElement();
    }

    /**
     * Writes count and then one x per discrete index, matching the reader's demand that the two
     * agree exactly.
     */
    private void writeDiscreteGroupingProperties(final RWCacheField field,
                                                 WriterDecorator<PivotCacheRW.Element, PivotCacheRW.Attribute> decoratedWriter) throws IOException, XMLException {
        decoratedWriter.startElement(Element.discretePr);
        int n = field.getDiscreteItemCount();
        decoratedWriter.writeAttribute(Attribute.count, n);
        for (int i = 0; i < n; ++i) {
            int idx = field.getDiscreteItem(i);
            decoratedWriter.startElement(Element.x);
            decoratedWriter.writeAttribute(Attribute.v, idx);
            decoratedWriter.finishElement();
        }
        decoratedWriter.finishElement();
    }

    /**
     * For date groups it writes groupBy, startDate and endDate, and groupInterval only for a days
     * grouping on a parentless base field with an interval other than 1. For numeric groups it
     * writes startNum and endNum, and groupInterval whenever it is not 1; for example, interval 10
     * is written, while 1 is omitted and comes back from the reader's default.
     */
    private void writeRangeGroupingProperties(final RWCacheField field,
                                              WriterDecorator<PivotCacheRW.Element, PivotCacheRW.Attribute> decoratedWriter,
                                              WriterContext context) throws IOException, XMLException {
        decoratedWriter.startElement(Element.rangePr);
        decoratedWriter.writeAttribute(Attribute.autoStart, field.wantAutoStart(), AUTO_START_DEFAULT);
        decoratedWriter.writeAttribute(Attribute.autoEnd, field.wantAutoEnd(), AUTO_END_DEFAULT);
        if (field.isDateGroup()) {
            // Turns the stored ordinal back into the enum so both the attribute value and the days
            // test can use it.
            EnumAdapter groupBy = context.getEnumAdapter(Types.ST_GroupBy.class, field.getGroupBy());
            decoratedWriter.writeAttribute(Attribute.groupBy, groupBy);
            decoratedWriter.writeAttribute(Attribute.startDate, field.getStartDate());
            decoratedWriter.writeAttribute(Attribute.endDate, field.getEndDate());
            double ival = field.getGroupInterval();
            // we are to omit the groupInterval attribute if it is 1
            if (groupBy.getEnumValue() == Types.ST_GroupBy.days && field.isBase() && !field.hasParent() && ival != 1) {
                decoratedWriter.writeAttribute(Attribute.groupInterval, ival);
            }
        } else {
            decoratedWriter.writeAttribute(Attribute.startNum, field.getStartNum());
            decoratedWriter.writeAttribute(Attribute.endNum, field.getEndNum());
            if (field.getGroupInterval() != 1) {
                decoratedWriter.writeAttribute(Attribute.groupInterval, field.getGroupInterval());
            }
        }
        decoratedWriter.finishElement();
    }

    /**
     * Text groups write the field's items and range groups write their group labels, the same
     * split the reader's assertions check.
     */
    private void writeGroupItems(final RWCacheField field,
                                 WriterDecorator<PivotCacheRW.Element, PivotCacheRW.Attribute> decoratedWriter) throws IOException, XMLException {
        decoratedWriter.startElement(Element.groupItems);
        if (field.isTextGroup()) {
            assert !field.isBase();
            int n = field.getItemCount();
            decoratedWriter.writeAttribute(Attribute.count, n);
            for (int i = 0; i < n; ++i) {
                RWCacheItem item = field.getItem(i);
                write(item, decoratedWriter);
            } //for(items)
        } else {
            int n = field.getGroupLabelCount();
            decoratedWriter.writeAttribute(Attribute.count, n);
            for (int i = 0; i < n; ++i) {
                RWCacheItem item = field.getGroupLabel(i);
                write(item, decoratedWriter);
            }
        }
        decoratedWriter.finishElement();
    }

    /**
     * Writes the root attributes, then cacheSource, cacheFields and calculatedItems, the order the
     * reader walks them. enableRefresh is written only as false for converted sources; otherwise
     * the reader falls back to true.
     */
    @Override
    protected void write(RWPivotCache src, WriterDecorator<PivotCacheRW.Element, PivotCacheRW.Attribute> decoratedWriter, WriterContext context) throws Throwable {
        final RecordsRW recordsRW = new RecordsRW();
        decoratedWriter.startDocument(Element.pivotCacheDefinition);

        if (src.hasRecords()) {
            // The records part is registered only when the cache has records; for example, cache
            // index 0 gives pivotCacheRecords1.xml, and the returned id becomes r:id.
            final String relatedId = context.addRelatedWrite(recordsRW, src,
                                                         Constants.RELATIONSHIP_PIVOT_CACHE_RECORDS,
                                                         "pivotCacheRecords" + (src.getIndex() + 1) + ".xml");
            decoratedWriter.writeAttribute(Attribute.r_id, relatedId);
        }
        decoratedWriter.writeAttribute(Attribute.saveData, src.getSaveData(), true);

        if (sourceNeedsConverted(src, context)) {
            decoratedWriter.writeAttribute(Attribute.enableRefresh, false);
        }
        decoratedWriter.writeAttribute(Attribute.refreshedBy, src.getRefreshedBy());
        decoratedWriter.writeAttribute(Attribute.refreshedDate, src.getRefreshedDate());
        decoratedWriter.writeAttribute(Attribute.createdVersion, src.getCreatedVersion());
        decoratedWriter.writeAttribute(Attribute.refreshedVersion, src.getRefreshedVersion());
        decoratedWriter.writeAttribute(Attribute.minRefreshableVersion, src.minRefreshableVersion());
        decoratedWriter.writeAttribute(Attribute.recordCount, src.getRecordCount());

        writeCacheSource(src, decoratedWriter, context);
        writeCacheFields(src, decoratedWriter, context);
        writeCalculatedItems(src, decoratedWriter, context);

        decoratedWriter.finishDocument();
    }

    /**
     * Element names used by this class and its helpers; several constants are not referenced in
     * this code.
     */
    public enum Element {
        pivotCacheDefinition, pivotCacheRecords, cacheSource, cacheFields, cacheField, cacheHierarchies, kpis, tupleCache, calculatedItems, calculatedItem, dimensions, measureGroups, maps, extLst, worksheetSource, consolidation, // For SourceType.consolidation
        sharedItems, fieldGroup, discretePr, rangePr, groupItems, b, d, e, m, n, s, x, r, // extension: for calculated field dependencies
        pivotArea, references, reference;
    }

    /**
     * Attribute names for the same elements; r_id carries the relationship id, and several
     * constants are not referenced here.
     */
    public enum Attribute {
        r_id,//relationship
        invalid, saveData, refreshOnLoad, optimizeMemory, enableRefresh, refreshedBy, refreshedDate, backgroundQuery, missingItemsLimit, createdVersion, refreshedVersion, minRefreshableVersion, recordCount, upgradeOnRefresh, tupleCache, supportSubquery, supportAdvancedDrill, type, connectionId, // For ST_SourceType.external; CT_ExternalConnection
        ref,//For ST_Source.Type.worksheet
        name,
        sheet,

        count,
        numFmtId,//Number Format Id
        formula, databaseField, containsSemiMixedTypes, containsNonDate, containsDate, containsString, containsBlank, containsMixedTypes, containsNumber, containsInteger, minValue, maxValue, minDate, maxDate, longText, base, par, v, u, // for cacheItem
        autoStart, autoEnd, groupBy, startDate, endDate, startNum, endNum, groupInterval, // for range grouping property
        f, // extension: for calcField; also used to mark the value of a String calculated field member
        // extension: for PivotFormat
        field, cacheIndex, outline, fieldPosition;
    }
}
