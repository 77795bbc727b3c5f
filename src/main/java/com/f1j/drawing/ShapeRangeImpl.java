/*
 * Keeps an ordered list of shapes from one drawing and exposes it to callers through the inner API
 * class, which implements ShapeRange. A range is built empty or from a Selection; when built from
 * a Selection, the focus shape is placed last, so every query that reads "the last shape" reports
 * on the focus. Each API method takes the drawing's lock through m_dg.getLock and releases it in a
 * finally block, so the lock is released even when the method throws. Grouping, regrouping and
 * ungrouping go from the range to the drawing's patriarch group and to each shape's own methods,
 * and they invalidate the drawing's object layout afterwards.
 */
package com.f1j.drawing;

import com.obvivio.util.Debug;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.Array;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidIndexException;
import com.f1j.util.Mutable;
import com.f1j.util.UnsupportedFeatureException;

public class ShapeRangeImpl extends Array {

	/**
	 * Typed view of the base Array's storage, kept in step by setObjects; loops over its full
	 * length skip null slots, while loops bounded by getSize index it directly.
	 */
	ShapeImpl[] m_shapes;
	DrawingImpl m_dg;
	/**
	 * The one wrapper handed out by getAPI; fromShapeRange goes back from it to this range.
	 */
	private API m_API;

	public ShapeRangeImpl(DrawingImpl dg) {
		super(ShapeImpl.class);
		m_dg = dg;
        createAPI();
	}

	/**
	 * Shares the selection's drawing and copies its shapes, in the order described at init.
	 */
	public ShapeRangeImpl(Selection s) {
		super(ShapeImpl.class);
		m_dg = s.m_dg;
        createAPI();
		init(s);
	}

    /**
     * Yields an empty range bound to the destination copy of this range's drawing; no shapes are
     * carried over here.
     */
    public Mutable newInstance(CopyInfo copyInfo) {
    	return new ShapeRangeImpl((DrawingImpl)m_dg.getDstCopy (copyInfo)); 
    }

    /**
     * Clears the range, adds every selected shape except the focus in selection order, then adds
     * the focus last; for example, selection A, B, C with focus B becomes A, C, B, and with no
     * focus the selection order is kept as is.
     */
    void init(Selection newSelection) {
		clear();
		ShapeImpl focus = newSelection.getFocus();
		for (int i = 0; i < newSelection.getSelectionCount(); i++) {
			ShapeImpl si = newSelection.getSelection(i);
			if (si != focus)
				add(si);
		}
		if (focus != null)
			add(focus);
	}
	
    public void createAPI() {
        m_API = new API();
    }

    /**
     * The assert runs only when assertions are enabled; otherwise a ShapeRange that is not an API
     * fails at the cast with a ClassCastException.
     */
    public static ShapeRangeImpl fromShapeRange(ShapeRange oShapeRange) {
        assert oShapeRange instanceof API;
        return ((API)oShapeRange).getShapeRangeImpl();
    }

    public ShapeRange getAPI() {
        return m_API;
    }
    
	/**
	 * Clones the first shape's read-only anchor so that union never changes a shape's own anchor,
	 * then widens the clone by each later shape; three shapes give the box enclosing all three.
	 */
	public ClientAnchor getClientAnchor() {
		ClientAnchor result = (ClientAnchor)m_shapes[0].getClientAnchorReadOnly().clone(m_dg.m_dgg.getNullCopyInfo());
		for (int i = 1; i < getSize(); i++)
			result.union(m_shapes[i].getClientAnchorReadOnly());
		return result;
	}

	/**
	 * Permission is checked before anything is moved, so a refusal leaves the drawing unchanged;
	 * the finally block invalidates the layout even if building the group fails.
	 */
	public ShapeImpl groupShapes(GroupHelper helper) throws AccessDeniedException, F1Exception {
		m_dg.getClient().checkAllowNewShapes();
		try {
			int insertAt = m_dg.getShapeCount();
			GroupShapeImpl gs = new GroupShapeImpl(m_dg);
			// Walks the drawing's top-level shapes in order, moving each member of this range into
			// the new group; the i-- after delete makes the next pass read index i again, where
			// the following shape now sits.
			for (int i = 0; i < m_dg.getShapeCount(); i++) {
				ShapeImpl shape = m_dg.getShapeImpl(i);
				if (shape != null
					&& contains(shape)) {
					// insertAt ends as the index of the last member found; for shapes S0, S1, S2,
					// S3 with S1 and S3 in the range, S1 gives 1, S3 (now at 2) gives 2, and the
					// group is added at 2 after S0, S2. If no member is found, insertAt stays at
					// the old shape count, so the group is appended.
					insertAt = i;
					m_dg.getPatriarchGroupShape().m_shapes.delete(i--, 1);
					gs.addShape(shape, helper);
				}
			}
			m_dg.addShape(gs, insertAt);
			return gs;
		}
		finally {
			m_dg.invalidateObjLayout();
		}
	}

	public ShapeImpl regroupShapes(GroupHelper helper) throws AccessDeniedException, F1Exception {
		//
		//	Find the "first" shape to regroup and then call the regroupShapes method of this shape passing on the group helper.
		//
		ShapeImpl firstShape = null;
		// Scans from the last slot backwards; for regroup IDs met in order 0, 5, 3, the first
		// shape (0) is taken, 5 replaces it because the candidate's ID is not positive, and 3
		// replaces 5 because it is lower, so the shape with ID 3 is used.
		for (int i = m_shapes.length; i-- > 0; ) {
			ShapeImpl shape = m_shapes[i];
			if (shape != null) {
				if (firstShape == null)
					firstShape = shape;
				else {
					//
					//	If this is a shape we can regroup and it was grouped before the current "first" shape, then make this "first" shape.
					//
					int regroupID = shape.getRegroupID();
					// A shape replaces the candidate only if its ID is positive and either the
					// candidate's ID is not positive or is higher than this ID.
					if (regroupID > 0 && (firstShape.getRegroupID() <= 0 || regroupID < firstShape.getRegroupID()))
						firstShape = shape;
				}
			}
		}
		assert firstShape != null;
		return firstShape.regroupShapes(helper);
	}

	public void ungroupShapes(GroupHelper helper) throws AccessDeniedException, F1Exception {
		// Each non-null shape, last slot first, ungroups itself with the same helper.
		for (int i = m_shapes.length; i-- > 0;) {
			ShapeImpl shape = m_shapes[i];
			if (shape != null)
				shape.ungroupShapes(helper);
		}
	}

	/**
	 * The base class is constructed with ShapeImpl.class as the element type, and this override
	 * keeps m_shapes pointing at the array the base now holds, so direct indexing sees current
	 * contents.
	 */
	protected void setObjects(Object[] newObjs) {
        super.setObjects(newObjs);
        m_shapes = (ShapeImpl[])newObjs;
	}

    /**
     * Public face of the range: each method takes the drawing lock and releases it in finally.
     * getShape, called from inside some loops, takes the lock again for each call.
     */
    public class API implements ShapeRange
    {
        public void bringForward() throws AccessDeniedException, F1Exception {
            getLock();
            try {
            	// Goes from the first index up; sendBackward and sendToBack go the opposite way.
            	for (int i = 0; i < getSize(); i++)	 {
            		getShape(i).bringForward();
            	}
            }
            finally {
                releaseLock();
            }
        }

        public void bringToFront() throws AccessDeniedException, F1Exception {
            getLock();
            try {
                for (int i = 0; i < getSize(); i++) {		// LEAVE LOWER ZORDERS FIRST.
                	getShape(i).bringToFront();
                }
            }
            finally {
                releaseLock();
            }
        }

        /**
         * True as soon as one shape can change type; an InvalidIndexException cannot come from
         * indices kept inside getSize, but if one does, it is logged through the assert and
         * reported as false.
         */
        public boolean canChangeType() {
            getLock();
            try {
                for (int i = 0; i < getSize(); i++)
					if (getShape(i).canChangeType())
						return true;
				return false;
            }
			catch (InvalidIndexException ignore) {
				assert Debug.logExceptionAndAssert(ignore);
                return false;
			}
            finally {
                releaseLock();
            }
        }

        public boolean canFlip() {
            getLock();
            try {
                for (int i = 0; i < getSize(); i++)
					if (getShape(i).canFlip())
						return true;
				return false;
            }
			catch (InvalidIndexException ignore) {
				assert Debug.logExceptionAndAssert(ignore);
                return false;
			}
            finally {
                releaseLock();
            }
        }

        /**
         * Asks the drawing as a whole; the shapes in this range play no part in the answer.
         */
        public boolean canRegroup() {
            getLock();
            try {
                return m_dg.hasRegroupItems();
            }
            finally {
                releaseLock();
            }
        }

        public boolean canUngroup() {
            getLock();
            try {
                for (int i = 0; i < getSize(); i++)
					if (getShape(i).canUngroup())
						return true;
				return false;
            }
			catch (InvalidIndexException ignore) {
				assert Debug.logExceptionAndAssert(ignore);
                return false;
			}
            finally {
                releaseLock();
            }
        }

        public void delete() throws AccessDeniedException, UnsupportedFeatureException, F1Exception {
            getLock();
            try {

            	// All shapes are checked before any is deleted, so a grouped member makes the
            	// whole call throw with nothing removed.
            	for (int i = 0; i < getSize(); i++)
					if (!m_shapes[i].isTopLevel())
						throw new UnsupportedFeatureException(UnsupportedFeatureException.eNotSupportedByGroupedShape);

            	for (int i = 0; i < getSize(); i++)
					m_shapes[i].delete();
            }
            finally {
                releaseLock();
            }
        }

        public void flipHorizontal() throws AccessDeniedException, UnsupportedFeatureException {
            getLock();
            try {
                for (int i = 0; i < getSize(); i++) {
					m_shapes[i].flipHorizontal();
                }
            }
            finally {
                releaseLock();
            }
        }

        public void flipVertical() throws AccessDeniedException, UnsupportedFeatureException {
            getLock();
            try {
                for (int i = 0; i < getSize(); i++) {
					m_shapes[i].flipVertical();
                }
            }
            finally {
                releaseLock();
            }
        }

        public EAutoShape getAutoShapeType() throws F1Exception {
            getLock();
            try {
				// Reports on the last shape only, which is the focus when the range came from a
				// Selection.
				return getLastShape().getAPI().getAutoShapeType();
            }
            finally {
                releaseLock();
            }
        }

        public Format getFormat() {
            getLock();
            try {
                // The client creates a fresh format object, which is filled from this range; an
                // F1Exception is logged through the assert and null is returned.
                FormatImpl oFmt = m_dg.getClient().createShapeFormat(m_dg.m_dgg);
                oFmt.put(ShapeRangeImpl.this);
                return oFmt;
            }
            catch (F1Exception e) {
				assert Debug.logExceptionAndAssert(e);
                return null;
            }
            finally {
                releaseLock();
            }
        }

        public int getID() throws UnsupportedFeatureException
        {
            getLock();
            try {
                // Only a range of exactly one shape has an ID; zero or several shapes throw.
                if ( getSize() != 1 )
                {
                    throw new UnsupportedFeatureException(UnsupportedFeatureException.eNotSupportedByShapeRange);
                }

                return m_shapes[0].getID();
            }
            finally
            {
                releaseLock();
            }
        }

        public void getLock()
        {
            m_dg.getLock();
        }

        public String getName() throws UnsupportedFeatureException, F1Exception {
            getLock();
            try {
                if (ShapeRangeImpl.this.getSize() != 1)
                    throw new UnsupportedFeatureException(UnsupportedFeatureException.eNotSupportedByShapeRange);
                return m_shapes[0].getAPI().getName();
            }
            finally {
                releaseLock();
            }
        }

        public Shape getShape(int index) throws InvalidIndexException {
            getLock();
            try
            {
                // Rejects negative indices and indices at or past getSize before reading m_shapes.
                if (index < 0 || index >= getSize())
                    throw new InvalidIndexException();
                return m_shapes[index].getAPI();
            }
            finally
            {
                releaseLock();
            }        	
        }

        public ShapeAnchor getShapeAnchor() {
            getLock();
            try {
				// The union anchor of all shapes in the range is handed to the client to be
				// converted.
				ClientAnchor caShape = getClientAnchor();
				return m_dg.getClient().getShapeAnchor(caShape);
            }
            finally {
                releaseLock();
            }
        }

        public int getShapeCount() {
            getLock();
            try {
                return ShapeRangeImpl.this.getSize();
            }
            finally {
                releaseLock();
            }
        }

        public String getText() throws UnsupportedFeatureException, F1Exception {
            getLock();
            try {
                if (ShapeRangeImpl.this.getSize() != 1)
                    throw new UnsupportedFeatureException(UnsupportedFeatureException.eNotSupportedByShapeRange);
                return m_shapes[0].getAPI().getText();
            }
            finally {
                releaseLock();
            }
        }

        public EShape getType() throws F1Exception {
            getLock();
            try {
                return getLastShape().getAPI().getType();
            }
            finally {
                releaseLock();
            }
        }

        public int getZOrderPosition() throws F1Exception {
            getLock();
            try {
                return getLastShape().getZOrderPosition();
            }
            finally {
                releaseLock();
            }
        }

		/**
		 * Macros are refused for ranges: the two accessors below always throw.
		 */
		public boolean canHaveMacro() {
			return false;
		}

		public String getMacro() throws UnsupportedFeatureException, F1Exception {
			throw new UnsupportedFeatureException(UnsupportedFeatureException.eNotSupportedByShapeRange);
		}

		public void setMacro(String val) throws UnsupportedFeatureException, F1Exception {
			throw new UnsupportedFeatureException(UnsupportedFeatureException.eNotSupportedByShapeRange);
		}

        public boolean hasText() throws UnsupportedFeatureException, F1Exception {
            getLock();
            try {
                if (ShapeRangeImpl.this.getSize() != 1)
                    throw new UnsupportedFeatureException(UnsupportedFeatureException.eNotSupportedByShapeRange);
                return m_shapes[0].getAPI().hasText();
            }
            finally {
                releaseLock();
            }
        }

        public boolean isAllowChanges() {
            getLock();
            try {
				// Each shape is checked in turn; any Throwable from a check turns into false, and
				// an empty range yields true.
				for (int i = 0; i < getSize(); i++)
	                m_dg.getClient().checkAllowChanges(m_shapes[i]);
				return true;
            }
			catch (Throwable ignore) {
				// don't care
                return false;
			}
            finally {
                releaseLock();
            }
        }

        public boolean isAllowSelection() {
            getLock();
            try {
                for (int i = 0; i < getSize(); i++)
	                m_dg.getClient().checkAllowSelection(m_shapes[i], (short) 0);
				return true;
            }
			catch (Throwable ignore) {
				// don't care
                return false;
			}
            finally {
                releaseLock();
            }
        }

        public boolean isAllowText() throws UnsupportedFeatureException, F1Exception {
            getLock();
            try {
                if (ShapeRangeImpl.this.getSize() != 1)
                    throw new UnsupportedFeatureException(UnsupportedFeatureException.eNotSupportedByShapeRange);
                return m_shapes[0].getAPI().isAllowText();
            }
            finally {
                releaseLock();
            }
        }

        public boolean isHorizontalFlip() {
            getLock();
            try {
				// Reflects only the last shape's flip state, as does isVerticalFlip.
				return getLastShape().isHorizontalFlip();
            }
            finally {
                releaseLock();
            }
        }

        public boolean isVerticalFlip() {
            getLock();
            try {
				return getLastShape().isVerticalFlip();
            }
            finally {
                releaseLock();
            }
        }

        public void releaseLock()
        {
            m_dg.releaseLock();
        }

        public void sendBackward() throws AccessDeniedException, F1Exception {
            getLock();
            try
            {
                // sends items from highest ZOrder to lowest.
                int i = getSize();
                // Starts at the highest index and works down to 0.
                while( i-- >0 )
                    getShape(i).sendBackward();
            }
            finally
            {
                releaseLock();
            }
        }

        public void sendToBack() throws AccessDeniedException, F1Exception {
            getLock();
            try
            {
                // sends items from highest ZOrder to lowest.
                int i = getSize();
                while( i-- >0 )
                    getShape(i).sendToBack();
            }
            finally
            {
                releaseLock();
            }
        }

        public void setAutoShapeType(EAutoShape eType) {
            getLock();
            try {
                for (int i = 0; i < getSize(); i++) {
					m_shapes[i].getAPI().setAutoShapeType(eType);
                }
            }
            finally {
                releaseLock();
            }
        }

        public void setFormat(Format oFmt) {
            getLock();
            try {
                ((FormatImpl)oFmt).get(ShapeRangeImpl.this);
                m_dg.setModified();
            }
            finally {
                releaseLock();
            }
        }

        public void setName(String name) throws UnsupportedFeatureException, F1Exception {
            getLock();
            try {
                if (getSize() == 1)
                    m_shapes[0].getAPI().setName(name);
                else
                    throw new UnsupportedFeatureException(UnsupportedFeatureException.eNotSupportedByShapeRange);
            }
            finally {
                releaseLock();
            }
        }

        public void setRotation(double rotation) throws AccessDeniedException {	 
            getLock();
            try {
				// Every shape gets the same absolute rotation value.
				for (int i = 0; i < getSize(); i++) {
					m_shapes[i].setRotation(rotation);
				}
            }
            finally {
                releaseLock();
            }
        }

        public void setShapeAnchor(ShapeAnchor shapeAnchor) throws AccessDeniedException, com.f1j.util.SelectionException, UnsupportedFeatureException {
            getLock();
            try {
            	// More than one shape throws, an empty range is left untouched, and a single shape
            	// gets an anchor the client derives from its current anchor and the requested one.
            	if( getSize() > 1 )
					throw new UnsupportedFeatureException(UnsupportedFeatureException.eNotSupportedByShapeRange);

				if( getSize() == 1 ) {
					ClientAnchor ca = m_dg.getClient().getClientAnchor(
                        m_shapes[0].getClientAnchorReadOnly(), shapeAnchor);

					m_shapes[0].setClientAnchorDirect(ca);
				}
            }
            finally {
                releaseLock();
            }
        }

        public void setText(String text) throws UnsupportedFeatureException, F1Exception {
            getLock();
            try {
                if( getSize() == 1 ) {
                    m_shapes[0].getAPI().setText(text);
                }
                else {
                    throw new UnsupportedFeatureException(UnsupportedFeatureException.eNotSupportedByShapeRange);
                }
            }
            finally {
                releaseLock();
            }
        }

        public short setZOrder(EZOrder eZOrder) throws AccessDeniedException, F1Exception {
            getLock();
            try {
                // Only the last shape's z-order is set, and its return value is passed back.
                return getLastShape().getAPI().setZOrder(eZOrder);
            }
            finally {
                releaseLock();
            }
        }

        public Graphic getGraphic() {
            return null;
        }
        
        /**
         * Is the specified type part of the selected shape range ?
         * 
         * @param type the type we're looking for
         * @return <code>true</code> if the specified type is part of the selection
         */
        public boolean isTypeInRange(EShape type) {
        	// Returns true on the first shape whose type matches, scanning from the end; a lookup
        	// failure is logged through the assert and reported as false.
        	try {
		        int i = getSize();
		        
		        while (i-- > 0) {
		        	if (getShape(i).getType() == type) {
		        		return true;
		        	}
		        }
		        
		        return false;
        	}
        	catch (F1Exception ignore) {
				assert Debug.logExceptionAndAssert(ignore);
        		return false;
        	}
        }
        
        /**
         * Are all the shapes in the selected shape range of the specified type ?
         * 
         * @param type the shape type we're looking for
         * 
         * @return <code>true</code> if all the selected shapes are of the same type, 
         * <code>false</code> if they are different or empty.
         */
        public boolean isRangeAllType(EShape type) {
        	try {
		        int i = getSize();
		        
		        while (i-- > 0) {
		        	if (getShape(i).getType() != type) {
		        		return false;
		        	}
		        }
		        
		        // The mismatch loop alone would report true for an empty range; this check makes
		        // an empty range false.
		        return getSize() > 0;
        	}
        	catch (F1Exception e) {
        		return false;
        	}        	
        }
        
        /**
         * Are all the shapes in the selected shape range of the specified AutoShapeType ?
         * 
         * @param type the AutoShape type of the shapes we're looking for
         * 
         * @return <code>true</code> if all the selected shapes are of the same type, 
         * <code>false</code> if they are different or empty.
         */
        public boolean isRangeAllAutoShapeType(EAutoShape type) {
        	try {
		        int i = getSize();
		        
		        while (i-- > 0) {
		        	if (getShape(i).getAutoShapeType() != type) {
		        		return false;
		        	}
		        }
		        
		        return getSize() > 0;
        	}
        	catch (F1Exception e) {
        		return false;
        	}        	
        }

        public String getDescription() {
            getLock();
            try {
            	// Starts from a default resource index, replaced when every shape is a picture or
            	// every shape is an auto shape, with text-box auto shapes choosing a third index;
            	// an empty range keeps the default because both checks fail.
            	int stringIndex = 1073741841;
                if (isRangeAllType(ShapeTypes.ePicture)) {
                	stringIndex = 1073741842;
                }
                else if (isRangeAllType(ShapeTypes.eAutoShape)) {
	                if (isRangeAllAutoShapeType(AutoShapeTypes.eShapeTextBox)) {
	                	stringIndex = 1073741844;
	                }
	                else {
	                	stringIndex = 1073741843;
	                }
                }
                
                return 
                	Resources.getResources(m_dg.m_dgg.getGroup()).
                	getString(stringIndex);
            }
            catch (Throwable e) {
                // Any failure while choosing or loading the string gives null.
                return null;
            }
            finally {
                releaseLock();
            }
        }
        public ShapeRangeImpl getShapeRangeImpl() {
            return ShapeRangeImpl.this;
        }
        
        private ShapeImpl getLastShape() {
        	// Reads the slot just below getSize, which init fills with the focus shape.
        	assert getSize() > 0;
        	return m_shapes[getSize() - 1];
        }
    }
}
