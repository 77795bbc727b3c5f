package com.f1j.ss.pivot;

import com.f1j.util.F1Enum;

import java.util.EventListener;

/**
 * Told of the errors a pivot operation meets but does not throw, such as a circular reference
 * between calculated items or more items than a pivot range can show.
 */
public interface ErrorListener extends EventListener {

    /**
     * The kinds of errors reported to onError.
     */
    public static final class EType extends F1Enum {
        /**
         * Private, so these constants are the only instances and compare by identity.
         */
        private EType(short value) {
            super(value);
        }

        public static final EType eCircularReference = new EType((short) 0);
        public static final EType eTooManyItems = new EType((short) 1);
    }

    /**
     * Called with the book locked when a pivot operation meets an error.
     *
     * @param errorType the kind of error
     */
    void onError(EType errorType);
}
