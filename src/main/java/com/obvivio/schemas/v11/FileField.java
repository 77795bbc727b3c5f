package com.obvivio.schemas.v11;

/**
 * The fields of a file that a search condition can test. It travels as its name.
 */
public class FileField implements java.io.Serializable
{
	private final String value;

	public static final FileField FileType = new FileField("FileType");

	protected FileField(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * @throws IllegalArgumentException for a name that is no field
	 */
	public static FileField fromValue(String value)
	{
		if (FileType.value.equals(value))
			return FileType;
		throw new IllegalArgumentException(value);
	}

	public static FileField fromString(String value)
	{
		return fromValue(value);
	}

	public String toString()
	{
		return value;
	}
}
