/*
 * Indexed shared object that packs all of its copy state into one long, m_handle. That long is
 * either a copy handle registered with CopyInfo (bit 63 clear) or a tagged value whose upper 32
 * bits select a kind (copy index, identity, application or legacy index, or the used, unused and
 * uninitialized flags) and whose lower 32 bits carry an int index. When the object sits in an
 * IndexArray (m_owner) whose copy already exists, that array copy holds this object's counterpart
 * at its copy index; otherwise the object registers its own copy with CopyInfo. A null or undo
 * CopyInfo skips this bookkeeping, and subclasses hook in through sharedNewInstance, sharedCopy,
 * sharedDispose and onSetDstCopy.
 */
package com.f1j.util;

public class SharedIndexObj
    extends AbstractIndexObj
    implements SharedIndexed {

    // ---------------- Instantiation and teardown ----------------

    public SharedIndexObj() {
    }

    protected SharedIndexObj(SharedIndexObj copyFrom, CopyInfo copyInfo) {
        super(copyFrom, copyInfo);

        // For a real copy, the new object is recorded as copyFrom's destination: through CopyInfo
        // when copyFrom holds a copy handle, otherwise in the owner array's copy.
        if (copyInfo != null && !copyInfo.isUndo()) {
            if (copyFrom.isCopyHandle()) {
                copyFrom.setDstCopy(this, copyInfo);
            }
            else {
                // Without a copy handle, the source must sit in an owner array whose copy already
                // exists; only an entry with a copy index is placed into that copy.
                assert (copyFrom.m_owner != null && copyFrom.m_owner.hasDstCopy(copyInfo));
                if (copyFrom.isCopyIndex()) {
                    final IndexArray dstCopy = (IndexArray)copyFrom.m_owner.getDstCopy(copyInfo);
                    dstCopy.setObject(copyFrom.getCopyIndex(), this);
                }
            }
        }
    }

    // ---------------- Attributes ----------------

    private static final long kSpecialMask = 0xFFFFFFFF00000000L;
    /**
     * Casting the handle to int keeps exactly these low 32 bits, so an index stored here reads
     * back unchanged, negatives included.
     */
    private static final long kIndexMask   = 0x00000000FFFFFFFFL;
    /** High bit clear => the handle is a copy handle. */
    private static final long kNotACopyHandle   = 0x8000000000000000L;
    /**
     * Bits 63 and 62 mark a tag that holds a real index: copy, identity, application and
     * legacy-new tags all have both bits, while the three flags (0x8...) have only bit 63.
     */
    private static final long kDefinedIndex = 0xC000000000000000L;
    /**
     * Bits 63 and 61; both kLegacyNewIndex and kCopyIndex (0xE...) contain them, so
     * getLegacyNewIndex also reports a copy index, while identity and application tags (0xC...) do
     * not match.
     */
    private static final long kReadsAsLegacyNew = 0xA000000000000000L;
    private static final long kLegacyNewIndex = 0xE000000000000000L;
    /**
     * Shares its top three bits with kLegacyNewIndex and differs only by the 1 in the upper half,
     * so only a full kSpecialMask comparison tells the two apart.
     */
    private static final long kCopyIndex      = 0xE000000100000000L;
    private static final long kIdentityIndex  = 0xC000000200000000L;
    private static final long kUnused         = 0x8000000300000000L;
    private static final long kUsed           = 0x8000000400000000L;
    private static final long kUninitialized  = 0x8000000500000000L;
    private static final long kApplicationIndex = 0xC000000600000000L;

    /** Either a copy handle or a tagged index/flag value (tag in the upper half, index in the lower half). */
    private long m_handle = kUninitialized;

    /**
     * The IndexArray this object was placed in by prepareForCopy; stays null for an object outside
     * any array.
     */
    private IndexArray m_owner;

    // ---------------- Predicates ----------------

    private boolean isCopyHandle() {
        // Every tag constant sets bit 63, so any value with it clear counts as a copy handle,
        // including the 0 written by newInstance.
        return (m_handle & kNotACopyHandle) == 0;
    }

    @Override
    public SharedConst getDstCopy(CopyInfo copyInfo) {
        // An object that holds a tag and has an owner must actually be found in that owner.
        assert ((copyInfo == null || copyInfo.isUndo())
            || isCopyHandle()
            || m_owner == null
            || (m_owner != null && m_owner.find(this) >= 0));
        // Without a real copy the object stands for itself, as undo copies reuse the same
        // instance.
        if (copyInfo == null || copyInfo.isUndo()) {
            return this;
        }
        else if (m_owner != null && m_owner.hasDstCopy(copyInfo)) {
            // The owner array's copy is asked for this element's counterpart, so elements of a
            // copied array resolve through the array and not through their own handle.
            return (SharedConst)((IndexArray)(m_owner.getDstCopy(copyInfo))).getCopy(m_owner, this, copyInfo);
        }
        else {
            // A tagged value has no registered copy here, so the object returns itself.
            return isCopyHandle() ? copyInfo.getDstCopy(m_handle, this)
                                  : this;
        }

    }

    @Override
    public void setDstCopy(SharedConst dstCopyConst, CopyInfo copyInfo) {
        // Registers the copy with CopyInfo unless it is the object itself or the current handle is
        // already valid; the returned handle replaces any tag in m_handle.
        if ((copyInfo != null && !copyInfo.isUndo())) {
            if (this != dstCopyConst
                && !(copyInfo.isValidCopyHandle(m_handle))) {
                m_handle = copyInfo.addDstCopy(this, dstCopyConst);
            }
            else {
                // An existing registration must already point at the same copy.
                assert copyInfo.getDstCopy(m_handle, this) == dstCopyConst;
            }
        }
    }

    /**
     * No-op hook, reached from setCopyIndex with the destination; SharedIndexObjEx overrides it.
     */
    protected void onSetDstCopy(SharedConst dstCopyConst, CopyInfo copyInfo) {
    }

    @Override
    public final Mutable newInstance(final CopyInfo copyInfo) {
        // True when there is a CopyInfo and no owner array copy exists, meaning this object must
        // register its new instance itself.
        final boolean weInitialize = copyInfo != null && !(m_owner != null && m_owner.hasDstCopy(copyInfo));
        if (weInitialize && !copyInfo.isUndo()) {
            // Drops any tag or flag so the handle has copy-handle form before setDstCopy registers
            // the new instance; undo copies keep the old value.
            m_handle = 0L;
        }
        Mutable other = sharedNewInstance(copyInfo);
        if (copyInfo != null && !copyInfo.isUndo()) {
            if (weInitialize) {
                setDstCopy((SharedConst)other, copyInfo);
            }
            else if (isCopyIndex()) {
                // Inside a copied array the new instance goes into the array copy at this object's
                // copy index instead of being registered with CopyInfo.
                final IndexArray dstCopy = (IndexArray)m_owner.getDstCopy(copyInfo);
                dstCopy.setObject(getCopyIndex(), other);
            }
        }
        return other;
    }

    protected Mutable sharedNewInstance(final CopyInfo copyInfo) {
        return super.newInstance(copyInfo);
    }

    @Override
    public final void copy(final Const other, CopyInfo copyInfo) {
        final SharedIndexObj copyFrom = (SharedIndexObj)other;
        if (copyInfo != null && !copyInfo.isUndo()) {
            // Registers this as the source's copy unless the source's owner array is being copied,
            // in which case that array copy must already hold this at the source's copy index.
            if (copyFrom.m_owner == null || !copyFrom.m_owner.hasDstCopy(copyInfo)) {
                copyFrom.setDstCopy(this, copyInfo);
            }
            else {
                assert ((IndexArray)(copyFrom.m_owner.getDstCopy(copyInfo))).getObject(copyFrom.getCopyIndex()) == this;
            }
        }
        sharedCopy(other, copyInfo);
    }

    protected void sharedCopy(final Const other, CopyInfo copyInfo) {
        super.copy(other, copyInfo);
    }

    @Override
    public final void dispose() {
        // Objects in an array are disposed only when the array allows it; otherwise dispose does
        // nothing.
        if (m_owner == null // Not added to a parent array.
            || m_owner.isDisposable(this)) {
            sharedDispose();
        }
    }

    protected void sharedDispose() {
        super.dispose();
    }

    // ---------------- hasDstCopy ----------------

    @Override
    public boolean hasDstCopy(CopyInfo copyInfo) {
        assert (copyInfo == null
            || isCopyHandle()
            || m_owner == null
            || (m_owner != null && m_owner.find(this) >= 0));
        // The && binds before ?:, so the handle is checked only when there is a CopyInfo and a
        // copy handle; all other cases ask the owner, and with no owner the answer is false.
        return copyInfo != null && isCopyHandle() ? copyInfo.isValidCopyHandle(m_handle)
                                                  : m_owner != null && m_owner.hasDstCopy(copyInfo);
    }

    // ---------------- getAnyIndex() ----------------

    @Override
    public int getAnyIndex() {
        // Accepts any index tag (copy, identity, application, legacy new) but rejects flags and
        // copy handles.
        assert (m_handle & kDefinedIndex) == kDefinedIndex;
        return (int)m_handle;
    }

    // ---------------- used, unused and uninitialized flags ----------------

    @Override
    public final boolean isUsedIndexFlag() {
        return m_handle == kUsed;
    }
    @Override
    public void setUsedIndexFlag() {
        // Moves only from unused to used; uninitialized, index tags and copy handles stay as they
        // are.
        if (m_handle == kUnused) {
            m_handle = kUsed;
        }
    }

    @Override
    public final boolean isUnusedIndexFlag() {
        return m_handle == kUnused;
    }
    @Override
    public void setUnusedIndexFlag() {
        m_handle = kUnused;
    }

    @Override
    public final boolean isUninitializedIndexFlag() {
        return m_handle == kUninitialized;
    }
    @Override
    public void setUninitializedIndexFlag() {
        m_handle = kUninitialized;
    }

    // ---------------- get/setCopyIndex ----------------

    @Override
    public boolean isCopyIndex() {
        return ((m_handle & kSpecialMask) == kCopyIndex);
    }

    @Override
    public int getCopyIndex() {
        assert (m_handle & kSpecialMask) == kCopyIndex;
        return (int)m_handle;
    }

    @Override
    public void setCopyIndex(final int copyIndex, CopyInfo copyInfo) {
        assert copyIndex >= 0;
        // For example, copyIndex 5 gives 0xE000000100000005, and getCopyIndex casts that back to
        // 5.
        m_handle = kCopyIndex | ((long)copyIndex & kIndexMask);
    }

    @Override
    public void setCopyIndex(final int copyIndex, final Const selfDstCopy, final CopyInfo copyInfo) {
        setCopyIndex(copyIndex, copyInfo);
        // Unlike the two-argument form, this one also passes the object's destination to the
        // onSetDstCopy hook.
        onSetDstCopy((SharedConst)selfDstCopy, copyInfo);
    }

    private void prepareForCopy(IndexArray copyOfArray, long newHandle, final CopyInfo copyInfo) {
        // A copy handle that is still valid must not be overwritten by the new tag.
        assert copyInfo == null || !isCopyHandle() || !copyInfo.isValidCopyHandle(m_handle);
        m_handle = newHandle;
        m_owner = copyOfArray;
    }

    @Override
    public final void prepareForCopy(IndexArray copyOfArray, final CopyInfo copyInfo) {
        // kUnused already has bit 63 set, so the OR leaves kUnused: the object enters the array
        // copy flagged as unused.
        prepareForCopy(copyOfArray, (kUnused | kNotACopyHandle), copyInfo);
    }

    @Override
    public final void prepareForCopy(IndexArray copyOfArray, int copyIndex, final CopyInfo copyInfo) {
        assert copyIndex >= 0;
        prepareForCopy(copyOfArray, kCopyIndex | ((long)copyIndex & kIndexMask), copyInfo);
    }

    // ---------------- get/setApplicationIndex() ----------------

    @Override
    public boolean isApplicationIndex() {
        return (m_handle & kSpecialMask) == kApplicationIndex;
    }

    @Override
    public int getApplicationIndex() {
        assert (m_handle & kSpecialMask) == kApplicationIndex;
        return (int)m_handle;
    }

    @Override
    public void setApplicationIndex(int index) {
       // Negative indices survive: -1 becomes 0xC0000006FFFFFFFF, which getApplicationIndex casts
       // back to -1.
       m_handle = kApplicationIndex | ((long)index & kIndexMask);
    }

    // ---------------- isLegacyNewIndex*(), getLegacyNewIndex(), setLegacyNewIndex() ----------------

    @Override
    public boolean isLegacyNewIndexCompatible() {
        // True for legacy-new and copy tags and for the three flags, the values getLegacyNewIndex
        // decodes; identity and application tags and copy handles give false.
        return ((m_handle & kReadsAsLegacyNew) == kReadsAsLegacyNew
                || m_handle == kUsed || m_handle == kUnused || m_handle == kUninitialized);
    }

    @Override
    public final boolean isLegacyNewIndexDefined() {
        // Also true for a copy index, since kCopyIndex has the same top three bits as
        // kLegacyNewIndex.
        return (m_handle & kLegacyNewIndex) == kLegacyNewIndex;
    }

    @Override
    public int getLegacyNewIndex() {
        if (isCopyHandle()) {
            // A copy handle reads as -3, the same code as an uninitialized object.
            return -3;
        }
        else if ((m_handle & kReadsAsLegacyNew) == kReadsAsLegacyNew) {
            return (int)m_handle;
        }
        else {
            // The flags map to small negative codes: unused -1, used -2, uninitialized -3.
            if (m_handle == kUnused) {
                return -1;
            }
            else if (m_handle == kUsed) {
                return -2;
            }
            else {
                assert m_handle == kUninitialized;
                return -3;
            }
        }
    }

    @Override
    public void setLegacyNewIndex(final int index) {
        // Non-negative indices are stored in the low half under the legacy-new tag, so 7 becomes
        // 0xE000000000000007.
        if (index >= 0) {
            m_handle = (kLegacyNewIndex | ((long)index & kIndexMask));
        }
        else {
            // This is the inverse of the flag codes in getLegacyNewIndex; any other negative value
            // trips the assertion and is stored as a legacy-new index.
            switch (index) {
            case -3:
                m_handle = kUninitialized; break;
            case -2:
                m_handle = kUsed; break;
            case -1:
                m_handle = kUnused; break;
            default:
                assert false : "Unexpected value in setLegacyNewIndex()";
                m_handle = (kLegacyNewIndex | ((long)index & kIndexMask));
                break;
            }
        }
        // Checks that the stored value reads back as the same index.
        assert getLegacyNewIndex() == index;
    }

}
