// Stand-in for the object manager client API, backed by an H2 database (see README.md).
package com.hp.cmomc;

/** A property value. */
public class CMValue
{
	private final Object value;

	CMValue(Object value)
	{
		this.value = value;
	}

	public String toString()
	{
		return String.valueOf(value);
	}
}
