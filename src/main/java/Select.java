/**
 * Builds SQL text for nested lookups: findContainees selects rows of the containee table whose id
 * the relation table lists as containeeId for the given containerId, and findConnectees2 does the
 * same by mapping objectId1 to objectId2.
 */
public abstract class Select
{


	public static String findContainees(String containerId, String relationTable, String containeeTable)
	{
		return "select * from " + containeeTable + " where id in " +
					"(select containeeId from " + relationTable + " where containerId = \""+ containerId + "\")";
	}

	public static String findConnectees2(String connection1Id, String relationTable, String targetTable)
	{
		return "select * from " + targetTable + " where id in " +
					"(select objectId2 from "+ relationTable + " where objectId1 = \"" + connection1Id + "\")";
	}

}
