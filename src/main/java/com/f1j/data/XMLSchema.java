/*
 * Supplies a complete W3C XML Schema as one string constant, returned unchanged by a single
 * accessor. The schema's root element "range" holds an optional "groups" element, then any number
 * of Header elements (column, style), then any number of Body elements (row, defined-name,
 * conditional). Rows hold conditionals and cells, and cells hold text mixed with nested inline b,
 * i, u, s and font markup. Identity constraints on "range" tie style names to the attributes that
 * reference them. Shared attribute groups and simple types keep the formatting rules for row, cell
 * and style in one place.
 */
package com.f1j.data;

/**
 * Package-private, with no constructor shown, so only code in com.f1j.data can create an instance,
 * and it must do so to call getSchema even though the text is static. In the returned schema,
 * several pattern facets in one restriction act as alternatives, and each XSD pattern must match
 * the whole value. For example, border accepts "Continuous2" through borderAsName, or 13 through
 * borderAsNumber (range 0 to 13). A value of 14 fails both members of the union, so it is
 * rejected.
 */
class XMLSchema
{
	/**
	 * The Header choice comes before the Body choice inside one sequence, so a style or column
	 * placed after a row fails validation. The key on style names requires every style element to
	 * carry a name, and no two may share one. The unique constraint on virtual-range names allows
	 * a name to be missing but not repeated. The keyrefs fail when a style's base-style, or a
	 * row's or cell's style, names no declared style; an element that omits the attribute passes.
	 * rowHeight accepts "auto" in any case or a double of 0 or more, so "-1" is rejected.
	 */
	private static final String m_strSchema =
			"<?xml version=\"1.0\" encoding=\"UTF-8\" ?> "+
			"<schema "+
				"targetNamespace=\"http://www.obvivio.com/drml\" " +
				"xmlns=\"http://www.w3.org/2001/XMLSchema\" " +
				"xmlns:drml=\"http://www.obvivio.com/drml\" " +
				"elementFormDefault=\"qualified\" > " +
				"   " +
				"<element name=\"range\"> " +
					"<complexType> " +
						"<sequence> " +
							"<element ref=\"drml:groups\" minOccurs=\"0\" maxOccurs=\"1\"/> " +
							//DRML header
							"<choice minOccurs=\"0\" maxOccurs=\"unbounded\"> " +
								"<element ref=\"drml:Header\" minOccurs=\"0\" maxOccurs=\"unbounded\"/> " +
							"</choice> " +
							//DRML body
							"<choice minOccurs=\"0\" maxOccurs=\"unbounded\"> " +
								"<element ref=\"drml:Body\" minOccurs=\"0\" maxOccurs=\"unbounded\"/> " +
							"</choice> " +
						"</sequence> " +
						//attributes of the drml element
						"<attribute name=\"version\" type=\"integer\"/> " +
						"<attribute name=\"height\" type=\"double\"/> " +
						"<attribute name=\"height-centimeters\" type=\"double\"/> " +
						"<attribute name=\"height-inches\" type=\"double\"/> " +
						"<attribute name=\"height-twips\" type=\"double\"/> " +
						"<attribute name=\"column-width\" type=\"double\"/> " +
						"<attribute name=\"data-local\" type=\"boolean\"/> " +
						"<attribute name=\"attribute-local\" type=\"boolean\"/> " +
					"</complexType> " +
					//constraints
					//unique virtual range
					"<unique name=\"uniqueVRange\"> " +
						"<selector xpath=\".//drml:virtual-range\"/> " +
						"<field xpath=\"@name\"/> " +
					"</unique> " +
					//unique style
					"<key name=\"keyStyle\"> " +
						"<selector xpath=\".//drml:style\"/> " +
						"<field xpath=\"@name\"/> " +
					"</key> " +
					//styles referenced as base styles
					"<keyref name=\"styleRefStyle\" refer=\"drml:keyStyle\"> " +
						"<selector xpath=\".//drml:style\"/> " +
						"<field xpath=\"@base-style\"/> " +
					"</keyref> " +
					//styles referenced from rows
					"<keyref name=\"styleRefRow\" refer=\"drml:keyStyle\"> " +
						"<selector xpath=\".//drml:row\"/> " +
						"<field xpath=\"@style\"/> " +
					"</keyref> " +
					//styles referenced from cells
					"<keyref name=\"styleRefCell\" refer=\"drml:keyStyle\"> " +
						"<selector xpath=\".//drml:cell\"/> " +
						"<field xpath=\"@style\"/> " +
					"</keyref> " +
				"</element> " +
				" " +
				//DRML header and body are abstract elements that may be substituted by other elements
				"<element name=\"Header\" abstract=\"true\"/> " +
				" " +
				"<element name=\"Body\" abstract=\"true\"/> " +
				" " +
				//column header
				"<element name=\"column\" substitutionGroup=\"drml:Header\"> " +
					"<complexType> " +
						"<attribute name=\"width\" type=\"drml:positiveDouble\"/> " +
						"<attribute name=\"hidden\" type=\"boolean\"/> " +
						"<attribute name=\"skip\" type=\"positiveInteger\"/> " +
					"</complexType> " +
				"</element> " +
				" " +
				//defined name
				"<element name=\"defined-name\" substitutionGroup=\"drml:Body\"> " +
					"<complexType> " +
						"<simpleContent> " +
							"<extension base=\"string\"> " +
								"<attribute name=\"name\" type=\"string\"/> " +
							"</extension> " +
						"</simpleContent> " +
					"</complexType> " +
				"</element> " +
				" " +
				//group; recursive definition with virtual-range
				"<element name=\"group\"> " +
					"<complexType> " +
						"<sequence> " +
						"<element ref=\"drml:group\" minOccurs=\"0\" maxOccurs=\"1\"/> " +
						"<element ref=\"drml:virtual-range\" minOccurs=\"0\" maxOccurs=\"unbounded\"/> " +
						"</sequence> " +
						"<attribute name=\"name\" type=\"string\"/> " +
					"</complexType> " +
				"</element> " +
				" " +
				//groups
				"<element name=\"groups\"> " +
					"<complexType> " +
						"<sequence> " +
						"<element ref=\"drml:group\" minOccurs=\"0\" maxOccurs=\"1\"/> " +
						"</sequence> " +
					"</complexType> " +
				"</element> " +
				" " +
				//row
				"<element name=\"row\" substitutionGroup=\"drml:Body\"> " +
					"<complexType> " +
						"<sequence> " +
						"<element ref=\"drml:conditional\" minOccurs=\"0\" maxOccurs=\"unbounded\"/> " +
						"<element ref=\"drml:cell\" minOccurs=\"0\" maxOccurs=\"unbounded\"/> " +
						"</sequence> " +
						"<attribute name=\"begin-group\" type=\"string\"/> " +
						"<attribute name=\"defined-name\" type=\"string\"/> " +
						"<attribute name=\"group\" type=\"string\"/> " +
						"<attribute name=\"height\" type=\"drml:rowHeight\"/> " +
						"<attribute name=\"height-centimeters\" type=\"drml:positiveDouble\"/> " +
						"<attribute name=\"height-inches\" type=\"drml:positiveDouble\"/> " +
						"<attribute name=\"height-twips\" type=\"drml:positiveDouble\"/> " +
						"<attribute name=\"outline\" type=\"drml:outlineLevel\"/> " +
						"<attribute name=\"collapsed\" type=\"boolean\"/> " +
						"<attribute name=\"skip\" type=\"positiveInteger\"/> " +
						"<attribute name=\"style\" type=\"string\"/> " +
						"<attributeGroup ref=\"drml:uncFormatting\"/> " +
						"<attributeGroup ref=\"drml:coreFormatting\"/> " +
					"</complexType> " +
				"</element> " +
				" " +
				//style
				"<element name=\"style\" substitutionGroup=\"drml:Header\"> " +
					"<complexType> " +
						"<attribute name=\"name\" type=\"string\"/> " +
						"<attribute name=\"base-style\" type=\"string\"/> " +
						"<attributeGroup ref=\"drml:uncFormatting\"/> " +
						"<attributeGroup ref=\"drml:coreFormatting\"/> " +
					  "</complexType> " +
				"</element> " +
				" " +
				//cell; mixed=true allows text mixed with inline formatting markup
				"<element name=\"cell\"> " +
					"<complexType mixed=\"true\"> " +
						"<choice minOccurs=\"0\" maxOccurs=\"unbounded\"> " +
							"<element ref=\"drml:conditional\" minOccurs=\"0\" maxOccurs=\"unbounded\"/> " +
							"<element ref=\"drml:Inline\" minOccurs=\"0\" maxOccurs=\"unbounded\"/> " +
						"</choice> " +
						"<attribute name=\"absolute-defined-name\" type=\"string\"/>       " +
						"<attribute name=\"begin-group\" type=\"string\"/> " +
						"<attribute name=\"defined-name\" type=\"string\"/> " +
						"<attribute name=\"formula\" type=\"string\"/> " +
						"<attribute name=\"group\" type=\"string\"/>       " +
						"<attribute name=\"hlink\" type=\"string\"/> " +
						"<attribute name=\"hlinkType\" type=\"drml:hlinkType\"/> " +
						"<attribute name=\"hlinkTooltip\" type=\"string\"/>         " +
						"<attribute name=\"outline\" type=\"drml:outlineLevel\"/> " +
						"<attribute name=\"collapsed\" type=\"boolean\"/> " +
						"<attribute name=\"merge-horizontal\" type=\"long\"/> " +
						"<attribute name=\"skip\" type=\"positiveInteger\"/> " +
						"<attribute name=\"style\" type=\"string\"/> " +
						"<attribute name=\"type\" type=\"string\"/> " +
						"<attribute name=\"valueFormat\" type=\"string\"/> " +
						"<attribute name=\"virtual-range\" type=\"string\"/> " +
						"<attribute name=\"width\" type=\"long\"/>       " +
						"<attributeGroup ref=\"drml:uncFormatting\"/> " +
						"<attributeGroup ref=\"drml:coreFormatting\"/> " +
					  "</complexType> " +
				"</element> " +
				" " +
				//virtual range
				"<element name=\"virtual-range\"> " +
					"<complexType> " +
						"<attribute name=\"name\" type=\"string\"/> " +
					  "</complexType> " +
				"</element> " +
				" " +
				//conditional
				"<element name=\"conditional\" substitutionGroup=\"drml:Body\"> " +
					"<complexType> " +
						"<attribute name=\"type\" type=\"string\"/> " +
						"<attribute name=\"op\" type=\"string\"/> " +
						"<attribute name=\"formula\" type=\"string\"/> " +
						"<attribute name=\"value\" type=\"string\"/> " +
						"<attribute name=\"value1\" type=\"string\"/> " +
						"<attribute name=\"value2\" type=\"string\"/> " +
						"<attributeGroup ref=\"drml:coreFormatting\"/> " +
					"</complexType> " +
				"</element> " +
				" " +
				//coreFormatting group for aggregation into row, cell, style
				"<attributeGroup name=\"coreFormatting\"> " +
					"<attribute name=\"border-bottom\" type=\"drml:border\"/> " +
					"<attribute name=\"border-left\" type=\"drml:border\"/> " +
					"<attribute name=\"border-right\" type=\"drml:border\"/> " +
					"<attribute name=\"border-top\" type=\"drml:border\"/> " +
					"<attribute name=\"border-color-bottom\" type=\"drml:color\"/> " +
					"<attribute name=\"border-color-left\" type=\"drml:color\"/> " +
					"<attribute name=\"border-color-right\" type=\"drml:color\"/> " +
					"<attribute name=\"border-color-top\" type=\"drml:color\"/> " +
					"<attribute name=\"font\" type=\"string\"/> " +
					"<attribute name=\"font-bold\" type=\"boolean\"/> " +
					"<attribute name=\"font-color\" type=\"drml:color\"/> " +
					"<attribute name=\"font-italic\" type=\"boolean\"/> " +
					"<attribute name=\"font-size\" type=\"drml:fontsize\"/> " +
					"<attribute name=\"font-size-twips\" type=\"double\"/> " +
					"<attribute name=\"font-strikeout\" type=\"boolean\"/> " +
					"<attribute name=\"font-underline\" type=\"boolean\"/> " +
					"<attribute name=\"pattern\" type=\"drml:patternType\"/> " +
					"<attribute name=\"pattern-bg\" type=\"drml:color\"/> " +
					"<attribute name=\"pattern-fg\" type=\"drml:color\"/> " +
				"</attributeGroup> " +
				" " +
				//uncFormatting group for aggregation into row, cell, style
				"<attributeGroup name=\"uncFormatting\"> " +
					"<attribute name=\"alignment-horizontal\" type=\"string\"/> " +
					"<attribute name=\"alignment-vertical\" type=\"string\"/> " +
					"<attribute name=\"hidden\" type=\"boolean\"/> " +
					"<attribute name=\"locked\" type=\"boolean\"/> " +
					" " +
					"<attribute name=\"orientation\" type=\"drml:orientation\"/> " +
					"<attribute name=\"wrap\" type=\"boolean\"/> " +
				"</attributeGroup> " +
				" " +
				//inline elements for formatting strings
				//abstract head
				"<element name=\"Inline\" abstract=\"true\"/> " +
				" " +
				//concrete
				"<element name=\"font\" substitutionGroup=\"drml:Inline\"> " +
					"<complexType mixed=\"true\"> " +
						"<choice minOccurs=\"0\" maxOccurs=\"unbounded\"> " +
							"<element ref=\"drml:Inline\" minOccurs=\"0\" maxOccurs=\"unbounded\"/> " +
						"</choice> " +
						"<attribute name=\"face\" type=\"string\"/> " +
						"<attribute name=\"color\" type=\"drml:color\"/> " +
						"<attribute name=\"size\" type=\"drml:fontsize\"/> " +
					"</complexType> " +
				"</element> " +
				" " +
				"<element name=\"b\" substitutionGroup=\"drml:Inline\"> " +
					"<complexType mixed=\"true\"> " +
						"<choice minOccurs=\"0\" maxOccurs=\"unbounded\"> " +
							"<element ref=\"drml:Inline\" minOccurs=\"0\" maxOccurs=\"unbounded\"/> " +
						"</choice> " +
					"</complexType> " +
				"</element> " +
				" " +
				"<element name=\"i\" substitutionGroup=\"drml:Inline\"> " +
					"<complexType mixed=\"true\"> " +
						"<choice minOccurs=\"0\" maxOccurs=\"unbounded\"> " +
							"<element ref=\"drml:Inline\" minOccurs=\"0\" maxOccurs=\"unbounded\"/> " +
						"</choice> " +
					"</complexType> " +
				"</element> " +
				" " +
				"<element name=\"u\" substitutionGroup=\"drml:Inline\"> " +
					"<complexType mixed=\"true\"> " +
						"<choice minOccurs=\"0\" maxOccurs=\"unbounded\"> " +
							"<element ref=\"drml:Inline\" minOccurs=\"0\" maxOccurs=\"unbounded\"/> " +
						"</choice> " +
					"</complexType> " +
				"</element> " +
				" " +
				"<element name=\"s\" substitutionGroup=\"drml:Inline\"> " +
					"<complexType mixed=\"true\"> " +
						"<choice minOccurs=\"0\" maxOccurs=\"unbounded\"> " +
							"<element ref=\"drml:Inline\" minOccurs=\"0\" maxOccurs=\"unbounded\"/> " +
						"</choice> " +
					"</complexType> " +
				"</element> " +
				" " +
				//simple data types
				//positiveDouble
				"<simpleType name=\"positiveDouble\"> " +
					"<restriction base=\"double\"> " +
						"<minInclusive value=\"0\"/> " +
					"</restriction> " +
				"</simpleType> " +
				" " +
				//border
				"<simpleType name=\"border\"> " +
					"<union memberTypes=\"drml:borderAsName drml:borderAsNumber\"/> " +
				"</simpleType> " +
				" " +
				//borderAsNumber
				"<simpleType name=\"borderAsNumber\"> " +
					"<restriction base=\"integer\"> " +
						"<minInclusive value=\"0\"/> " +
						"<maxInclusive value=\"13\"/> " +
					"</restriction> " +
				"</simpleType> " +
				" " +
				//colwidth
				"<simpleType name=\"colwidth\"> " +
					"<restriction base=\"double\"> " +
						"<minInclusive value=\"0\"/> " +
					"</restriction> " +
				"</simpleType> " +
				" " +
				//fontsize
				"<simpleType name=\"fontsize\"> " +
					"<restriction base=\"double\"> " +
						"<minInclusive value=\"1\"/> " +
						"<maxInclusive value=\"409\"/> " +
					"</restriction> " +
				"</simpleType> " +
				" " +
				//color
				"<simpleType name=\"color\"> " +
					"<union memberTypes=\"drml:RGBValue drml:X11Color\"/> " +
				"</simpleType> " +
				" " +
				//RGBValue
				"<simpleType name=\"RGBValue\"> " +
					"<restriction base=\"string\"> " +
						"<pattern value=\"[0]?[x|X]?[0-9,a-f,A-F]{6}\"/> " +
					"</restriction> " +
				"</simpleType> " +
				" " +
				//rowHeight
				"<simpleType name=\"rowHeight\"> " +
					"<union memberTypes=\"drml:positiveDouble drml:rowAuto\"/> " +
				"</simpleType> " +
				" " +
				//hlinkType
				"<simpleType name=\"hlinkType\"> " +
					"<union memberTypes=\"drml:hlinkTypeAsNumber drml:hlinkTypeAsName\"/> " +
				"</simpleType> " +
				" " +
				//hlinkTypeAsNumber
				"<simpleType name=\"hlinkTypeAsNumber\"> " +
					"<restriction base=\"integer\"> " +
						"<minInclusive value=\"0\"/> " +
						"<maxInclusive value=\"5\"/> " +
					"</restriction> " +
				"</simpleType> " +
				" " +
				//orientation
				"<simpleType name=\"orientation\"> " +
					"<restriction base=\"integer\"> " +
						"<minInclusive value=\"-90\"/> " +
						"<maxInclusive value=\"90\"/> " +
					"</restriction> " +
				"</simpleType> " +
				" " +
				//outlineLevel
				"<simpleType name=\"outlineLevel\"> " +
					"<restriction base=\"integer\"> " +
						"<minInclusive value=\"0\"/> " +
						"<maxInclusive value=\"7\"/> " +
					"</restriction> " +
				"</simpleType> " +
				" " +
				//patternType
				"<simpleType name=\"patternType\"> " +
					"<union memberTypes=\"drml:patternTypeAsNumber drml:patternTypeAsName\"/> " +
				"</simpleType> " +
				" " +
				//patternTypeAsNumber
				"<simpleType name=\"patternTypeAsNumber\"> " +
					"<restriction base=\"integer\"> " +
						"<minInclusive value=\"1\"/> " +
						"<maxInclusive value=\"18\"/> " +
					"</restriction> " +
				"</simpleType> " +
				" " +
				//Support types: borderAsName, hlinkTypeAsName, patternTypeAsName,
									//rowAuto, X11Color
				"" +
				//borderAsName
				"<simpleType name=\"borderAsName\"> " +
					"<restriction base=\"string\"> " +
						"<pattern value=\"[Nn][Oo][Nn][Ee]\"/> " +
						"<pattern value=\"[Cc][Oo][Nn][Tt][Ii][Nn][Uu][Oo][Uu][Ss][1-3]?\"/> " +
						"<pattern value=\"[Dd][Aa][Ss][Hh]\"/> " +
						"<pattern value=\"[Dd][Oo][Tt]\"/> " +
						"<pattern value=\"[Dd][Oo][Uu][Bb][Ll][Ee]\"/> " +
					"</restriction> " +
				"</simpleType> " +
				" " +
				//hlinkTypeAsName
				"<simpleType name=\"hlinkTypeAsName\"> " +
					"<restriction base=\"string\"> " +
						"<pattern value=\"[Aa][Bb][Ss][Oo][Ll][Uu][Tt][Ee][Uu][Rr][Ll]\"/> " +
						"<pattern value=\"[Rr][Ee][Ll][Aa][Tt][Ii][Vv][Ee][Uu][Rr][Ll]\"/> " +
						"<pattern value=\"[Aa][Bb][Ss][Oo][Ll][Uu][Tt][Ee][Ff][Ii][Ll][Ee][Pp][Aa][Tt][Hh]\"/> " +
						"<pattern value=\"[Rr][Ee][Ll][Aa][Tt][Ii][Vv][Ee][Ff][Ii][Ll][Ee][Pp][Aa][Tt][Hh]\"/> " +
						"<pattern value=\"[Nn][Ee][Tt][Ww][Oo][Rr][Kk][Ff][Ii][Ll][Ee][Pp][Aa][Tt][Hh]\"/> " +
						"<pattern value=\"[Ii][Nn][Tt][Rr][Aa][Dd][Oo][Cc][Uu][Mm][Ee][Nn][Tt]\"/> " +
					"</restriction> " +
				"</simpleType> " +
				" " +
				//patternTypeAsName
				"<simpleType name=\"patternTypeAsName\"> " +
					"<restriction base=\"string\"> " +
						"<pattern value=\"[Nn][Oo][Nn][Ee]\"/> " +
						"<pattern value=\"[Ss][Oo][Ll][Ii][Dd]\"/> " +
						"<pattern value=\"[Gg][Rr][Aa][Yy](0625|125|25|50|75)\"/> " +
						"<pattern value=\"([Tt][Hh][Ii][Nn])?([Hh][Oo][Rr][Zz]|[Vv][Ee][Rr][Tt])[Ss][Tt][Rr][Ii][Pp][Ee]\"/> " +
						"<pattern value=\"([Tt][Hh][Ii][Nn])?([Rr][Ee][Vv][Ee][Rr][Ss][Ee])?[Dd][Ii][Aa][Gg][Ss][Tt][Rr][Ii][Pp][Ee]\"/> " +
						"<pattern value=\"([Tt][Hh][Ii][Nn]|[Tt][Hh][Ii][Cc][Kk])?[Dd][Ii][Aa][Gg][Cc][Rr][Oo][Ss][Ss]\"/> " +
						"<pattern value=\"[Tt][Hh][Ii][Nn][Hh][Oo][Rr][Zz][Cc][Rr][Oo][Ss][Ss]\"/> " +
					"</restriction> " +
				"</simpleType> " +
				" " +
				//rowAuto
				"<simpleType name=\"rowAuto\"> " +
					"<restriction base=\"string\"> " +
						"<pattern value=\"[Aa][Uu][Tt][Oo]\"/> " +
					"</restriction> " +
				"</simpleType> " +
				" " +
				//X11Color
				"<simpleType name=\"X11Color\"> " +
					"<restriction base=\"string\"> " +
						"<pattern value=\"[Aa][Ll][Ii][Cc][Ee][Bb][Ll][Uu][Ee]\"/> " +
						"<pattern value=\"[Aa][Nn][Tt][Ii][Qq][Uu][Ee][Ww][Hh][Ii][Tt][Ee]\"/> " +
						"<pattern value=\"[Aa][Qq][Uu][Aa]\"/> " +
						"<pattern value=\"[Aa][Qq][Uu][Aa][Mm][Aa][Rr][Ii][Nn][Ee]\"/> " +
						"<pattern value=\"[Aa][Zz][Uu][Rr][Ee]\"/> " +
						"<pattern value=\"[Bb][Ee][Ii][Gg][Ee]\"/> " +
						"<pattern value=\"[Bb][Ii][Ss][Qq][Uu][Ee]\"/> " +
						"<pattern value=\"[Bb][Ll][Aa][Cc][Kk]\"/> " +
						"<pattern value=\"[Bb][Ll][Aa][Nn][Cc][Hh][Ee][Dd][Aa][Ll][Mm][Oo][Nn][Dd]\"/> " +
						"<pattern value=\"[Bb][Ll][Uu][Ee]\"/> " +
						"<pattern value=\"[Bb][Ll][Uu][Ee][Vv][Ii][Oo][Ll][Ee][Tt]\"/> " +
						"<pattern value=\"[Bb][Rr][Oo][Ww][Nn]\"/> " +
						"<pattern value=\"[Bb][Uu][Rr][Ll][Yy][Ww][Oo][Oo][Dd]\"/> " +
						"<pattern value=\"[Cc][Aa][Dd][Ee][Tt][Bb][Ll][Uu][Ee]\"/> " +
						"<pattern value=\"[Cc][Hh][Aa][Rr][Tt][Rr][Ee][Uu][Ss][Ee]\"/> " +
						"<pattern value=\"[Cc][Hh][Oo][Cc][Oo][Ll][Aa][Tt][Ee]\"/> " +
						"<pattern value=\"[Cc][Oo][Rr][Aa][Ll]\"/> " +
						"<pattern value=\"[Cc][Oo][Rr][Nn][Ff][Ll][Oo][Ww][Ee][Rr][Bb][Ll][Uu][Ee]\"/> " +
						"<pattern value=\"[Cc][Oo][Rr][Nn][Ss][Ii][Ll][Kk]\"/> " +
						"<pattern value=\"[Cc][Rr][Ii][Mm][Ss][Oo][Nn]\"/> " +
						"<pattern value=\"[Cc][Yy][Aa][Nn]\"/> " +
						"<pattern value=\"[Dd][Aa][Rr][Kk][Bb][Ll][Uu][Ee]\"/> " +
						"<pattern value=\"[Dd][Aa][Rr][Kk][Cc][Yy][Aa][Nn]\"/> " +
						"<pattern value=\"[Dd][Aa][Rr][Kk][Gg][Oo][Ll][Dd][Ee][Nn][Rr][Oo][Dd]\"/> " +
						"<pattern value=\"[Dd][Aa][Rr][Kk][Gg][Rr][Aa][Yy]\"/> " +
						"<pattern value=\"[Dd][Aa][Rr][Kk][Gg][Rr][Ee][Ee][Nn]\"/> " +
						"<pattern value=\"[Dd][Aa][Rr][Kk][Kk][Hh][Aa][Kk][Ii]\"/> " +
						"<pattern value=\"[Dd][Aa][Rr][Kk][Mm][Aa][Gg][Ee][Nn][Tt][Aa]\"/> " +
						"<pattern value=\"[Dd][Aa][Rr][Kk][Oo][Ll][Ii][Vv][Ee][Gg][Rr][Ee][Ee][Nn]\"/> " +
						"<pattern value=\"[Dd][Aa][Rr][Kk][Oo][Rr][Aa][Nn][Gg][Ee]\"/> " +
						"<pattern value=\"[Dd][Aa][Rr][Kk][Oo][Rr][Cc][Hh][Ii][Dd]\"/> " +
						"<pattern value=\"[Dd][Aa][Rr][Kk][Rr][Ee][Dd]\"/> " +
						"<pattern value=\"[Dd][Aa][Rr][Kk][Ss][Aa][Ll][Mm][Oo][Nn]\"/> " +
						"<pattern value=\"[Dd][Aa][Rr][Kk][Ss][Ee][Aa][Gg][Rr][Ee][Ee][Nn]\"/> " +
						"<pattern value=\"[Dd][Aa][Rr][Kk][Ss][Ll][Aa][Tt][Ee][Bb][Ll][Uu][Ee]\"/> " +
						"<pattern value=\"[Dd][Aa][Rr][Kk][Ss][Ll][Aa][Tt][Ee][Gg][Rr][Aa][Yy]\"/> " +
						"<pattern value=\"[Dd][Aa][Rr][Kk][Tt][Uu][Rr][Qq][Uu][Oo][Ii][Ss][Ee]\"/> " +
						"<pattern value=\"[Dd][Aa][Rr][Kk][Vv][Ii][Oo][Ll][Ee][Tt]\"/> " +
						"<pattern value=\"[Dd][Ee][Ee][Pp][Pp][Ii][Nn][Kk]\"/> " +
						"<pattern value=\"[Dd][Ee][Ee][Pp][Ss][Kk][Yy][Bb][Ll][Uu][Ee]\"/> " +
						"<pattern value=\"[Dd][Ii][Mm][Gg][Rr][Aa][Yy]\"/> " +
						"<pattern value=\"[Dd][Oo][Dd][Gg][Ee][Rr][Bb][Ll][Uu][Ee]\"/> " +
						"<pattern value=\"[Ff][Ii][Rr][Ee][Bb][Rr][Ii][Cc][Kk]\"/> " +
						"<pattern value=\"[Ff][Ll][Oo][Rr][Aa][Ll][Ww][Hh][Ii][Tt][Ee]\"/> " +
						"<pattern value=\"[Ff][Oo][Rr][Ee][Ss][Tt][Gg][Rr][Ee][Ee][Nn]\"/> " +
						"<pattern value=\"[Ff][Uu][Cc][Hh][Ss][Ii][Aa]\"/> " +
						"<pattern value=\"[Gg][Aa][Ii][Nn][Ss][Bb][Oo][Rr][Oo]\"/> " +
						"<pattern value=\"[Gg][Hh][Oo][Ss][Tt][Ww][Hh][Ii][Tt][Ee]\"/> " +
						"<pattern value=\"[Gg][Oo][Ll][Dd]\"/> " +
						"<pattern value=\"[Gg][Oo][Ll][Dd][Ee][Nn][Rr][Oo][Dd]\"/> " +
						"<pattern value=\"[Gg][Rr][Aa][Yy]\"/> " +
						"<pattern value=\"[Gg][Rr][Ee][Ee][Nn]\"/> " +
						"<pattern value=\"[Gg][Rr][Ee][Ee][Nn][Yy][Ee][Ll][Ll][Oo][Ww]\"/> " +
						"<pattern value=\"[Hh][Oo][Nn][Ee][Yy][Dd][Ee][Ww]\"/> " +
						"<pattern value=\"[Hh][Oo][Tt][Pp][Ii][Nn][Kk]\"/> " +
						"<pattern value=\"[Ii][Nn][Dd][Ii][Aa][Nn][Rr][Ee][Dd]\"/> " +
						"<pattern value=\"[Ii][Nn][Dd][Ii][Gg][Oo]\"/> " +
						"<pattern value=\"[Ii][Vv][Oo][Rr][Yy]\"/> " +
						"<pattern value=\"[Kk][Hh][Aa][Kk][Ii]\"/> " +
						"<pattern value=\"[Ll][Aa][Vv][Ee][Nn][Dd][Ee][Rr]\"/> " +
						"<pattern value=\"[Ll][Aa][Vv][Ee][Nn][Dd][Ee][Rr][Bb][Ll][Uu][Ss][Hh]\"/> " +
						"<pattern value=\"[Ll][Aa][Ww][Nn][Gg][Rr][Ee][Ee][Nn]\"/> " +
						"<pattern value=\"[Ll][Ee][Mm][Oo][Nn][Cc][Hh][Ii][Ff][Ff][Oo][Nn]\"/> " +
						"<pattern value=\"[Ll][Ii][Gg][Hh][Tt][Bb][Ll][Uu][Ee]\"/> " +
						"<pattern value=\"[Ll][Ii][Gg][Hh][Tt][Cc][Oo][Rr][Aa][Ll]\"/> " +
						"<pattern value=\"[Ll][Ii][Gg][Hh][Tt][Cc][Yy][Aa][Nn]\"/> " +
						"<pattern value=\"[Ll][Ii][Gg][Hh][Tt][Gg][Oo][Ll][Dd][Ee][Nn][Rr][Oo][Dd][Yy][Ee][Ll][Ll][Oo][Ww]\"/> " +
						"<pattern value=\"[Ll][Ii][Gg][Hh][Tt][Gg][Rr][Ee][Ee][Nn]\"/> " +
						"<pattern value=\"[Ll][Ii][Gg][Hh][Tt][Gg][Rr][Ee][Yy]\"/> " +
						"<pattern value=\"[Ll][Ii][Gg][Hh][Tt][Pp][Ii][Nn][Kk]\"/> " +
						"<pattern value=\"[Ll][Ii][Gg][Hh][Tt][Ss][Aa][Ll][Mm][Oo][Nn]\"/> " +
						"<pattern value=\"[Ll][Ii][Gg][Hh][Tt][Ss][Ee][Aa][Gg][Rr][Ee][Ee][Nn]\"/> " +
						"<pattern value=\"[Ll][Ii][Gg][Hh][Tt][Ss][Kk][Yy][Bb][Ll][Uu][Ee]\"/> " +
						"<pattern value=\"[Ll][Ii][Gg][Hh][Tt][Ss][Ll][Aa][Tt][Ee][Gg][Rr][Aa][Yy]\"/> " +
						"<pattern value=\"[Ll][Ii][Gg][Hh][Tt][Ss][Tt][Ee][Ee][Ll][Bb][Ll][Uu][Ee]\"/> " +
						"<pattern value=\"[Ll][Ii][Gg][Hh][Tt][Yy][Ee][Ll][Ll][Oo][Ww]\"/> " +
						"<pattern value=\"[Ll][Ii][Mm][Ee]\"/> " +
						"<pattern value=\"[Ll][Ii][Mm][Ee][Gg][Rr][Ee][Ee][Nn]\"/> " +
						"<pattern value=\"[Ll][Ii][Nn][Ee][Nn]\"/> " +
						"<pattern value=\"[Mm][Aa][Gg][Ee][Nn][Tt][Aa]\"/> " +
						"<pattern value=\"[Mm][Aa][Rr][Oo][Oo][Nn]\"/> " +
						"<pattern value=\"[Mm][Ee][Dd][Ii][Uu][Mm][Aa][Qq][Uu][Aa][Mm][Aa][Rr][Ii][Nn][Ee]\"/> " +
						"<pattern value=\"[Mm][Ee][Dd][Ii][Uu][Mm][Bb][Ll][Uu][Ee]\"/> " +
						"<pattern value=\"[Mm][Ee][Dd][Ii][Uu][Mm][Oo][Rr][Cc][Hh][Ii][Dd]\"/> " +
						"<pattern value=\"[Mm][Ee][Dd][Ii][Uu][Mm][Pp][Uu][Rr][Pp][Ll][Ee]\"/> " +
						"<pattern value=\"[Mm][Ee][Dd][Ii][Uu][Mm][Ss][Ee][Aa][Gg][Rr][Ee][Ee][Nn]\"/> " +
						"<pattern value=\"[Mm][Ee][Dd][Ii][Uu][Mm][Ss][Ll][Aa][Tt][Ee][Bb][Ll][Uu][Ee]\"/> " +
						"<pattern value=\"[Mm][Ee][Dd][Ii][Uu][Mm][Ss][Pp][Rr][Ii][Nn][Gg][Gg][Rr][Ee][Ee][Nn]\"/> " +
						"<pattern value=\"[Mm][Ee][Dd][Ii][Uu][Mm][Tt][Uu][Rr][Qq][Uu][Oo][Ii][Ss][Ee]\"/> " +
						"<pattern value=\"[Mm][Ee][Dd][Ii][Uu][Mm][Vv][Ii][Oo][Ll][Ee][Tt][Rr][Ee][Dd]\"/> " +
						"<pattern value=\"[Mm][Ii][Dd][Nn][Ii][Gg][Hh][Tt][Bb][Ll][Uu][Ee]\"/> " +
						"<pattern value=\"[Mm][Ii][Nn][Tt][Cc][Rr][Ee][Aa][Mm]\"/> " +
						"<pattern value=\"[Mm][Ii][Ss][Tt][Yy][Rr][Oo][Ss][Ee]\"/> " +
						"<pattern value=\"[Mm][Oo][Cc][Cc][Aa][Ss][Ii][Nn]\"/> " +
						"<pattern value=\"[Nn][Aa][Vv][Aa][Jj][Oo][Ww][Hh][Ii][Tt][Ee]\"/> " +
						"<pattern value=\"[Nn][Aa][Vv][Yy]\"/> " +
						"<pattern value=\"[Oo][Ll][Dd][Ll][Aa][Cc][Ee]\"/> " +
						"<pattern value=\"[Oo][Ll][Ii][Vv][Ee]\"/> " +
						"<pattern value=\"[Oo][Ll][Ii][Vv][Ee][Dd][Rr][Aa][Bb]\"/> " +
						"<pattern value=\"[Oo][Rr][Aa][Nn][Gg][Ee]\"/> " +
						"<pattern value=\"[Oo][Rr][Aa][Nn][Gg][Ee][Rr][Ee][Dd]\"/> " +
						"<pattern value=\"[Oo][Rr][Cc][Hh][Ii][Dd]\"/> " +
						"<pattern value=\"[Pp][Aa][Ll][Ee][Gg][Oo][Ll][Dd][Ee][Nn][Rr][Oo][Dd]\"/> " +
						"<pattern value=\"[Pp][Aa][Ll][Ee][Gg][Rr][Ee][Ee][Nn]\"/> " +
						"<pattern value=\"[Pp][Aa][Ll][Ee][Tt][Uu][Rr][Qq][Uu][Oo][Ii][Ss][Ee]\"/> " +
						"<pattern value=\"[Pp][Aa][Ll][Ee][Vv][Ii][Oo][Ll][Ee][Tt][Rr][Ee][Dd]\"/> " +
						"<pattern value=\"[Pp][Aa][Pp][Aa][Yy][Aa][Ww][Hh][Ii][Pp]\"/> " +
						"<pattern value=\"[Pp][Ee][Aa][Cc][Hh][Pp][Uu][Ff][Ff]\"/> " +
						"<pattern value=\"[Pp][Ee][Rr][Uu]\"/> " +
						"<pattern value=\"[Pp][Ii][Nn][Kk]\"/> " +
						"<pattern value=\"[Pp][Ll][Uu][Mm]\"/> " +
						"<pattern value=\"[Pp][Oo][Ww][Dd][Ee][Rr][Bb][Ll][Uu][Ee]\"/> " +
						"<pattern value=\"[Pp][Uu][Rr][Pp][Ll][Ee]\"/> " +
						"<pattern value=\"[Rr][Ee][Dd]\"/> " +
						"<pattern value=\"[Rr][Oo][Ss][Yy][Bb][Rr][Oo][Ww][Nn]\"/> " +
						"<pattern value=\"[Rr][Oo][Yy][Aa][Ll][Bb][Ll][Uu][Ee]\"/> " +
						"<pattern value=\"[Ss][Aa][Dd][Dd][Ll][Ee][Bb][Rr][Oo][Ww][Nn]\"/> " +
						"<pattern value=\"[Ss][Aa][Ll][Mm][Oo][Nn]\"/> " +
						"<pattern value=\"[Ss][Aa][Nn][Dd][Yy][Bb][Rr][Oo][Ww][Nn]\"/> " +
						"<pattern value=\"[Ss][Ee][Aa][Gg][Rr][Ee][Ee][Nn]\"/> " +
						"<pattern value=\"[Ss][Ee][Aa][Ss][Hh][Ee][Ll][Ll]\"/> " +
						"<pattern value=\"[Ss][Ii][Ee][Nn][Nn][Aa]\"/> " +
						"<pattern value=\"[Ss][Ii][Ll][Vv][Ee][Rr]\"/> " +
						"<pattern value=\"[Ss][Kk][Yy][Bb][Ll][Uu][Ee]\"/> " +
						"<pattern value=\"[Ss][Ll][Aa][Tt][Ee][Bb][Ll][Uu][Ee]\"/> " +
						"<pattern value=\"[Ss][Ll][Aa][Tt][Ee][Gg][Rr][Aa][Yy]\"/> " +
						"<pattern value=\"[Ss][Nn][Oo][Ww]\"/> " +
						"<pattern value=\"[Ss][Pp][Rr][Ii][Nn][Gg][Gg][Rr][Ee][Ee][Nn]\"/> " +
						"<pattern value=\"[Ss][Tt][Ee][Ee][Ll][Bb][Ll][Uu][Ee]\"/> " +
						"<pattern value=\"[Tt][Aa][Nn]\"/> " +
						"<pattern value=\"[Tt][Ee][Aa][Ll]\"/> " +
						"<pattern value=\"[Tt][Hh][Ii][Ss][Tt][Ll][Ee]\"/> " +
						"<pattern value=\"[Tt][Oo][Mm][Aa][Tt][Oo]\"/> " +
						"<pattern value=\"[Tt][Uu][Rr][Qq][Uu][Oo][Ii][Ss][Ee]\"/> " +
						"<pattern value=\"[Vv][Ii][Oo][Ll][Ee][Tt]\"/> " +
						"<pattern value=\"[Ww][Hh][Ee][Aa][Tt]\"/> " +
						"<pattern value=\"[Ww][Hh][Ii][Tt][Ee]\"/> " +
						"<pattern value=\"[Ww][Hh][Ii][Tt][Ee][Ss][Mm][Oo][Kk][Ee]\"/> " +
						"<pattern value=\"[Yy][Ee][Ll][Ll][Oo][Ww]\"/> " +
						"<pattern value=\"[Yy][Ee][Ll][Ll][Oo][Ww][Gg][Rr][Ee][Ee][Nn]\"/> " +
					"</restriction> " +
				"</simpleType> " +
				" " +
			"</schema>";

	/**
	 * Returns the same String reference on every call. No copy is needed, because String is
	 * immutable and callers cannot change the shared text. Nothing here parses or checks the
	 * schema, so a malformed fragment in the constant only surfaces when the returned text is
	 * actually loaded as a schema.
	 */
	public String getSchema()
	{
		// The constant is made only of concatenated literals, so Java joins it at compile time
		// into one string. The // lines between fragments are Java comments and never become part
		// of the XML. The trailing space inside fragments such as "<schema " keeps adjacent
		// attributes apart; dropping it would run two attributes together and break the markup.
		// The XML declaration must stay at the very start of the first fragment with nothing
		// before it, or the text is no longer well-formed.
		return m_strSchema;
	}
}
