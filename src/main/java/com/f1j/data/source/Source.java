package com.f1j.data.source;

import com.f1j.data.DataQueryCollection;
import com.f1j.data.DataRange;
import com.f1j.data.handler.Handler;
import com.f1j.ss.BookImpl;
import com.f1j.util.Const;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.ListenerMediator;

/**
 * A data source of a book: where its data sets get their data from, such as a JDBC connection
 * or a data file. Each source has a name unique in its book, a type and the data sets (queries)
 * that read from it. A source is copied as a whole, such as into another book.
 */
public interface Source extends Const
{
    /**
     * Returns the type of the source: 0 JDBC, 2 data file, 3 ODA, 4 ODA 3, 5 input stream, 6 DOM,
     * 7 plug-in.
     */
    public short getType();

    public String getName();

    public void setName(String name) throws F1Exception;

    /**
     * Returns the data sets that read from this source.
     */
    public DataQueryCollection getDataQueryCollection();

    /**
     * Returns the place of this source in the order in which sources are refreshed; -1 when it
     * has none.
     */
    public int getRefreshIndex();

    public void setRefreshIndex(int refreshIndex);

    public Group getGroup();

    public BookImpl getBook();

    /**
     * Tells whether data can be read through the source as it is set now, by trying it.
     */
    public boolean isValid() throws Exception;

    /**
     * Tells whether the source reads its data through queries.
     */
    public boolean allowQuery();

    /**
     * Returns the data ranges that show the data of the queries of this source.
     */
    public DataRange[] getDataRanges();

    /**
     * Sets the type of the data handler of the source's first query, making the query when the
     * source has none; what books written before sources had queries give the source itself.
     */
    public void setDataHandler(int handlerType) throws F1Exception;

    /**
     * Returns the data handler of the source's first query, or null when it has none.
     */
    public Handler getDataHandler();

    /**
     * Sets whether the data of the source may be refreshed in the background.
     */
    public void setEnableBackgroundRefresh(boolean enable);

    /**
     * Tells whether the source is taken out of the book before the book is saved.
     */
    public boolean isEnableSourceRemovalBeforeSave();

    public void setEnableSourceRemovalBeforeSave(boolean enable);

    /**
     * Marks the source as used by something that is kept, such as a data set, so that it is
     * written with the book.
     */
    public void makeUsed();

    /**
     * Makes the mediator's listener a SourceChangeListener of this source.
     */
    public void addChangeListener(ListenerMediator mediator);

    public void removeChangeListener(ListenerMediator mediator);
}
