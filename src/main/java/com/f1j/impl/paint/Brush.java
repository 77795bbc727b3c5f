package com.f1j.impl.paint;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.util.BrushCompatibility;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.GUID;
import com.f1j.util.Mutable;

/**
 *
 * <p>Title: Brush.java</p>
 *
 * <p>Description: Exposes properties that can be set on objects that render areas</p>
 *
 */
public class Brush
    extends AbstractBrush
    implements BrushCompatibility
{
    /**
     * Creates an auto-assigned brush
     */
    public Brush()
    {
        // The result is solid, with the window color as fill and the window-text color as pattern
        // color.
        setAuto(true);
    }

    /**
     * Fields start at style 0, null colors and not auto. Because set assigns every field once
     * anything differs, the brush always ends up matching the arguments. m_objData stays null.
     */
    public Brush(int iStyle, ColorImpl clrFill, ColorImpl clrEndOrPattern, boolean bAuto)
    {
        set(iStyle, clrFill, clrEndOrPattern, bAuto);
    }

    /**
     * The default color for patterns
     */
    public static final ColorImpl defaultPatternColor = UIColor.windowText;
    /**
     * The default color for fills
     */
    public static final ColorImpl defaultFillColor = UIColor.window;
    /**
     * The fill color
     */
    private ColorImpl m_fillColor;

    /**
     * Creates a new instance of this Mutable
     * @param info Copy optimization and future control information
     * @return Blank instance of this class
     */
    @Override
    public Mutable newInstance(CopyInfo info)
    {
        // The new instance starts as an auto solid brush; copy later overwrites every field.
        return new Brush();
    }

    /**
     * Copies a source object to this one
     * @param src the source object
     * @param info Copy optimization and future control information
     */
    @Override
    public void copy(Const src, CopyInfo info)
    {
        // Throws ClassCastException when src is not an AbstractBrush. An AbstractBrush that is not
        // a Brush leaves this brush unchanged.
        copy((AbstractBrush) src); // polymorphic
    }

    /**
     *   Copy From Another
     *   @param _src the source
     */
    public void copy(Brush _src)
    {
        // References are shared, not cloned. A byte array or string in m_objData ends up as the
        // same object in both brushes.
        m_fillColor = _src.m_fillColor;
        m_patternColor = _src.m_patternColor;
        m_iStyle = _src.m_iStyle;
        m_bAuto = _src.m_bAuto;
        m_objData = _src.m_objData;
    }

    /**
     * Copies a source object to this one
     * @param src the source object
     */
    public void copy(AbstractBrush src)
    {
        // Sources that are not a Brush are ignored without any error.
        if ( src instanceof Brush )
        {
            copy((Brush) src);
        }
    }

    /**
     * The color for hatched fills
     */
    private ColorImpl m_patternColor;
    public static final short eSubclassed = -1;
    /**
     * The pattern or gradient kind
     * <br>style values, or 89(named texture), 90(pattern), or 91(texture)
     */
    private int m_iStyle;
    /**
     * Is this brush auto assigned?
     */
    private boolean m_bAuto;
    /**
     * Extra data. Can be a byte[] or a String
     */
    private Object m_objData;

    /**
     * Compares two objects as byte arrays
     * @return true if both are null/identical, or byte arrays with equal contents
     */
    private boolean equalBytes(Object obj1, Object obj2)
    {
        // Identity is tested first, so null with null, or an array with itself, matches without a
        // scan.
        if ( obj1 == obj2 ) // covers (null==null)
        {
            return true;
        }
        if ( obj1 == null || obj2 == null )
        {
            return false;
        }
        // Unless both sides are byte arrays the result is unequal, even for objects that are equal
        // by equals.
        if ( !(obj1 instanceof byte[]) || !(obj2 instanceof byte[]) )
        {
            return false;
        }
        byte[] pbata = (byte[]) obj1;
        byte[] pbatb = (byte[]) obj2;
        if ( pbata.length != pbatb.length )
        {
            return false;
        }
        // Compares element by element; for two non-null arrays the result matches Arrays.equals.
        for (int i = 0; i < pbata.length; i++)
        {
            if ( pbata[i] != pbatb[i] )
            {
                return false;
            }
        }
        return true;

    }

    /**
     * Compares two objects as strings
     * @return true if both are null/identical, or equal strings
     */
    private boolean equalString(Object obj1, Object obj2)
    {
        if ( obj1 == obj2 ) // covers (null==null)
        {
            return true;
        }
        if ( obj1 == null || obj2 == null )
        {
            return false;
        }
        if ( !(obj1 instanceof String) || !(obj2 instanceof String) )
        {
            return false;
        }
        return ((String) obj1).equals((String) obj2);
    }

    /**
     * Compares extra data objects, either as strings or as byte arrays
     * @return true if equal
     */
    private boolean equalObject(Object obj1, Object obj2)
    {
        if ( obj1 == obj2 ) // covers (null==null)
        {
            return true;
        }
        if ( obj1 == null || obj2 == null )
        {
            return false;
        }

        // A String on the left is compared as a string and anything else as bytes. Two distinct
        // but equal objects of another type therefore compare unequal.
        if ( obj1 instanceof String )
        {
            return equalString(obj1, obj2);
        }
        else
        {
            return equalBytes(obj1, obj2);
        }
    }

    /**
     * Is this brush equal to the other brush?
     * @param other
     * @return true if equal
     */
    public boolean isEqual(Brush other)
    {
        // Dispatches on the kind of other, in this order, and the first matching kind decides the
        // result. The auto flag is not compared here, unlike in compare. other must not be null.
        if ( other.isHollow() )
        {
            return isHollow();
        }
        if ( other.isSolid() )
        {
            return isSolid() && Helpers.equals(m_fillColor, other.m_fillColor);
        }
        if ( other.isPattern() )
        {
            return isPattern() && m_iStyle == other.m_iStyle && Helpers.equals(m_fillColor, other.m_fillColor)
                && Helpers.equals(m_patternColor, other.m_patternColor)
                && (!other.isPatternBytes() || equalBytes(m_objData, other.m_objData));
        }
        if ( other.isGradient() )
        {
            return isGradient() && m_iStyle == other.m_iStyle && Helpers.equals(m_fillColor, other.m_fillColor)
                && Helpers.equals(m_patternColor, other.m_patternColor);
        }
        if ( other.isStandardTexture() )
        {
            return isStandardTexture() && m_iStyle == other.m_iStyle;
        }
        if ( other.isNamedTexture() )
        {
            return isNamedTexture() && equalString(m_objData, other.m_objData);
        }
        if ( other.isPatternBytes() )
        {
            return isPatternBytes() && equalBytes(m_objData, other.m_objData);
        }
        if ( other.isTextureBytes() )
        {
            return isTextureBytes() && equalBytes(m_objData, other.m_objData);
        }
        return false;
    }

    /**
     * Compares two Brush objects for equality
     * @param other The other Brush object to compare
     * @return 0 if equal, 1 otherwise
     */
    @Override
    public int compare(Const other, CopyInfo info)
    {
        // This is only an equality test. It returns 0 when equal and 1 otherwise, never a negative
        // value, so it gives no ordering.
        if ( other == this )
        {
            return 0;
        }
        if ( !(other instanceof Brush) )
        {
            return 1;
        }
        Brush otherBrush = (Brush) other;
        // Every field counts here, including the auto flag and the extra data. An auto brush and
        // an otherwise identical explicit brush therefore differ here but can match in isEqual.
        return (Helpers.equals(m_fillColor, otherBrush.m_fillColor)
            && Helpers.equals(m_patternColor, otherBrush.m_patternColor) && m_iStyle == otherBrush.m_iStyle
            && m_bAuto == otherBrush.m_bAuto && equalObject(m_objData, otherBrush.m_objData)) ? 0 : 1;
    }

    public static int findNearestStyle(GUID guidPattern)
    {
        initGUIDs();
        for (int g = 0; g < s_guids.length; g++)
        {
            if ( s_guids[g] != null && s_guids[g].equals(guidPattern) )
            {
                return g;
            }
        }
        // With no match, style 0 (hollow) is returned. Null entries are skipped, so styles 1 and
        // 50-64 are never returned.
        return 0; // no match
    }

    /**
     * The effective fill color, which might be the default
     * @return
     */
    public ColorImpl getAbsoluteFillColor()
    {
        // A null fill color stands for the default window color.
        return m_fillColor == null ? defaultFillColor : m_fillColor;
    }

    /**
     * Get the object fill color
     * @return The color the object was filled with
     */
    @Override
    public ColorImpl getFillColor()
    {
        return m_fillColor;
    }

    /**
     * Gets the pattern style
     * @return
     */
    public int getPattern()
    {
        return m_iStyle;
    }

    /**
     * Gets the texture name, if stored
     * @return
     */
    public String getTextureName()
    {
        // Returns null unless both style and data type match, so the cast cannot fail.
        return isNamedTexture() ? (String) m_objData : null;
    }

    /**
     * Gets the pattern bytes, if stored
     * @return
     */
    public byte[] getPatternBytes()
    {
        return isPatternBytes() ? (byte[]) m_objData : null;
    }

    /**
     * Gets the texture bytes, if stored
     * @return
     */
    public byte[] getTextureBytes()
    {
        return isTextureBytes() ? (byte[]) m_objData : null;
    }

    /**
     * The current effective pattern color
     * @return
     */
    public ColorImpl getAbsolutePatternColor()
    {
        // A null pattern color stands for the default window-text color.
        return m_patternColor == null ? defaultPatternColor : m_patternColor;
    }

    /**
     * The current pattern color
     * @return
     */
    @Override
    public ColorImpl getPatternColor()
    {
        return m_patternColor;
    }

    /**
     * Builds the style GUID table, indexed by style value
     */
    public static void initGUIDs()
    {
        // The table is built lazily on first use. It is indexed by style value 0..88. Hollow,
        // solid and the gradient styles (0, 1 and 50-64) have no GUID and stay null. Styles 89 and
        // above have no entry.
        if ( s_guids == null )
        {
            s_guids = new GUID[89];
            s_guids[0] = null;
            s_guids[1] = null;
            s_guids[2] = new GUID(-1574573966, 58699, 7504, 41, 115, 112, 58, 34, 28, 77, 195);
            s_guids[3] = new GUID(-1308444949, 59951, 26473, 138, 126, 170, 104, 81, 152, 183, 89);
            s_guids[4] = new GUID(2011608209, 34322, 48407, 113, 214, 49, 14, 23, 118, 208, 38);
            s_guids[5] = new GUID(717434189, 7156, 25532, 155, 104, 231, 72, 195, 72, 159, 226);
            s_guids[6] = new GUID(-1562560886, 40964, 54529, 240, 72, 115, 212, 160, 208, 23, 163);
            s_guids[7] = new GUID(1568229422, 8126, 38239, 123, 96, 142, 64, 164, 237, 214, 85);
            s_guids[8] = new GUID(1666165301, 32239, 46510, 209, 131, 199, 37, 144, 52, 229, 1);
            s_guids[9] = new GUID(-296910625, 9255, 11513, 127, 44, 241, 210, 204, 71, 140, 140);
            s_guids[10] = new GUID(266726868, 62702, 23342, 93, 45, 32, 61, 170, 39, 165, 62);
            s_guids[11] = new GUID(241894294, 54929, 14167, 132, 123, 212, 121, 51, 229, 84, 127);
            s_guids[12] = new GUID(-1643384668, 12745, 43654, 61, 60, 42, 182, 73, 216, 156, 85);
            s_guids[13] = new GUID(1873618396, 35240, 64335, 193, 121, 173, 253, 121, 158, 64, 180);
            s_guids[14] = new GUID(1598241190, 31081, 40194, 117, 235, 19, 209, 21, 85, 255, 238);
            s_guids[15] = new GUID(-1118529412, 15895, 59552, 243, 248, 253, 204, 127, 140, 186, 230);
            s_guids[16] = new GUID(-572387619, 49119, 40415, 88, 111, 241, 231, 242, 14, 185, 152);
            s_guids[17] = new GUID(352806404, 13388, 49682, 179, 64, 49, 209, 242, 228, 129, 0);
            s_guids[18] = new GUID(-59231335, 29729, 50006, 36, 206, 1, 160, 142, 100, 236, 187);
            s_guids[19] = new GUID(1575961316, 45602, 33507, 73, 60, 57, 107, 2, 187, 223, 95);
            s_guids[20] = new GUID(311473663, 41265, 38162, 27, 235, 218, 1, 225, 164, 117, 38);
            s_guids[21] = new GUID(1550306983, 20435, 31216, 10, 157, 180, 173, 247, 69, 107, 145);
            s_guids[22] = new GUID(1182814584, 28670, 59874, 215, 226, 245, 74, 108, 47, 238, 73);
            s_guids[23] = new GUID(204394039, 36713, 48850, 197, 223, 63, 251, 79, 107, 205, 185);
            s_guids[24] = new GUID(-1447824953, 59422, 41489, 186, 145, 43, 221, 7, 184, 46, 170);
            s_guids[25] = new GUID(1250642660, 21572, 9921, 43, 62, 241, 160, 76, 128, 66, 235);
            s_guids[26] = new GUID(-529304895, 30437, 53698, 252, 151, 42, 150, 9, 34, 219, 154);
            s_guids[27] = new GUID(213184937, 59328, 7038, 49, 62, 117, 80, 212, 193, 189, 44);
            s_guids[28] = new GUID(-1597820123, 21190, 38651, 72, 77, 146, 59, 232, 227, 34, 134);
            s_guids[29] = new GUID(746660491, 23066, 40539, 249, 159, 3, 200, 68, 113, 48, 139);
            s_guids[30] = new GUID(-395792884, 51999, 63806, 200, 193, 34, 186, 102, 91, 103, 210);
            s_guids[31] = new GUID(1841335791, 32830, 61279, 155, 236, 224, 122, 54, 59, 43, 220);
            s_guids[32] = new GUID(312528153, 61406, 5084, 129, 14, 78, 240, 12, 26, 24, 183);
            s_guids[33] = new GUID(1707183715, 26201, 18472, 73, 33, 27, 62, 173, 161, 101, 64);
            s_guids[34] = new GUID(1640852348, 58432, 63055, 43, 6, 239, 56, 248, 197, 107, 148);
            s_guids[35] = new GUID(843432996, 63492, 26291, 89, 95, 44, 228, 73, 150, 33, 41);
            s_guids[36] = new GUID(-45128924, 19793, 15994, 31, 146, 14, 240, 58, 173, 207, 140);
            s_guids[37] = new GUID(-308653064, 63728, 30124, 137, 30, 237, 159, 163, 78, 92, 214);
            s_guids[38] = new GUID(264072509, 26450, 56543, 57, 5, 146, 253, 119, 74, 117, 179);
            s_guids[39] = new GUID(-1257713076, 25012, 23996, 48, 135, 151, 124, 165, 209, 231, 114);
            s_guids[40] = new GUID(160212546, 59264, 41100, 184, 157, 151, 75, 232, 94, 92, 221);
            s_guids[41] = new GUID(-1116374583, 65408, 18715, 152, 211, 152, 113, 148, 16, 204, 1);
            s_guids[42] = new GUID(-1650745, 24392, 42230, 19, 146, 197, 253, 8, 45, 238, 110);
            s_guids[43] = new GUID(1860412000, 38653, 52344, 24, 214, 188, 102, 8, 151, 97, 235);
            s_guids[44] = new GUID(-1087253015, 4074, 9888, 83, 157, 159, 207, 240, 201, 21, 219);
            s_guids[45] = new GUID(329339845, 47948, 269, 177, 177, 162, 238, 25, 69, 193, 181);
            s_guids[46] = new GUID(819810523, 50469, 12472, 234, 183, 162, 195, 111, 149, 39, 37);
            s_guids[47] = new GUID(-722205251, 43921, 24054, 6, 62, 194, 212, 209, 93, 70, 1);
            s_guids[48] = new GUID(-1848109196, 1590, 56260, 74, 198, 34, 43, 122, 99, 97, 190);
            s_guids[49] = new GUID(1488479794, 12871, 4601, 46, 78, 229, 230, 176, 191, 169, 255);
            s_guids[50] = null;
            s_guids[51] = null;
            s_guids[52] = null;
            s_guids[53] = null;
            s_guids[54] = null;
            s_guids[55] = null;
            s_guids[56] = null;
            s_guids[57] = null;
            s_guids[58] = null;
            s_guids[59] = null;
            s_guids[60] = null;
            s_guids[61] = null;
            s_guids[62] = null;
            s_guids[63] = null;
            s_guids[64] = null;
            s_guids[65] = new GUID(-1545834085, 57377, 44522, 26, 104, 61, 59, 22, 154, 244, 173);
            s_guids[66] = new GUID(1584293674, 62157, 39165, 32, 108, 65, 84, 76, 25, 39, 2);
            s_guids[67] = new GUID(-1337550403, 17798, 44845, 81, 218, 155, 98, 245, 62, 135, 34);
            s_guids[68] = new GUID(-78713192, 42767, 56754, 97, 82, 173, 65, 128, 32, 199, 71);
            s_guids[69] = new GUID(-349365159, 40978, 28245, 109, 153, 43, 200, 12, 217, 114, 147);
            s_guids[70] = new GUID(-220506563, 27225, 19692, 230, 206, 35, 61, 47, 156, 125, 62);
            s_guids[71] = new GUID(1779180445, 64258, 5965, 122, 102, 13, 88, 139, 25, 250, 239);
            s_guids[72] = new GUID(1251508164, 4428, 62137, 199, 171, 120, 63, 158, 159, 204, 127);
            s_guids[73] = new GUID(-551170859, 53464, 6930, 21, 94, 139, 113, 252, 97, 121, 220);
            s_guids[74] = new GUID(1616179486, 53208, 57532, 94, 73, 190, 41, 127, 81, 3, 75);
            s_guids[75] = new GUID(-926732011, 18485, 16290, 140, 213, 72, 84, 245, 226, 61, 149);
            s_guids[76] = new GUID(402242934, 43297, 52662, 13, 41, 78, 176, 192, 250, 243, 246);
            s_guids[77] = new GUID(-986833859, 48585, 43000, 240, 94, 65, 192, 54, 78, 39, 217);
            s_guids[78] = new GUID(-777016090, 61497, 7988, 21, 33, 174, 192, 1, 248, 217, 102);
            s_guids[79] = new GUID(-34250930, 49292, 60042, 96, 156, 222, 60, 241, 42, 224, 56);
            s_guids[80] = new GUID(-1745929755, 26191, 30753, 249, 127, 139, 130, 34, 233, 187, 1);
            s_guids[81] = new GUID(1321392410, 17786, 4411, 217, 129, 58, 104, 151, 169, 235, 204);
            s_guids[82] = new GUID(387203280, 22157, 50973, 116, 61, 32, 204, 134, 208, 132, 176);
            s_guids[83] = new GUID(1877744063, 47207, 26136, 176, 77, 81, 223, 29, 214, 26, 60);
            s_guids[84] = new GUID(1348379443, 48127, 24113, 245, 21, 175, 59, 127, 151, 75, 95);
            s_guids[85] = new GUID(308381430, 34238, 18811, 151, 37, 7, 110, 245, 137, 16, 131);
            s_guids[86] = new GUID(2106785153, 3656, 56375, 57, 226, 36, 150, 167, 7, 134, 19);
            s_guids[87] = new GUID(159666045, 41418, 25411, 242, 34, 117, 60, 138, 110, 209, 8);
            s_guids[88] = new GUID(2013937533, 12709, 11096, 155, 38, 92, 37, 42, 144, 205, 146);
        }
    }

    /**
     *  Check the isAuto state
     *  @return true/false auto-set state
     */
    public boolean isAuto()
    {
        return m_bAuto;
    }

    /**
     * Test for a gradient style value
     * @return
     */
    public static boolean isGradient(int iPatternStyle)
    {
        // Gradient styles are 51-64. Style 50 is claimed by none of the kind tests.
        return iPatternStyle >= 51 && iPatternStyle <= 64;
    }

    /**
     * Test for gradient
     * @return
     */
    @Override
    public boolean isGradient()
    {
        return isGradient(m_iStyle);
    }

    /**
     * Test for hollow
     * @return
     */
    @Override
    public boolean isHollow()
    {
        return m_iStyle == 0;
    }

    /**
     * Test for a pattern style value
     * @return
     */
    public static boolean isPattern(int iPatternStyle)
    {
        // Patterns are styles 2-49, plus 90 (pattern bytes).
        return (iPatternStyle >= 2 && iPatternStyle <= 49)
            || isPatternBytes(iPatternStyle);
    }

    public static boolean isStandardTexture(int iPatternStyle)
    {
        // Standard textures are styles 65-88, starting right after the last gradient.
        return iPatternStyle >= 65 && iPatternStyle <= 88;
    }

    public static boolean isNamedTexture(int iPatternStyle)
    {
        return iPatternStyle == 89;
    }

    public static boolean isPatternBytes(int iPatternStyle)
    {
        return iPatternStyle == 90;
    }

    public static boolean isTextureBytes(int iPatternStyle)
    {
        return iPatternStyle == 91;
    }

    public static boolean isTexture(int iPatternStyle)
    {
        return isStandardTexture(iPatternStyle) || isNamedTexture(iPatternStyle) || isTextureBytes(iPatternStyle);
    }

    /**
     * Test for pattern
     * @return
     */
    @Override
    public boolean isPattern()
    {
        // Style 90 already passes the static pattern test, so this holds for style 90 even when
        // m_objData is not a byte array.
        return isPattern(m_iStyle) || isPatternBytes();
    }

    /**
     * Test for solid
     * @return
     */
    @Override
    public boolean isSolid()
    {
        return m_iStyle == 1;
    }

    /**
     * Set brush to solid
     */
    @Override
    public void setSolid()
    {
        m_iStyle = 1;
    }

    /**
     * Test for texture
     * @return
     */
    public boolean isStandardTexture()
    {
        return isStandardTexture(m_iStyle);
    }

    /**
     * Test for named texture
     * @return
     */
    @Override
    public boolean isNamedTexture()
    {
        // Style 89 without String data is not a named texture, so it also fails isTexture and
        // getTextureName returns null.
        return (m_iStyle == 89 && m_objData != null && m_objData instanceof String);
    }

    /**
     * Test for pattern constant
     * @return
     */
    public boolean isPatternBytes()
    {
        // Style 90 counts only when the data really is a byte array; getPatternBytes relies on
        // this before it casts.
        return (m_iStyle == 90 && m_objData != null && m_objData instanceof byte[]);
    }

    /**
     * Test for texture constant
     * @return
     */
    public boolean isTextureBytes()
    {
        // Style 91 counts only when the data is a byte array, which guards the cast in
        // getTextureBytes.
        return (m_iStyle == 91 && m_objData != null && m_objData instanceof byte[]);
    }

    /**
     * Test for texture
     * @return
     */
    @Override
    public boolean isTexture()
    {
        return isStandardTexture() || isNamedTexture() || isTextureBytes();
    }

    public static boolean isValidPattern(int style)
    {
        // Accepts 0 through 91: the range 0..89 directly, with 90 and 91 added by the pattern and
        // texture tests. Negative values are rejected.
        return style >= 0 && style <= 89 || isTexture(style) || isPattern(style);
    }

    /**
     * Set the entire brush
     * @param iStyle
     * @param clrFill
     * @param clrHatch
     * @param bAuto
     * @return true if changed
     */
    public boolean set(int iStyle, ColorImpl clrFill, ColorImpl clrHatch, boolean bAuto)
    {
        // m_objData is neither compared nor touched, so a texture name or bytes from an earlier
        // style survive a change of style.
        boolean bChanged = (this.m_iStyle != iStyle || !Helpers.equals(this.m_fillColor, clrFill) || !Helpers.equals(
            this.m_patternColor, clrHatch) || this.m_bAuto != bAuto);
        if ( bChanged )
        {
            this.m_iStyle = iStyle;
            this.m_fillColor = clrFill;
            this.m_patternColor = clrHatch;
            this.m_bAuto = bAuto;
        }
        return bChanged;
    }

    /**
     *  Set the isAuto state
     *  @param b true=auto is set
     */
    public void setAuto(boolean b)
    {
        // The flag is stored first, so set sees no auto change and compares only style and colors.
        // Turning auto on resets style and colors to the solid defaults; turning it off keeps
        // them.
        m_bAuto = b;
        if ( m_bAuto )
        {
            set(1, UIColor.window, UIColor.windowText, b);
        }
    }

    /**
     * Set the fill color
     * @param c
     * @return
     */
    @Override
    public boolean setFillColor(ColorImpl c)
    {
        // Leaving auto counts as a change. For an auto brush this returns true and clears auto
        // even when the color is the same.
        if ( !Helpers.equals(m_fillColor, c) || m_bAuto != false )
        {
            m_bAuto = false;
            this.m_fillColor = c;
            return true;
        }
        return false;
    }

    /**
     * Set the pattern
     * @param s - style value
     * @return - true if new, false if same
     */
    public boolean setPattern(int s)
    {
        // Same rule as setFillColor: any explicit style clears auto, and the call reports a change
        // if the brush was auto.
        if ( m_iStyle != s || m_bAuto != false )
        {
            m_bAuto = false;
            this.m_iStyle = s;
            return true;
        }
        return false;
    }

    /**
     * Set the pattern color
     * @param c pattern color
     * @return
     */
    @Override
    public boolean setPatternColor(ColorImpl c)
    {
        // Same rule as setFillColor: an explicit pattern color always takes the brush out of auto.
        if ( !Helpers.equals(m_patternColor, c) || m_bAuto != false )
        {
            m_bAuto = false;
            this.m_patternColor = c;
            return true;
        }
        return false;
    }

    /**
     * Sets the texture name
     * @param name
     * @return true if changed
     */
    public boolean setTextureName(String name)
    {
        // A null name makes the brush hollow but leaves m_objData in place. The data is ignored
        // while the style does not read it.
        if ( name == null ) // null, clears property
        {
            return setPattern(0);
        }
        if ( isNamedTexture() && name.equals(m_objData) )
        {
            return false; // no change
        }
        // This also clears auto. It returns true even when the style was already 89, because the
        // stored name differs.
        setPattern(89);
        m_objData = name;
        return true;
    }

    /**
     * Sets the texture bytes
     * @param bytes
     * @return true if changed
     */
    public boolean setTextureBytes(byte[] bytes)
    {
        if ( bytes == null ) // null, clears property
        {
            return setPattern(0);
        }
        if ( isTextureBytes() && equalBytes(bytes, m_objData) )
        {
            return false; // no change
        }
        // The array is kept by reference. Later edits to it change this brush without any change
        // being reported.
        setPattern(91);
        m_objData = bytes;
        return true;
    }

    /**
     * Sets the pattern bytes
     * @param bytes
     * @return true if changed
     */
    public boolean setPatternBytes(byte[] bytes)
    {
        if ( bytes == null ) // null, clears property
        {
            return setPattern(0);
        }
        if ( isPatternBytes() && equalBytes(bytes, m_objData) )
        {
            return false; // no change
        }
        // The array is kept by reference, and auto is cleared through setPattern.
        setPattern(90);
        m_objData = bytes;
        return true;
    }

    /**
     * A string version of this object
     * @return
     */
    @Override
    public String toString()
    {
        final IndirectValue<String> result = new IndirectValue<String>(super.toString());
        // Detail is appended only when assertions are enabled; otherwise only the superclass text
        // is returned. IndirectValue carries the result because the anonymous block can capture
        // only final locals.
        assert new Debug.AssertBlock()
        {
            @Override
            protected void run()
            {
                result.set(result.get() + " Style:" + m_iStyle + " FillClr:" + m_fillColor + " PattClr:"
                    + m_patternColor + " Auto:" + m_bAuto + " ObjData:" + m_objData);
            }
        }.result();
        return result.get();
    }

    /**
    * Determines if the brush is one of the multiple gradient brush styles
    * @return
    */
    public boolean isMultipleGradient()
    {
        // The multiple gradients are styles 55-64; the remaining gradient styles are 51-54.
        return (isGradient() && (m_iStyle == 55
            || m_iStyle == 56
            || m_iStyle == 57
            || m_iStyle == 58
            || m_iStyle == 59
            || m_iStyle == 60
            || m_iStyle == 61
            || m_iStyle == 62
            || m_iStyle == 64
            || m_iStyle == 63));
    }

    /**
     * Swap the pattern color with the fill color
     */
    @Override
    public void invert()
    {
        // Null colors are swapped as well. Style and auto flag are left unchanged.
        ColorImpl tmp = m_patternColor;
        m_patternColor = m_fillColor;
        m_fillColor = tmp;
    }

    public static GUID[] s_guids = null;

    public static final short eLastStyle = 89;

}
