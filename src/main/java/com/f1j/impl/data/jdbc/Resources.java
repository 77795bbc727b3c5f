package com.f1j.impl.data.jdbc;

import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.LocaleObj;
import com.f1j.util.LocaleObjCache;
import com.f1j.util.RscBase;

public class Resources extends RscBase implements RscBase.UIClassGroup
{
    public static final int rscInstantionError = 1073741824;
    public static final int rscAccessError = 1073741825;
    public static final int rscFoundError = 1073741826;

    protected static final String[] s_baseRscNames =
    {
        "rscInstantionError",
        "rscAccessError",
        "rscFoundError",
       };
    protected static final String[] s_baseCtlNames =
    {
       };

    private static final String[] s_data =
    {
        "\u0001%\0The class %1 can not be instantiated.",
        "\u0001!\0The class %1 can not be accessed.",
        "\u0001;\0The class %1 can not be found. Please check the class path.",
       };

    public Resources()
    {
        super( s_nObjType );
    }

    public String getResourceData( int nID )
    {
        nID = getRscIndex( nID, rscInstantionError );

        return (nID >= 0) ? s_data[ nID ] : null;
    }

    ////////////////////////////////////////////////////////////////////
    //  static section to make the Object Type Unique and get the
    //  common LocaleObj cache going.
    ////////////////////////////////////////////////////////////////////

    private static int s_nObjType = getNextObjType();
    private static LocaleObjCache s_cache = new LocaleObjCache( 4 ); // small cache to avoid extra loads

    ////////////////////////////////////////////////////////////////////
    //  static method to return an instance of the object when needed
    ////////////////////////////////////////////////////////////////////

    public static Resources getResources( Group grp )
    {
        return getResources( grp, (grp == null) ? 0 : grp.getUILocale() );
    }

    public static Resources getResources( Group grp, int nLCID )
    {
        Resources r;
        LocaleObj lobj;

        if( nLCID == 0 )
            nLCID = Locale.getDefault();

        r = null;
        lobj = (grp == null) ? null : grp.getLocaleObj( s_nObjType, 0, nLCID );
        if( lobj == null )
        {
            synchronized( s_cache ) // because 1 cache for all threads
            {
                lobj = s_cache.get( 0, nLCID );
                if( lobj == null )
                {
                    try {
                        r = (Resources)s_uiClassGroup.createLocalizedInstance( Resources.class, nLCID );
                    } catch( Throwable t ){
                        r = new Resources();
                    }
                    r.m_lcidUI = nLCID;
                    s_cache.add( r );
                }
                else
                    r = (Resources)lobj;
            }

            if( grp != null )
                grp.addLocaleObj( r );
        }
        else
            r = (Resources)lobj;

        return r;
    }

    // Automatically get and release the lock for a group for this class.

    public static Resources lockAndGetResources( Group grp )
    {
        grp.getLock();
        try{
            return getResources( grp, grp.getUILocale() );
        } finally {
            grp.releaseLock();
        }
    }

    public static Resources lockAndGetResources( Group grp, int nLCID )
    {
        grp.getLock();
        try{
            return getResources( grp, nLCID );
        } finally {
            grp.releaseLock();
        }
    }
}
