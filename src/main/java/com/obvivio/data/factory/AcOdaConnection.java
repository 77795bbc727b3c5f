package com.obvivio.data.factory;

import com.obvivio.oda.IConnection;

/**
 * A connection made by an Oda 1.x driver's connection factory.
 */
public interface AcOdaConnection extends IConnection
{
}
