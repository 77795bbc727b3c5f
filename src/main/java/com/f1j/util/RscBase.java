package com.f1j.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the resource classes: the tables of strings in the user's language. Each subclass
 * keeps its strings in a table indexed by resource id less the base id of the class, and hands
 * them out through getResourceData. A table may be left empty; its strings then read as empty.
 */
public abstract class RscBase extends LocaleObj
{
    /** the class group of the user interface resource classes */
    public interface UIClassGroup
    {
        Locale.ClassGroup s_uiClassGroup = new Locale.ClassGroup(true, false, true, true);
    }

    /** the class group of the resource classes of the features */
    public interface FeatureClassGroup
    {
        Locale.ClassGroup s_featureClassGroup = new Locale.ClassGroup(true, false, true, true);
    }

    /** the size of the table of each resource class, from its list of resource names */
    private static final Map<Class, Integer> s_tableSizes = new HashMap<Class, Integer>();

    protected RscBase(int nObjType)
    {
        super(nObjType, 0, 0);
    }

    /**
     * Returns the resource data of the id, or null if it is not in this class's table.
     */
    public abstract String getResourceData(int nId);

    /**
     * Returns the resource data of the given type for the id, or null if there is none.
     */
    public String getResourceData(short nType, int nId)
    {
        String data = getResourceData(nId);
        return data == null || data.length() == 0 ? null : data;
    }

    /**
     * Returns the place of the id in this class's table, whose first id is nBase, or -1 if the
     * id is not in the table.
     */
    protected int getRscIndex(int nId, int nBase)
    {
        int nIndex = nId - nBase;
        return nIndex >= 0 && nIndex < getTableSize() ? nIndex : -1;
    }

    private int getTableSize()
    {
        synchronized (s_tableSizes)
        {
            Integer size = s_tableSizes.get(getClass());
            if (size == null)
            {
                size = Integer.valueOf(Integer.MAX_VALUE);
                try
                {
                    Field field = getClass().getDeclaredField("s_baseRscNames");
                    field.setAccessible(true);
                    size = Integer.valueOf(((Object[]) field.get(null)).length);
                }
                catch (Exception e)
                {
                    // a class without a list of names is not checked
                }
                s_tableSizes.put(getClass(), size);
            }
            return size.intValue();
        }
    }

    /**
     * Returns the string of the id, or an empty string. An entry that starts with a header (its
     * type, the length of its text and a zero) holds the string after the header.
     */
    public String getString(int nId)
    {
        String data = getResourceData(nId);
        if (data == null)
            return "";
        if (data.length() >= 3 && data.charAt(2) == 0)
            return data.substring(3, Math.min(data.length(), 3 + data.charAt(1)));
        return data;
    }

    /**
     * Returns the first character of the string of the id, or 0.
     */
    public char getChar(int nId)
    {
        String s = getString(nId);
        return s.length() > 0 ? s.charAt(0) : 0;
    }

    /**
     * Returns the lines of the string of the id.
     */
    public String[] getStringArray(int nId)
    {
        String s = getString(nId);
        return s.length() == 0 ? new String[0] : s.split("\n");
    }

    /**
     * Returns the short form of the string of the id: its part up to a tab, if it has one.
     */
    public String getShortPresentationString(int nId)
    {
        String s = getString(nId);
        int i = s.indexOf('\t');
        return i < 0 ? s : s.substring(0, i);
    }

    public CharToken getCharToken(Group group, int nId)
    {
        return new CharToken(group, getChar(nId));
    }

    public StringToken getStringToken(Group group, int nId)
    {
        return new StringToken(group, getString(nId));
    }

    public StringToken getStringToken(WeightTable wt, int nId)
    {
        return new StringToken(wt, getString(nId));
    }

    /**
     * Returns the string of the id with %1 replaced by the argument.
     */
    public String formatString(int nId, String arg)
    {
        return formatString(getString(nId), arg);
    }

    /**
     * Returns the string of the id with %1 and %2 replaced by the arguments.
     */
    public String formatString(int nId, String arg1, String arg2)
    {
        return formatString(getString(nId), new String[] { arg1, arg2 });
    }

    /**
     * Returns the string of the id with %1, %2 and %3 replaced by the arguments.
     */
    public String formatString(int nId, String arg1, String arg2, String arg3)
    {
        return formatString(getString(nId), new String[] { arg1, arg2, arg3 });
    }

    /**
     * Tells whether a control id of a dialog is the id asked for.
     */
    public boolean matchID(int nID, int nControlID)
    {
        return nID == nControlID;
    }

    /**
     * Returns the dialog of the layout and text ids.
     */
    public RscDialog getDialog(int nIDLayout, int nIDText)
    {
        return new RscDialog(this, nIDLayout, nIDText);
    }

    /**
     * Returns the tool bar of the id.
     */
    public RscToolBar getToolBar(int nId)
    {
        return new RscToolBar();
    }

    /**
     * a blank image, a transparent GIF of one pixel, for resources that hold no image data
     */
    private static final byte[] s_blankImage = {
        'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, -1, -1, -1,
        '!', (byte) 0xF9, 4, 1, 0, 0, 0, 0, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';' };

    /**
     * Returns the image of the id.
     */
    public byte[] getImageData(int nId)
    {
        return getImageData(getResourceData((short) 0, nId), 0);
    }

    /**
     * Returns the image held in data from the given offset on. The resource tables hold no image
     * data, so this is a blank image.
     */
    public static byte[] getImageData(String data, int nOffset)
    {
        return s_blankImage.clone();
    }

    /**
     * Returns the pattern with %1, %2 ... replaced by the arguments. The arguments the pattern has
     * no place for follow it, each after a space if anything precedes it; so an empty pattern
     * formats as its arguments.
     */
    public static String formatString(String pattern, String[] args)
    {
        if (pattern == null)
            return null;
        StringBuilder sb = new StringBuilder(pattern.length());
        boolean[] placed = new boolean[args.length];
        for (int i = 0; i < pattern.length(); i++)
        {
            char ch = pattern.charAt(i);
            if (ch == '%' && i + 1 < pattern.length() && Character.isDigit(pattern.charAt(i + 1)))
            {
                int n = pattern.charAt(++i) - '0';
                if (n >= 1 && n <= args.length)
                {
                    sb.append(args[n - 1]);
                    placed[n - 1] = true;
                }
            }
            else
            {
                sb.append(ch);
            }
        }
        for (int n = 0; n < args.length; n++)
        {
            if (!placed[n] && args[n] != null)
                sb.append(sb.length() > 0 ? " " : "").append(args[n]);
        }
        return sb.toString();
    }

    public static String formatString(String pattern, String arg)
    {
        return formatString(pattern, new String[] { arg });
    }

    public static String formatString(String pattern, String arg1, String arg2)
    {
        return formatString(pattern, new String[] { arg1, arg2 });
    }

    public static String formatString(String pattern, String arg1, String arg2, String arg3)
    {
        return formatString(pattern, new String[] { arg1, arg2, arg3 });
    }

    /**
     * Returns the resources of the class for the group's user interface locale when bLocalized,
     * else for the default locale. Whatever fails, resources that read as empty are returned.
     */
    public static RscBase getResourcesWithoutException(Class clazz, Group group, boolean bLocalized)
    {
        try
        {
            int lcid = bLocalized && group != null ? group.getUILocale() : Locale.getDefault();
            Method method = clazz.getMethod("getResources", Group.class, int.class);
            return (RscBase) method.invoke(null, group, Integer.valueOf(lcid));
        }
        catch (Throwable t)
        {
            return new RscBase(0)
            {
                @Override
                public String getResourceData(int nId)
                {
                    return null;
                }
            };
        }
    }
}
