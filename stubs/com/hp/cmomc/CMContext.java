// Stand-in for the object manager client API, backed by an H2 database (see README.md).
package com.hp.cmomc;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import org.h2.api.ErrorCode;

/** Runs the object manager's SQL and methods on a connection. */
public class CMContext
{
	/** A query returns its rows; an update returns an empty table. */
	public CMInstanceTable execSQL(CMConnection connection, String sql)
		throws InterruptedException, IOException, CMException
	{
		try (Statement statement = connection.database.createStatement())
		{
			if (statement.execute(toSqlLiterals(sql)))
			{
				return new CMInstanceTable(statement.getResultSet());
			}
			return new CMInstanceTable();
		}
		catch (SQLException e)
		{
			throw failure(e);
		}
	}

	/** The one method served is SGNodePackage stop: the package goes down on every node. */
	public void execMethod(CMConnection connection, String objectClass, String method,
		String instanceId, Vector arguments, Vector returns, CMValue result)
		throws InterruptedException, IOException, CMException
	{
		if (!objectClass.equals("SGNodePackage") || !method.equals("stop"))
		{
			throw new CMUnsupportedException(objectClass + " " + method);
		}
		try (PreparedStatement find = connection.database.prepareStatement(
				"select id from SGNodePackage where id = ?");
			PreparedStatement halt = connection.database.prepareStatement(
				"update SGPackageNodeConnection set status = 'down' where objectId1 = ?"))
		{
			find.setString(1, instanceId);
			if (!find.executeQuery().next())
			{
				throw new CMObjectNotFoundException("No SGNodePackage " + instanceId);
			}
			halt.setString(1, instanceId);
			halt.executeUpdate();
		}
		catch (SQLException e)
		{
			throw failure(e);
		}
	}

	/** The object manager's string literals are in double quotes; SQL's are in single quotes. */
	private static String toSqlLiterals(String sql)
	{
		StringBuilder out = new StringBuilder(sql.length());
		boolean inLiteral = false;
		for (char c : sql.toCharArray())
		{
			if (c == '"')
			{
				inLiteral = !inLiteral;
				out.append('\'');
			}
			else if (c == '\'' && inLiteral)
			{
				out.append("''");
			}
			else
			{
				out.append(c);
			}
		}
		return out.toString();
	}

	private static CMException failure(SQLException e) throws IOException
	{
		switch (e.getErrorCode())
		{
			case ErrorCode.SYNTAX_ERROR_1:
			case ErrorCode.SYNTAX_ERROR_2:
				return new CMBadSyntaxException(e.getMessage());
			case ErrorCode.TABLE_OR_VIEW_NOT_FOUND_1:
			case ErrorCode.TABLE_OR_VIEW_NOT_FOUND_DATABASE_EMPTY_1:
			case ErrorCode.TABLE_OR_VIEW_NOT_FOUND_WITH_CANDIDATES_2:
			case ErrorCode.COLUMN_NOT_FOUND_1:
				return new CMSchemaException(e.getMessage());
			case ErrorCode.CONNECTION_BROKEN_1:
				throw new IOException(e.getMessage(), e);
			default:
				return new CMServerException(e.getMessage());
		}
	}
}
