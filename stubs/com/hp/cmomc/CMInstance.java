// Stand-in for the object manager client API, backed by an H2 database (see README.md).
package com.hp.cmomc;

import java.util.Map;

/** One row of a query: its properties by column label. */
public class CMInstance
{
	private final Map<String, String> properties;

	CMInstance(Map<String, String> properties)
	{
		this.properties = properties;
	}

	public Object get(String name)
	{
		return properties.get(name);
	}

	/** Null only when the row has no such property. */
	public CMValue getProperty(String name)
	{
		return properties.containsKey(name) ? new CMValue(properties.get(name)) : null;
	}
}
