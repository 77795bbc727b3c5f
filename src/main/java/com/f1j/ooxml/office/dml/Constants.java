/*
 * Shared DrawingML constants: namespace URIs, content types and relationship types for chart,
 * drawing, theme and image parts, the drawing namespace prefix, and the factors that turn scaled
 * integer attributes into doubles. Being interface fields, they are implicitly public static
 * final.
 */
package com.f1j.ooxml.office.dml;

import com.f1j.ooxml.ContentType;
import com.f1j.ooxml.RelationshipType;

public interface Constants extends com.f1j.ooxml.office.Constants {
    String NAMESPACE_DML_CHART = "http://schemas.openxmlformats.org/drawingml/2006/chart";
    String NAMESPACE_DML_MAIN = "http://schemas.openxmlformats.org/drawingml/2006/main";
    String NAMESPACE_DML_SPREADSHEET_DRAWING = "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing";

    ContentType CONTENT_DML_CHART_XML = new ContentType("application/vnd.openxmlformats-officedocument.drawingml.chart+xml");
    ContentType CONTENT_DRAWING_XML = new ContentType("application/vnd.openxmlformats-officedocument.drawing+xml");
    ContentType CONTENT_THEME_MANAGER_XML = new ContentType("application/vnd.openxmlformats-officedocument.themeManager+xml");
    ContentType CONTENT_THEME_XML = new ContentType("application/vnd.openxmlformats-officedocument.theme+xml");

    RelationshipType RELATIONSHIP_CHART = new RelationshipType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chart");
    RelationshipType RELATIONSHIP_THEME = new RelationshipType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme");
    RelationshipType RELATIONSHIP_IMAGE = new RelationshipType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image");

    String DRAWINGML_NAMESPACE_PREFIX = "a";

    /**
     * Percentages are stored as integers scaled by 100000, so 50000 means 0.5. Readers divide by
     * this factor, and writers multiply and truncate.
     */
    double s_percentageFactor = 100000f;
    /**
     * Angles are stored as integers scaled by 60000 per degree, so 5400000 means 90.0.
     */
    double s_degreeFactor = 60000f;
    boolean s_excel2003Model = true;
}
