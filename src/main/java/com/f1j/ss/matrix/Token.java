/*
 * Defines the node types of a parsed matrix expression tree and how each node evaluates, checks,
 * searches, copies and prints itself. Operators, literal values, lists, function calls,
 * identifiers, report parameters, context qualifiers and punctuation are all nested subclasses of
 * one abstract Token. Each node can evaluate to a Value, a double or a CharBuffer, and most send
 * their children back through Invoker.Context, so the context drives the recursion. Validation
 * walks the tree and rebinds identifier names in place, and it has to run before evaluation can
 * resolve names. Null values are shared sentinel instances, with NaN as the numeric null, which
 * arithmetic treats as zero.
 */
package com.f1j.ss.matrix;

import com.obvivio.util.Debug;
import com.f1j.ss.report.ReportParameterCollectionImpl;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.DoubleToDigits;
import com.f1j.util.Group;
import com.f1j.util.InvalidNameException;
import com.f1j.util.Locale;
import com.f1j.util.Name;
import com.f1j.util.NameSpace;
import com.f1j.util.StringToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every node implements all three evaluate forms. The double and CharBuffer forms must agree with
 * evaluating to a Value and converting it, which is what ComparisonOp and BooleanOp do directly.
 */
public abstract class Token {
	public abstract Value evaluate(Invoker.Context context) throws MatrixException;

	public abstract double evaluateDouble(Invoker.Context context) throws MatrixException;

	public abstract CharBuffer evaluateCharBuffer(Invoker.Context context) throws MatrixException;

	/**
	 * The group may be null, as toString passes it. The locale info supplies the list separator
	 * and decimal separator written into the text, so the same tree can print differently per
	 * locale.
	 */
	public abstract String unparse(Group group, BasicLocaleInfo localeInfo);

	/**
	 * Equality is structural and is defined by every node. In relies on it through a HashSet, and
	 * substituteIdentifier relies on it to find the identifier to replace.
	 */
	public abstract boolean equals(Object obj);

	public abstract int hashCode();

	/**
	 * Immutable leaves (Text, Number, Boolean, Empty and most decorations) return themselves, so a
	 * copied tree can share leaf instances with its source.
	 */
	public abstract Token copy();

	/**
	 * Validation can change the tree: Identifier, ReportParameter and Context replace stored names
	 * with resolved ones, so it must run before evaluation needs those names.
	 */
	public abstract void validate(ValidationInfo validationInfo) throws MatrixException;

	/**
	 * Returns the token that should take this node's place. Callers must store the result, because
	 * a matching Identifier is swapped out by returning the replacement, not by changing itself.
	 */
	public abstract Token substituteIdentifier(Identifier oldID, Token replacement);

	/**
	 * True when the node's value does not depend on field data. Identifier returns false. In uses
	 * this to decide whether its right-hand list can be evaluated once and cached.
	 */
	public abstract boolean isStaticComparisonExpression();

	public abstract TokenList findFunctionCall(Functions.FunctionDefinition function);

	/**
	 * Collects every node whose class is nodeClass or a subclass of it, in pre-order: the node
	 * itself, then its children from left to right.
	 */
	public abstract TokenList findTokens(Class nodeClass);

	/**
	 * Builds the whole list of matches first and then iterates it, so the iterator walks a
	 * snapshot of the matches.
	 */
	public Iterator<Token> tokensIterator(Class nodeClass) {
		TokenList list = findTokens(nodeClass);
		return list.iterator();
	}

	/**
	 * Resources are chosen by the UI locale id carried in the locale info, not by the data locale.
	 */
	private static com.f1j.ss.matrix.pvt.Resources getResources(Group group, BasicLocaleInfo ulocaleInfo) {
		return com.f1j.ss.matrix.pvt.Resources.getResources(group, ulocaleInfo.m_lcidUI);
	}

	/**
	 * Keeps the part after the last '$' (char code 36) of the runtime class name and upper-cases
	 * it, so Token$Plus yields "PLUS". A class name with no '$' keeps its full package-qualified
	 * form.
	 */
	public final String getTypeAsString() {
		String className = getClass().getName();
		int idx = className.lastIndexOf(36);
		if (idx >= 0)
			className = className.substring(idx + 1);
		return className.toUpperCase();
	}

	/**
	 * Prints with no group and a default locale info, so it can be used for debugging without a
	 * workbook.
	 */
	public final String toString() {
		return unparse(null, Locale.getBasicLocaleInfo(null, 536870912));
	}

	/**
	 * Compares exact runtime classes. A subclass instance never counts as the same type as its
	 * parent.
	 */
	public final boolean isSameType(Token other) {
		return getClass() == other.getClass();
	}

	/**
	 * The is* predicates all default to false, and each subclass overrides only the ones that
	 * describe it, so callers can test node kinds without instanceof.
	 */
	public boolean isBinaryOp() {
		return false;
	}

	public boolean isComparisonOp() {
		return false;
	}

	public boolean isMathOp() {
		return false;
	}

	public boolean isBooleanOp() {
		return false;
	}

	public boolean isUnaryOp() {
		return false;
	}

	public boolean isValue() {
		return false;
	}

	public boolean isText() {
		return false;
	}

	public boolean isNumber() {
		return false;
	}

	public boolean isBoolean() {
		return false;
	}

	public boolean isValueList() {
		return false;
	}

	public boolean isTokenList() {
		return false;
	}

	public boolean isFunctionCall() {
		return false;
	}

	public boolean isMacroDeclaration() {
		return false;
	}

	public boolean isIdentifier() {
		return false;
	}

	public boolean isSubExpression() {
		return false;
	}

	public boolean isConcat() {
		return false;
	}

	public boolean isContext() {
		return false;
	}

	public boolean isReportParameter() {
		return false;
	}

	public boolean isEquals() {
		return false;
	}

	public boolean isNotEquals() {
		return false;
	}

	public boolean isGreater() {
		return false;
	}

	public boolean isLesser() {
		return false;
	}

	public boolean isGreaterEqual() {
		return false;
	}

	public boolean isLesserEqual() {
		return false;
	}

	public boolean isIn() {
		return false;
	}

	public boolean isLike() {
		return false;
	}

	public boolean isPlus() {
		return false;
	}

	public boolean isMinus() {
		return false;
	}

	public boolean isMultiply() {
		return false;
	}

	public boolean isDivide() {
		return false;
	}

	public boolean isAnd() {
		return false;
	}

	public boolean isOr() {
		return false;
	}

	public boolean isXor() {
		return false;
	}

	public boolean isPositive() {
		return false;
	}

	public boolean isNegative() {
		return false;
	}

	public boolean isNot() {
		return false;
	}

	public boolean isEmpty() {
		return false;
	}

	public boolean isLParen() {
		return false;
	}

	public boolean isRParen() {
		return false;
	}

	public boolean isRBrace() {
		return false;
	}

	public boolean isSeparator() {
		return false;
	}

	public boolean isPeriod() {
		return false;
	}

	public boolean isComment() {
		return false;
	}

	/**
	 * Base for two-operand nodes. Both children must be set before any tree walk, because unparse,
	 * search, validate, hashCode and equals use them without null checks.
	 */
	public abstract static class BinaryOp extends Token {
		private Token m_left;
		private Token m_right;

		/**
		 * Being private, this constructor can only be reached by classes nested in Token. copy()
		 * depends on each concrete subclass keeping an accessible no-argument constructor for
		 * newInstance.
		 */
		private BinaryOp() {
		}

		public boolean isBinaryOp() {
			return true;
		}

		public abstract String getOpSymbol(com.f1j.ss.matrix.pvt.Resources paramResources);

		public void setLeft(Token expression) {
			m_left = expression;
		}

		public void setRight(Token expression) {
			m_right = expression;
		}

		public Token getLeft() {
			return m_left;
		}

		public Token getRight() {
			return m_right;
		}

		/**
		 * Operands are joined directly, with any spacing coming from the operator symbol: " + "
		 * gives "a + b", ":" gives "a:b". Parentheses are not added here; they come from
		 * SubExpression nodes.
		 */
		public String unparse(Group group, BasicLocaleInfo ulocaleInfo) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(getLeft().unparse(group, ulocaleInfo));
			buffer.append(getOpSymbol(Token.getResources(group, ulocaleInfo)));
			buffer.append(getRight().unparse(group, ulocaleInfo));
			return buffer.toString();
		}

		/**
		 * Searches the left subtree before the right, so matches come back in source order.
		 */
		public TokenList findFunctionCall(Functions.FunctionDefinition function) {
			TokenList list = new TokenList();
			list.addAll(m_left.findFunctionCall(function));
			list.addAll(m_right.findFunctionCall(function));
			return list;
		}

		/**
		 * Adds this node before either child, giving pre-order results across the whole tree.
		 */
		public TokenList findTokens(Class nodeClass) {
			TokenList list = new TokenList();
			if (nodeClass.isAssignableFrom(getClass()))
				list.add(this);
			list.addAll(m_left.findTokens(nodeClass));
			list.addAll(m_right.findTokens(nodeClass));
			return list;
		}

		public void validate(ValidationInfo vInfo) throws MatrixException {
			m_left.validate(vInfo);
			m_right.validate(vInfo);
		}

		public boolean isStaticComparisonExpression() {
			return m_left.isStaticComparisonExpression() && m_right.isStaticComparisonExpression();
		}

		/**
		 * Writes the results back into both children, because an Identifier child returns its
		 * replacement instead of changing itself. Returns this since the operator node itself is
		 * kept.
		 */
		public Token substituteIdentifier(Identifier oldID, Token replacement) {
			setLeft(getLeft().substituteIdentifier(oldID, replacement));
			setRight(getRight().substituteIdentifier(oldID, replacement));
			return this;
		}

		/**
		 * Mixing in the class hash keeps Plus(a,b) and Minus(a,b) apart. Because XOR is symmetric,
		 * a op b and b op a hash the same, but equals still tells them apart by position.
		 */
		public int hashCode() {
			return getLeft().hashCode() ^ getRight().hashCode() ^ getClass().hashCode();
		}

		/**
		 * Needs an exact class match, so an Equals node never equals a NotEquals node with the
		 * same operands.
		 */
		public boolean equals(Object o) {
			if (getClass() == o.getClass()) {
				BinaryOp other = (BinaryOp) o;
				return getLeft().equals(other.getLeft()) && getRight().equals(other.getRight());
			}
			return false;
		}

		/**
		 * Creates an empty instance of the same concrete class by reflection and deep-copies both
		 * children into it. If that fails, the exception is logged and null is returned.
		 */
		public Token copy() {
			BinaryOp copy = null;
			try {
				copy = (BinaryOp) getClass().newInstance();
				copy.setLeft(getLeft().copy());
				copy.setRight(getRight().copy());
			}
			catch (Exception e) {
				Debug.logExceptionAndAssert(e);
				return null;
			}
			return copy;
		}
	}

	/**
	 * Comparison nodes evaluate both operands to Values and reduce them to one boolean, which
	 * comes back as the shared Boolean TRUE or FALSE instance.
	 */
	public abstract static class ComparisonOp extends BinaryOp {
		public abstract boolean compare(Group group, Value left, Value right);

		public boolean isComparisonOp() {
			return true;
		}

		/**
		 * Evaluates the left operand and then the right through the context before comparing,
		 * using the context's group for text ordering.
		 */
		private boolean compare(Invoker.Context context) throws MatrixException {
			Token.Value left = context.evaluate(getLeft());
			Token.Value right = context.evaluate(getRight());
			return compare(context.getGroup(), left, right);
		}

		public Token.Value evaluate(Invoker.Context context) throws MatrixException {
			return Token.Boolean.create(compare(context));
		}

		/**
		 * Goes through the Boolean result, so true gives 1.0 and false gives 0.0.
		 */
		public double evaluateDouble(Invoker.Context context) throws MatrixException {
			return evaluate(context).evaluateDouble(context);
		}

		public CharBuffer evaluateCharBuffer(Invoker.Context context) throws MatrixException {
			return evaluate(context).evaluateCharBuffer(context);
		}
	}

	/**
	 * Arithmetic base. Subclasses define the numeric operation and, where supported, a list
	 * operation such as append or remove.
	 */
	public abstract static class MathOp extends BinaryOp {
		public abstract double operate(double left, double right) throws MatrixException;

		public abstract Token.ValueList operate(Token.ValueList left, Token.ValueList right) throws MatrixException;

		public boolean isMathOp() {
			return true;
		}

		/**
		 * Tries the numeric path first. Text, ValueList and Concat operands throw from their
		 * double forms, and then both operands are evaluated again as Values. Two lists go to the
		 * list operation, for example {1,2} + {3} gives {1,2,3}. Plus with text on either side
		 * raises a separate error that wraps the first one, and anything else rethrows the
		 * original error.
		 */
		public Token.Value evaluate(Invoker.Context context) throws MatrixException {
			try {
				// Number.create maps a NaN result to Number.NULL and 0.0 to the shared ZERO.
				return Token.Number.create(evaluateDouble(context));
			}
			catch (MatrixException e) {
				Token.Value left = context.evaluate(getLeft());
				Token.Value right = context.evaluate(getRight());
				if (left.isValueList() && right.isValueList())
					return operate((Token.ValueList) left, (Token.ValueList) right);
				if (isPlus() && (left.isText() || right.isText()))
					throw new MatrixException(e, 1073741934);
				throw e;
			}
		}

		/**
		 * Null (NaN) operands are treated as 0 before operate runs. So NULL + 5 gives 5, and 5 /
		 * NULL becomes 5 / 0.0, which Divide rejects.
		 */
		public double evaluateDouble(Invoker.Context context) throws MatrixException {
			double left = context.evaluateDouble(getLeft());
			if (Token.Number.isNull(left))
				left = 0.0D;
			double right = context.evaluateDouble(getRight());
			if (Token.Number.isNull(right))
				right = 0.0D;
			return operate(left, right);
		}

		/**
		 * Builds the Value first, so a list result from the fallback is turned into list text
		 * instead of a number.
		 */
		public CharBuffer evaluateCharBuffer(Invoker.Context context) throws MatrixException {
			return context.evaluateCharBuffer(evaluate(context));
		}
	}

	/**
	 * Both operands are always evaluated; there is no short-circuit. Each must be a Boolean,
	 * otherwise an error is raised.
	 */
	public abstract static class BooleanOp extends BinaryOp {
		public abstract boolean operate(boolean left, boolean right);

		public boolean isBooleanOp() {
			return true;
		}

		public Token.Value evaluate(Invoker.Context context) throws MatrixException {
			Token.Value left = context.evaluate(getLeft());
			Token.Value right = context.evaluate(getRight());
			if (left.isBoolean() && right.isBoolean()) {
				// Identity comparison works because Boolean.create only returns the TRUE and FALSE
				// singletons. Boolean.NULL passes isBoolean and counts as false here, so NULL AND
				// TRUE gives FALSE.
				boolean value = operate((left == Boolean.TRUE), (right == Boolean.TRUE));
				return Token.Boolean.create(value);
			}
			throw new MatrixException(1073741933);
		}

		public double evaluateDouble(Invoker.Context context) throws MatrixException {
			return evaluate(context).evaluateDouble(context);
		}

		public CharBuffer evaluateCharBuffer(Invoker.Context context) throws MatrixException {
			return evaluate(context).evaluateCharBuffer(context);
		}
	}

	/**
	 * Base for one-operand prefix operators. The single child must be set before any tree walk.
	 */
	public abstract static class UnaryOp extends Token {
		private Token m_expression;

		public abstract String getOpSymbol(com.f1j.ss.matrix.pvt.Resources paramResources);

		public boolean isUnaryOp() {
			return true;
		}

		public void setExpression(Token expression) {
			m_expression = expression;
		}

		public Token getExpression() {
			return m_expression;
		}

		/**
		 * The symbol is placed directly before the operand, giving "-x". Not's symbol carries its
		 * own trailing space.
		 */
		public final String unparse(Group group, BasicLocaleInfo ulocaleInfo) {
			return getOpSymbol(Token.getResources(group, ulocaleInfo)) + getExpression().unparse(group, ulocaleInfo);
		}

		public TokenList findFunctionCall(Functions.FunctionDefinition function) {
			return m_expression.findFunctionCall(function);
		}

		public TokenList findTokens(Class nodeClass) {
			TokenList list = new TokenList();
			if (nodeClass.isAssignableFrom(getClass()))
				list.add(this);
			list.addAll(m_expression.findTokens(nodeClass));
			return list;
		}

		public boolean isStaticComparisonExpression() {
			return m_expression.isStaticComparisonExpression();
		}

		public void validate(ValidationInfo vInfo) throws MatrixException {
			m_expression.validate(vInfo);
		}

		/**
		 * Stores the returned token, so a matching Identifier child is replaced by the
		 * substitution.
		 */
		public Token substituteIdentifier(Identifier oldID, Token replacement) {
			setExpression(getExpression().substituteIdentifier(oldID, replacement));
			return this;
		}

		public int hashCode() {
			return getExpression().hashCode() ^ getClass().hashCode();
		}

		public boolean equals(Object o) {
			return (getClass() == o.getClass() && getExpression().equals(((UnaryOp) o).getExpression()));
		}

		/**
		 * Reflective copy like BinaryOp's. On failure it asserts, or returns null when assertions
		 * are disabled.
		 */
		public Token copy() {
			UnaryOp copy = null;
			try {
				copy = (UnaryOp) getClass().newInstance();
				copy.setExpression(getExpression().copy());
			}
			catch (Exception e) {
				assert false;
				return null;
			}
			return copy;
		}
	}

	/**
	 * Base for evaluated leaf values. A value evaluates to itself, never depends on field data,
	 * contains no function calls and needs no validation.
	 */
	public abstract static class Value extends Token {
		public abstract boolean isNull();

		public abstract String getTypeAsString(Resources param1Resources);

		public abstract Object convertToJavaObject(Class param1Class) throws MatrixException;

		public abstract int getJavaMatchScore(Class param1Class);

		/**
		 * The subclasses together give a cross-type order: nulls, including Empty, sort lowest,
		 * then Boolean, then Number, then Text, then ValueList. Same-type values compare by their
		 * contents.
		 */
		public abstract int compareTo(Token.Value param1Value, Group param1Group);

		public boolean isValue() {
			return true;
		}

		public Token.Value evaluate(Invoker.Context context) throws MatrixException {
			return this;
		}

		public void validate(ValidationInfo vInfo) throws MatrixException {
		}

		public Token substituteIdentifier(Identifier oldID, Token replacement) {
			return this;
		}

		public boolean isStaticComparisonExpression() {
			return true;
		}

		public TokenList findFunctionCall(Functions.FunctionDefinition function) {
			return new TokenList();
		}

		public TokenList findTokens(Class nodeClass) {
			TokenList list = new TokenList();
			if (nodeClass.isAssignableFrom(getClass()))
				list.add(this);
			return list;
		}
	}

	/**
	 * Punctuation and comment tokens from the token stream. Evaluating one asserts, or returns
	 * null or NaN when assertions are disabled. Comment is the only one that overrides evaluate.
	 */
	public abstract static class Decoration extends Token {
		/**
		 * Shared singletons: the same instance may sit in many token lists, which is why copy
		 * returns this and equality is by class alone.
		 */
		public static Token.LParen LPAREN = new Token.LParen();

		public static Token.RParen RPAREN = new Token.RParen();

		public static Token.RBrace RBRACE = new Token.RBrace();

		public static Token.Period PERIOD = new Token.Period();

		public static Token.Separator SEPARATOR = new Token.Separator();

		public Token.Value evaluate(Invoker.Context context) {
			assert false;
			return null;
		}

		public double evaluateDouble(Invoker.Context context) {
			assert false;
			return Double.NaN;
		}

		public CharBuffer evaluateCharBuffer(Invoker.Context context) {
			assert false;
			return null;
		}

		public boolean isStaticComparisonExpression() {
			return true;
		}

		public TokenList findFunctionCall(Functions.FunctionDefinition function) {
			return new TokenList();
		}

		public TokenList findTokens(Class nodeClass) {
			TokenList list = new TokenList();
			if (nodeClass.isAssignableFrom(getClass()))
				list.add(this);
			return list;
		}

		public void validate(ValidationInfo vInfo) throws MatrixException {
		}

		public Token substituteIdentifier(Identifier oldID, Token replacement) {
			return this;
		}

		public Token copy() {
			return this;
		}

		public boolean equals(Object o) {
			return (getClass() == o.getClass());
		}

		public int hashCode() {
			return getClass().hashCode();
		}
	}

	/**
	 * Adapts Value.compareTo to a Comparator so lists can be sorted with Collections.sort. The
	 * group is kept because text ordering depends on it.
	 */
	private static class ValueComparator implements Comparator<Token.Value> {
		private Group m_group;

		protected ValueComparator(Group group) {
			m_group = group;
		}

		public int compare(Token.Value v1, Token.Value v2) {
			return v1.compareTo(v2, m_group);
		}
	}

	/**
	 * A null m_text marks Text.NULL. An empty buffer is always turned into the shared BLANK, so
	 * null text and empty text stay distinct values.
	 */
	public static final class Text extends Value {
		public static final Text BLANK = new Text(new CharBuffer());

		public static final Text NULL = new Text();

		private CharBuffer m_text = null;

		private Text() {
		}

		private Text(CharBuffer text) {
			m_text = text;
		}

		/**
		 * Null input gives NULL and an empty buffer gives BLANK. Only non-empty text gets a new
		 * instance.
		 */
		public static Text create(CharBuffer text) {
			if (text == null)
				return NULL;
			if (text.length() == 0)
				return BLANK;
			return new Text(text);
		}

		/**
		 * Text never converts to a number here. The exception it throws is what sends MathOp,
		 * Positive and Negative into their non-numeric fallback paths.
		 */
		public double evaluateDouble(Invoker.Context context) throws MatrixException {
			throw new MatrixException(1073741932);
		}

		/**
		 * Returns the stored buffer itself, which is null for Text.NULL. Concat builds a new
		 * buffer from the left result instead of appending to this one.
		 */
		public CharBuffer evaluateCharBuffer(Invoker.Context context) throws MatrixException {
			return m_text;
		}

		/**
		 * Picks whichever quote character appears less often in the text, choosing double quotes
		 * on a tie, and doubles that character inside. For example, He said "hi" prints as 'He
		 * said "hi"', and it's prints as "it's". NULL prints as nothing, while BLANK prints as "".
		 */
		public String unparse(Group group, BasicLocaleInfo ulocaleInfo) {
			if (isNull())
				return "";
			StringBuffer buffer = new StringBuffer();
			String text = m_text.toString();
			int singleQuoteCount = getCharacterCount(text, '\'');
			int doubleQuoteCount = getCharacterCount(text, '"');
			if (doubleQuoteCount > singleQuoteCount) {
				buffer.append('\'');
				buffer.append(text.replaceAll("'", "''"));
				buffer.append('\'');
			}
			else {
				buffer.append('"');
				buffer.append(text.replaceAll("\"", "\"\""));
				buffer.append('"');
			}
			return buffer.toString();
		}

		private int getCharacterCount(String text, char target) {
			int count = 0;
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) == target)
					count++;
			}
			return count;
		}

		public Token copy() {
			return this;
		}

		public boolean isText() {
			return true;
		}

		public boolean isNull() {
			return (m_text == null);
		}

		/**
		 * Never returns null: NULL gives BLANK's empty buffer, so NULL and BLANK hash alike while
		 * equals still separates them.
		 */
		public CharBuffer getValue() {
			return isNull() ? BLANK.getValue() : m_text;
		}

		public String getTypeAsString(Resources r) {
			return r.getString(1073741938);
		}

		public Object convertToJavaObject(Class type) throws MatrixException {
			return JavaReflection.convert(this, type);
		}

		public int getJavaMatchScore(Class type) {
			return JavaReflection.getMatchScore(this, type);
		}

		public int hashCode() {
			return Text.class.hashCode() ^ getValue().hashCode();
		}

		/**
		 * NULL equals only another NULL. Otherwise the two buffers are compared by content.
		 */
		public boolean equals(Object o) {
			if (o instanceof Text) {
				Text other = (Text) o;
				if (isNull() || other.isNull())
					return (isNull() && other.isNull());
				return m_text.equalsCharBuffer(other.m_text);
			}
			return false;
		}

		/**
		 * Both null gives 0. A null sorts first. Texts compare by the group's collation. Text
		 * sorts before a list and after a Number or Boolean.
		 */
		public int compareTo(Token.Value o, Group group) {
			if (isNull())
				return o.isNull() ? 0 : -1;
			if (o.isNull())
				return 1;
			if (o.isText()) {
				Text other = (Text) o;
				return m_text.compare(group, other.m_text, false);
			}
			if (o.isValueList())
				return -1;
			return 1;
		}
	}

	/**
	 * NaN is the numeric null. Double.NaN is the field's initial value, so the private no-argument
	 * constructor produces NULL.
	 */
	public static final class Number extends Value {
		public static final Number NULL = new Number();

		public static final Number ZERO = new Number(0.0D);

		private double m_number = Double.NaN;

		private Number() {
		}

		private Number(double number) {
			m_number = number;
		}

		/**
		 * Since -0.0 == 0.0 is true, negative zero also maps to ZERO, so every Number made here
		 * holds either +0.0 or a non-zero value.
		 */
		public static Number create(double number) {
			if (Double.isNaN(number))
				return NULL;
			if (number == 0.0D)
				return ZERO;
			return new Number(number);
		}

		public double evaluateDouble(Invoker.Context context) throws MatrixException {
			return m_number;
		}

		/**
		 * Formats with the locale's decimal separator, so the same value can print as 1.5 or 1,5.
		 */
		private CharBuffer convertToCharBuffer(BasicLocaleInfo ulocaleInfo) {
			CharBuffer text = new CharBuffer();
			DoubleToDigits dtd = new DoubleToDigits();
			dtd.appendDoubleToBuf(m_number, text, ulocaleInfo.m_ctDecimalSeparator);
			return text;
		}

		/**
		 * A null number gives no text, which Concat and ValueList treat as empty.
		 */
		public CharBuffer evaluateCharBuffer(Invoker.Context context) throws MatrixException {
			if (isNull())
				return null;
			return convertToCharBuffer(context.getBasicLocaleInfo());
		}

		public String unparse(Group group, BasicLocaleInfo ulocaleInfo) {
			return convertToCharBuffer(ulocaleInfo).toString();
		}

		public Token copy() {
			return this;
		}

		public boolean isNumber() {
			return true;
		}

		public boolean isNull() {
			return Double.isNaN(m_number);
		}

		/**
		 * Static form used on raw doubles by MathOp and Divide.
		 */
		public static boolean isNull(double number) {
			return Double.isNaN(number);
		}

		public double getValue() {
			return m_number;
		}

		public String getTypeAsString(Resources r) {
			return r.getString(1073741937);
		}

		public Object convertToJavaObject(Class type) throws MatrixException {
			return JavaReflection.convert(this, type);
		}

		public int getJavaMatchScore(Class type) {
			return JavaReflection.getMatchScore(this, type);
		}

		/**
		 * Folds the bits the same way Double.hashCode does. doubleToLongBits maps every NaN to one
		 * bit pattern, so all nulls hash alike, matching equals.
		 */
		public int hashCode() {
			long bits = Double.doubleToLongBits(m_number);
			return (int) (bits ^ bits >>> 32L);
		}

		/**
		 * Any two nulls are equal even though NaN != NaN. Otherwise the values are compared with
		 * ==.
		 */
		public boolean equals(Object o) {
			if (o instanceof Number) {
				Number other = (Number) o;
				if (isNull() || other.isNull())
					return (isNull() && other.isNull());
				return (m_number == ((Number) o).m_number);
			}
			return false;
		}

		/**
		 * Null sorts first, then numbers by value. A Number sorts before Text and lists and after
		 * a Boolean.
		 */
		public int compareTo(Token.Value o, Group group) {
			if (isNull())
				return o.isNull() ? 0 : -1;
			if (o.isNull())
				return 1;
			if (o.isNumber()) {
				Number other = (Number) o;
				if (m_number < other.m_number)
					return -1;
				if (m_number > other.m_number)
					return 1;
				return 0;
			}
			if (o.isValueList() || o.isText())
				return -1;
			return 1;
		}
	}

	/**
	 * A three-state int: -1 is null, 0 is false and 1 is true. create never returns NULL; it is
	 * only reachable through the constant.
	 */
	public static final class Boolean extends Value {
		public static final Boolean NULL = new Boolean();

		public static final Boolean TRUE = new Boolean(true);

		public static final Boolean FALSE = new Boolean(false);

		private int m_boolean = -1;

		private Boolean() {
		}

		private Boolean(boolean truthValue) {
			m_boolean = truthValue ? 1 : 0;
		}

		public static Boolean create(boolean truthValue) {
			return truthValue ? TRUE : FALSE;
		}

		/**
		 * A null Boolean gives NaN, the numeric null. True gives 1.0 and false gives 0.0.
		 */
		public double evaluateDouble(Invoker.Context context) throws MatrixException {
			if (isNull())
				return Token.Number.NULL.evaluateDouble(context);
			return (m_boolean == 1) ? 1.0D : 0.0D;
		}

		/**
		 * Uses the localized true/false words from resources, so the text follows the UI language.
		 */
		public CharBuffer evaluateCharBuffer(Invoker.Context context) throws MatrixException {
			if (isNull())
				return null;
			return new CharBuffer(unparse(context.getGroup(), context.getBasicLocaleInfo()));
		}

		public String unparse(Group group, BasicLocaleInfo ulocaleInfo) {
			if (m_boolean == 1)
				return Token.getResources(group, ulocaleInfo).getString(1073741824);
			if (m_boolean == 0)
				return Token.getResources(group, ulocaleInfo).getString(1073741825);
			return "";
		}

		public Token copy() {
			return this;
		}

		public boolean isBoolean() {
			return true;
		}

		public boolean isNull() {
			return (m_boolean == -1);
		}

		public boolean getValue() {
			return (m_boolean == 1);
		}

		public String getTypeAsString(Resources r) {
			return r.getString(1073741939);
		}

		public Object convertToJavaObject(Class type) throws MatrixException {
			return JavaReflection.convert(this, type);
		}

		public int getJavaMatchScore(Class type) {
			return JavaReflection.getMatchScore(this, type);
		}

		public int hashCode() {
			return Boolean.class.hashCode() ^ m_boolean;
		}

		public boolean equals(Object o) {
			if (o instanceof Boolean) {
				Boolean other = (Boolean) o;
				if (isNull() || other.isNull())
					return (isNull() && other.isNull());
				return (m_boolean == ((Boolean) o).m_boolean);
			}
			return false;
		}

		/**
		 * Null first, then false before true. A Boolean sorts before every other non-null type.
		 */
		public int compareTo(Token.Value o, Group group) {
			if (isNull())
				return o.isNull() ? 0 : -1;
			if (o.isNull())
				return 1;
			if (o.isBoolean())
				return equals(o) ? 0 : (getValue() ? 1 : -1);
			return -1;
		}
	}

	/**
	 * A flat list of values. Adding a list splices in its items, so lists never nest: {1, {2, 3}}
	 * becomes {1, 2, 3}.
	 */
	public static final class ValueList extends Value {
		private ArrayList<Token.Value> m_items = null;

		public ValueList() {
			m_items = new ArrayList();
		}

		public ValueList(int size) {
			m_items = new ArrayList(size);
		}

		/**
		 * A separator and a space are written once the buffer holds more than the opening brace,
		 * giving "{1, 2}" with a comma list separator.
		 */
		public String unparse(Group group, BasicLocaleInfo ulocaleInfo) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("{");
			for (Token.Value value : m_items) {
				if (buffer.length() > 1) {
					buffer.append(ulocaleInfo.m_ctListSeparator.m_ch);
					buffer.append(' ');
				}
				buffer.append(value.unparse(group, ulocaleInfo));
			}
			buffer.append("}");
			return buffer.toString();
		}

		/**
		 * Returns this same instance, so Positive, Negative, Not and the list forms of Plus and
		 * Minus change the list that was evaluated.
		 */
		public Token.Value evaluate(Invoker.Context context) throws MatrixException {
			return this;
		}

		/**
		 * Throwing here is what moves MathOp and the unary sign operators onto their list
		 * handling.
		 */
		public double evaluateDouble(Invoker.Context context) throws MatrixException {
			throw new MatrixException(1073741936);
		}

		/**
		 * Joins the items' text with the list separator and no space, unlike unparse. Items whose
		 * text is null are skipped without a separator, so {"a", NULL, "b"} gives "a,b" with a
		 * comma separator.
		 */
		public CharBuffer evaluateCharBuffer(Invoker.Context context) throws MatrixException {
			CharBuffer text = new CharBuffer(size() * 7);
			BasicLocaleInfo ulocaleInfo = context.getBasicLocaleInfo();
			char separator = ulocaleInfo.m_ctListSeparator.m_ch;
			boolean needSeparator = false;
			for (Token.Value value : m_items) {
				CharBuffer valueAsString = value.evaluateCharBuffer(context);
				if (valueAsString != null) {
					if (needSeparator) {
						text.append(separator);
					}
					else {
						needSeparator = true;
					}
					text.append(valueAsString);
				}
			}
			return text;
		}

		public boolean isNull() {
			return false;
		}

		public TokenList findFunctionCall(Functions.FunctionDefinition function) {
			return new TokenList();
		}

		/**
		 * The match test uses the ValueList class, which is the runtime class since the class is
		 * final. Items are searched after the list itself.
		 */
		public TokenList findTokens(Class nodeClass) {
			TokenList list = new TokenList();
			if (nodeClass.isAssignableFrom(ValueList.class))
				list.add(this);
			for (Iterator<Token.Value> it = iterator(); it.hasNext();)
				list.addAll(it.next().findTokens(nodeClass));
			return list;
		}

		public String getTypeAsString(Resources r) {
			return r.getString(1073741940);
		}

		public Object convertToJavaObject(Class type) throws MatrixException {
			return JavaReflection.convert(this, type);
		}

		public int getJavaMatchScore(Class type) {
			return JavaReflection.getMatchScore(this, type);
		}

		/**
		 * Copies item by item. Leaf values copy to themselves, so the new list usually shares its
		 * item instances.
		 */
		public Token copy() {
			ValueList copy = new ValueList(size());
			for (Token.Value value : m_items)
				copy.add((Token.Value) value.copy());
			return copy;
		}

		public int hashCode() {
			return ValueList.class.hashCode() ^ m_items.hashCode();
		}

		/**
		 * Order-sensitive: {1,2} does not equal {2,1}. Each position is compared with the item's
		 * own equals.
		 */
		public boolean equals(Object o) {
			if (o instanceof ValueList) {
				ValueList other = (ValueList) o;
				return m_items.equals(other.m_items);
			}
			return false;
		}

		public boolean isValueList() {
			return true;
		}

		/**
		 * Nested lists are flattened through addAll instead of being stored as one item.
		 */
		public void add(Token.Value value) {
			if (value.isValueList()) {
				addAll((Token.ValueList) value);
			}
			else {
				m_items.add(value);
			}
		}

		public Token.Value get(int index) {
			assert index >= 0 && index < m_items.size();
			return m_items.get(index);
		}

		public void set(int index, Token.Value value) {
			assert index >= 0 && index < m_items.size();
			m_items.set(index, value);
		}

		public int size() {
			return m_items.size();
		}

		/**
		 * Appends the other list's items to this list, changes it, and returns this for chaining.
		 * Plus uses it for list addition.
		 */
		public ValueList addAll(ValueList other) {
			m_items.addAll(other.m_items);
			return this;
		}

		/**
		 * ArrayList.removeAll drops every occurrence of each matching value, so {1,2,2,3} minus
		 * {2} gives {1,3}.
		 */
		public ValueList removeAll(ValueList other) {
			m_items.removeAll(other.m_items);
			return this;
		}

		/**
		 * Sorts in place with the cross-type order from compareTo; Collections.sort is stable. For
		 * example, {"b", 2, TRUE} becomes {TRUE, 2, "b"}.
		 */
		public ValueList sort(Invoker.Context context) {
			Collections.sort(m_items, new Token.ValueComparator(context.getGroup()));
			return this;
		}

		/**
		 * Swaps in a new reversed ArrayList instead of reversing in place, so an ArrayList
		 * obtained earlier from getArrayList keeps the old order.
		 */
		public ValueList reverse() {
			ArrayList<Token.Value> reverseMe = m_items;
			ArrayList<Token.Value> reversedList = new ArrayList<Token.Value>(reverseMe.size());
			for (int i = reverseMe.size() - 1; i >= 0; i--)
				reversedList.add(reverseMe.get(i));
			m_items = reversedList;
			return this;
		}

		public Iterator<Token.Value> iterator() {
			return m_items.iterator();
		}

		/**
		 * Exposes the backing list directly, so changes made through it change this ValueList.
		 */
		public ArrayList<Token.Value> getArrayList() {
			return m_items;
		}

		/**
		 * A list sorts after every non-list. Shorter lists sort first, so {5} comes before {1,2}.
		 * Lists of equal length compare item by item until the first difference.
		 */
		public int compareTo(Token.Value o, Group group) {
			if (!o.isValueList())
				return 1;
			ValueList ol = (ValueList) o;
			if (size() != ol.size())
				return size() - ol.size();
			for (int i = 0; i < size(); i++) {
				Token.Value v1 = get(i);
				Token.Value v2 = ol.get(i);
				int compare = v1.compareTo(v2, group);
				if (compare != 0)
					return compare;
			}
			return 0;
		}
	}

	/**
	 * An ordered sequence of unevaluated tokens, such as a braced list or function arguments.
	 * Evaluating it yields a ValueList.
	 */
	public static final class TokenList extends Token {
		private ArrayList<Token> m_items;

		public TokenList() {
			m_items = new ArrayList();
		}

		public TokenList(int size) {
			m_items = new ArrayList(size);
		}

		public String unparse(Group group, BasicLocaleInfo ulocaleInfo) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("{");
			for (Token token : m_items) {
				if (buffer.length() > 1) {
					buffer.append(ulocaleInfo.m_ctListSeparator.m_ch);
					buffer.append(' ');
				}
				buffer.append(token.unparse(group, ulocaleInfo));
			}
			buffer.append("}");
			return buffer.toString();
		}

		/**
		 * Empty results, such as those from Comment tokens, are dropped. List results are
		 * flattened by ValueList.add, so {1, {2,3}} evaluates to {1,2,3}.
		 */
		public Token.Value evaluate(Invoker.Context context) throws MatrixException {
			ValueList list = new ValueList(size());
			for (Token token : m_items) {
				Token.Value value = context.evaluate(token);
				if (!value.isEmpty())
					list.add(value);
			}
			return list;
		}

		public double evaluateDouble(Invoker.Context context) throws MatrixException {
			throw new MatrixException(1073741932);
		}

		/**
		 * The cast holds because evaluate here always builds a ValueList.
		 */
		public CharBuffer evaluateCharBuffer(Invoker.Context context) throws MatrixException {
			return ((Token.ValueList) evaluate(context)).evaluateCharBuffer(context);
		}

		public TokenList findFunctionCall(Functions.FunctionDefinition function) {
			TokenList list = new TokenList();
			for (Token t : m_items) {
				list.addAll(t.findFunctionCall(function));
			}
			return list;
		}

		/**
		 * Adds this list before its elements, then each element's own matches in order.
		 */
		public TokenList findTokens(Class nodeClass) {
			TokenList list = new TokenList();
			if (nodeClass.isAssignableFrom(TokenList.class))
				list.add(this);
			for (Token t : m_items)
				list.addAll(t.findTokens(nodeClass));
			return list;
		}

		public void validate(ValidationInfo vInfo) throws MatrixException {
			for (Token t : m_items)
				t.validate(vInfo);
		}

		/**
		 * Replaces each element in place with whatever substitution returns, so a matching
		 * Identifier element becomes the replacement.
		 */
		public Token substituteIdentifier(Identifier oldID, Token replacement) {
			for (int i = 0; i < size(); i++) {
				Token t = get(i);
				t = t.substituteIdentifier(oldID, replacement);
				set(i, t);
			}
			return this;
		}

		/**
		 * Static only if every element is static. An empty list is static.
		 */
		public boolean isStaticComparisonExpression() {
			for (Token t : m_items) {
				if (!t.isStaticComparisonExpression())
					return false;
			}
			return true;
		}

		/**
		 * Deep copy: each element is copied into a new list of the same capacity.
		 */
		public Token copy() {
			TokenList copy = new TokenList(size());
			for (Token t : m_items)
				copy.add(t.copy());
			return copy;
		}

		public int hashCode() {
			return TokenList.class.hashCode() ^ m_items.hashCode();
		}

		public boolean equals(Object o) {
			if (o instanceof TokenList) {
				TokenList other = (TokenList) o;
				return m_items.equals(other.m_items);
			}
			return false;
		}

		public boolean isTokenList() {
			return true;
		}

		public void add(Token token) {
			m_items.add(token);
		}

		public Token get(int index) {
			assert index >= 0 && index < m_items.size();
			return m_items.get(index);
		}

		public void set(int index, Token value) {
			assert index >= 0 && index < m_items.size();
			m_items.set(index, value);
		}

		public Token remove(int index) {
			assert index >= 0 && index < m_items.size();
			return m_items.remove(index);
		}

		public int size() {
			return m_items.size();
		}

		public void clear() {
			m_items.clear();
		}

		/**
		 * The other list's tokens are shared, not copied.
		 */
		public TokenList addAll(TokenList other) {
			m_items.addAll(other.m_items);
			return this;
		}

		public TokenList addAll(int index, TokenList other) {
			m_items.addAll(index, other.m_items);
			return this;
		}

		public Iterator<Token> iterator() {
			return m_items.iterator();
		}

		public ArrayList<Token> getArrayList() {
			return m_items;
		}
	}

	/**
	 * Singleton marking "no value". It is both null and empty, gives NaN and null text, converts
	 * to a null Java object, and has match score 0.
	 */
	public static final class Empty extends Value {
		public static final Empty EMPTY = new Empty();

		private Empty() {
		}

		public boolean isEmpty() {
			return true;
		}

		public String unparse(Group group, BasicLocaleInfo ulocaleInfo) {
			return "";
		}

		public double evaluateDouble(Invoker.Context context) throws MatrixException {
			return Token.Number.NULL.evaluateDouble(context);
		}

		public CharBuffer evaluateCharBuffer(Invoker.Context context) throws MatrixException {
			return Token.Text.NULL.evaluateCharBuffer(context);
		}

		public String getTypeAsString(Resources r) {
			return r.getString(1073741941);
		}

		public Token copy() {
			return this;
		}

		public boolean isNull() {
			return true;
		}

		public Object convertToJavaObject(Class type) throws MatrixException {
			return null;
		}

		public int getJavaMatchScore(Class type) {
			return 0;
		}

		public int hashCode() {
			return Empty.class.hashCode();
		}

		public boolean equals(Object o) {
			return o instanceof Empty;
		}

		/**
		 * Equal to any null value and lower than everything else, consistent with the other values
		 * sorting nulls first.
		 */
		public int compareTo(Token.Value o, Group group) {
			return o.isNull() ? 0 : -1;
		}
	}

	/**
	 * A call to a function definition with a TokenList of arguments. A user-defined (Java) call
	 * can carry a chain of further calls, each applied to the Java object the previous one
	 * returned.
	 */
	public static final class FunctionCall extends Token {
		private Functions.FunctionDefinition m_function = null;

		private TokenList m_args = new TokenList();

		private FunctionCall m_chainedCall;

		public FunctionCall(Functions.FunctionDefinition function) {
			m_function = function;
		}

		public String unparse(Group group, BasicLocaleInfo ulocaleInfo) {
			return unparse(group, ulocaleInfo, false);
		}

		/**
		 * The first call in a chain prints its localized name from resources, or "??" if there is
		 * none. Later calls in the chain print the member's simple Java name after a period,
		 * giving text like f(a, b).g(c).
		 */
		private String unparse(Group group, BasicLocaleInfo ulocaleInfo, boolean chained) {
			StringBuffer buffer = new StringBuffer();
			String fname = null;
			if (chained) {
				assert m_function instanceof Functions.UserFunctionDefinition;
				Functions.UserFunctionDefinition judf = (Functions.UserFunctionDefinition) m_function;
				fname = judf.getMember().getSimpleName();
			}
			else {
				StringToken fToken = m_function.getName(Token.getResources(group, ulocaleInfo));
				fname = (fToken != null) ? fToken.toString() : "??";
			}
			buffer.append(fname);
			boolean withParen = true;
			// A user function backed by a Java field prints without parentheses or arguments.
			if (m_function.isUserFunctionDefinition()) {
				Functions.UserFunctionDefinition judf = (Functions.UserFunctionDefinition) m_function;
				if (judf.getMember().isField())
					withParen = false;
			}
			if (withParen) {
				buffer.append("(");
				int count = m_args.size();
				for (int i = 0; i < count; i++) {
					Token token = m_args.get(i);
					if (i != 0) {
						buffer.append(ulocaleInfo.m_ctListSeparator.m_ch);
						buffer.append(' ');
					}
					buffer.append(token.unparse(group, ulocaleInfo));
				}
				buffer.append(")");
			}
			if (hasChainedCall()) {
				buffer.append(Token.Decoration.PERIOD.unparse(group, ulocaleInfo));
				buffer.append(m_chainedCall.unparse(group, ulocaleInfo, true));
			}
			return buffer.toString();
		}

		/**
		 * With a chain, the whole chain runs as Java calls starting from a null receiver, and the
		 * final object is converted back into a Value. Any Throwable, including runtime errors, is
		 * wrapped in a MatrixException that carries the function's local name.
		 */
		public Token.Value evaluate(Invoker.Context context) throws MatrixException {
			try {
				if (hasChainedCall())
					return JavaReflection.convertJavaObjectToInternal(evaluateAsJavaObject(null, context));
				return m_function.evaluate(context, m_args);
			}
			catch (Throwable e) {
				throw new MatrixException(e, 1073742034, m_function.getLocalName());
			}
		}

		/**
		 * The chained case goes through evaluate so that conversion and wrapping happen there. The
		 * plain case wraps its own failures.
		 */
		public double evaluateDouble(Invoker.Context context) throws MatrixException {
			if (hasChainedCall())
				return evaluate(context).evaluateDouble(context);
			try {
				return m_function.evaluateDouble(context, m_args);
			}
			catch (Throwable e) {
				throw new MatrixException(e, 1073742034, m_function.getLocalName());
			}
		}

		public CharBuffer evaluateCharBuffer(Invoker.Context context) throws MatrixException {
			if (hasChainedCall())
				return evaluate(context).evaluateCharBuffer(context);
			try {
				return m_function.evaluateCharBuffer(context, m_args);
			}
			catch (Throwable e) {
				throw new MatrixException(e, 1073742034, m_function.getLocalName());
			}
		}

		/**
		 * Calls this function with javaObject as the receiver (null for the first call), then
		 * passes the result as the receiver to the next chained call. The definition must be a
		 * UserFunctionDefinition for the cast to hold.
		 */
		public Object evaluateAsJavaObject(Object javaObject, Invoker.Context context) throws MatrixException {
			Object newValue = context.evaluateUserDefinedFunction(javaObject, (Functions.UserFunctionDefinition) m_function, m_args);
			if (hasChainedCall())
				newValue = m_chainedCall.evaluateAsJavaObject(newValue, context);
			return newValue;
		}

		/**
		 * Matches definitions by identity, then searches the arguments and the chain, in that
		 * order.
		 */
		public TokenList findFunctionCall(Functions.FunctionDefinition function) {
			TokenList list = new TokenList();
			if (m_function == function)
				list.add(this);
			list.addAll(m_args.findFunctionCall(function));
			if (hasChainedCall())
				list.addAll(m_chainedCall.findFunctionCall(function));
			return list;
		}

		public TokenList findTokens(Class nodeClass) {
			TokenList list = new TokenList();
			if (nodeClass.isAssignableFrom(getClass()))
				list.add(this);
			list.addAll(m_args.findTokens(nodeClass));
			if (hasChainedCall())
				list.addAll(m_chainedCall.findTokens(nodeClass));
			return list;
		}

		/**
		 * Errors from the arguments or the chain are wrapped again with this function's name, so a
		 * failure deep in nested calls gets one wrapper per level.
		 */
		public void validate(ValidationInfo vInfo) throws MatrixException {
			try {
				m_function.validate(m_args, vInfo);
				if (hasChainedCall())
					m_chainedCall.validate(vInfo);
			}
			catch (MatrixException e) {
				throw new MatrixException(e, 1073742034, m_function.getLocalName());
			}
		}

		/**
		 * The chained call is updated in place and keeps its identity, since a FunctionCall always
		 * returns itself from substitution.
		 */
		public Token substituteIdentifier(Identifier oldID, Token replacement) {
			m_args = (TokenList) m_args.substituteIdentifier(oldID, replacement);
			if (hasChainedCall())
				m_chainedCall.substituteIdentifier(oldID, replacement);
			return this;
		}

		public boolean isStaticComparisonExpression() {
			return m_function.isStaticComparisonExpression(m_args) && (!hasChainedCall() || m_chainedCall.isStaticComparisonExpression());
		}

		public boolean isFunctionCall() {
			return true;
		}

		public String getName() {
			return m_function.getLocalName();
		}

		public Functions.FunctionDefinition getFunctionDefinition() {
			return m_function;
		}

		public void addArg(Token arg) {
			m_args.add(arg);
		}

		public Token getArg(int index) {
			return m_args.get(index);
		}

		public int argCount() {
			return m_args.size();
		}

		/**
		 * The given list becomes the argument list itself, not a copy.
		 */
		public void setArgs(TokenList args) {
			m_args = args;
		}

		public TokenList getArgs() {
			return m_args;
		}

		/**
		 * Walks to the end of the existing chain before attaching, so adding c to a.b gives a.b.c.
		 */
		public void addChainedCall(FunctionCall chainedCall) {
			assert m_function.isUserFunctionDefinition() : "assertion: chaining is only possible with user defined functions(i.e.Java)";
			if (hasChainedCall()) {
				m_chainedCall.addChainedCall(chainedCall);
			}
			else {
				m_chainedCall = chainedCall;
			}
		}

		public boolean hasChainedCall() {
			return (m_chainedCall != null);
		}

		/**
		 * The definition is shared. The arguments and the chain are deep-copied.
		 */
		public Token copy() {
			FunctionCall copy = new FunctionCall(m_function);
			copy.m_args = (TokenList) m_args.copy();
			if (hasChainedCall())
				copy.m_chainedCall = (FunctionCall) m_chainedCall.copy();
			return copy;
		}

		/**
		 * Hashes the definition's class while equals uses identity. Equal calls share one
		 * definition, so their hashes still match.
		 */
		public int hashCode() {
			return m_function.getClass().hashCode() ^ m_args.hashCode() ^ (hasChainedCall() ? m_chainedCall.hashCode() : 0);
		}

		public boolean equals(Object o) {
			if (o instanceof FunctionCall) {
				FunctionCall other = (FunctionCall) o;
				if (m_function == other.m_function)
					return ((hasChainedCall() == other.hasChainedCall() && (!hasChainedCall() || m_chainedCall.equals(other.m_chainedCall))) && m_args.equals(other.m_args));
			}
			return false;
		}
	}

	/**
	 * A macro header: a name and a list of parameter identifiers. It is printed and compared, but
	 * never evaluated or validated.
	 */
	public static final class MacroDeclaration extends Token {
		private Name m_name;

		private TokenList m_parms;

		/**
		 * Rejects any parameter that is not an Identifier, so every element of m_parms is an
		 * Identifier.
		 */
		public MacroDeclaration(Name name, TokenList paramList) throws MatrixException {
			m_name = name;
			m_parms = paramList;
			for (Iterator<Token> it = paramList.iterator(); it.hasNext();) {
				Token t = it.next();
				if (!t.isIdentifier()) {
					throw new MatrixException(1073741852);
				}
			}
		}

		public String unparse(Group group, BasicLocaleInfo ulocaleInfo) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(m_name.getLastKnownName());
			buffer.append(unparseParams(group, ulocaleInfo));
			return buffer.toString();
		}

		private String unparseParams(Group group, BasicLocaleInfo ulocaleInfo) {
			StringBuffer buffer = new StringBuffer();
			buffer.append('(');
			int count = m_parms.size();
			for (int i = 0; i < count; i++) {
				Token token = m_parms.get(i);
				if (i != 0) {
					buffer.append(ulocaleInfo.m_ctListSeparator.m_ch);
					buffer.append(' ');
				}
				buffer.append(token.unparse(group, ulocaleInfo));
			}
			buffer.append(')');
			return buffer.toString();
		}

		public Token.Value evaluate(Invoker.Context context) {
			assert false : "assertion: A macro declaration can't be evaluated.";
			return null;
		}

		public double evaluateDouble(Invoker.Context context) {
			assert false : "assertion: A macro declaration can't be evaluated.";
			return Double.NaN;
		}

		public CharBuffer evaluateCharBuffer(Invoker.Context context) {
			assert false : "assertion: A macro declaration can't be evaluated.";
			return null;
		}

		public boolean isStaticComparisonExpression() {
			return true;
		}

		public TokenList findFunctionCall(Functions.FunctionDefinition function) {
			return new TokenList();
		}

		public TokenList findTokens(Class nodeClass) {
			TokenList list = new TokenList();
			if (nodeClass.isAssignableFrom(MacroDeclaration.class))
				list.add(this);
			list.addAll(m_parms.findTokens(nodeClass));
			return list;
		}

		public void validate(ValidationInfo vInfo) {
			assert false : "assertion: macro declaration can't be validated";
		}

		public Token substituteIdentifier(Identifier oldID, Token replacement) {
			return this;
		}

		/**
		 * The copy shares the same Name and the same parameter TokenList.
		 */
		public Token copy() {
			try {
				return new MacroDeclaration(m_name, m_parms);
			}
			catch (MatrixException e) {
				assert false : "assertion: failed to make copy of MacroDeclaration";
				return null;
			}
		}

		public int hashCode() {
			return m_name.hashCode() ^ m_parms.hashCode();
		}

		public boolean equals(Object o) {
			if (o instanceof MacroDeclaration) {
				MacroDeclaration other = (MacroDeclaration) o;
				if (m_name.equals(other.m_name))
					return m_parms.equals(other.m_parms);
			}
			return false;
		}

		public boolean isMacroDeclaration() {
			return true;
		}

		public Name getName() {
			return m_name;
		}

		public void setName(NameSpace.Name name) {
			m_name = name;
		}

		public TokenList getParms() {
			return m_parms;
		}

		public void setParms(TokenList args) {
			m_parms = args;
		}

		/**
		 * Requires the name to be a NameSpace.Name; renaming goes through the namespace.
		 */
		public void rename(String newName) throws InvalidNameException {
			assert m_name instanceof NameSpace.Name : "assertion: can't rename, not in namespace";
			((NameSpace.Name) m_name).rename(newName);
		}
	}

	/**
	 * A field or name reference, optionally compound with a secondary name (printed as a!b). After
	 * validation the name is resolved to field data through the context.
	 */
	public static final class Identifier extends Token {
		private Name m_name;

		private Name m_secondaryName;

		/**
		 * Cache of the resolved field, filled on first evaluation.
		 */
		private ResultSet.Field m_fieldData = null;

		public Identifier(Name id) {
			m_name = id;
		}

		public Identifier(Name id, Name secID) {
			m_name = id;
			m_secondaryName = secID;
		}

		public boolean isCompoundIdentifier() {
			return (m_secondaryName != null);
		}

		/**
		 * Brackets are added for compound names and for names with anything other than letters and
		 * underscores, plus digits and periods after the first character. So total_1 stays bare,
		 * 1total becomes [1total], and a!b becomes [a!b].
		 */
		public String unparse(Group group, BasicLocaleInfo ulocaleInfo) {
			boolean needsBrackets = false;
			StringBuffer buffer = new StringBuffer();
			buffer.append(m_name.getLastKnownName());
			if (isCompoundIdentifier()) {
				needsBrackets = true;
				buffer.append('!');
				buffer.append(m_secondaryName.getLastKnownName());
			}
			for (int i = 0; i < buffer.length() && !needsBrackets; i++) {
				char ch = buffer.charAt(i);
				if (!Character.isLetter(ch) && ch != '_' && (i <= 0 || (
						!Character.isDigit(ch) && ch != '.')))
					needsBrackets = true;
			}
			if (needsBrackets) {
				buffer.insert(0, '[');
				buffer.append(']');
			}
			// Question marks surround the result when either name has no current getName(), unless
			// the UI locale id equals the fixed value tested here.
			if (((m_name.getName() == null || (m_secondaryName != null && m_secondaryName.getName() == null)) && ulocaleInfo.m_lcidUI != 1073741824)) {
				buffer.insert(0, '?');
				buffer.append('?');
			}
			return buffer.toString();
		}

		/**
		 * Looks up field data on first use and reuses it afterwards. While the book's report mode
		 * is 1 it looks it up again on every call.
		 */
		private ResultSet.Field getFieldData(Invoker.Context context) throws MatrixException {
			if (m_fieldData == null || context.getBook().getReportMode() == 1)
				m_fieldData = context.getFieldData(m_name);
			return m_fieldData;
		}

		public Token.Value evaluate(Invoker.Context context) throws MatrixException {
			return context.getFirstValue(getFieldData(context));
		}

		public double evaluateDouble(Invoker.Context context) throws MatrixException {
			return context.getFirstDouble(getFieldData(context));
		}

		public CharBuffer evaluateCharBuffer(Invoker.Context context) throws MatrixException {
			return context.getFirstCharBuffer(getFieldData(context));
		}

		/**
		 * Always false, because the value comes from field data.
		 */
		public boolean isStaticComparisonExpression() {
			return false;
		}

		public TokenList findFunctionCall(Functions.FunctionDefinition function) {
			return new TokenList();
		}

		public TokenList findTokens(Class nodeClass) {
			TokenList list = new TokenList();
			if (nodeClass.isAssignableFrom(Identifier.class))
				list.add(this);
			return list;
		}

		/**
		 * Replaces the primary name with the one the validation info resolves from its last known
		 * text. The secondary name is left as it is.
		 */
		public void validate(ValidationInfo vInfo) throws MatrixException {
			m_name = vInfo.getFieldNameForValidation(m_name.getLastKnownName());
		}

		/**
		 * Matching uses equals, which ignores case. The replacement instance itself is returned,
		 * so several matches in one tree share the same replacement node.
		 */
		public Token substituteIdentifier(Identifier oldID, Token replacement) {
			if (oldID.equals(this))
				return replacement;
			return this;
		}

		public Token copy() {
			return new Identifier(m_name, m_secondaryName);
		}

		/**
		 * Folds each character through upper then lower case, the same per-character rule as
		 * equalsIgnoreCase. So "Sales" and "SALES" hash alike, as equals requires.
		 */
		public int hashCode() {
			return caseFoldedHash(m_name.getLastKnownName()) ^ ((m_secondaryName == null) ? 0 : caseFoldedHash(m_secondaryName.getLastKnownName()));
		}

		private static int caseFoldedHash(String s) {
			int h = 0;
			for (int i = 0; i < s.length(); i++)
				h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
			return h;
		}

		/**
		 * Names match ignoring case. Both identifiers must be simple, or both compound with
		 * matching secondary names.
		 */
		public boolean equals(Object o) {
			if (o instanceof Identifier) {
				Identifier other = (Identifier) o;
				if (m_name.getLastKnownName().equalsIgnoreCase(other.m_name.getLastKnownName()) && ((
						(m_secondaryName == null) ? 1 : 0) == ((other.m_secondaryName == null) ? 1 : 0)))
					return (m_secondaryName == null || m_secondaryName.getLastKnownName().equalsIgnoreCase(other.m_secondaryName.getLastKnownName()));
			}
			return false;
		}

		public boolean isIdentifier() {
			return true;
		}

		public Name getName() {
			return m_name;
		}

		public Name getSecondaryName() {
			return m_secondaryName;
		}

		public void setName(Name name) {
			m_name = name;
		}

		public void setSecondaryName(Name name) {
			m_secondaryName = name;
		}
	}

	/**
	 * A report parameter written as ":name". Its value comes from the context by the identifier's
	 * resolved name, which validation sets.
	 */
	public static final class ReportParameter extends Token {
		private Token.Identifier m_id;

		public ReportParameter(Token.Identifier id) {
			m_id = id;
		}

		public String unparse(Group group, BasicLocaleInfo ulocaleInfo) {
			return ":" + m_id.unparse(group, ulocaleInfo);
		}

		/**
		 * Uses getName() on the resolved Name, not the last known text, so validation must have
		 * bound it first.
		 */
		public Token.Value evaluate(Invoker.Context context) throws MatrixException {
			return context.getParameterValue(m_id.getName().getName());
		}

		public double evaluateDouble(Invoker.Context context) throws MatrixException {
			return context.getParameterValueDouble(m_id.getName().getName());
		}

		public CharBuffer evaluateCharBuffer(Invoker.Context context) throws MatrixException {
			return context.getParameterValueCharBuffer(m_id.getName().getName());
		}

		public boolean isStaticComparisonExpression() {
			return true;
		}

		public TokenList findFunctionCall(Functions.FunctionDefinition function) {
			return new TokenList();
		}

		public TokenList findTokens(Class nodeClass) {
			TokenList list = new TokenList();
			if (nodeClass.isAssignableFrom(ReportParameter.class))
				list.add(this);
			list.addAll(m_id.findTokens(nodeClass));
			return list;
		}

		/**
		 * Looks the parameter up by its last known name in the book's report parameter collection.
		 * An unknown name raises an error naming it, and a found one is rebound to its namespace
		 * name.
		 */
		public void validate(ValidationInfo vInfo) throws MatrixException {
			ReportParameterCollectionImpl coll = (ReportParameterCollectionImpl) vInfo.getMatrixGroup().getBook().getReportParameterCollection();
			String paramName = m_id.getName().getLastKnownName();
			NameSpace.Name nsParamName = coll.findNameSpaceName(paramName);
			if (nsParamName == null)
				throw new MatrixException(1073741929, paramName);
			m_id.setName(nsParamName);
		}

		/**
		 * If the identifier matches, the replacement must itself be an Identifier for the cast to
		 * hold.
		 */
		public Token substituteIdentifier(Identifier oldID, Token replacement) {
			m_id = (Token.Identifier) m_id.substituteIdentifier(oldID, replacement);
			return this;
		}

		public boolean equals(Object o) {
			return (o instanceof ReportParameter && m_id.equals(((ReportParameter) o).m_id));
		}

		public Token copy() {
			return new ReportParameter((Identifier) m_id.copy());
		}

		public boolean isReportParameter() {
			return true;
		}

		public int hashCode() {
			return ReportParameter.class.hashCode() ^ m_id.hashCode();
		}
	}

	/**
	 * Explicit parentheses. Evaluation passes straight through to the inner expression, and only
	 * unparse shows the wrapping.
	 */
	public static final class SubExpression extends Token {
		private Token m_expression;

		public SubExpression(Token expression) {
			m_expression = expression;
		}

		public String unparse(Group group, BasicLocaleInfo ulocaleInfo) {
			return "(" + m_expression.unparse(group, ulocaleInfo) + ")";
		}

		public Token getExpression() {
			return m_expression;
		}

		public Token.Value evaluate(Invoker.Context context) throws MatrixException {
			return context.evaluate(m_expression);
		}

		public double evaluateDouble(Invoker.Context context) throws MatrixException {
			return context.evaluateDouble(m_expression);
		}

		public CharBuffer evaluateCharBuffer(Invoker.Context context) throws MatrixException {
			return context.evaluateCharBuffer(m_expression);
		}

		public boolean isStaticComparisonExpression() {
			return m_expression.isStaticComparisonExpression();
		}

		public TokenList findFunctionCall(Functions.FunctionDefinition function) {
			return m_expression.findFunctionCall(function);
		}

		public TokenList findTokens(Class nodeClass) {
			TokenList list = new TokenList();
			if (nodeClass.isAssignableFrom(SubExpression.class))
				list.add(this);
			list.addAll(m_expression.findTokens(nodeClass));
			return list;
		}

		public void validate(ValidationInfo vInfo) throws MatrixException {
			m_expression.validate(vInfo);
		}

		public Token substituteIdentifier(Identifier oldID, Token replacement) {
			m_expression = m_expression.substituteIdentifier(oldID, replacement);
			return this;
		}

		public Token copy() {
			return new SubExpression(m_expression.copy());
		}

		public int hashCode() {
			return SubExpression.class.hashCode() ^ m_expression.hashCode();
		}

		public boolean equals(Object o) {
			return (o instanceof SubExpression && m_expression.equals(((SubExpression) o).m_expression));
		}

		public boolean isSubExpression() {
			return true;
		}
	}

	/**
	 * Text concatenation with " & ". A null side counts as empty, so NULL & "x" gives "x". Because
	 * the result is always Text, the double form always throws.
	 */
	public static final class Concat extends BinaryOp {
		public String getOpSymbol(com.f1j.ss.matrix.pvt.Resources r) {
			return " & ";
		}

		public Token.Value evaluate(Invoker.Context context) throws MatrixException {
			return Token.Text.create(evaluateCharBuffer(context));
		}

		public double evaluateDouble(Invoker.Context context) throws MatrixException {
			return evaluate(context).evaluateDouble(context);
		}

		public CharBuffer evaluateCharBuffer(Invoker.Context context) throws MatrixException {
			CharBuffer left = context.evaluateCharBuffer(getLeft());
			// Starts a new buffer from the left text instead of appending to the buffer the left
			// side returned.
			CharBuffer buf = (left == null) ? new CharBuffer() : new CharBuffer(left);
			CharBuffer right = context.evaluateCharBuffer(getRight());
			if (right != null)
				buf.append(right);
			return buf;
		}

		public boolean isConcat() {
			return true;
		}
	}

	/**
	 * Evaluates the right side in a context derived from the name on the left, written name:expr.
	 * The left child must be an Identifier.
	 */
	public static final class Context extends BinaryOp {
		public String getOpSymbol(com.f1j.ss.matrix.pvt.Resources r) {
			return ":";
		}

		private Invoker.Context createContext(Invoker.Context context) throws MatrixException {
			Token.Identifier id1 = (Token.Identifier) getLeft();
			String paren = id1.getName().getLastKnownName();
			return context.createContext(paren);
		}

		public Token.Value evaluate(Invoker.Context context) throws MatrixException {
			return createContext(context).evaluate(getRight());
		}

		public double evaluateDouble(Invoker.Context context) throws MatrixException {
			return createContext(context).evaluateDouble(getRight());
		}

		public CharBuffer evaluateCharBuffer(Invoker.Context context) throws MatrixException {
			return createContext(context).evaluateCharBuffer(getRight());
		}

		public boolean isStaticComparisonExpression() {
			return true;
		}

		/**
		 * Checks the left name against the validation context kind and rebinds it. Kind 64
		 * resolves a matrix range. Otherwise a query name is tried first, then either a resource
		 * keyword or a section or range name, depending on the kind. The right side is validated
		 * in whatever context results, and an unresolved name raises an error carrying that name.
		 */
		public void validate(ValidationInfo vInfo) throws MatrixException {
			String matrixName, id, paren;
			Identifier id1 = (Identifier) getLeft();
			Name name = id1.getName();
			// a "matrix!range" name is split and resolved to sheet and range names
			if (vInfo.getContext() == 64 && !vInfo.hasMatrixRange()) {
				String[] ids;
				// Splits only when there are exactly two parts: "m!r" gives matrix m and range r,
				// while "a!b!c" or a plain name is left unchanged.
				if ((ids = name.getLastKnownName().split("!")).length == 2) {
					matrixName = ids[0];
					id = ids[1];
					MatrixRangeImpl matrixRange = vInfo.getMatrixGroup().findMatrixRange(matrixName, id);
					id1.setName(matrixRange.getSheet().getNameSpaceName());
					id1.setSecondaryName(matrixRange.getNameSpaceName());
				}
			}
			if (id1.isCompoundIdentifier() || vInfo.getContext() == 64) {
				if (vInfo.getContext() == 64) {
					// Uses the range already held by the validation info if there is one.
					// Otherwise it looks the range up by the identifier's primary and secondary
					// names.
					ValidationInfo topLevelVInfo = vInfo.hasMatrixRange() ? ValidationInfo.createCellValidationInfo(vInfo.getMatrixRange()) : ValidationInfo.createCellValidationInfo(vInfo.getMatrixGroup().findMatrixRange(id1.getName(), id1.getSecondaryName()));
					getRight().validate(topLevelVInfo);
				}
				else {
					throw new MatrixException(1073741935);
				}
			}
			else {
				paren = name.getLastKnownName();
				// A query match takes priority over keywords and sections. The right side is then
				// validated against that query's result set.
				Name queryName = vInfo.getMatrixGroup().findQueryName(paren);
				if (queryName != null) {
					id1.setName(queryName);
					ResultSet resultSet = vInfo.getMatrixGroup().getResultSet(queryName);
					getRight().validate(vInfo.withResultSet(resultSet));
				}
				else {
					// Kinds 4 and 16 accept the keyword, or a name found in the section tree,
					// which is rebound to the range namespace's entry for it.
					if (vInfo.getContext() == 4 || vInfo.getContext() == 16) {
						assert vInfo.getSectionTree() != null;
						if (paren.equalsIgnoreCase(vInfo.getMatrixGroup().getCoreResources().getString(1073741826))) {
							getRight().validate(vInfo);
							return;
						}
						if (vInfo.getSectionTree().find(paren) != null) {
							Name sectionName = vInfo.getMatrixRange().getNameSpace().find(paren);
							assert sectionName != null : "assertion: section name in tree but not range namespace";
							id1.setName(sectionName);
							getRight().validate(vInfo);
							return;
						}
					}
					else if (vInfo.getContext() == 8) {
						if (paren.equalsIgnoreCase(vInfo.getMatrixGroup().getCoreResources().getString(1073741826))) {
							getRight().validate(vInfo);
							return;
						}
						Name id2 = vInfo.getMatrixRange().getNameSpace().find(paren);
						if (id2 != null) {
							id1.setName(id2);
							getRight().validate(vInfo);
							return;
						}
					}
					else if (vInfo.getContext() == 2 || vInfo.getContext() == 32) {
						if (paren.equalsIgnoreCase(vInfo.getMatrixGroup().getCoreResources().getString(1073741826))) {
							getRight().validate(vInfo);
							return;
						}
						throw new MatrixException(1073741927, id1.getName().getName());
					}
					else {
						throw new MatrixException(1073741927, id1.getName().getName());
					}
					// Reached when kinds 4, 16 or 8 found neither the keyword nor a matching name,
					// which gives a different error from unsupported kinds.
					throw new MatrixException(1073741928, id1.getName().getName());
				}
			}
		}

		public boolean isContext() {
			return true;
		}
	}

	/**
	 * Uses compareTo, so values of different types are never equal (number 1 is not equal to text
	 * "1"), while any two nulls are, so a NULL Text equals Empty here.
	 */
	public static final class Equals extends ComparisonOp {
		public boolean compare(Group group, Token.Value left, Token.Value right) {
			return (left.compareTo(right, group) == 0);
		}

		public String getOpSymbol(com.f1j.ss.matrix.pvt.Resources r) {
			return " = ";
		}

		public boolean isEquals() {
			return true;
		}
	}

	public static final class NotEquals extends ComparisonOp {
		public boolean compare(Group group, Token.Value left, Token.Value right) {
			return (left.compareTo(right, group) != 0);
		}

		public String getOpSymbol(com.f1j.ss.matrix.pvt.Resources r) {
			return " <> ";
		}

		public boolean isNotEquals() {
			return true;
		}
	}

	public static final class Greater extends ComparisonOp {
		public boolean compare(Group group, Token.Value left, Token.Value right) {
			return (left.compareTo(right, group) > 0);
		}

		public String getOpSymbol(com.f1j.ss.matrix.pvt.Resources r) {
			return " > ";
		}

		public boolean isGreater() {
			return true;
		}
	}

	public static final class Lesser extends ComparisonOp {
		public boolean compare(Group group, Token.Value left, Token.Value right) {
			return (left.compareTo(right, group) < 0);
		}

		public String getOpSymbol(com.f1j.ss.matrix.pvt.Resources r) {
			return " < ";
		}

		public boolean isLesser() {
			return true;
		}
	}

	public static final class GreaterEqual extends ComparisonOp {
		public boolean compare(Group group, Token.Value left, Token.Value right) {
			return (left.compareTo(right, group) >= 0);
		}

		public String getOpSymbol(com.f1j.ss.matrix.pvt.Resources r) {
			return " >= ";
		}

		public boolean isGreaterEqual() {
			return true;
		}
	}

	public static final class LesserEqual extends ComparisonOp {
		public boolean compare(Group group, Token.Value left, Token.Value right) {
			return (left.compareTo(right, group) <= 0);
		}

		public String getOpSymbol(com.f1j.ss.matrix.pvt.Resources r) {
			return " <= ";
		}

		public boolean isLesserEqual() {
			return true;
		}
	}

	/**
	 * Membership test against a list. The right side must evaluate to a ValueList, and membership
	 * uses equals and hashCode, not compareTo. So a NULL Text is not found in a list holding
	 * Empty, even though Equals would call them equal.
	 */
	public static final class In extends ComparisonOp {
		/**
		 * Set on the first evaluation whether or not the right side is static, so the static check
		 * runs only once per node.
		 */
		private boolean m_init;

		/**
		 * Items of the static right-hand list, filled once and reused on later evaluations. A
		 * reflective copy starts without it.
		 */
		private Set<Token.Value> m_set;

		public String getOpSymbol(com.f1j.ss.matrix.pvt.Resources r) {
			return " " + r.getString(1073741827) + " ";
		}

		/**
		 * Never reached, because evaluate is overridden and does not call compare.
		 */
		public boolean compare(Group group, Token.Value left, Token.Value right) {
			assert false : "assertion: compare on IN operator shouldn't be called";
			return false;
		}

		public Token.Value evaluate(Invoker.Context context) throws MatrixException {
			Token.Value left = context.evaluate(getLeft());
			Token.ValueList rightList;
			// a static right side is evaluated once and cached as a set
			if (!m_init) {
				m_init = true;
				if (getRight().isStaticComparisonExpression()) {
					Token.Value right = context.evaluate(getRight());
					if (!right.isValueList())
						throw new MatrixException(1073742039, right.getTypeAsString(context.getResources()));
					rightList = (Token.ValueList) right;
					m_set = new HashSet<Token.Value>(rightList.size());
					for (Iterator<Token.Value> it = rightList.iterator(); it.hasNext();)
						m_set.add(it.next());
				}
			}
			if (m_set != null)
				return m_set.contains(left) ? Token.Boolean.TRUE : Token.Boolean.FALSE;
			// Non-static right side: evaluated on every call and scanned in order until an equal
			// item is found.
			Token.Value right = context.evaluate(getRight());
			if (!right.isValueList())
				throw new MatrixException(1073742039, right.getTypeAsString(context.getResources()));
			rightList = (Token.ValueList) right;
			for (Iterator<Token.Value> it = rightList.iterator(); it.hasNext();) {
				Token.Value value = it.next();
				if (value.equals(left))
					return Token.Boolean.TRUE;
			}
			return Token.Boolean.FALSE;
		}

		public boolean isIn() {
			return true;
		}
	}

	public static final class Like extends ComparisonOp {
		public String getOpSymbol(com.f1j.ss.matrix.pvt.Resources r) {
			return " " + r.getString(1073741832) + " ";
		}

		public boolean compare(Group group, Token.Value left, Token.Value right) {
			assert false : "assertion: compare on LIKE operator shouldn't be called";
			return false;
		}

		/**
		 * Both sides are turned into text, and either being null gives FALSE. The context builds
		 * the pattern from the right text, and matches() requires the whole left text to fit it,
		 * not just a substring.
		 */
		public Token.Value evaluate(Invoker.Context context) throws MatrixException {
			CharBuffer strVal = context.evaluateCharBuffer(getLeft());
			CharBuffer patVal = context.evaluateCharBuffer(getRight());
			if (strVal == null || patVal == null)
				return Token.Boolean.FALSE;
			String str = strVal.toString();
			Pattern pattern = context.getPattern(patVal);
			Matcher matcher = pattern.matcher(str);
			boolean result = matcher.matches();
			return result ? Token.Boolean.TRUE : Token.Boolean.FALSE;
		}

		public boolean isLike() {
			return true;
		}
	}

	public static final class Plus extends MathOp {
		public double operate(double operand1, double operand2) {
			return operand1 + operand2;
		}

		public String getOpSymbol(com.f1j.ss.matrix.pvt.Resources r) {
			return " + ";
		}

		public boolean isPlus() {
			return true;
		}

		/**
		 * Appends the right list onto the left one in place: {1,2} + {2} gives {1,2,2}.
		 */
		public ValueList operate(ValueList operand1, ValueList operand2) {
			return operand1.addAll(operand2);
		}
	}

	public static final class Minus extends MathOp {
		public double operate(double operand1, double operand2) {
			return operand1 - operand2;
		}

		public String getOpSymbol(com.f1j.ss.matrix.pvt.Resources r) {
			return " - ";
		}

		public boolean isMinus() {
			return true;
		}

		/**
		 * Removes every occurrence of each right-hand value from the left list in place: {1,2,2,3}
		 * - {2} gives {1,3}.
		 */
		public Token.ValueList operate(Token.ValueList operand1, Token.ValueList operand2) {
			return operand1.removeAll(operand2);
		}
	}

	public static final class Multiply extends MathOp {
		public double operate(double operand1, double operand2) {
			return operand1 * operand2;
		}

		public String getOpSymbol(com.f1j.ss.matrix.pvt.Resources r) {
			return " * ";
		}

		public boolean isMultiply() {
			return true;
		}

		/**
		 * Lists have no product, so an error is raised.
		 */
		public Token.ValueList operate(Token.ValueList operand1, Token.ValueList operand2) throws MatrixException {
			throw new MatrixException(1073741932);
		}
	}

	public static final class Divide extends MathOp {
		/**
		 * A zero or null divisor raises an error. Through MathOp a null divisor has already become
		 * 0.0, so 5 / NULL fails the same way. 7 / 2 gives 3.5.
		 */
		public double operate(double operand1, double operand2) throws MatrixException {
			if (operand2 == 0.0D || Token.Number.isNull(operand2))
				throw new MatrixException(1073742052);
			return operand1 / operand2;
		}

		public String getOpSymbol(com.f1j.ss.matrix.pvt.Resources r) {
			return " / ";
		}

		public boolean isDivide() {
			return true;
		}

		public Token.ValueList operate(Token.ValueList operand1, Token.ValueList operand2) throws MatrixException {
			throw new MatrixException(1073741932);
		}
	}

	/**
	 * Both operands are still evaluated first, since BooleanOp has no short-circuit.
	 */
	public static final class And extends BooleanOp {
		public boolean operate(boolean operand1, boolean operand2) {
			return (operand1 && operand2);
		}

		public String getOpSymbol(com.f1j.ss.matrix.pvt.Resources r) {
			return " " + r.getString(1073741828) + " ";
		}

		public boolean isAnd() {
			return true;
		}
	}

	public static final class Or extends BooleanOp {
		public boolean operate(boolean operand1, boolean operand2) {
			return (operand1 || operand2);
		}

		public String getOpSymbol(com.f1j.ss.matrix.pvt.Resources r) {
			return " " + r.getString(1073741829) + " ";
		}

		public boolean isOr() {
			return true;
		}
	}

	/**
	 * True when the two operands differ: TRUE XOR FALSE gives TRUE.
	 */
	public static final class Xor extends BooleanOp {
		public boolean operate(boolean operand1, boolean operand2) {
			return operand1 != operand2;
		}

		public String getOpSymbol(com.f1j.ss.matrix.pvt.Resources r) {
			return " " + r.getString(1073741830) + " ";
		}

		public boolean isXor() {
			return true;
		}
	}

	public static final class Positive extends UnaryOp {
		/**
		 * A number passes through unchanged. A list operand is sorted ascending in place, so
		 * +{3,1,2} gives {1,2,3}. Any other non-numeric operand rethrows.
		 */
		public Token.Value evaluate(Invoker.Context context) throws MatrixException {
			try {
				return Token.Number.create(evaluateDouble(context));
			}
			catch (MatrixException e) {
				Token.Value value = context.evaluate(getExpression());
				if (value.isValueList()) {
					Token.ValueList vList = (Token.ValueList) value;
					return vList.sort(context);
				}
				throw e;
			}
		}

		public double evaluateDouble(Invoker.Context context) throws MatrixException {
			return context.evaluateDouble(getExpression());
		}

		public CharBuffer evaluateCharBuffer(Invoker.Context context) throws MatrixException {
			return context.evaluateCharBuffer(evaluate(context));
		}

		public String getOpSymbol(com.f1j.ss.matrix.pvt.Resources r) {
			return "+";
		}

		public boolean isPositive() {
			return true;
		}
	}

	public static final class Negative extends UnaryOp {
		/**
		 * A number is negated; a null stays NaN and becomes Number.NULL. A list is sorted and then
		 * reversed, so -{3,1,2} gives {3,2,1}.
		 */
		public Token.Value evaluate(Invoker.Context context) throws MatrixException {
			try {
				return Token.Number.create(evaluateDouble(context));
			}
			catch (MatrixException e) {
				Value value = context.evaluate(getExpression());
				if (value.isValueList()) {
					Token.ValueList vList = (Token.ValueList) value;
					return vList.sort(context).reverse();
				}
				throw e;
			}
		}

		public double evaluateDouble(Invoker.Context context) throws MatrixException {
			return -context.evaluateDouble(getExpression());
		}

		public CharBuffer evaluateCharBuffer(Invoker.Context context) throws MatrixException {
			return context.evaluateCharBuffer(evaluate(context));
		}

		public String getOpSymbol(com.f1j.ss.matrix.pvt.Resources r) {
			return "-";
		}

		public boolean isNegative() {
			return true;
		}
	}

	public static final class Not extends UnaryOp {
		/**
		 * Boolean.NULL is not TRUE, so NOT NULL gives TRUE. A list is flipped item by item in
		 * place, and the first non-Boolean item raises an error.
		 */
		public Token.Value evaluate(Invoker.Context context) throws MatrixException {
			Token.Value operand = context.evaluate(getExpression());
			if (operand.isBoolean())
				return (operand == Token.Boolean.TRUE) ? Token.Boolean.FALSE : Token.Boolean.TRUE;
			if (operand.isValueList()) {
				Token.ValueList vList = (Token.ValueList) operand;
				for (int i = 0; i < vList.size(); i++) {
					operand = vList.get(i);
					if (!operand.isBoolean())
						throw new MatrixException(1073741933);
					vList.set(i, (operand == Token.Boolean.TRUE) ? Token.Boolean.FALSE : Token.Boolean.TRUE);
				}
				return vList;
			}
			throw new MatrixException(1073741933);
		}

		/**
		 * Goes through the resulting Value, so a flipped TRUE gives 1.0.
		 */
		public double evaluateDouble(Invoker.Context context) throws MatrixException {
			return context.evaluateDouble(evaluate(context));
		}

		public CharBuffer evaluateCharBuffer(Invoker.Context context) throws MatrixException {
			return context.evaluateCharBuffer(evaluate(context));
		}

		public String getOpSymbol(com.f1j.ss.matrix.pvt.Resources r) {
			return r.getString(1073741831) + " ";
		}

		public boolean isNot() {
			return true;
		}
	}

	public static final class LParen extends Decoration {
		public String unparse(Group group, BasicLocaleInfo ulocaleInfo) {
			return "(";
		}

		public boolean isLParen() {
			return true;
		}
	}

	public static final class RParen extends Decoration {
		public String unparse(Group group, BasicLocaleInfo ulocaleInfo) {
			return ")";
		}

		public boolean isRParen() {
			return true;
		}
	}

	public static final class RBrace extends Decoration {
		public String unparse(Group group, BasicLocaleInfo ulocaleInfo) {
			return "}";
		}

		public boolean isRBrace() {
			return true;
		}
	}

	/**
	 * Prints the locale's list separator, so it matches the separators that unparse writes
	 * elsewhere.
	 */
	public static final class Separator extends Decoration {
		public String unparse(Group group, BasicLocaleInfo ulocaleInfo) {
			return Character.toString(ulocaleInfo.m_ctListSeparator.m_ch);
		}

		public boolean isSeparator() {
			return true;
		}
	}

	public static final class Period extends Decoration {
		public String unparse(Group group, BasicLocaleInfo ulocaleInfo) {
			return ".";
		}

		public boolean isPeriod() {
			return true;
		}
	}

	/**
	 * A source comment kept in the token stream. It prints as "//" followed by its text and
	 * evaluates to Empty, which TokenList.evaluate drops.
	 */
	public static final class Comment extends Decoration {
		private String m_comment;

		public Comment(String comment) {
			m_comment = comment;
		}

		public boolean isComment() {
			return true;
		}

		public String unparse(Group group, BasicLocaleInfo ulocaleInfo) {
			return "//" + m_comment;
		}

		/**
		 * Unlike the shared decorations, each Comment holds its own text, so copy creates a new
		 * instance.
		 */
		public Token copy() {
			return new Comment(m_comment);
		}

		public Token.Value evaluate(Invoker.Context context) {
			return Token.Empty.EMPTY;
		}

		public boolean equals(Object o) {
			if (o instanceof Comment) {
				Comment other = (Comment) o;
				return m_comment.equals(other.m_comment);
			}
			return false;
		}

		public int hashCode() {
			return Comment.class.hashCode() ^ m_comment.hashCode();
		}
	}
}
