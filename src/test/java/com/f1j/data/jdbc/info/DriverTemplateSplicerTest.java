/*
 * Checks how DriverTemplateSplicer fills a driver's URL template from named values, and that
 * DriverInfoReader keeps a template whose prompts are only partly named. Braced blocks hold a
 * prefix and a bracketed name, and a block whose value is empty or absent drops out together with
 * its prefix.
 */
package com.f1j.data.jdbc.info;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DriverTemplateSplicerTest {

    /**
     * Three blocks: host after "@", port after ":" and database after "/".
     */
    private static final String TEMPLATE = "jdbc:thin:@{[host*]}{:[#port=1521]}{/[database]}";

    @Test
    public void theConnectionUrlIsSplicedFromTheDriversTemplate() {
        Map<String, String> values = new HashMap<String, String>();
        values.put("host", "db1");
        values.put("port", "5000");
        values.put("database", "sales");
        assertEquals("jdbc:thin:@db1:5000/sales", DriverTemplateSplicer.spliceTemplate(TEMPLATE, values));
    }

    @Test
    public void aBlockWithoutValueIsLeftOutWithItsPrefix() {
        Map<String, String> values = new HashMap<String, String>();
        values.put("host", "db1");
        values.put("port", "");
        // Port is empty and database absent, so both blocks drop out with their ":" and "/", and
        // the "=1521" in the port block does not fill in.
        assertEquals("jdbc:thin:@db1", DriverTemplateSplicer.spliceTemplate(TEMPLATE, values));
    }

    @Test
    public void theTemplatesEscapedCharactersComeOutPlain() {
        Map<String, String> values = new HashMap<String, String>();
        values.put("path", "data");
        // The backslash-escaped braces come out as plain braces around the spliced path.
        assertEquals("file:{data}", DriverTemplateSplicer.spliceTemplate("file:\\{{[path]}\\}", values));
    }

    @Test
    public void dollarsAndBackslashesOfAValueComeOutAsGiven() {
        Map<String, String> values = new HashMap<String, String>();
        // Values are put in as given: the backslashes and "$2" are not read as replacement syntax.
        values.put("host", "db1\\sql$2");
        values.put("database", "C:\\data\\sales");
        assertEquals("jdbc:thin:@db1\\sql$2/C:\\data\\sales", DriverTemplateSplicer.spliceTemplate(TEMPLATE, values));
    }

    @Test
    public void aPromptWithoutNameLeavesTheOtherTemplatesOfTheFile() throws Exception {
        Path file = Files.createTempFile("drivers", ".xml");
        try {
            // The first prompt has no name attribute, and the second names port.
            Files.write(file, ("<drivers><driver.template driver=\"org.Driver\" name=\"Thin\" template=\"" + TEMPLATE + "\">"
                    + "<prompt prompt=\"Host\"/><prompt name=\"port\" prompt=\"Port\"/></driver.template></drivers>")
                    .getBytes(StandardCharsets.UTF_8));
            DriverURLTemplateInfo[] infos = new DriverInfoReader(file.toString()).getDriverInfo();
            // The reader still returns the one template, with its named prompt.
            assertEquals(1, infos.length);
            assertEquals("Thin", infos[0].getName());
            assertEquals("Port", infos[0].getDriverParameter("port").getPrompt());
        } finally {
            Files.delete(file);
        }
    }
}
