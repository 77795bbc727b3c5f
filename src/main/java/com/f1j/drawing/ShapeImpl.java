/*
 * Models one drawing shape: its type, auto-shape kind, transform (child bounds, flips, rotation),
 * client anchor, client data and optional textbox, linked to its drawing and parent group, with
 * other values kept as numbered properties in the PropertyContainer base. Changes usually check
 * permission through the drawing's client, invalidate views before the change, and invalidate
 * object layout after it. The nested API class is the public face; most of its calls hold the
 * drawing's lock for their whole body, and RWShapeImpl gives readers and writers the same data.
 * Views are tracked in a doubly linked list of weak references. A reference queue shared per Group
 * lets that list purge views that have been collected.
 */
package com.f1j.drawing;

import com.obvivio.util.Debug;
import com.f1j.drawing.transform.Transform;
import com.f1j.impl.paint.LRect;
import com.f1j.impl.paint.LSize;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.GroupLocal;
import com.f1j.util.ListenerMediator;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.UnsupportedFeatureException;
import com.f1j.util.Reader;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Acts as a textbox listener through a ListenerMediator attached when a textbox is created or set;
 * both callbacks are empty at this level.
 */
public class ShapeImpl
    extends PropertyContainer
    implements ShapeConstants, ClientTextboxListener {
    /**
     * Shared by every shape; it hands out one ReferenceQueue per Group, so cleared view references
     * from all shapes of a group arrive on the same queue.
     */
    private static final ReferenceQueueFactory s_referenceQueueFactory = new ReferenceQueueFactory();

    /**
     * Marked by hitRollback, on this shape or on its undo reference, and consumed by
     * checkForRollbackBirth and checkForRollbackDeath.
     */
    boolean m_bHit = false;
    /**
     * Counts anchors taken with getClientAnchor and not yet released; it only changes inside
     * assertion blocks, so it stays zero when assertions are off.
     */
    private int m_iClientAnchorCount; // For debug purposes only.
    /**
     * Scratch rectangle and point reused by adjustClientAnchorForMinimumSize to avoid allocating;
     * two calls on the same shape at once would share them.
     */
    private final LRect m_tmpRect     = new LRect();
    private final Point m_tmpPoint    = new Point();
    private API m_API;
    /**
     * Head of the doubly linked list of weak view references; null when no view is registered.
     */
    private WeakShapeViewRef m_svFirst = null;
    int m_nSpLen;
    LRect m_clipboardRect;
    /**
     * Set by checkForRollbackDeath and cleared by checkForRollbackBirth; isDeleted reports it.
     */
    boolean m_bDeleted      = false;
    private final NonVisualDrawingProperties m_nvDrawingProperties;
    /**
     * Fixed at construction and carried over by the copy constructor.
     */
    final boolean m_bTransient;
    public ClientData m_cd;
    public ClientTextbox m_ct;
    public short m_eType;
    /**
     * Holds -1 until setAutoShapeType or sharedCopy stores a value.
     */
    public short m_eShape     = -1;
    private Transform m_transform = new Transform();
    /**
     * Coordinate space that toGX and toGY map child-anchor positions into; it starts at the origin
     * with equal width and height.
     */
    Rect m_gSpace = new Rect(0, 0, 0x5460, 0x5460);
    /**
     * Null while the shape is placed by transform bounds: setChildAnchor drops it once bounds are
     * set, and setClientAnchor clears the bounds.
     */
    private ClientAnchor m_clientAnchor;
    public final DrawingImpl m_dg;
    /**
     * Null only for the patriarch group, which is how isPatriarchGroup recognises it.
     */
    private GroupShapeImpl m_parentGroupShape;
    
    /**
     * Copy constructor: the drawing, parent group and non-visual properties map to their
     * counterparts in the copy through getDstCopy, while client data and textbox become new
     * instances; type, shape kind, transform and anchor are filled in by sharedCopy.
     */
    protected ShapeImpl( ShapeImpl with, CopyInfo ci ) 
    {
        super( with, ci );

        m_bTransient = with.m_bTransient;
        m_dg = Helpers.getDstCopy( with.m_dg, ci );
        m_cd = Helpers.newInstance( with.m_cd, ci );
        m_ct = Helpers.newInstance( with.m_ct, ci );
        m_parentGroupShape = Helpers.getDstCopy( with.m_parentGroupShape, ci );
        m_nvDrawingProperties = Helpers.getDstCopy( with.m_nvDrawingProperties, ci );
    }

    ShapeImpl( DrawingImpl dg, short eType ) 
    {
        // A shape built this way is not transient.
        this( dg, eType, false );
    }

    ShapeImpl( DrawingImpl dg, short eType, boolean tmp ) 
    {
        // With no group given, the shape is placed under the drawing's patriarch group.
        this( dg, dg.getPatriarchGroupShape(), eType, tmp );
    }

    ShapeImpl( DrawingImpl dg, ClientAnchor clientAnchor, short eType ) 
    {
        this( dg, clientAnchor, eType, false );
    }

    ShapeImpl( DrawingImpl dg, ClientAnchor clientAnchor, short eType, boolean tmp ) 
    {
        this( dg, eType, tmp );
        // The anchor is cloned with null copy info so the caller's anchor is not shared, then
        // grown to the minimum size; this must follow the delegated constructor because the size
        // check needs m_dg.
        initClientAnchor( (ClientAnchor) clientAnchor.clone( null ) );
    }

    ShapeImpl( DrawingImpl dg, GroupShapeImpl groupShape, short type ) 
    {
        this( dg, groupShape, type, false );
    }

    ShapeImpl( DrawingImpl dg, int nID, GroupShapeImpl groupShape, short type ) 
    {
        this( dg, nID, groupShape, type, false );
    }

    ShapeImpl( DrawingImpl dg, int nID, GroupShapeImpl groupShape, short type, Reader rvrd ) 
        throws Exception 
    {
        this( dg, nID, groupShape, type, false );
    }
    
    ShapeImpl( DrawingImpl dg, GroupShapeImpl groupShape, short type, boolean tmp ) 
    {
        // Draws a fresh ID from the drawing's ID factory for every shape built through this path.
        this( dg, dg.getShapeIDFactory().newShapeID(), groupShape, type, tmp );
    }
    
    ShapeImpl( DrawingImpl dg, int nID, GroupShapeImpl groupShape, short type, boolean tmp ) 
    {
        m_bTransient = tmp;
        m_dg = dg;
        
        // The ID lives in the non-visual properties, which also hold the name used by getName and
        // setName.
        m_nvDrawingProperties = new NonVisualDrawingProperties( nID );
        m_eType = type;
        
        m_parentGroupShape = groupShape;
    }

    @Override
    protected Mutable sharedNewInstance( CopyInfo ci ) 
    {
        // Copies go through the copy constructor so fields tied to the target drawing are
        // remapped.
        return new ShapeImpl( this, ci );
    }

    @Override
    protected void sharedCopy( Const with, CopyInfo ci ) 
    {
        // Copying while an anchor is checked out with getClientAnchor would copy a half-edited
        // anchor.
        assert m_iClientAnchorCount == 0;

        final ShapeImpl that = (ShapeImpl) with;
        
        // Client data, textbox and anchor are cloned against ci, the transform is copied through
        // ci, and the group coordinate space is copied by value; the parent is remapped only after
        // the base class has copied its own state.
        m_cd = Helpers.makeClone( that.m_cd, ci );
        m_ct = Helpers.makeClone( that.m_ct, ci );
        m_eType                = that.m_eType;
        m_eShape               = that.m_eShape;
        m_transform.copy( that.m_transform, ci );
        m_gSpace.copy( that.m_gSpace );
        m_clientAnchor =  Helpers.clone( that.m_clientAnchor, ci );

        super.sharedCopy( with, ci );

        m_parentGroupShape = Helpers.getDstCopy( that.m_parentGroupShape, ci );
    }

    void hitRollback()
    {
        // When an undo reference exists, the mark goes on that shape instead of this one.
        if( getUndoRef() == null )
        {
            m_bHit = true;
        }
        else
        {
            ( (ShapeImpl) getUndoRef() ).m_bHit = true;
        }
    }

    void checkForRollbackBirth()
    {
        // A marked shape survives the rollback, so its deleted flag is cleared.
        if( m_bHit )
        {
            m_bHit = true;
            m_bDeleted = false;
        }
    }

    void checkForRollbackDeath()
    {
        // A marked shape only consumes its mark; an unmarked one repaints its views and becomes
        // deleted.
        if( m_bHit )
        {
            m_bHit = false;
        }
        else
        {
            invalidate();
            m_bDeleted = true;
        }
    }

    public void bringForward()
        throws AccessDeniedException, F1Exception
    {
        // Reordering is done by the parent group, so it needs a parent; the patriarch group has
        // none.
        m_parentGroupShape.bringForward( this );
    }

    public void bringToFront()
        throws AccessDeniedException, F1Exception
    {
        m_parentGroupShape.bringToFront( this );
    }

    protected API createAPI() 
    {
        return new API( this );
    }

    /**
     * The permission check comes first, so a refused change throws AccessDeniedException before
     * anything is removed.
     */
    public void delete()
        throws AccessDeniedException, F1Exception
    {
        // Check allow deletes.
        m_dg.getClient().checkAllowChanges( this );

        // Delete shape.
        m_dg.deleteShape( this );
    }

    /**
     * Same removal as delete without asking the client for permission; callers must have checked
     * already.
     */
    public void deleteNoCheck()
        throws F1Exception
    {
        // Delete shape.
        m_dg.deleteShape( this );
    }

    /**
     * Callers such as API.flipHorizontal check isAllowTransform; this method only asserts it. The
     * old area is invalidated before flipping so it repaints, and layout is invalidated
     * afterwards.
     */
    public void flipHorizontal()
        throws AccessDeniedException
    {
        assert isAllowTransform();
        m_dg.getClient().checkAllowChanges( this );
        invalidate();
        m_transform.flipHorizontal();
        invalidateObjLayout();
    }

    public void flipVertical()
        throws AccessDeniedException
    {
        // Same order as flipHorizontal: permission check, invalidate, flip, layout.
        assert isAllowTransform();
        m_dg.getClient().checkAllowChanges( this );
        invalidate();
        m_transform.flipVertical();
        invalidateObjLayout();
    }

    public static ShapeImpl fromShape( final Shape s )
    {
        // Works only for Shape objects produced by getAPI; any other implementation fails the
        // cast.
        assert s instanceof API;
        return ( (API) s ).getShapeImpl();
    }

    public Shape getAPI()
    {
        // Built once on first use and cached, so each shape has one API object; createAPI is
        // protected and can be overridden.
        if( m_API == null )
        {
            m_API = createAPI();
        }
        return m_API;
    }

    public short getAutoShapeType()
    {
        return m_eShape;
    }

    public ClientAnchor getClientAnchor()
    {
        return getClientAnchor( true );
    }

    /**
     * Returns the live anchor, not a copy. With notify set, the client's onPlacingShape runs
     * before the caller edits it, and every call must be paired with releaseClientAnchor, which
     * sends onPlacedShape; the pairing is checked only when assertions are enabled.
     */
    public ClientAnchor getClientAnchor( final boolean notify )
    {
        assert new Debug.AssertBlock() {
                @Override
                protected void run() {
                    assert m_iClientAnchorCount == 0 :
                        "getClientAnchor() must be followed with releaseClientAnchor()."
                        + "  Use getClientAnchorReadOnly() if you don't need to modify the ClientAnchor.";
                    m_iClientAnchorCount++;
                }
            }.result();
        if( notify )
        {
            m_dg.getClient().onPlacingShape( this );
        }
        return m_clientAnchor;
    }

    /**
     * No notification and no checkout count; callers must not modify the anchor it returns.
     */
    public ClientAnchor getClientAnchorReadOnly()
    {
        return m_clientAnchor;
    }

    public ClientData getClientData()
    {
        return m_cd;
    }

    public int getID()
    {
        return m_nvDrawingProperties.getID();
    }
    
    public DrawingImpl getInnerDrawing()
    {
        assert false;
        return null;
    }

    public String getName()
    {
        return m_nvDrawingProperties.getName();
    }

    public String getDefaultName( int nInstance )
    {
        assert false;
        return "";
    }

    public void initDefaultName()
    {
        // The default name is built from the ID minus one, so a shape with ID 5 gets
        // getDefaultName(4).
        m_nvDrawingProperties.setName( getDefaultName( getID() - 1 ) );
    }

    protected Group getGroup()
    {
        // The group from the drawing group also keys the shared view reference queue.
        return getDrawingGroup().getGroup();
    }

    protected DrawingGroupImpl getDrawingGroup()
    {
        return m_dg.m_dgg;
    }

    public void setName( String sName )
    {
        m_nvDrawingProperties.setName( sName );
    }

    public void getOriginalSizePixels( LSize sizeDest )
    {
        // Measures the client anchor, so it is meaningful only when the shape has one.
        m_dg.getClient().getSizePixels( m_clientAnchor, sizeDest );
    }

    /**
     * A grouped child has no client anchor: its size is its child anchor, scaled from the group's
     * coordinate space to the group's size.
     */
    public void getOriginalSizeEMUs( LSize sizeDest )
    {
        // Top-level shapes are measured from their client anchor. Grouped shapes recurse up the
        // parents until a top-level group gives a real size.
        if( isTopLevel() )
        {
            m_dg.getClient().getSizeEMUs( m_clientAnchor, sizeDest );
            return;
        }
        m_parentGroupShape.getOriginalSizeEMUs( sizeDest );
        Rect space = m_parentGroupShape.getCoordinateSpaceReadOnly();
        Rectangle rc = getChildAnchorReadOnly();
        // Rounds to nearest: group 1000 EMUs wide, coordinate space 200 wide, child 50 wide gives
        // 50 * 1000 / 200 + 0.5 = 250.5, truncated to 250. A zero-width space avoids dividing by
        // zero by using the child width unscaled.
        sizeDest.cx = space.getWidth() == 0 ? rc.width : (long) ( rc.width * (double) sizeDest.cx / space.getWidth() + 0.5 );
        sizeDest.cy = space.getHeight() == 0 ? rc.height : (long) ( rc.height * (double) sizeDest.cy / space.getHeight() + 0.5 );
    }

    public GroupShapeImpl getParentGroupShape()
    {
        return m_parentGroupShape;
    }

    public short getType()
    {
        return m_eType;
    }

    public int getZOrderPosition()
        throws F1Exception
    {
        return m_dg.getZOrderPosition( this );
    }

    public boolean hasInnerDrawing()
    {
        return false;
    }
    
    /**
     * Stores the given anchor object itself after the minimum-size adjustment, without the
     * permission check, notifications or view invalidation done by setClientAnchor.
     */
    public void initClientAnchor( final ClientAnchor cltAnchor )
    {
        m_clientAnchor = adjustClientAnchorForMinimumSize( cltAnchor );
    }

    /**
     * Measures the anchor in pixels, grows only the dimensions below getMinimumSize, and changes
     * the passed anchor in place, returning the same object. Example: a 10 x 40 rectangle with a
     * 20 x 20 minimum is resized to 20 x 40.
     */
    private ClientAnchor adjustClientAnchorForMinimumSize( ClientAnchor clientAnchor )
    {
        assert clientAnchor != null;
        m_dg.getClient().getRectPixels( clientAnchor, m_tmpRect );
        getMinimumSize( m_tmpPoint );
        if( m_tmpRect.getWidth() < m_tmpPoint.x || m_tmpRect.getHeight() < m_tmpPoint.y )
        {
            long lWidth = m_tmpRect.getWidth() < m_tmpPoint.x ? m_tmpPoint.x : m_tmpRect.getWidth();
            long lHeight = m_tmpRect.getHeight() < m_tmpPoint.y ? m_tmpPoint.y : m_tmpRect.getHeight();
            
            m_dg.getClient().setSizePixels( clientAnchor, lWidth, lHeight );
        }
        return clientAnchor;
    }

    public void getMinimumSize( Point ptDest )
    {
        // Zero minimum, so adjustClientAnchorForMinimumSize changes nothing unless a subclass
        // overrides this.
        ptDest.set( 0, 0 );
    }

    public void getSnapSize( Point ptDest )
    {
        ptDest.set( 0, 0 );
    }

    public void invalidate()
    {
        super.invalidate();
        
        // getFirstShapeView purges collected views first; the null check still covers a view
        // collected after that purge.
        for ( WeakShapeViewRef wsvr = getFirstShapeView(); wsvr != null; wsvr = wsvr.getNext() )
        {
            ShapeView sv = wsvr.getShapeView();
            if( sv != null )
            {
                sv.invalidate();
            }
        }
    }

    public void invalidateObjLayout()
    {
        for ( WeakShapeViewRef wsvr = getFirstShapeView(); wsvr != null; wsvr = wsvr.getNext() )
        {
            ShapeView sv = wsvr.getShapeView();
            if( sv != null )
            {
                // Each view rebuilds its layout, then the drawing's layout as a whole is
                // invalidated.
                sv.invalidateView();
            }
        }
        
        m_dg.invalidateObjLayout();
    }

    public boolean isAllowChanges()
    {
        // Check allow changes.
        try
        {
            m_dg.getClient().checkAllowChanges( this );
            return true;
        }
        catch( Throwable ex )
        {
        }
        return false;
    }

    public boolean isAllowChangeType()
    {
        // Changing type is offered only for type value 1 with one of the three auto-shape values
        // listed below.
        if( m_eType != 1 )
        {
            return false;
        }
        switch( m_eShape )
        {
            case 0:
            case 1:
            case 3:
                return true;
            default:
                return false;
        }
    }

    public boolean isAllowSelection()
    {
        // Check allow selection.
        try
        {
            // Asks the client with selection value 0; any Throwable means selection is refused.
            m_dg.getClient().checkAllowSelection( this, (short) 0 );
            return true;
        }
        catch( Throwable ex )
        {
        }
        return false;
    }

    public boolean isAllowTransform()
    {
        // Transforming is allowed exactly when boolean property 119 reads false.
        return !getBool( (short) 119 );
    }

    public boolean isAllowText()
    {
        return false;
    }

    public boolean isGroup()
    {
        return m_eType == 4;
    }

    public boolean isPatriarchGroup()
    {
        return getParentGroupShape() == null;
    }

    public boolean isTopLevel()
    {
        // True for the patriarch itself and for its direct children; deeper shapes are grouped
        // children.
        return isPatriarchGroup() || m_parentGroupShape.isPatriarchGroup();
    }

    public boolean hasAnchor()
    {
        // Either a client anchor or transform bounds counts as a placement.
        return m_clientAnchor != null || m_transform.isBoundsSet();
    }

    public boolean canHaveMacro()
    {
        // Macros are unsupported at this level; getMacro and setMacro throw, matching this false.
        return false;
    }

    public String getMacro()
        throws UnsupportedFeatureException
    {
        throw new UnsupportedFeatureException( UnsupportedFeatureException.eNotSupportedByObject );
    }

    public void setMacro( String sMacroName )
        throws UnsupportedFeatureException, F1Exception
    {
        throw new UnsupportedFeatureException( UnsupportedFeatureException.eNotSupportedByObject );
    }

    public boolean hasClientTextbox()
    {
        return m_ct != null;
    }

    public String getText()
    {
        // Null, not an empty string, when the shape has no textbox.
        return hasClientTextbox() ? m_ct.getText() : null;
    }

    public void setParentGroupShape( GroupShapeImpl parentGroupShape )
    {
        m_parentGroupShape =  parentGroupShape;
    }

    public void setText( String sText )
    {
        // The call does nothing when text is not allowed, which is always the case at this level;
        // otherwise the textbox is created on first use.
        if( isAllowText() )
        {
            createClientTextbox();
            m_ct.setText( sText );
            invalidateObjLayout();
        }
    }

    void createClientTextbox()
    {
        // Runs only once per shape: it creates the textbox through the client, routes its events
        // to this shape through a mediator, and sets integer property 139 to 2.
        if( !hasClientTextbox() )
        {
            m_ct = m_dg.getClient().createClientTextbox();
            m_ct.addListener( new ListenerMediator( this ) );
            putInt( (short) 139, 2 );
        }
    }

    /**
     * Used while reading: installs the given textbox without the property change made by
     * createClientTextbox.
     */
    public void setClientTextbox( ClientTextbox ct, Reader rvrd )
    {
        assert rvrd != null;
        
        m_ct = ct;
        m_ct.addListener( new ListenerMediator( this ) );
    }

    public void onFontChanged() {}

    public void onTextChanged() {}

    public boolean isDeleted()
    {
        return m_bDeleted;
    }

    public boolean isHorizontalFlip()
    {
        return m_transform.isFlipHorizontal();
    }

    public boolean isVerticalFlip()
    {
        return m_transform.isFlipVertical();
    }

    public void setHorizontalFlip( boolean b )
    {
        m_transform.setFlipHorizontal( b );
    }

    public void setVerticalFlip( boolean b )
    {
        m_transform.setFlipVertical( b );
    }

    public boolean isTransient()
    {
        return m_bTransient;
    }

    public boolean isHitTestAsFilled()
    {
        // A shape with a textbox, or with either boolean property set, is hit-tested as if filled.
        return ( hasClientTextbox() || getBool( (short) 443 ) || getBool( (short) 447 ) );
    }

    public short pickSelectionType( short eShapeSelection, short eTextSelection, boolean bSelected )
    {
        // Text selection wins unless it is 0 while the shape selection is 1: (shape 1, text 0)
        // gives 1, (shape 2, text 0) gives 0, (shape 1, text 3) gives 3.
        short eSelection = eTextSelection;
        if( ( eTextSelection == 0 ) && ( eShapeSelection == 1 ) )
        {
            eSelection = eShapeSelection;
        }
        return eSelection;
    }

    public void releaseClientAnchor()
    {
        releaseClientAnchor( true );
    }

    /**
     * Closes a getClientAnchor checkout; with notify, the client receives onPlacedShape for the
     * edit.
     */
    public void releaseClientAnchor( final boolean notify )
    {
        assert new Debug.AssertBlock() {
                @Override
                protected void run() {
                    assert m_iClientAnchorCount == 1 :
                        "getClientAnchor must be called before releaseClientAnchor";
                    m_iClientAnchorCount--;
                }
            }.result();
        if( notify )
        {
            m_dg.getClient().onPlacedShape( this );
        }
    }

    public GroupShapeImpl regroupShapes( GroupHelper helper )
        throws AccessDeniedException, InvalidStateException, F1Exception
    {
        // Finds the regroup record for this shape's regroup ID and moves every top-level shape
        // tagged with the record's new ID into a fresh group.
        int nRegroupID = getRegroupID();
        RegroupItem ri = m_dg.getRegroupItem( nRegroupID );
        GroupShapeImpl group = new GroupShapeImpl( m_dg );
        int nIInsert = m_dg.getShapeCount();
        // The shape count is re-read each pass because matches are removed. i-- stops the shape
        // after a removed one from being skipped. Example: A, B*, C, D* removes B at 1, then D at
        // 2, leaving A, C, so the group goes in at index 2.
        for( int i = 0; i < m_dg.getShapeCount(); i++ )
        {
            ShapeImpl shape = m_dg.getShapeImpl( i );
            if( ri.m_fridNew == shape.getRegroupID() )
            {
                nIInsert = i;
                m_dg.getPatriarchGroupShape().m_shapes.delete( i--, 1 );
                group.addShape( shape, helper );
            }
        }
        
        // No tagged shape means the record no longer matches the drawing.
        if( group.getShapeCount() == 0 )
        {
            throw new InvalidStateException( InvalidStateException.eRegroupUnavailable );
        }
        
        m_dg.addShape( group, nIInsert );
        m_dg.removeRegroupItem( ri );
        
        // A positive old ID is handed on to the new group so an outer level can find it.
        if( ri.m_fridOld > 0 )
        {
            group.setRegroupID( ri.m_fridOld );
        }
        
        if( ( nRegroupID > 0 ) && ( nRegroupID != ri.m_fridNew ) )
        {
            // Recursive regrouping for multiple levels of grouping.
            group = regroupShapes( helper );
        }
        
        return group;
    }

    public void sendBackward()
        throws AccessDeniedException, F1Exception
    {
        m_parentGroupShape.sendBackward( this );
    }

    public void sendToBack()
        throws AccessDeniedException, F1Exception
    {
        m_parentGroupShape.sendToBack( this );
    }

    public void setAutoShapeType( short nType )
    {
        // The new kind only invalidates layout; views are not invalidated first.
        m_eShape = nType;
        invalidateObjLayout();
    }
    
    public Rectangle getChildAnchorReadOnly()
    {
        return m_transform.getBounds();
    }
    
    public void setChildAnchor( Rect newChildAnchor )
    {
        // The client anchor is dropped only when the transform reports its bounds as set.
        m_transform.setBounds( newChildAnchor );
        if( m_transform.isBoundsSet() )
        {
            m_clientAnchor = null;
        }
    }

    public void setChildAnchor( Rectangle newChildAnchor )
    {
        m_transform.setBounds( newChildAnchor );
        if( m_transform.isBoundsSet() )
        {
            m_clientAnchor = null;
        }
    }

    public void setChildAnchor( int x1, int y1, int x2, int y2 )
    {
        m_transform.setBounds( x1, y1, x2, y2 );
        if( m_transform.isBoundsSet() )
        {
            m_clientAnchor = null;
        }
    }

    public void setClientAnchor( ClientAnchor clientAnchor )
        throws AccessDeniedException
    {
        // Order matters: permission check, invalidate the old area, tell the client placement is
        // starting, then adjust the size, which changes the caller's anchor in place.
        m_dg.getClient().checkAllowChanges( this );
        invalidate();

        m_dg.getClient().onPlacingShape( this );
        ClientAnchor newAnchor = adjustClientAnchorForMinimumSize( clientAnchor );
        // The first anchor is a clone; later ones are copied into the existing object, so the
        // caller keeps ownership of its anchor and holders of the shape's anchor see the update.
        if( m_clientAnchor == null )
        {
            m_clientAnchor =  (ClientAnchor) newAnchor.clone( m_dg.m_dgg.getNullCopyInfo() );
        }
        else
        {
            m_clientAnchor.copy( newAnchor, m_dg.m_dgg.getNullCopyInfo() );
        }
        m_dg.getClient().onPlacedShape( this );

        // A client anchor replaces any child bounds, the counterpart of setChildAnchor dropping
        // the anchor.
        m_transform.clearBounds();
        invalidateObjLayout();
    }

    /**
     * Same steps as setClientAnchor, but it keeps the caller's anchor object itself, so later
     * edits to that object move the shape.
     */
    public void setClientAnchorDirect( ClientAnchor cltAnchor )
        throws AccessDeniedException
    {
        m_dg.getClient().checkAllowChanges( this );
        invalidate();

        m_dg.getClient().onPlacingShape( this );
        m_clientAnchor = adjustClientAnchorForMinimumSize( cltAnchor );
        m_dg.getClient().onPlacedShape( this );

        m_transform.clearBounds();
        invalidateObjLayout();
    }

    public void setTransform( Transform transform )
    {
        assert m_transform != null;
        // Copies values into the existing transform without invalidating views or layout.
        m_transform.copy( transform, m_dg.m_dgg.getNullCopyInfo() );
    }
    
    public double getRotation()
    {
        return m_transform.getRotation();
    }
    
    /**
     * No permission or transform check here; API.setRotation does both first.
     */
    public void setRotation( double rotationInRadians )
    {
        invalidate();
        m_transform.setRotation( rotationInRadians );
        invalidateObjLayout();
    }

    public double getRotationInDegrees()
    {
        return m_transform.getRotationInDegrees();
    }

    public void setRotationInDegrees( double rotationInDegrees )
    {
        invalidate();
        m_transform.setRotationInDegrees( rotationInDegrees );
        invalidateObjLayout();
    }

    public int getRegroupID()
    {
        // The regroup ID is kept as integer property 904; regroupShapes matches shapes on it.
        return getInt( (short) 904 );
    }

    public void setRegroupID( int nRegroupID )
    {
        putInt( (short) 904, nRegroupID );
    }
    
    public short setZOrder( short nOrder )
        throws AccessDeniedException, F1Exception
    {
        // Values 0 to 3 select forward, front, backward and back; any other value leaves the order
        // and only reports the position.
        switch( nOrder )
        {
            case 0:
                bringForward();
                break;
                
            case 1:
                bringToFront();
                break;
            
            case 2:
                sendBackward();
                break;
                
            case 3:
                sendToBack();
                break;
        }
        
        return (short)getZOrderPosition();
    }
    
    public void ungroupShapes( GroupHelper helper )
        throws AccessDeniedException, F1Exception
    {
        
    }
    
    /**
     * Maps x from the child anchor into the group space with integer arithmetic: left 100, width
     * 200, space width 1000, x 150 gives (50 * 1000) / 200 = 250.
     */
    int toGX( Rect childAnchor, int x )
    {
        return ( ( ( x - childAnchor.left ) * m_gSpace.getWidth() ) / childAnchor.getWidth() );
    }
    
    /**
     * Vertical counterpart of toGX, using the top edge and heights.
     */
    int toGY( Rect childAnchor, int y )
    {
        return ( ( ( y - childAnchor.top ) * m_gSpace.getHeight() ) / childAnchor.getHeight() );
    }
    
    public boolean usesArrowFormat()
    {
        // Each format flag is a boolean property read through the base container.
        return getBool( (short) 507 );
    }
    
    public boolean usesFillFormat()
    {
        return getBool( (short) 383 );
    }
    
    public boolean usesLineFormat()
    {
        return getBool( (short) 380 );
    }

    boolean usesPictureFormat()
    {
        return false;
    }
    
    boolean usesPlacementFormat()
    {
        return true;
    }

    public void addShapeView( ShapeView sv )
    {
        // Purges collected views before adding; the new reference links itself in at the list
        // head, so the returned object need not be kept.
        assert !isInShapeViewList( sv );
        cleanupShapeViews();
        
        new WeakShapeViewRef( sv );
    }

    public void removeShapeView( ShapeView sv )
    {
        assert( assertValidShapeViews() );
        // Purging first leaves fewer entries for the identity search to scan.
        cleanupShapeViews();
        
        WeakShapeViewRef wsvr = findShapeView( sv );
        assert wsvr != null;
        
        wsvr.remove();
    }

    WeakShapeViewRef getFirstShapeView()
    {
        // Purges before returning the head, so walkers mostly meet live views.
        cleanupShapeViews();
        return m_svFirst;
    }

    public void setFontsAsUsed()
    {
        if( hasClientTextbox() )
        {
            m_ct.setFontsAsUsed();
        }
    }
    
    public Transform getTransform()
    {
        return m_transform;
    }

    /**
     * Public wrapper; each call that reaches the shape takes the drawing's lock and releases it in
     * finally, so an exception never leaves the lock held.
     */
    public static class API implements Shape
    {
        private final ShapeImpl m_shape;
        public API( ShapeImpl shape )
        {
            m_shape = shape;
        }

        public void bringForward()
            throws AccessDeniedException, F1Exception
        {
            getLock();
            try
            {
                m_shape.bringForward();
            }
            finally
            {
                releaseLock();
            }
        }

        public void bringToFront()
            throws AccessDeniedException, F1Exception
        {
            getLock();
            try
            {
                m_shape.bringToFront();
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean canChangeType()
        {
            getLock();
            try
            {
                return getShapeImpl().isAllowChangeType();
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean canFlip()
        {
            getLock();
            try
            {
                return getShapeImpl().isAllowTransform();
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean canHaveMacro()
        {
            getLock();
            try
            {
                return m_shape.canHaveMacro();
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean canRegroup()
        {
            getLock();
            try
            {
                // Answers for the whole drawing, not for this shape alone.
                return ( m_shape.m_dg.hasRegroupItems() );
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean canUngroup()
        {
            getLock();
            try
            {
                // getType can throw; that is logged under assertions and treated as "cannot
                // ungroup".
                return ( getType() == ShapeTypes.eGroup );
            }
            catch( F1Exception e )
            {
                assert Debug.logExceptionAndAssert( e );
                return false;
            }
            finally
            {
                releaseLock();
            }
        }

        public void delete()
            throws AccessDeniedException, UnsupportedFeatureException, F1Exception
        {
            getLock();
            try
            {
                // Check top level shape.
                if( !m_shape.isTopLevel() )
                {
                    // Unsupported.
                    throw new UnsupportedFeatureException( UnsupportedFeatureException.eNotSupportedByGroupedShape );
                }
                // Delete shape.
                m_shape.delete();
            }
            finally
            {
                releaseLock();
            }
        }

        public void flipHorizontal()
             throws AccessDeniedException, UnsupportedFeatureException
        {
            getLock();
            try
            {
                // Check allow transform.
                if( !m_shape.isAllowTransform() )
                {
                    // Unsupported.
                    throw new UnsupportedFeatureException( UnsupportedFeatureException.eNotSupportedByObject );
                }
                // Flip shape.
                m_shape.flipHorizontal();
            }
            finally
            {
                releaseLock();
            }
        }

        public void flipVertical()
             throws AccessDeniedException, UnsupportedFeatureException
        {
            getLock();
            try
            {
                // Check allow transform.
                if( !m_shape.isAllowTransform() )
                {
                    // Unsupported.
                    throw new UnsupportedFeatureException( UnsupportedFeatureException.eNotSupportedByObject );
                }
                // Flip shape.
                m_shape.flipVertical();
            }
            finally
            {
                releaseLock();
            }
        }

        public EAutoShape getAutoShapeType()
            throws F1Exception
        {
            getLock();
            try
            {
                return Helpers.getEAutoShape( m_shape.getAutoShapeType() );
            }
            finally
            {
                releaseLock();
            }
        }

        public Format getFormat()
        {
            getLock();
            try
            {
                // Builds a new format from the client and fills it from the shape; an F1Exception
                // yields null.
                final FormatImpl format = m_shape.m_dg.getClient().createShapeFormat( m_shape.m_dg.m_dgg );
                format.put( m_shape );
                return format;
            }
            catch( F1Exception e )
            {
                assert Debug.logExceptionAndAssert( e );
                return null;
            }        
            finally
            {
                releaseLock();
            }
        }

        public Graphic getGraphic()
        {
            // Returns null without taking the lock.
            return null;
        }

        public int getID()
        {
            getLock();
            try
            {
                return m_shape.getID();
            }
            finally
            {
                releaseLock();
            }
        }

        public void getLock()
        {
            // The lock belongs to the drawing, so it covers all of that drawing's shapes; each
            // getLock needs a matching releaseLock.
            m_shape.m_dg.getLock();
        }

        public String getMacro()
            throws UnsupportedFeatureException
        {
            getLock();
            try
            {
                return m_shape.getMacro();
            }
            finally
            {
                releaseLock();
            }
        }

        public String getName()
        {
            getLock();
            try
            {
                return m_shape.getName();
            }
            finally
            {
                releaseLock();
            }
        }

        public ShapeAnchor getShapeAnchor()
        {
            getLock();
            try
            {
                // The client converts the internal anchor into the public anchor type.
                return m_shape.m_dg.getClient().getShapeAnchor( m_shape.m_clientAnchor );
            }
            finally
            {
                releaseLock();
            }
        }

        public ShapeImpl getShapeImpl()
        {
            return m_shape;
        }

        public String getText()
        {
            getLock();
            try
            {
                return m_shape.getText();
            }
            finally
            {
                releaseLock();
            }
        }

        public EShape getType()
            throws F1Exception
        {
            getLock();
            try
            {
                return ( Helpers.getEShape( m_shape.getType() ) );
            }
            finally
            {
                releaseLock();
            }
        }

        public int getZOrderPosition()
            throws F1Exception
        {
            getLock();
            try
            {
                return ( m_shape.getZOrderPosition() );
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean hasText()
        {
            getLock();
            try
            {
                return m_shape.hasClientTextbox();
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean isAllowChanges()
        {
            getLock();
            try
            {
                return m_shape.isAllowChanges();
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean isAllowSelection()
        {
            getLock();
            try
            {
                return m_shape.isAllowSelection();
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean isAllowText()
        {
            getLock();
            try
            {
                return m_shape.isAllowText();
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean isHorizontalFlip()
        {
            getLock();
            try
            {
                return m_shape.isHorizontalFlip();
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean isVerticalFlip()
        {
            getLock();
            try
            {
                return m_shape.isVerticalFlip();
            }
            finally
            {
                releaseLock();
            }
        }

        public void releaseLock()
        {
            m_shape.m_dg.releaseLock();
        }

        public void sendBackward()
            throws AccessDeniedException, F1Exception
        {
            getLock();
            try
            {
                m_shape.sendBackward();
            }
            finally
            {
                releaseLock();
            }
        }

        public void sendToBack()
            throws AccessDeniedException, F1Exception
        {
            getLock();
            try
            {
                m_shape.sendToBack();
            }
            finally
            {
                releaseLock();
            }
        }

        public void setAutoShapeType( EAutoShape eShape )
        {
            getLock();
            try
            {
                m_shape.setAutoShapeType( eShape.getValue() );
            }
            finally
            {
                releaseLock();
            }
        }

        public void setFormat( Format format )
        {
            getLock();
            try
            {
                ( (FormatImpl) format ).get( m_shape );
                m_shape.m_dg.setModified();
            }
            finally
            {
                releaseLock();
            }
        }

        public void setMacro( String sName )
            throws UnsupportedFeatureException, F1Exception
        {
            getLock();
            try
            {
                m_shape.setMacro( sName );
            }
            finally
            {
                releaseLock();
            }
        }

        public void setName( String sName )
        {
            getLock();
            try
            {
                m_shape.setName( sName );
            }
            finally
            {
                releaseLock();
            }
        }

        public void setRotation( double rotationInRadians )
            throws AccessDeniedException, UnsupportedFeatureException
        {
            getLock();
            try
            {
                // The permission check runs before the feature check, so a locked shape raises
                // AccessDeniedException even when rotation is unsupported.
                m_shape.m_dg.getClient().checkAllowChanges( m_shape );
                // check feature support
                if( !m_shape.isAllowTransform() )
                {
                    throw new UnsupportedFeatureException( UnsupportedFeatureException.eNotSupportedByObject );
                }
                
                m_shape.setRotation( rotationInRadians );
            }
            finally
            {
                releaseLock();
            }
        }

        public void setShapeAnchor( ShapeAnchor shapeAnchor )
            throws AccessDeniedException, com.f1j.util.SelectionException
        {
            getLock();
            try
            {
                // The client builds a new anchor from the current one and the public anchor;
                // setClientAnchorDirect then stores it and checks permission.
                final ClientAnchor clientAnchorOld = m_shape.m_clientAnchor;
                final ClientAnchor clientAnchorNew = m_shape.m_dg.getClient().getClientAnchor( clientAnchorOld, shapeAnchor );
                m_shape.setClientAnchorDirect( clientAnchorNew );
            }
            finally
            {
                releaseLock();
            }
        }

        public void setText( String sText )
        {
            getLock();
            try
            {
                m_shape.setText( sText );
            }
            finally
            {
                releaseLock();
            }
        }

        public short setZOrder( EZOrder zOrder )
            throws AccessDeniedException, F1Exception
        {
            getLock();
            try
            {
                // The enum's value goes through the same 0 to 3 switch as ShapeImpl.setZOrder.
                return m_shape.setZOrder( zOrder.getValue() );
            }
            finally
            {
                releaseLock();
            }
        }
    }

    //
    // we need implementation of interface to initialize real client anchor properly
    //
    public class RWShapeImpl
        extends RWBase
        implements RWShape
    {
        /**
         * Inner class bound to its shape, so getRWShape creates one for a given reader or writer
         * parent.
         */
        protected RWShapeImpl( RWBase other )
        {
            super( other );
        }

        public Transform getTransform()
        {
            return ShapeImpl.this.getTransform();
        }

        public void setTransform( Transform transform )
        {
            ShapeImpl.this.setTransform( transform );
        }
        
        public ClientAnchor getClientAnchor()
        {
            return ShapeImpl.this.getClientAnchorReadOnly();
        }
        
        public void setClientAnchor( ClientAnchor clientAnchor )
        {
            // Reading goes through initClientAnchor: no permission check, no notification, and the
            // object is stored as given.
            ShapeImpl.this.initClientAnchor( clientAnchor );
        }

        public String getName()
        {
            return ShapeImpl.this.getName();
        }

        public void setName( String sName )
        {
            ShapeImpl.this.setName( sName );
        }

        public int getID()
        {
            return ShapeImpl.this.getID();
        }
        
        public void getRectInEMUs( LRect rect )
        {
            // Relies on the client anchor; it does not consult child bounds.
            ShapeImpl.this.m_dg.getClient().getRectEMUs( ShapeImpl.this.getClientAnchorReadOnly(), rect );
        }

        public int getType()
        {
            return ShapeImpl.this.getType();
        }

        public int getAutoShapeType()
        {
            return ShapeImpl.this.getAutoShapeType();
        }

        public void setAutoShapeType( short type )
        {
            ShapeImpl.this.setAutoShapeType( type );
        }
        
        public int getBWMode()
        {
            return ShapeImpl.this.getInt( (short) 772 );
        }

        public void setBWMode( int nBWMode )
        {
            ShapeImpl.this.putInt( (short) 772, nBWMode );
        }

        public int getFillColor()
        {
            // The stored value is converted to RGB through the client's palette; setFillColor
            // converts back the other way.
            final int msoColor = ShapeImpl.this.getInt( (short) 385 );
            return Helpers.getRGB( ShapeImpl.this.m_dg.m_dgg.m_client.getPalette(), msoColor, msoColor );
        }

        public void setFillColor( int rgbColor )
        {
            final int msoColor = Helpers.getMsoColor( ShapeImpl.this.m_dg.m_dgg.m_client.getPalette(), rgbColor );
            ShapeImpl.this.putInt( (short) 385, msoColor );
        }

        public int getLineColor()
        {
            final int msoColor = ShapeImpl.this.getInt( (short) 448 );
            return Helpers.getRGB( ShapeImpl.this.m_dg.m_dgg.m_client.getPalette(), msoColor, msoColor );
        }

        public void setLineColor( int rgbColor )
        {
            final int msoColor = Helpers.getMsoColor( ShapeImpl.this.m_dg.m_dgg.m_client.getPalette(), rgbColor );
            ShapeImpl.this.putInt( (short) 448, msoColor );
        }
        
        public int getLineWidth()
        {
            return ShapeImpl.this.getInt( (short) 459 );
        }
        
        public void setLineWidth( int mcx )
        {
            ShapeImpl.this.putInt( (short) 459, mcx );
        }
        
        public int getMiterLimit()
        {
            return ShapeImpl.this.getInt( (short) 460 );
        }
        
        public void setMiterLimit( int miterLimit )
        {
            ShapeImpl.this.putInt( (short) 460, miterLimit );
        }

        public void addToDrawing()
        {
            // Adds the shape to its parent group, so the parent must be set before this call.
            ShapeImpl.this.getParentGroupShape().addShape( ShapeImpl.this, true );
        }
        
        public double getOpacity()
        {
            return ShapeImpl.this.getDouble( (short) 386 );
        }

        public void setOpacity( double opacity )
        {
            ShapeImpl.this.putDouble( (short) 386, opacity );
        }
    }
    
    public RWShape getRWShape( RWBase parent )
    {
        // Returns a new wrapper on every call.
        return new RWShapeImpl( parent );
    }

    private boolean isInShapeViewList( ShapeView sv )
    {
        return findShapeView( sv ) != null;
    }

    private WeakShapeViewRef findShapeView( ShapeView sv )
    {
        WeakShapeViewRef wsvr = m_svFirst;
        while( wsvr != null )
        {
            // Matches by identity with the referent; a cleared reference never matches a live
            // view, and the loop ends with null when nothing matches.
            if( sv == wsvr.get() )
            {
                break;
            }
            wsvr = wsvr.m_next;
        }
        return wsvr;
    }

    private final void cleanupShapeViews()
    {
        /**
         * Remove any stale weak references from our list of weak references to
         * ShapeView's.
         */ 
        
        final ReferenceQueue queue = getShapeViewReferenceQueue();
        // Drains the group's shared queue. Each reference unlinks itself from its own shape's
        // list, so one shape's cleanup also tidies other shapes in the group, and a reference
        // already removed by removeShapeView unlinks nothing.
        for (;;)
        {
            final WeakShapeViewRef wsvr = (WeakShapeViewRef) queue.poll();
            if( wsvr == null )
            {
                break;
            }
            wsvr.remove();
        }
    }
    
    private final ReferenceQueue getShapeViewReferenceQueue()
    {
        // One queue per Group, created on first request by ReferenceQueueFactory.
        return (ReferenceQueue) s_referenceQueueFactory.get( getGroup() );
    }
    
    private static class ReferenceQueueFactory
        extends GroupLocal
    {
        protected Object initialValue( Group group )
        {
            /**
             * Each Group needs a single ReferenceQueue to
             *      process weak references.
             */
            return new ReferenceQueue();
        }
    }

    /**
     * Holds its view weakly so the shape does not keep views alive; once a view is collected the
     * reference is enqueued for cleanupShapeViews.
     */
    class WeakShapeViewRef
        extends WeakReference
    {
        private WeakShapeViewRef m_prev;
        private WeakShapeViewRef m_next;

        WeakShapeViewRef( ShapeView sv )
        {
            // Registers with the group's queue, then links in at the head of its shape's list.
            super( sv, ShapeImpl.this.getShapeViewReferenceQueue() );
            assert ( assertValidShapeViews() );
            m_next = m_svFirst;
            if( m_next != null )
            {
                m_next.m_prev = this;
            }
            m_svFirst = this;
            assert ( assertValidShapeViews() );
        }

        ShapeView getShapeView()
        {
            return (ShapeView) get();
        }

        WeakShapeViewRef getNext()
        {
            // Only enqueued instances should have nullified references.
            assert( ( m_next == null ) || ( m_next.get() != null ) );
            return m_next;
        }

        boolean isInList()
        {
            // Linear scan from the head, comparing references by identity.
            boolean bInList = false;
            WeakShapeViewRef wsvr = m_svFirst;
            while( wsvr != null )
            {
                if( wsvr == this )
                {
                    bInList = true;
                    break;
                }
                wsvr = wsvr.m_next;
            }
            return bInList;
        }

        void remove()
        {
            // Moves the head when needed, closes the gap between neighbours, and clears its own
            // links, so a second call changes nothing.
            assert( assertValidShapeViews() );
            if( m_svFirst == this )
            {
                m_svFirst = m_next;
            }
            if( m_prev != null )
            {
                m_prev.m_next = m_next;
            }
            if( m_next != null )
            {
                m_next.m_prev = m_prev;
            }
            m_next = null;
            m_prev = null;
            assert( assertValidShapeViews() );
        }
    }

    private boolean assertValidShapeViews()
    {
        // Checks that the head has no predecessor and that each successor's back link points back;
        // the checks run only with assertions on, and the method returns true so it can sit inside
        // an assert.
        assert( new Debug.AssertBlock() {
            @Override
            protected void run()
            {
                if( m_svFirst != null )
                {
                    assert( m_svFirst.m_prev == null );
                    WeakShapeViewRef wsvr =  m_svFirst;
                    do {
                        if( wsvr.m_next != null )
                        {
                            assert( wsvr.m_next.m_prev == wsvr );
                        }
                        wsvr = wsvr.m_next;
                    } while( wsvr != null );
                }
            }
        }.result() );
        return true;
    }
}
