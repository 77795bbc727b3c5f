/*
 * Recreates the table report_range_sales with five sales before each test and binds a new book to
 * it through a JDBC data source, DB1, with one query, Sales. The book's lock is taken in setUp and
 * held for the whole test. tearDown releases it, turns TrialSwitch back on and closes the JDBC
 * connection. Each test points report ranges, data ranges or report parameters at that query,
 * refreshes the book's data sources and compares the stamped cell texts or numbers. A test can
 * also call insert() midway to add a row that the next refresh must pick up.
 */
package com.f1j.ss.report;

import static org.junit.Assert.assertEquals;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.TestDatabase;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.GroupingModelInfo;
import com.f1j.data.query.GroupingModelInfoImpl;
import com.f1j.data.query.GroupingModelInfoModifier;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.jdbc.querydef.JDBCQueryDef;
import com.f1j.data.jdbc.querydef.JDBCQueryDefinitionHandler;
import com.f1j.data.source.JDBC;
import com.f1j.impl.data.jdbc.querydef.JDBCQueryDefinitionHandlerImpl;
import com.f1j.ss.BookModel;
import com.f1j.ss.Document;
import com.f1j.ss.DocumentType;
import com.f1j.util.TrialSwitch;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Report ranges, report parameters and XML data ranges over a table of PostgreSQL, as .ci/run
 * starts it; without a server there the tests are skipped.
 */
public class ReportRangeTest {

    /** Turns the rows of the query, RSML, into rows of cells, DRML: a row of names, then the data. */
    private static final String RSML_TO_DRML = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:template match='/'><range>"
            + "<row><xsl:for-each select='rsml/metadata//row/field'><cell type='text'><xsl:value-of select='@name'/></cell></xsl:for-each></row>"
            + "<xsl:for-each select='rsml/data/row'><row><xsl:for-each select='field'><xsl:variable name='i' select='position()'/>"
            + "<cell type='{/rsml/metadata//row/field[$i]/@type}'><xsl:value-of select='.'/></cell></xsl:for-each></row></xsl:for-each>"
            + "</range></xsl:template></xsl:stylesheet>";

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * Used only by setUp and insert() to change the table directly.
     */
    private Connection m_connection;
    private BookModel m_book;
    /**
     * The Sales query of DB1; each test sets its SQL before using it.
     */
    private JdbcQuery m_query;

    @Before
    public void setUp() throws Exception {
        m_connection = TestDatabase.connect();
        try (Statement statement = m_connection.createStatement()) {
            // Dropping first makes every test start from exactly these five rows, whatever an
            // earlier test inserted.
            statement.execute("drop table if exists report_range_sales");
            statement.execute("create table report_range_sales (id integer, region varchar(20), amount numeric(10,2), sold date)");
        }
        // The totals the tests rely on are East 50, North 100+150=250 and South 200+75=275.
        insert(1, "North", 100);
        insert(2, "South", 200);
        insert(3, "North", 150);
        insert(4, "East", 50);
        insert(5, "South", 75);
        TrialSwitch.off();
        m_book = BookModel.Factory.create();
        // Held until tearDown, so every call a test makes on m_book runs under it.
        m_book.getLock();
        JDBC source = (JDBC) m_book.getDataSourceCollection().factory("DB1", 0);
        source.set("org.postgresql.Driver", TestDatabase.URL, TestDatabase.USER, TestDatabase.PASSWORD, true);
        m_query = (JdbcQuery) source.getDataQueryCollection().factory("Sales");
    }

    @After
    public void tearDown() throws Exception {
        if (m_book != null)
            m_book.releaseLock();
        TrialSwitch.on();
        if (m_connection != null)
            m_connection.close();
    }

    private void insert(int id, String region, double amount) throws SQLException {
        try (PreparedStatement statement = m_connection.prepareStatement(
                "insert into report_range_sales values (?, ?, ?, date '2024-01-01' + ?)")) {
            statement.setInt(1, id);
            statement.setString(2, region);
            statement.setDouble(3, amount);
            statement.setInt(4, id);
            statement.executeUpdate();
        }
    }

    /** The texts of the cells of B2:D12 of the first sheet of book, a line a row. */
    private static String stamped(BookModel book) throws Exception {
        StringBuilder text = new StringBuilder();
        // Eleven rows are read so the blank lines below the report show as ||. A row stamped too
        // many, or one left behind, then shows up in the text.
        for (int row = 1; row < 12; row++)
            text.append(book.getText(0, row, 1)).append('|').append(book.getText(0, row, 2)).append('|')
                    .append(book.getText(0, row, 3)).append('\n');
        return text.toString();
    }

    /** A report range at B2 over the sales by region, with a row for each region above its rows. */
    private ReportRange groupedReportRange() throws Exception {
        // Ordered by region and then id, the order in which the expected reports list the groups
        // and their rows.
        m_query.setQuery("select region,id,amount from report_range_sales order by region,id", false);
        DataRangeCollection ranges = m_book.getDataRangeCollection(0);
        // Row 1, column 1 puts the range at B2, where stamped() starts reading.
        ReportRange range = (ReportRange) ranges.createReportRange("Rep", 1, 1);
        ranges.setDataQuery(range, m_query);
        GroupingModelInfoModifier modifier = range.getGroupingModelInfoModifier();
        GroupingModelInfo grouping = modifier.getGroupingModelInfo();
        // One group, ByRegion, is keyed on the region column; formulas refer to it as @ByRegion.
        GroupingModelInfo.GroupInfo group = new GroupingModelInfoImpl.GroupInfoImpl();
        group.setName("ByRegion");
        group.setKeyName("region");
        grouping.add(group);
        // The edited grouping takes effect only once it is applied back through the modifier.
        modifier.applyGroupingModelInfo(grouping);
        ReportRangeBuilder builder = new ReportRangeBuilder(m_book.getBook().getGroup(), range);
        // The metadata comes from the query itself, so the query's SQL has to be set before this
        // call.
        builder.getFieldCollection().setMetaData(m_query.getMetaData(true), m_book.getBook().getValueFormats(0, 536870912));
        for (String field : new String[] {"region", "id", "amount"})
            builder.getFieldCollection().addToSelectedFields(field);
        builder.getFieldCollection().addToSelectedGroups("region");
        builder.getManager().setSelectedLayout(builder.getManager().getLayoutNames()[1]);
        builder.build();
        return range;
    }

    @Test
    public void aGroupedReportRangeStampsEveryRowAndBreaksAtEachRegion() throws Exception {
        ReportRange range = groupedReportRange();
        DataSourceCollection sources = m_book.getDataSourceCollection();
        sources.refresh();
        // East, North and South each get a group line with blank id and amount, followed by their
        // rows in id order. The two blank lines show nothing is stamped past the last row.
        String report = "region|id|amount\nEast||\n|4|50\nNorth||\n|1|100\n|3|150\nSouth||\n|2|200\n|5|75\n||\n||\n";
        assertEquals(report, stamped(m_book));

        // Design mode leaves only the header row; every data and group line reads ||.
        range.invokeDesignMode();
        assertEquals("region|id|amount\n||\n||\n||\n||\n||\n||\n||\n||\n||\n||\n", stamped(m_book));
        // C3 is the second column of the group line. After row 6 (East, 25) is inserted,
        // SUM(@ByRegion!D4) gives each region's total amount: East 50+25=75, North 250, South 275.
        m_book.setFormula(2, 2, "SUM(@ByRegion!D4)");
        insert(6, "East", 25);
        sources.refresh();
        assertEquals("region|id|amount\nEast|75|\n|4|50\n|6|25\nNorth|250|\n|1|100\n|3|150\nSouth|275|\n|2|200\n|5|75\n||\n",
                stamped(m_book));

        // Saved as a report executable to a temporary file, then opened as a new Document in the
        // same group; the read book needs its own lock.
        File file = m_folder.newFile("report.sox");
        try (FileOutputStream sox = new FileOutputStream(file)) {
            m_book.getBook().getDocument().fileSaveAs(sox, DocumentType.ACTUATE_10_REPORT_EXECUTABLE, null);
        }
        BookModel read = BookModel.Factory.create(new Document(m_book.getBook().getGroup(), file, null).getBook());
        read.getLock();
        try {
            // Row 7 (North, 10) is inserted after the save. North's sum becomes 260 and it has
            // three rows, so all eleven lines are now report.
            insert(7, "North", 10);
            read.getDataSourceCollection().refresh();
            assertEquals("region|id|amount\nEast|75|\n|4|50\n|6|25\nNorth|260|\n|1|100\n|3|150\n|7|10\nSouth|275|\n|2|200\n|5|75\n",
                    stamped(read));
        } finally {
            read.releaseLock();
        }
    }

    @Test
    public void aTemplateReadBackShowsItsFormulasAndEachParameterOnce() throws Exception {
        ReportParameterCollection parameters = m_book.getBook().getReportParameterCollection();
        String[] groups = {"G", "C", "V"};
        // Three groups, G, C and V, each get one integer parameter with default 50: MinAmt in G,
        // p1 in C and p2 in V.
        for (int n = 0; n < 3; n++) {
            ParameterGroupDefinition group = new ParameterGroupDefinitionImpl();
            group.setName(groups[n]);
            // Only V is marked as a view group. Only C gets true as the second argument to
            // createAndAddGroup, and it is the one group the expected order shows as cascading.
            group.setView(n == 2);
            parameters.getParameterDisplayModel().createAndAddGroup(group, n == 1);
            parameters.getParameterDisplayModel().addParameterToGroup(groups[n], parameters.factory(n == 0 ? "MinAmt" : "p" + n,
                    null, ReportParameter.EType.EInteger, "50", true, false, false, false, false, false));
        }
        groupedReportRange();
        // Two formulas over the group's cells that must survive every save and read.
        m_book.setFormula(2, 2, "SUBTOTAL(9,@ByRegion!D4)");
        m_book.setFormula(2, 3, "COUNT(@ByRegion!C4)");
        BookModel model = m_book;
        // Three rounds: each saves the current model, reopens the file as a new model and checks
        // the formulas. The previous read model's lock is released after its save, while m_book's
        // lock is left for tearDown.
        for (int read = 1; read <= 3; read++) {
            File file = m_folder.newFile("report" + read + ".sox");
            try (FileOutputStream sox = new FileOutputStream(file)) {
                model.getBook().getDocument().fileSaveAs(sox, DocumentType.ACTUATE_10_REPORT_EXECUTABLE, null);
            } finally {
                if (model != m_book)
                    model.releaseLock();
            }
            model = BookModel.Factory.create(new Document(m_book.getBook().getGroup(), file, null).getBook());
            model.getLock();
            assertEquals("SUBTOTAL(9,@ByRegion!D4) COUNT(@ByRegion!C4)", model.getFormula(0, 2, 2) + " " + model.getFormula(0, 2, 3));
        }
        // After the third read, the run-time order must hold G and C and the view-time order V,
        // each parameter once, so no round duplicated a group or a parameter.
        ParameterDisplayModel order = model.getBook().getReportParameterCollection().getParameterDisplayModel();
        String orders = order(order.runTimeIterator()) + "| " + order(order.viewTimeIterator());
        model.releaseLock();
        assertEquals("G[MinAmt ] C cascading[p1 ] | V[p2 ] ", orders);
    }

    /** The names in a display order but the system parameters', each group's parameters in brackets after it. */
    private static String order(Iterator i) {
        String text = "";
        while (i.hasNext()) {
            Object o = i.next();
            // A group writes its name, then " cascading[" or "[", its members by recursion and "]
            // ". System parameters add nothing and other parameters add their name and a space, so
            // group G with MinAmt gives "G[MinAmt ] ".
            text += o instanceof ParameterGroup ? ((ParameterGroup) o).getName() + (((ParameterGroup) o).getCascading() ? " cascading[" : "[")
                    + order(((ParameterGroup) o).listIterator()) + "] " : ((ReportParameter) o).isSystem() ? "" : ((ReportParameter) o).getName() + " ";
        }
        return text;
    }

    @Test
    public void twoReportRangesOnOneQueryEachStampEveryRow() throws Exception {
        // Ordered by id, so both ranges should list North1, South2, North3, East4, South5.
        m_query.setQuery("select region,id from report_range_sales order by id", false);
        DataRangeCollection ranges = m_book.getDataRangeCollection(0);
        // col takes 1 and then 4, giving one range over B2:C2 and one over E2:F2, both bound to
        // the same query.
        for (int col = 1; col < 5; col += 3) {
            ranges.setDataQuery(ranges.createReportRange("Rep" + col, 1, col, 1, col + 1), m_query);
            // The first row holds the field formulas [region] and [id], which the refresh repeats
            // down for every row.
            m_book.setFormula(1, col, "[region]");
            m_book.setFormula(1, col + 1, "[id]");
        }
        m_book.getDataSourceCollection().refresh();
        StringBuilder text = new StringBuilder();
        // Each line joins B and C, then E and F, so a row missing from either range shows as a
        // mismatch.
        for (int row = 1; row < 6; row++)
            text.append(m_book.getText(row, 1)).append(m_book.getText(row, 2)).append('|')
                    .append(m_book.getText(row, 4)).append(m_book.getText(row, 5)).append('\n');
        assertEquals("North1|North1\nSouth2|South2\nNorth3|North3\nEast4|East4\nSouth5|South5\n", text.toString());
    }

    @Test
    public void aReportParameterKeepsItsDefaultAndTheQueryTakesIt() throws Exception {
        // A string parameter, pRegion, with default North; the query below names it as :pRegion.
        ReportParameter parameter = m_book.getBook().getReportParameterCollection().factory("pRegion", null,
                ReportParameter.EType.EString, "North", true, false, false, false, false, false);
        JDBCQueryDefinitionHandler handler = JDBCQueryDefinitionHandlerImpl.getInstance().getAPI();
        // The query's definition is loaded, given custom SQL and saved without running it; only
        // the refresh below runs it.
        JDBCQueryDef definition = handler.loadQuery(m_query, null, null, false, false);
        definition.setCustomSQL("select id, region from report_range_sales where region = :pRegion order by id");
        handler.saveQuery(m_query, definition, DataQueryImpl.MetaDataMode.DO_NOT_RUN_QUERY);
        DataRangeCollection ranges = m_book.getDataRangeCollection(0);
        ranges.setDataQuery(ranges.factory("Range1", 0, 0), m_query);
        m_book.getDataSourceCollection().refresh();
        // The default must still be North after the refresh. The range must start at A1 and hold
        // only the two North sales, ids 1 and 3, with A3 left empty.
        assertEquals("North", parameter.getDefaultValue());
        assertEquals("1 North, 3 North, ", m_book.getText(0, 0) + " " + m_book.getText(0, 1) + ", "
                + m_book.getText(1, 0) + " " + m_book.getText(1, 1) + ", " + m_book.getText(2, 0));
    }

    @Test
    public void aBooleanParameterValueKeepsItsTruth() throws Exception {
        // With the same type code, "1" and "true" both read as true and "0" reads as false.
        assertEquals(true, new ReportParameterValue(m_book.getBook().getGroup(), (short) 7, "1").getBoolean());
        assertEquals(true, new ReportParameterValue(m_book.getBook().getGroup(), (short) 7, "true").getBoolean());
        assertEquals(false, new ReportParameterValue(m_book.getBook().getGroup(), (short) 7, "0").getBoolean());
    }

    @Test
    public void anXmlRangeFillsItsCellsThroughAStylesheet() throws Exception {
        m_query.setQuery("select region,id,amount from report_range_sales order by id", false);
        DataRangeCollection ranges = m_book.getDataRangeCollection(0);
        // The range starts at A1; what the stylesheet produces sets its size.
        DataRange range = ranges.factory("Xml", 0, 0);
        ranges.setDataQuery(range, m_query);
        // The RSML_TO_DRML stylesheet turns the query's result rows into the range's cells.
        range.getXSLTDocument().setDocument(RSML_TO_DRML);
        m_book.getDataSourceCollection().refresh();
        // A header row plus five data rows over three columns gives A1:C6.
        assertEquals("A1:C6", range.getRange().toString());
        assertEquals("region", m_book.getText(0, 0));
        // A5 holds id 4, the East sale. B5 reads back as the number 4 because each cell's type
        // comes from the query's metadata.
        assertEquals("East", m_book.getText(4, 0));
        assertEquals(4, m_book.getNumber(4, 1), 0);
        // C6 holds id 5's amount, 75.
        assertEquals(75, m_book.getNumber(5, 2), 0);
    }
}
