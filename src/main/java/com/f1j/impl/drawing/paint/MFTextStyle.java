/*
 * Holds the paragraph-level formatting of a block of drawing text. One int of bit fields packs the
 * wrap, auto, alignment, orientation, reading-order and ellipsis settings; beside it sit an
 * interline spacing and a lazily created MFTextRuns that maps fonts to positions. Each setter
 * returns true only when it changes the stored value, so callers can tell whether an edit
 * happened. Font calls pass straight through to the runs. Static helpers convert alignment codes
 * between two numbering schemes, and an inner RWMFTextStyleImpl exposes this same instance through
 * the RWMFTextStyle interface.
 */
package com.f1j.impl.drawing.paint;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.impl.paint.Helpers;
import com.f1j.util.CopyInfo;
import com.f1j.util.CopyableImpl;
import com.f1j.util.FormatCompatibility;
import com.f1j.util.RWBase;

public class MFTextStyle extends CopyableImpl<MFTextStyle> implements FormatCompatibility {

    /**
     * Orientation type codes returned by getOrientationType. Types 0 to 3 stand for the fixed
     * stored angles 0, 91, 90 and -90, and eOrientationValue (4) covers any other angle.
     */
    public static final int eNoOrientation = 0;
    public static final int eTop2Bottom = 1;
    public static final int eCounterClockwise = 2;
    public static final int eClockwise = 3;
    public static final int eOrientationValue = 4;

    /**
     * Single-bit flags in bits 0 to 7 of m_flags, each read and toggled by its own is/set pair.
     */
    private static final int kWordWrap = 1;
    private static final int kCharWrap = 2;
    private static final int kAuto = 4;
    private static final int kAutoHorzAlign = 8;
    private static final int kAutoVertAlign = 16;
    private static final int kAutoOrientation = 32;
    private static final int kAdjustTopLine = 64;
    private static final int kUseTextWithKludge = 128;
    /**
     * Multi-bit fields: horizontal alignment in bits 8-11 (0xF00), vertical alignment in bits
     * 12-15 (0xF000), angle plus 90 in bits 16-23 (0xFF0000) and reading order in bits 24-25
     * (0x3000000). kUseEllipses is the single bit 26.
     */
    private static final int kHorzAlignMask = 3840;
    private static final int kVertAlignMask = 61440;
    private static final int kOrientationMask = 16711680;
    private static final int kReadingOrderMask = 50331648;
    private static final int kUseEllipses = 67108864;
    private static final int kHorzAlignShift = 8;
    private static final int kVertAlignShift = 12;
    private static final int kOrientationShift = 16;
    private static final int kReadingOrderShift = 24;
    /**
     * Null means no font runs. getRuns creates the object on demand, and clear() sets it back to
     * null.
     */
    private MFTextRuns m_textRuns;
    /**
     * Every style bit, packed as laid out at the mask constants. equals compares the whole word,
     * so each bit counts toward equality.
     */
    private int m_flags;
    private int m_interlineSpacing = 0;

    /**
     * Starting from all-zero flags, the angle field would read as 0 - 90 = -90 (clockwise).
     * setOrientationType(0) stores 90 in bits 16-23 so a new style reads as unrotated. The
     * vertical and reading-order calls find their fields already 0 and write nothing; horizontal
     * alignment becomes 1.
     */
    public MFTextStyle() {
        this.setHorizontalAlignment(1);
        this.setVerticalAlignment(0);
        this.setOrientationType(0);
        this.setReadingOrder(0);
    }

    protected MFTextStyle(MFTextStyle original, CopyInfo info) {
        super(original, info);
    }

    public void setRuns(MFTextRuns runs) {
        this.m_textRuns = runs;
    }

    /**
     * Lazily creates an empty MFTextRuns. Any caller going through here (the font setters,
     * getFont, getFontPos) therefore leaves a non-null runs object behind, after which isEmpty
     * depends on MFTextRuns.isEmpty.
     */
    public MFTextRuns getRuns() {
        if (this.m_textRuns == null) {
            this.m_textRuns = new MFTextRuns();
        }

        return this.m_textRuns;
    }

    public MFTextStyle newInstance(CopyInfo info) {
        return new MFTextStyle(this, info);
    }

    /**
     * Clones the runs through Helpers.clone with the same CopyInfo and takes flags and spacing by
     * value, so later bit edits on either style do not reach the other.
     */
    public void copy(MFTextStyle original, CopyInfo info) {
        this.m_textRuns = Helpers.clone(original.m_textRuns, info);
        this.m_flags = original.m_flags;
        this.m_interlineSpacing = original.m_interlineSpacing;
    }

    /**
     * Like every boolean flag setter here, returns false without writing when the bit already
     * matches, and true after setting or clearing it.
     */
    public boolean setAuto(boolean isAuto) {
        if (isAuto == this.isAuto()) {
            return false;
        } else {
            if (isAuto) {
                this.m_flags |= 4;
            } else {
                this.m_flags &= ~4;
            }

            return true;
        }
    }

    public boolean isAuto() {
        return (this.m_flags & 4) != 0;
    }

    public boolean isHorizontalAlignmentAuto() {
        return (this.m_flags & 8) != 0;
    }

    public boolean setHorizontalAlignmentAuto(boolean isAuto) {
        if (isAuto == this.isHorizontalAlignmentAuto()) {
            return false;
        } else {
            if (isAuto) {
                this.m_flags |= 8;
            } else {
                this.m_flags &= ~8;
            }

            return true;
        }
    }

    /**
     * Masks bits 8-11 and shifts them down. Example: m_flags 0x00000200 masks to 0x200, which
     * shifted right by 8 gives 2.
     */
    public int getHorizontalAlignment() {
        return (this.m_flags & 3840) >>> 8;
    }

    /**
     * value must be 0 to 7, but the assert runs only when assertions are enabled. The value is
     * shifted in unmasked, so anything above 15 would also set vertical-alignment bits. -3841 is
     * ~0xF00 and clears the old field first.
     */
    public boolean setHorizontalAlignment(int value) {
        assert isValidHorizontalAlignment(value);

        if (this.getHorizontalAlignment() != value) {
            this.m_flags &= -3841;
            this.m_flags |= value << 8;
            return true;
        } else {
            return false;
        }
    }

    public int getReadingOrder() {
        return (this.m_flags & 50331648) >>> 24;
    }

    /**
     * -50331649 is ~0x3000000. Valid values 0 to 2 fit the two bits; larger values would reach bit
     * 26, the ellipsis flag.
     */
    public boolean setReadingOrder(int value) {
        assert isValidReadingOrder(value);
        if (this.getReadingOrder() != value) {
            this.m_flags &= -50331649;
            this.m_flags |= value << 24;
            return true;
        } else {
            return false;
        }
    }

    public boolean isTopLineAdjustment() {
        return (this.m_flags & 64) != 0;
    }

    public boolean setTopLineAdjustment(boolean adjust) {
        if (adjust == this.isTopLineAdjustment()) {
            return false;
        } else {
            if (adjust) {
                this.m_flags |= 64;
            } else {
                this.m_flags &= -65;
            }

            return true;
        }
    }

    public boolean isEllipses() {
        return (this.m_flags & 67108864) != 0;
    }

    public boolean setEllipses(boolean ellipses) {
        if (ellipses == this.isEllipses()) {
            return false;
        } else {
            if (ellipses) {
                this.m_flags |= 67108864;
            } else {
                this.m_flags &= -67108865;
            }

            return true;
        }
    }

    public int getInterLineSpacing() {
        return this.m_interlineSpacing;
    }

    public void setInterLineSpacing(int _interlineSpacing) {
        this.m_interlineSpacing = _interlineSpacing;
    }

    public boolean isTextWidthKludge() {
        return (this.m_flags & 128) != 0;
    }

    public boolean setTextWidthKludge(boolean kludge) {
        if (kludge == this.isTextWidthKludge()) {
            return false;
        } else {
            if (kludge) {
                this.m_flags |= 128;
            } else {
                this.m_flags &= -129;
            }

            return true;
        }
    }

    public boolean isVerticalAlignmentAuto() {
        return (this.m_flags & 16) != 0;
    }

    public boolean setVerticalAlignmentAuto(boolean isAuto) {
        if (isAuto == this.isVerticalAlignmentAuto()) {
            return false;
        } else {
            if (isAuto) {
                this.m_flags |= 16;
            } else {
                this.m_flags &= -17;
            }

            return true;
        }
    }

    public int getVerticalAlignment() {
        // The char literal widens to 61440 (0xF000), the same value as kVertAlignMask.
        return (this.m_flags & '\uf000') >>> 12;
    }

    /**
     * Valid values are 0 to 4 (assertion only). -61441 is ~0xF000 and clears the field before the
     * new value is ORed in.
     */
    public boolean setVerticalAlignment(int value) {
        assert isValidVerticalAlignment(value);

        if (this.getVerticalAlignment() != value) {
            this.m_flags &= -61441;
            this.m_flags |= value << 12;
            return true;
        } else {
            return false;
        }
    }

    /**
     * False only for type 4, which means any stored angle other than -90, 0, 90 or 91.
     */
    public boolean isOrientationRightAngle() {
        int orientation = this.getOrientationType();
        return orientation == 0 || orientation == 2 || orientation == 3 || orientation == 1;
    }

    public boolean isOrientationAuto() {
        return (this.m_flags & 32) != 0;
    }

    public boolean setOrientationAuto(boolean isAuto) {
        if (isAuto == this.isOrientationAuto()) {
            return false;
        } else {
            if (isAuto) {
                this.m_flags |= 32;
            } else {
                this.m_flags &= -33;
            }

            return true;
        }
    }

    /**
     * The field stores angle + 90, so -90..91 fits as 0..181 in eight unsigned bits. For example,
     * stored 135 reads back as 45.
     */
    public int getOrientationValue() {
        return ((this.m_flags & 16711680) >>> 16) - 90;
    }

    /**
     * Accepts -90 to 90 or the special 91 (assertion only). Example: -30 becomes 60 and goes into
     * bits 16-23 after ~0xFF0000 clears them. Values below -90 or above 165 are not masked and
     * would disturb the neighbouring bits.
     */
    public boolean setOrientationValue(int value) {
        assert value == 91 || value >= -90 && value <= 90;
        if (value != this.getOrientationValue()) {
            value += 90;
            this.m_flags &= -16711681;
            this.m_flags |= value << 16;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps the stored angle back to a type code: -90 gives 3, 0 gives 0, 90 gives 2, 91 gives 1.
     * Any other angle, e.g. 45, gives 4 (eOrientationValue).
     */
    public int getOrientationType() {
        switch(this.getOrientationValue()) {
            case -90:
                return 3;
            case 0:
                return 0;
            case 90:
                return 2;
            case 91:
                return 1;
            default:
                return 4;
        }
    }

    /**
     * Accepts types 0 to 3 only. Type 4 has no single angle, so it and any other value fall to the
     * default branch, change nothing and return false.
     */
    public boolean setOrientationType(int value) {
        assert value >= 0 && value <= 3;

        switch(value) {
            case 0:
                return this.setOrientationValue(0);
            case 1:
                return this.setOrientationValue(91);
            case 2:
                return this.setOrientationValue(90);
            case 3:
                return this.setOrientationValue(-90);
            default:
                return false;
        }
    }

    /**
     * Word wrap and character wrap are separate bits, so both can be on at once.
     */
    public boolean setWordWrap(boolean wrap) {
        if (this.isWordWrap() == wrap) {
            return false;
        } else {
            if (wrap) {
                this.m_flags |= 1;
            } else {
                this.m_flags &= -2;
            }

            return true;
        }
    }

    public boolean isWordWrap() {
        return (this.m_flags & 1) != 0;
    }

    public boolean setCharacterWrap(boolean wrap) {
        if (this.isCharacterWrap() == wrap) {
            return false;
        } else {
            if (wrap) {
                this.m_flags |= 2;
            } else {
                this.m_flags &= -3;
            }

            return true;
        }
    }

    public boolean isCharacterWrap() {
        return (this.m_flags & 2) != 0;
    }

    int findIndexForPosition(int pos) {
        return this.getRuns().findIndexForPosition(pos);
    }

    /**
     * Each font setter goes through getRuns, so it creates runs when none exist and returns
     * whatever MFTextRuns reports.
     */
    public boolean setFont(Font font) {
        return this.getRuns().setFont(font);
    }

    public boolean setFont(Font font, int pos, int length, int end) {
        return this.getRuns().setFont(font, pos, length, end);
    }

    public boolean setFonts(Font[] fonts, int[] positions) {
        return this.getRuns().setFonts(fonts, positions);
    }

    /**
     * An overload taking CopyInfo, not Object.equals(Object); info is not consulted and style must
     * be non-null. Null runs here match only null runs; a non-null runs object decides through its
     * own equals.
     */
    public boolean equals(MFTextStyle style, CopyInfo info) {
        return this.m_flags == style.m_flags && this.m_interlineSpacing == style.m_interlineSpacing && (this.m_textRuns == null ? style.m_textRuns == null : this.m_textRuns.equals(style.m_textRuns));
    }

    /**
     * Drops only the runs. Flags and interline spacing are kept.
     */
    public void clear() {
        this.m_textRuns = null;
    }

    /**
     * Reads m_textRuns directly, so checking never creates runs.
     */
    public boolean isEmpty() {
        return this.m_textRuns == null || this.m_textRuns.isEmpty();
    }

    public int getNumFonts() {
        return this.m_textRuns == null ? 0 : this.m_textRuns.getNumFonts();
    }

    /**
     * Goes through getRuns, so with no runs it asks a freshly created empty MFTextRuns. Index
     * bounds are left to MFTextRuns.
     */
    public Font getFont(int index) {
        return this.getRuns().getFont(index);
    }

    public int getFontPos(int index) {
        return this.getRuns().getFontPos(index);
    }

    /**
     * Returns super.toString() unless assertions are enabled. The assert expression, anonymous
     * block included, is evaluated only then, and its run() overwrites sBase with every style
     * field followed by the runs.
     */
    public String toString() {
        final IndirectValue<String> sBase = new IndirectValue(super.toString());

        assert new Debug.AssertBlock() {
            protected void run() {
                String system = "HorzAlign:";
                switch(MFTextStyle.this.getHorizontalAlignment()) {
                    case 1:
                        system = system + "Left";
                        break;
                    case 2:
                        system = system + "Center";
                        break;
                    case 3:
                        system = system + "Right";
                        break;
                    case 4:
                    case 6:
                    default:
                        break;
                    case 5:
                        system = system + "Justify";
                        break;
                    case 7:
                        system = system + "Distributed";
                }

                system = system + " VertAlign:";
                switch(MFTextStyle.this.getVerticalAlignment()) {
                    case 0:
                        system = system + "Top";
                        break;
                    case 1:
                        system = system + "Center";
                        break;
                    case 2:
                        system = system + "Bottom";
                        break;
                    case 3:
                        system = system + "Justify";
                        break;
                    case 4:
                        system = system + "Distributed";
                        break;
                    default:
                        break;
                }

                system = system + " RotType:";
                switch(MFTextStyle.this.getOrientationType()) {
                    case 0:
                        system = system + "None";
                        break;
                    case 1:
                        system = system + "Top2Bottom";
                        break;
                    case 2:
                        system = system + "CounterClockwise";
                        break;
                    case 3:
                        system = system + "Clockwise";
                        break;
                    case 4:
                        system = system + "Value";
                        break;
                    default:
                        break;
                }

                system = system + " ReadingOrder:";
                switch(MFTextStyle.this.getReadingOrder()) {
                    case 0:
                        system = system + "Context";
                        break;
                    case 1:
                        system = system + "LeftToRight";
                        break;
                    case 2:
                        system = system + "RightToLeft";
                        break;
                    default:
                        break;
                }

                system = system + " RotVal:" + MFTextStyle.this.getOrientationValue();
                system = system + " WordWrap:" + MFTextStyle.this.isWordWrap();
                system = system + " CharacterWrap:" + MFTextStyle.this.isCharacterWrap();
                system = system + " Auto:" + MFTextStyle.this.isAuto();
                system = system + " AutoHorzAlign:" + MFTextStyle.this.isHorizontalAlignmentAuto();
                system = system + " AutoVertAlign:" + MFTextStyle.this.isVerticalAlignmentAuto();
                system = system + " AutoOrientation:" + MFTextStyle.this.isOrientationAuto() + "\n";
                system = system + (MFTextStyle.this.m_textRuns == null ? "FontRuns:null" : MFTextStyle.this.m_textRuns.toString());
                sBase.set(system);
            }
        }.result();

        return sBase.get();
    }

    /**
     * Maps 1-4 to the in-memory horizontal codes: 1, 2 and 3 keep their value, 4 becomes 5
     * (printed as Justify), and anything else falls back to 1 (Left).
     */
    public static int fixHorzAlignment(int value) {
        switch(value) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 5;
            default:
                return 1;
        }
    }

    /**
     * Reverses fixHorzAlignment and folds codes that have no counterpart: 0 and 4 give 1, 6 gives
     * 2, 7 gives 4. fix(4)=5 and unfix(5)=4 round-trip, but unfix(7)=4 comes back from fix as 5.
     */
    public static int unfixHorzAlignment(int value) {
        switch(value) {
            case 0:
            case 1:
            case 4:
                return 1;
            case 2:
            case 6:
                return 2;
            case 3:
                return 3;
            case 5:
            case 7:
                return 4;
            default:
                return 1;
        }
    }

    /**
     * Shifts codes 1-4 down to 0-3. Any other input gives 0 (Top).
     */
    public static int fixVertAlignment(int value) {
        switch(value) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Shifts 0-2 up by one. 3 and 4 both give 4, so a stored 4 comes back from fixVertAlignment as
     * 3. Unknown values give 1.
     */
    public static int unfixVertAlignment(int value) {
        switch(value) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
            case 4:
                return 4;
            default:
                return 1;
        }
    }

    public static boolean isValidHorizontalAlignment(int value) {
        return value == 0 || value == 1 || value == 2 || value == 3 || value == 4 || value == 5 || value == 6 || value == 7;
    }

    public static boolean isValidVerticalAlignment(int value) {
        return value == 0 || value == 1 || value == 2 || value == 3 || value == 4;
    }

    public static boolean isValidReadingOrder(int value) {
        return value == 0 || value == 1 || value == 2;
    }

    /**
     * Works only for views made by getRWMFTextStyle; any other RWMFTextStyle implementation fails
     * the cast with ClassCastException. Returns the enclosing instance itself.
     */
    public static MFTextStyle fromRWMFTextStyle(RWMFTextStyle rwFont) {
        return ((MFTextStyle.RWMFTextStyleImpl)rwFont).getMFTextStyle();
    }

    /**
     * Each call wraps this same style in a new view, so edits through any view change this
     * instance.
     */
    public RWMFTextStyle getRWMFTextStyle(RWBase origin) {
        return new MFTextStyle.RWMFTextStyleImpl(origin);
    }

    /**
     * Non-static inner class: every method forwards to the enclosing MFTextStyle, and the setters
     * drop its changed/unchanged result.
     */
    private class RWMFTextStyleImpl extends RWBase implements RWMFTextStyle {
        protected RWMFTextStyleImpl(RWBase origin) {
            super(origin);
        }

        private MFTextStyle getMFTextStyle() {
            return MFTextStyle.this;
        }

        public void setFont(RWFont rwFont) {
            MFTextStyle.this.setFont(Font.fromRWFont(rwFont));
        }

        /**
         * Returns null when there are no runs or no fonts, without creating runs. Otherwise
         * fontNum goes unchecked to getFont.
         */
        public RWFont getFont(int fontNum) {
            return MFTextStyle.this.getNumFonts() > 0 ? MFTextStyle.this.getFont(fontNum).getRWFont(this) : null;
        }

        public void setVerticalAlignment(int vertAlignment) {
            MFTextStyle.this.setVerticalAlignment(vertAlignment);
        }

        public int getVerticalAlignment() {
            return MFTextStyle.this.getVerticalAlignment();
        }

        public boolean isVerticalAlignmentAuto() {
            return MFTextStyle.this.isVerticalAlignmentAuto();
        }

        public void setHorizontalAlignment(int horizAlignment) {
            MFTextStyle.this.setHorizontalAlignment(horizAlignment);
        }

        public int getHorizontalAlignment() {
            return MFTextStyle.this.getHorizontalAlignment();
        }

        public boolean isHorizontalAlignmentAuto() {
            return MFTextStyle.this.isHorizontalAlignmentAuto();
        }

        public void setReadingOrder(int readingOrder) {
            MFTextStyle.this.setReadingOrder(readingOrder);
        }

        public int getReadingOrder() {
            return MFTextStyle.this.getReadingOrder();
        }

        public void setOrientationType(int orientationType) {
            MFTextStyle.this.setOrientationType(orientationType);
        }

        public int getOrientationType() {
            return MFTextStyle.this.getOrientationType();
        }

        public void setOrientationValue(int orientationValue) {
            MFTextStyle.this.setOrientationValue(orientationValue);
        }

        public void setOrientationAuto(boolean autoOrientation) {
            MFTextStyle.this.setOrientationAuto(autoOrientation);
        }

        public int getOrientationValue() {
            return MFTextStyle.this.getOrientationValue();
        }

        public boolean isOrientationAuto() {
            return MFTextStyle.this.isOrientationAuto();
        }
    }
}
