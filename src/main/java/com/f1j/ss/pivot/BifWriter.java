/*
 * Writes a workbook's pivot caches and pivot tables as BIF records through the book writer
 * returned by getWriter(). writeCaches walks every cache. For Excel output it creates one shared
 * sub-storage for the caches and releases it afterwards. Each cache gets a header record, content
 * from BifCacheWriter, a source-type record and a payload that depends on the source type.
 * write(PivotRangeImpl) then writes the table's main record, field and item records, area lists,
 * page fields, summaries, line items, a settings record, format records and fixed trailing
 * records, in that order. Every record is framed by start(id) and write(), and several helpers
 * switch between Excel and non-Excel encodings.
 */
package com.f1j.ss.pivot;

import com.f1j.data.query.DataQuery;
import com.f1j.io.Storage;
import com.f1j.ss.Bif;
import com.f1j.ss.BifBookWriter;
import com.f1j.ss.BookImpl;
import com.f1j.ss.CalcConsolidationRange;
import com.f1j.ss.CalcEngine;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.CalcWriter;
import com.f1j.ss.ClientDataImpl;
import com.f1j.ss.ConsolidationProducer;
import com.f1j.ss.DocumentRole;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.styles.DifferentialProperty;
import com.f1j.util.BitWriter;
import com.f1j.util.CharBuffer;

/**
 * Contains write(xxx) methods to write pivot objects IN BIF FORMAT
 */
public class BifWriter extends BifWriterBase
implements BifConstants
{

    /**
     * Every record is written through the book writer passed to the base class here and fetched
     * back with getWriter().
     */
    public BifWriter( BifBookWriter w )
    {
        super( w );
    }
    
    /**
     * Writes all pivot caches.
     */
    public void writeCaches() throws Exception 
    {
        // Caches come from the book's pivot group; with a count of zero nothing is written and no
        // storage is created.
        PivotGroupImpl cci = getWriter().getBook().getPivotGroupImpl();
        int n = cci.getCacheCount();
        if( n > 0 )
        {
            // The storage is created only when isExcelFile() holds; otherwise null is handed to
            // every BifCacheWriter.
            Storage dbcs = null;
            if( getWriter().isExcelFile() ) 
            {
                dbcs = 
                    ((BifBookWriter)getWriter()).getRootStorage().createStorage("_SX_DB_CUR", 18);
            }                                                                           
            // The finally block releases the storage even when writing one of the caches throws.
            try
            {
                for( int ci = 0; ci < n; ci++ )
                {
                    CacheImpl uci = cci.getCacheImpl( ci );
                    writeCache( uci, dbcs );
                }
            }
            finally
            {
                if( dbcs != null )
                {
                    dbcs.release();
                }
            }
        }
    }
    private void writeCache( CacheImpl uci, Storage dbcursor ) throws Exception 
    {
        // Done before any record of this cache, so the header and BifCacheWriter both see indexes
        // reset for this cache.
        uci.resetFieldIndexes();
        getWriter().start( 213 );
        // The header stores the cache's legacy index plus one, so the cache at legacy index 0 is
        // written as 1.
        getWriter().putShort( (short)(uci.getLegacyNewIndex() + 1 ) );
        getWriter().write();
        BifCacheWriter bcw = 
            new BifCacheWriter( dbcursor, (BifBookWriter)getWriter(), uci );
        // releaseStream runs in finally, so the cache writer's stream is freed even if writeCache
        // throws.
        try
        {
            bcw.writeCache();
        }
        finally
        {
            bcw.releaseStream();
        }
        getWriter().start( 227 );
        short t = uci.getDataSourceType();
        ConsolidationProducer prod = uci.getProducer();
        // Only source type 3 is rewritten here, and only for writer versions below 11 or a VIEW
        // role; types 0 to 2 pass through unchanged.
        if( getWriter().getF1Version() < Bif.kF1WriteVersion11 ||
            getWriter().getDocumentRole() == DocumentRole.VIEW )
        {
            if( t == 3 )
            {
                // older versions and views get an empty single consolidation range instead
                t = 0;
                BookImpl book = getWriter().getBook();
                CalcEngine ce = book.getCalcEngine();
                SheetImpl ws = (SheetImpl)book.getSheet( 0 );
                // An empty TArea on the first sheet becomes a formula and then the consolidation
                // range that case 0 below writes.
                CalcFormula f = ce.areaToFormula( ws, book, new TArea() );
                prod = 
                    book.getCalcEngine().getConsolidationRange( ws, f, false, true );
            }
        }
        // t may have been downgraded above, so both the mapped source type stored here and the
        // switch below use the downgraded value.
        getWriter().putShort( (short)BifCacheWriter.getBifSourceType( t ) );
        getWriter().write();
        switch( t )
        {
        // prod is cast to CalcConsolidationRange, so a type-0 producer must be one; with no calc
        // writer only the source-type record is written.
        case 0:
            {
                CalcWriter gcw = getWriter().getCalcWriter();
				if ( gcw != null )
				{
					CalcConsolidationRange ccr = (CalcConsolidationRange)prod;
					gcw.writeConsolidationRange( (BifBookWriter)getWriter(), ccr );
				}
            }
            break;
        case 1:
        // Types 1 and 2 add nothing after the source-type record; the assert calls dumpStack only
        // when assertions are enabled.
        case 2:
            assert dumpStack();
            break;
		case 3:
            // Type 3 reaches here only on version 11 or later in a non-VIEW role, because other
            // cases were switched to type 0 above.
            assert getWriter().getF1Version() >= Bif.kF1WriteVersion11;
			// Write external data cache relationship(s)
			getWriter().start( 63448 );
			// The extra record holds the data source's name followed by the query's name, taken
			// from the producer cast to F1DataSource.
			DataQuery dq = ((F1DataSource)prod).getQuery();
			getWriter().putString( dq.getDataSource().getName() );
			getWriter().putString( dq.getName() );
			getWriter().write();
			break;
        default:
            break;
        }
    }

    /**
     * Writes one pivot table as a fixed sequence of records; the sub-writers rely on the index
     * resets done between them.
     */
    public void write( PivotRangeImpl pri )
    throws Exception
    {
        pri.checkGC();
        // checks that the pivot table is within size limits
        TArea pa = pri.getSelectionRange();
        // A table whose selection range ends past the writer's last row or column is dropped
        // entirely: setLostData is flagged and no record is written.
        if( ( pa.getRow2() > getWriter().getMaxRow() ) ||
            ( pa.getCol2() > getWriter().getMaxCol() ) )
        {
            getWriter().setLostData();
            return;
        }
        // The main record stores the bounds, the first heading and data rows, the first data
        // column and the cache's legacy index.
        TArea a = pri.getBounds();
        getWriter().start( 176 );
        getWriter().writeRow( a.getRow1() );
        getWriter().writeRow( a.getRow2() );
        getWriter().writeCol( a.getCol1() );
        getWriter().writeCol( a.getCol2() );
        getWriter().writeRow( pri.getFirstHeadingRow() );
        getWriter().writeRow( pri.getFirstDataRow() );
        getWriter().writeCol( (short)pri.getFirstDataColumn() );
        getWriter().putShort( (short)pri.getCache().getLegacyNewIndex() );
        getWriter().putShort( (short)0 );
        // The default data area is compared by identity: the row area gives 1, and any other area
        // gives 2.
        getWriter().putShort( (short)
           ( (pri.getDataDefaultArea() == pri.getRowArea() ) ? 1/*SXVS_ROW*/ : 2/*SXVS_COL*/ ) );
        getWriter().putShort( (short)pri.getDataDefaultIndex() );
        getWriter().putShort( (short)pri.getFieldCount() );
        getWriter().putShort( (short)pri.getRowArea().getFieldCount() );
        getWriter().putShort( (short)pri.getColumnArea().getFieldCount() );
        getWriter().putShort( (short)pri.getPageArea().getFieldCount() );
        getWriter().putShort( (short)pri.getDataArea().getSummaryCount() );
        // The row line-item count uses the format-dependent width, while the column count is
        // always a plain short.
        getWriter().writeExcelShortOrF1Int( pri.getRowArea().getNumLineItems() );
        getWriter().putShort( (short)pri.getColumnArea().getNumLineItems() );
        // Flag bits: 1 row grand total, 2 column grand total, 8 auto format applied, then 0x10 to
        // 0x200 for width/height, font, alignment, border, pattern and number auto formats; bit 4
        // stays clear. For example, both grand totals plus font gives 1|2|0x20 = 0x23.
        short fg = 0;
        if( pri.hasRowGrandTotal() )
        {
            fg |= 1;
        }
        if( pri.hasColumnGrandTotal() )
        {
            fg |= 2;
        }
        if( pri.hasAutoFormatApplied() )
        {
            fg |= 8;
        }
        if( pri.hasWidthHeightAutoFormatApplied() )
        {
            fg |= 0x10;
        }
        if( pri.hasFontAutoFormatApplied() )
        {
            fg |= 0x20;
        }
        if( pri.hasAlignAutoFormatApplied() )
        {
            fg |= 0x40;
        }
        if( pri.hasBorderAutoFormatApplied() )
        {
            fg |= 0x80;
        }
        if( pri.hasPatternAutoFormatApplied() )
        {
           fg |= 0x100;
        }
        if( pri.hasNumberAutoFormatApplied() )
        {
            fg |= 0x200;
        }
        getWriter().writeExcelShortOrF1Int(fg);
        getWriter().putShort( (short)1 );
        // Only the value from prepareString is written here and the prepared string is then
        // cleared, because the strings themselves come after the fixed fields.
        getWriter().putShort( (short)getWriter().prepareString( pri.getName() ) ); 
        getWriter().clearPrepareString();
        CharBuffer fn = pri.getDataArea().getDataField().getName(); // for sxName offset 
        getWriter().putShort( (short)getWriter().prepareString( fn ) );
        getWriter().clearPrepareString();
        // The strings are prepared again and written in the same order as the two values above:
        // table name first, then data field name.
        getWriter().prepareString( pri.getName() ); // for sxName
        getWriter().writeString();
        getWriter().prepareString( fn );             
        getWriter().writeString();
        getWriter().write();

        // The range's indexes, and each field's just before its record, are reset so the legacy
        // indexes written below are renumbered for this table.
        pri.resetIndexes();
        int n; int i;
        n = pri.getFieldCount(); // fields
        for( i = 0; i < n; i++ ) 
        {
            FieldImpl f = pri.getField( i );
            f.resetIndexes();
            write( f );
        }
        // Row and column areas are written twice: the first pair is cast so the field-list
        // overload is used, and the second pair at the end uses their declared type for the line
        // items.
        write( (AreaImpl)pri.getRowArea() );
        write( (AreaImpl)pri.getColumnArea() );
        write( pri.getPageArea() );
        // The data field's indexes are reset just before the summaries, which refer to fields by
        // legacy index.
        pri.getDataField().resetIndexes();
        write( pri.getDataArea() );
        write( pri.getRowArea() );
        write( pri.getColumnArea() );

        // Each optional string slot in the settings record holds 0xffff when null, or else its
        // prepareString value; the strings follow after all fixed fields.
        getWriter().start( 241 );
        getWriter().putShort( (short)pri.getFormatRulesCount() );

        if( pri.getErrorString() == null )
        {
            getWriter().putShort( (short)0xffff );
        }
        else
        {
            getWriter().putShort( (short)getWriter().prepareString( pri.getErrorString() ) );
            getWriter().clearPrepareString();
        }
        if( pri.getNullString() == null )
        {
            getWriter().putShort( (short)0xffff );
        }
        else
        {
            getWriter().putShort( (short)getWriter().prepareString( pri.getNullString() ) );
            getWriter().clearPrepareString();
        }
        if( pri.getTagString() == null )
        {
            getWriter().putShort( (short)0xffff );
        }
        else
        {
            getWriter().putShort( (short)getWriter().prepareString( pri.getTagString() ) );
            getWriter().clearPrepareString();
        }
        getWriter().putShort( (short)0 );
        getWriter().putShort( (short)pri.getNumPageFieldRows() );
        getWriter().putShort( (short)pri.getNumPageFieldColumns() );
        // Bits: 1 across layout, 0x200 preserve formatting now, 0x400 manual update, and the page
        // wrap count shifted left by one, so a wrap of 3 adds 6. Wrap counts up to 255 stay in
        // bits 1 to 8, below the 0x200 flag.
        int u = 0;
        if( pri.useAcrossPageLayout() )
        {
            u |= 1;
        }
        if( pri.preserveFormattingNow() )
        {
            u |= 0x200;
        }
        if( pri.wantManualUpdate() )
        {
            u |= 0x400;
        }
        u |= pri.getPageWrapCount() << 1;
        getWriter().writeExcelShortOrF1Int(u);
        // Second flag set, 1 through 0x80 in the order tested, always written as a short whatever
        // the format.
        int u1 = 0;
        if( pri.isWizardEnabled() )
        {
            u1 |= 1;
        }
        if( pri.isDrilldownEnabled() )
        {
            u1 |= 2;
        }
        if( pri.isFieldDialogEnabled() )
        {
            u1 |= 4;
        }
        if( pri.preserveFormatting() )
        {
            u1 |= 8;
        }
        if( pri.wantMergedLabels() )
        {
            u1 |= 0x10;
        }
        if( pri.displayErrorString() )
        {
            u1 |= 0x20;
        }
        if( pri.displayNullString() )
        {
            u1 |= 0x40;
        }
        if( pri.subtotalHiddenPageItems() )
        {
            u1 |= 0x80;
        }
        getWriter().putShort( (short)u1 );
        if( pri.getPageFieldStyle() == null )
        {
            getWriter().putShort( (short)0xffff );
        }
        else
        {
            getWriter().putShort( (short)getWriter().prepareString( pri.getPageFieldStyle() ) );
            getWriter().clearPrepareString();
        }
        if( pri.getTableStyle() == null )
        {
            getWriter().putShort( (short)0xffff );
        }
        else
        {
            getWriter().putShort( (short)getWriter().prepareString( pri.getTableStyle() ) );
            getWriter().clearPrepareString();
        }
        if( pri.getVacateStyle() == null )
        {
            getWriter().putShort( (short)0xffff );
        }
        else
        {
            getWriter().putShort( (short)getWriter().prepareString( pri.getVacateStyle() ) );
            getWriter().clearPrepareString();
        }

        // Only non-null strings are written, in the same order as their slots above; a slot
        // holding 0xffff has no string here.
        if( pri.getErrorString() != null )
        {
            getWriter().prepareString( pri.getErrorString() );
            getWriter().writeString();
        }

        if( pri.getNullString() != null )
        {
            getWriter().prepareString( pri.getNullString() );
            getWriter().writeString();
        }

        if( pri.getTagString() != null )
        {
            getWriter().prepareString( pri.getTagString() );
            getWriter().writeString();
        }

        if( pri.getPageFieldStyle() != null )
        {
            getWriter().prepareString( pri.getPageFieldStyle() );
            getWriter().writeString();
        }

        if( pri.getTableStyle() != null )
        {
            getWriter().prepareString( pri.getTableStyle() );
            getWriter().writeString();
        }

        if( pri.getVacateStyle() != null )
        {
            getWriter().prepareString( pri.getVacateStyle() );
            getWriter().writeString();
        }
        getWriter().write();

        // write formatting mask of the data/value fields
        n = pri.getFormatRulesCount();
        // One format per rule, so the number written matches the rule count stored in the settings
        // record.
        for( i = 0;  i < n; i++ )
        {
            write( pri.getFormatRule( i ).getFormat() );
        }

        // The trailing records always follow in this order: record 2050, the auto format, then
        // three 0x864 records.
        writeSxUnk802( pri );
        write( pri.getAutoFormat() );
        writeSxUnk864_1( pri );
        writeSxUnk864_2( pri );
        writeSxUnk864_3();
    }

    private void write( FieldImpl f ) throws Exception
    {
        getWriter().start( 177 );
        PivotRangeImpl pr = f.getPivotRange();
        AreaImpl a = f.getArea();
        // Row, column and page are exclusive bits 1, 2 and 4, with 0 for none. Bit 8 is added
        // independently, so a row field also used as data gives 9.
        short aid = 0;
        if( a == pr.getRowArea() )
        {
            aid |= 1;
        }
        else
        if( a == pr.getColumnArea() )
        {
            aid |= 2;
        }
        else
        if( a == pr.getPageArea() )
        {
            aid |= 4;
        }
        if( f.isInDataArea() )
        {
            aid |= 8;
        }
        getWriter().writeExcelShortOrF1Int(aid);
        int subt = f.getSubtotalCount();
        // Subtotal count is 0 for none, 1 for automatic, or else the field's own subtotal count.
        getWriter().putShort( (short)( 
                f.getSubtotalType() == FieldSettings.ESubtotalType.eNone ? 
                0 : 
                (   f.getSubtotalType() == FieldSettings.ESubtotalType.eAutomatic ? 
                    1 : 
                    subt
                )
            ));
        FieldSettings.ESubtotalType st = f.getSubtotalType();
        int subtf = 0;
        if( st == FieldSettings.ESubtotalType.eNone )
        {
            subtf = 0;
        }
        else
        if( st == FieldSettings.ESubtotalType.eAutomatic )
        {
            subtf = 1;
        }
        else
        for( int fsti = 0; fsti < 11; fsti++ )
        {
            if( f.isSubtotalEnabled( fsti ) )
            {
                int p = convertFieldSubtotalIndexToBit[fsti];
                subtf |= p;
            }
        }
        getWriter().putShort( (short)subtf );
        getWriter().writeExcelShortOrF1Int( f.getNumItems() );
        // A null name writes 0xffff in place of a string.
        CharBuffer n = f.superGetName();
        if( n == null )
        {
            getWriter().putShort( (short)0xffff );
        }
        else
        {
            getWriter().writeString(n);
        }
        getWriter().write();
        // Item records follow the field record directly, one per item, in item order, before the
        // extended options record.
        for( int i = 0; i < f.getNumItems(); i++ )
        {
            write( f.getItem( i ) );
        }
        getWriter().start( 256 );  
        // Bits 1 to 0x10 cover show-all and the drag targets, and 0x200 to 0x4000 cover sort,
        // show, calc field and page breaks; 0x20 to 0x100 stay clear.
        int optF1 = 0;
        if( f.showAllItems() )
        {
            optF1 |= 1;
        }
        if( f.canDragToRow() )
        {
            optF1 |= 2;
        }
        if( f.canDragToColumn() )
        {
            optF1 |= 4;
        }
        if( f.canDragToPage() )
        {
            optF1 |= 8;
        }
        if( f.canDragToHide() )
        {
            optF1 |= 0x10;
        }
        if( f.wantAutoSort() )
        {
            optF1 |= 0x200;
        }
        if( f.wantAutoSortAscending() )
        {
            optF1 |= 0x400;
        }
        if( f.wantAutoShow() )
        {
            optF1 |= 0x800;
        }
        if( f.wantAutoShowTopN() )
        {
            optF1 |= 0x1000;
        }
        if( f.isCalcField() )
        {
            optF1 |= 0x2000;
        }
        if( f.wantPageBreaks() )
        {
            optF1 |= 0x4000;
        }
        getWriter().writeExcelShortOrF1Int( optF1 );
        int f2opt = 0;
        if( f.isIndented() )
        {
            f2opt |= 0x20;
        }
        if( f.wantBlankLine() )
        {
            f2opt |= 0x40;
        }
        if( f.wantsTopSubtotals() )
        {
            f2opt |= 0x80;
        }
        getWriter().put( (byte)f2opt );
        // The count is cast to byte before the call, so values outside -128..127 wrap before
        // either encoding sees them.
        getWriter().writeExcelByteOrF1Int( (byte)f.getAutoShowCount() );
        getWriter().putShort( (short)f.getAutoSortFieldIndex( true ) );
        getWriter().putShort( (short)f.getAutoShowFieldIndex( true ) );
        getWriter().putShort( (short)f.getValueFormat().getIndexerIndex() );
        // With no alias, snlen is -1 and is stored as the short 0xffff; the alias string is then
        // not written after the eight zero bytes.
        int snlen = ( f.getSubtotalAlias() == null ) ?
            -1 :
            getWriter().prepareString( f.getSubtotalAlias() );
   
        getWriter().putShort( (short)snlen );
        // write 8 junk bytes
        getWriter().putDouble( 0.0 );
        if( snlen >= 0 )
        {
            getWriter().writeString();
        }
        getWriter().write();
    }

    /**
     * Writes one short per field of the area, using 0xfffe for the data field; an area without
     * fields writes no record.
     */
    private void write( AreaImpl area ) throws Exception
    {
        final int n = area.getFieldCount();
        if( n > 0 )
        {
            getWriter().start( 180 );
            for( int i = 0; i < n; i++ ) 
            {
                PivotField f = area.getField( i );
                if( f.isDataField() )
                {
                    getWriter().putShort( (short)0xfffe ); // data field
                }
                else
                {
                    getWriter().putShort( (short)f.getLegacyNewIndex() );
                }
            }
            getWriter().write();
        }
    }
    /**
     * Item counts are collected per field position, and write(LineItem) reads them by element
     * position; an area without line items writes no record.
     */
    private void write( RCArea ra ) throws Exception
    {
        final int fii = ra.getNumLineItems();
        if( fii > 0 )
        {
            int n = ra.getFieldCount();
            int[] ics = new int[n];
            for( int fi = 0; fi < n; fi++ ) 
            {
                ics[fi] = ra.getField( fi ).getItemCount();
            }
            getWriter().start( 181 );
            // write the line items
            for( int li = 0; li < fii; li++ )
            {
                LineItem l = ra.getLineItem(li);
                write( l, ics );
            }

            getWriter().write();
        }
    }
    /**
     * Each page field adds three shorts: its legacy index, its page item index and the ID of its
     * filter drop-down's client data.
     */
    private void write( PageArea a ) throws Exception 
    {
        int pc = a.getFieldCount();
        if( pc > 0 )
        {
            getWriter().start( 182 );
            for( int i = 0; i < pc; i++ )
            {
                FieldImpl f = (FieldImpl)a.getField(i);
                getWriter().putShort( (short)f.getLegacyNewIndex() );
                getWriter().putShort( (short)f.getPageItemIndex() );
                getWriter().putShort( (short)((ClientDataImpl)f.getFilterDropDown().m_cd).getID() );
            }
            getWriter().write();
        }
    }
    /**
     * Summaries have no record of their own for the area; each summary writes its own record.
     */
    private void write( DataArea da ) throws Exception 
    {
        final int sn = da.getSummaryCount();
        for( int i = 0; i < sn; i++ )
        {
            write( da.getSummary( i ) );
        }
    }
    /**
     * Writes one line item into record 181, which the caller starts and finishes.
     */
    private void write( LineItem l, int[] ics ) throws Exception
    {
        getWriter().putShort( (short)l.getIdentical() );
        getWriter().putShort( l.getType() );
        getWriter().putShort( (short)l.getMaxViewIndex() );
        short optionsWithLightningSummaryIndex = (short)l.getOptionFlags();
        // The 0x1fe mask keeps bits 1 to 8 only, so summary index 3 adds (3<<1)&0x1fe = 6, and
        // higher bits of larger indexes are dropped.
        if( getWriter().isExcelFile() )
        {
            // Excel keeps the summary index inside the option flags
            optionsWithLightningSummaryIndex |= 
                ( l.getSummaryIndex() << 1 ) & 0x1fe;
        }
        getWriter().writeExcelShortOrF1Int( optionsWithLightningSummaryIndex );
        // Non-Excel output keeps the flags unchanged and stores the summary index as its own
        // short.
        if( !getWriter().isExcelFile() )
        {
            getWriter().putShort( (short)l.getSummaryIndex() );
        }

        final int nt = l.getNumElements();
        for( int i = 0; i < nt; i++  )
        {
            AbstractItem li = l.getElement( i );
            assert li != null;
            int id;
            // A null element is written as 0x7FFF for an Excel block total, and otherwise as the
            // item count of the field at that position; a field with 5 items gives 5. Real items
            // use their legacy index.
            if( li.isNullItem() )
            {
                if( l.isBlockTotal() && getWriter().isExcelFile() )
                {
                    id = 0x7FFF;
                }
                else
                {
                    id = ics[i];
                }
            }
            else // index in field is used for actual items
            {
                id = li.getLegacyNewIndex();
            }
            getWriter().writeExcelShortOrF1IntWithMinMaxValues( id );
        }
    }

    /**
     * Writes a pivot format record followed by its rule and differential format.
     * @param fr the format to write
     */
    private void write( Format fr ) 
    throws Exception
    {
        int bksPos = getWriter().getPosition() + 6; // position of the size field patched below
        // bksPos is taken before start(251) and later receives the byte size of the differential
        // format.
        getWriter().start( 251 );
        // A 4-bit field for the applied flag and 12 skipped bits make up the 16 bits written
        // below.
        BitWriter out = new BitWriter();
        out.putBoolean( fr.isApplied(), 4);
        out.skip( 12 );
        // write two-byte bits
        getWriter().writeShortBits( out );
        if( getWriter().isExcelFile() )
        {
            // write an empty grbitFrt for array of rule formats
            getWriter().putShort( (short)0 );
        }
        getWriter().write();
        // The rule goes in its own record between the format record and the differential-format
        // record.
        write( fr.getRule() );
        getWriter().start( 244 );
        // The writer positions before and after writeDifferentialFormat give formatsSize, the
        // number of bytes written into record 244.
        final int rulesOffset = getWriter().position();

        ((BifBookWriter)getWriter()).writeDifferentialFormat( 
                fr.getDifferentialFormat(), new BifBookWriter.DifferentialFormatValidator(){

            // Properties that Format does not support are skipped with a warning instead of being
            // written.
            @Override
            public BifBookWriter.DifferentialFormatValidator.ValidateAction checkProperty( DifferentialProperty prop )
            {
                boolean supported = Format.isSupportedProperty( prop ); 
                return supported ? 
                    BifBookWriter.DifferentialFormatValidator.ValidateAction.WRITE: 
                    BifBookWriter.DifferentialFormatValidator.ValidateAction.SKIP_WITH_WARNING;
            }
        });

        final int formatsSize = getWriter().position() - rulesOffset;
        getWriter().write();

        // Only Excel output with a non-empty differential format is patched. The writer seeks back
        // to bksPos, stores formatsSize, dumps, and returns to bksEnd so later records continue at
        // the end.
        if( getWriter().isExcelFile() )
        {
            if( formatsSize > 0 )
            {
                final int bksEnd = ((BifBookWriter)getWriter()).getPosition();
                // An end position of 1024 triggers the filler, while 1023 does not.
                if( bksEnd % 512 == 0 )
                {
                    // insert a filler record at a 512-byte boundary
                    getWriter().start( 513 );
                    getWriter().write( " " );
                    getWriter().write();
                }
                getWriter().seek( bksPos ); // back to kept offset
                getWriter().putShort( (short)formatsSize );
                getWriter().dumpToStream();
                getWriter().seek( bksEnd );
            }
        }
    }

    /**
     * Writes the auto-format record: three zero shorts, the print flags, a zero, the type and the
     * grand-total label.
     */
    private void write( AutoFormat af )
        throws Exception
    {
        getWriter().start( 2064 );
        getWriter().putShort( (short)0 ); // first autotformat value field
        getWriter().putShort( (short)0 ); // number of row fields involved with autoformat
        getWriter().putShort( (short)0 ); // number of column fields involved with autoformat
        int v = 0;
        // Bit 2 means printed titles and 0x20 means repeat labels; the value uses the
        // format-dependent width.
        if( af.wantsPrintedTitles() )
        {
            v |= 2;
        }
        if( af.repeatLabelsWhenPrinting() )
        {
            v |= 0x20;
        }
        getWriter().writeExcelShortOrF1Int( v );
        getWriter().putShort( (short)0 );

        // Classic writes 1. Otherwise the type minus one (or the type itself for the none type) is
        // ORed with 0x1000, so a non-none type of 5 gives 4|0x1000 = 0x1004.
        getWriter().putShort( 
            (short)( af.isClassic() ? 
                1/* autoFormatTypeClassic */ : 
                ( af.getType() - (af.isNoneType() ? 0 : 1) ) | 0x1000/* autoFormatTypeExtraScheme_1*/ ) );

        // A null grand-total alias is written as an empty string, not as 0xffff.
        String grandTotalLabel = af.getGTAlias() == null ? "" : af.getGTAlias();

        getWriter().writeString( grandTotalLabel );
        getWriter().write();
    }
    private void write( Summary ds )
    throws Exception
    {
        getWriter().start( 197 );
        getWriter().putShort( (short)ds.getBase().getLegacyNewIndex() );
        getWriter().putShort( ds.getType() ); 
        short dct = (short)ds.getCalculationType();
        getWriter().putShort( dct );
        // Without a display field the index is written as 0.
        getWriter().putShort( (short)
            ( ds.getDisplayField() != null ? ds.getDisplayField().getCacheField().getLegacyNewIndex() : 0/*no display field*/ ) );
        // Only calculation types 1 to 3 carry a display item. In Excel form -1 and -2 become the
        // shorts 32763 and 32764; non-Excel output keeps them as ints, and other items use their
        // legacy index.
        if( dct == 1 || dct == 2 || dct == 3 )
        {
            if( ds.getDisplayItemIndex() == -1 ) // prev row
            {
                if( getWriter().isExcelFile() )
                {
                    getWriter().putShort( (short)32763 );
                }
                else
                {
                    getWriter().putInt( -1 );
                }
            }
            else
            if( ds.getDisplayItemIndex() == -2 )
            {
                if( getWriter().isExcelFile() )
                {
                    getWriter().putShort( (short)32764 );
                }
                else
                {
                    getWriter().putInt( -2 );
                }
            }
            else
            {
                getWriter().writeExcelShortOrF1Int( ds.getDisplayItem().getLegacyNewIndex() );
            }

        }
        else
        {
            // Any other calculation type writes 0 in the display-item slot.
            getWriter().writeExcelShortOrF1Int( 0 );  // not used
        }
        getWriter().putShort( (short)ds.getValueFormat().getIndexerIndex() );
        // A null name writes 0xffff in place of a string.
        CharBuffer cms = ds.getName(true);
        if( cms == null )
        {
            getWriter().putShort( (short)0xffff );
        }
        else
        {
            getWriter().writeString(cms);
        }

        getWriter().write();
    }

    private void write( ItemImpl di ) throws Exception 
    {
        getWriter().start( 178 );
        getWriter().putShort( di.getType() );
        // Flags: 1 hidden, 2 hidden detail, 8 calc item, 0x10 missing; bit 4 is never set here.
        int itemFlags = 0;
        if( di.isHidden() )
        {
            itemFlags |= 1;
        }
        if( di.hasHiddenDetail() )
        {
            itemFlags |= 2;
        }
        if( di.isCalcItem() )
        {
            itemFlags |= 8;
        }
        if( di.isMissing() )
        {
            itemFlags |= 0x10;
        }
        getWriter().writeExcelShortOrF1Int( itemFlags );
        // An item with no cache item stores -1 instead of an index.
        getWriter().writeExcelShortOrF1Int( di.getCacheItem() == null ? -1 : di.getCacheItem().getLegacyNewIndex() );
        if( di.getNameDirect() == null )
        {
             getWriter().putShort( (short)0xffff );
        }
        else
        {

            getWriter().writeString( di.getNameDirect() ); 
        }
        getWriter().write();
    }

    /**
     * Writes record 2050, mostly constant, around the table name.
     */
    private void writeSxUnk802( PivotRangeImpl pri ) 
    throws Exception
    {
        getWriter().start( 2050 );
        getWriter().putShort( 0 );
        getWriter().putShort( 1 );
        // One 1-bit field set to 1, two 1-bit zeros and 13 skipped bits make 16 bits.
        BitWriter bw = new BitWriter();
        bw.putShort( 1, 1 );
        bw.putShort( 0, 1 );
        bw.putShort( 0, 1 );
        bw.skip( 13 );
        getWriter().writeShortBits( bw );
        getWriter().putInt( 0 );
        getWriter().putByte( 2 );
        getWriter().putByte( 0 );
        getWriter().putByte( 16 );
        getWriter().putByte( 0 );

	    CharBuffer name = pri.getName(); 
		// The name's prepareString value is written immediately before the string itself, with no
		// clear in between.
		getWriter().putShort( getWriter().prepareString( name ) );
        getWriter().writeString();

        getWriter().putShort( 4096 );
        getWriter().write();
    }

    private void writeSxUnk864_1( PivotRangeImpl pri ) 
    throws Exception 
    {
        getWriter().start( 0x864 );
        getWriter().putShort( (short)0 );
        getWriter().putShort( (short)0 );
        CharBuffer name = pri.getName(); 
        // The name is prepared twice: first for the value only, which is then cleared, and again
        // so that the string can follow its value.
        getWriter().putShort( (short)getWriter().prepareString( name ) );
        getWriter().clearPrepareString();
        getWriter().putShort( (short)0 );
        getWriter().putShort( (short)0 );
        getWriter().putShort( (short)getWriter().prepareString( name ) );
        getWriter().writeString();
        getWriter().write();
    }

    private void writeSxUnk864_2( PivotRangeImpl pri ) 
    throws Exception 
    {
        getWriter().start( 0x864 );
        getWriter().putShort( (short)0 );
        getWriter().putShort( (short)0x200 );
        // Starts from 0x4001 and adds 0x100 when items should always display.
        int facf2 = 0x4001;
        if( pri.alwaysDisplayItems() ) 
        {
            facf2 |= 0x100;
        }
        getWriter().putShort( (short)facf2 );

        getWriter().putShort( (short)0 );
        getWriter().putShort( (short)0 );
        getWriter().write();
    }

    private void writeSxUnk864_3() throws Exception
    {
        // Fixed content: every field is constant, with 0xff00 in the second short.
        getWriter().start( 0x864 );
        getWriter().putShort( (short)0 );
        getWriter().putShort( (short)0xff00 );
        getWriter().putShort( (short)0 );
        getWriter().putShort( (short)0 );
        getWriter().putShort( (short)0 );
        getWriter().write();
    }
}
