package com.f1j.ss.report;

import com.f1j.ss.ConditionalFormat;

import java.util.Arrays;
import java.util.Vector;

/**
 * The distinct sets of conditional formats of the cells of a template. Each set is named once,
 * from C1 upward, in the order the cells ask for them.
 */
public class ConditionalFormatCollection {
	private final Vector m_serializers = new Vector();

	/** Starts empty; the cells of the template fill it as they are written. */
	ConditionalFormatCollection(TemplateModel template) {
	}

	/**
	 * The serializer of an equal set of formats, made and named when the set is new.
	 */
	public ConditionalFormatXmlSerializer getSerializerForConditionalFormats(ConditionalFormat[] formats) {
		for (int i = 0; i < m_serializers.size(); i++) {
			ConditionalFormatXmlSerializer s = (ConditionalFormatXmlSerializer) m_serializers.get(i);
			if (Arrays.equals(s.getConditionalFormats(), formats))
				return s;
		}
		ConditionalFormatXmlSerializer s = new ConditionalFormatXmlSerializer("C" + (m_serializers.size() + 1), formats);
		m_serializers.add(s);
		return s;
	}
}
