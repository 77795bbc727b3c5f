/*
 * Checks that a prototype evicted from the prototype map while a copy of it is out is held for
 * deletion until that copy comes back. With a maximum size of one, inserting the second prototype
 * evicts the first, and its outstanding copy puts it in the deletion map. Releasing that copy
 * empties the deletion map, and releasing a copy of the second prototype leaves one entry in the
 * map.
 */
package com.obvivio.reportapi.engine.ess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.f1j.ss.Document;
import com.f1j.ss.DocumentType;
import com.f1j.util.Group;
import com.f1j.util.TrialSwitch;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Copies of cached prototypes are released back to the prototype they came from.
 */
public class PrototypeMapTest {

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Before
    public void setUp() {
        TrialSwitch.off();
    }

    @After
    public void tearDown() {
        TrialSwitch.on();
    }

    private Prototype open(String name) throws Exception {
        File file = new File(m_folder.getRoot(), name);
        // Each prototype is opened from an empty document saved to the temporary folder in the
        // current format.
        new Document((Group) null).fileSaveCopyAs(file, DocumentType.CURRENT_FORMAT, null);
        return new Prototype(null, file, null);
    }

    @Test
    public void releasingTheCopyOfAnEvictedPrototypeDestroysIt() throws Exception {
        PrototypeMap map = new PrototypeMap();
        map.setMaxSize(1);
        Prototype first = open("first.vts");
        map.insert(first.getFile().getPath(), first);
        Document copy = first.getCopy();
        Prototype second = open("second.vts");
        map.insert(second.getFile().getPath(), second);
        assertEquals(1, map.getTestAPI().getDeletionMap().size());

        map.release(copy);
        assertTrue(map.getTestAPI().getDeletionMap().isEmpty());
        map.release(second.getCopy());
        assertEquals(1, map.getSize());
    }
}
