/*
 * Properties tab of a drawing-object dialog covering the shape name, the placement style (move and
 * size, move only, or free floating) and whether the object prints. getSingleSelectedShape returns
 * a shape only when exactly one is selected. enableComponents uses it to enable the placement
 * panel, and init and set use it to read and write the name. Placement and print flags are held in
 * a ShapePropertiesFormat and can be undefined. An undefined placement leaves the radio buttons
 * untouched, and an undefined print flag is shown as checkbox state 2.
 */
package com.f1j.swing.ui.ss;

import com.f1j.drawing.Shape;
import com.f1j.drawing.ShapeRange;
import com.f1j.ss.ShapeAnchor;
import com.f1j.ss.ShapePropertiesFormat;
import com.f1j.stdgui.ui.ss.Resources;
import com.f1j.swing.tools.CheckBox;

import javax.swing.JRadioButton;
import javax.swing.JTextField;

class TabObjProperties extends com.f1j.swing.ui.drawing.Tab
{
    private CheckBox m_chkPrintObject;
    private JRadioButton m_rdoMoveAndSize;
    private JRadioButton m_rdoMoveDontSize;
    private JRadioButton m_rdoDontMoveOrSize;
    private JTextField m_txtName;

    private ShapePropertiesFormat m_format;

    TabObjProperties(com.f1j.swing.ui.drawing.TabDialog dialog, ShapePropertiesFormat format)
    {
        super(dialog, Resources.lockAndGetResources(dialog.getGroup()), 
                1073741997, 1073741997);
        m_format = format;
    }

    /**
     * Initializes and customizes dialog layout.
     */
    @Override
    protected void initLayout()
    {
        super.initLayout();
        m_chkPrintObject = getCheckBox(1073873196);
        m_rdoMoveAndSize = getJRadioButton(1073873193);
        m_rdoMoveDontSize = getJRadioButton(1073873194);
        m_rdoDontMoveOrSize = getJRadioButton(1073873195);
        m_txtName = getJTextField(1073873057);
    }

    @Override
    protected void enableComponents()
    {
        Shape singleShape = getSingleSelectedShape();
        // With zero shapes or several shapes selected, the placement panel is disabled.
        final boolean bEnablePlacement = singleShape != null;
        enablePanel(getJPanel(1073873191), bEnablePlacement);
    }

    @Override
    public void init() throws Throwable
    {
        Shape shape = getSingleSelectedShape();
        // With no single shape, the name field is cleared, and set then ignores whatever text it
        // holds.
        m_txtName.setText(shape != null ? shape.getName() : "");

        // An undefined placement leaves the radio buttons as they were.
        if(!m_format.isUndefined(ShapePropertiesFormat.ePlacement))
        {
            ShapeAnchor.EPlacement ePlacement = m_format.getPlacementStyle();
            if(ePlacement == ShapeAnchor.eMoveAndSize)
            {
                m_rdoMoveAndSize.setSelected(true);
            }
            else if(ePlacement == ShapeAnchor.eMove)
            {
                m_rdoMoveDontSize.setSelected(true);
            }
            else if(ePlacement == ShapeAnchor.eFreeFloating)
            {
                m_rdoDontMoveOrSize.setSelected(true);
            }
        }

        // state 2 marks an undefined value
        if(m_format.isUndefined(ShapePropertiesFormat.ePrintObject))
        {
            m_chkPrintObject.setState(2);
        }
        else
        {
            m_chkPrintObject.setSelected(m_format.isPrintObject());
        }
    }

    @Override
    public void set() throws Throwable
    {
        Shape shape = getSingleSelectedShape();
        if(shape != null)
        {
            shape.setName(m_txtName.getText());
        }
        
        // If no radio button is selected, setPlacementStyle is not called and the format's
        // placement is left as it was.
        if(m_rdoMoveAndSize.isSelected())
        {
            m_format.setPlacementStyle(ShapeAnchor.eMoveAndSize);
        }
        else if(m_rdoMoveDontSize.isSelected())
        {
            m_format.setPlacementStyle(ShapeAnchor.eMove);
        }
        else if(m_rdoDontMoveOrSize.isSelected())
        {
            m_format.setPlacementStyle(ShapeAnchor.eFreeFloating);
        }
        
        // Checkbox state 2 maps back to an undefined print flag instead of a true or false value.
        if(m_chkPrintObject.getState() == 2)
        {
            m_format.setUndefined(ShapePropertiesFormat.ePrintObject);
        }
        else
        {
            m_format.setPrintObject(m_chkPrintObject.isSelected());
        }
    }

    private Shape getSingleSelectedShape()
    {
        try
        {
            ShapeRange selShapes = getTabDialog().m_dg.getSelectedShapes();
            // Example: two selected shapes give a count of 2 and return null; any exception from
            // the selection lookup also yields null.
            return selShapes.getShapeCount() == 1 ? selShapes.getShape(0) : null;
        }
        catch(Exception e)
        {
            return null;
        }
    }
}
