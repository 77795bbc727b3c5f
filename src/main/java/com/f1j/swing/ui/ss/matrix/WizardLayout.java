package com.f1j.swing.ui.ss.matrix;

import com.obvivio.util.Debug;
import com.f1j.data.wizard.Manager;
import com.f1j.swing.tools.ScrollList;

import java.awt.FontMetrics;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;

/**
 * The layout page of the report wizard.
 *
 */
public class WizardLayout extends WizardPage
{
    private JLabel m_lblImage;
    private ScrollList<String> m_lstItems;
    private String[] m_strItems;
    private ImageIcon[] m_icnItems;

    /**
     * Creates a new <code>WizardLayout</code>.
     */
    WizardLayout(ListingWizard wizard)
    {
        super(wizard, 1073741868);
        // Names and icons are parallel arrays: icon i belongs to name i.
        init(Manager.getLayoutNames(getGroup()), Manager.getLayoutIcons(getGroup()));
        setSameSize(true);
    }

    /**
     * Initializes the layout page of the wizard.
     *
     * @param strItems  layout names
     * @param icnItems  layout icons
     */
    protected void init(String[] strItems, ImageIcon[] icnItems)
    {
        m_strItems = strItems;
        m_icnItems = icnItems;
    }

    /**
     * Initializes the visual components of the layout page.
     *
     * @param nListID  the resource ID for the component that displays the list of item names
     * @param nImageID the resource ID for the component that displays the first item image
     */
    protected void initLayout(int nListID, int nImageID)
    {
        m_lstItems = getScrollList(String.class, nListID);
        m_lstItems.getList().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_lstItems.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        m_lblImage = (JLabel) getCtrl(nImageID);
        m_lblImage.setHorizontalAlignment(JLabel.LEFT);
        m_lblImage.setVerticalAlignment(JLabel.TOP);
        // Kept as the fallback for valueChanged when the selection clears. This requires at least
        // one item; an empty array fails here.
        m_strFirstOne = m_strItems[0];
        FontMetrics fm = m_lstItems.getFontMetrics(m_lstItems.getFont());
        int largestStringWidth = 0;
        for (int i = 0; i < m_strItems.length; i++)
        {
            m_lstItems.addItem(m_strItems[i]);
            int currentStringWidth = fm.stringWidth(m_strItems[i]);
            largestStringWidth = Math.max(largestStringWidth, currentStringWidth);
        }
        m_lstItems.setSelectedItem(m_strItems[0]);
        m_lblImage.setIcon(m_icnItems[0]);
        // A list whose longest name is under 150 pixels gets a fixed width of 150. -1 lets the
        // content set the width. For example, longest 90 px gives 150, and 200 px gives content
        // width.
        m_lstItems.getList().setFixedCellWidth(largestStringWidth < 150 ? 150 : -1);
        // Shows at most 10 rows: 4 names show 4 rows, 25 names show 10.
        m_lstItems.getList().setVisibleRowCount(Math.min(10, m_strItems.length));
    }

    private String m_strFirstOne = null;

    public void valueChanged(ListSelectionEvent event)
    {
        String strItem = null;
        // Events may come from the scroll list or its inner JList. All other sources go to the
        // base page.
        if ((event.getSource() == m_lstItems) || (event.getSource() == m_lstItems.getList()))
        {
            strItem = m_lstItems.getSelectedItem();
            if (strItem == null)
            {
                strItem = m_strFirstOne;
            }
            try
            {
                if (strItem != null)
                {
                    for (int i = 0; i < m_strItems.length; i++)
                    {
                        // The first matching name picks the icon, so duplicate names always show
                        // the earlier icon.
                        if (strItem.equals(m_strItems[i]))
                        {
                            m_lblImage.setIcon(m_icnItems[i]);
                            break;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                assert Debug.logException(e);
            }
        }
        else
        {
            super.valueChanged(event);
        }
    }

    /**
     * Returns the selected item from the list of item names.
     *
     * @return the selected item
     */
    protected String getSelectedItem()
    {
        return m_lstItems.getSelectedItem();
    }

    protected void initLayout()
    {
        super.initLayout();
        initLayout(1073872920, 1073872918);
    }

    protected boolean advance() throws Throwable
    {
        // Stores the selected layout name and always allows advancing.
        getMatrixRangeListingDef().setLayout(getSelectedItem());
        return true;
    }

}
