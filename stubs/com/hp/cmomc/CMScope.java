// Stand-in for the object manager client API, backed by an H2 database (see README.md).
package com.hp.cmomc;

/** The nodes that later queries are meant for. */
public class CMScope
{
	private final CMInstanceTable nodes;

	public CMScope(CMInstanceTable nodes)
	{
		this.nodes = nodes;
	}
}
