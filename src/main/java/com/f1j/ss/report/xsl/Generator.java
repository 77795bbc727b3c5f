package com.f1j.ss.report.xsl;

import com.f1j.data.DataRangeImpl;
import com.f1j.data.query.QueryMetaData;
import com.f1j.ss.CalcIdentifierSource;
import com.f1j.ss.Region;
import com.f1j.ss.TArea;
import com.f1j.ss.TCell;
import com.f1j.ss.report.Band;
import com.f1j.ss.report.BandList;
import com.f1j.ss.report.GroupingLevel;
import com.f1j.ss.report.ResultSetModel;
import com.f1j.ss.report.TemplateModel;
import com.f1j.util.Array;
import com.f1j.util.InvalidStateException;
import com.f1j.xml.Helper;
import com.f1j.xml.XmlIdentifier;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Generates the XSL stylesheet that turns the RSML of a template's query into the XML of the
 * report range: its styles, groups, columns, and the rows of its bands for each group and row of
 * the data. The RSML nests a group element for each group, holding its key field first, and row
 * elements holding the other fields.
 *
 * In the stylesheet the fields of a level are the variable NAME_fields of the level; a band of an
 * outer level reads those of an inner level from FIRST_NAME_fields (headers) or
 * LAST_NAME_fields (footers). Each field has a variable holding its position among the fields
 * of its level.
 */
public class Generator
{
    private static final String XSL_NS = "http://www.w3.org/1999/XSL/Transform";

    /**
     * The virtual names of the template cells, by their offset from the template's top-left.
     */
    public static class CellVirtualNameMap
    {
        private final Map m_names = new HashMap();

        void add(int row, int col, String name)
        {
            String key = row + "," + col;
            String names = (String)m_names.get(key);
            if (names == null)
                m_names.put(key, name);
            else if (!("," + names + ",").contains("," + name + ","))
                m_names.put(key, names + "," + name);
        }

        /** The names of the cell, comma separated, or null. */
        public String getCellVirtualName(int row, int col)
        {
            return (String)m_names.get(row + "," + col);
        }
    }

    /**
     * The stylesheet variable of each field, named from the field and made unique.
     */
    public static class FieldNameToVariableMap
    {
        private final Map m_variables = new LinkedHashMap();
        private final HashSet m_used = new HashSet();

        String add(String fieldName)
        {
            String base = "FLD_" + XmlIdentifier.makeValid(fieldName);
            String name = base;
            for (int i = 2; !m_used.add(name); i++)
                name = base + i;
            m_variables.put(fieldName, name);
            return name;
        }

        public String getValidVariableName(String fieldName)
        {
            return (String)m_variables.get(fieldName);
        }
    }

    private Document m_document;

    /**
     * Builds the stylesheet of the template, which must be in design mode.
     */
    public void build(TemplateModel template) throws InvalidStateException
    {
        if (!template.isDesignMode())
            throw new InvalidStateException();
        try
        {
            m_document = Helper.getDocumentBuilderFactory().newDocumentBuilder().newDocument();
        }
        catch (Exception e)
        {
            throw new InvalidStateException(InvalidStateException.eGeneric, e);
        }

        CellVirtualNameMap virtualNames = new CellVirtualNameMap();
        final Map declaredNames = new HashMap();
        final Map referencedNames = new HashMap();
        collectVirtualNames(template, virtualNames, declaredNames, referencedNames);

        Element stylesheet = m_document.createElement("xsl:stylesheet");
        stylesheet.setAttribute("xmlns:xsl", XSL_NS);
        stylesheet.setAttribute("version", "1.0");
        m_document.appendChild(stylesheet);
        Element output = xsl(stylesheet, "output");
        output.setAttribute("method", "xml");

        FieldNameToVariableMap fields = addFieldVariables(stylesheet, template.getResultSetModel());

        Array levels = template.createGroupArray();
        Map bands = collectBands(template.getBandList());
        BandContentFragment content = new BandContentFragment(template, virtualNames, fields);

        // the range element, with the styles, groups and columns
        Element root = xsl(stylesheet, "template");
        root.setAttribute("match", "/");
        Element range = m_document.createElement("range");
        root.appendChild(range);
        range.setAttribute("version", "1000");
        TArea area = template.getRange();
        range.setAttribute("formula-origin", address(template, area.getRow1(), area.getCol1()));
        range.appendChild(template.getStyles().toXml(m_document));
        Element parent = m_document.createElement("groups");
        range.appendChild(parent);
        for (int i = 0; i < levels.getSize(); i++)
        {
            GroupingLevel level = (GroupingLevel)levels.getObject(i);
            Element group = m_document.createElement("group");
            group.setAttribute("name", level.getName());
            group.setAttribute("virtual-ranges", join((ArrayList)declaredNames.get(level.getName())));
            group.setAttribute("virtual-range-references", join((ArrayList)referencedNames.get(level.getName())));
            parent.appendChild(group);
            parent = group;
        }
        Band rangeHeader = band(bands, (GroupingLevel)levels.getObject(0), 0);
        boolean bAutoAdjust = ((DataRangeImpl)template.getReportRange()).isAdjustColWidth();
        range.appendChild(new ColumnInfoFragment(template.getSheet(), area, bAutoAdjust).build(m_document, rangeHeader));
        Element apply = xsl(range, "apply-templates");
        apply.setAttribute("select", "rsml/data");

        // a template for each level: the range is the data element, a group at depth d a group
        // element with d group ancestors, and the row level a row element
        for (int i = 0; i < levels.getSize(); i++)
        {
            GroupingLevel level = (GroupingLevel)levels.getObject(i);
            Element t = xsl(stylesheet, "template");
            if (level.isRangeGroup())
                t.setAttribute("match", "data");
            else if (level.isRowGroup())
                t.setAttribute("match", "row");
            else
                t.setAttribute("match", "group[count(ancestor::group)=" + (i - 1) + "]");
            for (int j = 1; j < levels.getSize(); j++)
                addLevelVariables(t, levels, i, j);
            if (level.isRowGroup())
            {
                appendBand(t, content, band(bands, level, 1));
            }
            else
            {
                appendBand(t, content, band(bands, level, 0));
                Element inner = xsl(t, "apply-templates");
                inner.setAttribute("select", "group|row");
                appendBand(t, content, band(bands, level, 2));
            }
        }
    }

    /**
     * Writes the stylesheet that build made.
     */
    public void writeGeneratedXsl(OutputStream out) throws IOException
    {
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(m_document), new StreamResult(out));
        }
        catch (Exception e)
        {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * The variables of level j as seen from the template of level i: its own fields, those of an
     * outer level, or the first and last of an inner level.
     */
    private void addLevelVariables(Element t, Array levels, int i, int j)
    {
        GroupingLevel level = (GroupingLevel)levels.getObject(j);
        String name = XmlIdentifier.makeValid(level.getName()) + "_fields";
        String fieldPath = level.isRowGroup() ? "row" : "group[count(ancestor::group)=" + (j - 1) + "]";
        if (j <= i)
        {
            String select = j == i ? "field" : "ancestor::" + fieldPath + "/field";
            variable(t, name, select);
        }
        else
        {
            variable(t, "FIRST_" + name, "(descendant::" + fieldPath + ")[1]/field");
            variable(t, "LAST_" + name, "(descendant::" + fieldPath + ")[last()]/field");
        }
    }

    private void appendBand(Element t, BandContentFragment content, Band band)
    {
        if (band != null && band.isVisible())
            t.appendChild(content.build(m_document, band));
    }

    /**
     * A variable for each field holding its position among the fields of its level: a group's
     * key is its first field, and the detail fields follow each other in the row.
     */
    private FieldNameToVariableMap addFieldVariables(Element stylesheet, ResultSetModel fields)
    {
        FieldNameToVariableMap map = new FieldNameToVariableMap();
        QueryMetaData metaData = fields == null ? null : fields.getMetaData();
        int detail = 0;
        for (int i = 0, count = fields == null ? 0 : fields.getFieldCount(); i < count; i++)
        {
            String name = map.add(metaData.getFieldName(i));
            int position = metaData.getFieldGroup(i) == -1 ? ++detail : 1;
            variable(stylesheet, name, String.valueOf(position));
        }
        return map;
    }

    /**
     * The virtual names that the template's formulas use, by the cell that each names, by the
     * level whose band holds the cell, and by the level that refers to it.
     */
    private static void collectVirtualNames(final TemplateModel template, final CellVirtualNameMap cells,
                                            final Map declared, final Map referenced)
    {
        final TArea area = template.getRange();
        template.visit(new TemplateModel.VirtualReferenceVisitorImpl() {
            protected boolean onVRef(String groupName, String dataName)
            {
                TCell cell = getCell(dataName);
                cells.add(cell.getRow() - area.getRow1(), cell.getCol() - area.getCol1(), dataName);
                String valueGroup = getGroupNameOfVirtualName(dataName);
                if (valueGroup != null)
                {
                    addName(declared, valueGroup, dataName);
                    addName(referenced, groupName != null ? groupName : valueGroup, dataName);
                }
                return true;
            }

            protected CalcIdentifierSource getCalcGroupingSource()
            {
                return template.getCalcGroupingSource();
            }

            protected CalcIdentifierSource getCalcVirtualNameSource()
            {
                return template.getCalcVirtualNameSource();
            }

            protected TemplateModel getTemplateModel()
            {
                return template;
            }
        });
    }

    private static void addName(Map names, String group, String name)
    {
        ArrayList list = (ArrayList)names.get(group);
        if (list == null)
            names.put(group, list = new ArrayList());
        if (!list.contains(name))
            list.add(name);
    }

    private static String join(ArrayList names)
    {
        StringBuffer b = new StringBuffer();
        for (int i = 0, count = names == null ? 0 : names.size(); i < count; i++)
        {
            if (i > 0)
                b.append(',');
            b.append(names.get(i));
        }
        return b.toString();
    }

    /**
     * The bands of each level, as header, detail and footer, keyed by the level.
     */
    private static Map collectBands(BandList bandList)
    {
        final Map bands = new HashMap();
        bandList.visit(new BandList.BandVisitor() {
            private boolean put(Band band, int type)
            {
                Band[] levelBands = (Band[])bands.get(band.getGroup());
                if (levelBands == null)
                    bands.put(band.getGroup(), levelBands = new Band[3]);
                levelBands[type] = band;
                return true;
            }

            public boolean onHeader(Band band) { return put(band, 0); }
            public boolean onRow(Band band) { return put(band, 1); }
            public boolean onFooter(Band band) { return put(band, 2); }
        });
        return bands;
    }

    private static Band band(Map bands, GroupingLevel level, int type)
    {
        Band[] levelBands = (Band[])bands.get(level);
        return levelBands == null ? null : levelBands[type];
    }

    private static String address(TemplateModel template, int row, int col)
    {
        Region cell = new Region();
        cell.add(row, col);
        return cell.areasToText(template.getGroup().getBasicLocaleInfo(536870912)).toString();
    }

    private Element xsl(Element parent, String name)
    {
        Element e = m_document.createElement("xsl:" + name);
        parent.appendChild(e);
        return e;
    }

    private void variable(Element parent, String name, String select)
    {
        Element v = xsl(parent, "variable");
        v.setAttribute("name", name);
        v.setAttribute("select", select);
    }
}
