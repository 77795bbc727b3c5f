package com.f1j.impl.paint;

import com.f1j.paint.FontFormat.EUnderline;
import com.f1j.util.enums.IntentionalOrder;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Internal underline style. Each value pairs the API value {@link EUnderline}
 * with flags holding the number of strokes and whether it is an accounting style.
 */
@IntentionalOrder
public enum UnderlineStyle
{
	NONE(EUnderline.NONE, 0),
	SINGLE(EUnderline.SINGLE, 1),
	DOUBLE(EUnderline.DOUBLE, 2),
	/**
	 * The top bit 0x80000000 marks accounting and the low four bits hold the stroke count, so
	 * 0x80000001 is accounting with one stroke.
	 */
	SINGLE_ACCOUNTING(EUnderline.SINGLE_ACCOUNTING, 0x80000001),
	DOUBLE_ACCOUNTING(EUnderline.DOUBLE_ACCOUNTING, 0x80000002);

	private static final int ACCOUNTING_FLAG = 0x80000000;
	/**
	 * Limits stroke counts to 0 through 15.
	 */
	private static final int STROKE_COUNT_MASK = 0xF;

	private final EUnderline m_api;
	private final int        m_flags;

	/**
	 * Constructor.
	 *
	 * @param api the API value as defined in {@link EUnderline}.
	 * @param flags flags representing multiple strokes and the accounting flag.
	 */
	UnderlineStyle(EUnderline api, int flags)
	{
		m_api = api;
		m_flags = flags;
	}

	/**
	 * Retrieve the corresponding API enumeration value for this instance.
	 *
	 * @return API enumeration value corresponding to this instance.
	 */
	public EUnderline getAPI()
	{
		return m_api;
	}

	/**
	 * Retrieve the instance of this enumeration class that corresponds to the
	 * given API enumeration value.
	 *
	 * @param api the API enumeration value to translate to an internal
	 * enumeration value
	 *
	 * @return the internal type of UnderlineStyle
	 */
	public static UnderlineStyle fromAPI(EUnderline api)
	{
		// Returns null for a value with no entry, including null.
		return s_apiMap.get(api);
	}

	/**
	 * Get the number of strokes for this underline style.
	 *
	 * @return the number of strokes
	 */
	public int getStrokeCount()
	{
		return m_flags & STROKE_COUNT_MASK;
	}

	/**
	 * Check whether this underline style is the accounting style.
	 *
	 * @return <code>true</code> if and only if this underline style is accounting style.
	 */
	public boolean isAccounting()
	{
		// The flag is the sign bit, so flagged values are negative ints; the test must be != 0,
		// not > 0.
		return (m_flags & ACCOUNTING_FLAG) != 0;
	}

	/**
	 * Retrieve the underline instance corresponding to the given logical underline type.
	 *
	 * @param strokeCount logical number of strokes.
	 * @param accounting will request accounting style.
	 *
	 * @return the underline style
	 */
	public static UnderlineStyle getValue(int strokeCount, boolean accounting)
	{
		// Counts of 2 and above, and negative counts, all map to a double style. accounting is
		// ignored for 0.
		switch(strokeCount)
		{
			case 0:
				return NONE;

			case 1:
				return accounting ? SINGLE_ACCOUNTING : SINGLE;

			default:
				return accounting ? DOUBLE_ACCOUNTING : DOUBLE;
		}
	}

	/**
	 * This Map associates all enum values with the API enumeration.
	 */
	private static final Map<EUnderline, UnderlineStyle> s_apiMap;
	static
	{
		// Identity lookup suffices for enum keys. Each EUnderline must be used by only one
		// constant, since a repeated key keeps only the later one.
		s_apiMap = new IdentityHashMap<EUnderline, UnderlineStyle>();
		for (UnderlineStyle val : values())
		{
			s_apiMap.put(val.getAPI(), val);
		}
	}
}
