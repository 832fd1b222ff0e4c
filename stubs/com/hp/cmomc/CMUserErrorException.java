// Stand-in for the object manager client API, backed by an H2 database (see README.md).
package com.hp.cmomc;

public class CMUserErrorException extends CMException
{
	public CMUserErrorException(String message)
	{
		super(message);
	}
}
