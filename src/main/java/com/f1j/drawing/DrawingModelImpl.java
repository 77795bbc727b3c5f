/*
 * Ties one client view to its drawing controller and drawing group, and carries out the user's
 * work on shapes: drawing mode, selection, new pictures, text editing, grouping and cut, copy and
 * paste. The controller and group are fixed when the model is built. The selection, the active
 * drawing and the drawing view are asked of the client view on each call, so they follow whatever
 * the view shows at that time. Most operations change the selection and then call
 * invalidateSelection on the view. The clipboard is one static list shared by every instance and
 * guarded by synchronizing on it. The inner API class wraps most operations in the drawing group's
 * lock.
 */
package com.f1j.drawing;

import com.f1j.util.AccessDeniedException;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidArgumentException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The drawing of a client view as the user works on it: the view's active drawing, its selected
 * shapes, the drawing mode of the view's drawing controller, text editing, grouping and the
 * shape clipboard.
 */
public class DrawingModelImpl
{
    /**
     * Source of the selection, active drawing, drawing view and permission checks; every one is
     * fetched again on each call rather than cached.
     */
    protected final ClientView m_clientView;
    /**
     * The drawing view's controller, cast once at construction; it keeps the drawing mode state
     * that the drawing mode methods read and change.
     */
    public final Controller m_dgController;
    /**
     * The drawing view's model, cast once at construction; the API's getLock and releaseLock go
     * through it.
     */
    public final DrawingGroupImpl m_dgg;
    private API m_API;

    /**
     * Shapes cut or copied, kept as descriptions so that a paste makes new shapes of them.
     */
    private static final List<ClipboardShape> s_clipboard = new ArrayList<ClipboardShape>();

    /**
     * The view is read once here, so a model built for one view keeps that view's controller and
     * group for its whole life.
     */
    public DrawingModelImpl(ClientView clientView)
    {
        m_clientView = clientView;
        View view = clientView.getDrawingView();
        m_dgController = (Controller) view.getController();
        m_dgg = (DrawingGroupImpl) view.getModel();
        createAPI();
    }

    /**
     * Replaces the API object; an older API object still works, because its calls reach this same
     * model.
     */
    public void createAPI()
    {
        m_API = new API();
    }

    public DrawingModel getAPI()
    {
        return m_API;
    }

    public View getView()
    {
        return m_clientView.getDrawingView();
    }

    /**
     * Can return null; getSelectedShapes, clearSelection and canEditCopy test for that, and the
     * other callers use the result directly.
     */
    private Selection getSelection()
    {
        return m_clientView.getDrawingSelection();
    }

    private DrawingImpl getActiveDrawing()
    {
        return m_clientView.getActiveDrawing();
    }

    // ****************************************************************************
    // Drawing mode
    // ****************************************************************************

    public boolean isDrawingMode()
    {
        return m_dgController.isDrawingMode();
    }

    public short getDrawingModeType()
    {
        return m_dgController.getDrawingModeType();
    }

    /**
     * The auto shape type the drawing mode draws, or -1.
     */
    public short getDrawingModeShape()
    {
        return m_dgController.getDrawingModeShape();
    }

    public void drawShape(short nAutoShapeType) throws AccessDeniedException
    {
        m_clientView.getActiveDrawingClient().checkAllowNewShapes();
        m_dgController.drawShape(nAutoShapeType);
    }

    public void cancelDrawingMode()
    {
        m_dgController.cancelDrawingMode();
    }

    // ****************************************************************************
    // Selection and new shapes
    // ****************************************************************************

    public ShapeRangeImpl getSelectedShapes()
    {
        Selection selection = getSelection();
        // With no selection the range is built over the active drawing rather than over a
        // selection.
        return selection == null ? new ShapeRangeImpl(getActiveDrawing()) : new ShapeRangeImpl(selection);
    }

    public void clearSelection()
    {
        Selection selection = getSelection();
        // The view is invalidated only when the selection's clearSelection returns true.
        if (selection != null && selection.clearSelection())
            getView().invalidateSelection();
    }

    public void setSelection(ShapeImpl shape) throws AccessDeniedException
    {
        // The permission check comes first, so a refused shape throws AccessDeniedException before
        // the selection changes.
        m_clientView.checkAllowSelection(shape, (short) 0);
        getSelection().setSelection(shape, (short) 0);
        getView().invalidateSelection();
    }

    public ShapeImpl addPicture(InputStream is, ClientAnchor anchor) throws AccessDeniedException, IOException
    {
        // Follows the steps of DrawingImpl.addOldPicture, plus a read of the image from the
        // stream. The permission check comes before anything is built. An IOException from
        // initFromOldObj propagates before addShape runs, so a failed read leaves the drawing
        // unchanged.
        DrawingImpl drawing = getActiveDrawing();
        drawing.getClient().checkAllowNewShapes();
        PictureImpl picture = new PictureImpl(drawing, anchor);
        picture.initProperties();
        picture.initFromOldObj(is);
        drawing.getClient().initNewShape(picture);
        drawing.addShape(picture);
        return picture;
    }

    // ****************************************************************************
    // Text editing
    // ****************************************************************************

    private ShapeView findShapeView(ShapeImpl shape)
    {
        // Searches the visible panes in index order and returns the first painter's match, or null
        // when no visible pane shows the shape.
        View view = getView();
        for (int i = 0; i < View.kMaxPanes; i++)
        {
            if (!view.isVisiblePane(i))
                continue;
            ShapeView sv = view.getPainter(i, View.kCheckLayout).findShapeView(shape);
            if (sv != null)
                return sv;
        }
        return null;
    }

    public boolean isEditText(ShapeImpl shape)
    {
        // The controller is asked only for shapes with a client textbox, since the test uses m_ct,
        // the shape's textbox data.
        return shape.hasClientTextbox() && m_clientView.getClientController().isEditTextbox(shape.m_ct);
    }

    public void startEditText(ShapeImpl shape) throws AccessDeniedException
    {
        // When no visible pane shows the shape, nothing happens and no error is raised;
        // endEditText behaves the same way.
        ShapeView sv = findShapeView(shape);
        if (sv != null)
            sv.startEditTextbox();
    }

    public void endEditText(ShapeImpl shape) throws AccessDeniedException
    {
        ShapeView sv = findShapeView(shape);
        if (sv != null)
            sv.endEditTextbox();
    }

    // ****************************************************************************
    // Grouping
    // ****************************************************************************

    public void groupShapes(ShapeRangeImpl range) throws F1Exception
    {
        // The range builds the group through a new GroupHelper, and the new group becomes the only
        // selected shape.
        ShapeImpl group = range.groupShapes(new GroupHelper());
        getSelection().setSelection(group, (short) 0);
        getView().invalidateSelection();
    }

    public void ungroupShapes(ShapeRangeImpl range) throws F1Exception
    {
        // The selection is cleared because the group that was selected no longer exists after
        // ungrouping.
        range.ungroupShapes(new GroupHelper());
        getSelection().clearSelection();
        getView().invalidateSelection();
    }

    public void regroupShapes(ShapeRangeImpl range) throws F1Exception
    {
        // Like groupShapes, the rebuilt group becomes the only selected shape.
        ShapeImpl group = range.regroupShapes(new GroupHelper());
        getSelection().setSelection(group, (short) 0);
        getView().invalidateSelection();
    }

    // ****************************************************************************
    // Clipboard: auto shapes and pictures at the top level can be cut, copied and pasted
    // ****************************************************************************

    private static boolean isCopyable(ShapeImpl shape)
    {
        // Only top-level shapes that are AutoShapeImpl or PictureImpl instances qualify; shapes
        // inside groups, and shapes of any other class, are skipped by copy, cut and the enabling
        // checks.
        return shape.isTopLevel() && (shape instanceof AutoShapeImpl || shape instanceof PictureImpl);
    }

    public boolean canEditCopy()
    {
        // True as soon as one selected shape is copyable; with no selection object, or none
        // copyable, false.
        Selection selection = getSelection();
        if (selection == null)
            return false;
        for (int i = 0; i < selection.getSelectionCount(); i++)
            if (isCopyable(selection.getSelection(i)))
                return true;
        return false;
    }

    public boolean canEditCut()
    {
        return canEditCopy();
    }

    public boolean canEditPaste()
    {
        // The lock is needed because the static clipboard is shared by every model; the client
        // view must also allow pasting shapes.
        synchronized (s_clipboard)
        {
            return !s_clipboard.isEmpty() && m_clientView.canEditPasteShapes();
        }
    }

    public void editCopy()
    {
        // The clipboard is cleared even when nothing copyable is selected. Example: selecting a
        // shape inside a group together with a top-level picture leaves only the picture on the
        // clipboard.
        Selection selection = getSelection();
        synchronized (s_clipboard)
        {
            s_clipboard.clear();
            for (int i = 0; i < selection.getSelectionCount(); i++)
            {
                ShapeImpl shape = selection.getSelection(i);
                if (isCopyable(shape))
                    s_clipboard.add(new ClipboardShape(shape));
            }
        }
    }

    public void editCut() throws F1Exception
    {
        // Copying happens before deleting, because each ClipboardShape reads its properties,
        // anchor and text from the live shape.
        editCopy();
        Selection selection = getSelection();
        // Walks the selection from its last index down and deletes only copyable shapes; shapes
        // that were not copied stay in the drawing.
        for (int i = selection.getSelectionCount(); i-- > 0;)
        {
            ShapeImpl shape = selection.getSelection(i);
            if (isCopyable(shape))
                shape.delete();
        }
        selection.clearSelection();
        getView().invalidateSelection();
    }

    /**
     * Makes new shapes of the clipboard's in the active drawing, where they were, and selects them.
     * Pictures are pasted only into the drawing group their image belongs to.
     */
    public void editPaste() throws F1Exception
    {
        // The permission check runs before the selection is cleared, so a refused paste leaves the
        // selection as it was.
        DrawingImpl drawing = getActiveDrawing();
        drawing.getClient().checkAllowNewShapes();
        Selection selection = getSelection();
        selection.clearSelection();
        List<ClipboardShape> shapes;
        // Takes a snapshot under the lock, so shapes are built without holding the shared
        // clipboard lock, and a copy made meanwhile in another model cannot change the list during
        // the loop.
        synchronized (s_clipboard)
        {
            shapes = new ArrayList<ClipboardShape>(s_clipboard);
        }
        for (ClipboardShape cs : shapes)
        {
            // paste returns null for a picture from another drawing group; that entry is skipped,
            // so fewer shapes than the clipboard holds may end up selected.
            ShapeImpl shape = cs.paste(drawing);
            if (shape != null)
                selection.addSelection(shape, (short) 0);
        }
        getView().invalidateSelection();
    }

    /**
     * A copied shape: its kind, properties, anchor and text.
     */
    private static final class ClipboardShape
    {
        private final boolean m_bPicture;
        /**
         * Read with getAutoShapeType for pictures as well as auto shapes; only auto shapes use it
         * when pasted.
         */
        private final short m_eShape;
        private final PropertyContainer m_props = new PropertyContainer();
        private final ClientAnchor m_anchor;
        private final String m_text;
        private final DrawingGroupImpl m_dgg;

        ClipboardShape(ShapeImpl shape)
        {
            m_bPicture = shape instanceof PictureImpl;
            m_eShape = shape.getAutoShapeType();
            m_props.copy(shape);
            // Cloned so that later moves of the source shape leave the stored position unchanged.
            m_anchor = (ClientAnchor) shape.getClientAnchorReadOnly().clone(null);
            m_text = shape.getText();
            // The drawing group of the source shape's drawing, compared against the target's group
            // when a picture is pasted.
            m_dgg = shape.m_dg.m_dgg;
        }

        ShapeImpl paste(DrawingImpl drawing)
        {
            // Cloned again on each paste, so pasting twice gives two shapes at the same place with
            // separate anchors.
            ClientAnchor anchor = (ClientAnchor) m_anchor.clone(null);
            ShapeImpl shape;
            if (m_bPicture)
            {
                // The drawing group holds the images, so copied picture properties only make sense
                // in the group they came from.
                if (drawing.m_dgg != m_dgg)
                    return null;
                shape = new PictureImpl(drawing, anchor);
            }
            else
            {
                shape = new AutoShapeImpl(drawing, anchor, m_eShape);
            }
            shape.copy(m_props);
            // The pasted picture shares the image object named by the copied properties, so it
            // takes another reference on it.
            if (m_bPicture && ((PictureImpl) shape).getImageObj() != null)
                ((PictureImpl) shape).getImageObj().addRef();
            // Text is set only when the source shape had some; getText returning null leaves the
            // new shape without text.
            if (m_text != null)
                shape.setText(m_text);
            // DrawingImpl.addShape appends it at the end of the top level, the front of the z
            // order, and invalidates every shape's layout.
            drawing.addShape(shape);
            return shape;
        }
    }

    // ****************************************************************************
    // API
    // ****************************************************************************

    /**
     * Public view of the drawing model. Each call holds the group's lock.
     */
    public class API implements DrawingModelPvt
    {
        public void getLock()
        {
            m_dgg.getLock();
        }

        public void releaseLock()
        {
            m_dgg.releaseLock();
        }

        public DrawingModelImpl getDrawingModelImpl()
        {
            return DrawingModelImpl.this;
        }

        /**
         * The shapes are those of the active drawing.
         */
        public int getShapeCount()
        {
            // Not wrapped in this lock; the active drawing's own API takes its lock for each of
            // these three calls.
            return getActiveDrawing().getAPI().getShapeCount();
        }

        public Shape getShape(int index)
        {
            return getActiveDrawing().getAPI().getShape(index);
        }

        public Shape findShape(String name) throws F1Exception
        {
            return getActiveDrawing().getAPI().findShape(name);
        }

        public ShapeRange getSelectedShapes()
        {
            getLock();
            try
            {
                return DrawingModelImpl.this.getSelectedShapes().getAPI();
            }
            finally
            {
                releaseLock();
            }
        }

        public void clearSelection()
        {
            getLock();
            try
            {
                DrawingModelImpl.this.clearSelection();
            }
            finally
            {
                releaseLock();
            }
        }

        public void setSelection(Shape shape) throws F1Exception
        {
            getLock();
            try
            {
                DrawingModelImpl.this.setSelection(ShapeImpl.fromShape(shape));
            }
            finally
            {
                releaseLock();
            }
        }

        public Shape addPicture(InputStream is, ShapeAnchor shapeAnchor) throws F1Exception, IOException
        {
            getLock();
            try
            {
                // The active drawing's client turns the public anchor into its own ClientAnchor
                // before the picture is built.
                ClientAnchor anchor = getActiveDrawing().getClient().getClientAnchor(null, shapeAnchor);
                return DrawingModelImpl.this.addPicture(is, anchor).getAPI();
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean isDrawingMode()
        {
            return DrawingModelImpl.this.isDrawingMode();
        }

        public EShape getDrawingModeType()
        {
            try
            {
                // Null outside drawing mode, and null when the controller's type code has no
                // matching EShape.
                return isDrawingMode() ? Helpers.getEShape(DrawingModelImpl.this.getDrawingModeType()) : null;
            }
            catch (InvalidArgumentException e)
            {
                return null;
            }
        }

        public EAutoShape getDrawingModeShape()
        {
            try
            {
                // Unlike getDrawingModeType this does not test the mode first; any code with no
                // matching EAutoShape gives null.
                return Helpers.getEAutoShape(DrawingModelImpl.this.getDrawingModeShape());
            }
            catch (InvalidArgumentException e)
            {
                return null;
            }
        }

        public void drawShape(EAutoShape shape) throws AccessDeniedException
        {
            getLock();
            try
            {
                // The enum's numeric code is what the controller and the permission check receive.
                DrawingModelImpl.this.drawShape(shape.getValue());
            }
            finally
            {
                releaseLock();
            }
        }

        public void cancelDrawingMode()
        {
            DrawingModelImpl.this.cancelDrawingMode();
        }

        public boolean canEditCut()
        {
            return DrawingModelImpl.this.canEditCut();
        }

        public boolean canEditCopy()
        {
            return DrawingModelImpl.this.canEditCopy();
        }

        public boolean canEditPaste()
        {
            return DrawingModelImpl.this.canEditPaste();
        }

        public void editCut() throws F1Exception
        {
            getLock();
            try
            {
                DrawingModelImpl.this.editCut();
            }
            finally
            {
                releaseLock();
            }
        }

        public void editCopy() throws F1Exception
        {
            getLock();
            try
            {
                DrawingModelImpl.this.editCopy();
            }
            finally
            {
                releaseLock();
            }
        }

        public void editPaste() throws F1Exception
        {
            getLock();
            try
            {
                DrawingModelImpl.this.editPaste();
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean isEditText(Shape shape)
        {
            return DrawingModelImpl.this.isEditText(ShapeImpl.fromShape(shape));
        }

        public void startEditText(Shape shape) throws F1Exception
        {
            getLock();
            try
            {
                DrawingModelImpl.this.startEditText(ShapeImpl.fromShape(shape));
            }
            finally
            {
                releaseLock();
            }
        }

        public void endEditText(Shape shape) throws F1Exception
        {
            getLock();
            try
            {
                DrawingModelImpl.this.endEditText(ShapeImpl.fromShape(shape));
            }
            finally
            {
                releaseLock();
            }
        }

        public void groupShapes(ShapeRange shapes) throws F1Exception
        {
            getLock();
            try
            {
                DrawingModelImpl.this.groupShapes(ShapeRangeImpl.fromShapeRange(shapes));
            }
            finally
            {
                releaseLock();
            }
        }

        public void ungroupShapes(ShapeRange shapes) throws F1Exception
        {
            getLock();
            try
            {
                DrawingModelImpl.this.ungroupShapes(ShapeRangeImpl.fromShapeRange(shapes));
            }
            finally
            {
                releaseLock();
            }
        }

        public void regroupShapes(ShapeRange shapes) throws F1Exception
        {
            getLock();
            try
            {
                DrawingModelImpl.this.regroupShapes(ShapeRangeImpl.fromShapeRange(shapes));
            }
            finally
            {
                releaseLock();
            }
        }
    }
}
