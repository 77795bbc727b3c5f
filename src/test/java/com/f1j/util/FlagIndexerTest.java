package com.f1j.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Mask tests on an item's flags: exclusive-or holds for exactly one masked flag.
 */
public class FlagIndexerTest {

    private static class Item extends IndexableImpl<Item> {
    }

    @Test
    public void exclusiveOrNeedsExactlyOneMaskedFlag() {
        Item item = new Item();
        item.setCookie(0);
        assertFalse(FlagIndexer.MaskLogic.XOR.isSetMask(item, 0x6));
        item.setCookie(0x4);
        assertTrue(FlagIndexer.MaskLogic.XOR.isSetMask(item, 0x6));
        item.setCookie(0x6);
        assertFalse(FlagIndexer.MaskLogic.XOR.isSetMask(item, 0x6));
    }
}
