package com.f1j.stdgui.tools;

import com.f1j.impl.drawing.color.ColorSchemeSource;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.theme.ColorSchemeImpl;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.ColorPickerLayoutImpl;
import com.f1j.impl.paint.color.ColorPickerLayoutImpl.PaletteGroupImpl;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.impl.paint.color.RGBColor;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.mvc.Adapter;
import com.f1j.util.CharBuffer;
import com.f1j.util.Group;

/**
 * Color picker built from the palette groups of a color picker layout,
 *  with optional "no color", "automatic" and "more colors" buttons.
 */
public class ColorPickerImpl2 extends PickerImpl {

    /**
     * Labels for the "automatic" and "more colors" buttons. initLabels fills them, and paintItem
     * reads them.
     */
    private final CharBuffer m_automaticLabel = new CharBuffer();
    private final CharBuffer m_moreColorsLabel = new CharBuffer();
    private String m_customColorCaption;
    private boolean m_opaque;


    //============= MVC Model-View-Controller infrastructure for ColorPicker delegate =============
    
    /**
     * <P>
     * This class represents the MVC Model of the ColorPicker
     * </P>
     * 
     * @see View
     */
    public static class Model extends PickerImpl.Model implements ColorSchemeSource
    {
        private final ColorPickerLayoutImpl m_layout;
        private ColorImpl m_color;
        private boolean m_isDefined;
        private CharBuffer m_noColorLabel;
        /**
         * Null means nothing was set explicitly, so isShowCaptions falls back to whether the
         * picker is a popup.
         */
        private Boolean m_showCaptions = null;

        /**
         * This constructor uses the Resources file to get the label for
         *  the "no color" item.
         *  
         * @param aColor is the initial color of the model
         * @param isDefined <code>true</code> indicates the model represents
         *  a color.
         */
        public Model(Group aGroup, ColorPickerLayoutImpl layout, ColorImpl aColor, boolean isDefined)
        {
            super(aGroup);
            m_layout = layout;
            m_color = aColor;
            m_isDefined = isDefined;
            
            // load the "no color" label
            Resources res = Resources.lockAndGetResources(aGroup);
            m_noColorLabel = new CharBuffer(res.getString(1073741887));

        }

        public void setShowCaptions(boolean showCaptions)
        {
            m_showCaptions = showCaptions;  
        }
        
        public boolean isShowCaptions( boolean isPopup)
        {
            // An explicit setting wins. Otherwise captions are shown only in a popup.
            return (m_showCaptions == null ? isPopup : m_showCaptions.booleanValue());  
        }
        
        /**
         * @return the current color that exists in the model
         * @see #setColor(ColorImpl)
         */
        public ColorImpl getColor()
        {
            return m_color;
        }

        /**
         * Set the color to use for selection.
         * 
         * @param aColor is the color
         */
        public void setColor(ColorImpl aColor)
        {
            // Every color goes through the layout's getLegalColor, including null for "no color".
            // The model is marked defined even for null, so isSelected can tell "no color" apart
            // from an undefined model.
            m_color = m_layout.getLegalColor(aColor);
            m_isDefined = true;
        }

        /**
         * @return <code>true</code> indicates there is a ColorImpl defined
         *  in the model.
         * @see #setDefined(boolean)
         */
        public boolean isDefined()
        {
            return m_isDefined;
        }

        /**
         * Set whether or not the color model is defined.
         * 
         * @param isDefined is <code>true</code> if defined
         */
        public void setDefined(boolean isDefined)
        {
            m_isDefined = isDefined;
        }
        
        protected ColorPickerLayoutImpl getLayout()
        {
            return m_layout;
        }

        protected PaletteSource getPaletteSource()
        {
            return m_layout.getPaletteSource();
        }


        public ColorSchemeImpl getColorScheme()
        {
            // The layout's palette source must also be a ColorSchemeSource, or this cast throws
            // ClassCastException.
            return ((ColorSchemeSource)m_layout.getPaletteSource()).getColorScheme();
        }


        public CharBuffer getNoColorLabel()
        {
            return m_noColorLabel;
        }

        public void setNoColorLabel(CharBuffer label)
        {
            m_noColorLabel = label;
        }
    }

    /**
     * <P>
     * This class represents the MVC View of the ColorPicker
     * </P>
     * 
     * @see Model
     */
    public class View extends PickerImpl.View implements ColorSchemeSource
    {
        private final PaletteGroupImpl[] m_paletteGroups;
        private final int[] m_paletteGroupFirstItems;
        private final int[] m_paletteGroupCaptionY;
        private final ColorImpl m_automaticColor;    
        private final boolean m_allowNoColor;
        private final boolean m_allowCustomColor;
        private final int m_noColorIndex;
        private final int m_automaticIndex;  
        private final int m_customIndex;  
        private final int m_extraButtonsAbove;
        private final int m_extraButtonsBelow;
        private final int m_totalButtons;
        private final int m_buttonsAcross;
        private final int m_pickerWidth;
        private final int m_pickerHeight;
        private final Font m_captionFont;
        /**
         * Field initializers run after the super constructor returns, so this typed copy is ready
         * for the constructor body.
         */
        private final Model m_model = (Model) super.m_model;
        private final boolean m_showCaptions;

        /**
         * <p>
         * The constructor initializes a View for a ColorPicker
         * </p>
         * 
         * @param model is the ColorPicker MVC Model
         */
        public View(Model model, Adapter<? extends com.f1j.impl.drawing.paint.DC> parentAdapter)
        {
            super(model, parentAdapter);
            m_showCaptions = m_model.isShowCaptions(m_pickerAdapter.isPopup());
            ColorPickerLayoutImpl layout = m_model.getLayout();
            PaletteGroupImpl[] groups = m_paletteGroups = layout.getPaletteGroups();
            m_paletteGroupFirstItems = new int[groups.length];
            m_paletteGroupCaptionY = new int[groups.length];
            // "No color" is offered only when the layout has no default color.
            m_allowNoColor = layout.getDefaultColor() == null;
            m_allowCustomColor = layout.allowCustomColor();
            m_automaticColor = layout.getAutomaticColor();
            // Own item numbering, relative to the base picker's items: no color, automatic, every
            // group's colors in order, then "more colors". Example: no default color, an automatic
            // color, groups of 40 and 10 colors, custom allowed gives no color 0, automatic 1,
            // group first items 2 and 42, custom 52, total 53.
            int nextItem = 0;
            m_noColorIndex = m_allowNoColor ? nextItem++ : -1;
            m_automaticIndex = m_automaticColor != null ? nextItem++ : -1;
            m_extraButtonsAbove = nextItem;
            int numColorItems = 0;
            int numDividerItems = 0;
            for ( int i=0; i<groups.length; i++)
            {
                PaletteGroupImpl group = groups[i];
                m_paletteGroupFirstItems[i] = numColorItems + m_extraButtonsAbove;
                numColorItems += group.getColors().length;
                numDividerItems += group.getDividerRows().length;
            }
            int nextItemBelow = 0;
            m_customIndex = !m_allowCustomColor ? -1 : numColorItems + m_extraButtonsAbove + nextItemBelow++;
            m_extraButtonsBelow = nextItemBelow;
            m_totalButtons = numColorItems + m_extraButtonsAbove + m_extraButtonsBelow;

            
            // Also assigns m_buttonsAcross. Each group's color count must be a multiple of the
            // layout width, which layoutItems asserts. Example: 50 colors at width 10 give 5 rows
            // and a width of 16*10 = 160.
            int numRows = numColorItems / (m_buttonsAcross = layout.getLayoutWidth());  // we assert the remainder is zero
            m_pickerWidth = kColorButtonSize * m_buttonsAcross;
            
            // A divider always separates the bottom buttons. Without captions, a divider also
            // separates the top buttons and each pair of adjacent groups. This count must match
            // the y steps in layoutItems.
            if ( m_extraButtonsBelow != 0) 
                numDividerItems++;
            if ( !m_showCaptions )
            {
                if ( m_extraButtonsAbove != 0) 
                    numDividerItems++;
                numDividerItems += groups.length - 1;
            }
            
            // For the example above, with no captions and no divider rows: 16*(5+2+1) + 4*3 = 140.
            m_pickerHeight = kColorButtonSize * (numRows + m_extraButtonsAbove + m_extraButtonsBelow)
                + (m_showCaptions ? kCaptionSize * groups.length : 0)
                + kDividerSize * numDividerItems;
     
            m_captionFont = getFont();
        }

        /**
         * Rect of an item in this picker's own numbering, shifted past the base picker's items.
         */
        private Rect item( int i)
        {
            return getItemDirect(super.getItemCount() + i);
        }
        
        private static final int kColorButtonSize = 16;
        private static final int kColorButtonMargin = 2;
        private static final int kCaptionSize = kColorButtonSize + 2;
        private static final int kDividerSize = 4;

        /**
         * Returns a count of the number of palette items available in this popup.
         * 
         * @return  the count
         */
        public int getItemCount()
        {
            return super.getItemCount() + m_totalButtons;
        }

        private int m_originX;
        private int m_originY;
        
        /**
         * Kept for layoutItems and paint, which place everything relative to this origin.
         */
        public void setOrigin(int anX, int aY)
        {
            m_originX = anX;
            m_originY = aY;
            super.setOrigin( anX, aY);
        }

        /**
         *  Get the palette group for an item.
         *  
         *  @returns -1 if the item is not in a group.
         */
        private int getPaletteGroupIndex( int index)
        {
            // Takes an absolute item index, so callers must call this before subtracting
            // super.getItemCount().
            index -= super.getItemCount();
            // The extra buttons above and below belong to no group.
            if ( index < m_extraButtonsAbove || index >= m_totalButtons - m_extraButtonsBelow)
                return -1;
            // Scans from the last group back. This relies on m_paletteGroupFirstItems ascending,
            // which the constructor ensures.
            int i = m_paletteGroups.length;
            while ( i-- > 0)
            {
                if ( index >= m_paletteGroupFirstItems[i])
                    return i;
            }
            return -1;
        }
        
        /**
         * Lays out the bounding rects of the items, starting at the origin,
         * for later identification by other virtual functions.
         */
        public void layoutItems()
        {
            super.layoutItems();
            
            final int kButtonSize = kColorButtonSize;
            int x, y;
            
            // Items are placed top to bottom in the order the constructor numbered them. The item
            // counter and y must stay in step with m_pickerHeight.
            int item = 0;
            y = m_originY;
            for ( int i=0; i<m_extraButtonsAbove; i++)
            {
                // Extra buttons span the full picker width, one per row.
                item(item++).set( m_originX, y, m_originX+m_pickerWidth, y+kButtonSize);
                y += kButtonSize;
            }

            for ( int i=0; i<m_paletteGroups.length; i++)
            {
                PaletteGroupImpl group = m_paletteGroups[i];

                // set the caption y position
                if ( m_showCaptions )
                {
                    // The caption band starts 1 pixel below y, and the whole step is 1 + 16 + 1 =
                    // 18, which is kCaptionSize.
                    m_paletteGroupCaptionY[i] = y+1;
                    y += kColorButtonSize + 1;
                    y++;
                }
                else if ( i > 0 || m_extraButtonsAbove > 0)
                {
                    // make a divider
                    y += kDividerSize;
                }

                int divider = 0;
                int[] dividerRows = group.getDividerRows();
                ColorImpl[] colors = group.getColors();
                assert colors.length % m_buttonsAcross == 0; 
                int rows = colors.length / m_buttonsAcross;
                
                for ( int row=0; row<rows; row++)
                {
                    // dividerRows is consumed in order, so entries must ascend. An entry that
                    // never matches a row stops all later ones.
                    if ( divider < dividerRows.length && dividerRows[divider] == row)
                    {
                        // make a divider
                        y += kDividerSize;
                        divider++;
                    }
                    
                    for ( int col=0; col<m_buttonsAcross; col++)
                    {
                        x = m_originX + col * kButtonSize;           
                        item(item++).set( x, y, x+kButtonSize, y+kButtonSize);
                    }
                    
                    y += kButtonSize;
                }
            }

            for ( int i=0; i<m_extraButtonsBelow; i++)
            {
                // Only one divider goes before the whole bottom block.
                if ( i == 0)
                    // make a divider
                    y += kDividerSize;
                item(item++).set( m_originX, y, m_originX+m_pickerWidth, y+kButtonSize);
                y += kButtonSize;
            }
        }
        
        /**
         * This function answers how high the picker should be.
         */
        public int getPickerHeight()
        {
            // Own height stacks below whatever the base picker needs.
            return super.getPickerHeight() + m_pickerHeight;
        }


        /**
         * This function answers how wide the picker wants to be.
         */
        public int getPickerWidth()
        {
            // Never narrower than the base picker.
            return Math.max(super.getPickerWidth(), m_pickerWidth);
        }

        /**
         * Testing selected items responsible for highlighting.
         * 
         *  @param item is the 0-based object.
         *  @return <code>true</code> if the passed in
         *  <code>item</code> is selected.
         */
        public boolean isSelected(int item)
        {
            if ( item < super.getItemCount())
                return super.isSelected(item);
            
            int group = getPaletteGroupIndex( item);
            item -= super.getItemCount();
            
            // Nothing is highlighted while the model is undefined. The "more colors" button is
            // never shown as selected.
            if ( item < 0 || item >= m_totalButtons || !m_model.isDefined())
                return false;
            
            if ( group >= 0)
            {
                int color = item - m_paletteGroupFirstItems[ group];
                return m_paletteGroups[group].getColors()[color].equals(m_model.getColor());
            }
            
            if ( m_automaticColor != null && item == m_automaticIndex)
                return m_automaticColor.equals( m_model.getColor());
            
            // Selected only when a defined model holds null.
            if ( m_allowNoColor && ( item == m_noColorIndex))
                return m_model.getColor() == null;            
            
            return false;
        }


        /**
         * Setting the color of the object represented by the popup
         * 
         *  @param item is the index
         */
        public void selectItem(int item)
        {
            if ( item < super.getItemCount())
            {
                super.selectItem(item);
                return;
            }
            
            int group = getPaletteGroupIndex( item);
            item -= super.getItemCount();
            
            if ( item < 0 || item >= m_totalButtons)
                return;
            
            if ( group >= 0)
            {
                int color = item - m_paletteGroupFirstItems[ group];
                m_model.setColor(m_paletteGroups[group].getColors()[color]);
            }
            else if ( m_automaticColor != null && item == m_automaticIndex)
                m_model.setColor(m_automaticColor);
            else if ( m_allowNoColor && ( item == m_noColorIndex))
                m_model.setColor(null);
            else if ( m_allowCustomColor && ( item == m_customIndex))
            {
                ColorImpl color = m_model.getColor();
                // The dialog starts from the current color as RGBA, or 0 when there is none. A
                // negative result means cancelled: the picker ends through cancel(), leaving the
                // model unchanged and skipping finish().
                item = m_pickerAdapter.showColorDialog(m_customColorCaption, color != null ? color.getRGBA(m_model.getPaletteSource()) : 0);
                if ( item < 0)
                {
                    cancel();
                    return;
                }

                // The dialog result is taken as the RGB value of a new RGBColor.
                m_model.setColor( new RGBColor( item, false));
            }
            else
            {
                assert false : "Why didn't we handle item " + item + "?";
            }
            
            // Reached after any handled choice, which closes the picker.
            finish();
        }

        /**
         *    Paint a color swatch inside the bounds of an item.
         */
        private void paintColorItem(com.f1j.impl.drawing.paint.DC dc, ColorImpl color, Rect rBound )
        {
            dc.setFill(1, color, color);
            dc.setPen( 1, 32782);
            // The swatch is square and sized from the item height. A 16-pixel button gives a
            // 12-pixel square inset 2 on each side. On full-width buttons it sits at the left
            // edge.
            int size = rBound.getHeight() - kColorButtonMargin*2;
            dc.rectangle( rBound.left+kColorButtonMargin, rBound.top+kColorButtonMargin, size, size);
        }


        public int paintItem(com.f1j.impl.drawing.paint.DC dc, int item)
        {
            int z = super.paintItem(dc, item);

            int group = getPaletteGroupIndex( item);
            item -= super.getItemCount();
            if ( item < 0 || item >= m_totalButtons)
                return z;
            
            Rect bound = item(item);
            if ( group >= 0)
            {
                int color = item - m_paletteGroupFirstItems[ group];
                paintColorItem(dc, m_paletteGroups[group].getColors()[color], bound);
            }
            else if ( m_automaticColor != null && item == m_automaticIndex)
            {
                paintColorItem(dc, m_automaticColor, bound);
                // The label is drawn in the same bound as the swatch, passing on z from the base
                // paint.
                drawItemText(dc, bound, m_automaticLabel, z);
            }
            else if ( m_allowNoColor && ( item == m_noColorIndex))
                drawItemText(dc, bound, m_model.getNoColorLabel(), z);
            else if ( m_allowCustomColor && ( item == m_customIndex))
                drawItemText(dc, bound, m_moreColorsLabel, z);
            return z;
        }

        /**
         *  Paint the content of a dc.
         */
        public void paint(com.f1j.impl.drawing.paint.DC dc, int leftClip, int topClip, int rightClip, int bottomClip)
        {
            super.paint(dc, leftClip, topClip, rightClip, bottomClip);
            // Captions are drawn over the base paint, and only when enabled.
            if ( !m_showCaptions)
                return;
            
            for ( int i=0; i<m_paletteGroups.length; i++)
            {
                Rect caption = new Rect(
                        m_originX, m_paletteGroupCaptionY[i],
                        m_originX + m_pickerWidth, m_paletteGroupCaptionY[i] + kColorButtonSize);

                dc.setFill(UIColor.cellHighlight);
                dc.fillRect( caption.left, caption.top, caption.getWidth(), caption.getHeight());
                // The band is filled at full width, while its text is inset 8 pixels on each side.
                caption.inflate( -8, 0);

                dc.setFont(m_captionFont);
                dc.setTextColor(UIColor.windowText);
                dc.drawText( m_paletteGroups[i].getCaption(), caption, 33L);
            }
        }

        public PaletteImpl getPalette()
        {
            return m_model.getPalette();
        }

        public ColorSchemeImpl getColorScheme()
        {
            return m_model.getColorScheme();
        }
    }

    //============= ctor =============
    
    /**
     *    @see PickerImpl#PickerImpl(Adapter)
     */
    public ColorPickerImpl2(Adapter<? extends com.f1j.impl.drawing.paint.DC> parentAdapter)
    {
        this( parentAdapter, true);
    }
    
    /**
     *    @see PickerImpl#PickerImpl(Adapter)
     */
    public ColorPickerImpl2(Adapter<? extends com.f1j.impl.drawing.paint.DC> parentAdapter, boolean opaque)
    {
        super(parentAdapter);
        m_opaque = opaque;
        initLabels();
    }

    /**
     *    @see View#View(Model, Adapter)
     *    @see PickerImpl#PickerImpl(Adapter)
     */
    public ColorPickerImpl2(Adapter<? extends com.f1j.impl.drawing.paint.DC> parentDCAdapter, Model model)
    {
        this(parentDCAdapter, model, true);
    }
    
    /**
     *    @see View#View(Model, Adapter)
     *    @see PickerImpl#PickerImpl(Adapter)
     */
    public ColorPickerImpl2(Adapter<? extends com.f1j.impl.drawing.paint.DC> parentDCAdapter, Model model, boolean opaque)
    {
        super(parentDCAdapter);
        View view = new View(model, parentDCAdapter);
        // Only this constructor builds and wires its own View and Controller into the adapter.
        parentDCAdapter.init( view, new Controller(view));
        m_opaque = opaque;
        // Labels are read only when painting or selecting, so filling them after the view exists
        // is enough.
        initLabels();
    }

    private void initLabels()
    {
        // Strings come from the resources of the adapter's group.
        Resources res = Resources.lockAndGetResources( getAdapter().getGroup());
        m_automaticLabel.init( res.getString( 1073741886));
        m_customColorCaption = res.getString( 1073741889);   
        m_moreColorsLabel.init( res.getString( 1073741888));
    }
    
    /**
     *  Return true if the color picker is opaque.
     */
    protected boolean isOpaque()
    {
        return m_opaque;
    }
}
