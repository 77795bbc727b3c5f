/*
 * Implements the built-in functions of a script language that fills output sheets from data sets.
 * Each static method receives the calling Invoker and the parameter Tokens as parsed, and
 * evaluates through ctx.evaluate only the ones it needs as values. It checks the argument count,
 * and often the call context through checkContext, checks type codes, and either returns a result
 * Token or throws MatrixScriptException with a numeric code. Data-set functions such as data,
 * select, include, exclude, group and rollup read and replace the Invoker's current Data, so
 * aggregates such as sum, count or max run over whatever set was last installed. Section functions
 * such as cells, sectioncount, size, name and merge work on the Invoker's row, column or current
 * Node and on the OutputSheet, and calls made only for their effect return a Token built from the
 * short 0.
 */
package com.f1j.ss.matrixscript;

import com.f1j.ss.CellFormat;
import com.f1j.util.DateTime;
import com.f1j.util.F1Exception;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Matcher;

class Functions
{
	// Used by tonumber() when given a string to convert into a number. 
	private static NumberFormat m_numberFormat = NumberFormat.getInstance(); 
	static int count;

	/**
	 * Accepts ([name,] sheet, range [, required]) and builds a Data from the ResultSet for that
	 * sheet and range. It installs the Data as the Invoker's current data and returns its row
	 * count as a double. The optional name is recognised only by its first token passing
	 * isType(6), and that token is taken unevaluated; every other parameter is evaluated. When the
	 * first token fails that check, index 0 is the sheet, index 1 the range and index 2, if
	 * present, the flag.
	 */
	static Token dataFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		ctx.checkContext( 1 );
	
		// 2-4 parms: ([name,] dataSheet, range [, required])
		if( parms.size() < 2 )
		{
			throw new MatrixScriptException( 1073741947 );
		}

		// Too many parms?
		if( parms.size() > 4 )
		{
			throw new MatrixScriptException( 1073741952 );
		}

		// Assign parms:

		String name = null;
		Token sheetToken = null;
		Token rangeToken = null;
		Token requiredToken = null;
		int parmIndex = 0;

		// Optional data set name:
		Token name_Token = (Token) parms.get( parmIndex );
		// Consuming a name shifts every later parameter by one. With exactly two parameters and a
		// name, the range index becomes 2, which the check below rejects.
		if( name_Token.isType( 6 ) )
		{
			name = (String) name_Token.getValue();
			parmIndex++;
			name_Token = (Token) parms.get( parmIndex );
		}

		// Sheet parm:
		sheetToken = ctx.evaluate( name_Token );

		// Range parm:
		parmIndex++;
		if( parmIndex >= parms.size() )
		{
			throw new MatrixScriptException( 1073741977 );
		}
		rangeToken = ctx.evaluate( (Token) parms.get( parmIndex ) );

		// Optional "required" parm:
		parmIndex++;
		if( parmIndex < parms.size() )
		{
			requiredToken = ctx.evaluate( (Token) parms.get( parmIndex ) );
		}
		
		// Verify the tokens:
		
		if( name != null )
		{
			if( Parser.isReservedWord( name ) )
			{
				throw new MatrixScriptException( 1073741961, name );
			}
			
			if( name.indexOf( '.' ) >= 0 )
			{
				throw new MatrixScriptException( 1073741962 );
			}
			
			// The name must not also be a section name of the template's parent, in addition to
			// not being a reserved word and having no dot.
			if( ctx.getTemplate().getParent().isSectionName( name ) )
			{
				throw new MatrixScriptException( 1073741963, name );
			}
		}
		
		if( ! sheetToken.isType( 2 ) )
		{
			throw new MatrixScriptException( 1073741964 );
		}
		
		if( ! rangeToken.isType( 2 ) )
		{
			throw new MatrixScriptException( 1073741965 );
		}
		
		String sheet = (String) sheetToken.getValue();		
		String range = (String) rangeToken.getValue();		

		boolean required = false;
		// An explicit flag always wins. Without one, the set is required only while the output
		// sheet still has no data sources, so later data calls default to not required.
		if( requiredToken != null )
		{
			if( ! requiredToken.isType( 4 ) )
			{
				throw new MatrixScriptException( 1073741978 );
			}

			required = ((Boolean) requiredToken.getValue()).booleanValue();
		}
		else if( ctx.getOutputSheet().getDataSourceCount() == 0 )
		{
			// No "required" parm: the first data source is required.
			required = true;
		}

		ResultSet rs = ctx.getResultSet( sheet, range );
		
		Data data = new Data( rs );

		data.setName( name );
		data.setIsRequired( required );
		
		// Replaces the Invoker's current data, so later field, index, select and aggregate calls
		// work on this set.
		ctx.setData( data );
		
		Token rtn = new Token( (double) data.size() );
		return rtn;
	}

	/**
	 * Takes the field name unevaluated and requires it to pass isType(6). The expression also goes
	 * to createField unevaluated, leaving its evaluation to Data.
	 */
	static Token fieldFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		ctx.checkContext( 1 );
		
		if( parms.size() != 2 )
		{
			throw new MatrixScriptException( 1073741943 );
		}
		
		Token name = (Token) parms.get( 0 );
		Token expr = (Token) parms.get( 1 );
		
		if( ! name.isType( 6 ) )
		{
			throw new MatrixScriptException( 1073741954 );
		}
		
		String nameStr = (String) name.getValue();
		
		if( Parser.isReservedWord( nameStr ) )
		{
			throw new MatrixScriptException( 1073741961 );
		}

		ctx.getData().createField( ctx, nameStr, expr );
		
		Token rtn = new Token( (short) 0 );
		return rtn;
	}
	
	/**
	 * A single parameter whose token passes isType(1) is unpacked into its list; any other token
	 * is wrapped as a one-element list. An index is then created on the current data for each
	 * expression, in order.
	 */
	static Token indexFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		ctx.checkContext( 1 );
		
		if( parms.size() != 1 )
		{
			throw new MatrixScriptException( 1073741942 );
		}
		
		Token exprList = (Token) parms.get( 0 );
		
		ArrayList exprs;
		if( exprList.isType( 1 ) )
		{
			exprs = exprList.getList();
		}
		else
		{
			exprs = new ArrayList( 1 );
			exprs.add( exprList );
		}

		Iterator iter = exprs.iterator();
		Data data = ctx.getData();
		
		while( iter.hasNext() )
		{
			data.createIndex( ctx, (Token) iter.next() );
		}
		
		Token rtn = new Token( (short) 0 );
		return rtn;
	}
	
	/**
	 * Copies the current data into a new Data, resets it and installs it as the Invoker's data
	 * before filtering. This way the filter expression is evaluated against the new object. The
	 * matching rows replace its row set, the new object stays current, and its size is returned.
	 */
	static Token selectFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		ctx.checkContext( 3 );
		
		// First, gather our parm(s):

		Data data = ctx.getData();
		
		if( parms.size() != 1 )
		{
			throw new MatrixScriptException( 1073741966 );
		}
		Token expr = (Token) parms.get( 0 );

		// Second, filter into a new Data object and return its size:
		
		Data rtn = new Data( data );
		rtn.reset();
		ctx.setData( rtn );

		LinkedHashSet rows = rtn.filter( ctx, expr );
		rtn.changeSet( rows );
		
		Token rc = new Token( (double) rtn.size() );
		return rc;
	}

	/**
	 * Filters a reset copy the same way select does, then combines the result into the original
	 * Data. The second setData puts the original object back as current, since filtering left the
	 * copy installed. The returned count is the combined size of the original.
	 */
	static Token includeFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		ctx.checkContext( 3 );
		
		// First, gather our parm(s):

		Data data = ctx.getData();
		
		if( parms.size() != 1 )
		{
			throw new MatrixScriptException( 1073741966 );
		}
		Token expr = (Token) parms.get( 0 );

		// Second, filter into a new Data object and merge it into the current one:
		
		Data toMerge = new Data( data );
		toMerge.reset();
		ctx.setData( toMerge );

		LinkedHashSet rows = toMerge.filter( ctx, expr );
		toMerge.changeSet( rows );
		
		data.combine( toMerge );
		ctx.setData( data );
		
		Token rc = new Token( (double) data.size() );
		return rc;
	}

	/**
	 * Filters the current data first, then copies it and subtracts the matches from the copy,
	 * which becomes current. Unlike select and include, the result is the number of matched rows,
	 * not the remaining size. Example: 10 rows with 4 matching returns 4, and the current data is
	 * the copy minus those 4 rows.
	 */
	static Token excludeFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		ctx.checkContext( 3 );
		
		// First, gather our parm(s):

		Data data = ctx.getData();
		
		if( parms.size() != 1 )
		{
			throw new MatrixScriptException( 1073741966 );
		}
		Token expr = (Token) parms.get( 0 );

		// Second, remove the matching rows from a copy of the data:
		
		LinkedHashSet rows = data.filter( ctx, expr );
		data = data.copy();
		data.subtract( rows );
		
		ctx.setData( data );
		
		Token rc = new Token( (double) rows.size() );
		return rc;
	}

	/**
	 * Takes one or two unevaluated expressions. The first splits the data into distinct row sets,
	 * and the sets are ordered by the second expression, or by the first when only one is given.
	 * When there are no sets it returns 0 and changes neither data nor structure.
	 */
	static Token groupFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		ctx.checkContext( 3 );
		
		// First, gather our parm(s):

		Data data = ctx.getData();
		
		if( parms.size() == 0 )
		{
			throw new MatrixScriptException( 1073741940 );
		}
		else if( parms.size() > 2 )
		{
			throw new MatrixScriptException( 1073741950 );
		}
			
		Token expr = (Token) parms.get( 0 );
		LinkedHashSet[] groups = data.getDistinct( ctx, expr );
		
		Token sortExpr;
		if( parms.size() == 2 )
		{
			sortExpr = (Token) parms.get( 1 );
		}
		else
		{
			sortExpr = expr;
		}

		groups = data.sortSets( ctx, groups, sortExpr );

		if( groups.length == 0 )
		{
			return new Token( 0.0d );
		}

		// Every group but the first goes to a sibling clone; the first stays here.
		if( ctx.isContext( 1 ) )
		{
			OutputSheet os = ctx.getOutputSheet();
		
			// The loop runs from the last group down to index 1, setting each group's Data on the
			// sheet and creating a sibling clone, and only afterwards sets group 0. With 3 groups,
			// clones are made for groups[2] and then groups[1], the sheet keeps groups[0], and 3
			// is returned.
			int groupsLen = groups.length - 1;
			for( int i = groupsLen; i > 0; i-- )
			{
				Data tmpData = new Data( data );
				tmpData.changeSet( groups[ i ] );
				os.setData( tmpData );
				os.createSiblingClone();
			}
		
			Data tmpData = new Data( data );
			tmpData.changeSet( groups[ 0 ] );
			os.setData( tmpData );
		}
		else
		{
			// Outside that context the same sequence runs on the Invoker's current Node rather
			// than on the output sheet.
			Node node = ctx.getNode();
			
			int groupsLen = groups.length - 1;
			
			for( int i = groupsLen; i > 0; i-- )
			{
				Data tmpData = new Data( data );
				tmpData.changeSet( groups[ i ] );
				node.setData( tmpData );
				node.createSiblingClone();
			}
			
			Data tmpData = new Data( data );
			tmpData.changeSet( groups[ 0 ] );
			node.setData( tmpData );
		}
		
		return new Token( (double) groups.length );
	}

	/**
	 * Passes the sort and merge expressions unevaluated to Data.rollup, which works on the current
	 * Data object itself. The size read afterwards is the size after the rollup.
	 */
	static Token rollupFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		ctx.checkContext( 3 );
		
		if( parms.size() != 2 ) throw new MatrixScriptException( 1073741943 );
		
		Token sort_expr = (Token) parms.get( 0 );
		Token merge_expr = (Token) parms.get( 1 );
		
		Data data = ctx.getData();
		data.rollup( ctx, sort_expr, merge_expr );
		
		Token rtn = new Token( (double) data.size() );
		return rtn;
	}
	
	/**
	 * Takes no parameters and returns the current moment as the spreadsheet serial number produced
	 * by DateTime.getCurrentExcelTime.
	 */
	static Token nowFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		if( parms.size() != 0 ) throw new MatrixScriptException( 1073741941 );

		return new Token( DateTime.getCurrentExcelTime() );
	}

	private static DateTime getDateTimeInfo( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		// Shared by year through second. It evaluates the single parameter, requires isType(3),
		// reads the value as a Double serial number and splits it into DateTime fields using the
		// book group's locale info and format 0. The caller then picks one field.
		if( parms.size() != 1 )
		{
			throw new MatrixScriptException( 1073741942 );
		}
		Token dateToken = ctx.evaluate((Token) parms.get( 0 ));

		if( ! dateToken.isType( 3 ) )
		{
			throw new MatrixScriptException( 1073741967, dateToken.getTypeAsString() );
		}
		
		double date = ((Double) dateToken.getValue()).doubleValue();
		
		DateTime dateTime = new DateTime( date );
		int dateformat = 0;
		dateTime.numberToDateTime( ctx.getBook().getBook().getGroup().getBasicLocaleInfo(), dateformat );
		
		return dateTime;
	}
	
	/**
	 * This and the six functions after it differ only in the DateTime field they return, always as
	 * a double.
	 */
	static Token yearFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		DateTime dateTime = getDateTimeInfo( ctx, parms );
		return new Token( (double) dateTime.m_nYear );
	} 
		
	static Token quarterFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		DateTime dateTime = getDateTimeInfo( ctx, parms );
		return new Token( (double) dateTime.m_nQuarter );
	} 

	static Token monthFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		DateTime dateTime = getDateTimeInfo( ctx, parms );
		return new Token( (double) dateTime.m_nMonth );
	} 

	static Token dayFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		DateTime dateTime = getDateTimeInfo( ctx, parms );
		return new Token( (double) dateTime.m_nDay );
	} 

	static Token hourFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		DateTime dateTime = getDateTimeInfo( ctx, parms );
		return new Token( (double) dateTime.m_nHour );
	} 

	static Token minuteFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		DateTime dateTime = getDateTimeInfo( ctx, parms );
		return new Token( (double) dateTime.m_nMinute );
	} 

	static Token secondFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		DateTime dateTime = getDateTimeInfo( ctx, parms );
		return new Token( (double) dateTime.m_nSecond );
	} 

	/**
	 * With no parameters it returns the current sheet name and skips the context check. With one
	 * or two it requires context 1, renames the sheet from the evaluated first parameter and, when
	 * given, sets the code name from the second. Both must pass isType(2), and the new name is
	 * returned.
	 */
	static Token sheetFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		if( parms.size() == 0 )
		{
			OutputSheet os = ctx.getOutputSheet();
			return new Token( os.getSheetName() );
		}
		
		if( parms.size() > 2 )
		{
			throw new MatrixScriptException( 1073741950 );
		}

		ctx.checkContext( 1 );
	
		Token sheetNameToken = ctx.evaluate( (Token) parms.get( 0 ) );
		if( ! sheetNameToken.isType( 2 ) )
		{
			throw new MatrixScriptException( 1073741968 );
		}
		String sheetName = (String) sheetNameToken.getValue();
		
		OutputSheet os = ctx.getOutputSheet();
		os.setSheetName( sheetName );
		
		if( parms.size() == 2 )
		{
			Token cb = ctx.evaluate( (Token) parms.get( 1 ) );
			if( ! cb.isType( 2 ) )
			{
				throw new MatrixScriptException( 1073741968 );
			}
			String codeName = (String) cb.getValue();
			os.setSheetCodeName( codeName );
		}
		
		return new Token( sheetName );
	}
	
	/**
	 * Requires context 6 and one evaluated parameter passing isType(2). In context 2 the name is
	 * added to the current Node's named range; otherwise it becomes a defined name at the current
	 * row and column.
	 */
	static Token nameFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		ctx.checkContext( 6 );
		
		if( parms.size() != 1 )
		{
			throw new MatrixScriptException( 1073741942 );
		}
		Token nameToken = ctx.evaluate( (Token) parms.get( 0 ) );

		if( ! nameToken.isType( 2 ) )
		{
			throw new MatrixScriptException( 1073741968 );
		}
		
		String name = (String) nameToken.getValue();

		if( ctx.isContext( 2 ) )
		{
			Node node = ctx.getNode();
			node.addToNamedRange( name );
		}
		else
		{
			OutputSheet os = ctx.getOutputSheet();
			os.addDefinedName( name, ctx.getCurrentRow(), ctx.getCurrentCol() );
		}
		
		return new Token( (short) 0 );
	}
	
	/**
	 * Requires context 4. The section and optional subsection tokens are taken unevaluated and
	 * must pass isType(6). The matching leaf nodes are turned into a Region of cells on the
	 * current row or column, and the Region's text is returned.
	 */
	static Token cellsFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		ctx.checkContext( 4 );
		
		if( parms.size() < 1 )
		{
			throw new MatrixScriptException( 1073741946 );
		}
		
		if( parms.size() > 2 )
		{
			throw new MatrixScriptException( 1073741950 );
		}
		
		Token sectionToken = (Token) parms.get( 0 );
		
		if( ! sectionToken.isType( 6 ) )
		{
			throw new MatrixScriptException( 1073741955 );
		}
	
		String sectionName = (String) sectionToken.getValue();
		String subsectionName = null;
		
		if( parms.size() == 2 )
		{
			Token subsectionToken = (Token) parms.get( 1 );
	
			if( ! subsectionToken.isType( 6 ) )
			{
				throw new MatrixScriptException( 1073741956 );
			}
			
			subsectionName = (String) subsectionToken.getValue();
		}
		
		// split takes a regular expression, so the dot is escaped; "a.b" becomes the path ["a",
		// "b"].
		String[] sectionNames = sectionName.split( "\\." );
		
		ArrayList leafNodes = ctx.getColNode().findLeafNodes( sectionNames, subsectionName );
		
		boolean isColNode;
		// Column sections are searched first, so when both column and row sections match only the
		// column leaves are used.
		if( leafNodes.size() == 0 )
		{
			// Not found among the column sections; try the row sections.
			isColNode = false;
			leafNodes = ctx.getRowNode().findLeafNodes( sectionNames, subsectionName );
		}
		else
		{
			isColNode = true;
		}
		
		// When no leaf is found, the template is asked to verify that the section exists. If that
		// returns normally, the loop adds nothing and the empty region's text is returned.
		if( leafNodes.size() == 0 )
		{
			ctx.getTemplate().verifySectionExists( sectionName, subsectionName );
		}
		
		Region region = new Region( ctx.getBook() );
		
		Iterator iterator = leafNodes.iterator();
		while( iterator.hasNext() )
		{
			Node leafNode = (Node) iterator.next();
			
			int offset = leafNode.getOutputOffset();
			// A column leaf gives the cell on the current row at the leaf's offset; a row leaf
			// gives the cell at that offset in the current column. Example: a column leaf at
			// offset 5 while on row 2 adds the cell at row 2, column 5.
			if( isColNode )
			{
				region.add( null, ctx.getCurrentRow(), offset );
			}
			else
			{
				region.add( null, offset, ctx.getCurrentCol() );
			}
		}
		
		return new Token( region.toString() );
	}

	/**
	 * Takes two or three parameters and evaluates the condition. Only the branch it selects is
	 * evaluated, and a false condition with no third parameter yields a Token built from the short
	 * 0.
	 */
	static Token ifFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
        if( parms.size() < 2 )
        {
            throw new MatrixScriptException( 1073741947 );
        }
        else if( parms.size() > 3 )
        {
            throw new MatrixScriptException( 1073741951 );
        }

        Token cond = (Token) parms.get( 0 );
        Token tru = (Token) parms.get( 1 );
        Token fals = null;
        if( parms.size() == 3 )
        {
            fals = (Token) parms.get( 2 );
        }

        Token rtn = ctx.evaluate( cond );

        if( ! rtn.isType( 4 ) )
        {
            throw new MatrixScriptException( 1073741970 );
        }

        // Note: conditional results MUST be true/false, NOT a scalar value.
        // Therefore, "if( 12345, ..." is illegal and will yield an error.

        Boolean bool = (Boolean) rtn.getValue();

        if( bool.booleanValue() == true )
        {
            return ctx.evaluate( tru );
        }
        else if( fals != null )
        {
            return ctx.evaluate( fals );
        }

        rtn = new Token( (short) 0 );

        return rtn;
	}
	
	/**
	 * With no parameter it returns an empty string marked null. Otherwise it evaluates the
	 * parameter and converts it through the Invoker's getTokenAsString, so any type is accepted.
	 */
	static Token totextFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		if( parms.size() > 1 )
		{
			throw new MatrixScriptException( 1073741949 );
		}
		
		if( parms.size() == 0 )
		{
			Token rtn = new Token( "" );
			rtn.setNull( true );
			
			return rtn;
		}
		
		Token exprToken = (Token) parms.get( 0 );
		Token rtn = ctx.evaluate( exprToken );
		
		String str = ctx.getTokenAsString( rtn );
		
		return new Token( str );
	}
	
	/**
	 * Accepts up to two parameters: the value and an optional locale name. With none it returns a
	 * Token of 0 marked null.
	 */
	static Token tonumberFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		if( parms.size() > 2 )
		{
			throw new MatrixScriptException( 1073741950 );
		}
		
		if( parms.size() == 0 )
		{
			Token rtn = new Token( 0 );
			rtn.setNull( true );
			
			return rtn;
		}
		
		Token exprToken = (Token) parms.get( 0 );
		Token rtn = ctx.evaluate( exprToken );
		
		// Tokens passing isType(3) come back unchanged, Booleans become 1.0 or 0.0, and any other
		// type that does not pass isType(2) is rejected before parsing starts.
		if( rtn.isType( 3 ) )
		{
			// If already a number, just return it
			return rtn;
		}
		else if( rtn.isType( 4 ) )
		{
			// Immediate translation to a number, no symbol table lookup required for true/false
			boolean b = ((Boolean) rtn.getValue()).booleanValue();
			return new Token( ( b ? 1.0 : 0.0 ) );
		}
		else if( ! rtn.isType( 2 ) )
		{
			throw new MatrixScriptException( 1073741971 );
		}
	
		// Now convert the string to a number:
		//
		double num;
		
		NumberFormat nf = m_numberFormat;
		
		if( parms.size() == 2 )
		{
			// A locale name has been provided:
			Token localeToken = ctx.evaluate( (Token) parms.get( 1 ) );
			
			if( ! localeToken.isType( 2 ) )
			{
				throw new MatrixScriptException( 1073741968 );
			}
			
			String localeName = (String) localeToken.getValue();
			
			// The Locale(String) constructor treats the whole name as a language code only, with
			// no country part.
			Locale locale = new Locale( localeName );
			NumberFormat nf_tmp = NumberFormat.getInstance( locale );
			
			nf = nf_tmp;
		}
		
		String numberStr = (String) rtn.getValue();
		try
		{
			// NumberFormat.parse(String) reads from the start and stops at the first character it
			// cannot use, so "12abc" gives 12. Text with no leading number, such as "abc", throws
			// ParseException and becomes an error carrying the text.
			num = nf.parse( numberStr ).doubleValue();
		}
		catch( ParseException e )
		{
			throw new MatrixScriptException( 1073741972, numberStr );
		}
		
		return new Token( num );
	}
	
	/**
	 * Always throws and never returns a Token. With one parameter the message is the evaluated
	 * value as text; any other count throws a different fixed code.
	 */
	static Token errorFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		String str;
		if( parms.size() == 1 )
		{
			Token token = (Token) parms.get( 0 );
			token = ctx.evaluate( token );
			str = ctx.getTokenAsString( token );
			throw new MatrixScriptException( 1073741939, str );
		}
		
		throw new MatrixScriptException( 1073741973 );
	}

	/**
	 * Requires context 4. It reads the current cell's format, replaces its value format with the
	 * evaluated string and writes it back to the same single-cell range. Book errors are rethrown
	 * with their message.
	 */
	static Token formatFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		ctx.checkContext( 4 );
		
		if( parms.size() != 1 )
		{
			throw new MatrixScriptException( 1073741942 );
		}
		
		Token formatToken = ctx.evaluate( (Token) parms.get( 0 ) );

		if( ! formatToken.isType( 2 ) )
		{
			throw new MatrixScriptException( 1073741968 );
		}
		
		String fmt = (String) formatToken.getValue();

		int row = ctx.getCurrentRow();
		int col = ctx.getCurrentCol();
		
		try
		{
			CellFormat cf = ctx.getBook().getCellFormat( row, col, row, col );
			
			cf.setValueFormat( fmt );
			
			ctx.getBook().setCellFormat( cf, row, col, row, col );
		}
		catch( F1Exception e )
		{
			throw new MatrixScriptException( e.getMessage() );
		}
		
		return new Token( (short) 0 );
	}

	/**
	 * String.toUpperCase() without arguments follows the default locale's case rules;
	 * lowerFunction below works the same way.
	 */
	static Token upperFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		if( parms.size() != 1 )
		{
			throw new MatrixScriptException( 1073741942 );
		}
		
		Token exprToken = (Token) parms.get( 0 );		
		exprToken = ctx.evaluate( exprToken );
		
		if( ! exprToken.isType( 2 ) )
		{
			throw new MatrixScriptException( 1073741968 );
		}
		
		String str = (String) exprToken.getValue();
		return new Token( str.toUpperCase() );
	}
	
	static Token lowerFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		if( parms.size() != 1 )
		{
			throw new MatrixScriptException( 1073741942 );
		}
		
		Token exprToken = (Token) parms.get( 0 );		
		exprToken = ctx.evaluate( exprToken );
		
		if( ! exprToken.isType( 2 ) )
		{
			throw new MatrixScriptException( 1073741968 );
		}
		
		String str = (String) exprToken.getValue();
		return new Token( str.toLowerCase() );
	}
	
	static Token trimFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		if( parms.size() != 1 )
		{
			throw new MatrixScriptException( 1073741942 );
		}
		
		Token exprToken = (Token) parms.get( 0 );		
		exprToken = ctx.evaluate( exprToken );
		
		if( ! exprToken.isType( 2 ) )
		{
			throw new MatrixScriptException( 1073741968 );
		}
		
		// Use Java's trim() here. It removes leading/trailing whitespace and control chars.

		String str = (String) exprToken.getValue();
		return new Token( str.trim() );
	}
	
	/**
	 * Requires context 4 and no parameters. It returns the row node's output offset plus one, so
	 * offset 0 gives 1.
	 */
	static Token rowFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		ctx.checkContext( 4 );
		
		if( parms.size() > 0 )
		{
			throw new MatrixScriptException( 1073741941 );
		}

		int pos = ctx.getRowNode().getOutputOffset() + 1;
		
		return new Token( (double) pos );
	}
	
	/**
	 * Requires context 4 and no parameters. It formats the cell at row 0 and the column node's
	 * offset as a reference and keeps only the column letters, so unlike row the offset is not
	 * shifted by one.
	 */
	static Token colFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		ctx.checkContext( 4 );
		
		if( parms.size() > 0 )
		{
			throw new MatrixScriptException( 1073741941 );
		}

		int pos = ctx.getColNode().getOutputOffset();
		
		String result;
		try
		{
			String name = ctx.getBook().formatRCNr( 0, pos, false );
			
			// Strip the trailing row digit, leaving only the column letters.
			
			result = name.substring( 0, name.length() - 1 );
		}
		catch( F1Exception e )
		{
			throw new MatrixScriptException( e.getMessage() );
		}
				
		return new Token( result );
	}
	
	/**
	 * Returns the row number of the current data's first row, or 0.0 when getFirstRow returns
	 * null.
	 */
	static Token rownumFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		if( parms.size() != 0 )
		{
			throw new MatrixScriptException( 1073741941 );
		}
		
		Data d = ctx.getData();
		
		Row myRow = d.getFirstRow();
		
		double rn = 0.0d;
		if( myRow != null )
		{
			rn = (double) myRow.getRowNumber();
		}
		
		return new Token( rn );
	}
	
	/**
	 * Looks up the book's defined name for the evaluated string. A book error is turned into an
	 * empty string rather than thrown.
	 */
	static Token getnameFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
        if( parms.size() != 1 )
        {
            throw new MatrixScriptException( 1073741942 );
        }

        Token rangestr = ctx.evaluate( (Token) parms.get( 0 ) );
        
        if( ! rangestr.isType( 2 ) )
        {
        	throw new MatrixScriptException( 1073741974 );
        }
        
        String rangeName = (String) rangestr.getValue();
        String rangeRef;
        
        try
        {
        	rangeRef = ctx.getBook().getDefinedName( rangeName );	
        }
        catch( F1Exception e )
        {
        	// If the range does not exist, no reference can be provided.
        	rangeRef = "";
        }
        
        return new Token( rangeRef );
	}
	
	/**
	 * Requires context 6. The section token is taken unevaluated and must pass isType(6). The
	 * optional second parameter is also not evaluated, and its value is read directly as a String.
	 * It counts section nodes, or leaf nodes when a subsection is given.
	 */
	static Token sectioncountFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		ctx.checkContext( 6 );
		
		if( parms.size() < 1 )
		{
			throw new MatrixScriptException( 1073741946 );
		}
		
		if( parms.size() > 2 )
		{
			throw new MatrixScriptException( 1073741950 );
		}
		
		Token sectionToken = (Token) parms.get( 0 );
		
		if( ! sectionToken.isType( 6 ) )
		{
			throw new MatrixScriptException( 1073741955 );
		}
	
		String sectionName = (String) sectionToken.getValue();
		String subsectionName = null;
		
		if( parms.size() == 2 )
		{
			subsectionName = (String) ((Token) parms.get( 1 )).getValue();
		}
		
		String[] sectionNames = sectionName.split( "\\." );
		int cnt;
		
		// In context 2 only the current Node is searched; otherwise the column sections are
		// searched first and the row sections only when that count is 0.
		if( ctx.isContext( 2 ) )
		{
			Node node = ctx.getNode();

			if( subsectionName == null )
			{
				cnt = node.findSectionNodes( sectionNames ).size();
			}
			else
			{
				cnt = node.findLeafNodes( sectionNames, subsectionName ).size();
			}
		}
		else
		{
			// Look in the column sections first, then in the row sections.
			
			if( subsectionName == null )
			{
				cnt = ctx.getColNode().findSectionNodes( sectionNames ).size();
			}
			else
			{
				cnt = ctx.getColNode().findLeafNodes( sectionNames, subsectionName ).size();
			}
			
			if( cnt == 0 )
			{
				if( subsectionName == null )
				{
					cnt = ctx.getRowNode().findSectionNodes( sectionNames ).size();
				}
				else
				{
					cnt = ctx.getRowNode().findLeafNodes( sectionNames, subsectionName ).size();
				}
			}
		}
		
		// A zero count leads to the template check, so an unknown section name is passed to
		// verifySectionExists rather than simply counting as 0.
		if( cnt == 0 )
		{
			ctx.getTemplate().verifySectionExists( sectionName, subsectionName );
		}
		
		return new Token( (double) cnt );
	}

	/**
	 * Requires context 2. No parameter stores -1 as the Node size. A numeric parameter is
	 * truncated by intValue, so 3.9 stores 3 and -2.5 stores -2.
	 */
	static Token sizeFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		ctx.checkContext( 2 );
		
		if( parms.size() > 1 )
		{
			throw new MatrixScriptException( 1073741949 );
		}
		
		Node node = ctx.getNode();
		
		// -1 marks that no size was given.
		
		int size = 0;
		
		if( parms.size() == 0 )
		{
			size = -1;
		}
		else if( parms.size() == 1 )
		{
			Token token = (Token) parms.get( 0 );
			
			token = ctx.evaluate( token );
			
			if( ! token.isType( 3 ) )
			{
				throw new MatrixScriptException( 1073741969 );
			}
			
			size = ((Double) token.getValue()).intValue();
		}
		
		node.setSize( size );
		
		return new Token( (short) 0 );
	}
	
	/**
	 * Always throws, whatever the parameters.
	 */
	static Token deleteFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		throw new MatrixScriptException( 1073741979 );
	}
	
	/**
	 * Requires context 6 and one parameter, whose evaluated value of any type is the merge key. In
	 * context 2 it goes on the current Node; otherwise it is added to the output sheet for the
	 * current row and column.
	 */
	static Token mergeFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		ctx.checkContext( 6 );
		
		if( parms.size() != 1 )
		{
			throw new MatrixScriptException( 1073741942 );
		}
		
		Token keyToken = ctx.evaluate( (Token) parms.get( 0 ) );

		if( ctx.isContext( 2 ) )
		{
			ctx.getNode().setMergeKey( keyToken );
		}
		else
		{
			int row = ctx.getCurrentRow();
			int col = ctx.getCurrentCol();
		
			OutputSheet os = ctx.getOutputSheet();
			os.addMerge( row, col, keyToken );
		}
		
		return new Token( (short) 0 );
	}

	/**
	 * The name token is not evaluated, while the parameter name and body text are. Both
	 * evaluations run before any type check, so an error raised while evaluating them surfaces
	 * before a bad name is reported.
	 */
	static Token functionFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		// function( name, parm, expression )
		
		if( parms.size() != 3 )
		{
			throw new MatrixScriptException( 1073741944 );
		}
		
		Token nameToken = (Token) parms.get( 0 );
		Token parmToken = (Token) parms.get( 1 );
		Token exprToken = (Token) parms.get( 2 );
		
		parmToken = ctx.evaluate( parmToken );
		exprToken = ctx.evaluate( exprToken );
		
		if( ! nameToken.isType( 6 ) )
		{
			throw new MatrixScriptException( 1073741957 );
		}
		
		if( ! parmToken.isType( 2 ) )
		{
			throw new MatrixScriptException( 1073741958 );
		}
		
		if( ! exprToken.isType( 2 ) )
		{
			throw new MatrixScriptException( 1073741959 );
		}
		
		String name = (String) nameToken.getValue();
		String parmName = (String) parmToken.getValue();
		String exprText = (String) exprToken.getValue();
		
		ctx.defineFunction( name, parmName, exprText );
		
		return new Token( (short) 0 );
	}
	
	/**
	 * Only the first token, which must pass isType(5), is inspected. The whole parameter list,
	 * label included, is passed to defineMacro unevaluated.
	 */
	static Token macroFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		// macro( label, ... ): the whole parm list is handed to the invoker
		
		if( parms.size() < 2 )
		{
			throw new MatrixScriptException( 1073741947 );	
		}
		
		Token nameToken = (Token) parms.get( 0 );
		
		if( ! nameToken.isType( 5 ) )
		{
			throw new MatrixScriptException( 1073741960 );			
		}
		
		ctx.defineMacro( (String) nameToken.getValue(), parms );
		
		return new Token( (short) 0 );
	}
	
	/**
	 * Requires context 4 and returns the evaluated value unchanged, whatever its type.
	 */
	static Token writeFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		ctx.checkContext( 4 );
		
		if( parms.size() != 1 )
		{
			throw new MatrixScriptException( 1073741942 );
		}
		
		Token exprToken = (Token) parms.get( 0 );
		
		exprToken = ctx.evaluate( exprToken );
		
		return exprToken;
	}

	/**
	 * Evaluates the single parameter and returns a Boolean Token holding its null flag.
	 */
	static Token isnullFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		if( parms.size() != 1 )
		{
			throw new MatrixScriptException( 1073741942 );
		}
		
		Token fieldName = (Token) parms.get( 0 );
		fieldName = ctx.evaluate( fieldName );
		
		return new Token( fieldName.isNull() );
	}
	
	// ----------------------------------------------------
	// Set, field and aggregate functions:
	// ----------------------------------------------------
	
	private static ArrayList getValues( Invoker ctx, ArrayList parms, Token normalTypeToken ) throws MatrixScriptException
	{
		// Collects the values of the single parameter across the current data. When a type token
		// is given, the type is checked in one of two ways: once through the column metadata when
		// the parameter passes isType(6), or else value by value. The first mismatch throws.
		if( parms.size() != 1 )
		{
			throw new MatrixScriptException( 1073741942 );
		}
		
		Token fieldName = (Token) parms.get( 0 );
		Data data = ctx.getData();
		
		ArrayList values = data.getValues( ctx, fieldName );
		
		if( normalTypeToken != null )
		{
			if( fieldName.isType( 6 ) )
			{
				// Is a field, not a general expression: verify the type of its column.

				String qName = (String) fieldName.getValue();
				// Treats the token's value as a column name of the result set, so only the
				// column's declared type is compared, not each value.
				int col = data.getResultSet().getColumnIndex( qName );
				
				if( ! data.getResultSet().getColumnMetaData( col ).isSameType( normalTypeToken ) )
				{
					throw new MatrixScriptException( 1073741976, qName, normalTypeToken.getTypeAsString() );
				}
			}
			else
			{
				// A general expression: verify each value.

				Iterator iter = values.iterator();
				
				while( iter.hasNext() )
				{
				    Token rv = (Token) iter.next();

					if( ! rv.isSameType( normalTypeToken ) )
					{
						throw new MatrixScriptException( 1073741980, normalTypeToken.getTypeAsString(), rv.getTypeAsString() );
					}
				}
			}
		}
		
		return values;
	}

	/**
	 * A token passing isType(6) is evaluated directly, giving its current value without collecting
	 * values. For any other expression it returns the first collected value, or the direct
	 * evaluation when there are none.
	 */
	static Token firstFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		if( parms.size() != 1 )
		{
			throw new MatrixScriptException( 1073741942 );
		}

		Token fieldName = (Token) parms.get( 0 );

		if( fieldName.isType( 6 ) )
		{
			// A plain field name evaluates to its current value.
			
			return ctx.evaluate( fieldName );
		}
			
		ArrayList values = getValues( ctx, parms, null );
		
		if( values.size() == 0 )
		{
			// No values: evaluate the expression directly.
			return ctx.evaluate( fieldName );
		}
			
		return (Token) values.get( 0 );
	}
	
	static Token valuesFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		ArrayList values = getValues( ctx, parms, null );
		
		return new Token( values );
	}

	/**
	 * Duplicates are removed as judged by Token's equals and hashCode. LinkedHashSet keeps each
	 * value's first position, so [b, a, b] becomes [b, a].
	 */
	static Token distinctFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		ArrayList values = getValues( ctx, parms, null );
		
		LinkedHashSet set = new LinkedHashSet( values );
		values = new ArrayList( set );
		
		return new Token( values );
	}
	
	/**
	 * With no parameter it counts the rows of the current data; otherwise it counts the collected
	 * values. The result Token is built from the int.
	 */
	static Token countFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		int count;
		
		if( parms.size() == 0 )
		{
			count = ctx.getData().size();
		}
		else
		{
			ArrayList values = getValues( ctx, parms, null );

			count = values.size();
		}
		
		return new Token( count );
	}
	
	/**
	 * Values are type-checked in getValues before being read as Double. An empty set sums to 0.0.
	 */
	static Token sumFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		ArrayList values = getValues( ctx, parms, new Token( (short) 3 ) );


		double sum = 0.0d;
		Iterator iter = values.iterator();
		while( iter.hasNext() )
		{
			Token v = (Token) iter.next();

			double a1 = ((Double) v.getValue()).doubleValue();
			sum += a1;
		}
		
		return new Token( sum );
	}
	
	
	
	/**
	 * Sum and count each collect the values again, so the parameter is evaluated over the data
	 * twice. Example: values 2, 4 and 6 give 12 / 3 = 4.0. A count of 0 returns a Token of 0
	 * instead of dividing.
	 */
	static Token averageFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		Token sumToken = sumFunction( ctx, parms );
		Token countToken = countFunction( ctx, parms );

		double d1 = ((Double) sumToken.getValue()).doubleValue();
		int i1 = ((Double) countToken.getValue()).intValue();
		if( i1 == 0 )
		{
			return new Token( 0 );
		}
		
		return new Token( d1 / i1 );
	}
	
	static Token maxFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		ArrayList values = getValues( ctx, parms, null );	
		
		if( values.size() == 0 )
		{
			// No values: evaluate the expression directly.
			return ctx.evaluate( (Token) parms.get( 0 ) );
		}
		
		Token maxToken = null;
		Iterator iter = values.iterator();
		while( iter.hasNext() )
		{
			Token v = (Token) iter.next();

			// The strict comparison keeps the earliest of equal values, so [3, 7, 7] returns the
			// first 7. With no values the expression is evaluated directly instead.
			if( maxToken == null || maxToken.compareTo( v ) < 0 )
			{
				maxToken = v;
			}
		}
		
		return maxToken;
	}
	
	
	static Token minFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		ArrayList values = getValues( ctx, parms, null );
		
		if( values.size() == 0 )
		{
			// No values: evaluate the expression directly.
			return ctx.evaluate( (Token) parms.get( 0 ) );
		}
		
		Token minToken = null;
		Iterator iter = values.iterator();
		while( iter.hasNext() )
		{
			Token v = (Token) iter.next();

			// Mirrors max with the comparison reversed; [5, 2, 2] returns the first 2.
			if( minToken == null || minToken.compareTo( v ) > 0 )
			{
				minToken = v;
			}
		}
		
		return minToken;

	}
	
	/**
	 * Multiplies the type-checked values, starting from 1.0, so an empty set yields 1.0.
	 */
	static Token productFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		ArrayList values = getValues( ctx, parms, new Token( (short) 3 ) );

		double prod = 1.0d;
		Iterator iter = values.iterator();
		while( iter.hasNext() )
		{
			Token v = (Token) iter.next();

			double a1 = ((Double) v.getValue()).doubleValue();
			prod *= a1;
		}
		
		return new Token( prod );
	}
	
	/**
	 * Returns 0 for fewer than two values. Otherwise it sums squared deviations from the average,
	 * which collects the values again, and divides by n when p is true or by n - 1 when it is
	 * false. Example: 2, 4 and 6 have mean 4 and squared deviations 4 + 0 + 4 = 8, giving 8 / 2 =
	 * 4 as a sample or 8 / 3 ≈ 2.667 for the population.
	 */
	static double variance( Invoker ctx, ArrayList parms, boolean p ) throws MatrixScriptException
	{
		ArrayList values = getValues( ctx, parms, new Token( (short) 3 ) );
		if( values.size() < 2 ) return 0;
		
		double m = (Double) averageFunction( ctx, parms ).getValue();
		double n = 0;

		for( int i = 0; i < values.size(); i++ )
		{
			Token t = (Token) values.get( i );

			double x = (Double) t.getValue();
			double y = (x - m);

			n += y * y;
		}

		if( p )
		{
			return n / values.size();
		}
		
		return n / ( values.size() - 1 );
	}

	/**
	 * stdev and var use the n - 1 divisor; stdevp and varp use n. Each standard deviation is the
	 * square root of the matching variance.
	 */
	static Token stdevFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		double stdev = Math.sqrt( variance( ctx, parms, false ) );
		
		return new Token( stdev );
	}
	
	static Token stdevpFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		double stdevp = Math.sqrt( variance( ctx, parms, true ));

		return new Token( stdevp );
	}

	static Token varFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		double var = variance( ctx, parms, false );
		
		return new Token( var );
	}
	
	static Token varpFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		double varp = variance( ctx, parms, true );

		return new Token( varp );
	}
	
	/**
	 * Parses the evaluated string as a statement, using the book's group, and returns the result
	 * of invoking it with the same Invoker. Its effects on data and context therefore apply to the
	 * caller.
	 */
	static Token evalFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		if( parms.size() != 1 )
		{
			throw new MatrixScriptException( 1073741942 );
		}
		
		Token exprToken = ctx.evaluate( ((Token) parms.get( 0 )) );
		
		if( ! exprToken.isType( 2 ) )
		{
			throw new MatrixScriptException( 1073741968 );
		}
		
		String exprStr = (String) exprToken.getValue();
				
		return ctx.invoke( Parser.parseStatement( exprStr, ctx.getBook().getBook().getGroup() ) );
	}
	
	/**
	 * Both parameters are evaluated and must pass isType(2): the first is the text and the second
	 * the regular expression, which is turned into a Pattern through ctx.getExtractPattern.
	 */
	static Token extractFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		if( parms.size() != 2 )
		{
			throw new MatrixScriptException( 1073741943 );
		}
		
		// Evaluate parameters:
		
		Token exprToken = ctx.evaluate( ((Token) parms.get( 0 )) );
		
		if( ! exprToken.isType( 2 ) )
		{
			throw new MatrixScriptException( 1073741968 );
		}
		
		Token regexToken = ctx.evaluate( ((Token) parms.get( 1 )) );
		
		if( ! regexToken.isType( 2 ) )
		{
			throw new MatrixScriptException( 1073741968 );
		}
		
		String expr = (String) exprToken.getValue();
		String regex = (String) regexToken.getValue();

		java.util.regex.Pattern pattern = ctx.getExtractPattern( regex );
		Matcher matcher = pattern.matcher( expr );
		
		// matches() requires the whole text to match, so "(\\d+)" matches "12" but not "ab12".
		// Results: one group gives its text, two or more give a list of every group in order, and
		// a match with no groups gives an empty list.
		boolean match = matcher.matches();
		int grpCount = matcher.groupCount();
		
		Token rtn;
		
		if( ! match )
		{
			// No match: a null string for fewer than two groups, otherwise an empty list.
			
			if( grpCount < 2 )
			{
				rtn = new Token( "" );
				rtn.setNull( true );
			}
			else
			{
				rtn = new Token( new ArrayList() );
			}
		}
		else if( grpCount == 1 )
		{
			// A single group: return its text.
			String matches = matcher.group( 1 );
			rtn = new Token( matches );
		}
		else
		{
			// Return all groups as a list:

			ArrayList values = new ArrayList();
			
			for( int i = 1; i <= grpCount; i++ ) 
			{
				Token rv = new Token( matcher.group( i ) );
				values.add( rv );
			}
			
			rtn = new Token( values );
		}
		
		return rtn;
	}
	
	static Token dateFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		// With no parameters it returns 0.0 marked null. Otherwise up to seven numbers fill year,
		// month, day, hour, minute, second and millisecond in that order, and missing ones keep
		// the defaults below: year 1900, month 1, day 1, midnight.
		if( parms.size() == 0 )
		{
			// No arguments: a null date.
			
			Token rtn = new Token( 0.0d );
			rtn.setNull( true );
			
			return rtn;
		}
		
		int year = 1900;
		int month = 1;
		int day = 1;
		int hour = 0;
		int minute = 0;
		int second = 0;
		int millisecond = 0;
		
		// Each value is truncated by intValue. Parameters past the seventh are still evaluated and
		// type-checked, but no case stores them.
		for( int e = 0; e < parms.size(); e++ )
		{
			Token token = (Token) parms.get( e );
			
			token = ctx.evaluate( token );
			
			if( ! token.isType( 3 ) )
			{
				throw new MatrixScriptException( 1073741969 );
			}
			
			int value = ( (Double) token.getValue() ).intValue();
			
			switch( e )
			{
				case 0:
					year = value;
					break;
				
				case 1:
					month = value;
					break;
					
				case 2:
					day = value;
					break;
					
				case 3:
					hour = value;
					break;
					
				case 4:
					minute = value;
					break;
					
				case 5:
					second = value;
					break;
					
				case 6:
					millisecond = value;
					break;
			}
		}
		
		DateTime dt = new DateTime();
		
		// setDate takes month, day, year in that order, unlike the parameter order.
		dt.setDate( month, day, year );
		dt.setTime( hour, minute, second, millisecond );

		dt.dateTimeToNumber();
		
		Token rtn = new Token( dt.m_nNumber );
		
		return rtn;
	}

	/**
	 * Accepts up to four numbers for hour, minute, second and millisecond, truncated like in date.
	 * Only the time is set on a fresh DateTime before it is converted to a number.
	 */
	static Token timeFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		if( parms.size() > 4 )
		{
			throw new MatrixScriptException( 1073741952 );
		}
		
		if( parms.size() == 0 )
		{
			// No arguments: a null time.
			
			Token rtn = new Token( 0.0d );
			rtn.setNull( true );
			
			return rtn;
		}
		
		int hour = 0;
		int minute = 0;
		int second = 0;
		int millisecond = 0;
		
		for( int e = 0; e < parms.size(); e++ )
		{
			Token token = (Token) parms.get( e );
			
			token = ctx.evaluate( token );
			
			if( ! token.isType( 3 ) )
			{
				throw new MatrixScriptException( 1073741969 );
			}
			
			int value = ( (Double) token.getValue() ).intValue();
			
			switch( e )
			{
				case 0:
					hour = value;
					break;
					
				case 1:
					minute = value;
					break;
					
				case 2:
					second = value;
					break;
					
				case 3:
					millisecond = value;
					break;
			}
		}
		
		DateTime dt = new DateTime();
		
		dt.setTime( hour, minute, second, millisecond );

		dt.dateTimeToNumber();
		
		Token rtn = new Token( dt.m_nNumber );
		
		return rtn;
	}
	
	/**
	 * Evaluates one string and parses it with the book group's settings. A null DateTime from
	 * createDateTime becomes an error carrying the text.
	 */
	static Token todateFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		if( parms.size() > 1 )
		{
			throw new MatrixScriptException( 1073741949 );
		}
		
		if( parms.size() == 0 )
		{
			Token rtn = new Token( 0.0d );
			rtn.setNull( true );
			
			return rtn;
		}
		
		Token exprToken = (Token) parms.get( 0 );
		Token rtn = ctx.evaluate( exprToken );
		if( ! rtn.isType( 2 ) )
		{
			throw new MatrixScriptException( 1073741968 );
		}
		String expr = (String) rtn.getValue();
		
		DateTime dateTime = DateTime.createDateTime( ctx.getBook().getBook().getGroup(), expr );
		
		if( dateTime == null )
		{
			throw new MatrixScriptException( 1073741981, expr );
		}
		
		rtn = new Token( dateTime.m_nNumber );
		return rtn;
	}
		
	/**
	 * Evaluates the parameter at idx; callers advance their own index, so parameters are evaluated
	 * in order.
	 */
	static Token getTokenFromParms( Invoker ctx, ArrayList parms, int idx ) throws MatrixScriptException
	{
		Token rtn = ctx.evaluate( (Token) parms.get( idx ) );
		return rtn;
	}

	/**
	 * Takes four parameters: a section name string, two numbers truncated to int, and a key
	 * string. Both numbers are evaluated before their combined type check, and the four values go
	 * to ctx.addEntryInfo.
	 */
	static Token setentryFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		// setentry( "sectionName", rntry, cntry, key )

		String sectionName;
		int rntry;
		int cntry;
		String key;
		
		int p = 0;
		
		if( parms.size() != 4 )
		{
			throw new MatrixScriptException( 1073741945 );
		}
		
		Token parm = getTokenFromParms( ctx, parms, p++ );
		if( ! parm.isType( 2 ) )
		{
			throw new MatrixScriptException( 1073741968 );
		}
		sectionName = (String) parm.getValue();
		
		Token rowParm = getTokenFromParms( ctx, parms, p++ );
		Token colParm = getTokenFromParms( ctx, parms, p++ );
		if( ! rowParm.isType( 3 ) || ! colParm.isType( 3 ) )
		{
			throw new MatrixScriptException( 1073741969 );
		}
		rntry = ( (Double) rowParm.getValue() ).intValue();
		cntry = ( (Double) colParm.getValue() ).intValue();

		parm = getTokenFromParms( ctx, parms, p );
		if( ! parm.isType( 2 ) )
		{
			throw new MatrixScriptException( 1073741968 );
		}
		key = (String) parm.getValue();
		
		ctx.addEntryInfo( sectionName, rntry, cntry, key );
		
		Token rtn = new Token( (short) 0 );
		return rtn;
	}
	
	/**
	 * Takes a section name, chart name, type and stacked flag, each evaluated and checked in
	 * order. The first failure stops evaluation of the rest.
	 */
	static Token setchartFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		// setchart( section, name, type, stacked )

		String sectionName;
		String name;
		String type;
		boolean stacked;
		
		int p = 0;
		
		if( parms.size() != 4 )
		{
			throw new MatrixScriptException( 1073741945 );
		}
		
		Token parm = getTokenFromParms( ctx, parms, p++ );
		if( ! parm.isType( 2 ) )
		{
			throw new MatrixScriptException( 1073741968 );
		}
		sectionName = (String) parm.getValue();
		
		parm = getTokenFromParms( ctx, parms, p++ );
		if( ! parm.isType( 2 ) )
		{
			throw new MatrixScriptException( 1073741968 );
		}
		name = (String) parm.getValue();
		
		parm = getTokenFromParms( ctx, parms, p++ );
		if( ! parm.isType( 2 ) )
		{
			throw new MatrixScriptException( 1073741968 );
		}
		type = (String) parm.getValue();

		parm = getTokenFromParms( ctx, parms, p );
		if( ! parm.isType( 4 ) )
		{
			throw new MatrixScriptException( 1073741978 );
		}
		stacked = ((Boolean) parm.getValue()).booleanValue();

		ctx.addChartInfo( sectionName, name, type, stacked );
		
		return new Token( (short) 0 );
	}

	/**
	 * The parameter count is checked before the context, so a wrong count is reported even outside
	 * context 1. The evaluated name, type and flag go to ctx.addSheetChartInfo.
	 */
	static Token chartFunction( Invoker ctx, ArrayList parms ) throws MatrixScriptException
	{
		// chart( name, type, stacked )

		String name;
		String type;
		boolean stacked;
		
		int p = 0;
		
		if( parms.size() != 3 )
		{
			throw new MatrixScriptException( 1073741944 );
		}
		
		ctx.checkContext( 1 );
		
		Token parm = getTokenFromParms( ctx, parms, p++ );
		if( ! parm.isType( 2 ) )
		{
			throw new MatrixScriptException( 1073741968 );
		}
		name = (String) parm.getValue();
		
		parm = getTokenFromParms( ctx, parms, p++ );
		if( ! parm.isType( 2 ) )
		{
			throw new MatrixScriptException( 1073741968 );
		}
		type = (String) parm.getValue();

		parm = getTokenFromParms( ctx, parms, p );
		if( ! parm.isType( 4 ) )
		{
			throw new MatrixScriptException( 1073741978 );
		}
		
		stacked = ((Boolean) parm.getValue()).booleanValue();
		ctx.addSheetChartInfo( name, type, stacked );
		
		return new Token( (short) 0 );
	}
	
}
