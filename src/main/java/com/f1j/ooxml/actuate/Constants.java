/*
 * Collects the namespace URIs, content types and relationship types used by the properties-part
 * readers and writers in this package. DataCacheRW, DesignRW and InstRW each pair the common
 * namespace with the ess prefix, and each registers one of the three properties content types.
 * Extending the office constants interface lets any class that implements this one use both sets
 * of names unqualified.
 */
package com.f1j.ooxml.actuate;

import com.f1j.ooxml.ContentType;
import com.f1j.ooxml.RelationshipType;

public interface Constants extends com.f1j.ooxml.office.Constants {

	/**
	 * Default namespace of the three properties parts; NAMESPACE_ESS is bound to the ess prefix
	 * beside it in each reader/writer's namespace map.
	 */
	static final String NAMESPACE_AC_COMMON	=	"http://schemas.obvivio.com/actuate/10/common";
	static final String NAMESPACE_ESS	=	"http://schemas.obvivio.com/espreadsheet/10/main";
	
	/**
	 * XML content types, one per properties part: design is used by DesignRW, instance by InstRW
	 * and dataCache by DataCacheRW.
	 */
	static final ContentType CONTENT_AC_DESIGN_PROPERTIES = new ContentType("application/vnd.ac-common.design-properties+xml");
	static final ContentType CONTENT_AC_INSTANCE_PROPERTIES = new ContentType("application/vnd.ac-common.instance-properties+xml");
	static final ContentType CONTENT_AC_DATACACHE_PROPERTIES = new ContentType("application/vnd.ac-common.dataCache-properties+xml");
	/**
	 * Content types for the ess workbook forms and its instance cache, as distinct from the XML
	 * properties parts above.
	 */
	static final ContentType CONTENT_ESS_BINARY_WORKBOOK = new ContentType("application/vnd.ac-espreadsheet.workbook");
	static final ContentType CONTENT_ESS_EXCEL_97_WORKBOOK = new ContentType("application/vnd/ac-espreadsheet.excel-97-workbook");
	static final ContentType CONTENT_ESS_OPEN_XML_MACRO_ENABLED_WORKBOOK = new ContentType("application/vnd/ac-espreadsheet.openxml-macroEnabled-workbook");
	static final ContentType CONTENT_ESS_INSTANCE_CACHE = new ContentType("application/vnd.ac-espreadsheet.instance-cache");

	/**
	 * Relationship types by which a package links a part to its properties, cache, template,
	 * design, executable, instance and view parts.
	 */
	static final RelationshipType RELATIONSHIP_DESIGN_PROPERTIES = new RelationshipType("http://schemas.obvivio.com/reportDocument/10/relationships/design-properties");
	static final RelationshipType RELATIONSHIP_INSTANCE_CACHE = new RelationshipType("http://schemas.obvivio.com/reportDocument/10/relationships/instanceCache");
	static final RelationshipType RELATIONSHIP_INSTANCE_PROPERTIES = new RelationshipType("http://schemas.obvivio.com/reportDocument/10/relationships/instance-properties");
	static final RelationshipType RELATIONSHIP_DATACACHE_PROPERTIES = new RelationshipType("http://schemas.obvivio.com/reportDocument/10/relationships/dataCache-properties");
	static final RelationshipType RELATIONSHIP_PASSTHROUGH_TEMPLATE = new RelationshipType("http://schemas.obvivio.com/reportDocument/10/relationships/passthrough-template");
	static final RelationshipType RELATIONSHIP_PASSTHROUGH_XLSM_TEMPLATE = new RelationshipType("http://schemas.obvivio.com/reportDocument/10/relationships/passthrough-xlsm-template");
	static final RelationshipType RELATIONSHIP_REPORT_DESIGN = new RelationshipType("http://schemas.obvivio.com/reportDocument/10/relationships/reportDesign");
	static final RelationshipType RELATIONSHIP_REPORT_EXECUTABLE = new RelationshipType("http://schemas.obvivio.com/reportDocument/10/relationships/reportExecutable");
	static final RelationshipType RELATIONSHIP_REPORT_INSTANCE = new RelationshipType("http://schemas.obvivio.com/reportDocument/10/relationships/reportInstance");
	static final RelationshipType RELATIONSHIP_REPORT_VIEW = new RelationshipType("http://schemas.obvivio.com/reportDocument/10/relationship/reportView");
}
