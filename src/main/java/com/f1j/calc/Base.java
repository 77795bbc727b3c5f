package com.f1j.calc;

import com.f1j.util.CopyInfo;

/**
 * Base class of the formula engine's objects. It holds the helpers that classify token codes.
 *
 * Codes below 32 are operators and control tokens and have no operand class. Operand codes carry
 * their class in bits 5-6 (mask 96): 32 for a reference, 64 for a value and 96 for an array. The
 * base code of an operand is its reference variant, so 36, 68 and 100 all have base 36. Codes from
 * 128 up are this engine's own tokens; the ones without class bits (2176, 2688) have no variants.
 */
public class Base extends HitIndexObj {
    public Base() {
    }

    protected Base(Base src, CopyInfo ci) {
        super(src, ci);
    }

    private static final String[] s_ptgNames = {
        null, "Exp", "Tbl", "Add", "Sub", "Mul", "Div", "Power", "Concat", "LT", "LE", "EQ", "GE",
        "GT", "NE", "Isect", "Union", "Range", "Uplus", "Uminus", "Percent", "Paren", "MissArg",
        "Str", null, "Attr", "Sheet", "EndSheet", "Err", "Bool", "Int", "Num", "Array", "Func",
        "FuncVar", "Name", "Ref", "Area", "MemArea", "MemErr", "MemNoMem", "MemFunc", "RefErr",
        "AreaErr", "RefN", "AreaN", "MemAreaN", "MemNoMemN", null, null, null, null, null, null,
        null, null, null, "NameX", "Ref3d", "Area3d", "RefErr3d", "AreaErr3d"
    };

    /**
     * Folds the operand class variants of a code to one base code.
     */
    public static short getTokenBase(short eToken) {
        if (eToken < 32 || (eToken & 0x60) == 0)
            return eToken;
        return (short) ((eToken & ~0x60) | 0x20);
    }

    /**
     * The operand class bits (32, 64 or 96) of a code, 0 for a code without a class.
     */
    public static short getOperandType(short eToken) {
        return eToken < 32 ? 0 : (short) (eToken & 0x60);
    }

    public static boolean isRefOperand(short eToken) {
        return getOperandType(eToken) == 32;
    }

    public static boolean isValueOperand(short eToken) {
        return getOperandType(eToken) == 64;
    }

    public static boolean isArrayOperand(short eToken) {
        return getOperandType(eToken) == 96;
    }

    /**
     * Only the codes below 128 exist in the spreadsheet file formats; the engine's own tokens
     * must not be written there.
     */
    public static boolean isExcelCompatibleToken(short eToken) {
        return eToken >= 0 && eToken < 128;
    }

    /**
     * The name of a token code for diagnostic output, followed by its class letter ('R', 'V' or
     * 'A') for operand codes.
     */
    public static String getPtgName(short eToken) {
        short base = getTokenBase(eToken);
        String name = (base >= 0 && base < s_ptgNames.length) ? s_ptgNames[base] : null;
        if (name == null)
            name = "Ptg" + base;
        switch (getOperandType(eToken)) {
            case 32: return name + 'R';
            case 64: return name + 'V';
            case 96: return name + 'A';
        }
        return name;
    }
}
