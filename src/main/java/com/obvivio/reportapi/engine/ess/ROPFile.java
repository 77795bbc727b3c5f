/*
 * Reads a parameter definition file: a ten-byte decimal header is parsed and compared with
 * ROP_VERSION_ACTUATE8, and only on a match is the rest of the stream parsed as XML through
 * XMLBase. init() walks the ReportParameters elements under the root and hands each Group, Simple
 * and UserDefined child to a reader. The readers build ROPParameter objects, with table and struct
 * fields nested under their owner. findParameter() then searches the top-level list they filled.
 */
package com.obvivio.reportapi.engine.ess;

import com.f1j.util.F1Exception;
import com.f1j.util.StringHelpers;
import com.f1j.xml.XMLBase;
import com.f1j.xml.dom.Node;
import com.f1j.xml.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ROPFile extends XMLBase {
	/**
	 * In decimal this is 4294901762, exactly ten digits, so it can match the ten-byte header that
	 * init() reads.
	 */
	public static final long ROP_VERSION_ACTUATE8		= 0xFFFF0002L; 
	
	private final ArrayList<ROPParameter> m_children;
	
	ROPFile(final InputStream file) throws F1Exception, IOException {
		m_children = new ArrayList<ROPParameter>();
		init(file);
	}

	/**
	 * If fewer than ten bytes are read, or the version differs, the XML is never parsed and the
	 * parameter list stays empty; a header that is not a decimal number makes the Long constructor
	 * throw NumberFormatException.
	 */
	private void init(final InputStream file) throws IOException, F1Exception {
		final byte[] header = new byte[10];
		int nRead = file.read(header);
		if (nRead == 10) {
			long version = new Long(new String(header)).longValue();
			if (version == ROP_VERSION_ACTUATE8) {
				initDocument(file);
				NodeList nodes = getDocumentElement().getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					if (node.getNodeName().equalsIgnoreCase("ReportParameters")) {
						readReportParameters(node);
					}
				}
			}
		}
	}
	
	private void readReportParameters(final Node reportParameters) {
		NodeList parameters = reportParameters.getChildNodes();
		for (int i = 0; i < parameters.getLength(); i++) {
			Node node = parameters.item(i);
			String name = node.getNodeName();
			if (name.equalsIgnoreCase("Group")) {
				readGroup(node);
			} else if (name.equalsIgnoreCase("Simple")) {
				readSimpleParameter(null, node);
			} else if (name.equalsIgnoreCase("UserDefined")) {
				readTableOrStructParameter(node);
			}
		}
	}
	
	/**
	 * Simple and UserDefined children of a Group are added at top level, so the grouping itself is
	 * not kept.
	 */
	private void readGroup(final Node groupNode) {
		NodeList parameters = groupNode.getChildNodes();
		for (int i = 0; i < parameters.getLength(); i++) {
			Node node = parameters.item(i);
			String name = node.getNodeName();
			if (name.equalsIgnoreCase("Simple")) {
				readSimpleParameter(null, node);
			}else if (name.equalsIgnoreCase("UserDefined")) {
				readTableOrStructParameter(node);
			}
		}
	}
	
	/**
	 * A null parent puts the parameter at top level; otherwise it becomes a field of a table or
	 * struct. Missing attributes take the given defaults: EchoValue true, Required and Hidden
	 * false.
	 */
	private void readSimpleParameter(final ROPParameter parent, final Node node) {
		String name = getStringAttribute(node, "Name", "");
		ROPParameter param = new ROPParameter(name, false);
		param.setRequired(getBooleanAttribute(node, "Required", false));
		param.setHidden(getBooleanAttribute(node, "Hidden", false));
		param.setEcho(getBooleanAttribute(node, "EchoValue", true));
		if (parent != null) {
			parent.addChild(param);
		} else {
			m_children.add(param);
		}
	}
	
	/**
	 * A UserDefined element of any other Type is skipped along with its children. The table or
	 * struct itself is always top-level, and its FieldDefinition elements, reached through
	 * TableDefinition and then RecordDefinition, become its children.
	 */
	private void readTableOrStructParameter(final Node node) {
		String type = node.getAttribute("Type");
		if (type.equalsIgnoreCase("Table") || type.equalsIgnoreCase("Struct")) {
			String name = node.getAttribute("Name");
			ROPParameter param = new ROPParameter(name, true);
			m_children.add(param);
	
			NodeList parameters = node.getChildNodes();
			for (int i = 0; i < parameters.getLength(); i++) {
				Node child = parameters.item(i);
				if (child.getNodeName().equalsIgnoreCase("TableDefinition")) {
					readTableDefinition(param, child);
				}
			}
		}
	}
	
	private void readTableDefinition(final ROPParameter parent, final Node tableDefinition) {
		assert (parent != null);
		NodeList parameters = tableDefinition.getChildNodes();
		for (int i = 0; i < parameters.getLength(); i++) {
			Node node = parameters.item(i);
			if (node.getNodeName().equalsIgnoreCase("RecordDefinition")) {
				readRecordDefinition(parent, node);
			}
		}
	}
	
	private void readRecordDefinition(final ROPParameter parent, final Node recordDefinition) {
		assert (parent != null);
		NodeList parameters = recordDefinition.getChildNodes();
		for (int i = 0; i < parameters.getLength(); i++) {
			Node node = parameters.item(i);
			if (node.getNodeName().equalsIgnoreCase("FieldDefinition")) {
				readSimpleParameter(parent, node);
			}
		}
	}
	
	//=========================================================================
	ROPParameter findParameter(final String name) {
		// Only top-level parameters are searched, and the first match wins; a field must be looked
		// up on its table or struct. Returns null when nothing matches.
		for (ROPParameter param : m_children) {
			if (StringHelpers.equals(param.getName(), name)) {
				return (param);
			}
		}
		return null;
	}
	
}
