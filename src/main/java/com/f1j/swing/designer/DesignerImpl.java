/*
 * Implements the engine's Designer interface by forwarding to this package's Designer and
 * DesignFrame singletons. Reading and directory lookup both return null when no DesignFrame
 * instance exists.
 */
package com.f1j.swing.designer;

import com.f1j.swing.engine.ss.JBook;

import java.io.File;

public class DesignerImpl implements com.f1j.swing.engine.ss.Designer  {

    @Override
    public void newDesignerChildWindow(com.f1j.swing.engine.ss.JBook book) {
        Designer.newDesignerChildWindow(book);
    }

    @Override
    public com.f1j.swing.engine.ss.JBook readBook(com.f1j.swing.engine.ss.JBook jbook, String filename) {
        // The jbook argument is not passed on; only the filename reaches checkAndRead.
        if (DesignFrame.getInstance() != null)
            return Designer.getInstance().checkAndRead(filename, (short)20, false);
        else
            return null;
    }

    @Override
    public File getCurrentDirectory() {
        return DesignFrame.getInstance() != null ? DesignFrame.getInstance().getCurrentDirectory() : null;
    }
}
