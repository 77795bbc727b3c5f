package com.f1j.data.query;

/**
 * Data query metadata source - concrete or mapped view.
 * 
 */
public interface MetaDataSource {

    /**
     * get the concrete data source metadata
     */
    public QueryMetaData getMetaData(boolean bUseCache) throws Exception;

    /**
     * get any mapped metadata view, otherwise null
     */
    public MetaDataMapper getMappedMetaData();

}
