/*
 * Holds a drawing element's fixed integer id and editable name, with copying through
 * ShareableImpl. The copy constructor carries the id, and sharedCopy carries the name.
 */
package com.f1j.drawing;

import com.f1j.util.CopyInfo;
import com.f1j.util.ShareableImpl;

public class NonVisualDrawingProperties
    extends ShareableImpl<NonVisualDrawingProperties> {

    private final int m_id;
    private String m_name;

    public NonVisualDrawingProperties(int id) {
        m_id = id;
    }

    /**
     * Copies only the id; the name is filled in afterwards by sharedCopy.
     */
    protected
    NonVisualDrawingProperties(NonVisualDrawingProperties copy, CopyInfo info) {
        super(copy, info);
        m_id = copy.m_id;
    }

    @Override
    protected NonVisualDrawingProperties sharedNewInstance(CopyInfo info) {
        return new NonVisualDrawingProperties(this, info);
    }

    @Override
    protected void sharedCopy(NonVisualDrawingProperties from, CopyInfo info) {
        m_name = from.m_name;
        super.sharedCopy(from, info);
    }

    public int getID() {
        return m_id;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }
}
