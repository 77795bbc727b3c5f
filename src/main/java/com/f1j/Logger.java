package com.f1j;

/**
 * The logger of the com.f1j packages: com.obvivio.util.Logger under the name they use. With no
 * name given, it logs under the package of the class that extends it.
 */
public class Logger extends com.obvivio.util.Logger
{
    public Logger()
    {
    }

    public Logger(String strName)
    {
        super(strName);
    }
}
