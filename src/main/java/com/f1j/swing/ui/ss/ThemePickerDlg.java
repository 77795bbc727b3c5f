/*
 * A dialog for choosing the workbook theme, with a framed sample that draws preview text in the
 * chosen theme's minor font. createCustomControl builds the picker and the sample, and initLayout
 * then sizes the sample, loads the text and current theme, and listens to the picker. Because
 * initLayout uses fields assigned only in createCustomControl, those controls must exist before it
 * configures them. Each picker action repaints the dialog, and painting holds the adapter lock.
 * set stores the chosen theme in the style sheet and refreshes the view.
 */
package com.f1j.swing.ui.ss;

import com.f1j.impl.drawing.font.SchemeFontValue;
import com.f1j.impl.drawing.theme.ThemeImpl;
import com.f1j.impl.paint.Font;
import com.f1j.impl.paint.Rectangle;
import com.f1j.stdgui.ui.ss.Resources;
import com.f1j.swing.common.DC;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.TitleFrame;
import com.f1j.util.CharBuffer;
import com.f1j.util.Debug;
import com.f1j.util.RscDialog;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class ThemePickerDlg extends Dialog {
    
    public ThemePickerDlg(JBook jBook) {
        super(jBook, true, 1073741861);
    }

    @Override
    public void set() throws Throwable {
        getJBook().getBook().getStyleSheet().setTheme(m_themePicker.getTheme());
        // The view is refreshed after the theme changes so the sheet redraws with it.
        getJBook().getView().updateGUI();
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        m_sample.setSampleDimensions(120, 80);
        m_sampleText = new CharBuffer(Resources.lockAndGetResources(getGroup()).getString(1073741863));
            m_themePicker.setTheme(getJBook().getBook().getStyleSheet().getTheme());
        // Picker actions reach actionPerformed, whose repaint keeps the sample in step with the
        // selection.
        m_themePicker.addActionListener(this);
    }

    @Override
    public JComponent createCustomControl(RscDialog rscDialog) {
        if (rscDialog.m_nID == 1073872938) {
            m_themePicker = new ThemePicker(getGroup(), getJBook().getBook());
            JScrollPane pane = new JScrollPane(m_themePicker, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            // Adds 15 to the picker's preferred width because the vertical scrollbar is always
            // shown; the height is fixed at 300.
            pane.setPreferredSize(new Dimension(m_themePicker.getPreferredSize().width + 15, 300));
            return pane;
        } else if (rscDialog.m_nID == 1073872940) {
            m_sample = new Sample();
            return m_sample;
        } else
            return super.createCustomControl(rscDialog);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        this.repaint();
    }

    /**
     * Fills the given font with size argument 300 and the minor scheme font name of the theme
     * currently selected in the picker.
     */
    private void getF1JFont(com.f1j.impl.paint.Font font) {
        font.setFont(
                300,
                ThemeImpl.fromAPI(m_themePicker.getTheme()).getFontName(
                        SchemeFontValue.MINOR_FONT,
                        this.getGroup()),
                false,
                false);
    }
    
    private class Sample extends TitleFrame {
        
        private Sample() {
            super(Resources.lockAndGetResources(ThemePickerDlg.this.getGroup()).getString(1073741862), false);
        }
        
        /**
         * Set sample dimensions in pixels.
         */
        public void setSampleDimensions(int width, int height) {
            Dimension size = new Dimension(width, height);
            this.setPreferredSize(size);
            this.setMinimumSize(size);
        }
        
        @Override
        public void paint(Graphics g) {
            super.paint(g);
            
            // The adapter lock is taken around painting and released in finally, even if painting
            // throws.
            ThemePickerDlg.this.getAdapter().getLock();
            try {
                paintSample(g);
            } finally {
                ThemePickerDlg.this.getAdapter().releaseLock();
            }
        }
        
        /**
         * Builds a font from the selected theme, draws the sample text inside an inset rectangle,
         * then releases the device context.
         */
        protected void paintSample(Graphics g) {
            try {
                Font font = new com.f1j.impl.paint.Font(ThemePickerDlg.this.getGroup());
                getF1JFont(font); 
                
                DC dc = ThemePickerDlg.this.getAdapter().getDC(m_sample, g, ThemePickerDlg.this.getAdapter(), false);
                dc.setFont(font);
                dc.setTextColor(font.getColor());       
                
                Dimension size = m_sample.getSize();
                // Insets the text 5 on each side, 15 at the top and 5 at the bottom; at the 120 by
                // 80 size from initLayout this gives 5, 15, 110, 60.
                m_sampleRect.setBounds(5, 15, size.width - 10, size.height - 20);
                
                dc.drawText(m_sampleText, m_sampleRect, 1186L);
                ThemePickerDlg.this.getAdapter().release(dc);
            } catch (Throwable ex) {
                assert Debug.printStackTrace(ex);
            }
        }       
    }
    
    private ThemePicker m_themePicker;
    /**
     * Reused on every paint rather than allocated per call.
     */
    private final Rectangle m_sampleRect = new Rectangle();
    private CharBuffer m_sampleText;
    private Sample m_sample;
}
