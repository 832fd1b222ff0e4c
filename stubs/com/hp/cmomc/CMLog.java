// Stand-in for the object manager client API, backed by an H2 database (see README.md).
package com.hp.cmomc;

import java.io.Writer;

/** Where the client API logs; the program sets the default one. */
public class CMLog
{
	private static CMLog defaultLog;
	private final Writer writer;

	public CMLog(Writer writer)
	{
		this.writer = writer;
	}

	public static void setDefault(CMLog log)
	{
		defaultLog = log;
	}
}
