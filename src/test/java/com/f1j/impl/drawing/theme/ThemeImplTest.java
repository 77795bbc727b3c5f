/*
 * Clones the default theme and stores a picture-fill image and a picture-fill name on the clone's
 * writable view. The original's writable view must see neither, so the two picture-fill maps are
 * kept apart.
 */
package com.f1j.impl.drawing.theme;

import static org.junit.Assert.assertNull;

import com.f1j.drawing.theme.RWTheme;
import com.f1j.ss.BookModel;
import com.f1j.util.Group;
import com.f1j.util.Reader;

import org.junit.Test;

public class ThemeImplTest {

    @Test
    public void pictureFillsStoredOnACopyStayOffTheOriginal() throws Exception {
        Group group = BookModel.Factory.create().getBook().getGroup();
        ThemeImpl original = ThemeImpl.getDefault(null, group.getBasicLocaleInfo());
        RWTheme copy = ((ThemeImpl) original.clone()).getRWTheme((Reader) null);
        copy.putPictureFillImage("image1.png", new byte[] { 1 });
        copy.putPictureFillName("rId1", "image1.png");
        RWTheme rw = original.getRWTheme((Reader) null);
        assertNull(rw.getPictureFillImage("image1.png"));
        assertNull(rw.getPictureFillName("rId1"));
    }
}
