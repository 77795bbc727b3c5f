package com.f1j.ooxml.office.sml;

import com.f1j.ooxml.ContentType;
import com.f1j.ooxml.RelationshipType;

/**
 * Various constants used internally throughout the SpreadsheetML readers and writers.
 */
public interface Constants extends com.f1j.ooxml.office.Constants, com.f1j.ooxml.office.dml.Constants {
    // /////////////////// Main SpreadsheetML namespace ///////////////////

    /**
     * Namespace URI for main SpreadsheetML elements.
     */
    String NAMESPACE_SML_MAIN = "http://schemas.openxmlformats.org/spreadsheetml/2006/main"; //$NON-NLS-1$

    // ///////////////////  Content Types  ///////////////////

    /**
     * Content type used by Office for SpreadsheetML chart sheets.
     */
    ContentType CONTENT_SML_CHART_SHEET_XML = new ContentType(
        "application/vnd.openxmlformats-officedocument.spreadsheetml.chartsheet+xml" ); //$NON-NLS-1$

    /**
     * Content type used by Office for SpreadsheetML external link parts.
     */
    ContentType CONTENT_SML_EXTERNAL_LINK_XML = new ContentType(
        "application/vnd.openxmlformats-officedocument.spreadsheetml.externalLink+xml" ); //$NON-NLS-1$

    /**
     * Content type used by Office for SpreadsheetML pivot cache definition parts.
     */
    ContentType CONTENT_SML_PIVOT_CACHE_DEFINITION_XML = new ContentType(
        "application/vnd.openxmlformats-officedocument.spreadsheetml.pivotCacheDefinition+xml" ); //$NON-NLS-1$

    /**
     * Content type used by Office for SpreadsheetML pivot cache records parts.
     */
    ContentType CONTENT_SML_PIVOT_CACHE_RECORDS_XML = new ContentType(
        "application/vnd.openxmlformats-officedocument.spreadsheetml.pivotCacheRecords+xml" ); //$NON-NLS-1$

    /**
     * Content type used by Office for SpreadsheetML pivot table parts.
     */
    ContentType CONTENT_SML_PIVOT_TABLE_XML = new ContentType(
        "application/vnd.openxmlformats-officedocument.spreadsheetml.pivotTable+xml" ); //$NON-NLS-1$

    /**
     * Content type used by Office for shared strings.
     */
    ContentType CONTENT_SML_SHARED_STRINGS_XML = new ContentType(
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml" ); //$NON-NLS-1$

    /**
     * Content type used by Office for main sheet part for documents.
     */
    ContentType CONTENT_SML_SHEET_MAIN_XML = new ContentType(
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml" ); //$NON-NLS-1$

    /**
     * Content type used by Office for style parts.
     */
    ContentType CONTENT_SML_STYLES_XML = new ContentType(
        "application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml" ); //$NON-NLS-1$

    /**
     * Content type used by Office for SpreadsheetML worksheet parts.
     */
    ContentType CONTENT_SML_WORKSHEET_XML = new ContentType(
        "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml" ); //$NON-NLS-1$

    /**
     * Content type used by Office for VBA project information (macro files).
     */
    ContentType CONTENT_VBA_PROJECT = new ContentType( "application/vnd.ms-office.vbaProject" ); //$NON-NLS-1$

    /**
     * Content type used by SpreadsheetML workbook main part for a document that is macro-enabled.
     */
    ContentType CONTENT_SML_SHEET_MACRO_ENABLED_XML = new ContentType(
        "application/vnd.ms-excel.sheet.macroEnabled.main+xml" ); //$NON-NLS-1$ 

    // ///////////////////  Relationship Types  ///////////////////

    /**
     * Relationship type used by Office for chart sheet parts.
     */
    RelationshipType RELATIONSHIP_CHART_SHEET = new RelationshipType(
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartsheet" ); //$NON-NLS-1$

    /**
     * Relationship type used by Office for a worksheet to a drawing.
     */
    RelationshipType RELATIONSHIP_DRAWING = new RelationshipType(
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing" ); //$NON-NLS-1$

    /**
     * Relationship type used by office for pivot cache definition parts.
     */
    RelationshipType RELATIONSHIP_PIVOT_CACHE_DEFINITION = new RelationshipType(
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheDefinition" ); //$NON-NLS-1$

    /**
     * Relationship type used by office for pivot cache records parts.
     */
    RelationshipType RELATIONSHIP_PIVOT_CACHE_RECORDS = new RelationshipType(
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheRecords" ); //$NON-NLS-1$

    /**
     * Relationship type used by office for pivot table parts.
     */
    RelationshipType RELATIONSHIP_PIVOT_TABLE = new RelationshipType(
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotTable" ); //$NON-NLS-1$

    /**
     * Relationship type used by office for shared strings parts.
     */
    RelationshipType RELATIONSHIP_SHARED_STRINGS = new RelationshipType(
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/sharedStrings" ); //$NON-NLS-1$

    /**
     * Relationship type used by office for the worksheet.
     */
    RelationshipType RELATIONSHIP_WORKSHEET = new RelationshipType(
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet" ); //$NON-NLS-1$

    /**
     * Relationship type used by office for the VBA project.
     */
    RelationshipType RELATIONSHIP_VBA_PROJECT = new RelationshipType(
        "http://schemas.microsoft.com/office/2006/relationships/vbaProject" ); //$NON-NLS-1$

    // ///////////////////  Other Constants  ///////////////////

    /**
     * The calculation id value.
     */
    int kCalcId = 125725;

    /**
     * The maximum number of columns.
     */
    int kMaxCols = 16384;

    /**
     * The maximum number of rows.
     */
    int kMaxRows = 1048576;

    /**
     * The last column index.
     */
    int kMaxCol = 16383;

    /**
     * The last row index.
     */
    int kMaxRow = 1048575;
}
