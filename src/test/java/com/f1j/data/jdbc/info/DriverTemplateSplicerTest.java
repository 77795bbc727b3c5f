package com.f1j.data.jdbc.info;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DriverTemplateSplicerTest {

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
        assertEquals("jdbc:thin:@db1", DriverTemplateSplicer.spliceTemplate(TEMPLATE, values));
    }

    @Test
    public void theTemplatesEscapedCharactersComeOutPlain() {
        Map<String, String> values = new HashMap<String, String>();
        values.put("path", "data");
        assertEquals("file:{data}", DriverTemplateSplicer.spliceTemplate("file:\\{{[path]}\\}", values));
    }
}
