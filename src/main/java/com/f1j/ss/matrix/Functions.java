/*
 * Defines the built-in functions of a formula language that shapes record sets into sheet sections
 * and cells, plus wrappers for macros and reflected Java members. Each built-in is an anonymous
 * subclass held in a final field, and its constructor appends it to a shared list. The registry
 * therefore fills in field order while a Functions object is being built, and getSystemFunctions
 * can be read after that. A definition is first validated against a context bit mask, which covers
 * argument counts, allowed contexts and identifier binding. It is later evaluated through an
 * Invoker.Context that holds the current facet of records, the current row and sections, and the
 * output sheet. Set-shaping functions replace the context facet, aggregates iterate over it, and
 * cell functions act on leaf destination offsets.
 */
package com.f1j.ss.matrix;

import com.f1j.data.GrantExpressionsImpl;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteColorImpl;
import com.f1j.impl.paint.color.RGBColor;
import com.f1j.ss.CalcValue;
import com.f1j.ss.RangeRef;
import com.f1j.ss.SheetImpl;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.DateTime;
import com.f1j.util.ExtendedLocaleInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Group;
import com.f1j.util.InvalidStateException;
import com.f1j.util.Locale;
import com.f1j.util.Name;
import com.f1j.util.NameSpace;
import com.f1j.util.RscBase;
import com.f1j.util.StringParser;
import com.f1j.util.StringToken;
import com.f1j.util.Value;
import com.f1j.util.ValueFormat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;

/**
 * One registry exists per matrix group; inner definitions reach m_matrixGroup through
 * Functions.this for localized names, resources and the book's Group.
 */
class Functions
{
	private final MatrixGroupImpl m_matrixGroup;
	/**
	 * Created lazily by registerSystemFunction when the first system definition field is
	 * constructed, and stays null until then.
	 */
	private ArrayList<SystemFunctionDefinition> m_systemFunctions;

	Functions(MatrixGroupImpl matrixGroup)
	{
		m_matrixGroup = matrixGroup;
	}

	/**
	 * Iterates the registered system definitions in declaration order; field initializers run
	 * inside the constructor, so the list is complete once construction finishes.
	 */
	Iterator getSystemFunctions()
	{
		return m_systemFunctions.iterator();
	}

	/**
	 * Wraps a literal name as a token bound to the book's Group; used for old names and for
	 * reflected member names.
	 */
	private StringToken getStringToken(String string)
	{
		return new StringToken(m_matrixGroup.getBook().getGroup(), string);
	}

	/**
	 * Looks up a localized name by resource tag and binds it to the same Group as getStringToken.
	 */
	private StringToken getResourceStringToken(RscBase resources, int tag)
	{
		return resources.getStringToken(m_matrixGroup.getBook().getGroup(), tag);
	}

	/**
	 * Called from the SystemFunctionDefinition constructor, so it runs once for each anonymous
	 * system field; duplicate names are not checked.
	 */
	private void registerSystemFunction(SystemFunctionDefinition systemFunction)
	{
		if (m_systemFunctions == null)
		{
			m_systemFunctions = new ArrayList<>(100);
		}

		m_systemFunctions.add(systemFunction);
	}

	MacroDefinition createMacroDefinition(MacroImpl macro)
	{
		return new MacroDefinition(macro);
	}

	UserFunctionDefinition createUserDefinedJavaFunction(JavaReflection.Member member)
	{
		return new UserFunctionDefinition(member);
	}

	/**
	 * Converts a sheet cell into a formula value for GETENTRY: a null cell gives Empty, numbers
	 * and logicals keep their type, and every other cell becomes text rendered with the given
	 * Group.
	 */
	private Token.Value getCellEntryValue(com.f1j.ss.Cell cell, Group group)
	{
		if (cell == null)
		{
			return Token.Empty.EMPTY;
		}

		if (cell.isNumber())
		{
			return Token.Number.create(cell.getNumber());
		}

		if (cell.isLogical())
		{
			return Token.Boolean.create(cell.getLogical());
		}

		CharBuffer text = new CharBuffer();
		cell.getText(text, group);
		return Token.Text.create(text);
	}

	/**
	 * Base contract for every callable: validate checks a call when its expression is validated,
	 * and evaluate runs on each use. The typed evaluateDouble and evaluateCharBuffer defaults
	 * convert evaluate's result through the context. A subclass whose evaluate wraps one of those
	 * typed methods must override it, or the two defaults would call each other without end.
	 */
	abstract class FunctionDefinition
	{
		/**
		 * The resources argument selects the localized name; macro and user definitions ignore it.
		 */
		abstract StringToken getName(com.f1j.ss.matrix.pvt.Resources resources);
		/**
		 * The old name may be null when a function has no legacy spelling.
		 */
		abstract StringToken getOldName();
		/**
		 * Extra accepted spellings for the same definition; null means there are none.
		 */
		String[] getAlternateNames() { return null; }
		abstract void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException;
		/**
		 * Bit mask of the contexts a call may appear in, tested by checkContext against the
		 * caller's single context value.
		 */
		protected abstract short getAllowedContext();
		abstract Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException;
		boolean isDeprecated() { return false; }

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return context.evaluateDouble(evaluate(context, args));
		}

		CharBuffer evaluateCharBuffer(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return context.evaluateCharBuffer(evaluate(context, args));
		}

		/**
		 * The localized name comes from the matrix group's core resources.
		 */
		String getLocalName()
		{
			return getName(Functions.this.m_matrixGroup.getCoreResources()).toString();
		}

		boolean isMacro()
		{
			return false;
		}

		boolean isUserFunctionDefinition()
		{
			return false;
		}

		/**
		 * The default defers to the argument list; ROWNUM, EVAL, SECTIONCOUNT and macros override
		 * the answer.
		 */
		boolean isStaticComparisonExpression(Token.TokenList args)
		{
			return args.isStaticComparisonExpression();
		}

		/**
		 * Exact-count check: a required count of 0 to 4 maps to a count-specific error and any
		 * larger count to a generic one; a matching count throws nothing.
		 */
		protected final void checkArgCount(Token.TokenList args, int required) throws MatrixException
		{
			int errorCode = 0;
			if (args.size() != required)
			{
				switch (required)
				{
					case 0:
						errorCode = 1073741967;
						break;
					case 1:
						errorCode = 1073741968;
						break;
					case 2:
						errorCode = 1073741969;
						break;
					case 3:
						errorCode = 1073741970;
						break;
					case 4:
						errorCode = 1073741971;
						break;
					default:
						errorCode = 1073741966;
				}
			}

			if (errorCode != 0)
			{
				throw new MatrixException(errorCode);
			}
		}

		/**
		 * Range check: when min equals max it defers to the exact form; otherwise too few
		 * arguments pick an error by min and too many pick one by max. With min 0 the too-few
		 * branch can never fire, so COUNT with (0, 1) only rejects calls with two or more
		 * arguments.
		 */
		protected final void checkArgCount(Token.TokenList args, int min, int max) throws MatrixException
		{
			int count = args.size();
			int errorCode = 0;

			if (min == max)
			{
				checkArgCount(args, min);
			}
			else if (count < min)
			{
				switch (min)
				{
					case 1:
						errorCode  = 1073741972;
						break;
					case 2:
						errorCode  = 1073741973;
						break;
					case 3:
						errorCode  = 1073741974;
						break;
					default:
						errorCode = 1073741966;
						break;
				}
			}
			else if (count > max)
			{
				switch (max)
				{
					case 0:
						errorCode  = 1073741967;
						break;
					case 1:
						errorCode  = 1073741975;
						break;
					case 2:
						errorCode  = 1073741976;
						break;
					case 3:
						errorCode  = 1073741977;
						break;
					case 4:
						errorCode  = 1073741978;
						break;
					default:
						errorCode  = 1073741979;
						break;
				}
			}

			if (errorCode != 0)
			{
				throw new MatrixException(errorCode);
			}
		}

		/**
		 * Passes when any bit of the caller's context overlaps getAllowedContext. On failure the
		 * error is chosen first by a single-bit allowed mask (2, 4 or 8), then by the caller's
		 * context value, and last by a generic code. EVAL maps 2, 4 and 8 to sheet, section and
		 * cell validation.
		 */
		protected final void checkContext(short context) throws MatrixException
		{
			short allowedContext = getAllowedContext();

			// Example: SELECT allows 6, which is bits 2 and 4; a call from context 8 gives 8 & 6 =
			// 0 and fails with the section-or-sheet path skipped, because 6 is not a single bit.
			if ((context & allowedContext) == 0)
			{
				if (allowedContext == 2)
				{
					throw new MatrixException(1073742009);
				}

				if (allowedContext == 4)
				{
					throw new MatrixException(1073742010);
				}

				if (allowedContext == 8)
				{
					throw new MatrixException(1073742011);
				}

				// Reached only when the allowed mask has several bits, so the message names the
				// context the call was made from instead.
				if (context == 8)
				{
					throw new MatrixException(1073742012);
				}

				if (context == 4)
				{
					throw new MatrixException(1073742013);
				}

				if (context == 2)
				{
					throw new MatrixException(1073742014);
				}

				if (context == 1)
				{
					throw new MatrixException(1073742015);
				}

				if (context == 16)
				{
					throw new MatrixException(1073742016);
				}

				if (context == 32)
				{
					throw new MatrixException(1073742017);
				}

				throw new MatrixException(1073742018);
			}
		}
	}

	/**
	 * Constructing any subclass instance registers it, which is how each anonymous field below
	 * joins the registry without an explicit list.
	 */
	abstract class SystemFunctionDefinition extends FunctionDefinition
	{
		protected SystemFunctionDefinition()
		{
			super();

			registerSystemFunction(this);
		}
	}

	/**
	 * Wraps a user macro whose body is a stored token list; each call is expanded by substituting
	 * argument tokens for parameter identifiers rather than by binding variables.
	 */
	class MacroDefinition extends FunctionDefinition
	{
		private MacroImpl m_macro;

		protected MacroDefinition(MacroImpl macro)
		{
			super();

			m_macro = macro;
		}

		boolean isMacro()
		{
			return true;
		}

		/**
		 * Judged on the expanded body, since only the substituted expression shows whether the
		 * call is static.
		 */
		boolean isStaticComparisonExpression(Token.TokenList args)
		{
			return substituteParms(args).isStaticComparisonExpression();
		}

		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return m_macro.getSharedName().getTokenizedName();
		}

		/**
		 * A macro has a single name, so the null resources argument is never used.
		 */
		StringToken getOldName()
		{
			return getName(null);
		}

		/**
		 * Copies the definition tokens and replaces the i-th declared parameter identifier with
		 * the i-th argument, in order. Example: for a macro declared with parameters (a, b) and
		 * called with (x+1, y), every a becomes x+1 and every b becomes y. Callers must not pass
		 * more arguments than there are parameters, which validate enforces.
		 */
		Token.TokenList substituteParms(Token.TokenList parms)
		{
			// Copying first keeps the stored definition unchanged across calls with different
			// arguments.
			Token.TokenList list = (Token.TokenList)m_macro.getDefinitionTokens().copy();
			for(int i = 0; i < parms.size(); i++)
			{
				Token.Identifier parm = (Token.Identifier)m_macro.getDeclarationToken().getParms().get(i);
				list = (Token.TokenList)list.substituteIdentifier(parm, parms.get(i));
			}

			return list;
		}

		/**
		 * Requires an exact argument count and reports the macro name with the expected and actual
		 * counts. The expanded body is validated only while validationInfo has not yet recorded
		 * this macro's shared name. Failures are rewrapped with the macro name so the message says
		 * which macro failed.
		 */
		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			int expectedArgs = m_macro.getDeclarationToken().getParms().size();
			if (args.size() != expectedArgs)
			{
				String expected = Integer.toString(expectedArgs);
				String actual = Integer.toString(args.size());
				throw new MatrixException(1073742038,
					getName(null).toString(), expected, actual);
			}

			if(! validationInfo.macroHasBeenValidated(m_macro.getSharedName().toString()))
			{
				Token.TokenList list = substituteParms(args);
				try
				{
					list.validate(validationInfo);
				}
				catch(MatrixException e)
				{
					throw new MatrixException(e, 1073742020, getName(null).toString());
				}
			}
		}

		/**
		 * 126 admits every context bit except 1.
		 */
		protected short getAllowedContext()
		{
			return 126;
		}

		/**
		 * The body is expanded again on each call and handed to the context; errors from the body
		 * are rewrapped with the macro name.
		 */
		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			try
			{
				return context.invoke(substituteParms(args));
			}
			catch(MatrixException e)
			{
				throw new MatrixException(e, 1073742066, getName(null).toString());
			}
		}
	}

	/**
	 * Wraps a reflected Java member; the context performs the invocation and receives this
	 * definition so it can reach the member through getMember.
	 */
	class UserFunctionDefinition extends FunctionDefinition
	{
		private final JavaReflection.Member m_member;

		protected UserFunctionDefinition(JavaReflection.Member member)
		{
			super();

			m_member = member;
		}

		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getOldName();
		}

		/**
		 * The member's full name serves as both the localized and the old name.
		 */
		StringToken getOldName()
		{
			return getStringToken(m_member.getFullName());
		}

		boolean isUserFunctionDefinition()
		{
			return true;
		}

		/**
		 * No count or context check is made here; only the argument expressions themselves are
		 * validated.
		 */
		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			args.validate(validationInfo);
		}

		protected short getAllowedContext()
		{
			// 127 admits every context bit from 1 through 64.
			return 127;
		}

		JavaReflection.Member getMember()
		{
			return m_member;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return  context.evaluateUserDefinedFunction(this, args);
		}
	}

	/**
	 * SELECT narrows the records: the context facet is replaced by a reset shallow copy filtered
	 * by the single argument, and the number of records left is returned. The narrowed facet stays
	 * in the context for later steps, and nothing restores the old one.
	 */
	final SystemFunctionDefinition SELECT = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741833);
		}

		StringToken getOldName()
		{
			return getStringToken("select");
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			args.validate(validationInfo);
			checkArgCount(args, 1);
		}

		protected short getAllowedContext()
		{
			return 6;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Number.create(evaluateDouble(context, args));
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			// The copy is installed before filtering, so the argument is evaluated with the new
			// facet current.
			Facet oldFacet = context.getFacet();
			Token token = args.get(0);
			Facet newFacet = oldFacet.shallowCopy();
			newFacet.reset();
			context.setFacet(newFacet);
			OrderedRecordSet set = newFacet.filter(context, token);
			newFacet.changeSet(set);

			return newFacet.size();
		}
	};

	/**
	 * INCLUDE adds records back: matches are taken from a reset copy and combined into a deep copy
	 * of the current facet, which then becomes current. The count returned is the size of the
	 * combined facet.
	 */
	final SystemFunctionDefinition INCLUDE = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741834);
		}

		StringToken getOldName()
		{
			return getStringToken("include");
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			args.validate(validationInfo);
			checkArgCount(args, 1);
		}

		protected short getAllowedContext()
		{
			return 6;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Number.create(evaluateDouble(context, args));
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			// Deep-copying first lets combine change this copy without touching the facet object
			// the caller had installed.
			Facet oldFacet = context.getFacet().deepCopy();
			Token token = args.get(0);
			Facet newFacet = oldFacet.shallowCopy();
			newFacet.reset();
			context.setFacet(newFacet);
			OrderedRecordSet set = newFacet.filter(context, token);
			newFacet.changeSet(set);
			oldFacet.combine(newFacet);
			context.setFacet(oldFacet);

			return oldFacet.size();
		}
	};

	/**
	 * EXCLUDE removes the records that match the argument from a deep copy of the facet and
	 * installs the copy; filter is an alternate name for it.
	 */
	final SystemFunctionDefinition EXCLUDE = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741835);
		}

		StringToken getOldName()
		{
			return getStringToken("exclude");
		}

		String[] getAlternateNames()
		{
			return new String[]{"filter"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			args.validate(validationInfo);
			checkArgCount(args, 1);
		}

		protected short getAllowedContext()
		{
			return 6;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Number.create(evaluateDouble(context, args));
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			Facet oldFacet = context.getFacet();
			Token token = args.get(0);
			OrderedRecordSet set = oldFacet.filter(context, token);
			Facet newFacet = oldFacet.deepCopy();
			newFacet.subtract(set);
			context.setFacet(newFacet);

			// Returns how many records were removed, not how many remain: 10 records with 3
			// matching leave 7 in the new facet and return 3.
			return set.getCount();
		}
	};

	/**
	 * Orders group sets for GROUP and DETAIL. Leading unary signs on the whole argument flip a
	 * shared sign, and signs on each list item flip that item's own sign. The stripped expressions
	 * are evaluated once per set to give the keys that SetComparer compares. Example: -(a, -b)
	 * strips to signBit -1, giving a the sign -1 and b the sign +1.
	 */
	private static void sortSets(Invoker.Context context, SetComparer.SetCompareInfo[] sets, Token token) throws MatrixException
	{
		int signBit = 1;
		int[] signs;
		Token.UnaryOp unaryOp;
		Token.TokenList sortExpressions;
		Token.TokenList expressions;

		// A unary plus leaves the sign as it is, but it must still be peeled off so the inner
		// expression is reached.
		while (token.isNegative() || token.isPositive())
		{
			unaryOp = (Token.UnaryOp) token;
			if (unaryOp.isNegative())
			{
				signBit *= -1;
			}
			token = unaryOp.getExpression();
		}

		// A single expression is wrapped in a one-item list, so one key and several keys are
		// handled the same way below.
		if (token.isTokenList())
		{
			sortExpressions = (Token.TokenList) token;
		}
		else
		{
			sortExpressions = new Token.TokenList();
			sortExpressions.add(token);
		}

		signs = new int[sortExpressions.size()];
		expressions = new Token.TokenList();
		for (int i = 0; i < signs.length; i++)
		{
			Token expression = sortExpressions.get(i);

			signs[i] = signBit;
			while (expression.isNegative() || expression.isPositive())
			{
				unaryOp = (Token.UnaryOp) expression;
				if (unaryOp.isNegative())
				{
					signs[i] *= -1;
				}
				expression = unaryOp.getExpression();
			}
			expressions.add(expression);
		}

		// Evaluate the expressions and assign the sort expression values
		// to the group set.
		for (SetComparer.SetCompareInfo info : sets)
		{
			// The row is cleared and the facet is switched to this set's records, so the sort key
			// is evaluated over that group's rows only.
			context.setRow(null, 0);
			context.getFacet().changeSet(info.getSet());
			// The cast holds because evaluating a token list yields a value list with one entry
			// per sort key.
			info.setSortValues((Token.ValueList) context.evaluate(expressions));
		}

		// Arrays.sort on objects is stable, so sets with equal keys keep the order they had in the
		// array.
		Arrays.sort(sets, new SetComparer(signs, context.getGroup()));
	}

	/**
	 * GROUP splits the current records into sections. A static comparison argument is evaluated
	 * once and its result bursts directly. Otherwise each record is bucketed by its argument
	 * value, the buckets are sorted, one section is burst per bucket, and the bucket count is
	 * returned.
	 */
	final SystemFunctionDefinition GROUP = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741836);
		}

		StringToken getOldName()
		{
			return getStringToken("group");
		}

		String[] getAlternateNames()
		{
			return new String[]{"foreach", "gruop"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			args.validate(validationInfo);
			checkArgCount(args, 1, 2);
		}

		protected short getAllowedContext()
		{
			return 6;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Number.create(evaluateDouble(context, args));
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			Token constraintExpression = args.get(0);
			Invoker.Context sectionContext = context.shallowCopy();

			// In the static case there are no buckets to sort, so a second sort argument is
			// rejected.
			if (constraintExpression.isStaticComparisonExpression())
			{
				if (args.size() > 1)
				{
					throw new MatrixException(1073742026);
				}

				Token.Value result = sectionContext.evaluate(constraintExpression);

				// A list result bursts once per value. A number goes to the count form of burst,
				// truncated to int, so 3.7 becomes 3 and a null number becomes 0. Any other single
				// value is wrapped in a one-item list.
				if (result.isValueList())
				{
					return sectionContext.burst((Token.ValueList)result);
				}

				if (result.isNumber())
				{
					double value = ((Token.Number)result).getValue();
					return sectionContext.burst(Token.Number.isNull(value) ? 0 : ((int) value));
				}
				Token.ValueList list = new Token.ValueList();
				list.add(result);
				return sectionContext.burst(list);
			}
			else
			{
				// create a map of unique group expression values and their associate rows
				Facet facet = sectionContext.getFacet();

				// if there are no records, then we are done
				if (facet.getSet().getCount() == 0)
				{
					return 0;
				}

				ResultSet resultSet = facet.getResultSet();
				// The initial map size is capped at 2000: 5000 records start with capacity 2000,
				// 40 records start with 40, and the map grows as needed.
				int capacity = Math.min(resultSet.getSet().getCount(), 2000);
				// Records share a bucket when their values are equal under Token.Value's equals
				// and hashCode. HashMap order is arbitrary, which is why the buckets are sorted
				// afterwards.
				HashMap<Token.Value, SetComparer.SetCompareInfo> groups = new HashMap<>(capacity);

				OrderedRecordSet.Iterator iter = facet.getSet().iterator();
				while (iter.hasNext())
				{
					int row = iter.next();
					// Rows are set on the section context copy, not on the caller's context
					// object.
					sectionContext.setRow(resultSet.getRow(row), row);
					Token.Value constraint = sectionContext.evaluate(constraintExpression);
					SetComparer.SetCompareInfo info = groups.get(constraint);
					OrderedRecordSet set;

					if (info == null)
					{
						set = new OrderedRecordSet();
						// The first record with a given value creates its bucket, and that value
						// is kept in the SetCompareInfo.
						groups.put(constraint, new SetComparer.SetCompareInfo(constraint, set));
					}
					else
					{
						set = info.getSet();
					}
					set.add(row);
				}

				SetComparer.SetCompareInfo[] sets = new SetComparer.SetCompareInfo[groups.size()];
				sets = groups.values().toArray(sets);

				// If there are 2 expressions then the 2nd expression is used
				// to sort the groups, else the 1st expression is used.
				Token sortExpression;
				if (args.size() == 2)
				{
					sortExpression = args.get(1);
				}
				else
				{
					sortExpression = constraintExpression;
				}

				// Sorting and bursting run with a reset shallow copy of the facet installed, and
				// sortSets switches that copy's set to each bucket in turn.
				Facet newFacet = facet.shallowCopy();
				newFacet.reset();
				sectionContext.setFacet(newFacet);

				Functions.sortSets(sectionContext, sets, sortExpression);

				sectionContext.burst(sets);

				// The result is the number of distinct values: records with values N, S, N return
				// 2.
				return sets.length;
			}
		}
	};

	/**
	 * DETAIL bursts one section per record. When its one argument is a static comparison
	 * expression it behaves like the static branch of GROUP. Otherwise each record becomes its own
	 * set, ordered by the optional sort argument or left in facet order.
	 */
	final SystemFunctionDefinition DETAIL = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741837);
		}

		StringToken getOldName()
		{
			return null;
		}

		String[] getAlternateNames()
		{
			return new String[]{"deatil"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			args.validate(validationInfo);
			checkArgCount(args, 0, 1);
		}

		protected short getAllowedContext()
		{
			return 6;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Number.create(evaluateDouble(context, args));
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			Facet facet = context.getFacet();
			Invoker.Context sectionContext = context.shallowCopy();

			if (args.size() == 1 && args.get(0).isStaticComparisonExpression())
			{
				Token.Value result = sectionContext.evaluate(args.get(0));

				if (result.isValueList())
				{
					return sectionContext.burst((Token.ValueList)result);
				}

				if (result.isNumber())
				{
					double value = ((Token.Number)result).getValue();
					return sectionContext.burst(Token.Number.isNull(value) ? 0 : ((int) value));
				}
				Token.ValueList list = new Token.ValueList();
				list.add(result);
				return sectionContext.burst(list);
			}
			else
			{
				// if there are no records, then we are done
				if (facet.size() == 0)
				{
					return 0;
				}

				// Every record in the facet is moved into it's own group.
				// the user supplied sort expression defines the sort order.
				SetComparer.SetCompareInfo[] sets;
				// The array is sized from facet.size(), and every set gets Empty as its value
				// because there is no grouping key.
				sets = new SetComparer.SetCompareInfo[facet.size()];
				OrderedRecordSet.Iterator iter = facet.getSet().iterator();
				int i = 0;
				while (iter.hasNext())
				{
					OrderedRecordSet set = new OrderedRecordSet();
					set.add(iter.next());
					sets[i] = new SetComparer.SetCompareInfo(Token.Empty.EMPTY, set);
					i++;
				}

				Facet newFacet = facet.shallowCopy();
				newFacet.reset();
				sectionContext.setFacet(newFacet);

				// With no argument sortSets is skipped, so sections follow the facet's own record
				// order.
				if (args.size() == 1)
				{
					Functions.sortSets(sectionContext, sets, args.get(0));
				}

				sectionContext.burst(sets);

				return sets.length;
			}
		}
	};

	/**
	 * ROLLUP collapses records on a deep copy of the facet using the constraint and the aggregate
	 * list arguments. It installs the copy and returns its size, and the facet object the caller
	 * had is left unchanged.
	 */
	final SystemFunctionDefinition ROLLUP = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741838);
		}

		StringToken getOldName()
		{
			return getStringToken("rollup");
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			args.validate(validationInfo);
			checkArgCount(args, 2);
		}

		protected short getAllowedContext()
		{
			return 6;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Number.create(evaluateDouble(context, args));
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			Token constraint = args.get(0);
			Token aggrList = args.get(1);
			Facet oldFacet = context.getFacet();
			Facet newFacet = oldFacet.deepCopy();
			newFacet.rollup(context, constraint, aggrList);
			context.setFacet(newFacet);
			return newFacet.size();
		}
	};

	/**
	 * NOW returns the current time as a spreadsheet serial number; the date-part functions also
	 * use it when they get no argument. Its validate skips argument validation because it requires
	 * zero arguments.
	 */
	final SystemFunctionDefinition NOW = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741839);
		}

		StringToken getOldName()
		{
			return getStringToken("now");
		}

		String[] getAlternateNames()
		{
			return new String[]{"getdate", "sysdate", "currenttime", "currentdate"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkArgCount(args, 0);
		}

		protected short getAllowedContext()
		{
			return 127;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args)
		{
			return Token.Number.create(evaluateDouble(context, args));
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args)
		{
			return DateTime.getCurrentExcelTime();
		}
	};

	/**
	 * Base for YEAR through SECOND: each takes an optional serial number, defaults to now, and
	 * returns one field of the DateTime the number is decoded into.
	 */
	private abstract class DateTimeFunctionDefinition extends SystemFunctionDefinition
	{
		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			args.validate(validationInfo);
			checkArgCount(args, 0, 1);
		}

		protected short getAllowedContext()
		{
			return 127;
		}

		protected DateTime getDateTimeInfo(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			double number;

			// if a number was passed in, use that
			if (args.size() == 1)
			{
				number = context.evaluateDouble(args.get(0));
			}
			else
			{
				number = NOW.evaluateDouble(context, args);
			}

			// A null number decodes as serial 0 instead of failing.
			DateTime dateTime = new DateTime(Token.Number.isNull(number) ? 0 : number);
			// Decoding uses the basic locale info of the book's Group.
			dateTime.numberToDateTime(context.getBook().getGroup().getBasicLocaleInfo(), 0);
			return dateTime;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Number.create(evaluateDouble(context, args));
		}

		/**
		 * Subclasses must supply this, because evaluate above wraps it.
		 */
		abstract double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException;

	}

	final SystemFunctionDefinition YEAR = new DateTimeFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741840);
		}

		StringToken getOldName()
		{
			return getStringToken("year");
		}

		// Each date-part subclass only picks its own field from the decoded DateTime; validation,
		// context and the default come from the base.
		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return getDateTimeInfo(context, args).m_nYear;
		}
	};

	final SystemFunctionDefinition QUARTER = new DateTimeFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741841);
		}

		StringToken getOldName()
		{
			return getStringToken("quarter");
		}

		String[] getAlternateNames()
		{
			return new String[]{"qtr"};
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return getDateTimeInfo(context, args).m_nQuarter;
		}
	};

	final SystemFunctionDefinition MONTH = new DateTimeFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741842);
		}

		StringToken getOldName()
		{
			return getStringToken("month");
		}

		String[] getAlternateNames()
		{
			return new String[]{"mon"};
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return getDateTimeInfo(context, args).m_nMonth;
		}
	};

	final SystemFunctionDefinition DAY = new DateTimeFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741843);
		}

		StringToken getOldName()
		{
			return getStringToken("day");
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return getDateTimeInfo(context, args).m_nDay;
		}
	};

	final SystemFunctionDefinition HOUR = new DateTimeFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741844);
		}

		StringToken getOldName()
		{
			return getStringToken("hour");
		}

		String[] getAlternateNames()
		{
			return new String[]{"hr"};
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return getDateTimeInfo(context, args).m_nHour;
		}
	};

	final SystemFunctionDefinition MINUTE = new DateTimeFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741845);
		}

		StringToken getOldName()
		{
			return getStringToken("minute");
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return getDateTimeInfo(context, args).m_nMinute;
		}
	};

	final SystemFunctionDefinition SECOND = new DateTimeFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741846);
		}

		StringToken getOldName()
		{
			return getStringToken("second");
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return getDateTimeInfo(context, args).m_nSecond;
		}
	};

	/**
	 * SHEET reads or renames the output sheet. In context 2, the sheet context, it takes up to two
	 * arguments and sets the sheet name and optionally its code name. In the other allowed
	 * contexts only the zero-argument read is accepted.
	 */
	final SystemFunctionDefinition SHEET = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741847);
		}

		StringToken getOldName()
		{
			return getStringToken("sheet");
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			args.validate(validationInfo);

			if (validationInfo.getContext() == 2)
			{
				checkArgCount(args, 0, 2);
			}
			else
			{
				checkArgCount(args, 0);
			}
		}

		protected short getAllowedContext()
		{
			return 14;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Text.create(evaluateCharBuffer(context, args));
		}

		CharBuffer evaluateCharBuffer(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			// Reading returns the current sheet name; writing returns the new name, and a null
			// evaluation becomes an empty name.
			if (args.size() == 0)
			{
				return new CharBuffer(context.getMatrixSheet().getSheetName());
			}
			else
			{
				CharBuffer value = context.evaluateCharBuffer(args.get(0));

				if (value == null)
				{
					value = new CharBuffer();
				}

				context.getMatrixSheet().setSheetName(value.toString());

				if (args.size() == 2)
				{
					CharBuffer codeName = context.evaluateCharBuffer(args.get(1));

					if (codeName == null)
					{
						codeName = new CharBuffer();
					}

					context.getMatrixSheet().setSheetCodeName(codeName.toString());
				}

				return value;
			}
		}
	};

	/**
	 * NAME defines a workbook name for the current output. In section context the name is added to
	 * the section's named range; in cell context it is defined at the destination cells.
	 */
	final SystemFunctionDefinition NAME = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741848);
		}

		StringToken getOldName()
		{
			return getStringToken("name");
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			args.validate(validationInfo);
			checkArgCount(args, 1);
		}

		protected short getAllowedContext()
		{
			return 12;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			CharBuffer cbName = context.evaluateCharBuffer(args.get(0));
			if (cbName == null)
			{
				cbName = new CharBuffer();
			}

			if (context.isContext((short) 4))
			{
				SectionBuilder section = context.getSection();
				section.addToNamedRange(cbName.toString());
			}
			else
			{
				int row;
				int col;
				String sheet = context.getMatrixSheet().getSheetName();

				// When both sections are leaves there is a single destination cell. Otherwise
				// every row leaf is paired with every column leaf, so 2 row leaves and 3 column
				// leaves define the same name 6 times.
				if (context.getRowSection().isLeaf() && context.getColSection().isLeaf())
				{
					row = context.getRowSection().getDestinationOffset();
					col = context.getColSection().getDestinationOffset();
					context.getInvoker().addDefinedName(cbName.toString(), sheet, row, col);
				}
				else
				{
					for (SectionBuilder rowSection : context.getRowSection().getLeaves(true))
					{
						row = rowSection.getDestinationOffset();
						for (SectionBuilder colSection : context.getColSection().getLeaves(true))
						{
							col = colSection.getDestinationOffset();
							context.getInvoker().addDefinedName(cbName.toString(), sheet, row, col);
						}
					}
				}
			}

			return Token.Empty.EMPTY;
		}
	};

	/**
	 * CELLS returns, as text, a reference to the output cells produced by the named sections.
	 * Every argument must be an identifier, and validate binds each one to the matching name in
	 * the matrix range's namespace so that evaluation does not look it up again.
	 */
	final SystemFunctionDefinition CELLS = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741849);
		}

		StringToken getOldName()
		{
			return null;
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());

			for (int i = 0; i < args.size(); i++)
			{
				Token token = args.get(i);
				if (token.isIdentifier() == false)
				{
					throw new MatrixException(1073741982);
				}

				Token.Identifier identifier = (Token.Identifier)token;
				String dsName = identifier.getName().getLastKnownName();
				NameSpace.Name section = validationInfo.getMatrixRange().getNameSpace().find(dsName);
				if (section == null)
				{
					throw new MatrixException(1073742008, dsName);
				}

				// update the reference so it doesn't need to be looked up again.
				identifier.setName(section);
			}

			// The count check runs after binding, so a non-identifier or unknown name is reported
			// before a count error; from 1 to 999 arguments are accepted.
			checkArgCount(args, 1, 999);
		}

		protected short getAllowedContext()
		{
			// 72 admits context bits 8 and 64.
			return 72;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Text.create(evaluateCharBuffer(context, args));
		}

		CharBuffer evaluateCharBuffer(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			Region region = new Region(context.getBook());
			// The arguments are copied because matched names are removed from this list while it
			// is being iterated.
			Token.TokenList mutableArgs = (Token.TokenList)args.copy();

			String sheetName = null;
			// A sheet name goes into the reference only during a callback; otherwise null is
			// passed as the sheet.
			if (context.isCallback())
			{
				sheetName = context.getMatrixSheet().getSheetName();
			}

			// First see if any of the cells() arguments (ds names) are actually the names of matrix columns.
			for (Iterator iter = mutableArgs.iterator(); iter.hasNext();)
			{
				Token.Identifier identifier = (Token.Identifier)iter.next();
				Name name = identifier.getName();

				// Determine if this ds name is actually a column name.
				if (context.getMatrixRange().getMatrixRange().getColumns().find(name) != null)
				{
					// Names are tried as columns first. A name matched here is removed, so it is
					// not tried again as a row, and each matching column leaf is paired with every
					// row leaf of the current row section.
					ArrayList sections = context.getColSection().findLeaves(name, true);
					if (sections.size() > 0)
					{
						iter.remove();
						// for each row at the current cell builder level, add this section
						for (SectionBuilder sb : (ArrayList<SectionBuilder>) sections)
						{
							for (SectionBuilder rb : context.getRowSection().getLeaves(true))
							{
								region.add(sheetName, rb.getDestinationOffset(), sb.getDestinationOffset());
							}
						}
					}
				}
			}

			// Next see if any of the cells() arguments (ds names) are actually the names of matrix rows.
			for (Iterator iter = mutableArgs.iterator(); iter.hasNext();)
			{
				Token.Identifier identifier = (Token.Identifier)iter.next();
				Name name = identifier.getName();

				// Determine if this ds name is actually a matrix row.
				if (context.getMatrixRange().getMatrixRange().getRows().find(name) != null)
				{
					// A row name pairs each matching row leaf with every column leaf of the
					// current column section.
					ArrayList sections = context.getRowSection().findLeaves(name, true);
					if (sections.size() > 0)
					{
						iter.remove();
						// for each column at the current cell builder level, add this section
						for (SectionBuilder sb : (ArrayList<SectionBuilder>) sections)
						{
							for (SectionBuilder cb : context.getColSection().getLeaves(true))
							{
								region.add(sheetName, sb.getDestinationOffset(), cb.getDestinationOffset());
							}
						}
					}
				}
			}

			// Any name still left matched neither columns nor rows, and it is checked with
			// verifySectionExists by its last known name.
			for (Iterator iter = mutableArgs.iterator(); iter.hasNext();)
			{
				Token.Identifier identifier = (Token.Identifier)iter.next();
				Name name = identifier.getName();
				context.getMatrixRange().verifySectionExists(name.getLastKnownName());
			}

			String s = region.unparse(context.getBasicLocaleInfo());
			// An empty region yields null instead of empty text.
			return (s.length() == 0) ? null : new CharBuffer(s);
		}
	};

	/**
	 * _CELLS is the single-argument form for cell context, under the old name cells. It looks for
	 * column leaves with the name and falls back to row leaves, then pairs each one with the
	 * current cell's row or column.
	 */
	final SystemFunctionDefinition _CELLS = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741850);
		}

		StringToken getOldName()
		{
			return getStringToken("cells");
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkArgCount(args, 1);
			checkContext(validationInfo.getContext());

			Token token = args.get(0);

			if (token.isIdentifier() == false)
			{
				throw new MatrixException(1073741982);
			}

			Token.Identifier identifier = (Token.Identifier)token;
			String dsName = identifier.getName().getLastKnownName();
			NameSpace.Name section = validationInfo.getMatrixRange().getNameSpace().find(dsName);

			if (section == null)
			{
				throw new MatrixException(1073742008, dsName);
			}

			// update the reference so it doesn't need to be looked up again.
			identifier.setName(section);
		}

		protected short getAllowedContext()
		{
			return 8;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Text.create(evaluateCharBuffer(context, args));
		}

		CharBuffer evaluateCharBuffer(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			Name name = ((Token.Identifier)args.get(0)).getName();
			boolean isColumn = true;
			// Column leaves take precedence; row leaves are searched only when no column leaf
			// matches.
			ArrayList sections = context.getColSection().findLeaves(name, false);

			if (sections.size() == 0)
			{
				isColumn = false;
				sections = context.getRowSection().findLeaves(name,false);
			}

			if (sections.size() == 0)
			{
				context.getMatrixRange().verifySectionExists(name.getLastKnownName());
			}

			Region region = new Region(context.getBook());
			int count = sections.size();
			for (int i = 0; i < count; i++)
			{
				SectionBuilder sb = (SectionBuilder)sections.get(i);
				int offset = sb.getDestinationOffset();
				if (isColumn)
				{
					region.add(null, context.getCurrentRow(), offset);
				}
				else
				{
					region.add(null, offset, context.getCurrentCol());
				}
			}

			// Unlike CELLS, an empty region still returns a text buffer rather than null.
			String s = region.unparse(context.getBasicLocaleInfo());
			return new CharBuffer(s);
		}
	};

	/**
	 * IF evaluates only the branch chosen by a boolean condition; a non-boolean condition is an
	 * error rather than being coerced.
	 */
	final SystemFunctionDefinition IF = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741851);
		}

		StringToken getOldName()
		{
			return getStringToken("if");
		}

		String[] getAlternateNames()
		{
			return new String[]{"iff"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			args.validate(validationInfo);
			checkArgCount(args, 2, 3);
		}

		protected short getAllowedContext()
		{
			return 127;
		}

		// Shared by the three typed paths, so the condition is checked the same way on each.
		private boolean testCondition(Invoker.Context context, Token token) throws MatrixException
		{
			Token.Value value = context.evaluate(token);
			if (!value.isBoolean())
				throw new MatrixException(1073741996);
			return ((Token.Boolean)value).getValue();
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			if (testCondition(context, args.get(0)))
			{
				return context.evaluate(args.get(1));
			}
			else if (args.size() == 3)
			{
				return context.evaluate(args.get(2));
			}

			// With two arguments a false condition gives Empty here, the null number on the double
			// path and null text on the text path.
			return Token.Empty.EMPTY;
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			if (testCondition(context, args.get(0)))
			{
				return context.evaluateDouble(args.get(1));
			}
			else if (args.size() == 3)
			{
				return context.evaluateDouble(args.get(2));
			}

			return context.evaluateDouble(Token.Number.NULL);
		}

		CharBuffer evaluateCharBuffer(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			if (testCondition(context, args.get(0)))
			{
				return context.evaluateCharBuffer(args.get(1));
			}
			else if (args.size() == 3)
			{
				return context.evaluateCharBuffer(args.get(2));
			}

			return context.evaluateCharBuffer(Token.Text.NULL);
		}

	};

	final SystemFunctionDefinition TOTEXT = new SystemFunctionDefinition()
	{
		// Parsed formats are cached per pattern text for as long as this registry lives, so a
		// repeated pattern is parsed once.
		private HashMap<CharBuffer, ValueFormat> m_valueFormats = new HashMap<>();

		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741852);
		}

		StringToken getOldName()
		{
			return getStringToken("totext");
		}

		String[] getAlternateNames()
		{
			return new String[]{"text", "tostring", "str", "cstr", "to_char"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			args.validate(validationInfo);
			checkArgCount(args, 0, 2);
		}

		protected short getAllowedContext()
		{
			return 127;
		}

		// Packs a number, boolean or text into a Value so the ValueFormat can render it; a boolean
		// is tested against the shared TRUE instance.
		private Token.Text format(Invoker.Context context, Token.Value o, ValueFormat valueFormat) throws MatrixException
		{
			Value value = new Value();
			if (o.isNumber())
			{
				value.setValue(context.evaluateDouble(o));
			}
			else if (o.isBoolean())
			{
				value.setValue(o == Token.Boolean.TRUE);
			}
			else
			{
				value.setValue(context.evaluateCharBuffer(o));
			}

			FormatBuffer fb = new FormatBuffer();
			valueFormat.format(context.getGroup(), value, fb);
			return Token.Text.create(fb);
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			// No arguments give null text; one argument is a plain text conversion with no format.
			if (args.size() == 0)
			{
				return Token.Text.NULL;
			}
			else if (args.size() == 1)
			{
				return Token.Text.create(context.evaluateCharBuffer(args.get(0)));
			}
			else
			{
				Token.Value value = context.evaluate(args.get(0));
				// A null value stays null text instead of being formatted.
				if (value.isNull())
				{
					return Token.Text.NULL;
				}

				CharBuffer pattern = context.evaluateCharBuffer(args.get(1));

				// A null pattern is treated as an empty pattern.
				if (pattern == null)
				{
					pattern = new CharBuffer();
				}

				ValueFormat valueFormat = this.m_valueFormats.get(pattern);

				if (valueFormat == null)
				{
					valueFormat = new ValueFormat();

					// Parsing uses the book Group and its locale info. A pattern that fails to
					// parse raises an error naming the pattern and is not cached.
					if (! valueFormat.parse(context.getGroup(), pattern, null, context.getGroup().getBasicLocaleInfo()))
					{
						throw new MatrixException(1073742021, pattern.toString());
					}

					m_valueFormats.put(pattern, valueFormat);
				}

				// A list is formatted element by element into a new list of the same size.
				if (value.isValueList())
				{
					Token.ValueList orig = (Token.ValueList)value;
					Token.ValueList list = new Token.ValueList(orig.size());
					for (Token.Value v : orig.getArrayList())
					{
						list.add(format(context, v, valueFormat));
					}
					return list;
				}

				return format(context, value, valueFormat);
			}
		}

	};

	final SystemFunctionDefinition TONUMBER = new SystemFunctionDefinition()
	{
		// Groups built for a locale id are cached here, so repeated calls with the same language
		// and country reuse one Group.
		private final HashMap<Integer, Group> m_groups = new HashMap<>();

		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741853);
		}

		StringToken getOldName()
		{
			return getStringToken("tonumber");
		}

		String[] getAlternateNames()
		{
			return new String[]{"number", "to_number", "num", "tonum", "to_num", "cint", "cdbl"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			args.validate(validationInfo);
			checkArgCount(args,0, 3);
		}

		protected short getAllowedContext()
		{
			return 127;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Number.create(evaluateDouble(context, args));
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			if (args.size() == 0)
			{
				return context.evaluateDouble(Token.Number.NULL);
			}

			Token.Value text = context.evaluate(args.get(0));
			if (text.isNull())
			{
				return context.evaluateDouble(Token.Number.NULL);
			}

			if (! text.isText())
			{
				// Numbers and booleans are converted by the context without any text parsing.
				return context.evaluateDouble(text);
			}

			CharBuffer stringVal = context.evaluateCharBuffer(text);
			if (stringVal == null || stringVal.length() == 0)
			{
				return context.evaluateDouble(Token.Number.NULL);
			}

			// Without a language argument the book's own Group parses the text.
			int lcid = 0;
			Group group = context.getMatrixGroup().getBook().getGroup();

			if (args.size() >= 2)
			{
				CharBuffer language = context.evaluateCharBuffer(args.get(1));

				if (language == null)
				{
					language = new CharBuffer();
				}

				// The language id is OR-ed with a country id: the one given as a third argument,
				// or else the language's default country.
				lcid = language2LocaleID(language.toString());

				int defaultCountry = 0;
				if (args.size() >= 3)
				{
					CharBuffer country = context.evaluateCharBuffer(args.get(2));

					if (country == null)
					{
						country = new CharBuffer();
					}

					defaultCountry = country2LocaleID(country.toString());
				}
				else
				{
					defaultCountry = Locale.getDefaultCountry(lcid);
				}

				lcid |= defaultCountry;

				if (m_groups.containsKey(lcid))
				{
					group = m_groups.get(lcid);
				}
				else
				{
					// A new Group keeps the UI locale of the book's Group but parses with the
					// chosen locale id.
					group = new Group(group.getUILocale(), lcid);
					m_groups.put(lcid, group);
				}
			}

			Value value = new Value();

			// The lock is held for both parse attempts and is released in the outer finally,
			// including on the early returns.
			group.getLock();
			try
			{
				value.stringToNumber(group, stringVal, null);

				if (value.isNumber())
				{
					return value.getNumber();
				}

				// ok, couldn't handle it at first, now lets try to clip the number out of the string

				boolean minus = false;
				StringParser sp = null;
				sp = group.getStringParser(stringVal);

				try
				{
					// Skips every character before the first digit, and any '-' seen on the way
					// marks the result negative. Example: text such as Total: -42 skips to the 4,
					// remembers the minus, and returns -42 when clipDouble reads 42.
					char c = sp.getNextCharWithoutAdvance();
					while (c != '\0' && !Character.isDigit(c))
					{
						if (c == '-')
						{
							minus = true;
						}

						// skip to next char
						sp.getNextChar();
						c = sp.getNextCharWithoutAdvance();
					}

					BasicLocaleInfo basicLocaleInfo = group.getBasicLocaleInfo();

					// clipDouble reads from the first digit using the locale's thousands and
					// decimal separators; if it fails the result is NaN rather than an error.
					if (!sp.clipDouble(basicLocaleInfo.m_ctThousandsSeparator,
									   basicLocaleInfo.m_ctDecimalSeparator))
					{
						return Double.NaN;
					}

					if (minus)
					{
						return (-sp.m_nDouble);
					}
					else
					{
						return (sp.m_nDouble);
					}
				}
				finally
				{
					// The parser borrowed from the Group is handed back even when clipping fails.
					group.release(sp);
				}

			}
			finally
			{
				group.releaseLock();
			}
		}

	};

	/**
	 * ERROR always throws: with an argument the message text goes into the exception, and without
	 * one a fixed error is raised.
	 */
	final SystemFunctionDefinition ERROR = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741854);
		}

		StringToken getOldName()
		{
			return getStringToken("error");
		}

		String[] getAlternateNames()
		{
			return new String[]{"err", "msg", "msgbox", "alert", "messagebox"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			args.validate(validationInfo);
			checkArgCount(args, 0, 1);
		}

		protected short getAllowedContext()
		{
			return 127;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			if (args.size() == 1)
			{
				CharBuffer message = context.evaluateCharBuffer(args.get(0));
				throw new MatrixException(1073741965, (message == null ? "" : message.toString()));
			}
			throw new MatrixException(1073741999);
		}

	};

	/**
	 * FORMAT sets, through the context, the value format for the current cell's output; it is
	 * allowed only in cell context and yields Empty.
	 */
	final SystemFunctionDefinition FORMAT = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741855);
		}

		StringToken getOldName()
		{
			return getStringToken("format");
		}

		String[] getAlternateNames()
		{
			return new String[]{"fmt"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			args.validate(validationInfo);
			checkArgCount(args, 1);
		}

		protected short getAllowedContext()
		{
			return 8;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			CharBuffer fmt = context.evaluateCharBuffer(args.get(0));
			if (fmt == null)
			{
				fmt = new CharBuffer();
			}

			context.setValueFormat(fmt);
			return Token.Empty.EMPTY;
		}

	};

	/**
	 * UPPER returns an upper-cased copy of its text, and null input stays null.
	 */
	final SystemFunctionDefinition UPPER = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741856);
		}

		StringToken getOldName()
		{
			return getStringToken("upper");
		}

		String[] getAlternateNames()
		{
			return new String[]{"toupper", "uppercase", "touppercase", "ucase"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			args.validate(validationInfo);
			checkArgCount(args, 1);
		}

		protected short getAllowedContext()
		{
			return 127;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Text.create(evaluateCharBuffer(context, args));
		}

		CharBuffer evaluateCharBuffer(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			CharBuffer value = context.evaluateCharBuffer(args.get(0));
			if (value == null)
			{
				return null;
			}

			// Works on a copy, so the buffer returned by the context is not modified.
			CharBuffer upper = new CharBuffer(value);
			upper.toUpperCase();
			return upper;
		}

	};

	final SystemFunctionDefinition LOWER = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741857);
		}

		StringToken getOldName()
		{
			return getStringToken("lower");
		}

		String[] getAlternateNames()
		{
			return new String[]{"tolower", "lowercase", "tolowercase", "lcase"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			args.validate(validationInfo);
			checkArgCount(args, 1);
		}

		protected short getAllowedContext()
		{
			return 127;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Text.create(evaluateCharBuffer(context, args));
		}

		CharBuffer evaluateCharBuffer(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			CharBuffer value = context.evaluateCharBuffer(args.get(0));
			if (value == null)
			{
				return null;
			}

			CharBuffer lower = new CharBuffer(value);
			lower.toLowerCase();
			return lower;
		}

	};

	/**
	 * TRIM trims a copy of its text; ltrim and rtrim resolve to this same definition. Unlike UPPER
	 * and LOWER it calls checkContext, though its mask admits every bit.
	 */
	final SystemFunctionDefinition TRIM = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741858);
		}

		StringToken getOldName()
		{
			return getStringToken("trim");
		}

		String[] getAlternateNames()
		{
			return new String[]{"ltrim", "rtrim"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			args.validate(validationInfo);
			checkArgCount(args, 1);
		}

		protected short getAllowedContext()
		{
			return 127;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Text.create(evaluateCharBuffer(context, args));
		}

		CharBuffer evaluateCharBuffer(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			CharBuffer value = context.evaluateCharBuffer(args.get(0));
			if (value == null)
			{
				return null;
			}

			CharBuffer trim = new CharBuffer(value);
			trim.trim();
			return trim;
		}

	};

	/**
	 * ROW gives the current output row as a 1-based number, so row offset 0 is row 1.
	 */
	final SystemFunctionDefinition ROW = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741859);
		}

		StringToken getOldName()
		{
			return getStringToken("row");
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			args.validate(validationInfo);
			checkArgCount(args, 0);
		}

		protected short getAllowedContext()
		{
			return 8;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Number.create(evaluateDouble(context, args));
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return (context.getCurrentRow() + 1);
		}

	};

	final SystemFunctionDefinition COL = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741860);
		}

		StringToken getOldName()
		{
			return getStringToken("col");
		}

		String[] getAlternateNames()
		{
			return new String[]{"column"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			args.validate(validationInfo);
			checkArgCount(args, 0);
		}

		protected short getAllowedContext()
		{
			return 8;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Text.create(evaluateCharBuffer(context, args));
		}

		// Formats a reference in row 0 for the current column and drops its last character, the
		// row number 1, leaving the column letters; a reference such as AB1 becomes AB.
		CharBuffer evaluateCharBuffer(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			int col = context.getCurrentCol();
			String s = context.getBook().formatRCNr(0, col);
			String s2 = s.substring(0, (s.length())-1);	// drop the trailing row number of the first row

			return new CharBuffer(s2);
		}
	};

	/**
	 * ROWNUM returns the context's current record number and reports itself as non-static, so it
	 * is not evaluated only once.
	 */
	final SystemFunctionDefinition ROWNUM = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741861);
		}

		StringToken getOldName()
		{
			return getStringToken("rownum");
		}

		String[] getAlternateNames()
		{
			return new String[]{"recordnum"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkArgCount(args, 0);
		}

		protected short getAllowedContext()
		{
			return 127;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Number.create(evaluateDouble(context, args));
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return context.getRowNumber();
		}

		boolean isStaticComparisonExpression(Token.TokenList args)
		{
			return false;
		}
	};

	/**
	 * GETNAME looks up a defined name by its text, relative to the destination cell in cell
	 * context and to cell 0,0 elsewhere. A lookup failure gives null text instead of an error.
	 */
	final SystemFunctionDefinition GETNAME = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741862);
		}

		StringToken getOldName()
		{
			return getStringToken("getname");
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			args.validate(validationInfo);
			checkArgCount(args, 1);
		}

		protected short getAllowedContext()
		{
			return 127; // context dependent
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Text.create(evaluateCharBuffer(context, args));
		}

		CharBuffer evaluateCharBuffer(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			CharBuffer arg = context.evaluateCharBuffer(args.get(0));

			int row = 0;
			int col = 0;
			if (context.isContext((short) 8))
			{
				row = context.getRowSection().getDestinationOffset();
				col = context.getColSection().getDestinationOffset();
			}

			try
			{
				String name = context.getBook().getDefinedName(arg == null ? "" : arg.toString(), row, col);
				return new CharBuffer(name);
			}
			catch (F1Exception e)
			{
				return context.evaluateCharBuffer(Token.Text.NULL);
			}
		}

	};

	/**
	 * SECTIONCOUNT counts the sections produced for a named data source, and it reports itself as
	 * a static comparison expression. Validation binds the identifier like CELLS does.
	 */
	final SystemFunctionDefinition SECTIONCOUNT = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741864);
		}

		StringToken getOldName()
		{
			return getStringToken("sectioncount");
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkArgCount(args, 1);
			checkContext(validationInfo.getContext());

			Token token = args.get(0);
			if (token.isIdentifier() == false)
			{
				throw new MatrixException(1073741982);
			}

			Token.Identifier identifier = (Token.Identifier)token;
			String dsName = identifier.getName().getLastKnownName();
			NameSpace.Name section = validationInfo.getMatrixRange().getNameSpace().find(dsName);
			if (section == null)
			{
				throw new MatrixException(1073742008, dsName);
			}
			// In section context the name must also be found in the validation's section tree.
			if (validationInfo.getContext() == 4 && validationInfo.getSectionTree().find(section) == null)
			{
				throw new MatrixException(1073742008, identifier.getName().getName());
			}

			// update the reference so it doesn't need to be looked up again.
			identifier.setName(section);
		}

		protected short getAllowedContext()
		{
			return 28;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Number.create(evaluateDouble(context, args));
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			Token nameToken = args.get(0);
			if (nameToken.isIdentifier() == false)
			{
				throw new MatrixException(1073741982);
			}

			Name name = ((Token.Identifier)nameToken).getName();

			double sectionCount;
			// In section context sections are counted under the current section; otherwise column
			// sections are tried first and row sections only when none match.
			if (context.isContext((short) 4))
			{
				SectionBuilder section = context.getSection();
				sectionCount = section.findSections(name).getList().size();
			}
			else
			{
				sectionCount = context.getColSection().findSections(name).getList().size();
				if (sectionCount == 0)
				{
					sectionCount = context.getRowSection().findSections(name).getList().size();
				}
			}

			// either it was an invalid section or a section that had no rows
			if (sectionCount == 0)
			{
				context.getMatrixRange().verifySectionExists(name.getLastKnownName());
			}

			return sectionCount;
		}

		boolean isStaticComparisonExpression(Token.TokenList args)
		{
			return true;
		}

	};

	/**
	 * SIZE sets a section's size in section context. No arguments pass -1 for both dimensions. One
	 * argument sets both to the same converted width, with a negative value clamped to 0. Two
	 * arguments set width and height separately.
	 */
	final SystemFunctionDefinition SIZE = new SystemFunctionDefinition()
	{

		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741865);
		}

		StringToken getOldName()
		{
			return getStringToken("size");
		}

		String[] getAlternateNames()
		{
			return new String[]{"resize", "autosize"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());

			args.validate(validationInfo);
			checkArgCount(args, 0, 2);
		}

		protected short getAllowedContext()
		{
			return 4;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			SectionBuilder section = context.getSection();

			if (args.size() == 0)
			{
				section.setSize(-1, -1);

				return Token.Empty.EMPTY;
			}

			if (args.size() == 1)
			{
				int width = (int)context.evaluateDouble(args.get(0));

				if (Token.Number.isNull(width))
				{
					width = 0;
				}

				if (width < 0)
				{
					width = 0;
				}

				width = context.getBook().convertColWidth(width, false);

				section.setSize(width, width);

				return Token.Empty.EMPTY;
			}

			double width = context.evaluateDouble(args.get(0));
			double height = context.evaluateDouble(args.get(1));
			if (Token.Number.isNull(width)) width = 0;
			if (Token.Number.isNull(height)) height = 0;
			// A height of zero or less becomes 9.9999999E07 before conversion, so SIZE(10, 0)
			// passes 10 and 99999999 to convertColWidth.
			if (height <= 0) height = 9.9999999E07;

			// Both values are truncated to int and then go through convertColWidth.
			width = context.getBook().convertColWidth((int) width, false);
			height = context.getBook().convertColWidth((int) height, false);
			section.setSize((int) width, (int) height);

			return Token.Empty.EMPTY;
		}

	};

	/**
	 * MERGE attaches a merge key, Empty when there is no argument. In section context it goes on
	 * the section; in cell context it is added for every leaf row and column pair.
	 */
	final SystemFunctionDefinition MERGE = new SystemFunctionDefinition()
	{

		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741866);
		}

		StringToken getOldName()
		{
			return getStringToken("merge");
		}

		String[] getAlternateNames()
		{
			return new String[]{"mergecells", "mergecell"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			args.validate(validationInfo);
			checkArgCount(args, 0, 1);
		}

		protected short getAllowedContext()
		{
			return 12;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			Token.Value mergeKey = Token.Empty.EMPTY;
			if (args.size() > 0)
			{
				mergeKey = context.evaluate(args.get(0));
			}

			if (context.isContext((short) 4))
			{
				SectionBuilder section = context.getSection();
				section.setMergeKey(mergeKey);
			}
			else
			{
				for (SectionBuilder rowSection : context.getRowSection().getLeaves(true))
				{
					int row = rowSection.getDestinationOffset();
					for (SectionBuilder colSection : context.getColSection().getLeaves(true))
					{
						int col = colSection.getDestinationOffset();

						context.getMatrixRange().addMerge(row, col, mergeKey);
					}
				}
			}
			return Token.Empty.EMPTY;
		}

	};

	/**
	 * WRITE sends its argument's value to the current cell and also returns it, so it can sit
	 * inside a larger expression. When the context says to skip the write, the value is still
	 * returned.
	 */
	final SystemFunctionDefinition WRITE = new SystemFunctionDefinition()
	{

		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741869);
		}

		StringToken getOldName()
		{
			return getStringToken("write");
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			args.validate(validationInfo);
			checkArgCount(args, 1);
		}

		protected short getAllowedContext()
		{
			return 8;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			// evaluate the argument concerned
			Token.Value result = context.evaluate(args.get(0));
			if (!context.skipWriteFunctionWrite())
			{
				context.writeOutput(result, false, false);
			}
			return result;
		}

	};

	/**
	 * FORMULA writes its first argument as a formula between beginLocaleNeutral and
	 * endLocaleNeutral; the finally block ends that mode even when evaluation throws. The optional
	 * second argument must be boolean and is passed as the last flag of writeOutput.
	 */
	final SystemFunctionDefinition FORMULA = new SystemFunctionDefinition()
	{

		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741870);
		}

		StringToken getOldName()
		{
			return null;
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			args.validate(validationInfo);
			checkArgCount(args, 1, 2);
		}

		protected short getAllowedContext()
		{
			return 8;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			context.beginLocaleNeutral();
			try
			{
				boolean fString = false;

				// evaluate the argument concerned
				Token.Value result = context.evaluate(args.get(0));

				// grab the second argument if supplied
				if (args.size() > 1)
				{
					Token.Value forString = context.evaluate(args.get(1));
					if (!forString.isBoolean())
					{
						throw new MatrixException(1073742029);
					}
					fString = (forString == Token.Boolean.TRUE);
				}

				context.writeOutput(result, true, fString);
				return Token.Empty.EMPTY;
			}
			finally
			{
				context.endLocaleNeutral();
			}
		}

	};

	/**
	 * ISNULL tests for null with one argument and works as a coalesce with two: the second
	 * argument is evaluated only when the first is null.
	 */
	final SystemFunctionDefinition ISNULL = new SystemFunctionDefinition()
	{

		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741871);
		}

		StringToken getOldName()
		{
			return getStringToken("isnull");
		}

		String[] getAlternateNames()
		{
			return new String[]{"null"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			args.validate(validationInfo);
			checkArgCount(args, 1, 2);
		}

		protected short getAllowedContext()
		{
			return 127;
		}
		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			Token.Value arg = context.evaluate(args.get(0));
			if (args.size() == 1)
			{
				return arg.isNull() ? Token.Boolean.TRUE : Token.Boolean.FALSE;
			}
			else
			{
				return arg.isNull() ? context.evaluate(args.get(1)) : arg;
			}
		}

	};

	/**
	 * Base for aggregates: exactly one argument, any context but bit 1, and a ValueIterator that
	 * feeds either the items of a list result or one value per record.
	 */
	private abstract class AggregateFunctionDefinition extends SystemFunctionDefinition
	{
		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			args.validate(validationInfo);
			checkArgCount(args, 1);
		}

		protected short getAllowedContext()
		{
			return 126;
		}

		/**
		 * Chooses its mode from one evaluation of the expression in the caller's context. A list
		 * result is walked directly; any other result is discarded, and the expression is
		 * evaluated again for each record of the current facet. Callers must check hasNext before
		 * each next call.
		 */
		protected class ValueIterator
		{
			private Invoker.Context m_context;
			private Token m_expression;
			private Iterator<Token.Value> m_listIter;
			private OrderedRecordSet.Iterator m_setIter;
			private ResultSet m_resultSet;
			private int m_estimatedSize;

			protected ValueIterator(Invoker.Context context, Token.TokenList args) throws MatrixException
			{
				m_expression = args.get(0);
				// a list value is iterated directly, otherwise the expression is evaluated per record
				Token.Value result = context.evaluate(m_expression);
				if (result.isValueList())
				{
					m_context = context;
					m_listIter = ((Token.ValueList)result).iterator();
					m_estimatedSize = ((Token.ValueList)result).size();
					return;
				}
				// Record mode works on a shallow copy, so setRow calls go to the copy rather than
				// to the caller's context object.
				m_context = context.shallowCopy();
				Facet facet = context.getFacet();
				m_resultSet = facet.getResultSet();
				m_setIter = facet.getSet().iterator();
				// The estimate is the list size or the facet's record count, and it is used only
				// to size result collections.
				m_estimatedSize = facet.getSet().getCount();
			}

			int getEstimatedSize()
			{
				return m_estimatedSize;
			}

			boolean isListIter()
			{
				return m_listIter != null;
			}

			boolean hasNext()
			{
				if (isListIter())
				{
					return m_listIter.hasNext();
				}
				else
				{
					return m_setIter.hasNext();
				}
			}

			/**
			 * In record mode each call moves the copy to the next row and evaluates the expression
			 * there.
			 */
			Token.Value next() throws MatrixException
			{
				if (m_listIter != null)
				{
					return m_listIter.next();
				}

				int row = m_setIter.next();
				m_context.setRow(m_resultSet.getRow(row), row);
				return m_context.evaluate(m_expression);
			}

			double nextDouble() throws MatrixException
			{
				if (m_listIter != null)
				{
					return m_context.evaluateDouble(m_listIter.next());
				}

				int row = m_setIter.next();
				m_context.setRow(m_resultSet.getRow(row), row);
				return m_context.evaluateDouble(m_expression);
			}

			CharBuffer nextCharBuffer() throws MatrixException
			{
				if (m_listIter != null)
				{
					return m_context.evaluateCharBuffer(m_listIter.next());
				}

				int row = m_setIter.next();
				m_context.setRow(m_resultSet.getRow(row), row);
				return m_context.evaluateCharBuffer(m_expression);
			}
		}
	}

	/**
	 * FIRST returns the first non-null value, or Empty when every value is null or there are none.
	 */
	final SystemFunctionDefinition FIRST = new AggregateFunctionDefinition()
	{

		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741872);
		}

		StringToken getOldName()
		{
			return getStringToken("first");
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			ValueIterator values = new ValueIterator(context, args);
			while(values.hasNext())
			{
				Token.Value value = values.next();
				if(!value.isNull()) return value;
			}
			return Token.Empty.EMPTY;
		}

	};

	/**
	 * LAST keeps the latest non-null value, or Empty when there is none.
	 */
	final SystemFunctionDefinition LAST = new AggregateFunctionDefinition()
	{

		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741898);
		}

		StringToken getOldName()
		{
			return null;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			Token.Value lastValue = Token.Empty.EMPTY;
			ValueIterator values = new ValueIterator(context, args);
			while(values.hasNext())
			{
				Token.Value value = values.next();
				if(!value.isNull()) lastValue = value;
			}
			return lastValue;
		}

	};

	/**
	 * NTH picks the n-th non-null value, counting from 1 at the start for positive n and from the
	 * end for negative n.
	 */
	final SystemFunctionDefinition NTH = new AggregateFunctionDefinition()
	{

		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741909);
		}

		StringToken getOldName()
		{
			return null;
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			args.validate(validationInfo);
			checkArgCount(args, 2);
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			Token.Empty emptyValue = Token.Empty.EMPTY;
			ValueIterator values = new ValueIterator(context, args);

			// The index is truncated toward zero, and 0 gives Empty.
			double index = (int) context.evaluateDouble(args.get(1));
			int n = (int) (Token.Number.isNull(index) ? 0 : index);
			if(n == 0) return emptyValue;

			// if positive - find nth value
			if(n > 0)
			{
				int counter = 0;
				while(values.hasNext())
				{
					Token.Value value = values.next();
					if(value.isNull()) continue;
					counter++;
					if(counter == n) return value;
				}
				// A positive n beyond the number of non-null values gives Empty.
				return emptyValue;
			}
			else // if negative - find nth value from end
			{
				// A negative n needs all values collected first. Example: 5 non-null values with n
				// = -1 give position 4, the last value; n = -6 gives position -1 and returns
				// Empty.
				Token.ValueList valueList = new Token.ValueList(values.getEstimatedSize());
				while(values.hasNext())
				{
					Token.Value value = values.next();
					if(!value.isNull()) valueList.add(value);
				}
				int position = valueList.size() + n;

				return (position >= 0) ? valueList.get(position) : emptyValue;
			}
		}
	};

	/**
	 * VALUES collects every non-null value into a list, in iteration order.
	 */
	final SystemFunctionDefinition VALUES = new AggregateFunctionDefinition()
	{

		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741873);
		}

		StringToken getOldName()
		{
			return getStringToken("values");
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			ValueIterator values = new ValueIterator(context, args);
			Token.ValueList valueList = new Token.ValueList(values.getEstimatedSize());
			while(values.hasNext())
			{
				Token.Value value = values.next();
				if(!value.isNull()) valueList.add(value);
			}
			return valueList;
		}

	};

	/**
	 * DISTINCT keeps the first occurrence of each non-null value, and LinkedHashSet preserves that
	 * order, so values a, b, a, c give a, b, c.
	 */
	final SystemFunctionDefinition DISTINCT = new AggregateFunctionDefinition()
	{

		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741874);
		}

		StringToken getOldName()
		{
			return getStringToken("distinct");
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			ValueIterator values = new ValueIterator(context, args);
			// use a set in order to manage uniqueness
			LinkedHashSet<Token.Value> set = new LinkedHashSet<>(values.getEstimatedSize());
			while(values.hasNext())
			{
				Token.Value value = values.next();
				if(!value.isNull()) set.add(value);
			}

			// get set contents into valueList
			Token.ValueList valueList = new Token.ValueList(set.size());
			for(Token.Value val : set)
			{
				valueList.add(val);
			}

			return valueList;
		}

	};

	/**
	 * COUNT with no argument returns the facet's record count; with one argument it counts values.
	 */
	final SystemFunctionDefinition COUNT = new AggregateFunctionDefinition()
	{

		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741875);
		}

		StringToken getOldName()
		{
			return getStringToken("count");
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			args.validate(validationInfo);
			checkArgCount(args, 0, 1);
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			int count = 0;
			if (args.size() == 0)
			{
				count = context.getFacet().size();
			}
			else
			{
				ValueIterator values = new ValueIterator(context, args);
				while (values.hasNext())
				{
					Token.Value value = values.next();
					// booleans count only when true
					if (value.isBoolean())
					{
						if (value == Token.Boolean.TRUE)
						{
							count++;
						}
					}
					else // other values count when not empty
					{
						if (!value.isNull())
						{
							count++;
						}
					}
				}
			}

			// Example: the values TRUE, FALSE, 7 and an empty value count 2.
			return Token.Number.create(count);
		}

	};

	/**
	 * SUM adds non-null numbers; with none it returns 0 rather than null.
	 */
	final SystemFunctionDefinition SUM = new AggregateFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741876);
		}

		StringToken getOldName()
		{
			return getStringToken("sum");
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Number.create(evaluateDouble(context, args));
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			double sum = 0;
			ValueIterator values = new ValueIterator(context, args);
			while (values.hasNext())
			{
				double value = values.nextDouble();
				if (!Token.Number.isNull(value))
				{
					sum += value;
				}
			}
			return sum;
		}

	};

	/**
	 * AVERAGE divides the sum of non-null numbers by their count, and with none it returns the
	 * null number. Example: 2, null, 4 average to 3.
	 */
	final SystemFunctionDefinition AVERAGE = new AggregateFunctionDefinition()
	{

		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741877);
		}

		StringToken getOldName()
		{
			return getStringToken("average");
		}

		String[] getAlternateNames()
		{
			return new String[]{"avg"};
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Number.create(evaluateDouble(context, args));
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			double sum = 0;
			int count = 0;
			ValueIterator values = new ValueIterator(context, args);
			while(values.hasNext())
			{
				double value = values.nextDouble();
				if(!Token.Number.isNull(value))
				{
					sum += value;
					count++;
				}
			}
			if (count == 0) return context.evaluateDouble(Token.Number.NULL);
			return sum / count;
		}

	};

	/**
	 * MAX keeps the value that compares greatest under the context Group's ordering; nulls are
	 * skipped, and Empty is returned when no value is left.
	 */
	final SystemFunctionDefinition MAX = new AggregateFunctionDefinition()
	{

		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741878);
		}

		StringToken getOldName()
		{
			return getStringToken("max");
		}

		String[] getAlternateNames()
		{
			return new String[]{"maximum", "greatest"};
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			// at the start we have no maximum value
			Token.Value max = Token.Empty.EMPTY;
			Group group = context.getGroup();
			ValueIterator values = new ValueIterator(context, args);
			while(values.hasNext())
			{
				Token.Value value = values.next();

				if (value.isNull())
					continue;

				// check if this a value that is bigger than the current maximum
				try
				{
					// Empty is tested by identity as the marker for no maximum yet. Values that
					// cannot be compared raise ClassCastException, which is reported with both
					// type names.
					if (max == Token.Empty.EMPTY|| max.compareTo(value, group) < 0)
						max = value;
				} catch(ClassCastException e)
				{
					Resources resources = context.getResources();
					throw new MatrixException(1073741930, value.getTypeAsString(resources), max.getTypeAsString(resources));
				}
			}
			return max;
		}

	};

	/**
	 * MIN mirrors MAX with the comparison reversed.
	 */
	final SystemFunctionDefinition MIN = new AggregateFunctionDefinition()
	{

		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741879);
		}

		StringToken getOldName()
		{
			return getStringToken("min");
		}

		String[] getAlternateNames()
		{
			return new String[]{"minimum", "least"};
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			// at the start we have no minimum value
			Token.Value min = Token.Empty.EMPTY;
			Group group = context.getGroup();
			ValueIterator values = new ValueIterator(context, args);
			while(values.hasNext())
			{
				Token.Value value = values.next();
				if(value.isNull()) continue;

				try
				{
					if(min == Token.Empty.EMPTY || min.compareTo(value, group) > 0)
						min = value;
				}catch(ClassCastException e)
				{
					Resources resources = context.getResources();
					throw new MatrixException(1073741930, value.getTypeAsString(resources), min.getTypeAsString(resources));
				}
			}
			return min;
		}

	};

	/**
	 * PRODUCT multiplies non-null numbers; with none it returns 0, not the empty product 1.
	 * Example: 2, null, 3 give 6.
	 */
	final SystemFunctionDefinition PRODUCT = new AggregateFunctionDefinition()
	{

		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741880);
		}

		StringToken getOldName()
		{
			return getStringToken("product");
		}

		String[] getAlternateNames()
		{
			return new String[]{"prod"};
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Number.create(evaluateDouble(context, args));
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			double product = 1;
			boolean nonNullValueEncountered = false;
			ValueIterator values = new ValueIterator(context, args);
			while(values.hasNext())
			{
				double value = values.nextDouble();
				if(!Token.Number.isNull(value))
				{
					nonNullValueEncountered = true;
					product *= value;
				}
			}
			return nonNullValueEncountered ? product : 0;
		}

	};

	/**
	 * STDEV is the square root of the sample variance from VAR, and a null variance stays null.
	 * Example: 2, 4, 6 give variance 4 and deviation 2.
	 */
	final SystemFunctionDefinition STDEV = new AggregateFunctionDefinition()
	{

		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741881);
		}

		StringToken getOldName()
		{
			return getStringToken("stdev");
		}

		String[] getAlternateNames()
		{
			return new String[]{"stddev"};
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Number.create(evaluateDouble(context, args));
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			double stdev = VAR.evaluateDouble(context, args);
			if (!Token.Number.isNull(stdev)) stdev = Math.sqrt(stdev);
			return stdev;
		}
	};

	/**
	 * STDEVP is the square root of VARP's population variance, and a null variance stays null.
	 */
	final SystemFunctionDefinition STDEVP = new AggregateFunctionDefinition()
	{

		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741882);
		}

		StringToken getOldName()
		{
			return getStringToken("stdevp");
		}

		String[] getAlternateNames()
		{
			return new String[]{"stddevp"};
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Number.create(evaluateDouble(context, args));
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			double stdev = VARP.evaluateDouble(context, args);
			if (!Token.Number.isNull(stdev)) stdev = Math.sqrt(stdev);
			return stdev;
		}
	};

	/**
	 * VAR makes two passes: AVERAGE's own iterator gives the mean, then a second iterator sums
	 * squared differences, so in record mode the argument is evaluated per record in each pass. It
	 * divides by count - 1, and fewer than 2 values give the null number. Example: 2, 4, 6 have
	 * mean 4, squares 4 + 0 + 4 = 8, and variance 8 / 2 = 4.
	 */
	final SystemFunctionDefinition VAR = new AggregateFunctionDefinition()
	{

		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741883);
		}

		StringToken getOldName()
		{
			return getStringToken("var");
		}

		String[] getAlternateNames()
		{
			return new String[]{"variance", "varience"};
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Number.create(evaluateDouble(context, args));
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			double avg = AVERAGE.evaluateDouble(context, args);
			double var = 0;
			int count = 0;
			ValueIterator values = new ValueIterator(context, args);
			while(values.hasNext())
			{
				double value = values.nextDouble();
				if(!Token.Number.isNull(value))
				{
					double diff = value - avg;
					var += diff * diff;
					count++;
				}
			}
			if (count < 2) return context.evaluateDouble(Token.Number.NULL);
			else return var / (count - 1);
		}

	};

	/**
	 * VARP divides by the count instead, so 2, 4, 6 give 8 / 3, about 2.667. One value gives 0 and
	 * no values give the null number.
	 */
	final SystemFunctionDefinition VARP = new AggregateFunctionDefinition()
	{

		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741884);
		}

		StringToken getOldName()
		{
			return getStringToken("varp");
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Number.create(evaluateDouble(context, args));
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			double avg = AVERAGE.evaluateDouble(context, args);
			double var = 0;
			int count = 0;
			ValueIterator values = new ValueIterator(context, args);
			while(values.hasNext())
			{
				double value = values.nextDouble();
				if(!Token.Number.isNull(value))
				{
					double diff = value - avg;
					var += diff * diff;
					count++;
				}
			}
			if (count < 1) return context.evaluateDouble(Token.Number.NULL);
			else if (count == 1) return 0;
			else return var / count;
		}

	};

	/**
	 * EVAL parses text as an expression at run time, validates it against the validation info for
	 * the current context, and invokes it. Context 1 gets no validation.
	 */
	final SystemFunctionDefinition EVAL = new SystemFunctionDefinition()
	{

		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741885);
		}

		StringToken getOldName()
		{
			return getStringToken("eval");
		}

		String[] getAlternateNames()
		{
			return new String[]{"evaluate"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			args.validate(validationInfo);
			checkArgCount(args, 1);
		}

		protected short getAllowedContext()
		{
			return 127;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			CharBuffer arg = context.evaluateCharBuffer(args.get(0));
			if (arg == null)
			{
				arg = new CharBuffer();
			}
			// Parsing uses the book Group's locale info, reached through the outer registry's
			// matrix group.
			Token.TokenList list = context.getMatrixGroup().getParser()
				.parse(arg, m_matrixGroup.getBook().getGroup().getBasicLocaleInfo());

			ValidationInfo validationInfo = null;

			// Each context value builds the matching validation info, so text evaluated in cell
			// context is checked as a cell expression.
			switch (context.getContext())
			{
				case 1:
					break;
				case 2:
					validationInfo = ValidationInfo.createSheetValidationInfo(context.getMatrixSheet().getOriginalSheet().getMatrixInfo());
					break;
				case 4:
					validationInfo = ValidationInfo.createSectionValidationInfo(context.getSection().getRangeSection());
					break;
				case 8:
					validationInfo = ValidationInfo.createCellValidationInfo(context.getMatrixRange().getMatrixRange());
					break;
				case 16:
					validationInfo = ValidationInfo.createSectionSecurityValidationInfo(context.getSection().getRangeSection());
					break;
				case 32:
					validationInfo = ValidationInfo.createSheetSecurityValidationInfo(context.getMatrixSheet().getOriginalSheet().getMatrixInfo());
					break;
				default:
					assert false : "assertion: eval, unknown validation context";
					break;
			}

			if (validationInfo != null)
			{
				list.validate(validationInfo);
			}

			return context.invoke(list);
		}

		// Always non-static, since the expression is only known at run time.
		boolean isStaticComparisonExpression(Token.TokenList args)
		{
			return false;
		}

	};

	/**
	 * EXTRACT takes a substring when its second argument is a number and a regular-expression
	 * capture otherwise; mid, left, substring and substr are alternate names.
	 */
	final SystemFunctionDefinition EXTRACT = new SystemFunctionDefinition()
	{

		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741886);
		}

		StringToken getOldName()
		{
			return getStringToken("extract");
		}

		String[] getAlternateNames()
		{
			return new String[]{"mid", "left", "substring", "substr"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			args.validate(validationInfo);
			checkArgCount(args, 2, 3);
		}

		protected short getAllowedContext()
		{
			return 127;
		}

		// The whole text must match the pattern, and group 1 is returned: the pattern (\d+)-.* on
		// 42-x yields 42. No match, or a pattern with no group, gives null text.
		private CharBuffer extract(Invoker.Context context, CharBuffer text, CharBuffer expression) throws MatrixException
		{
			Matcher matcher = context.getExtractPattern(expression).matcher(text.toString());
			if (matcher.matches() && matcher.groupCount() > 0)
			{
				return new CharBuffer(matcher.group(1));
			}
			else
			{
				return context.evaluateCharBuffer(Token.Text.NULL);
			}
		}

		// Positions are 1-based and negative ones count from the end, -1 being the last character.
		// Example with length 6: beg 2 and end 4 give start 1 and stop 4; beg -3 and end -1 give
		// start 3 and stop 6. Bounds outside the text are clamped, and a start past the stop gives
		// blank text.
		private CharBuffer substring(Invoker.Context context, CharBuffer text, int beg, int end) throws MatrixException
		{
			int start = beg + (beg < 0 ? text.length() + 1 : 0);
			int stop = end + (end < 0 ? text.length() + 1 : 0);
			start--;
			if (start < 0)
			{
				start = 0;
			}
			if (stop > text.length())
			{
				stop = text.length();
			}
			if (start > stop)
			{
				return context.evaluateCharBuffer(Token.Text.BLANK);
			}
			return text.substring(start, stop);
		}

		// A non-negative count takes that many leading characters and a negative one that many
		// trailing characters, clamped to the whole text. Example with length 6: 3 maps to
		// positions 1 to 3, and -2 maps to positions 5 to 6.
		private CharBuffer substring(Invoker.Context context, CharBuffer text, int beg) throws MatrixException
		{
			if (beg >= 0)
			{
				return substring(context, text, 1, beg);
			}
			int start = text.length() + beg + 1;
			if (start < 1)
			{
				start = 1;
			}
			return substring(context, text, start, text.length());
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Text.create(evaluateCharBuffer(context, args));
		}

		CharBuffer evaluateCharBuffer(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			CharBuffer text = context.evaluateCharBuffer(args.get(0));
			if (text == null)
			{
				text = new CharBuffer();
			}

			// The second argument is evaluated once to choose the mode; a number selects the
			// substring forms, and anything else is read as a pattern.
			Token.Value arg2 = context.evaluate(args.get(1));
			if (arg2.isNumber())
			{
				Token.Value v2 = arg2;
				if (args.size() == 3)
				{
					return substring(context, text, (int) context.evaluateDouble(v2), (int) context.evaluateDouble(args.get(2)));
				}
				else
				{
					return substring(context, text, (int) context.evaluateDouble(v2));
				}
			}
			else
			{
				CharBuffer pattern = context.evaluateCharBuffer(arg2);
				if (pattern == null)
				{
					pattern = new CharBuffer();
				}

				return extract(context, text, pattern);
			}
		}

	};

	/**
	 * DATE builds a serial number from up to seven integer parts: year, month, day, hour, minute,
	 * second and a seventh time part. Missing parts default to year 1900, month 1, day 1 and zero
	 * time, so DATE(y, 3) gives the first of March of year y at midnight.
	 */
	final SystemFunctionDefinition DATE = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741887);
		}

		StringToken getOldName()
		{
			return getStringToken("date");
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			args.validate(validationInfo);
			checkArgCount(args, 0, 7);
		}

		protected short getAllowedContext()
		{
			return 127;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Number.create(evaluateDouble(context, args));
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			if (args.size() == 0) return context.evaluateDouble(Token.Number.NULL);

			int[] v = new int[7];
			v[0] = 1900;
			v[1] = 1;
			v[2] = 1;
			v[3] = 0;
			v[4] = 0;
			v[5] = 0;
			v[6] = 0;
			for(int i = 0; i < args.size(); i++)
			{
				v[i] = (int)context.evaluateDouble(args.get(i));
			}

			DateTime dateTime = new DateTime();
			// setDate takes month, day and year in that order, hence the index order here.
			dateTime.setDate(v[1], v[2], v[0]);
			dateTime.setTime(v[3], v[4], v[5], v[6]);
			dateTime.dateTimeToNumber();
			return (dateTime.m_nNumber);
		}
	};

	/**
	 * TIME builds a serial time from up to four integer parts passed to setTime, each defaulting
	 * to 0; with no arguments it returns the null number.
	 */
	final SystemFunctionDefinition TIME = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741888);
		}

		StringToken getOldName()
		{
			return getStringToken("time");
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			args.validate(validationInfo);
			checkArgCount(args, 0, 4);
		}

		protected short getAllowedContext()
		{
			return 127;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Number.create(evaluateDouble(context, args));
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			if (args.size() == 0) return context.evaluateDouble(Token.Number.NULL);

			int[] v = new int[7];
			v[0] = 0;
			v[1] = 0;
			v[2] = 0;
			v[3] = 0;
			for(int i = 0; i < args.size(); i++)
			{
				v[i] = (int)context.evaluateDouble(args.get(i));
			}

			DateTime dateTime = new DateTime();
			dateTime.setTime(v[0], v[1], v[2], v[3]);
			dateTime.dateTimeToNumber();
			return (dateTime.m_nNumber);
		}

	};

	/**
	 * TODATE parses date text into a serial number, optionally under a language and country locale
	 * chosen as in TONUMBER. Text that does not parse raises an error quoting it, and empty text
	 * gives the null number.
	 */
	final SystemFunctionDefinition TODATE = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741889);
		}

		StringToken getOldName()
		{
			return getStringToken("todate");
		}

		String[] getAlternateNames()
		{
			return new String[]{"cdate", "to_date"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			args.validate(validationInfo);
			checkArgCount(args, 0, 3);
		}

		protected short getAllowedContext()
		{
			return 127;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Number.create(evaluateDouble(context, args));
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			if (args.size() == 0) return context.evaluateDouble(Token.Number.NULL);

			CharBuffer dateTime = context.evaluateCharBuffer(args.get(0));
			if (dateTime == null || dateTime.length() == 0) return context.evaluateDouble(Token.Number.NULL);

			Group group = context.getBook().getGroup();
			ExtendedLocaleInfo extLCInfo = group.getExtendedLocaleInfo();

			if (args.size() >= 2)
			{
				CharBuffer language = context.evaluateCharBuffer(args.get(1));

				if (language == null)
				{
					language = new CharBuffer();
				}

				int lcid = language2LocaleID(language.toString());

				int defaultCountry = 0;
				if(args.size() == 3)
				{
					CharBuffer country = context.evaluateCharBuffer(args.get(2));

					if(country == null)
					{
						country = new CharBuffer();
					}

					defaultCountry = country2LocaleID(country.toString());
				}
				else
				{
					defaultCountry = Locale.getDefaultCountry(lcid);
				}

				lcid |= defaultCountry;

				extLCInfo = group.getExtendedLocaleInfo(lcid);
			}

			StringParser sp = null;

			sp = group.getStringParser(dateTime);
			try
			{
				DateTime dt = new DateTime();
				// Both the parse and the conversion must succeed, and the parser is released in
				// finally either way.
				if (dt.stringToDateTime(group, sp, null, extLCInfo) && dt.dateTimeToNumber())
				{
					return (dt.m_nNumber);
				}
				else
				{
					throw new MatrixException(1073742007, dateTime.toString());
				}
			}
			finally
			{
				group.release(sp);
			}
		}

	};

	/**
	 * SETENTRY records a name, a row, a column and formula text with the context. Null text
	 * arguments become empty, and row and column are truncated to int.
	 */
	final SystemFunctionDefinition SETENTRY = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741890);
		}

		StringToken getOldName()
		{
			return getStringToken("setentry");
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			args.validate(validationInfo);
			checkArgCount(args, 4);
		}

		protected short getAllowedContext()
		{
			return 126;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			CharBuffer name = context.evaluateCharBuffer(args.get(0));
			if (name == null)
			{
				name = new CharBuffer();
			}
			int row = (int) context.evaluateDouble(args.get(1)); // row
			int col = (int) context.evaluateDouble(args.get(2)); // col
			CharBuffer formula = context.evaluateCharBuffer(args.get(3));
			if (formula == null)
			{
				formula = new CharBuffer();
			}

			context.addEntryInfo(name.toString(), row, col, formula.toString());
			return Token.Empty.EMPTY;
		}

	};

	/**
	 * GETENTRY reads sheet cells. With one argument, that argument is a reference formula
	 * evaluated by the calc engine; with two or three, they are an optional sheet name, a row and
	 * a column.
	 */
	final SystemFunctionDefinition GETENTRY = new SystemFunctionDefinition()
	{

		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741908);
		}

		StringToken getOldName()
		{
			return null;
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			args.validate(validationInfo);
			checkArgCount(args, 1, 3);
		}

		protected short getAllowedContext()
		{
			return 126;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			if (args.size() == 1)
			{
				CharBuffer cb = context.evaluateCharBuffer(args.get(0));
				BasicLocaleInfo blcinfo = context.getBasicLocaleInfo();
				SheetImpl sheet = context.getMatrixSheet().getSheet();
				int row = 0;
				int col = 0;
				// In cell context the formula is evaluated relative to the current cell, and
				// elsewhere relative to cell 0,0.
				if (context.isContext((short) 8))
				{
					row = context.getCurrentRow();
					col = context.getCurrentCol();
				}

				try
				{
					// Every failure in this block, a null result and a result that is not a range
					// included, is wrapped into one MatrixException.
					CalcValue cv = context.getBook().getCalcEngine().evaluate(cb.toString(), sheet, row, col, false, blcinfo);

					if (cv == null)
					{
						throw new InvalidStateException();
					}

					RangeRef rangeRef = cv.getRangeRef();
					if (rangeRef == null)
					{
						throw new F1Exception((short) 7);
					}

					com.f1j.ss.Cell cell;
					int cnt = 0;
					Token.ValueList list = new Token.ValueList();
					// Cells are read sheet by sheet, row by row, then column by column, so a 2 by
					// 3 range on one sheet yields a list of 6 values in row order.
					for (int i = rangeRef.getSheet1().getSheetNumber(); i<= rangeRef.getSheet2().getSheetNumber(); i++)
					{
						for (int j = rangeRef.getRow1(); j <= rangeRef.getRow2(); j++)
						{
							for (int k = rangeRef.getCol1(); k <= rangeRef.getCol2(); k++)
							{
								cnt++;
								cell = context.getBook().getSheet(i).getCell(j, k);
								list.add(getCellEntryValue(cell, context.getGroup()));
							}
						}
					}

					// A single cell returns its value unwrapped, and several cells return the
					// list.
					if (cnt == 0)
					{
						// nothing
						return Token.Empty.EMPTY;
					}
					else if (cnt == 1)
					{
						// there is only one in the list and that's what we return
						return list.get(0);
					}
					else
					{
						// we have more cells then one, so we return the list
						return list;
					}
				}
				catch(Exception e)
				{
					throw new MatrixException(e);
				}
			}
			else
			{
				int argIndex = 0;

				String sheetName = context.getMatrixSheet().getSheet().getName();
				if (args.size() == 3)
				{
					CharBuffer cbSheet = context.evaluateCharBuffer(args.get(argIndex++));
					// A null or empty sheet argument keeps the current output sheet.
					if (cbSheet != null && cbSheet.length() > 0)
					{
						sheetName = cbSheet.toString();
					}
				}

				int row = (int)context.evaluateDouble(args.get(argIndex++)); // row
				int col = (int)context.evaluateDouble(args.get(argIndex)); // col

				com.f1j.ss.Cell cell = context.findSheet(sheetName).getCell(row, col);

				return getCellEntryValue(cell, context.getGroup());
			}
		}

	};

	/**
	 * SETCHART registers chart info with the invoker: a name, an optional group, a query and a
	 * boolean for adding to the range. The group stays null when only three arguments are given.
	 */
	final SystemFunctionDefinition SETCHART = new SystemFunctionDefinition()
	{

		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741891);
		}

		StringToken getOldName()
		{
			return getStringToken("setchart");
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			args.validate(validationInfo);
			checkArgCount(args, 3, 4);
		}

		protected short getAllowedContext()
		{
			return 126;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			CharBuffer cb = context.evaluateCharBuffer(args.get(0));
			String name = (cb == null ? "" : cb.toString());

			int argc = 1;

			String group = null;
			if (args.size() == 4)
			{
				cb = context.evaluateCharBuffer(args.get(argc++));
				group = (cb == null ? "" : cb.toString());
			}

			cb = context.evaluateCharBuffer(args.get(argc++));
			String query = (cb == null ? "" : cb.toString());

			Token.Value arg = context.evaluate(args.get(argc));
			// The last argument must be a boolean.
			if (!arg.isBoolean())
			{
				throw new MatrixException(1073742004);
			}
			boolean addToRange = (arg == Token.Boolean.TRUE);

			context.getInvoker().addChartInfo(name, group, query, addToRange);
			return Token.Empty.EMPTY;
		}

	};

	// works on sheet context only
	final SystemFunctionDefinition CHART = new SystemFunctionDefinition()
	{

		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741892);
		}

		StringToken getOldName()
		{
			return getStringToken("chart");
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			args.validate(validationInfo);
			checkArgCount(args, 3);
		}

		protected short getAllowedContext()
		{
			return 2;
		}

		// Null name or query text becomes empty before the sheet chart is registered.
		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			CharBuffer name = context.evaluateCharBuffer(args.get(0));
			if (name == null)
			{
				name = new CharBuffer();
			}
			CharBuffer query = context.evaluateCharBuffer(args.get(1));
			if (query == null)
			{
				query = new CharBuffer();
			}
			Token.Value arg = context.evaluate(args.get(2));
			if (!arg.isBoolean())
			{
				throw new MatrixException(1073742004);
			}
			boolean addDataBlockToRange = (arg == Token.Boolean.TRUE);

			context.addSheetChartInfo(name.toString(), query.toString(), addDataBlockToRange);

			return Token.Empty.EMPTY;
		}

	};

	/**
	 * ROUND rounds half up at the given number of decimal places, default 0, through BigDecimal. A
	 * negative precision rounds to the left of the point, so 1234 at -1 gives 1230, and a null
	 * number passes through unchanged.
	 */
	final SystemFunctionDefinition ROUND = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741893);
		}

		StringToken getOldName()
		{
			return null;
		}

		String[] getAlternateNames()
		{
			return new String[]{"rnd"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			args.validate(validationInfo);
			checkArgCount(args, 1, 2);
		}

		protected short getAllowedContext()
		{
			return 127;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Number.create(evaluateDouble(context, args));
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			double number = context.evaluateDouble(args.get(0));
			if (Token.Number.isNull(number))
			{
				return number;
			}

			int precision = 0;
			if (args.size() == 2)
			{
				precision = (int)context.evaluateDouble(args.get(1));
			}

			BigDecimal bigDecimalNumber = new BigDecimal(number);
			return bigDecimalNumber.setScale(precision, BigDecimal.ROUND_HALF_UP).doubleValue();
		}

	};

	/**
	 * SECURITY with no argument lists all security IDs from the data cache's grant expressions.
	 * With one ID or a list of IDs it returns TRUE as soon as any ID is in the user's ACL cache,
	 * and FALSE otherwise.
	 */
	final SystemFunctionDefinition SECURITY = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741894);
		}

		StringToken getOldName()
		{
			return null;
		}

		String[] getAlternateNames()
		{
			return new String[]{"acl"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			args.validate(validationInfo);
			checkArgCount(args, 0, 1);
		}

		protected short getAllowedContext()
		{
			return 127;

		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			GrantExpressionsImpl grantExpr = context.getBook().getDataSourceCollectionImpl().getDataCache().getGrantExpressions();

			Token.ValueList securityIDs;
			if (args.size() == 0)
			{
				Iterator securityIds = grantExpr.getSecurityIds();
				Token.ValueList valueList = new Token.ValueList();
				while (securityIds.hasNext())
				{
					CharBuffer secId = new CharBuffer((String) securityIds.next());
					valueList.add(Token.Text.create(secId));
				}
				return valueList;
			}
			else
			{
				Token.Value arg = context.evaluate(args.get(0));
				if (arg.isValueList())
				{
					securityIDs = (Token.ValueList)arg;
				}
				else
				{
					securityIDs = new Token.ValueList();
					securityIDs.add(arg);
				}
			}

			for (Iterator iter = securityIDs.iterator(); iter.hasNext();)
			{
				Token listValue = (Token)iter.next();
				CharBuffer val = context.evaluateCharBuffer(listValue);
				String securityID = val != null ? val.toString() : "";
				if (grantExpr.getUserAclCache().contains(securityID))
				{
					return Token.Boolean.TRUE;
				}
			}

			return Token.Boolean.FALSE;
		}

	};

	/**
	 * MOD returns n - d * floor(n / d), so the result takes the sign of the divisor: MOD(-7, 3) is
	 * 2 and MOD(7, -3) is -2. A null dividend passes through, and a zero or null divisor is an
	 * error.
	 */
	final SystemFunctionDefinition MOD = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741895);
		}

		StringToken getOldName()
		{
			return null;
		}

		String[] getAlternateNames()
		{
			return new String[]{"modulus"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			args.validate(validationInfo);
			checkArgCount(args, 2);
		}

		protected short getAllowedContext()
		{
			return 127;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Number.create(evaluateDouble(context, args));
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			double n = context.evaluateDouble(args.get(0));
			if (Token.Number.isNull(n))
			{
				return n;
			}

			double d = context.evaluateDouble(args.get(1));
			if (d == 0 || Token.Number.isNull(d))
			{
				throw new MatrixException(1073742052);
			}

			return n - d * Math.floor(n/d);
		}

	};

	/**
	 * TRUNC cuts toward zero at a rounded digit count, default 0: -2.7 gives -2, and 3.456 with 2
	 * digits gives 3.45. A null number passes through.
	 */
	final SystemFunctionDefinition TRUNC = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741896);
		}

		StringToken getOldName()
		{
			return null;
		}

		String[] getAlternateNames()
		{
			return new String[]{"truncate", "fix"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			args.validate(validationInfo);
			checkArgCount(args, 1, 2);
		}

		protected short getAllowedContext()
		{
			return 127;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Number.create(evaluateDouble(context, args));
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			double src = context.evaluateDouble(args.get(0));
			if (Token.Number.isNull(src))
			{
				return src;
			}

			long digits = 0;
			if (args.size() == 2)
			{
				double dig = context.evaluateDouble(args.get(1));
				digits = Math.round(Token.Number.isNull(dig) ? 0 : dig);
			}

			BigDecimal truncedValue = new BigDecimal(src);
			truncedValue = truncedValue.setScale((int)digits, BigDecimal.ROUND_DOWN);

			return truncedValue.doubleValue();
		}

	};

	/**
	 * LEN counts characters, and null text counts as 0.
	 */
	final SystemFunctionDefinition LEN = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741897);
		}

		StringToken getOldName()
		{
			return null;
		}

		String[] getAlternateNames()
		{
			return new String[]{"length", "strlen"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			args.validate(validationInfo);
			checkArgCount(args, 1);
		}

		protected short getAllowedContext()
		{
			return 127;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Number.create(evaluateDouble(context, args));
		}

		double evaluateDouble(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			CharBuffer cb = context.evaluateCharBuffer(args.get(0));
			return (cb == null ? 0 : cb.length());
		}
	};

	/**
	 * SUBSTITUTE replaces occurrences of a search text in a copy of the input. An optional fourth
	 * argument picks the occurrence to start at, and negative values count back from the end.
	 */
	final SystemFunctionDefinition SUBSTITUTE = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741899);
		}

		StringToken getOldName()
		{
			return null;
		}

		String[] getAlternateNames()
		{
			return new String[]{"subst", "replace", "substittue"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			args.validate(validationInfo);
			checkArgCount(args, 3, 4);
		}

		protected short getAllowedContext()
		{
			return 127;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return Token.Text.create(evaluateCharBuffer(context, args));
		}

		CharBuffer evaluateCharBuffer(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			CharBuffer text = context.evaluateCharBuffer(args.get(0));
			if (text == null) return null;
			text = new CharBuffer(text);

			CharBuffer expression =	context.evaluateCharBuffer(args.get(1));
			// A missing or empty search text returns the copied input unchanged.
			if (expression == null || expression.length() < 1)
			{
				return text;
			}

			CharBuffer replacement = context.evaluateCharBuffer(args.get(2));

			if (replacement == null) replacement = new CharBuffer();

			int count = 0;

			if (args.size() == 4)
			{
				// in which instance the substituion should start
				double dcount = context.evaluateDouble(args.get(3));
				count = (int)(Token.Number.isNull(dcount) ? 0 : dcount);

				// if count is negative, it means to count back from the end
				if (count < 0)
				{
					// Counts non-overlapping occurrences, then maps -k to occurrence last - k + 1.
					// Example: with 3 occurrences, -1 gives 3 and -3 gives 1, while -4 gives 0 and
					// returns the text unchanged.
					int i = 0;
					int pos = 0;
					int last = 0;


					while ( (i = text.find(pos, expression)) >= 0)
					{
						pos = i + expression.length();
						last ++;
					}

					count = last + count + 1;

					if (count < 1)
					{
						return text;
					}
				}
			}

			text.substitute(expression,replacement, count);

			return text;
		}

	};

	/**
	 * DELETE asks the context to delete, takes no arguments, is allowed in sheet and section
	 * contexts, and yields Empty.
	 */
	final SystemFunctionDefinition DELETE = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741900);
		}

		StringToken getOldName()
		{
			return getStringToken("delete");
		}

		String[] getAlternateNames()
		{
			return new String[]{"del", "remove"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			checkArgCount(args, 0);
		}

		protected short getAllowedContext()
		{
			return 6;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			context.delete();

			// we have already deleted
			return Token.Empty.EMPTY;
		}
	};

	/**
	 * HYPERLINK adds the same link to every leaf destination cell. The link type must be 0 to 5,
	 * and a null type maps to -1 and is rejected. Sheet errors are wrapped with a
	 * hyperlink-specific error.
	 */
	final SystemFunctionDefinition HYPERLINK = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741901);
		}

		StringToken getOldName()
		{
			return null;
		}

		String[] getAlternateNames()
		{
			return new String[]{"url"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			args.validate(validationInfo);
			checkArgCount(args, 2, 3);
		}

		protected short getAllowedContext()
		{
			return 8;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			CharBuffer cb = context.evaluateCharBuffer(args.get(0));
			String address = cb == null ? "" : cb.toString();
			double linkTypeArg = context.evaluateDouble(args.get(1));
			int linkType = Token.Number.isNull(linkTypeArg) ? -1 : (int)linkTypeArg;

			if (linkType < 0 || linkType > 5)
			{
				throw new MatrixException(1073742022);
			}

			String subaddress = null;
			if (args.size() == 3)
			{
				cb = context.evaluateCharBuffer(args.get(2));
				subaddress = (cb == null ? null : cb.toString());
			}

			for (SectionBuilder rowSection : context.getRowSection().getLeaves(true))
			{
				int row = rowSection.getDestinationOffset();
				for (SectionBuilder colSection : context.getColSection().getLeaves(true))
				{
					int col = colSection.getDestinationOffset();

					try
					{
						context.getMatrixSheet().getSheet().addHyperlink(row, col, row, col, address, linkType, subaddress);
					}
					catch(Exception e)
					{
						throw new MatrixException(e, 1073742023);
					}
				}
			}

			return Token.Empty.EMPTY;
		}
	};

	/**
	 * LOCK passes its required boolean argument to the context's lockCells.
	 */
	final SystemFunctionDefinition LOCK = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741902);
		}

		StringToken getOldName()
		{
			return null;
		}

		String[] getAlternateNames()
		{
			return new String[]{"lockcell", "lockcells"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			args.validate(validationInfo);
			checkArgCount(args, 1);
		}

		protected short getAllowedContext()
		{
			return 14;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			Token.Value value = context.evaluate(args.get(0));
			if (!value.isBoolean())
			{
				throw new MatrixException(1073741992);
			}

			context.lockCells(((Token.Boolean)value).getValue());

			return Token.Empty.EMPTY;
		}
	};

	/**
	 * PAGEBREAK, in section context only, passes three required booleans to addPageBreaks in
	 * argument order.
	 */
	final SystemFunctionDefinition PAGEBREAK = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741903);
		}

		StringToken getOldName()
		{
			return null;
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			args.validate(validationInfo);
			checkArgCount(args, 3);
		}

		protected short getAllowedContext()
		{
			return 4;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			Token.Value bval = context.evaluate(args.get(0));
			Token.Value rval = context.evaluate(args.get(1));
			Token.Value lval = context.evaluate(args.get(2));

			if (!bval.isBoolean() || !rval.isBoolean() || !lval.isBoolean())
			{
				throw new MatrixException(1073742042);
			}

			SectionBuilder section = context.getSection();
			section.addPageBreaks(
				bval == Token.Boolean.TRUE, rval == Token.Boolean.TRUE, lval == Token.Boolean.TRUE);

			return Token.Empty.EMPTY;
		}
	};

	/**
	 * Turns a color argument into a color. Text keeps only its hex digits after upper-casing, so
	 * #ff8000 becomes FF8000. A three-item list packs red shifted left 16, green shifted left 8
	 * and blue, so (255, 128, 0) gives the same color. A number is a palette index, and any other
	 * value picks palette entry 2 for TRUE and 1 otherwise.
	 */
	private ColorImpl getColor(Token colorCode, Invoker.Context context) throws MatrixException
	{
		ColorImpl color;
		Token code = context.evaluate(colorCode);
		if (code.isText())
		{
			CharBuffer cb = context.evaluateCharBuffer(code);
			CharBuffer rgb = (cb == null ? new CharBuffer() : new CharBuffer(cb));
			rgb.toUpperCase();
			for(int i = 0; i < rgb.length(); i++)
			{
				char ch = rgb.charAt(i);
				if(!Character.isDigit(ch) && (ch < 'A' || ch > 'F'))
				{
					// The i-- compensates for the deletion, so the character that slides into
					// position i is examined too.
					rgb.delete(i--, 1);
				}
			}
			int colorValue;
			try
			{
				// Text with no hex digits left fails to parse and raises the color error.
				colorValue = Integer.parseInt(rgb.toString(), 16);
				color = new RGBColor(colorValue);
			} catch (NumberFormatException e)
			{
				throw new MatrixException(1073742024);
			}
		}
		else if (code.isValueList())
		{
			Token.ValueList list = (Token.ValueList)code;
			if (list.size() != 3)
			{
				throw new MatrixException(1073742025);
			}

			double r = context.evaluateDouble(list.get(0));
			int red = ((Token.Number.isNull(r)) ? 0 : (int) r) << 16;

			double g = context.evaluateDouble(list.get(1));
			int green = ((Token.Number.isNull(g)) ? 0 : (int) g) << 8;

			double b = context.evaluateDouble(list.get(2));

			int blue = (Token.Number.isNull(b)) ? 0 : (int) b;

			color = new RGBColor(red+green+blue);
		}
		else if (code.isNumber())
		{
			double colorCodeDbl = context.evaluateDouble(code);

			int colorCodeInt = Token.Number.isNull(colorCodeDbl) ? 0 : (int)colorCodeDbl;

			// formula color indices are offset by 7 into the palette
			color = new PaletteColorImpl(colorCodeInt + 7);
		}
		else
		{
			int index = 0;
			if (code == Token.Boolean.TRUE)
			{
				index = 2;
			}
			else
			{
				index = 1;
			}
			color = new PaletteColorImpl(index);
		}

		return color;
	}

	/**
	 * COLOR sets the fill color of the current output to the color built by getColor.
	 */
	final SystemFunctionDefinition COLOR = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741904);
		}

		StringToken getOldName()
		{
			return null;
		}

		String[] getAlternateNames()
		{
			return new String[]{"fillcolor", "fillcolour", "bgcolor", "colour", "bgcolour"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			args.validate(validationInfo);
			checkArgCount(args, 1);
		}

		protected short getAllowedContext()
		{
			return 14;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			ColorImpl color = getColor(args.get(0), context);

			if (color != null)
			{
				context.setFillColor(color);
			}

			return Token.Empty.EMPTY;
		}
	};

	/**
	 * FONTCOLOR sets the font color of the current output the same way.
	 */
	final SystemFunctionDefinition FONTCOLOR = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741905);
		}

		StringToken getOldName()
		{
			return null;
		}

		String[] getAlternateNames()
		{
			return new String[]{"fontcolour", "fgcolor", "fgcolour"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			args.validate(validationInfo);
			checkArgCount(args, 1);
		}

		protected short getAllowedContext()
		{
			return 14;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			ColorImpl color = getColor(args.get(0), context);

			if (color != null)
			{
				context.setFontColor(color);
			}

			return Token.Empty.EMPTY;
		}
	};

	/**
	 * GROUPNUM returns the group number the context holds for the current group.
	 */
	final SystemFunctionDefinition GROUPNUM = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741906);
		}

		StringToken getOldName()
		{
			return null;
		}

		String[] getAlternateNames()
		{
			return new String[]{"groupnumber", "gruopnum"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			checkArgCount(args, 0);
		}

		protected short getAllowedContext()
		{
			return 126;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return context.getGroupNum();
		}
	};

	/**
	 * GROUPVAL returns the group value the context holds for the current group.
	 */
	final SystemFunctionDefinition GROUPVAL = new SystemFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getResourceStringToken(resources, 1073741907);
		}

		StringToken getOldName()
		{
			return null;
		}

		String[] getAlternateNames()
		{
			return new String[]{"groupvalue", "gruopval"};
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			checkArgCount(args, 0);
		}

		protected short getAllowedContext()
		{
			return 126;
		}

		Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			return context.getGroupVal();
		}
	};


	// deprecated system functions
	private abstract class DeprecatedFunctionDefinition extends SystemFunctionDefinition
	{
		/**
		 * Deprecated names still resolve and validate, so old expressions only fail when they run;
		 * evaluate always throws, and it is final, so subclasses cannot override it.
		 */
		final boolean isDeprecated()
		{
			return true;
		}

		final Token.Value evaluate(Invoker.Context context, Token.TokenList args) throws MatrixException
		{
			throw new MatrixException(1073742005);
		}
	}

	/**
	 * DATA, FIELD and INDEX are accepted only in sheet context, and validation checks just the
	 * context and their argument counts.
	 */
	final SystemFunctionDefinition DATA = new DeprecatedFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getOldName();
		}

		StringToken getOldName()
		{
			return getStringToken("data");
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			checkArgCount(args, 2, 4);
		}

		protected short getAllowedContext()
		{
			return 2;
		}
	};

	final SystemFunctionDefinition FIELD = new DeprecatedFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getOldName();
		}

		StringToken getOldName()
		{
			return getStringToken("field");
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			checkArgCount(args, 2);
		}

		protected short getAllowedContext()
		{
			return 2;
		}
	};

	final SystemFunctionDefinition INDEX = new DeprecatedFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getOldName();
		}

		StringToken getOldName()
		{
			return getStringToken("index");
		}

		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkContext(validationInfo.getContext());
			checkArgCount(args, 1);
		}

		protected short getAllowedContext()
		{
			return 2;
		}
	};

	final SystemFunctionDefinition MACRO = new DeprecatedFunctionDefinition()
	{
		StringToken getName(com.f1j.ss.matrix.pvt.Resources resources)
		{
			return getOldName();
		}

		StringToken getOldName()
		{
			return getStringToken("macro");
		}

		// MACRO needs 2 to 99 arguments, and its first argument must be a macro declaration token;
		// the count is checked first.
		void validate(Token.TokenList args, ValidationInfo validationInfo) throws MatrixException
		{
			checkArgCount(args, 2, 99);

			if (! args.get(0).isMacroDeclaration())
			{
				throw new MatrixException(1073741986);
			}
		}

		protected short getAllowedContext()
		{
			return 126;
		}
	};

	/**
	 * Any failure from the locale lookup, unchecked throwables included, becomes the language
	 * error.
	 */
	private int language2LocaleID(String name) throws MatrixException
	{
		try
		{
			return Locale.language2LocaleID(name);
		} catch (Throwable e)
		{
			throw new MatrixException(1073742027);
		}
	}

	/**
	 * Any failure from the country lookup likewise becomes the country error.
	 */
	private int country2LocaleID(String name) throws MatrixException
	{
		try
		{
			return Locale.country2LocaleID(name);
		} catch (Throwable e)
		{
			throw new MatrixException(1073742028);
		}
	}
}
