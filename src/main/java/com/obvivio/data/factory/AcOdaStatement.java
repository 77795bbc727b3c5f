package com.obvivio.data.factory;

import com.obvivio.oda.IStatement;

/**
 * A statement of an Oda 1.x driver's connection.
 */
public interface AcOdaStatement extends IStatement
{
}
