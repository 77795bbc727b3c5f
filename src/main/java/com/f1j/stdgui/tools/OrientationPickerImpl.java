/*
 * Offers four text orientations as a popup picker: one horizontal item across the top and three
 * tall items side by side below it. The constructor wraps the caller's AlignFormat in a Model,
 * builds a View over that model and registers the view with a Controller on the parent adapter.
 * The View treats item indexes 0 to 3 as orientations and reads and writes them on the format
 * through the Model. Choosing an item writes its orientation and finishes the picker.
 */
package com.f1j.stdgui.tools;

import com.f1j.impl.drawing.paint.MFTextStyle;
import com.f1j.impl.paint.AlignFormatImpl;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.mvc.Adapter;
import com.f1j.paint.AlignFormat;
import com.f1j.util.CharBuffer;

public class OrientationPickerImpl extends PickerImpl
{
    /**
     *    @see View#View(Model, Adapter)
     *    @see PickerImpl#PickerImpl(Adapter)
     */
    public OrientationPickerImpl( Adapter parentDCAdapter, AlignFormat uatAlignFormat)
    {
        super( parentDCAdapter);

        Model model = new Model( uatAlignFormat);
        View view = new View( model, parentDCAdapter);
        parentDCAdapter.init( view, new Controller(view));
    }

    /**
     * <P>
     * This class represents the MVC Model of the OrientationPicker.
     * </P>
     * 
     * @see View
     */
    public static class Model extends PickerImpl.Model
    {
        AlignFormat m_format;    
        CharBuffer m_cbText;
        
        public Model( AlignFormat uatAlignFormart)
        {
            super( uatAlignFormart.getGroup());
        
            m_format = uatAlignFormart;
            Resources res = Resources.lockAndGetResources( super.getGroup());
            // The label is read once from the group's resources, and every item paints this same
            // text.
            m_cbText = new CharBuffer( res.getString( 1073741825));
        }

        
        public CharBuffer getTextLabel()
        {
            return m_cbText;
        }

        
        public PaletteSource getPaletteSource()
        {
            return AlignFormatImpl.fromAPI(m_format);
        }

        /**
         * Item indexes follow the order none, top-to-bottom, counterclockwise, clockwise. An
         * undefined orientation, or any other value, stays at -1, so isSelected matches no item.
         */
        public int getOrientationIndex()
        {
            int index = -1;
            if (!m_format.isUndefined(AlignFormat.eOrientation))
            {
                AlignFormat.EOrientation orientation = m_format.getOrientation();
                if (orientation == AlignFormat.eOrientationNone)
                    index = 0;
                else if (orientation == AlignFormat.eOrientationTopToBottom)
                    index = 1;
                else if (orientation == AlignFormat.eOrientationCounterClockwise)
                    index = 2;
                else if (orientation == AlignFormat.eOrientationClockwise)
                    index = 3;
            }
            return index;
        }

        public void setOrientationIndex( int index)
        {
            AlignFormat.EOrientation orientation;
            switch (index) 
            {
            case 1:
                orientation = AlignFormat.eOrientationTopToBottom;
                break;
            case 2:
                orientation = AlignFormat.eOrientationCounterClockwise;
                break;
            case 3:
                orientation = AlignFormat.eOrientationClockwise;
                break;
            // Any index other than 1, 2 or 3, including -1, sets the orientation to none.
            default:
            case 0:
                orientation = AlignFormat.eOrientationNone;
                break;
            }
            m_format.setOrientation(orientation);
        }
    }

    /**
     * <P>
     * This class represents the MVC View of the OrientationPicker.
     * </P>
     * 
     * @see Model
     */
    public class View extends PickerImpl.View
    {
        private Model m_model;
     
        public View( Model model, Adapter parentDCAdapter)
        {
            super( model, parentDCAdapter);
            m_model = (Model)super.m_model;
        }
        
        public int getItemCount()
        {
            return 4;
        }
        
        private int m_nOriginX, m_nOriginY;
        private static final int kItemHeight = 30;
        private static final int kItemWidth = 90;
        /**
         * Only these fields hold the origin, and layoutItems places every item relative to them.
         */
        public void setOrigin(int anX, int aY)
        {
            m_nOriginX = anX;
            m_nOriginY = aY;
        }
        
        public void layoutItems()
        {
            super.layoutItems();
            int count = this.getItemCount();
            for( int i=0; i<count; ++i)
            {
                Rect rect = getItemDirect( i);
                if ( i == 0)
                {
                    rect.set( m_nOriginX, m_nOriginY, m_nOriginX+kItemWidth, m_nOriginY + kItemHeight);
                }
                else
                {
                    // Items 1 to 3 swap the constants, so each is 30 wide and 90 tall. They sit in
                    // a row just below item 0. With the origin at (0,0), item 2 spans x 30..60 and
                    // y 30..120.
                    int left = m_nOriginX + (i-1) * kItemHeight;
                    int top = m_nOriginY+kItemHeight;
                    rect.set( left, top, left + kItemHeight, top + kItemWidth);
                }
            }
        }
        
        public int getPickerHeight()
        {
            // The added height is the 30-pixel top item plus the 90-pixel tall items below it, 120
            // in all, which is where layoutItems ends.
            return super.getPickerHeight() + kItemWidth + kItemHeight;
        }


        public int getPickerWidth()
        {
            // The three 30-wide tall items together fill exactly kItemWidth, so 90 covers both
            // rows.
            return Math.max(super.getPickerWidth(), kItemWidth);
        }

        public boolean isSelected(int item)
        {
            // Because an undefined orientation yields -1, nothing is highlighted until an
            // orientation is set.
            return m_model.getOrientationIndex() == item;
        }
        
        public void selectItem(int item)
        {
            m_model.setOrientationIndex(item);     
            // The orientation is written to the format before finish, so whatever finish triggers
            // sees the new value.
            this.finish();
        }
        
        private MFTextStyle m_mfText = new MFTextStyle();

        public int paintItem(com.f1j.impl.drawing.paint.DC dc, int item)
        {
            int z = super.paintItem(dc, item);
            Rect rBound = getItemDirect(item);
            
            int orientationType;
            // Each item's orientation type equals its index, and any out-of-range item is drawn
            // with type 0.
            switch (item) 
            {
            case 1:
                orientationType = 1;
                break;
            case 2:
                orientationType = 2;
                break;
            case 3:
                orientationType = 3;
                break;
            case 0:
            default:
                orientationType = 0;
                break;
            }
            
            m_mfText.setOrientationType(orientationType);
            m_mfText.setHorizontalAlignment(2);
            m_mfText.setVerticalAlignment(1);
            
            drawItemText( dc, rBound, m_model.getTextLabel(), m_mfText, z);
            return z;
        }
    }
}
