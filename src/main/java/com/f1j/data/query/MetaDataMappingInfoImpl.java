/*
 * Holds a snapshot of field mappings as two parallel arrays indexed by field position: a null name
 * means no name mapping, and a type of -1 means no type mapping. It is built either with a given
 * size, with every entry unmapped, or by copying the mapped entries out of a MetaDataMapperImpl.
 * The setters grow both arrays together. isMapped and clearMappings walk the name array's length
 * and read the type array at the same index.
 */
package com.f1j.data.query;

import com.f1j.util.Arrays;

public class MetaDataMappingInfoImpl implements MetaDataMappingInfo {

    private int[] m_types;

    private String[] m_names;

    MetaDataMappingInfoImpl(int size) {
        m_types = new int[size];
        Arrays.fill(m_types, -1);
        m_names = new String[size];
    }

    public MetaDataMappingInfoImpl(MetaDataMapperImpl md) {
        int typMaps = md.getTypeMapCount();
        // The type array takes the larger of the two counts, so indexing it by any name index in
        // isMapped and clearMappings stays in range.
        m_types = new int[Math.max(typMaps, md.getNameMapCount())];
        Arrays.fill(m_types, -1);
        // Only mapped slots copy a value: getFieldType returns the mapped type there, and every
        // other slot stays -1.
        for (int i = 0; i < typMaps; i++)
            m_types[i] = (md != null) && md.isTypeMapped(i) ? md.getFieldType(i) : -1;

        int nameMaps = md.getNameMapCount();
        m_names = new String[nameMaps];
        for (int i = 0; i < nameMaps; i++)
            m_names[i] = (md != null) && md.isNameMapped(i) ? md.getFieldName(i) : null;

    }

    public int getMapCount() {
        return m_names.length;
    }

    public String getNameMap(int index) {
        return m_names[index];
    }

    public int getTypeMap(int index) {
        return m_types[index];
    }

    public void setNameMap(int index, String fieldName) {
        if (index >= m_names.length)
            expandArrays(index + 1);
        m_names[index] = fieldName;
    }

    public void setTypeMap(int index, int type) {
        if (index >= m_types.length)
            expandArrays(index + 1);
        m_types[index] = type;
    }

    /**
     * Both arrays grow to the same size, so an index that is valid for one is valid for the other.
     */
    private void expandArrays(int size) {
        m_names = (String[]) Arrays.expandArray(m_names, String.class, size);
        m_types = Arrays.expandArray(m_types, size);
    }

    /**
     * Stops at the first index that has either a name or a type other than -1.
     */
    public boolean isMapped() {
        boolean res = false;
        for (int i = 0; !res && (i < m_names.length); i++)
            res = (m_names[i] != null) || (m_types[i] != -1);
        return res;
    }

    public void clearMappings() {
        for (int i = 0; i < m_names.length; i++) {
            m_names[i] = null;
            m_types[i] = -1;
        };
    }
}
