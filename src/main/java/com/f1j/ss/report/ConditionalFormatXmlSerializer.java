package com.f1j.ss.report;

import com.f1j.ss.ConditionalFormat;

/**
 * A named set of conditional formats, as the cells of the generated stylesheet refer to it.
 */
public class ConditionalFormatXmlSerializer {
	private final String m_name;
	private final ConditionalFormat[] m_formats;

	ConditionalFormatXmlSerializer(String name, ConditionalFormat[] formats) {
		m_name = name;
		m_formats = formats;
	}

	public String getName() {
		return m_name;
	}

	ConditionalFormat[] getConditionalFormats() {
		return m_formats;
	}
}
