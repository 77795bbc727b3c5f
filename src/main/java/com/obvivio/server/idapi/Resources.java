package com.obvivio.server.idapi;

import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.LocaleObj;
import com.f1j.util.LocaleObjCache;
import com.f1j.util.RscBase;

/**
* This class represents a collection of string resources and formatted
* string resources.
*/
public class Resources extends RscBase implements RscBase.UIClassGroup
{
    /**
    * Returns a data string for the specified id.
    *
    * @param id the resource id of the data string to return.
    * @return the data string or null if the id is not found.
    */
    public String getResourceData(int id)
    {
        int index = getRscIndex(id, rscBase);

        return (index >= 0) ? s_data[index] : null;
    }

    final static int rscBase                                   = 0x40000000;

    final public static int rscAppServerConnectionFailed       = rscBase + 0x00000000;
    final public static int rscAppServerConnectionTestFailedReportServer = rscBase + 0x00000001;
    final public static int rscAppServerConnectionTestFailedVolume = rscBase + 0x00000002;
    final public static int rscAppServerConnectionTestFailedAuth = rscBase + 0x00000003;
    final public static int rscAppServerConnectionTestFailed   = rscBase + 0x00000004;

    // The following arrays contain the resource names and control names.
    // These string arrays are sorted by index order.

    final protected static String s_baseRscNames[] =
    {
        "rscAppServerConnectionFailed", // 000
        "rscAppServerConnectionTestFailedReportServer", // 001
        "rscAppServerConnectionTestFailedVolume", // 002
        "rscAppServerConnectionTestFailedAuth", // 003
        "rscAppServerConnectionTestFailed", // 004
    };

    final protected static String s_baseCtlNames[] =
    {
        // String intentionally empty.
    };

    private static final String[] s_data =
    {
        "\u0001v\0Failed to connect to the application server %1:%2.  " + // 000
        "Check the application server name and port in your server profile.",
        "\u0001e\0Failed to connect to the report server %1:%2.  " + // 001
        "Check the server name and port in your server profile.",
        "\u00018\0Failed to connect to the volume '%1' in the server '%2'.", // 002
        "\u0001s\0Failed to connect due to incorrect username or password." + // 003
        "  Check to see if '%1' is a valid user in the encyclopedia.",
        "\u0001*\0Application server connection test failed." // 004
    };

    private static int  s_nObjType = getNextObjType();
    private static LocaleObjCache s_cache = new LocaleObjCache(4);

    /**
     * Construct an instance of the tag class representing the resources.
     */
    public Resources()
    {
        super(s_nObjType);
    }

    /**
     * Return an instance of the appropriate resources for the specified UI
     * locale.
     *
     * @param group (optional) is the group for which to search for a cached
     *  instance and to cold start a new instance into the group of cached
     *  objects.
     * @return an instance of the resources for the specified UI locale.
     */
    public static Resources getResources(Group group)
    {
        return getResources(group, (group == null) ? 0 : group.getUILocale());
    }

    /**
     * Return an instance of the appropriate resources for the specified UI
     * locale.
     *
     * @param group (optional) is the group for which to search for a cached
     *  instance and to cold start a new instance into the group of cached
     *  objects.
     * @param lcidUI is the LCID of the UI locale identifying the resources
     *  for which to get resources.
     * @return an instance of the resources for the specified UI locale.
     */
    public static Resources getResources(Group group, int lcidUI)
    {
        LocaleObj obj;
        Resources resources;

        if (lcidUI == 0)
            lcidUI = com.f1j.util.Locale.getDefault();

        obj = (group == null) ? null :
            group.getLocaleObj(s_nObjType, 0, lcidUI);

        if (obj == null)
        {
            synchronized (s_cache)
            {
                obj = s_cache.get(0, lcidUI);
                if (obj == null)
                {
                    try
                    {
                        resources = (Resources)s_uiClassGroup
                            .createLocalizedInstance(Resources.class, lcidUI);
                    }
                    catch (Throwable e)
                    {
                        resources = new Resources();
                    }

                    resources.m_lcidUI = lcidUI;
                    s_cache.add(resources);
                }
                else
                    resources = (Resources)obj;
            }

            if (group != null)
                group.addLocaleObj(resources);
        }
        else
            resources = (Resources)obj;

        return resources;
    }

    /**
     * Same as getResources(Group) except that it controls the locking of
     * the group.
     */
    public static Resources lockAndGetResources(Group group)
    {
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

    /**
     * Same as getResources(Group, int) except that it controls the locking
     * of the group.
     */
    public static Resources lockAndGetResources(Group group, int lcidUI)
    {
        group.getLock();
        try
        {
            return getResources(group, lcidUI);
        }
        finally
        {
            group.releaseLock();
        }
    }
}
