package com.f1j.data.query;

import com.f1j.ss.BifBookReader;
import com.f1j.ss.BifBookWriter;
import com.f1j.util.Arrays;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;

/**
 * Create/store mappings for metadata - not tied to any view - passed in or held
 * by query (if present)
 * 
 */
public class MetaDataMapperImpl extends QueryMetaDataBaseImpl implements MetaDataMapper {

    static final int kNoMapper = -1;

    private String[] m_names;

    private Integer[] m_types;

    private final DataQuery m_query;

    private QueryMetaData m_metadata;

    /**
     * two null arrays are both valid null mappers
     */
    public static boolean checkMappings(MetaDataMapper[] md1, MetaDataMapper[] md2) {
        boolean res = md1 == md2;
        if (!res && (md1 != null) && (md2 != null)) {
            res = md1.length == md2.length;
            for (int i = 0; res && (i < md1.length); i++)
                res = checkMapping(md1[i], md2[i]);
        }
        return res;
    }

    /**
     * two null arrays are both valid null mappers
     */
    public static boolean checkMapping(MetaDataMapper md1, MetaDataMapper md2) {
        boolean res = md1 == md2;
        if (!res && (md1 != null) && (md2 != null))
            res = md1.isSameMapping(md2);
        return res;
    }

    protected static QueryMetaData getMappedMetaData(MetaDataMapper mapper, QueryMetaData md) {
        if (mapper != null) {
            MetaDataMapperImpl mii = (MetaDataMapperImpl) mapper;
            mii.syncMap(md);
            return mapper;
        } else
            return md;
    }

    /**
     * copy constructor
     */
    protected MetaDataMapperImpl(MetaDataMapperImpl src, CopyInfo info) {
        super(src, info);
        m_query = Helpers.getDstCopy(src.m_query, info);
    }

    /**
     * create an empty mapper
     */
    public MetaDataMapperImpl(QueryMetaData md, DataQuery qry) {
        syncMap(md);
        m_query = qry;
    }

    /**
     * read query metadata mapping from bif
     */
    public MetaDataMapperImpl(QueryMetaData md, DataQuery qry, BifBookReader in) throws Exception {
        syncMap(md);
        m_query = qry;
        int i = in.getInt();
        for (; i != kNoMapper; i = in.getInt())
            setNameMap(i, in.readString());
        i = in.getInt();
        for (; i != kNoMapper; i = in.getInt())
            setTypeMap(i, in.getInt());
    }

    /**
     * create a copy of this mapper
     */
    public Mutable sharedNewInstance(CopyInfo info) {
        return new MetaDataMapperImpl(this, info);
    }

    /**
     * Copy the other mappings - does not keep reference to the query
     */
    public void sharedCopy(Const src, CopyInfo info) {
        MetaDataMapperImpl mapImp = (MetaDataMapperImpl) src;
        m_names = Helpers.shallowClone(mapImp.m_names, info);
        m_types = Helpers.shallowClone(mapImp.m_types, info);
        super.sharedCopy(src, info);
        m_metadata = Helpers.getDstCopy(mapImp.m_metadata, info);
    }

    public void write(BifBookWriter out) throws Exception {
        out.putInt(0);
        for (int i = 0; i < m_names.length; i++)
            if (m_names[i] != null) {
                out.putInt(i);
                out.writeString(m_names[i]);
            }
        out.putInt(kNoMapper);
        for (int i = 0; i < m_types.length; i++)
            if (m_types[i] != null) {
                out.putInt(i);
                out.putInt(m_types[i].intValue());
            }
        out.putInt(kNoMapper);
    }

    @Override
    public boolean isMapper() {
        return true;
    }

    @Override
    public void syncMap(QueryMetaData md) {
        int fieldCount = md != null ? md.getFieldCount() : 0;

        Integer[] types = new Integer[Math.max(m_types != null ? m_types.length : 0, fieldCount)];
        String[] names = new String[Math.max(m_names != null ? m_names.length : 0, fieldCount)];

        if (m_metadata != null) // copy old map
            for (int i = 0; i < fieldCount; i++) {
                // copy prior mapping to this field at its new position
                int prior = getIndexFromName(md.getFieldName(i));
                if (prior >= 0) {
                    types[i] = m_types[prior];
                    names[i] = m_names[prior];
                }
            }

        if ((m_names != null) && (fieldCount < m_names.length)) // expand names
            for (int i = fieldCount; i < m_names.length; i++)
                names[i] = m_names[i];

        if ((m_types != null) && (fieldCount < m_types.length)) // expand types
            for (int i = fieldCount; i < m_types.length; i++)
                types[i] = m_types[i];

        m_metadata = (md != null) ? md : new QueryMetaDataImpl();

        m_types = types; // store new arrays
        m_names = names;
    }

    public QueryField[] getFields() {
        return m_metadata.getFields();
    }

    public QueryGroup[] getGroups() {
        return m_metadata.getGroups();
    }

    public boolean isNameMapped(int i) {
        return m_names[i] != null;
    }

    public boolean isTypeMapped(int i) {
        return m_types[i] != null;
    }

    /**
     * set name mapping for the field at the given index; a null name, or one
     * equal to the underlying field name, clears the mapping
     */
    public void setNameMap(int index, String fieldName) {
        if ((fieldName == null) || ((index < m_metadata.getFieldCount()) && fieldName.equals(m_metadata.getFieldName(index)))) {
            // clear the name map
            if (index < m_names.length)
                m_names[index] = null;
        } else {
            // expand the array if needed
            m_names = (String[]) checkSize(m_names, String.class, index);
            // add the mapping
            m_names[index] = fieldName;
        }
    }

    /**
     * expand the array to accommodate the given index
     */
    private Object[] checkSize(Object[] map, Class cls, int index) {
        if (index >= map.length)
            map = Arrays.expandArray(map, cls, index + 1);
        return map;
    }

    /**
     * set name mapping for the field with the given name in the existing query
     * metadata, if no such field exists then it is a totally new column and so
     * the mapping is dropped
     * 
     * @param fieldName
     *            NULL iff previous mapping should be deleted
     * @return index of field loaded in the dataquery metadata, or -1 if field
     *         not present
     */
    public int setNameMap(String name, String fieldName) {
        int index = getIndexFromName(name);
        if (index > -1)
            setNameMap(index, fieldName);
        return index;
    }

    /**
     * set type mapping for the field at the given index; a type of -1 clears
     * the mapping
     */
    public void setTypeMap(int index, int typeMap) {
        // clear previous mapping if needed
        if (typeMap == -1) {
            if (index < m_types.length) { // clear mapping
                if (m_types[index] != null)
                    // change to type - clear query
                    clearQuery();
                m_types[index] = null;
            }
        } else {
            // expand out the array if needed
            m_types = (Integer[]) checkSize(m_types, Integer.class, index);
            // add the mapping
            if ((m_types[index] == null) || (typeMap != m_types[index].intValue())) {
                // change to type - clear query
                if (index < m_metadata.getFieldCount())
                    clearQuery();
                m_types[index] = new Integer(typeMap);
            }
        }
    }

    /**
     * set type mapping for a field with the given the name in the existing
     * query metadata, if no such field exists then it is a totally new column
     * and so the mapping is dropped
     * 
     * @return index of field loaded in the dataquery metadata, or -1 if field
     *         not present
     */
    public int setTypeMap(String name, int typeMap) {
        int index = getIndexFromName(name);
        if (index > -1)
            setTypeMap(index, typeMap);
        return index;
    }

    /**
     * clear query if assigned
     */
    private void clearQuery() {
        if (m_query != null)
            m_query.clearCache(CacheCloseCause.QUERY_CHANGED);
    }

    /**
     * get index based on the name in the metadata underneath
     * 
     * @return index of the field, or -1
     */
    private int getIndexFromName(String name) {
        return (m_metadata == null) ? -1 : m_metadata.findFieldName(name);
    }

    // QueryMetaData implementation

    @Override
    public String getActualFieldName(int i) {
        return m_metadata.getFieldName(i);
    }

    @Override
    public int getActualFieldType(int i) {
        return m_metadata.getFieldType(i);
    }

    @Override
    public int getFieldCount() {
        return (m_metadata != null) ? m_metadata.getFieldCount() : 0;
    }

    @Override
    public String getFieldName(int i) {
        return (m_names[i] != null) ? m_names[i] : m_metadata.getFieldName(i);
    }

    @Override
    public String getQualifiedFieldName(int i) {
        return (m_names[i] != null) ? m_names[i] : m_metadata.getQualifiedFieldName(i);
    }

    @Override
    public int getFieldType(int i) {
        return (m_types[i] != null) ? m_types[i].intValue() : m_metadata.getFieldType(i);
    }

    public int getSQLFieldType(int i) {
        return (m_metadata.getSQLFieldType(i));
    }

    public long getSQLFieldSize(int i) {
        return (m_metadata.getSQLFieldSize(i));
    }

    public int getSQLFieldPrecision(int i) {
        return (m_metadata.getSQLFieldPrecision(i));
    }

    public int getSQLFieldScale(int i) {
        return (m_metadata.getSQLFieldScale(i));
    }

    @Override
    public int getFieldGroup(int field) {
        return m_metadata.getFieldGroup(field);
    }

    @Override
    public int getGroupCount() {
        return m_metadata.getGroupCount();
    }

    @Override
    public String getGroupName(int group) {
        return m_metadata.getGroupName(group);
    }

    @Override
    public int getGroupIndex(int group) {
        return m_metadata.getGroupIndex(group);
    }

    public boolean isSameMapping(MetaDataMapper other) {
        MetaDataMapperImpl imp = (MetaDataMapperImpl) other;
        return equals(m_names, imp.m_names) && equals(m_types, imp.m_types);
    }

    public int getTypeMapCount() {
        return (m_types != null) ? m_types.length : 0;
    }

    public int getNameMapCount() {
        return (m_names != null) ? m_names.length : 0;
    }
}
