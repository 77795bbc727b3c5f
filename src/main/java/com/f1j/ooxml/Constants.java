package com.f1j.ooxml;

/**
 * Content and relationship types of the package itself, shared by every kind of document.
 */
public interface Constants {

    ContentType CONTENT_XML = new ContentType("application/xml");

    ContentType CONTENT_PKG_RELATIONSHIPS_XML = new ContentType(
            "application/vnd.openxmlformats-package.relationships+xml");

    ContentType CONTENT_APP_XML = new ContentType(
            "application/vnd.openxmlformats-officedocument.extended-properties+xml");

    RelationshipType RELATIONSHIP_APP = new RelationshipType(
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties");
}
