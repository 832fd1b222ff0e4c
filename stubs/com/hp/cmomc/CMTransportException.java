// Stand-in for the object manager client API, backed by an H2 database (see README.md).
package com.hp.cmomc;

public class CMTransportException extends CMException
{
	public CMTransportException(String message)
	{
		super(message);
	}
}
