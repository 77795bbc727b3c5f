/*
 * Defines relationship type URIs for Office package parts, most of them built by appending a
 * suffix to NAMESPACE_RELATIONSHIPS. The interface extends the general ooxml Constants, so
 * implementers see both sets.
 */
package com.f1j.ooxml.office;

import com.f1j.ooxml.RelationshipType;

/**
 * Constants used across various parts/types.
 */
public interface Constants extends com.f1j.ooxml.Constants {

    String NAMESPACE_RELATIONSHIPS =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    RelationshipType RELATIONSHIP_EXTERNAL_LINK = new RelationshipType(
            NAMESPACE_RELATIONSHIPS + "/externalLink");

    RelationshipType RELATIONSHIP_EXTERNAL_LINK_PATH = new RelationshipType(
            NAMESPACE_RELATIONSHIPS + "/externalLinkPath");

    RelationshipType RELATIONSHIP_HYPERLINK = new RelationshipType(
            NAMESPACE_RELATIONSHIPS + "/hyperlink");

    RelationshipType RELATIONSHIP_OFFICE_DOCUMENT = new RelationshipType(
            NAMESPACE_RELATIONSHIPS + "/officeDocument");

    RelationshipType RELATIONSHIP_PRINTER_SETTINGS = new RelationshipType(
            NAMESPACE_RELATIONSHIPS + "/printerSettings");

    RelationshipType RELATIONSHIP_STYLES = new RelationshipType(
            NAMESPACE_RELATIONSHIPS + "/styles");

    /**
     * Built from the package relationships namespace rather than NAMESPACE_RELATIONSHIPS, so it
     * does not share the prefix the other types use.
     */
    RelationshipType RELATIONSHIP_THUMBNAIL = new RelationshipType(
            "http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail");
}
