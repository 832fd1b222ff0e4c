/*
 * Entry point of cmrecovercl. main parses the flags, sends CM log output to standard out and
 * builds a RecoverCl, whose constructor resolves the local cluster id and the single
 * DRContinentalCluster row. It then hands off to cluster-based, group-based or general recovery on
 * that ContinentalCluster. The local cluster id and the prompt flag are static, so other code
 * reads them after construction. Errors end the process with status 1 through usage, abort or
 * exit, and success ends it with 0.
 */
import com.hp.cmomc.CMInstance;
import com.hp.cmomc.CMInstanceTable;
import com.hp.cmomc.CMLog;

import java.io.OutputStreamWriter;

public class RecoverCl
{
	private ContinentalCluster continentalCluster ;
	/**
	 * Set by the constructor; getLocalClusterId returns null until a RecoverCl has been built.
	 */
	static String localClusterId;
	/**
	 * Cleared by -y; giving -y twice prints usage.
	 */
	static boolean promptRequired = true;

	/**
	 * Replaced by the -T value, which must be a positive integer.
	 */
	protected static int statusTimeout = 120;

	public RecoverCl()
	{
		// get the local cluster id
		CMInstanceTable clusters =	LocalOM.instance().runSQL("select id from SGCluster");
		// No SGCluster row means this node belongs to no cluster, so recovery cannot run here.
		if (clusters.size() == 0)
		{
			System.out.println("This node is not on the recovery cluster. You must be on the Recovery cluster to run this command");
			System.exit(1);
		}
		// The cursor is reset so that get reads the first row; only that row's id is used.
		clusters.resetCursor();
		localClusterId = (String)clusters.get("id");
		RecoverLog.println("RecoverCl:local cluster id:" + localClusterId );
		CMInstanceTable continentalClusters =	LocalOM.instance().runSQL("select * from DRContinentalCluster");
		if (continentalClusters.size() == 0)
		{
			System.out.println("Failed to find any continental clusters");
			System.exit(1);
		}
		// Exactly one continental cluster row is accepted: zero or several both exit.
		if (continentalClusters.size() > 1)
		{
			System.out.println("More that one continental clusters has been configured.  Only one continental cluster consisting of one or more than one primary cluster and one recovery cluster is supported.");
			System.exit(1);
		}
		continentalClusters.resetCursor();
		continentalCluster  = new ContinentalCluster(continentalClusters.getInstance()) ;
	}

	public static String getLocalClusterId()
	{
		return localClusterId;
	}

	public static CMInstanceTable getLocalClusterNodes()
	{
		try
		{
			// The scope is set before the node query; if setting it fails, the process ends
			// through exit.
			LocalOM.instance().setScope(3);
		}
		catch(DRAPIException e)
		{
			exit(e, "Failed to get local cluster nodes");
		}
		// Joins CMNode with the containment rows whose container is the local cluster, yielding
		// the names of its nodes.
		CMInstanceTable nodes =	LocalOM.instance().runSQL("select CMNode.name from CMNode, " +
					" SGClusterNodeContainment " +
					" where SGClusterNodeContainment.containerId = \"" + localClusterId + "\"" +
					" and CMNode.id = SGClusterNodeContainment.containeeId");

		if (nodes.size() == 0)
		{
			System.out.println("Failed to determine nodes in the local cluster");
			// Returns null rather than an empty table, so callers must check for null.
			return null;
		}
		else
		{
			RecoverLog.println("RecoverCl:getLocalClusterNodes: Number of Nodes in cluster:" + nodes.size());
			// Only the first node name is logged, which leaves the table cursor one row past the
			// start.
			nodes.resetCursor();
			CMInstance node = (CMInstance)nodes.nextElement();
			RecoverLog.println("RecoverCl:getLocalClusterNodes: node name="+node.get("name"));
		}
		return nodes;
	}
	public static void main( String[] args)
	{
		String forceOpt = "-f";
		String statusTimeOutOpt = "-T";
		String debugOpt = "-D";
		String recoverOpt = "-g";
		String clusterBasedRecoveryOpt = "-c";
		String noprompt = "-y";

		// Seven is the most a valid line can hold; for example -f -y -D -T 30 -g name is seven
		// arguments.
		if (args.length > 7 )
		{
			usage();
		}
		boolean force = false;
		boolean statusTimeOutSet = false;
		boolean groupBasedRecovery = false;
		String  recoverGroupName="";
		boolean clusterBasedRecovery = false;
		String clusterName = "";
		for( int i = 0; i < args.length; i++)
		{
			if ( args[i].equals(forceOpt) )
			{
				if (force)
				{
					usage();
				}
				force = true;
			}
			else if(args[i].equals(noprompt))
			{
				if (promptRequired == false)
				{
					usage();
				}
				promptRequired = false;
			}
			else if ( args[i].equals(debugOpt) )
			{
				RecoverLog.debugOn();
			}
			else if ( args[i].equals(statusTimeOutOpt) )
			{
				if (statusTimeOutSet)
				{
					usage();
				}
				statusTimeOutSet = true;
				// The pre-increment consumes the value argument: for "-T 30", i moves onto "30",
				// and a trailing "-T" with no value prints usage.
				if (++i >= args.length)
				{
					usage();
				}
				try
				{
					statusTimeout = Integer.parseInt(args[i]);
					// Zero or negative values are rejected through usage.
					if (statusTimeout <= 0)
					{
						System.out.println("Invalid value for -t option");
						usage();
					}
					RecoverLog.println("RecoverCl:statusTimeout=" + statusTimeout);
				}
				catch(NumberFormatException e)
				{
					System.out.println("Invalid -t option: " + e.getMessage());
					usage();
				}
			}
			else if (args[i].equals(recoverOpt))
			{
				// -g and -c exclude each other, and each may appear once, because either flag
				// being set already sends a second one to usage.
				if (groupBasedRecovery || clusterBasedRecovery)
				{
					usage();
				}
				groupBasedRecovery = true;
				if (++i >= args.length)
				{
					usage();
				}
				recoverGroupName = args[i];
				continue;
			}
			else if (args[i].equals(clusterBasedRecoveryOpt))
			{
				if (groupBasedRecovery || clusterBasedRecovery)
				{
					usage();
				}
				clusterBasedRecovery = true;
				if (++i >= args.length)
				{
					usage();
				}
				clusterName = args[i];
				continue;
			}
			else
			{
				usage();
			}
		}
		try
		{
			// If the log writer cannot be set up, only a message is printed and recovery
			// continues.
			CMLog.setDefault(new CMLog(new OutputStreamWriter(System.out)));
		}
		catch ( Exception e )
		{
			System.out.println("Failed to setup log file");
		}
		RecoverCl rc = new RecoverCl();
		boolean showMsg = false;
		// The mode follows the flags: -c runs cluster-based recovery, -g runs group-based
		// recovery, and neither runs general recovery. For group-based recovery the completion
		// message is always shown; the other modes return whether to show it.
		if (clusterBasedRecovery)
		{
			showMsg = rc.continentalCluster.clusterBasedRecovery(force, clusterName);
		}
		else if (groupBasedRecovery)
		{
			rc.continentalCluster.groupBasedRecovery(force, recoverGroupName);
			showMsg = true;
		}
		else if (clusterBasedRecovery==false && groupBasedRecovery ==false)
		{
			showMsg = rc.continentalCluster.generalRecovery(force);
		}
		if (showMsg)
		{
			System.out.println("\ncmrecovercl: Completed recovery process for each recovery group.\n" +
				"             Recovery packages have been started.\n" +
				"             Use cmviewcl to verify that the recovery packages are successfully running.");
		}
		System.exit(0);
	}


	  /**
	   * Exits with status 1, so the parsing code in main relies on never returning from a bad
	   * option.
	   */
	  private static void usage()
	  {
		System.out.println("Usage: cmrecovercl [-f] [-y] [-g RecoverGroupName] [-c primaryClusterName]");

		System.exit( 1 );
	}

	  /**
	   * Prints the message, adds ": detail" when the exception message is non-empty, and always
	   * prints the full stack trace before exiting with 1.
	   */
	  public static void abort(Exception e, String message )
	  {
		System.out.print(message);
		if ((e.getMessage() != null) && (e.getMessage().length() > 0))
		{
		  System.out.print( ": " + e.getMessage() );
		}
		System.out.println();
		e.printStackTrace();
		System.exit( 1 );
	  }
	  
	  /**
	   * Unlike abort, the message may be null, the wrapped original message is appended, and the
	   * stack trace appears only in debug mode.
	   */
	  public static void exit(DRAPIException e, String message)
	  {
		if (message != null)
		  System.out.print(message);
		if ((e.getMessage() != null) && (e.getMessage().length() > 0)) {
		  if (message != null)
			System.out.print(": ");
		  System.out.print(e.getMessage());
		}
		if (e.getOriginalMessage() != null) {
		  System.out.print(": " + e.getOriginalMessage());
		}
		System.out.println();
		RecoverLog.printStackTrace(e);
		System.exit( 1 );
	  }

}
