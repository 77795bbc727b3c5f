/*
 * Gets the theme library for a null group twice with the same locale info, which comes from a
 * fresh book's group. The same instance must come back both times, with no custom themes and with
 * a default theme.
 */
package com.f1j.impl.drawing.theme;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.f1j.ss.BookModel;
import com.f1j.util.BasicLocaleInfo;

import org.junit.Test;

public class LibraryImplTest {

    @Test
    public void aLibraryWithoutAGroupIsSharedAndListsNoThemes() throws Exception {
        BasicLocaleInfo locale = BookModel.Factory.create().getBook().getGroup().getBasicLocaleInfo();
        LibraryImpl library = LibraryImpl.getLibrary(null, locale);
        assertSame(library, LibraryImpl.getLibrary(null, locale));
        assertTrue(library.getAPI().getCustomThemes().isEmpty());
        assertNotNull(library.getDefaultTheme());
    }
}
