// Stand-in for the object manager client API, backed by an H2 database (see README.md).
package com.hp.cmomc;

/** A failure reported by the object manager; each kind of failure is a direct subclass. */
public class CMException extends Exception
{
	public CMException(String message)
	{
		super(message);
	}
}
