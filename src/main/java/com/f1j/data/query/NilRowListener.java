package com.f1j.data.query;

import com.f1j.util.F1Exception;

public class NilRowListener implements RowListener {

    static private NilRowListener s_instance;

    /**
     * create a noop rowlistener
     */
    protected NilRowListener() {}

    static public NilRowListener getInstance() {
        if (s_instance == null)
            s_instance = new NilRowListener();
        return s_instance;
    }

    /**
     * do absolutely nothing on the next row
     */
    public void onRow(Row row) throws F1Exception {}

    /**
     * do absolutely nothing at the end
     */
    public void onEnd() throws F1Exception {}

}
