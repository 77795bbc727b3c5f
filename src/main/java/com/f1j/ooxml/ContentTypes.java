package com.f1j.ooxml;

import com.f1j.util.Disposable;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The content types of a package: defaults by file extension and overrides by part name. Both
 * keep the order they were added in, so they are written back in that order. Extensions compare
 * without case, as in the package format.
 */
public class ContentTypes implements Disposable {

    private final Map<String, Default> m_defaults = new LinkedHashMap<String, Default>();
    private final Map<String, Override> m_overrides = new LinkedHashMap<String, Override>();

    public void addDefault(String extension, ContentType contentType) {
        m_defaults.put(extension.toLowerCase(Locale.ENGLISH), new Default(extension, contentType));
    }

    public void addOverride(String partName, ContentType contentType) {
        m_overrides.put(partName, new Override(partName, contentType));
    }

    /**
     * @return the content type by extension, or null if there is none.
     */
    public ContentType getDefault(String extension) {
        final Default d = m_defaults.get(extension.toLowerCase(Locale.ENGLISH));
        return d == null ? null : d.getContentType();
    }

    /**
     * @return the content type for this very part, or null if there is none.
     */
    public ContentType getOverride(String partName) {
        final Override o = m_overrides.get(partName);
        return o == null ? null : o.getContentType();
    }

    /**
     * The override for the part if there is one, else the default for its extension, else null.
     */
    public ContentType getContentType(String partName) {
        ContentType contentType = getOverride(partName);
        if (contentType == null) {
            final int slash = partName.lastIndexOf('/');
            final int dot = partName.lastIndexOf('.');
            if (dot > slash)
                contentType = getDefault(partName.substring(dot + 1));
        }
        return contentType;
    }

    public Collection<Default> defaults() {
        return m_defaults.values();
    }

    public Collection<Override> overrides() {
        return m_overrides.values();
    }

    public void clear() {
        m_defaults.clear();
        m_overrides.clear();
    }

    public void dispose() {
        clear();
    }

    /**
     * A content type by file extension.
     */
    public static final class Default {
        private final String m_extension;
        private final ContentType m_contentType;

        Default(String extension, ContentType contentType) {
            m_extension = extension;
            m_contentType = contentType;
        }

        public String getExtension() {
            return m_extension;
        }

        public ContentType getContentType() {
            return m_contentType;
        }
    }

    /**
     * A content type for one part.
     */
    public static final class Override {
        private final String m_partName;
        private final ContentType m_contentType;

        Override(String partName, ContentType contentType) {
            m_partName = partName;
            m_contentType = contentType;
        }

        public String getPartName() {
            return m_partName;
        }

        public ContentType getContentType() {
            return m_contentType;
        }
    }
}
