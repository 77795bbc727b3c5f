package com.f1j.util;

/**
 * Finds the classes of the product by name.
 */
public final class ClassMapper {

    private ClassMapper() {
    }

    /**
     * Returns the class of the given fully qualified name, loaded as the product's own classes are.
     */
    public static Class forName(final String name) throws ClassNotFoundException {
        return Class.forName(name, true, ClassMapper.class.getClassLoader());
    }
}
