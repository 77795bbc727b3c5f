/*
 * Serializes a drawing group, single drawings, a selection or a bare property set into nested
 * binary records in one growable buffer that all calls share. Each record is opened by start or
 * startContainer, which write an 8-byte header with a placeholder length and push its position. It
 * is closed by write or finishContainer, which pop the position and backpatch the length, so opens
 * and closes must stay balanced. The group write must run first: it builds the shape ID table that
 * later drawing and selection writes look IDs up in. Client-specific record bodies are delegated
 * to the client together with the context passed to the drawing write.
 */
package com.f1j.drawing;

import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.nio.DynamicByteBuffer;
import com.f1j.util.Array;
import com.f1j.util.Obj;
import com.f1j.util.StringHelpers;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class EscherWriter extends Obj implements EscherConstants, ShapeConstants
{
    /**
     * Fills the bodies of anchor, client-data and textbox records after this writer has opened
     * them.
     */
    private EscherWriterClient m_client;
    /**
     * Shared by every public write, each of which resets it before writing its records.
     */
    private DynamicByteBuffer m_buf;

    /**
     * Built by the most recent group write; the drawing and selection writes read IDs from it, so
     * they need a group write first.
     */
    private LegacyShapeIDWriteInfo m_legacyShapeIDInfo;

    public EscherWriter(EscherWriterClient c)
    {
        m_buf = DynamicByteBuffer.allocate(4096);

        m_client = c;
    }

    /**
     * Write the drawing group.
     * 
     * @return the buffer holding the written records, empty if the group is transient
     */
    public ByteBuffer write(DrawingGroupImpl rGroup) throws Exception
    {
        // Drops whatever an earlier call left in the shared buffer.
        m_buf.limit(0);

        // A transient group writes nothing, so the returned buffer is empty.
        if (!rGroup.isTransient())
        {
            rGroup.prepareForWrite();

            // Outermost container; everything written below nests inside it until the last
            // finishContainer of this method closes it.
            startContainer((short)-4096);
              // fbtDgg
              start((short)-4090, 0, 0);
                // Assigns an ID to every shape of every drawing before any count is written,
                // replacing the table from any earlier group write.
                m_legacyShapeIDInfo = new LegacyShapeIDWriteInfo(rGroup);

                // spidMax
                m_buf.putInt(m_legacyShapeIDInfo.getMaxShapeID());

                // cidclMac
                int cclusters = m_legacyShapeIDInfo.getNumClusters();
                // Counts every cluster, cluster 0 included.
                m_buf.putInt(cclusters);
                
                // cspSaved
                m_buf.putInt(countShapes(rGroup));
                
                // ctLastSavedDrawing
                m_buf.putInt(countDrawings(rGroup));
                
                // rgidcl
                for (int i = 1; i < cclusters; ++i)
                {
                    // The loop starts at 1, so cluster 0 gets no entry. Each entry pairs the
                    // owning drawing's factory index with the cluster's handle count. Example:
                    // drawing 0 with a patriarch and 1500 shapes needs 1501 handles, so cluster 0
                    // holds 1024 and cluster 1 holds 477, and the entry written is (0, 477).
                    LegacyShapeIDWriteInfo.Cluster cluster = m_legacyShapeIDInfo.getCluster(i);
                    
                    // gid
                    m_buf.putInt(cluster.getHandleFactory().getHandleFactoryIndex());
                    
                    // cspidClusterWritten
                    m_buf.putInt(cluster.getNumHandles());
                }
              // Closes the record opened just above and backpatches its length from the bytes
              // written since.
              write();

              // MRU colors
              if (rGroup.m_nMruColors > 0)
              {
                // The color count goes into the instance field, followed by one 4-byte value per
                // color.
                start((short)-3814, 0, rGroup.m_nMruColors);
                for (int i = 0; i < rGroup.m_nMruColors; ++i)
                {
                    m_buf.putInt(rGroup.m_mruColors[i]);
                }
                write();
              }

              // The image container is written only when the table holds images.
              if (rGroup.m_imageTable.hasImages())
              {
                ImageTable table = rGroup.m_imageTable;
                int count = table.getSize();

                // Version 15 marks a container; the instance carries the number of images.
                startContainer((short)-4095, 15, count);

                for (int i = 0; i < count; ++i)
                {
                    Image r = table.getImage(i);
                    String name = r.getName();
                    // The format code serves three roles: the instance of the image record, its
                    // first byte, and the selector for the nested data record.
                    int nInst = r.getEscherFormat();

                    start((short)-4089, 2, nInst);

                        m_buf.put((byte)nInst);
                            // btWin32 - platform native image type
                        m_buf.put((byte)0);
                            // btMacOS - platform native image type
                        m_buf.put(r.getPrimaryGUID().getBytes());
                            // rgbUid
                        m_buf.putShort((short)0xFF);
                            // tag
                        int posSize = m_buf.position();
                        // Placeholder for the size field; posSize remembers where it is so it can
                        // be overwritten once the nested data has been written.
                        m_buf.putInt(0);
                            // size
                        m_buf.putInt(r.m_nRefs);
                            // cRef
                        m_buf.putInt(0);
                            // foDelay

                        m_buf.put((byte)r.m_eUsage);
                            // usage
                        m_buf.put((byte)(name == null ? 0 : (name.length() * 2 + 2)));
                            // cbName
                        m_buf.put((byte)0);
                            // unused2
                        m_buf.put((byte)0);
                            // unused3

                        if (name != null)
                        {
                            // The name is written as UTF-16 chars plus a zero terminator, which is
                            // exactly the cbName written above: "pic" gives 3 * 2 + 2 = 8 bytes.
                            for (int ich = 0; ich < name.length(); ++ich)
                            {
                                m_buf.putChar(name.charAt(ich));
                            }
                            m_buf.putChar('\0');
                        }

                        // An unused image keeps size 0 and gets no nested data record.
                        if (r.isUsed())
                        {
                            int rec = r.getEscherRec(nInst);

                            short nInstance = r.getEscherInst(nInst);

                            // Taken before the nested header, so the size counts the nested
                            // record's own 8-byte header as well as its data.
                            int nOffsetEnd = m_buf.position();

                            start((short)rec, 0, nInstance);
                            {
                                r.writeImageData(nInst, m_buf);
                                    // image data
                            }
                            write();

                            // Backpatches the size: 1000 bytes of image data give 1008.
                            m_buf.putInt(posSize, m_buf.position() - nOffsetEnd);
                        }
                    // Closes the per-image record; its length spans the header fields, the name
                    // and any nested data.
                    write();
                }
                finishContainer();
              }

            finishContainer();

            // Rewinds so the returned buffer is read from the first record.
            m_buf.position(0);
        }

        return m_buf.getByteBuffer();
    }
    
    /**
     * Sums over all drawings; a transient drawing contributes 0.
     */
    private int countShapes(DrawingGroupImpl rGroup) throws Exception
    {
        int count = 0;
        int drawingCount = rGroup.getDrawingCount();
        
        for (int i = 0; i < drawingCount; ++i)
        {
            count += countShapes(rGroup.getDrawing(i));
        }
        
        return count;
    }
    
    /**
     * Only non-transient drawings are counted.
     */
    private int countDrawings(DrawingGroupImpl rGroup) throws Exception
    {
        int count = 0;
        int drawingCount = rGroup.getDrawingCount();
        
        for (int i = 0; i < drawingCount; ++i)
        {
            DrawingImpl nextDrawing = rGroup.getDrawing(i);
            if (!nextDrawing.isTransient())
            {
                ++count;
            }
        }
        
        return count;
    }

    /**
     * Write a Drawing with all of its shapes.
     * 
     * @param rDrawing Drawing to be written.
     * @param pContext context (pass through to client callbacks)
     */
    public ByteBuffer write(DrawingImpl rDrawing, Object pContext) throws Exception
    {
        m_buf.limit(0);

        if (!rDrawing.isTransient())
        {
            // The context is visible to client callbacks only for the duration of this call; the
            // finally clears it even when writing throws.
            m_context = pContext;
            try
            {
                startContainer((short)-4094);
                
                // Precondition: the drawing was part of the last group write, otherwise no factory
                // is found.
                LegacyShapeIDWriteInfo.HandleFactory handleFactory = m_legacyShapeIDInfo.getHandleFactory(rDrawing);
                // The instance field carries the drawing's factory index, which equals its
                // position in the group.
                start((short)-4088, 0, handleFactory.getHandleFactoryIndex());

                    // shape count and last shape id
                    m_buf.putInt(countShapes(rDrawing));
                    // The last handle the factory issued is the highest ID in the drawing's newest
                    // cluster.
                    m_buf.putInt(handleFactory.getLastHandle().getSPID());

                write();
    
                // Each regroup entry is two shorts (new, then old), and the entry count goes into
                // the instance field.
                if (rDrawing.hasRegroupItems())
                {
                    Array regroupItems = rDrawing.getRegroupItems();
                    int countRegroupItems = regroupItems.getSize();
                    
                    start((short)-3816, 0, countRegroupItems);
                    
                    for (int k = 0; k < countRegroupItems; ++k)
                    {
                        RegroupItem item = (RegroupItem)regroupItems.getObject(k);
                        
                        m_buf.putShort(item.m_fridNew);
                        m_buf.putShort(item.m_fridOld);
                    }
                    
                    write();
                }
                
                GroupShapeImpl spgr = rDrawing.getPatriarchGroupShape();

                // Recursively writes the patriarch and its whole shape tree.
                write(spgr);

                finishContainer();
            }
            finally
            {
                m_context = null;
            }

            m_buf.position(0);
        }
        
        return m_buf.getByteBuffer();
    }

    /**
     * Write the current selection.
     * 
     * @return the buffer holding the selection record, empty if nothing is written
     */
    public ByteBuffer write(Selection sel) throws Exception
    {
        // No client callbacks happen here, so no context is set.
        m_context = null;
        try
        {   
            m_buf.limit(0);

            ShapeImpl rShape;

            // first check to see if any shapes need to be saved
            int count = 0;
            // The first pass only counts, because the count precedes the IDs in the record.
            for (int index = 0; index < sel.m_selections.getSize(); index++)
            {
                rShape = (ShapeImpl)sel.m_selections.getObject(index);
                // ignore temp or deleted shapes
                if (rShape == null || rShape.isTransient() || rShape.isDeleted())
                {
                    continue;
                }

                count++;
            }

            // selection record, only written if there are shapes to write and a focus shape
            if (count > 0 && sel.m_spFocus != null)
            {
                short InstID = 0;
                // Precondition: the focus shape and every selected shape must have IDs in the
                // table from the last group write.
                start((short)-3815, 0, InstID);
                    m_buf.putInt(count); // count
                    // The mask zero-extends only the low 16 bits of the selection type.
                    m_buf.putInt(sel.m_eSelectionType & 0xFFFF);
                        // nSelectionType
                    m_buf.putInt(m_legacyShapeIDInfo.getSPID( sel.m_spFocus ));
                        // nShapeID
                    for( int index = 0; index < sel.m_selections.getSize(); index++ )
                    {
                      // The second pass applies the same filter as the first, so the number of IDs
                      // written equals the count already written.
                      rShape = (ShapeImpl)sel.m_selections.getObject(index);
                      // ignore temp or deleted shapes
                      if(rShape == null || rShape.isTransient() || rShape.isDeleted())
                      {
                          continue;
                      }
                      // write out each selected shape
                      m_buf.putInt(m_legacyShapeIDInfo.getSPID( rShape ));
                    }
                write();
            }
             
            // Rewinds even when no record was written, leaving an empty buffer.
            m_buf.position(0);
        }
        finally
        {
            m_context = null;
        }

        return m_buf.getByteBuffer();
    }

    /**
     * Example: a non-transient drawing with 5 shapes counts 6, because the patriarch is added.
     */
    private int countShapes(DrawingImpl rDrawing) throws Exception
    {
        if (rDrawing.isTransient())
        {
            return 0;
        }

        // +1 for the patriarch
        return rDrawing.getShapeCount() + 1;
    }

    /**
     * A transient shape is skipped together with all of its children.
     */
    private void write(ShapeImpl rShape) throws Exception
    {
        if (!rShape.isTransient())
        {
            // Runs before the property count is read below.
            rShape.compactProperties();

            boolean isGroup = rShape.isGroup();

            if (isGroup)
            {
                // A group gets an outer container that wraps its own shape container plus all of
                // its children.
                startContainer((short)-4093);
            }

            startContainer((short)-4092);
            {
                if (isGroup)
                {
                    // FbtSpgrAtom
                    start((short)-4087, 1, 0);
                    {
                        // The group's coordinate space is written as four ints: left, top, right,
                        // bottom.
                        Rect rcCoordSpace = ((GroupShapeImpl)rShape).getCoordinateSpaceReadOnly();
                        m_buf.putInt(rcCoordSpace.left);
                        m_buf.putInt(rcCoordSpace.top);
                        m_buf.putInt(rcCoordSpace.right);
                        m_buf.putInt(rcCoordSpace.bottom);
                    }
                    write();
                }

                // FbtSpAtom
                start((short)-4086, 2, getInst(rShape));
                    // The ID comes from the table built by the group write.
                    m_buf.putInt(m_legacyShapeIDInfo.getSPID( rShape ));
                        // shape id
                    int flags = 0;
                    if(isGroup)
                    {
                      // fGroup
                      flags |= 0x1;

                      // fPatriarch
                      if(rShape.isPatriarchGroup())
                        flags |= 0x4;
                    }

                    // Any shape below a nested group, i.e. neither the patriarch nor top level, is
                    // flagged as a child.
                    if (!rShape.isPatriarchGroup() && !rShape.isTopLevel())
                    {
                      // fChild
                      flags |= 0x2;
                    }

                    // fFlipH
                    if (rShape.isHorizontalFlip())
                      flags |= 0x40;
                    // fFlipV
                    if (rShape.isVerticalFlip())
                      flags |= 0x80;

                    // fHaveAnchor
                    if( rShape.hasAnchor() )
                      flags |= 0x200;

                    // fHaveSpt
                    if (!isGroup)
                      flags |= 0x800;

                    // Examples: a patriarch without an anchor gives 0x1 | 0x4 = 0x5; a flipped
                    // child shape with an anchor gives 0x2 | 0x40 | 0x200 | 0x800 = 0xA42.
                    m_buf.putInt(flags);
                write();

                // Put the shape's name and rotation into its properties
                if (!rShape.isPatriarchGroup())
                {
                    // The shape acts as its own property container; its name and rotation are
                    // added before the count below is taken, so they are included in it.
                    convertPropertyContainer(rShape, rShape);
                }

                // FbtOPT
                int num = rShape.getNumProperties();
                if (num > 0)
                {
                    // Version 3; the instance carries the number of properties.
                    start((short)-4085, 3, num);
                        int pos = rShape.getOptLen();
                        pos += 8;
                        rShape.writeProperties(m_buf);
                    write();
                }

                // The patriarch gets no anchor, client data or textbox records.
                if (!rShape.isPatriarchGroup())
                {
                    if (rShape.isTopLevel())
                    {
                        // shape is not a child
                        // FbtClientAnchor
                        writeClientAnchor(rShape);
                    }
                    else
                    {
                        // shape is a child
                        // FbtChildAnchor
                        writeChildAnchor(rShape);
                    }

                    // FbtClientData
                    writeClientData(rShape);

                    // FbtClientTextBox
                    writeClientTextbox(rShape);
                }

                // end FbtSpContainer
            }
            finishContainer();

            // Children are written after the group's own shape container has closed, but still
            // inside the outer group container.
            if (isGroup)
            {
                GroupShapeImpl rGroup = (GroupShapeImpl)rShape;
                
                // Each child goes through this method, so nested groups recurse to any depth.
                for (int index = 0; index < rGroup.getShapeCount(); index++)
                {
                    ShapeImpl shape = rGroup.getShapeImpl(index);
                    write(shape);
                }

                // end FbtSpgrContainer
                finishContainer();
            }
        }
    }
    
    /**
     * Writes only a property record from the given container, with no enclosing container; an
     * empty container yields an empty buffer.
     */
    public ByteBuffer writeGelFrame(PropertyContainer pc, Object pContext) throws Exception
    {
        m_context = pContext;
        try
        {
            m_buf.limit(0);
    
            int num = pc.getNumProperties();
            if (num > 0)
            {
                // FbtOPT
                start((short)-4085, 3, num);
                    pc.writeProperties(m_buf);
                write();
            }
    
            m_buf.position(0);
        }
        finally
        {
            m_context = null;
        }

        return m_buf.getByteBuffer();
    }

    // Context passed through to the client callbacks while writing
    private Object m_context;
    /**
     * Holds the position of each open record's length field; nesting is limited to 64 levels.
     */
    private int m_lengthStack[] = new int[64];
    /**
     * Holds the position where each open record's body starts, which is the point its length is
     * measured from.
     */
    private int m_startStack[] = new int[64];
    /**
     * The number of records still open; it returns to 0 when opens and closes are balanced.
     */
    private int m_nRecordLevel = 0;

    // write out a record header, with length 0, and remember the length's position on a stack
    private void startContainer(short typ) throws Exception
    {
        // Version 0x0F marks a record as a container.
        startContainer(typ, 0x0F, 0);
    }

    private void startContainer(short typ, int version, int inst) throws Exception
    {
        // record heading starts with version (4 bits) and instance (12 bits)
        start(typ, version, inst);
        // .. followed by the size of the record, 4 bytes
    }

    /**
     * Closing a container is the same backpatch as closing any other record.
     */
    private void finishContainer() throws Exception
    {
        write();
    }

    // writes the anchor of a child shape
    private void writeChildAnchor(ShapeImpl shape) throws Exception
    {
        // The child anchor is written as four ints: x, y, right, bottom.
        start((short)-4081, 0, 0);
            Rectangle clientAnchor = shape.getChildAnchorReadOnly();
            m_buf.putInt(clientAnchor.x);
            m_buf.putInt(clientAnchor.y);
            m_buf.putInt(clientAnchor.right());
            m_buf.putInt(clientAnchor.bottom());
        write();
    }

    // the client writes the anchor of a top level shape
    private void writeClientAnchor(ShapeImpl pShape) throws Exception
    {
        start((short)-4080, 0, 0);
            // The client writes the body; the length is backpatched afterwards from whatever it
            // wrote.
            m_client.writeClientAnchor(m_buf, m_context, pShape.getClientAnchorReadOnly(), pShape.m_dg.getClient());
        write();
    }

    // the client writes the shape's client data, if it has any
    private void writeClientData(ShapeImpl shape) throws Exception
    {
        // The record is written only when the shape carries client data.
        if (shape.m_cd != null)
        {
            start((short)-4079, 0, 0);
                m_client.writeClientData(m_buf, m_context, shape);
            write();
        }
    }
    
    private void writeClientTextbox(ShapeImpl shape) throws Exception
    {
        // The record is written only when the shape has a client textbox.
        if (shape.hasClientTextbox())
        {
            start((short)-4083, 0, 0);
                m_client.writeClientTextbox(m_buf, m_context, shape);
            write();
        }
    }

    // write out a record header, with length 0, and remember the length's position on a stack
    private void start(short typ, int verIn, int instIn) throws Exception
    {
        // Only the low 4 bits of the version and, after the short cast, the low 12 bits of the
        // instance survive. Example: version 2, instance 3 gives (3 << 4) | 2 = 0x32.
        int ver = verIn & 0xF;
        int inst = instIn;
        short verInst = (short)((inst << 4) | ver);
        m_buf.putShort(verInst);
        m_buf.putShort(typ);
        // Position of the 4-byte length field, which directly follows the type.
        m_lengthStack[m_nRecordLevel] = m_buf.position();
        m_startStack[m_nRecordLevel] = m_buf.position() + 4;
        ++m_nRecordLevel;
        // Reserves the length bytes, to be filled by the matching write().
        m_buf.skip(4);
    }

    // closes the innermost open record and backpatches its length
    private void write() throws Exception
    {
        // Example: a header at 0 puts the length at 4 and the body start at 8; if the body ends at
        // 24, the length written is 16.
        int o2 = m_buf.position();
        --m_nRecordLevel;
        int o1 = m_lengthStack[m_nRecordLevel];
        m_buf.putInt(o1, o2 - m_startStack[m_nRecordLevel]);
    }

    /**
     * Maps the shape's type (and, for type 1, its shape kind) to the instance of its shape record.
     * Example: type 3 gives 75.
     */
    private int getInst(ShapeImpl shape) throws Exception
    {
        switch (shape.m_eType)
        {
        case 1:
            switch (shape.m_eShape)
            {
            case 0:
                return 1;
            case 1:
                return 3;
            case 2:
                return 20;
            case 3:
                return 202;
            }
            break;

        case 2:
        case 5:
            return 201;

        case 3:
            return 75;

        case 4:
            return 0;
        }
            
        // Any combination not listed above throws instead of writing an instance.
        assert (false) : "Need to define Escher shape type";
        throw new Exception();
    }
    
    /**
     * Assigns shape IDs: each drawing owns one handle factory, which hands out handles from
     * clusters of 1024 numbered across the whole group. A handle's ID is its cluster index shifted
     * left by 10, plus its slot in the cluster.
     */
    private class LegacyShapeIDWriteInfo
    {
        /**
         * Clusters are kept in creation order, and a cluster's index is its position in this list.
         */
        private final Array m_clusters = new Array(Cluster.class, 1, true);
        
        /**
         * Only the first handle assigned to a shape is kept.
         */
        private HashMap<ShapeImpl, Handle> m_shapeHandleMap = new HashMap<ShapeImpl, Handle>();
        private HashMap<DrawingImpl, HandleFactory> m_drawingHandleFactoryMap = new HashMap<DrawingImpl, HandleFactory>();
        
        private int m_spidMax = 0;
        
        /**
         * Factory indexes equal drawing positions. Example: drawing 0 with 3 shapes takes IDs 0 to
         * 3 in cluster 0, and drawing 1 then opens cluster 1, so its patriarch gets 1024.
         */
        private LegacyShapeIDWriteInfo(DrawingGroupImpl drawingGroup)
        {
            int drawingCount = drawingGroup.getDrawingCount();
            
            for (int i = 0; i < drawingCount; ++i)
            {
                HandleFactory handleFactory = new HandleFactory(i);

                DrawingImpl nextDrawing = drawingGroup.getDrawing(i);
                if (m_drawingHandleFactoryMap.get(nextDrawing) == null)
                {
                    m_drawingHandleFactoryMap.put(nextDrawing, handleFactory);
                }
                
                addToShapeHandleMap(nextDrawing.getPatriarchGroupShape(), handleFactory);
            }
        }
        
        /**
         * Depth-first: a group takes its handle before any of its children, which keeps handle
         * order matching write order.
         */
        private void addToShapeHandleMap(GroupShapeImpl groupShape, HandleFactory handleFactory)
        {
            int shapeCount = groupShape.getShapeCount();
            
            if (m_shapeHandleMap.get(groupShape) == null)
            {
                m_shapeHandleMap.put(groupShape, handleFactory.newHandle());
            }
            
            for (int i = 0; i < shapeCount; ++i)
            {
                ShapeImpl nextShape = groupShape.getShapeImpl(i);
                if (nextShape.isGroup())
                {
                    addToShapeHandleMap((GroupShapeImpl)nextShape, handleFactory);
                }
                else if (m_shapeHandleMap.get(nextShape) == null)
                {
                    m_shapeHandleMap.put(nextShape, handleFactory.newHandle());
                }
            }
        }
        
        int getMaxShapeID()
        {
            return m_spidMax;
        }
        
        int getNumClusters()
        {
            return m_clusters.getSize();
        }
        
        Cluster getCluster(int i)
        {
            return (Cluster)m_clusters.getObject(i);
        }
        
        HandleFactory getHandleFactory(DrawingImpl drawing)
        {
            return m_drawingHandleFactoryMap.get(drawing);
        }
        
        int getSPID(ShapeImpl shape)
        {
            // The shape must already be in the map.
            return m_shapeHandleMap.get(shape).getSPID();
        }
        
        /**
         * Continues a full cluster with a new cluster that belongs to the same factory.
         */
        private Cluster newCluster(Cluster cluster)
        {
            return newCluster(cluster.getHandleFactory());
        }
        
        Cluster newCluster(HandleFactory handleFactory)
        {
            int nClusterIndex = m_clusters.getSize();
            Cluster newCluster = new Cluster(nClusterIndex, handleFactory);
            m_clusters.add(newCluster);
            return newCluster;
        }
        
        /**
         * Keeps m_spidMax one past the largest ID issued; IDs 0 to 3 leave 4.
         */
        void checkMaxSPID(int spid)
        {
            if (spid >= m_spidMax)
            {
                m_spidMax = spid + 1;
            }
        }
        
        class Cluster
        {
            private final int m_nClusterIndex;
            private final Handle[] m_handles = new Handle[1024];
            
            private int m_nHandles = 0;
            
            private final HandleFactory m_handleFactory;
            
            Cluster(int clusterIndex, HandleFactory handleFactory)
            {
                m_nClusterIndex = clusterIndex;
                m_handleFactory = handleFactory;
            }
            
            /**
             * Handle slots run from 0 to 1023; the 1025th request spills into a new cluster.
             */
            Handle newHandle()
            {
                // a full cluster continues in a new cluster of the same factory
                if (m_nHandles > kSPIDIndexMask)
                {
                    // The factory stores the returned handle as its last one, so its later
                    // requests go straight to the new cluster.
                    return newCluster(this).newHandle();
                }
                
                assert m_handles[m_nHandles] == null;
                Handle newHandle = new Handle(m_nHandles, this);
                m_handles[m_nHandles] = newHandle;
                ++m_nHandles;
                return newHandle;
            }
            
            int getClusterIndex()
            {
                return m_nClusterIndex;
            }
            
            HandleFactory getHandleFactory()
            {
                return m_handleFactory;
            }
            
            int getNumHandles()
            {
                return m_nHandles;
            }
            
            static final int kSPIDIndexMask = 0x0000003ff;
        }
        
        private final class Handle
        {
            private final int m_nHandleIndex;
            private final Cluster m_cluster;
            
            Handle(int handleIndex, Cluster cluster)
            {
                m_nHandleIndex = handleIndex;
                m_cluster = cluster;
                
                checkMaxSPID(getSPID());
            }
            
            int getSPID()
            {
                // Example: cluster 2, slot 5 gives (2 << 10) | 5 = 2053.
                return (m_cluster.getClusterIndex() << kSPIDClusterShift) | m_nHandleIndex;
            }
            
            Cluster getCluster()
            {
                return m_cluster;
            }
            
            static final int kSPIDClusterShift = 10;
        }
        
        private final class HandleFactory
        {
            private final int m_nIndex;
            private Handle m_lastHandle;
            
            HandleFactory(int index)
            {
                m_nIndex = index;
            }
            
            Handle newHandle()
            {
                // The factory's first request opens a new cluster; every later request asks the
                // cluster of the previous handle.
                return m_lastHandle = (m_lastHandle == null ? newCluster(this).newHandle() : m_lastHandle.getCluster().newHandle());
            }
            
            int getHandleFactoryIndex()
            {
                return m_nIndex;
            }
            
            Handle getLastHandle()
            {
                return m_lastHandle;
            }
        }
    }

    /**
     * The name property is set only when the name is non-null and non-empty.
     */
    private void convertNVDrawingProperties(ShapeImpl rShape, PropertyContainer pc)
    {
        String name = rShape.getName();

        if (StringHelpers.isNotNullOrEmpty(name, true))
        {
            pc.putString((short)896, name);
        }
    }

    /**
     * The rotation property is set only when the rotation is non-zero.
     */
    private void convertTransformProperties(ShapeImpl shape, PropertyContainer pc)
    {
        if (shape.getRotationInDegrees() != 0)
        {
            pc.putDouble((short)4, shape.getRotationInDegrees());
        }
    }

    private void convertPropertyContainer(ShapeImpl rIn, PropertyContainer rOut)
    {
        convertNVDrawingProperties(rIn, rOut);
        convertTransformProperties(rIn, rOut);
    }
}
