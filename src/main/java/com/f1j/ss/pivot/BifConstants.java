package com.f1j.ss.pivot;

/**
 * Bit values shared by the pivot BIF readers and writers.
 */
interface BifConstants
{
    /**
     * The bit of each custom subtotal, by its index 0 (sum) to 10 (varp), in the subtotal word of
     * the SxVD record. Bit 0x1 is the automatic subtotal.
     */
    int[] convertFieldSubtotalIndexToBit = {
        0x0002, 0x0004, 0x0008, 0x0010, 0x0020, 0x0040, 0x0080, 0x0100, 0x0200, 0x0400, 0x0800
    };

    /**
     * The bits of a date group's type in the options of its group record: the type sits in bits
     * 2 to 4.
     */
    int[] conversionBits = {
        0x00, 0x04, 0x08, 0x0c, 0x10, 0x14, 0x18, 0x1c
    };
}
