// Stand-in for the object manager client API, backed by an H2 database (see README.md).
package com.hp.cmomc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The rows of a query, with a cursor that starts on the first row. */
public class CMInstanceTable
{
	private final List<CMInstance> rows = new ArrayList<>();
	private int cursor = 0;

	CMInstanceTable()
	{
	}

	/** Each row's properties are the column labels, with their values as strings. */
	CMInstanceTable(ResultSet result) throws SQLException
	{
		ResultSetMetaData columns = result.getMetaData();
		while (result.next())
		{
			Map<String, String> properties = new LinkedHashMap<>();
			for (int i = 1; i <= columns.getColumnCount(); i++)
			{
				properties.put(columns.getColumnLabel(i), result.getString(i));
			}
			rows.add(new CMInstance(properties));
		}
	}

	public int size()
	{
		return rows.size();
	}

	public CMInstance getInstanceAt(int index)
	{
		return rows.get(index);
	}

	public void resetCursor()
	{
		cursor = 0;
	}

	public boolean hasMoreElements()
	{
		return cursor < rows.size();
	}

	/** The row under the cursor, moving the cursor on; null past the last row. */
	public CMInstance nextElement()
	{
		return hasMoreElements() ? rows.get(cursor++) : null;
	}

	/** The row under the cursor, without moving it. */
	public CMInstance getInstance()
	{
		return hasMoreElements() ? rows.get(cursor) : null;
	}

	public Object get(String name)
	{
		return getInstance().get(name);
	}
}
