// Stand-in for the object manager client API, backed by an H2 database (see README.md).
package com.hp.cmomc;

/** A failure of an object manager provider, with the provider's error number. */
public class CMProviderException extends CMException
{
	private final int errno;

	public CMProviderException(String message, int errno)
	{
		super(message);
		this.errno = errno;
	}

	public int getErrno()
	{
		return errno;
	}
}
