/*
 * Serves the default theme's resources and one Resources instance per user interface locale.
 * String data is looked up by id through getRscIndex, and the theme package is read from a class
 * path resource. getResources checks the group's locale objects, then a static cache under its own
 * lock, and only then builds an instance, adding it to both.
 */
package com.f1j.impl.drawing.theme.pvt;

import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.LocaleObj;
import com.f1j.util.LocaleObjCache;
import com.f1j.util.RscBase;

/**
 * The default theme: its name, its theme part and its preview image.
 */
public class Resources extends RscBase implements RscBase.UIClassGroup
	{
	/**
	 * Consecutive ids from the base that getResourceData passes to getRscIndex; each id's offset
	 * indexes s_baseRscNames and s_data.
	 */
	public final static int rscDefaultThemeName		= 1073741824;
	public final static int rscDefaultTheme    		= 1073741825;
	public final static int rscDefaultThemeImage	= 1073741826;

	protected final static String[] s_baseRscNames =
		{"rscDefaultThemeName",
		 "rscDefaultTheme",
		 "rscDefaultThemeImage"
		};
    protected final static String[] s_baseCtlNames = new String[] {};

	private final static String[] s_data =
		{"",	// rscDefaultThemeName
		 "",	// rscDefaultTheme
		 ""     // rscDefaultThemeImage
		};

	public String getResourceData(int id)
		{
        // A negative index means the id is not one of these, giving null.
        int index = getRscIndex(id, 1073741824);
		return index < 0 ? null : s_data[index];
		}

	/**
	 * Returns the bytes of a binary resource. The default theme is the theme package shipped
	 * beside this class; any other id is stored the way image data is.
	 */
	public byte[] getBlob(int id)
		{
		if (id == rscDefaultTheme)
			{
			// The stream is closed whether reading succeeds or throws; an IOException is rethrown
			// unchecked since getBlob declares none.
			try (java.io.InputStream in = Resources.class.getResourceAsStream("DefaultTheme.thmx"))
				{
				return in.readAllBytes();
				}
			catch (java.io.IOException e)
				{
				throw new java.io.UncheckedIOException(e);
				}
			}
		return getImageData(id);
		}

    private static int s_nObjType = RscBase.getNextObjType();
    private static LocaleObjCache s_cache = new LocaleObjCache(4); // synchronized later

    public Resources() { super(s_nObjType); }

    public static Resources getResources( Group group )
        {
        return getResources(group, (group == null) ? 0 : group.getUILocale());
        }

    public static  Resources getResources( Group group, int nUILcid )
        {
        Resources resources;

        // 0 stands for the default UI locale.
        if ( nUILcid == 0 )
            nUILcid = Locale.getDefault();
        LocaleObj locObj = (group == null) ? null : group.getLocaleObj(s_nObjType, 0, nUILcid);

        if ( locObj == null )
            {
            synchronized (s_cache)
                {
                locObj = s_cache.get(0, nUILcid);

                if ( locObj == null )
                    {
                    try
                        {
                        // Any failure to make a localized instance, even an Error, falls back to
                        // the base instance.
                        resources = ((Resources)s_uiClassGroup.createLocalizedInstance(Resources.class, nUILcid));
                        }
                    catch (Throwable t)
                        {
                        resources = new Resources();
                        }
                    resources.m_lcidUI = nUILcid;
                    s_cache.add(resources);
                    }
                else
                    resources = (Resources) locObj;
                }
            // Registering with the group lets the group lookup find it next time without taking
            // the cache lock.
            if ( group != null )
                group.addLocaleObj(resources);
            }
        else
            resources = (Resources) locObj;

        return resources;
        }

    public static Resources lockAndGetResources( Group group )
        {
        // The group's lock covers the lookup and is released in finally even if it throws.
        group.getLock();
        try
            {
            return getResources(group, group.getUILocale());
            }
        finally
            {
            group.releaseLock();
            }
        }

    public static Resources lockAndGetResources( Group group, int nUILcid)
        {
        group.getLock();
        try
            {
            return getResources(group, nUILcid);
            }
        finally
            {
            group.releaseLock();
            }
        }
	}
