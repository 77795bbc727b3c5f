package com.f1j.ss;

import static org.junit.Assert.assertEquals;

import com.f1j.util.TrialSwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The functions of the engine's table, evaluated in a new book, by kind; each kind with the right
 * values and the error values of bad arguments.
 */
public class FunctionLibraryTest {
    private BookModel m_model;
    private int m_row = 20;

    @Before
    public void setUp() throws Exception {
        TrialSwitch.off();
        m_model = BookModel.Factory.create();
        for (int i = 0; i < 10; i++) {
            m_model.setNumber(0, i, 0, i + 1);
            m_model.setNumber(0, i, 1, 2 * (i + 1) + 1);
        }
        m_model.setText(0, 10, 0, "text");
        m_model.setFormula(0, 11, 0, "TRUE");
    }

    @After
    public void tearDown() {
        TrialSwitch.on();
    }

    private double value(String formula) throws Exception {
        m_model.setFormula(0, m_row, 0, formula);
        return m_model.getNumber(0, m_row++, 0);
    }

    private String text(String formula) throws Exception {
        m_model.setFormula(0, m_row, 0, formula);
        return m_model.getText(0, m_row++, 0);
    }

    // the engine's error code of the formula's result, 0 for none
    private int error(String formula) throws Exception {
        m_model.setFormula(0, m_row, 0, "IF(ISERROR(" + formula + "),ERROR.TYPE(" + formula + "),0)");
        return (int) m_model.getNumber(0, m_row++, 0);
    }

    @Test
    public void listStatistics() throws Exception {
        assertEquals(2.5, value("MEDIAN(1,2,3,4)"), 0);
        assertEquals(4, value("GEOMEAN(2,8)"), 1e-12);
        assertEquals(5.028375962, value("HARMEAN(4,5,8,7,11,4,3)"), 1e-9);
        assertEquals(1.020408163, value("AVEDEV(4,5,6,7,5,4,3)"), 1e-9);
        assertEquals(-0.151799637, value("KURT(3,4,5,2,3,4,5,6,4,7)"), 1e-9);
        assertEquals(4, value("MODE(5.6,4,4,3,2,4)"), 0);
        assertEquals(8, value("RANK(3,A1:A10)"), 0);
        assertEquals(3, value("RANK(3,A1:A10,1)"), 0);
        assertEquals(0.333, value("PERCENTRANK({13,12,11,8,4,3,2,1,1,1},2)"), 0);
        assertEquals(0.595, value("PERCENTRANK({13,12,11,8,4,3,2,1,1,1},5.43)"), 0);
        assertEquals(3.777777778, value("TRIMMEAN({4,5,6,7,2,3,4,5,1,2,3},0.2)"), 1e-9);
        assertEquals(0.090574197, value("ZTEST({3,6,7,8,6,5,4,2,1,9},4)"), 1e-9);
        // text in a range counts 0 and TRUE 1: (9 + 10 + 0 + 1) / 4
        assertEquals(5, value("AVERAGEA(A9:A12)"), 0);
        assertEquals(1, value("MAXA(A11:A12)"), 0);
        assertEquals(-1, value("MINA(A11:A12,-1)"), 0);
        assertEquals(2, value("INDEX(FREQUENCY(A1:A10,{2,4}),1,1)"), 0);
        assertEquals(2, value("INDEX(FREQUENCY(A1:A10,{2,4}),2,1)"), 0);
        assertEquals(6, value("INDEX(FREQUENCY(A1:A10,{2,4}),3,1)"), 0);

        assertEquals(3, error("MEDIAN(\"x\")"));
        assertEquals(6, error("MEDIAN(A11)"));
        assertEquals(6, error("GEOMEAN(-1,2)"));
        assertEquals(6, error("HARMEAN(0)"));
        assertEquals(6, error("AVEDEV(A11)"));
        assertEquals(2, error("KURT(1,2)"));
        assertEquals(7, error("MODE(1,2,3)"));
        assertEquals(7, error("RANK(99,A1:A10)"));
        assertEquals(7, error("PERCENTRANK({1,2},5)"));
        assertEquals(6, error("TRIMMEAN({1,2},1)"));
        assertEquals(2, error("ZTEST({1},2)"));
        assertEquals(3, error("AVERAGEA(\"x\")"));
        assertEquals(7, error("MAXA(A1:A10,NA())"));
        assertEquals(2, error("MINA(1/0)"));
        assertEquals(7, error("FREQUENCY(A1:A10,NA())"));
    }

    @Test
    public void distributions() throws Exception {
        assertEquals(0.0733880348, value("TDIST(2,10,2)"), 1e-9);
        assertEquals(0.0273224650, value("TDIST(1.959999998,60,1)"), 1e-9);
        assertEquals(1.959999413, value("TINV(0.054645,60)"), 1e-8);
        assertEquals(0.685470581, value("BETADIST(2,8,10,1,3)"), 1e-9);
        assertEquals(2, value("BETAINV(0.685470581,8,10,1,3)"), 1e-8);
        assertEquals(0.050000589, value("CHIDIST(18.307,10)"), 1e-9);
        assertEquals(18.306973457, value("CHIINV(0.050001,10)"), 1e-8);
        assertEquals(0.01, value("FDIST(15.20686486,6,4)"), 1e-9);
        assertEquals(15.206864861, value("FINV(0.01,6,4)"), 1e-8);
        assertEquals(0.032639130, value("GAMMADIST(10.00001131,9,2,FALSE)"), 1e-9);
        assertEquals(0.068094004, value("GAMMADIST(10.00001131,9,2,TRUE)"), 1e-9);
        assertEquals(10.000011191, value("GAMMAINV(0.068094,9,2)"), 1e-8);
        assertEquals(4, value("CRITBINOM(6,0.5,0.75)"), 0);
        assertEquals(0.363261094, value("HYPGEOMDIST(1,4,8,20)"), 1e-9);
        assertEquals(0.055048660, value("NEGBINOMDIST(10,5,0.25)"), 1e-9);

        assertEquals(6, error("TDIST(-1,10,2)"));
        assertEquals(6, error("TDIST(1,10,3)"));
        assertEquals(6, error("TINV(0,5)"));
        assertEquals(6, error("BETADIST(5,8,10,1,3)"));
        assertEquals(6, error("BETAINV(2,8,10)"));
        assertEquals(6, error("CHIDIST(-1,2)"));
        assertEquals(6, error("CHIINV(2,2)"));
        assertEquals(6, error("FDIST(-1,2,2)"));
        assertEquals(6, error("FINV(2,1,1)"));
        assertEquals(6, error("GAMMADIST(-1,1,1,TRUE)"));
        assertEquals(6, error("GAMMAINV(2,1,1)"));
        assertEquals(6, error("CRITBINOM(-1,0.5,0.5)"));
        assertEquals(6, error("HYPGEOMDIST(5,4,8,20)"));
        assertEquals(6, error("NEGBINOMDIST(1,0,0.5)"));
        assertEquals(3, error("CHIDIST(\"x\",2)"));
    }

    @Test
    public void regressionAndTests() throws Exception {
        // B = 2A + 1 exactly
        assertEquals(2, value("INDEX(LINEST(B1:B10,A1:A10),1,1)"), 1e-12);
        assertEquals(1, value("INDEX(LINEST(B1:B10,A1:A10),1,2)"), 1e-12);
        assertEquals(value("RSQ(A1:A10,B1:B10^2)"), value("INDEX(LINEST(A1:A10,B1:B10^2,TRUE,TRUE),3,1)"), 1e-12);
        assertEquals(25, value("INDEX(TREND(B1:B10,A1:A10,{11,12}),1,2)"), 1e-9);
        assertEquals(2, value("INDEX(LOGEST({2,4,8,16},{1,2,3,4}),1,1)"), 1e-12);
        assertEquals(1, value("INDEX(LOGEST({2,4,8,16},{1,2,3,4}),1,2)"), 1e-12);
        assertEquals(32, value("GROWTH({2,4,8,16},{1,2,3,4},5)"), 1e-9);
        assertEquals(10.607253086, value("FORECAST(30,{6,7,9,15,21},{20,28,31,38,40})"), 1e-9);
        assertEquals(0.048387097, value("INTERCEPT({2,3,9,1,8},{6,5,11,7,5})"), 1e-9);
        assertEquals(0.648317847, value("FTEST({6,7,9,15,21},{20,28,31,38,40})"), 1e-9);
        assertEquals(0.196015785, value("TTEST({3,4,5,8,9,1,2,4,5},{6,19,3,2,14,4,5,17,1},2,1)"), 1e-9);
        assertEquals(0.8, value("PROB({0,1,2,3},{0.2,0.3,0.1,0.4},1,3)"), 1e-12);
        double[][] actual = { { 58, 35 }, { 11, 25 }, { 10, 23 } };
        double[][] expected = { { 45.35, 47.65 }, { 17.56, 18.44 }, { 16.09, 16.91 } };
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 2; c++) {
                m_model.setNumber(0, r, 4 + c, actual[r][c]);
                m_model.setNumber(0, r, 6 + c, expected[r][c]);
            }
        // two degrees of freedom
        assertEquals(0.000308192, value("CHITEST(E1:F3,G1:H3)"), 1e-9);

        assertEquals(3, error("LINEST(\"a\")"));
        assertEquals(6, error("LOGEST({-1,2})"));
        assertEquals(4, error("TREND({1,2,3},{1,2})"));
        assertEquals(6, error("GROWTH({1,2},{1,1})"));
        assertEquals(2, error("FORECAST(1,{1,2},{1,1})"));
        assertEquals(7, error("INTERCEPT({1,2},{1,2,3})"));
        assertEquals(2, error("CHITEST({1,2},{0,1})"));
        assertEquals(2, error("FTEST({1},{2,3})"));
        assertEquals(6, error("TTEST({1,2},{3,4},3,1)"));
        assertEquals(7, error("TTEST({1,2},{3,4,5},2,1)"));
        assertEquals(6, error("PROB({1,2},{0.5,0.6},1)"));
    }

    @Test
    public void japaneseTextFunctions() throws Exception {
        // the engine's era table: 2024-03-15 counts in the era from 1989
        assertEquals("\u5E73\u621036\u5E7403\u670815\u65E5", text("DATESTRING(45366)"));
        assertEquals("\u4E00\u4E07\u4E8C\u5343\u4E09\u767E\u56DB\u5341\u4E94", text("NUMBERSTRING(12345,1)"));
        assertEquals("\u58F1\u842C\u5F10\u9621\u53C2\u767E\u56DB\u62FE\u4F0D", text("NUMBERSTRING(12345,2)"));
        assertEquals("\u4E00\u3007\u4E94", text("NUMBERSTRING(105,3)"));
        assertEquals("text", text("PHONETIC(A11)"));

        assertEquals(3, error("DATESTRING(-1)"));
        assertEquals(3, error("NUMBERSTRING(1,4)"));
        assertEquals(7, error("PHONETIC(1)"));
    }

    @Test
    public void arrayConstants() throws Exception {
        // a formula met again is matched with the first by its array constant, and one that
        // differs in a value only stays apart
        assertEquals(62.91, value("SUM({45.35;17.56})"), 1e-9);
        assertEquals(62.91, value("SUM({45.35;17.56})"), 1e-9);
        assertEquals(63.91, value("SUM({46.35;17.56})"), 1e-9);
        assertEquals(162, value("SUM({45.35,47.65;17.56,18.44;16.09,16.91})"), 1e-9);
    }

    @Test
    public void dateConversions() throws Exception {
        assertEquals(45366, value("DATEVALUE(\"3/15/2024\")"), 0);
        assertEquals(6.5 / 24, value("TIMEVALUE(\"6:30\")"), 1e-12);
        assertEquals(3, error("DATEVALUE(\"xyz\")"));
    }

    @Test
    public void copyAndPasteWithoutWindow() throws Exception {
        m_model.setFormula(0, 0, 1, "A1*10");
        m_model.setFormula(0, 1, 1, "SUM(A1:A2)");
        m_model.setSelection(0, 0, 1, 1);
        m_model.editCopy();
        m_model.setSelection(0, 3, 0, 3);
        m_model.editPaste();
        assertEquals(1, m_model.getNumber(0, 0, 3), 0);
        assertEquals(2, m_model.getNumber(0, 1, 3), 0);
        assertEquals("=D1*10", m_model.getEntry(0, 0, 4));
        assertEquals("=SUM(D1:D2)", m_model.getEntry(0, 1, 4));
        assertEquals(10, m_model.getNumber(0, 0, 4), 0);
        assertEquals(3, m_model.getNumber(0, 1, 4), 0);
    }

    @Test
    public void boundsEmptyCellsAndCriteria() throws Exception {
        // one index past the height of a column or of an array
        assertEquals(4, error("INDEX(A1:A10,11)"));
        assertEquals(4, error("INDEX({1;2;3},4)"));
        // an empty cell before the cash flows
        m_model.setNumber(0, 41, 2, -100);
        m_model.setNumber(0, 42, 2, 110);
        assertEquals(0.1, value("IRR(C41:C43)"), 1e-9);
        // a database of text alone, and a star with more question marks than characters left
        m_model.setText(0, 0, 9, "f");
        m_model.setText(0, 1, 9, "text");
        m_model.setText(0, 2, 9, "ab");
        m_model.setText(0, 0, 11, "f");
        m_model.setText(0, 0, 12, "f");
        m_model.setText(0, 1, 12, "t*????");
        assertEquals(2, error("DAVERAGE(J1:J3,\"f\",L1:L2)"));
        assertEquals(0, value("DCOUNTA(J1:J3,\"f\",M1:M2)"), 0);
        m_model.setText(0, 1, 12, "t*???");
        assertEquals(1, value("DCOUNTA(J1:J3,\"f\",M1:M2)"), 0);
    }

    @Test
    public void ifWithoutFalseValueCopiedToAnotherBook() throws Exception {
        m_model.setFormula(0, 0, 1, "IF(A1>5,100)");
        m_model.setFormula(0, 1, 1, "IF(A1<5,100)");
        BookModel other = BookModel.Factory.create();
        other.copyRange(0, 0, 1, 1, 1, m_model, 0, 0, 1, 1, 1);
        assertEquals("=IF(A1>5,100)", other.getEntry(0, 0, 1));
        // a false test gives the test's own FALSE
        other.setFormula(0, 2, 1, "AND(ISLOGICAL(B1),NOT(B1))");
        assertEquals(1, other.getNumber(0, 2, 1), 0);
        assertEquals(100, other.getNumber(0, 1, 1), 0);
    }
}
