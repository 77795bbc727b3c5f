package com.f1j.swing.ui.ss;

import com.f1j.impl.paint.Font;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.color.PaletteColorPickerLayout;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.FontChooser;
import com.f1j.util.RscDialog;

import javax.swing.JComponent;

/**
 * It contains FontChooser component that lets user
 * select new default cell font.
 */
public class DefFontDlg extends Dialog
{
    /**
     * Created in createCustomControl. init and set assume it exists.
     */
    private FontChooser         m_fontChooser;

    /**
     * constructor.
     */
    public DefFontDlg(JBook jBook)
    {
        super( jBook, true, 1073741860);
    }

    /**
     * Create FontChooser component in case the sample control ID is
     * passed.
     *
     * param dialog  specifies dialog component to create.
     */
    public JComponent createCustomControl( RscDialog dialog)
    {
        // create FontChooser, then return it:
        PaletteSource paletteSource = new PaletteSource()
        {
            // The palette is looked up on every call, so the chooser follows the book's current
            // palette.
            public PaletteImpl getPalette()
            {
                return getJBook().getBook().getPalette();                
            }     
        };
        
        
         // Only the sample control ID gets a FontChooser. Every other control is built by the base
         // class.
         if( dialog.m_nID == 1073872937)
         {
             return m_fontChooser = new FontChooser(
                                            null,
                                            new PaletteColorPickerLayout( 
                                                            getGroup(), paletteSource, 
                                                            UIColor.windowText,
                                                            UIColor.windowText,
                                                            false 
                                                        ).getAPI(), 
                                                    this, 
                                                    65516
                                                );
         }
         else
         {
             return super.createCustomControl( dialog);
         }
    }

    /**
     * fills sample font display region with current font.
     */
    public void init()
    {
        Font font = new Font( m_bookModel.getBook().getGroup());

        font.setFontName( m_bookModel.getDefaultFontName());
        // The default size is cast to short as a twips height, so a size above 32767 wraps.
        font.setHeightTwips( (short)m_bookModel.getDefaultFontSize());

        m_fontChooser.setF1JFont( font);
    }

    /**
     * changes default cell font in BookModel.
     */
    public void set() throws Throwable
    {
        Font newFont = m_fontChooser.getF1JFont();
        // Written directly through the book model, not through an undoable edit like the width
        // dialogs.
        m_bookModel.setDefaultFont( newFont.getName(), newFont.getHeightTwips());
    }
}
