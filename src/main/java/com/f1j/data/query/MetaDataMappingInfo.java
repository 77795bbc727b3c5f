/*
 * Declares per-index name and type mappings that can be read, set, counted, tested for any
 * mapping, and cleared.
 */
package com.f1j.data.query;

public interface MetaDataMappingInfo {

    public String getNameMap(int index);

    public int getTypeMap(int index);

    public void setNameMap(int index, String name);

    public void setTypeMap(int index, int type);

    public int getMapCount();

    public boolean isMapped();

    public void clearMappings();
}
