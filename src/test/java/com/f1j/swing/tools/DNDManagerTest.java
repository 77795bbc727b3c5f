package com.f1j.swing.tools;

import static org.junit.Assert.assertEquals;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDropEvent;
import java.lang.reflect.Field;

import javax.swing.DefaultListModel;

import org.junit.Test;

import sun.misc.Unsafe;

public class DNDManagerTest {

    /** A copy dragged out of a list leaves the list whole; a move takes the item out. */
    @Test
    public void aCopyKeepsTheSourceItem() throws Exception {
        DefaultListModel model = new DefaultListModel();
        model.addElement("x");
        DNDList list = new DNDList(model, false, false);
        list.setSelectedIndex(0);
        DNDManager manager = new DNDManager(list, list, false, false);
        // The drag source context needs a display, so an empty one stands in for it.
        Field f = Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        DragSourceContext ctx = (DragSourceContext) ((Unsafe) f.get(null)).allocateInstance(DragSourceContext.class);
        manager.dragDropEnd(new DragSourceDropEvent(ctx, DnDConstants.ACTION_COPY, true));
        assertEquals(1, model.size());
        manager.dragDropEnd(new DragSourceDropEvent(ctx, DnDConstants.ACTION_MOVE, true));
        assertEquals(0, model.size());
    }
}
