/*
 * Modal tabbed dialog that edits a clone of a fill format, so the caller's format is unchanged
 * until the tabs are applied. The constructor clones the format passed in, adds the pattern tab
 * when its page bit is set, and starts with OK disabled. afterSetTabs then copies the clone back
 * into the original. A SampleFrame control, created through createCustomControl, paints a square
 * preview of the clone, and updateSample repaints it.
 */
package com.f1j.swing.ui.drawing;

import com.f1j.drawing.FillFormat;
import com.f1j.drawing.FillFormatImpl;
import com.f1j.drawing.PropertyContainer;
import com.f1j.impl.drawing.paint.Brush;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.mvc.UndoableEdit;
import com.f1j.stdgui.ui.drawing.Resources;
import com.f1j.swing.common.Adapter;
import com.f1j.swing.common.DC;
import com.f1j.swing.engine.drawing.DrawingClient;
import com.f1j.swing.tools.JPanel;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBase;
import com.f1j.util.RscDialog;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Fill effects dialog.
 */
public class FillEffectsDlg extends TabDialog
{
    /**
     * Bit mask of tabs. kAllPages sets every low bit, so it includes kPatternsPage (bit 0), the
     * only page addPages checks.
     */
    public static final int kAllPages = 0xffff;
    public static final int kPatternsPage = 1 << 0;

    /**
     * Constructs a new fill effects dialog.
     *
     * @param drawingClient The drawing client.
     * @param format The format to edit.
     */
    public FillEffectsDlg(DrawingClient drawingClient, FormatBase format)
    {
        this(drawingClient, kAllPages, format);
    }

    /**
     * Constructs a new fill effects dialog.
     *
     * @param drawingClient The drawing client.
     * @param grfPages The tabs to include.
     * @param format The format to edit.
     */
    public FillEffectsDlg(DrawingClient drawingClient, int grfPages, FormatBase format)
    {
        super(drawingClient, true, 1073872961, 1073741837,  
		      1073741837);
        // The cast requires a FillFormat; any other FormatBase throws ClassCastException here.
        m_originalFormat = (FillFormat)format;
        // The tabs edit this copy; the original stays untouched until afterSetTabs.
        m_format = m_originalFormat.clone(m_dg.getDrawingModelImpl().m_dgg.getNullCopyInfo());
        addPages(grfPages);
        getOkButton().setEnabled(false);
    }

    protected void addPages(int grfPages)
    {
        if ((grfPages & kPatternsPage) != 0)
            addTab(new TabPattern(this));
    }

    protected void afterSetTabs()
    {
        m_originalFormat.copy(m_format, m_dg.getDrawingModelImpl().m_dgg.getNullCopyInfo());
    }

    protected int getDefaultIndex()
    {
        return s_nDefaultIndex;
    }

    protected void setDefaultIndex(int nDefaultIndex)
    {
        s_nDefaultIndex = nDefaultIndex;
    }

    /**
     * Static, so the remembered tab index is shared by every FillEffectsDlg and is kept between
     * openings.
     */
    static int s_nDefaultIndex = 0;

    protected UndoableEdit createUndoableEdit() throws F1Exception
    {
        Resources rDlg = Resources.lockAndGetResources(m_client.getAdapter().getGroup());
        return com.f1j.drawing.UndoableEdit.getPropertiesEdit(m_dg.getDrawingModelImpl().getView(),
                        rDlg.getString(1073741855));
    }

    public JComponent createCustomControl(RscDialog rDlg)
    {
        switch (rDlg.m_nID)
        {
            case 1073872964:
                // Kept in m_sample so updateSample can repaint it; updateSample depends on this
                // control having been created first.
                m_sample = new SampleFrame();
                return m_sample;

            default:
                return super.createCustomControl(rDlg);
        }
    }

    public void updateSample()
    {
        m_sample.repaint();
    }

    public class SampleFrame extends JPanel
    {
        private Brush m_drawingBrush = new Brush();
        private PropertyContainer m_props = new PropertyContainer();

        public SampleFrame()
        {
            setMinSize(75, 75);
        }

        private void setMinSize(int w, int h)
        {
            Dimension d = new Dimension(w, h);
            setPreferredSize(d);
            setMinimumSize(d);
        }

        public void paint(Graphics g)
        {

            super.paint(g);

            Adapter ad = FillEffectsDlg.this.getAdapter();
            ad.getLock();
            try
            {
                DC dc = ad.getDC(this, g, FillEffectsDlg.this.getAdapter(), false);

                Dimension dim = getSize();
                // Side of the square preview, taken as the shorter dimension: a 120x75 frame gives
                // a 75x75 square at the origin.
                int r = dim.width < dim.height ? dim.width : dim.height;

                // An invisible fill paints nothing inside, a solid fill uses the control color for
                // both colors, and other fills go through a Brush built from the format's
                // properties.
                if (!FillEffectsDlg.this.m_format.isVisible())
                    dc.setNullFill();
                else if (FillEffectsDlg.this.m_format.isSolid())
                    dc.setFill(1, UIColor.control, UIColor.control);
                else
                {
                    FillFormatImpl ffi = FillFormatImpl.fromAPI(FillEffectsDlg.this.m_format);

                    ffi.getProperties(m_props, true);

                    // These two properties are forced to 1 on the reused m_props after
                    // getProperties fills it, before the colors are updated and the brush is
                    // built.
                    m_props.putDouble((short) 386, 1);
                    m_props.putDouble((short) 388, 1);
                    FillEffectsDlg.this.m_format.updateMSOColors(m_props);
                    m_drawingBrush.set(ffi.getDrawingGroup(), m_props);
                    dc.setFill(m_drawingBrush);
                }

                // Paint
                dc.rectangle(0, 0, r, r);
                ad.release(dc);
            }
            finally
            {
                ad.releaseLock();
            }
        }
    }

    /** The editable format. */
    public FillFormat m_format;
    public FillFormat m_originalFormat;
    /** The sample frame. */
    private
    SampleFrame
        m_sample;
}
