package com.f1j.ss;

import com.f1j.util.InvalidDataException;
import com.f1j.util.Shared;

/**
 * Produces the rows that a consolidation, such as a pivot cache, reads: a sheet range or a data
 * source. refresh hands every row to the consumer.
 */
public interface ConsolidationProducer extends Shared
{
    /**
     * Called once the file that holds the producer has been read.
     */
    public void finishRead();

    public void refresh(ConsolidationConsumer consumer) throws InvalidDataException;

    /**
     * Called when the consumer no longer uses this producer.
     */
    public void unregister();
}
