/*
 * Debug logging gated by one static flag: println and printStackTrace write only after debugOn
 * sets it, which main does for -D. The other helpers format CMInstanceTable rows for those log
 * lines.
 */
import com.hp.cmomc.CMInstance;
import com.hp.cmomc.CMInstanceTable;

class RecoverLog
{
	protected static boolean isDebugOn = false;
	
	public static void debugOn()
	{
		isDebugOn = true;
		System.out.println("Debug logging on");
	}
	
	public static void off()
	{
		isDebugOn = false;
	}

	public static void dumpInstanceTable(CMInstanceTable table, String column)
	{
		for(int i = 0; i < table.size(); i++)
		{
			CMInstance tInstance = table.getInstanceAt(i);
			println("RecoverLog.dumpInstanceTable: row " + i + "=" + tInstance.get(column));
		}
	}

	/**
	 * Resets the cursor and joins the non-empty name values. A buffer length above 1 means an
	 * entry follows "[", so names "a", "" and "b" give "[a, b]".
	 */
	public static String getInstanceNames(CMInstanceTable table)
	{
		StringBuffer buff = new StringBuffer();
		buff.append("[");
		table.resetCursor();
		String name;
		while(table.hasMoreElements())
		{
			CMInstance instance = (CMInstance)table.nextElement();
			name = (String)instance.get("name");
			if (name.length() > 0)
			{
				if (buff.length() > 1)
				{
					buff.append(", ");
				}
				buff.append(name);
			}
		}
		buff.append("]");
		return buff.toString();
	}

	public static void printStackTrace(Exception e)
	{
		if (isDebugOn)
		{
			e.printStackTrace();
		}
	}
	
	public static void println(String msg)
	{
		if (isDebugOn)
		{
			System.out.println(msg);
		}
	}
}
