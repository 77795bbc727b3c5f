package com.f1j.util.enums;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The adapter of an enum constant with a body of its own is found through the enum's class.
 */
public class EnumAdapterMapTest {

    public enum Shape {
        @PublishName("sq") SQUARE {
            @Override public String toString() { return "square"; }
        },
        ROUND
    }

    @Test
    public void constantWithBodyHasAdapter() {
        assertEquals("sq", new EnumAdapterMap().getAdapter(Shape.SQUARE).getPublishedName());
    }
}
