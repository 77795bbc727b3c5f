/*
 * Stores a cell's alignment settings (horizontal and vertical alignment, orientation or a custom
 * rotation angle, word wrap and reading order) and records through setDefineProp which of them
 * have been explicitly set. Each setter stores its value and then marks the matching property
 * defined; the short-code overloads first translate numeric codes through the getE* mapping
 * methods. add folds another set of values into this one, while combine copies only the properties
 * another instance has defined. The inner API class exposes the public AlignFormat interface by
 * forwarding to the enclosing instance, and Final is the concrete subclass that creates it.
 */
package com.f1j.impl.paint;

import com.obvivio.util.IndirectValue;
import com.f1j.paint.AlignFormat;
import com.f1j.util.CopyInfo;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBase;
import com.f1j.util.InvalidArgumentException;

/**
 * The self-referencing type parameter T lets copy and equals take the concrete subclass, so they
 * can read its fields directly.
 */
public abstract class AlignFormatImpl<T extends AlignFormatImpl<T, TAPI>, TAPI extends AlignFormat> extends OldFormatBaseImpl<T, TAPI> {

    /**
     * The enum fields are compared by identity in add and equals, and may be null only if init has
     * not run, which toString and hashCode allow for.
     */
    protected AlignFormat.EHorizontal m_horz;
    protected AlignFormat.EVertical m_vert;
    protected AlignFormat.EOrientation m_orientation;
    protected boolean m_bWordWrap;
    protected AlignFormat.EReadingOrder m_readingOrder;
    /**
     * Rotation in degrees, only meaningful when m_orientation is eOrientationCustom; setRotation
     * keeps it within -90..91, but combine copies it without that check.
     */
    protected short m_sRotation;

    protected AlignFormatImpl(T impl, CopyInfo info) {
        super(impl, info);
    }

    public AlignFormatImpl(FormatHolder holder) {
        super(holder);
    }

    @Override
    public void init() {
        // Sets four defaults after the base initialisation; word wrap and rotation are not touched
        // here.
        super.init();
        m_horz = AlignFormat.eHorizontalLeft;
        m_vert = AlignFormat.eVerticalTop;
        m_orientation = AlignFormat.eOrientationNone;
        m_readingOrder = AlignFormat.eReadingOrderContext;
    }

    public AlignFormat.EHorizontal getHorizontalAlignment() {
        return m_horz;
    }

    public AlignFormat.EOrientation getOrientation() {
        return m_orientation;
    }

    public AlignFormat.EReadingOrder getReadingOrder() {
        return m_readingOrder;
    }

    public short getRotation() {
        return m_sRotation;
    }

    public short getOrientationOrRotation() {
        // Packs orientation into one short: a custom orientation returns the stored angle, so
        // after setRotation(45) this gives 45, while other orientations return their enum value.
        return (m_orientation == AlignFormat.eOrientationCustom ? m_sRotation : m_orientation.getValue());
    }

    public AlignFormat.EVertical getVerticalAlignment() {
        return m_vert;
    }

    public boolean isWordWrap() {
        return m_bWordWrap;
    }

    public void setHorizontalAlignment(AlignFormat.EHorizontal horizontal) {
        m_horz = horizontal;
        setDefineProp(AlignFormat.eHorizontalAlignment, true);
    }

    public void setOrientation(AlignFormat.EOrientation orientation) {
        m_orientation = orientation;
        setDefineProp(AlignFormat.eOrientation, true);
    }

    public void setReadingOrder(AlignFormat.EReadingOrder readingOrder) {
        m_readingOrder = readingOrder;
        setDefineProp(AlignFormat.eReadingOrder, true);
    }

    /**
     * There is no separate rotation property: a valid angle forces the orientation to custom and
     * marks eOrientation defined, so even setRotation(0) yields custom rather than none. An angle
     * such as 120 throws and leaves the fields unchanged.
     */
    public void setRotation(short rotation) throws InvalidArgumentException {
        if (!isValidRotation(rotation)) {
            throw new InvalidArgumentException();
        }
        m_sRotation = rotation;
        m_orientation = AlignFormat.eOrientationCustom;
        setDefineProp(AlignFormat.eOrientation, true);
    }

    public void setVerticalAlignment(AlignFormat.EVertical vertical) {
        m_vert = vertical;
        setDefineProp(AlignFormat.eVerticalAlignment, true);
    }

    public void setWordWrap(boolean wordWrap) {
        m_bWordWrap = wordWrap;
        setDefineProp(AlignFormat.eWordWrap, true);
    }

    /**
     * Merges a further set of values into this format. A property already in use stays defined
     * only if it was defined and the new value matches. Any other property simply takes the new
     * value.
     */
    public void add(AlignFormat.EHorizontal horizontal, AlignFormat.EVertical vertical, short rotation, boolean wordWrap,
                    AlignFormat.EReadingOrder order) {
        try {
            if (isUseProp(AlignFormat.eHorizontalAlignment)) {
                setDefineProp(AlignFormat.eHorizontalAlignment,
                        isDefineProp(AlignFormat.eHorizontalAlignment) && (m_horz == horizontal));
            } else {
                setHorizontalAlignment(horizontal);
            }

            if (isUseProp(AlignFormat.eVerticalAlignment)) {
                setDefineProp(AlignFormat.eVerticalAlignment,
                        isDefineProp(AlignFormat.eVerticalAlignment) && (m_vert == vertical));
            } else {
                setVerticalAlignment(vertical);
            }

            // The rotation argument carries both the orientation code and the angle, so 90 maps to
            // counter-clockwise while 45 maps to custom.
            AlignFormat.EOrientation eOrientation = getEOrientation(rotation);
            if (isUseProp(AlignFormat.eOrientation)) {
                boolean same = (m_orientation == eOrientation);
                // Two custom orientations match only if their angles are equal, so 30 and 45 clear
                // the defined flag.
                if (same && (eOrientation == AlignFormat.eOrientationCustom)) {
                    same = m_sRotation == rotation;
                }
                setDefineProp(AlignFormat.eOrientation,
                        isDefineProp(AlignFormat.eOrientation) && same);
            } else {
                // Taking a custom angle goes through setRotation, so an out-of-range angle throws
                // here and ends the merge early.
                setOrientationOrRotation(eOrientation, rotation);
            }

            if (isUseProp(AlignFormat.eWordWrap)) {
                setDefineProp(AlignFormat.eWordWrap,
                        isDefineProp(AlignFormat.eWordWrap) && (m_bWordWrap == wordWrap));
            } else {
                setWordWrap(wordWrap);
            }

            if (isUseProp(AlignFormat.eReadingOrder)) {
                setDefineProp(AlignFormat.eReadingOrder,
                        isDefineProp(AlignFormat.eReadingOrder) && (m_readingOrder == order));
            } else {
                setReadingOrder(order);
            }

        } catch (Throwable e) {
            // Every failure is swallowed, leaving the properties already processed changed and the
            // rest untouched. The exception is logged only when assertions are enabled, because
            // the assert expression is evaluated only then.
            assert Debug.logException(e);
        }
    }

    public void add(short horizontal, short vertical, short rotation, boolean wordWrap, short readingOrder)
            throws InvalidArgumentException, F1Exception {

        add(getEHorizontal(horizontal), getEVertical(vertical), rotation, wordWrap, getEReadingOrder(readingOrder));
    }

    /**
     * Applies the five values in order with no rollback: an invalid rotation throws after both
     * alignments are already changed, and word wrap and reading order are then left as they were.
     */
    public void set(AlignFormat.EHorizontal horz, AlignFormat.EVertical vert, short rotation, boolean bWordWrap, AlignFormat.EReadingOrder readingOrder)
            throws InvalidArgumentException {

        setHorizontalAlignment(horz);
        setVerticalAlignment(vert);
        setOrientationOrRotation(rotation);
        setWordWrap(bWordWrap);
        setReadingOrder(readingOrder);
    }

    public void set(short horz, short vert, short rotation, boolean bWordWrap, short readingOrder)
            throws InvalidArgumentException, F1Exception {

        set(getEHorizontal(horz), getEVertical(vert), rotation, bWordWrap, getEReadingOrder(readingOrder));
    }

    public void setHorizontalAlignment(short horizontal)
            throws InvalidArgumentException, F1Exception {

        setHorizontalAlignment(getEHorizontal(horizontal));
    }

    public void setOrientation(short orientation) throws InvalidArgumentException {
        setOrientationOrRotation(orientation);
    }

    /**
     * Only a custom orientation uses the rotation argument and its range check. Other orientations
     * go through setOrientation, which leaves the stored angle as it was.
     */
    public void setOrientationOrRotation(AlignFormat.EOrientation orientation, short rotation) throws InvalidArgumentException {
        if (orientation == AlignFormat.eOrientationCustom) {
            setRotation(rotation);
        } else {
            setOrientation(orientation);
        }
    }

    /**
     * One short selects both: 0 gives none, 91 gives top-to-bottom, 30 gives custom with angle 30,
     * and 200 gives custom and then throws from setRotation.
     */
    public void setOrientationOrRotation(short value) throws InvalidArgumentException {
        setOrientationOrRotation(getEOrientation(value), value);
    }

    public void setReadingOrder(short value) throws InvalidArgumentException {
        setReadingOrder(getEReadingOrder(value));
    }

    public void setVerticalAlignment(short value) throws InvalidArgumentException {
        setVerticalAlignment(getEVertical(value));
    }

    @Override
    public void validateProperty(FormatBase.EProperty property) throws InvalidArgumentException {
        // Rejects any property that is not an alignment property, so the generic property calls in
        // the base class cannot address another format's properties.
        if (!(property instanceof AlignFormat.EProperty)) {
            throw new InvalidArgumentException();
        }
    }

    //
    // Debug Helpers
    //

    @Override
    public String toString() {
        // Starts from the base description; the alignment details are appended only when
        // assertions are enabled, since the block runs inside an assert statement.
        IndirectValue<String> result = new IndirectValue<String>(super.toString());
        assert new com.obvivio.util.Debug.AssertBlock() {
            @Override
            protected void run() {
                // Each line lists the use flag, the define flag and the value, printing NULL for
                // an enum field that has not been set.
                result.set("Horz Align: " + isUseProp(AlignFormat.eHorizontalAlignment) + " "
                        + isDefineProp(AlignFormat.eHorizontalAlignment) + " "
                        + (m_horz != null ? m_horz.getValue() : "NULL") + "\n"
                        + "Vert Align: " + isUseProp(AlignFormat.eVerticalAlignment) + " "
                        + isDefineProp(AlignFormat.eVerticalAlignment) + " "
                        + (m_vert != null ? m_vert.getValue() : "NULL") + "\n"
                        + "Orientation: " + isUseProp(AlignFormat.eOrientation) + " "
                        + isDefineProp(AlignFormat.eOrientation) + " "
                        + (m_orientation != null ? m_orientation.getValue() : "NULL") + "\n"
                        + "Word Wrap: " + isUseProp(AlignFormat.eWordWrap) + " "
                        + isDefineProp(AlignFormat.eWordWrap) + " "
                        + m_bWordWrap + "\n"
                        + "Reading Order: " + isUseProp(AlignFormat.eReadingOrder) + " "
                        + isDefineProp(AlignFormat.eReadingOrder) + " "
                        + (m_readingOrder != null ? m_readingOrder.getValue() : "NULL") + "\n"
                        + "\n"
                );
            }
        }.result();
        return result.get();
    }

    /**
     * Only the codes 1, 2, 3, 5 and 7 are accepted, so 4 or 6 fail like any other unknown code.
     * With assertions enabled, the assert raises an AssertionError before the exception is thrown.
     */
    public AlignFormat.EHorizontal getEHorizontal(short value) throws F1Exception {
        switch (value) {
            case 1:
                return AlignFormat.eHorizontalLeft;
            case 2:
                return AlignFormat.eHorizontalCenter;
            case 3:
                return AlignFormat.eHorizontalRight;
            case 5:
                return AlignFormat.eHorizontalJustify;
            case 7:
                return AlignFormat.eHorizontalDistributed;
            default:
                assert false : "Bad Horizontal Alignment";
                throw new InvalidArgumentException();
        }
    }

    /**
     * Never throws: any value other than -90, 0, 90 or 91 becomes custom, and the range is checked
     * later by setRotation.
     */
    public AlignFormat.EOrientation getEOrientation(short value) {
        switch (value) {
            case -90:
                return AlignFormat.eOrientationClockwise;
            case 0:
                return AlignFormat.eOrientationNone;
            case 90:
                return AlignFormat.eOrientationCounterClockwise;
            case 91:
                return AlignFormat.eOrientationTopToBottom;
            default:
                return AlignFormat.eOrientationCustom;
        }
    }

    /**
     * Accepts only 0 to 2; any other code asserts and then throws.
     */
    public AlignFormat.EReadingOrder getEReadingOrder(short value) throws InvalidArgumentException {
        switch (value) {
            case 0:
                return AlignFormat.eReadingOrderContext;
            case 1:
                return AlignFormat.eReadingOrderLeftToRight;
            case 2:
                return AlignFormat.eReadingOrderRightToLeft;
            default:
                assert false : "Bad Reading Order";
                throw new InvalidArgumentException();
        }
    }

    /**
     * Accepts only 0 to 4; any other code asserts and then throws.
     */
    public AlignFormat.EVertical getEVertical(short value) throws InvalidArgumentException {
        switch (value) {
            case 0:
                return AlignFormat.eVerticalTop;
            case 1:
                return AlignFormat.eVerticalCenter;
            case 2:
                return AlignFormat.eVerticalBottom;
            case 3:
                return AlignFormat.eVerticalJustify;
            case 4:
                return AlignFormat.eVerticalDistributed;
            default:
                assert false : "Bad Vertical Alignment";
                throw new InvalidArgumentException();
        }
    }

    protected boolean isValidRotation(short rotation) {
        // Both bounds are inclusive, so -90 and 91 pass and -91 or 92 are rejected.
        return (rotation >= -90) && (rotation <= 91);
    }

    @Override
    public void copy(T impl, CopyInfo info) {
        // Copies the fields directly, without the setters, so no define flags are changed by these
        // lines; the base copy then handles the state it owns.
        m_horz = impl.m_horz;
        m_vert = impl.m_vert;
        m_orientation = impl.m_orientation;
        m_bWordWrap = impl.m_bWordWrap;
        m_readingOrder = impl.m_readingOrder;
        m_sRotation = impl.m_sRotation;
        super.copy(impl, info);
    }

    /**
     * Takes from the other format only the properties it has defined. Going through the setters
     * marks each of those properties defined here as well.
     */
    public void combine(AlignFormatImpl impl) {
        // Skips everything when the other format defines nothing.
        if (impl.isDefined()) {
            if (impl.isDefined(AlignFormat.eHorizontalAlignment)) {
                setHorizontalAlignment(impl.m_horz);
            }
            if (impl.isDefined(AlignFormat.eVerticalAlignment)) {
                setVerticalAlignment(impl.m_vert);
            }
            if (impl.isDefined(AlignFormat.eOrientation)) {
                setOrientation(impl.m_orientation);
                // The angle is copied along with the orientation so a custom angle carries over;
                // it bypasses the range check in setRotation.
                m_sRotation = impl.m_sRotation;
            }
            if (impl.isDefined(AlignFormat.eWordWrap)) {
                setWordWrap(impl.m_bWordWrap);
            }
            if (impl.isDefined(AlignFormat.eReadingOrder)) {
                setReadingOrder(impl.m_readingOrder);
            }
        }
    }

    @Override
    public boolean equals(T impl, CopyInfo info) {
        // The angle is compared even when orientation is not custom, so two formats that differ
        // only in an unused angle are unequal.
        return super.equals(impl, info)
                && (m_horz == impl.m_horz)
                && (m_vert == impl.m_vert)
                && (m_orientation == impl.m_orientation)
                && (m_bWordWrap == impl.m_bWordWrap)
                && (m_readingOrder == impl.m_readingOrder)
                && (m_sRotation == impl.m_sRotation);
    }

    @Override
    public int hashCode() {
        // XORs the enum hashes into the base hash, treating null as 0, and then adds word wrap as
        // an integer and the raw angle.
        return (super.hashCode()
                ^ (m_horz != null ? m_horz.hashCode() : 0)
                ^ (m_vert != null ? m_vert.hashCode() : 0)
                ^ (m_orientation != null ? m_orientation.hashCode() : 0)
                ^ (m_readingOrder != null ? m_readingOrder.hashCode() : 0))
                + Helpers.getInteger(m_bWordWrap)
                + m_sRotation
                ;
    }

    public static AlignFormatImpl<?, AlignFormat> fromAPI(AlignFormat format) {
        // Null maps to null. Any other argument is cast to the inner API class, so an AlignFormat
        // that was not created by this class throws ClassCastException.
        return format == null ? null : ((AlignFormatImpl.API) format).getAlignFormatImpl();
    }

    /**
     * A thin view over the enclosing format. Every call goes straight through to the instance that
     * created it, so the view and the format always share the same state.
     */
    protected class API extends OldFormatBaseImpl.API implements AlignFormat {
        AlignFormatImpl getAlignFormatImpl() {
            return AlignFormatImpl.this;
        }

        @Override
        public EHorizontal getHorizontalAlignment() {
            return AlignFormatImpl.this.getHorizontalAlignment();
        }

        @Override
        public EOrientation getOrientation() {
            return AlignFormatImpl.this.getOrientation();
        }

        @Override
        public EReadingOrder getReadingOrder() {
            return AlignFormatImpl.this.getReadingOrder();
        }

        @Override
        public short getRotation() {
            return AlignFormatImpl.this.getRotation();
        }

        @Override
        public EVertical getVerticalAlignment() {
            return AlignFormatImpl.this.getVerticalAlignment();
        }

        @Override
        public boolean isWordWrap() {
            return AlignFormatImpl.this.isWordWrap();
        }

        @Override
        public void setHorizontalAlignment(EHorizontal horizontal) {
            AlignFormatImpl.this.setHorizontalAlignment(horizontal);
        }

        @Override
        public void setOrientation(EOrientation orientation) {
            AlignFormatImpl.this.setOrientation(orientation);
        }

        @Override
        public void setReadingOrder(EReadingOrder order) {
            AlignFormatImpl.this.setReadingOrder(order);
        }

        @Override
        public void setRotation(short rotation) throws InvalidArgumentException, F1Exception {
            AlignFormatImpl.this.setRotation(rotation);
        }

        @Override
        public void setVerticalAlignment(EVertical vertical) {
            AlignFormatImpl.this.setVerticalAlignment(vertical);
        }

        @Override
        public void setWordWrap(boolean wordWrap) {
            AlignFormatImpl.this.setWordWrap(wordWrap);
        }
    }

    /**
     * Concrete subclass that binds T to itself. newInstance copies through the protected
     * constructor, and createAPI supplies the forwarding API view.
     */
    public static class Final extends AlignFormatImpl<Final, AlignFormat> {
        public Final(FormatHolder holder) {
            super(holder);
        }

        protected Final(Final impl, CopyInfo info) {
            super(impl, info);
        }

        @Override
        public Final newInstance(CopyInfo info) {
            return new Final(this, info);
        }

        @Override
        protected AlignFormat createAPI() {
            return new API();
        }
    }
}
