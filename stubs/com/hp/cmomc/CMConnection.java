// Stand-in for the object manager client API, backed by an H2 database (see README.md).
package com.hp.cmomc;

import java.io.IOException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A connection to the object manager at "host" or "host:port": the H2 database cmom served by
 * H2's TCP server there (port 9092 where the address has none).
 */
public class CMConnection
{
	final Connection database;
	private int scopeLevel;
	private CMScope scope;

	public CMConnection(String address) throws IOException, CMException
	{
		try
		{
			database = DriverManager.getConnection(
				"jdbc:h2:tcp://" + address + "/cmom;DATABASE_TO_UPPER=FALSE", "sa", "");
		}
		catch (SQLException e)
		{
			for (Throwable cause = e; cause != null; cause = cause.getCause())
			{
				if (cause instanceof UnknownHostException)
				{
					throw (UnknownHostException) cause;
				}
			}
			throw new IOException(e.getMessage(), e);
		}
	}

	/** The database login made when connecting stands for the host's authentication. */
	public void getAuthentication(Object provider) throws IOException, CMException
	{
	}

	/** Kept on the connection; the stand-in serves one recovery cluster, so no query is narrowed. */
	public void setScope(int level) throws IOException, CMException
	{
		scopeLevel = level;
	}

	public void setScope(CMScope scope) throws IOException, CMException
	{
		this.scope = scope;
	}

	/** Nothing is cached: every query reads the database. */
	public void clearCache() throws IOException, CMException
	{
	}

	public void disconnect()
	{
		try
		{
			database.close();
		}
		catch (SQLException ignored)
		{
		}
	}
}
