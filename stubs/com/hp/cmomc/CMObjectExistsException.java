// Stand-in for the object manager client API, backed by an H2 database (see README.md).
package com.hp.cmomc;

public class CMObjectExistsException extends CMException
{
	public CMObjectExistsException(String message)
	{
		super(message);
	}
}
