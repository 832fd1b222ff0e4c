import com.hp.cmomc.CMInstance;
import com.hp.cmomc.CMInstanceTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Class representing the Continental cluster
 */
public class ContinentalCluster implements Timed {


   // Cluster status values reported by the monitor
   final static String ST_PRIMARY_ENABLED = "primaryEnabled";
   final static String ST_PRIMARY_FAILED = "primaryFailed";
   final static String ST_PRIMARY_TIMEDOUT = "primaryTimedout";
   final static String ST_BACKUP_ENABLED = "recoveryEnabled";
   final static String ST_UNMONITORED = "Unmonitored";

   // File Paths
   final static String CCRAC_PREP_SCRIPT = "/opt/cmconcl/bin/ccrac_prep.ksh";
   final static String CCRAC_CONF = "/etc/cmconcl/ccrac/ccrac.config";

   // Messages
   final static String GRP_STORG_WARN = "\nNOTE:    The configuration file " +
         CCRAC_CONF + " for Oracle \n         9i RAC instance support exists. " +
         "If the primary package in the\n         target group is configured" +
         " within this file, the corresponding data \n         storage will be" +
         " prepared before starting the recovery package.\n         If you" +
         " choose not to prepare the storage for this recovery process,\n" +
         "         make sure that the required storage for the recovery" +
         " package has \n         been properly prepared.";
   final static String CLSTR_STORG_WARN = "\nNOTE:    The configuration file " +
         CCRAC_CONF  + " for Oracle \n         9i RAC instance support exists. "+
         "Data storage specified in the\n         file for this cluster will" +
         " be prepared for this recovery process.\n         If you choose not" +
         " to prepare the storage for this recovery process,\n         make" +
         " sure that the required storage for this recovery process has \n" +
         "         been properly prepared.";

   /** Identifier of the DRContinentalClusterInstance this object represents */
   private String id;

   /** Identifier of the DRClusterInstance which is the backup cluster */
   private String backupClusterId;


   private String primaryClusterId;

   /** Name of the DRClusterInstance which is the backup cluster */
   private static String backupClusterName;
   private static String primaryClusterName;

   /** Standard input, read by every prompt through this one reader */
   private static final BufferedReader input = new BufferedReader(new InputStreamReader(
                                                          System.in));

   /** Id of local cluster from volatile attribute of local node */
   private String localClusterId;

   /** Bundle instances associated with this cluster */
   private Vector bundles;

   /** Status of the monitored cluster */
   private String status = null;

   /** Hostname of the DRSentryInstance monitoring the primary cluster */
   private String sentryHostname = null;

   /** Connection to sentry host */
   private RemoteOM sentryHostConnection = null;


   private int execrc;    // Storage Preparation Script return Code

   //vector list of the multiple clutsers
   private Vector primaryClusterIdV;

   //vector list of the multiple clutsers anme
   private Vector primaryClusterNameV;

   //number of prirmary cluster in the continuntal cluster
   private int primaryClusterNumber;

   /**
    * Construct a ContinentalCluster object from a
    * DRContinentalClusterInstance
    */
   public ContinentalCluster(CMInstance cci) {

      // This continental cluster id is what the recovery groups are looked up by below.
      id = (String) cci.get("id");

      RecoverLog.println( "ContinentalCluster:" + "cc ID=" + id);

      status = null;


      CMInstance instance;
      CMInstanceTable itable;
      CMInstanceTable bitable;
      int i;

      //
      // Get the volatile attribute localClusterId from the local node.
      // If there is no record for this node, this is a node external
      // to the recovery cluster. If this is a node external to the
      // recovery cluster, be sure to print a meaningful error
      //

      localClusterId = RecoverCl.getLocalClusterId();

      RecoverLog.println("ContinentalCluster:" + "local cluster id=" + localClusterId);
      // Each DRClusterRecoveryConnection row links a primary cluster (objectId1) to the cluster
      // that recovers it (objectId2). This query therefore finds every primary cluster that the
      // local cluster recovers.
      itable = LocalOM.instance().runSQL(
         "select * from DRClusterRecoveryConnection where objectId2 = \"" +
               localClusterId +
               "\"");

      if (itable.size() == 0) {
         System.out.println(
            "cmrecovercl cannot run on this node.  Either  this node is not\n"+
            "in the recovery cluster, or no recovery groups have been set up.");
    	  RecoverLog.println(" ContinentalCluster: No DRClusterRecoveryConnection instance with local cluster id");
         System.exit(1);
      }

      //Set the backup cluster id - for now only one
      backupClusterId = localClusterId;

      //Create a list of the cluster with the continuntal cluster
      primaryClusterNameV = new Vector();
      primaryClusterIdV = new Vector();

      for (i = 0; i < itable.size(); i++) {
         instance =  (CMInstance)itable.nextElement();
         String primaryClusterIDStr = (String) instance.get("objectId1");
         if (primaryClusterIDStr == null) {
            System.out.println("Unable to determine the primary cluster ID");
            System.exit(1);
         }

         //Record the id and name of each primary cluster
         primaryClusterIdV.addElement(primaryClusterIDStr);

         // The id and the name are appended in the same iteration, so both vectors stay
         // index-aligned. clusterBasedRecovery relies on this to pair a name with its id.
         primaryClusterNameV.addElement(ContinentalCluster.findClusterName(primaryClusterIDStr, "primary cluster"));
      }

      // prepareStorageForCluster uses this count to decide which arguments the storage script
      // gets.
      primaryClusterNumber = itable.size();

      RecoverLog.println("ContinentalCluster:" +
                         "ContinentalCluster Total primarycluster#:" + primaryClusterNumber);

      // The field is static, so getBackupClusterName and promptUser see the name set by the most
      // recently constructed instance.
      backupClusterName = ContinentalCluster.findClusterName(backupClusterId, "recovery cluster");
      //
      // Build a vector of all the Bundles associated
      // with this instance.  Only put the bundles in the vector where the
      // local cluster is the backup cluster
      //

      RecoverLog.println(" ContinentalCluster: building list of bundles");

      bundles = new Vector();
      // get all the bundles by the ccid...instaed of the cluster ID
      String sstring = Select.findContainees(id,
    		  	"DRContinentalClusterPackageRecoveryGroupContainment",
    		  	"DRPackageRecoveryGroup");

      RecoverLog.println(" ContinentalCluster: selectstring=" + sstring);
      bitable = LocalOM.instance().runSQL(sstring);
      RecoverLog.println(" ContinentalCluster: Bundle.size=" + bitable.size());

      // This counts the groups of the whole continental cluster, before they are filtered by
      // recovery cluster below.
      if (bitable.size() == 0) {
         System.out.println("No recovery groups configured");
         System.exit(1);
      }

      while (bitable.hasMoreElements()) {
         //
         // If the bundle is suitable for recovery, add it to the vector
         //
         Bundle bundleTmp = new Bundle((CMInstance)bitable.nextElement(), localClusterId);
         // A Bundle is built for every recovery group of the continental cluster, but only those
         // whose backup package belongs to this cluster are kept. The bundle list can therefore be
         // empty even though the query above found groups.
         if (bundleTmp.getBackupPackage().getBackupClusterId().equals(localClusterId)) {
            bundles.addElement(bundleTmp);
            RecoverLog.println(" ContinentalCluster: Created bundle");
         }
      }

   }

   //Methods added for oracle 9i RAC support.

   /**
    * Desc: Used to check whether the trigger file for RAC storage
    * preparation exists.
    */
   private boolean checkForStoragePreparationTriggerFile() {
     File ccracConf = new File(CCRAC_CONF);
     // Only the existence of the configuration file is checked; its contents are not read here.
     if(ccracConf.exists()) {
       return true;
     }
     else {
       return false;
     }
   }

   /**
    * Desc: Prompts the user for confirmation for the command requested.
    *
    * @param: The message to be displayed after a prompt.
    * @return: The user's answer, "y" or "n"
    */
   private String promptForStoragePreparation(String message) {
     String answer = "n";
     String question = "\nIs this what you intend to do [y/n]?";
     while(true) {
       /* Display the prompt and await the user's answer */
       try {
         System.out.println(message);
         while(true) {
           System.out.print(question);
           answer = input.readLine().trim();
           System.out.println();
           // Only an exact lower-case "y" or "n" after trimming is accepted; anything else repeats
           // the question. At end of input readLine returns null, the trim then throws, and the
           // generic handler ends the program.
           if (answer.equals("y") || answer.equals("n"))
           {
              return answer;
           }
           else
              System.out.println("Inavlid Answer");
         }
       } catch (IOException e) {
           System.out.println();
           System.out.println("Could not read response to prompt: " + e);
           System.exit(1);
       } catch (Exception e) {
           System.out.println();
           System.out.println("No response to prompt: " + e);
           System.exit(1);
       }

    }
   }

   /**
    * Desc: Invokes the script to prepare the data storage for a
    * group before recovery.
    *
    * @param: The Bundle object
    * @return: Void
    * The Global variable execrc holds the script's exit code after this
    * call. A non-zero exit code ends the program.
    */
   private void prepareStorageForGroup(Bundle grp) {
      RecoverLog.println("ContientalCluster:" +  "prepareStorageForGroup " + grp.getName());
      Runtime rt = Runtime.getRuntime();
      Process p = null;
      // The script receives the name of the group's primary package, not the recovery group's own
      // name.
      String primaryPackageName = grp.getPrimaryPackage().getName();
      String[] cmd = new String[2];
      RecoverLog.println("ContinentalCluster:" + "prepareStorageForGroup Package to Recover " + primaryPackageName);

      try {

        cmd[0] = CCRAC_PREP_SCRIPT ;
        cmd[1] = primaryPackageName;
        p = rt.exec(cmd);

      } catch (IOException e) {
              System.out.println("An IOException occurred while executing storage " +
                                 "preparation script.");
              System.out.println("Message:" + e.getMessage());
	      RecoverLog.println("ContinentalCluster:" + "prepareStorageForGroup:1"
                                    + e.getMessage());

              System.exit(1);
      }
      catch (Exception e) {
              System.out.println("An Generic Exception Occured" );
	      RecoverLog.println("ContinentalCluster:" +
				"prepareStorageForGroup:2" + e.getMessage());
			System.exit(1);
      }

      try {

            // p is non-null here because every exec failure above exits. waitFor blocks until the
            // script ends, and its exit code is kept in execrc.
            execrc = p.waitFor();
      }
      catch (InterruptedException e) {
          System.out.println("An Interrupted Exception occurred while waiting" +
                                    " for storage preparation script execution.");
          System.out.println("Message:" + e.getMessage());
          RecoverLog.println("ContinentalCluster:" + "prepareStorageForGroup:"
                               + e.getMessage());
          System.exit(1);
      }
      catch(Exception e) {
	      System.out.println("An Generic Exception Occured");
	      RecoverLog.println("ContinentalCluster:" +
				"prepareStorageForGroup:2" + e.getMessage());

	      System.exit(1);
      }

      // Any non-zero exit code ends the program before the recovery package is started.
      if (execrc != 0 ) {
           System.out.println("Storage preparation script execution failed. The " +
                                  "recovery can not be continued. Check " +
                                  "/etc/cmconcl/ccrac/ccrac_prep.log for the " +
                                  "details.");
           RecoverLog.println("Storage preparation script execution failed. The " +
                                  "recovery can not be continued. Check " +
                                  "/etc/cmconcl/ccrac/ccrac_prep.log for the " +
                                  "details.");
           System.exit(1);
      }
      RecoverLog.println("ContientalCluster:" + "prepareStorageForGroup Succeeded for Group " + grp.getName());

   }


   /**
    * Desc: Invokes the script to prepare the data storage before a
    * cluster recovery.
    *
    * @param: The name of the primary cluster.
    * @return: Void
    *
    * The Global variable execrc holds the script's exit code after this
    * call. A non-zero exit code ends the program.
    */
   private void prepareStorageForCluster(String clsname) {
      RecoverLog.println("ContientalCluster:" +  "prepareStorageForCluster " + clsname);
      Runtime rt = Runtime.getRuntime();
      Process p = null;
      String[] cmd = new String[3];
      try {
            // With more than one primary cluster, the script gets a literal "null" in the first
            // argument slot and the cluster name in the second, e.g. ccrac_prep.ksh null <name>.
            // With a single primary cluster it runs with no arguments.
            if (primaryClusterNumber > 1) {
               cmd[0] = CCRAC_PREP_SCRIPT ;
               cmd[1] = "null";
               cmd[2] = clsname;
               p = rt.exec(cmd);
            }
            else {
               // The single-string form of exec splits the command on whitespace, which works only
               // because the script path contains none.
               p = rt.exec(CCRAC_PREP_SCRIPT);
            }

      } catch (IOException e) {
                System.out.println("An IOException occurred while executing storage" +
                                   " preparation script.");
                System.out.println("Message:" + e.getMessage());
            RecoverLog.println("ContientalCluster:" + "prepareStorageForCluster:"
                                + e.getMessage());
                System.exit(1);
      }
      catch (Exception e) {
                System.out.println("A Generic Exception Occured" );
         RecoverLog.println("ContinentalCluster:" + "prepareStorageForClusterExcpetion 1 " +
                            e.getMessage());
                System.exit(1);
      }

      try {
            execrc = p.waitFor();
      }
      catch (InterruptedException e) {
          System.out.println("An Interrupted Exception occurred while waiting" +
                                    " for storage preparation script execution.");
          System.out.println("Message:" + e.getMessage());
          RecoverLog.println("ContientalCluster:" + "prepareStorageForCluster:" + e.getMessage());
          System.exit(1);
      }
      catch (Exception e) {
              System.out.println("A Generic Exception Occured" );
              RecoverLog.println("ContinentalCluster:" + "prepareStorageForClusterExcpetion 2 "+
                                                                e.getMessage());
              System.exit(1);
      }

      if (execrc != 0 ) {
           System.out.println("Storage preparation script execution failed. The " +
                                  "recovery can not be continued. Check " +
                                  "/etc/cmconcl/ccrac/ccrac_prep.log for the " +
                                  "details.");
           RecoverLog.println("Storage preparation script execution failed. The " +
                                  "recovery can not be continued. Check " +
                                  "/etc/cmconcl/ccrac/ccrac_prep.log for the " +
                                  "details.");
           System.exit(1);
      }
      RecoverLog.println("Storage preparation script execution Succeeded for cluster " +
                          clsname);
   }

   /* This function kicks off the recovery based on the RecoveryGroup.
      It verify if the group name is there in the Vector and if found start recovery.
    */
   public synchronized void groupBasedRecovery(boolean fflag, String recoveryGroup) {

      RecoverLog.println(" ContinentalCluster:" + "groupBasedRecovery Enter fflag=" + fflag +
				" Recovery Group = " + recoveryGroup);

      Enumeration enml;
      Bundle bundleToRecover = null;
      boolean foundInList = false;
      String priClusterName = null;
      String priClusterId = null;

      enml = bundles.elements();

      while (enml.hasMoreElements()) {
        Bundle bundle = (Bundle)enml.nextElement();
	// Group names are compared exactly, and the first matching group wins.
	if (recoveryGroup.equals(bundle.getName())) {
	  bundleToRecover = bundle;
	  priClusterName = bundle.getPrimaryClusterName();
	  priClusterId = bundle.getPrimaryClusterId();
	  foundInList = true;
	  break;
        }
      }

      if (foundInList != true) {
	System.out.println(" cmrecovercl: The provided Recovery Group " + recoveryGroup +
			   " is not defined in this Continental Cluster\n"
			   + "Or This cluster " + backupClusterName +
			   " is not configured to recover " + recoveryGroup +
                           " Recovery Group \n");
	System.exit(1);
      }

      // Set the primary claster name
      ContinentalCluster.primaryClusterName = priClusterName;

      RecoverLog.println("The Recovery Group Primary Cluster Name = " + priClusterName);
      RecoverLog.println("The Recovery Group Primary Cluster ID   = " + priClusterId);

      // promptUser reads the static primaryClusterName, so it must be assigned above before this
      // call. The cluster status is read only after the answer, so time spent at the prompt does
      // not leave a stale result.
      String confirm = promptUser();

      RecoverLog.println("The USer selected  = " + confirm);

      if (confirm.equals("n")) {
         RecoverLog.println("ContinentalCluster:" +
            "groupBasedRecovery The user aborted recovery");
         RecoverLog.println("ContinentalCluster:" +
            "groupBasedRecovery Exiting  as user confirmed NO");
			System.exit(1);
      }

      RecoverLog.println("ContinentalCluster:" +
         "groupBasedRecovery User Confirmed YES .. proceeding");

      System.out.println("cmrecovercl: Attempting to recover RecoveryGroup "
			 + recoveryGroup + " on cluster " + backupClusterName);

     //
     // Do a one more check to see if we can proceeed for this cluster recovery
     // If yes not than Don't start the recovery for this cluster
     //
     if ( checkStatus(fflag, priClusterId , priClusterName) != true ) {
		System.out.println( "WARNING: Recovery process stopped for Recovery Group "
				  + recoveryGroup + ".\n");
      RecoverLog.println( "ContinentalCluster:" +
         "groupBasedRecovery" +
         "The target cluster is not ready for " +
         " recovery quiting.");
	System.exit(1);
      }


      // Lets take care of RAC Support.
      if ( checkForStoragePreparationTriggerFile() ) {
	    RecoverLog.println("ContinentalCluster:" + "groupBasedRecovery Orace Storage Trigger file exists");
		  if (RecoverCl.promptRequired) {
         String confirmStPrep = promptForStoragePreparation(GRP_STORG_WARN);
         if (confirmStPrep.equals("y")) {
            RecoverLog.println("ContinentalCluster:" +
             "groupBasedRecovery User Confirmed Storage Preparation");
            prepareStorageForGroup(bundleToRecover);
         }
         else {
            RecoverLog.println("ContinentalCluster:" +
             "groupBasedRecovery User skipped  Storage Preparation");
         }
      }
      else {
             prepareStorageForGroup(bundleToRecover);
      }
    }
    else {
	RecoverLog.println("ContinentalCluster:" +
		"groupBasedRecovery RAC Storage Trigger File not Found");
    }



     // A failed recover() is reported but does not stop the program; the method returns normally
     // either way.
     if (bundleToRecover.recover() != true) {
	System.out.println("An error was encountered while processing recovery group "
		    + bundleToRecover.getName());
	RecoverLog.println(" ContinentalCluster:" +
			"groupBasedRecover Error occured when processing recovery group "
			+ bundleToRecover.getName());
     }

     RecoverLog.println(" ContinentalCluster:" +
			"groupBasedRecover Recovery Succeeded for recovery group "
			+ bundleToRecover.getName());
     RecoverLog.println(" ContinentalCluster:" + "groupBasedRecover Exit");
     return;
   }

   /** the function kicks off the the cluster based recovery as it provided
   * in the command line.
   *
   * Once the cluster name is verify, it goes and process all the bundles
   * associated with this cluster and recover them one by one.
   */


   public synchronized boolean clusterBasedRecovery(boolean fflag, String clusterToRecover) {


      RecoverLog.println("ContinentalCluster:" + "clusterBasedRecovery Enter fflag=" + fflag +
			" Cluster to Recover = " + clusterToRecover);

      Enumeration enml_name;
      Enumeration enml_id;
      enml_name = primaryClusterNameV.elements();
      enml_id = primaryClusterIdV.elements();
      boolean clusterFoundInList = false;
      String priClusterId = null;

      while (enml_name.hasMoreElements()) {
        String clusterName = (String)enml_name.nextElement();
    	  // The id enumeration advances together with the name enumeration, so on a match
    	  // priClusterId belongs to clusterToRecover.
    	  priClusterId = (String)enml_id.nextElement();
	  if (clusterName.equals(clusterToRecover)) {
	    clusterFoundInList = true;
	    break;
        }
      }

      if (clusterFoundInList != true) {
	System.out.println("cmrecovercl: The Cluster "+ clusterToRecover +
	"is not configured to be recovered by this cluster " + backupClusterName);
        System.out.println("cmrecovercl: Or The Cluster is not part of this Continental Cluster. ");
	RecoverLog.println(
               "ContinentalCluster:clusterBasedRecovery  The Cluster "+ clusterToRecover +
                 "is not configured to be recovered by this cluster " +
                    backupClusterName);
	RecoverLog.println("ContinentalCluster:" + "clusterBasedRecovery  Exiting  as cluster not found");
	return false;
      }

      // Set the primary claster name
      ContinentalCluster.primaryClusterName =  clusterToRecover;

      // As in groupBasedRecovery, the static primaryClusterName must be set before promptUser
      // builds its warning. Unlike that method, a refusal here returns false instead of exiting,
      // so generalRecovery can move on to the next cluster.
      String confirm = promptUser();

      RecoverLog.println("ContinentalCluster:" + "clusterBasedRecovery The user confirmed prompt with " + confirm);

      if (confirm.equals("n")) {
         RecoverLog.println("ContinentalCluster:" +
            "clusterBasedRecovery The user aborted recovery " + confirm);
         RecoverLog.println("ContinentalCluster:" +
               "clusterBasedRecovery  Exiting  as user confirmed NO");
			return false;
      }

      RecoverLog.println("ContinentalCluster:" +
               "clusterBasedRecovery  User Confirmed YES .. proceeding");
      System.out.println("cmrecovercl: Attempting to recover Recovery Groups from cluster "
			 + clusterToRecover);

    //
    // Do a one more check to see if we can proceeed for this cluster recovery
    // If yes not than Don't start the recovery for this cluster
    //
    if ( checkStatus( fflag, priClusterId ,clusterToRecover ) != true ) {
				System.out.println( "WARNING: Recovery process stopped for primary cluster "
	  			+ clusterToRecover + ".\n");
	return false;
      }

      // Lets take care of RAC Support.
      if ( checkForStoragePreparationTriggerFile() ) {
		RecoverLog.println("ContinentalCluster:" +
				   "clusterBasedRecovery Orace Storage Trigger file exists");
		if (RecoverCl.promptRequired) {
            String confirmStPrep = promptForStoragePreparation(CLSTR_STORG_WARN);
            if (confirmStPrep.equals("y")) {
                RecoverLog.println("ContinentalCluster:" +
                    "clusterBasedRecovery User Confirmed Storage Preparation");
                prepareStorageForCluster(clusterToRecover);
            }
            else {
                RecoverLog.println("ContinentalCluster:" +
                    "clusterBasedRecovery User skipped  Storage Preparation");
            }
         }
         else {
                prepareStorageForCluster(clusterToRecover);
         }
      }
    else {
	RecoverLog.println("ContinentalCluster:" + "clsuterBasedRecovery RAC Storage Trigger File not Found");
    }


      // we go each bundle and check if the cluster
      // else ignore and move on...

      Enumeration enml;

      enml = bundles.elements();

     boolean ret_val = false;
     while (enml.hasMoreElements()) {
            Bundle bundle = (Bundle)enml.nextElement();

			RecoverLog.println("ContinentalCluster:" +
                  "clusterBasedRecovery Bundle Primary Cluster =" +
                  bundle.getPrimaryClusterName() );

	if (clusterToRecover.equals(bundle.getPrimaryClusterName()))
	{
			System.out.println("cmrecovercl: Attempting to recover Recovery Group "
				   + bundle.getName() + " from cluster " + clusterToRecover);
         // Status is re-read before each group. A primary cluster that leaves the alert or alarm
         // state stops the remaining groups, while groups already recovered still count toward the
         // return value.
         RecoverLog.println("ContinentalCluster:" +
            "clusterBasedRecovery Attempt to recover Recovery Group " +
                  bundle.getName() );
				//
				// check for state
				//
				if (checkStatus(fflag, priClusterId,clusterToRecover) != true) {
					System.out.println(" cmrecovercl: Cluster " + clusterToRecover +
								" is not in ALERT or ALARM state.\n" +
							"             Primary cluster status changed when recovering Recovery Group "
							+ bundle.getName() + ".\n" +
							"            Discontinuing recovery for the cluster "
				 			+ clusterToRecover + ".\n");
					RecoverLog.println(" ContinentalCluster:" + "clusterBasedRecover Exiting becoz the primary cluster state changed");
					break;
				}
				//
				// Do recovery
				//
				if (bundle.recover() != true) {
		    		System.out.println("An error was encountered while processing recovery group "
								+ bundle.getName() + ". Recovery\n Continuing");
		    		RecoverLog.println(" ContinentalCluster:" + "clusterBasedRecover Error occured when processing recovery group "
						+ bundle.getName() + ". Recovery\n");
	 		}
             else {
                RecoverLog.println(" ContinentalCluster:" +
                     "clusterBasedRecover Recovery Succeeded for recovery group " +
      			     bundle.getName());
                // The method returns true if at least one group of this cluster was recovered.
                ret_val = true;
             }
 	}
        else {
			RecoverLog.println("ContinentalCluster:" +
                  "clusterBasedRecovery skip to next cluster");
        }

		}
      RecoverLog.println(" ContinentalCluster:" + "clusterBasedRecover Exit");
      return ret_val;

   }

   /**
    *  This funtion check traverse each cluster is the cluster list and generate
    *  cluster name and query the state of this cluster for the further processing.
    *  If the cluster monitor package seems dead or cluster seems dead it exits;
    */

   public synchronized boolean generalRecovery(boolean fflag) {

      RecoverLog.println("ContinentalCluster:" + "generalRecovery: fflag=" + fflag);
      String primaryClusterName=null;


      if (primaryClusterNameV.size() == 0) {
       System.out.println("No cluster configured to recover from this cluster");
       return false;
      }

      RecoverLog.println("ContinentalCluster:" +
               "generalRecovery Start recovery...");

      RecoverLog.println("ContinentalCluster:" + "generalRecovery Total priCluster:" + primaryClusterNameV.size());

      RecoverLog.println("ContinentalCluster:" + "recover: local cluster id="
				  + localClusterId + " backup clusterId="
				  + backupClusterId);

      //
      // Make sure we are the backup cluster.
      //

      if (localClusterId.equals(backupClusterId) != true) {
	  System.out.println("The cmrecovercl command must be issued from a node that is a member of the recovery cluster");
	  RecoverLog.println(" ContinentalCluster: This node is not a member of the back up cluster (3)");
	  return false;
      }

      //
      // Go through the vector and find the cluster one by one recover the group
      // which needs to recover
      //
      Enumeration enml;

      enml = primaryClusterNameV.elements();

      boolean ret_val = false;

      while (enml.hasMoreElements()) {
	primaryClusterName = (String)enml.nextElement();
	// Each cluster prompts and checks its status separately, so answering "n" for one cluster only
	// skips that cluster. The result is true if any cluster recovered at least one group.
	if ( clusterBasedRecovery(fflag, primaryClusterName) == true) {
   	   ret_val = true;
	}
      }
      RecoverLog.println("ContinentalCluster:" + "generalRecovery: Exit");
      return ret_val;
   }


   /**
    * check the state of the remote cluster for recovery.
    */
   private boolean checkStatus(boolean fflag, String priClusterId,String priClusterName  ) {

      RecoverLog.println("checkStatus(): fflag=" + fflag);

      // Status must be null while the lookup runs. tick() treats a null status as a lookup still
      // in progress and ends the program when the timer fires.
      status = null;

      status = lookupStatus(priClusterId,priClusterName);

      if (status == null) {
         System.out.println("Failed to get cluster status");
	 return false;
      }

      // Status handling: primaryEnabled, Unmonitored and any unrecognised value refuse recovery.
      // primaryFailed and recoveryEnabled allow it. primaryTimedout allows it only when the force
      // flag is set.
      if (status.equals(ST_PRIMARY_ENABLED)) {
	    System.out.println("             There is no active alert or alarm for cluster "
			     + priClusterName
                  + ".\n             The cmrecovercl command cannot be run.\n");
	 return false;
      }
      if (status.equals(ST_UNMONITORED)) {
	    System.out.println( "             The primary cluster " + priClusterName
			     + " is not being monitored at this time."
			     + "\nThe cmrecovercl command cannot be run\n");
	    return false;
      }
      if (status.equals(ST_PRIMARY_TIMEDOUT) ) {
			// A timed-out primary is treated as an alert rather than an alarm, so recovery
			// proceeds only with the -f flag.
			if (! fflag) {
	    			System.out.println( "             A cluster alarm has not been detected. "
			 						+ "To issue the cmrecovercl command\n"
			 						+ "             during a cluster alert, use the -f option.\n");
				return false;
			}
			return true;
      }
      if (status.equals(ST_PRIMARY_FAILED)) {
	 return true;
      }
      if(status.equals(ST_BACKUP_ENABLED)) {
	 return true;
      }

      System.out.println( "             Could not recognize status reported by the monitor package ("
			   + status + ")\n");
      return false;
   }

  /**  Retrieve the last-known status of the primary cluster
     *
     *  @return the status string of the primary cluster. If the reported
     *          status has not expired the last known status is returned.
     */
   private String lookupStatus(String priClusterId,String priClusterName) {
      CMInstanceTable citable;
      CMInstance ci;

      String clusterStatusStr =  null;

      // Create a timer to use in this method
      RecoverLog.println( "Setting timeout to:" + RecoverCl.statusTimeout );
      // The timeout is configured in seconds and multiplied for the timer, so a statusTimeout of
      // 30 becomes 30000. This object is the Timed callback, so tick() runs if the lookup outlasts
      // that time.
      Timer timer = new Timer(this, RecoverCl.statusTimeout * 1000);

      timer.start();

      try {

         //
         // Find the host name where the monitor package is running
         //

         String sentryHostname = findSentrydHost();
         connectToSentryHost(sentryHostname);
         //
         // Retrieve status of primary cluster
         //

            RecoverLog.println("ContientalCluster:lookupSatus PrimaryClusterName:" +
				priClusterName);


            // One row is expected per pair of primary cluster and recovery cluster. It carries the
            // status, lastKnownStatus and the time properties read below.
            citable = sentryHostConnection.runSQL(
			                        "select *  from DRClusterRecoveryConnection"
						+ " where objectId1 = \""
						+ priClusterId
						+ "\""
						+ "and objectId2 = \""
						+ localClusterId
						+ "\"");
            if (citable.size() == 0) {
					System.out.println(
                          "cmrecovercl is not enabled on this cluster since no recovery\n"
				          + "groups are configured");
    					RecoverLog.println(" ContinentalCluster: No DRClusterRecoveryConnection instance with local cluster id");
    					RecoverLog.println(" ContinentalCluster: This node is not a member of the primary or back up cluster (2)");
    					System.exit(1);
            }

            // Only the first matching row is read; any further rows are ignored.
            ci = (CMInstance)citable.nextElement();
            clusterStatusStr = (String)ci.get("status");
            // The status property is required even when lastKnownStatus ends up being returned,
            // since it is the value used once the last known status has expired.
            if ((clusterStatusStr == null) || (clusterStatusStr.length() == 0)) {
               System.out.println(
                  "Could not obtain the current status  of the primary cluster " +
		   priClusterName + ":status property" );
               System.exit(1);
            }

            String clusterLKS = (String)ci.get("lastKnownStatus");
            if ((clusterLKS == null) || (clusterLKS.length() == 0)) {
               System.out.println(
                  "Could not obtain the current status  of the primary cluster " +
		   priClusterName + ":lastKnownStatus property" );
               System.exit(1);
            }

            String tslsString = (String)ci.get("timeStatusLastSeen");
            if ((tslsString == null) || (tslsString.length() == 0)) {
               System.out.println(
                 "Could not obtain the current status  of the primary cluster "
			 + priClusterName
			 + ":timeStatusLastSeen property" );
               System.exit(1);
            }

            try {
               Long.parseLong(tslsString);
            } catch (NumberFormatException e) {
               System.out.println(
                 "Could not obtain the current status  of the primary cluster "
			 + priClusterName
			 + ":invalid value for timeStatusLastSeen: " + tslsString );
               System.exit(1);
            }

            String tseString = (String)ci.get("timeStatusExpires");
            if ((tseString == null) || (tseString.length() == 0)) {
               System.out.println(
                 "Could not obtain the current status  of the primary cluster "
			 + priClusterName
			 + ":timeStatusExpires property" );
               System.exit(1);
            }

            long tse = 0;
            try {
               tse = Long.parseLong(tseString);
            } catch (NumberFormatException e) {
               System.out.println(
                 "Could not obtain the current status  of the primary cluster "
			 + priClusterName
			 + ":invalid value for timeStatusExpires: " + tseString );
               System.exit(1);
            }

            long qt = 0;
            if ( ci.getProperty("queryTime") == null )
            {
               // Without a queryTime property the local clock, in milliseconds since the epoch,
               // stands in. The comparison with timeStatusExpires then only holds if that value
               // uses the same unit and origin.
               qt = System.currentTimeMillis();
            }
            else {
               String qTimeString = (String)ci.get("queryTime");
               if ((qTimeString == null) || (qTimeString.length() == 0)) {
                  System.out.println(
                    "Could not obtain the current status  of the primary cluster "
			    + priClusterName
 		           + ":queryTime property" );
                  System.exit(1);
               }

               try {
                  qt = Long.parseLong(qTimeString);
               } catch (NumberFormatException e) {
                  System.out.println(
                    "Could not obtain the current status  of the primary cluster "
			    + priClusterName
			    + ":invalid value for queryTime: " + qTimeString );
                  System.exit(1);
               }
            }

            /**
             * If the retrieved query time is less than the status expires
             * time then the cluster status is still good.  Otherwise we are
             * looking at a stale status
             */
            if ( qt <= tse) {
            	// The monitor's lastKnownStatus replaces the status property only while the query
            	// time has not passed timeStatusExpires. With timeStatusExpires 1000 and a query
            	// time of 900, the last known status is returned. At 1001 the row's plain status
            	// is kept, because the last known one has expired.
            	clusterStatusStr = clusterLKS;
            }

            RecoverLog.println("lookupStatus:cluster status = " + clusterStatusStr);

      } catch (DRAPIException e) {
         System.out.println(
            "Could not obtain the current status  of the primary cluster "
		  + priClusterName
		  + ":");
         System.out.println("\t\t" + e.getMessage());
         System.out.println("\t\t" + e.getOriginalMessage());
         System.exit( 1 );
      }

      RecoverLog.println("Stopping timer");

      // The timer is stopped only on this normal return; every failure branch above calls
      // System.exit instead.
      timer.stop();

      return clusterStatusStr;
   }

   /**
    * Return host name of the $SGSBIN/sentryd on the back up cluster
    */
   private String findSentrydHost() {

      String nstring;
      String sstring;
      String hostname;
      CMInstanceTable nitable;
      CMInstance nodeInstance;

      //
      // Search the nodes belonging to the recovery cluster for the node
      // on which the monitor package is up.
      //
      setScopeLocalCluster();

      try {
	 // The cache is cleared after the scope is narrowed, so the node and package status queries
	 // below see current data rather than cached rows.
	 LocalOM.instance().clearCache();
      } catch (DRAPIException e) {
	 RecoverLog.println(
	    "findSentryHostt:Unable to clear cache");
	 RecoverCl.exit(e, "Unable to find the recovery monitor host");
      }


      // This query joins the recovery cluster's monitor package to the nodes where it is up.
      // Several rows mean several such nodes, and only the first is used below.
      nstring = "select CMNode.fullHostName  "
	          + "from   DRSentryPackageConnection , SGPackageNodeConnection , CMNode "
	          + "where  DRSentryPackageConnection.objectId1 = \""
	          + backupClusterId
	          + "\""
				 + " and SGPackageNodeConnection.objectId1 = "
				 + " DRSentryPackageConnection.objectId2 "
	 			 + " and CMNode.id = SGPackageNodeConnection.objectId2 "
				 + " and SGPackageNodeConnection.status = \"up\" ";

      nitable = LocalOM.instance().runSQL(nstring);
      RecoverLog.println("findSentrydHost: num nodes="+ nitable.size() );

			// Nothing is up: this branch only reports the most specific reason it can find and
			// always ends the program.
			if(nitable.size() == 0 )
      {
				// No node runs the monitor package: report why and exit.

				sstring = "select SGCluster.status from SGCluster "
								+ " where id = \""
								+ RecoverCl.getLocalClusterId()
								+ "\"";
				CMInstanceTable sitable;
				sitable = LocalOM.instance().runSQL(sstring);
				if (sitable.size() == 0) {
					System.out.println("Could not obtain the status of "
							  +"recovery cluster " + backupClusterName);
					System.exit(1);
				}
				sstring = (String)((CMInstance)sitable.nextElement()).get("status");
				RecoverLog.println("Local cluster status="+ sstring);

				if(!sstring.equals("up"))
         {
					System.out.println("Recovery cluster " + backupClusterName
							+ " is not up.  Start the recovery cluster"
							+ "\nand re-issue the command.");
					System.exit(1);
            }else{
					//should check if the sentryd pkg is up.;
					sstring = "select DRSentryPackageConnection.objectId2 "
									+ "from   DRSentryPackageConnection "
									+ "where  DRSentryPackageConnection.objectId1 = \""
									+ backupClusterId
									+ "\"";
				CMInstanceTable si2table;
				si2table = LocalOM.instance().runSQL(sstring);
				if (si2table.size() == 0) {
					System.out.println("There is no monitor package configured on recovery cluster " + backupClusterName);
					System.exit(1);
				}
				RecoverLog.println("Number of sentry packages:"+si2table.size());
				// only the first sentry package is used
				sstring = (String)((CMInstance)si2table.nextElement()).get("objectId2");
				if(LocalOM.instance().runSQL("select * from SGNodePackage where id = \""
							+sstring
							+ "\"" ).size()==0){
					System.out.println("There is no monitor package configured on recovery cluster "
								+ backupClusterName);
					System.exit(1);
				}

				System.out.println("The monitor package on recovery cluster "
							+ backupClusterName
							+ " is not running.");

				sstring = "select SGPackageNodeConnection.status "
								+ " from   DRSentryPackageConnection , SGPackageNodeConnection "
								+ " where  DRSentryPackageConnection.objectId1 = \""
								+ this.getId()
					   		+ "\""
								+ " and SGPackageNodeConnection.objectId1 = "
								+ " DRSentryPackageConnection.objectId2 ";

				nitable = LocalOM.instance().runSQL(sstring);
				if(nitable.size()== 0 )
        {
					RecoverLog.println("Failed to get sentry package status");
					System.exit(1);
				}
				sstring = (String)((CMInstance)nitable.nextElement()).get("status");
				RecoverLog.println("Sentry package status="+ sstring);
				System.exit(1);

				si2table.resetCursor();
				if (si2table.nextElement() == null)	{
					RecoverLog.println("Failed to get sentry package status(2)");
					System.exit(1);
				}
				}

				System.exit(1);
       }
      //we'll just use the first one.
			nitable.resetCursor();
			nodeInstance = (CMInstance)nitable.nextElement();

			if (nodeInstance == null)	{
				System.out.print("Could not determine where the monitor package is running. ");
				System.out.println("nodeInstance is null");
				System.exit(1);
			}

      hostname =  (String)nodeInstance.get("fullHostName");

      if (hostname == null) {

         System.out.print("Could not determine where the monitor package is running. ");
	 		 System.out.println("hostname is null");

         System.exit(1);
      }

      RecoverLog.println("Sentry hostname = " + hostname);


      //
      // restore the default scope.
      //

      try {
         // The scope narrowed by setScopeLocalCluster is restored only on this successful path.
         LocalOM.instance().setScope();
      } catch (DRAPIException e) {
	 RecoverLog.println(
	    "findSentryHostt:Unable to restore scope");
	 RecoverCl.exit(e, "Unable to find the recovery monitor host");
      }

      return hostname;
   }

   /**
    * Establish a connection to the recovery host
    */
   private void connectToSentryHost(String hostname) {

      try {
	 if (sentryHostname != null) {

	    // Same host as the open connection: keep it and only clear its cache, so the status row is
	    // read fresh rather than taken from an earlier lookup.
	    if (sentryHostname.equals(hostname)) {
		RecoverLog.println("connectToSentyHost: already connected to:"+
			    hostname);
	       sentryHostConnection.clearCache();
	       return;
	    }
	    RecoverLog.println("connectToSentyHost: disconnect from:"+
			    sentryHostname);
	    // A connection to another host is closed before the new one replaces it, so at most one
	    // sentry connection is held at a time.
	    sentryHostConnection.disconnect();
   	 }

         RecoverLog.println("connectToSentyHost: connecting to node: "+hostname);

         sentryHostConnection = new RemoteOM(hostname);
         sentryHostname = hostname;
         RecoverLog.println("connected to remote node:"+ hostname);
      } catch (DRAPIException e) {
         System.out.println(
                  "Could not connect to the monitor package  host "
			  + hostname + ":" );
         System.out.print("\t\t" + e.getMessage());
         System.out.println(": " + e.getOriginalMessage());
         System.exit( 1 );
      }
   }

   /**
    * Set scope to include only the nodes from this instance of
    * DRContinentalClusterInstance and it's corresponding DRClsuterInstance
    */
   private void setScopeLocalCluster() {

      CMInstanceTable itable;
      String nodeNames;

      try {
         //
         // Establish cluster level as scope to find cluster node members
         //

         LocalOM.instance().setScope(3);

         // The node list found here becomes the scope for later queries. An empty list ends the
         // program rather than narrowing the scope to no nodes.
         itable = LocalOM.instance().runSQL(
                     "select CMNode.name "
		    + "from CMNode,  SGClusterNodeContainment "
		    + " where SGClusterNodeContainment.containerId = \""
		    + localClusterId
		    + "\""
		    + " and CMNode.id = SGClusterNodeContainment.containeeId");

	 if (itable.size() == 0) {
            System.out.println("Could not determine nodes on "
		    + " recovery cluster " + backupClusterName);
	    System.exit(1);
      	 }

 	RecoverLog.println(
		"Number of Nodes in cluster:"+itable.size() );
	if (itable.size() > 0) {
	     nodeNames = RecoverLog.getInstanceNames(itable);
	     RecoverLog.println("setScopeLocalCluster: node names=" + nodeNames);
     	}

	//
	// set the nodes which will be backed up by this recovery process.
	//

	LocalOM.instance().setScope(itable);
      } catch (DRAPIException e) {
	 RecoverCl.exit(e, "Error finding host for the monitor package on recovery cluster "
		+ backupClusterName );
      }
   }



   /**
    * Generic function which provided cluster ID returns the Cluster Name.
    */
   public static String findClusterName(String clusterId, String clusterType) {

      RecoverLog.println("findClusterName: id="+
			clusterId+
			" type="+
			clusterType);

      CMInstanceTable itable;
      CMInstance instance;
      String clusterName;

      itable = LocalOM.instance().runSQL(
                  "select clusterName "
		+ "from DRContinentalClusterClusterContainment "
		+ "where containeeId = \""
		+ clusterId
		+ "\"");
      if (itable.size() == 0) {
	 System.out.println("Unable to determine the "+ clusterType + " name");
	 RecoverLog.println( " ContinentalCluster: iTable.size() =0");
	 System.exit(1);
      }

      // The first row is taken; any other rows for the same id are ignored.
      itable.resetCursor();
      instance =  (CMInstance)itable.nextElement();
      clusterName = (String)instance.get("clusterName");
      if (clusterName == null) {
	 System.out.println("Unable to determine the "+ clusterType + " name");
	 RecoverLog.println( " ContinentalCluster: ClusterName=null");
	 System.exit(1);
      }
      RecoverLog.println(
            " ContinentalCluster: "+ clusterType +" name ="+clusterName);
      return clusterName;
   }

   public String getId() {
      return id;
   }

   public static String getBackupClusterName() {
      return backupClusterName;
   }


   /**
    * Implementation of Timed interface
    */
   public void tick(Timer timer) {

      RecoverLog.println("ContinentalCluster: timer poped");

      // A non-null status means lookupStatus already has a value, so a timer firing at this point
      // only logs.
      if (status == null) {
         System.out.println("The cmrecovercl command timed out after waiting more than "
                       + RecoverCl.statusTimeout + "\nseconds to obtain "
                       + "status of the primary cluster "
		                 + ContinentalCluster.primaryClusterName);
	 System.exit(1);
      }
      RecoverLog.println("ContinentalCluster: tick(): status=" + status);

   }

   /**
    * Prompts the user for confirmation for the command requested.
    *
    * @return: The user's answer, "y" or "n"
    */
   private String promptUser() {
      String answer = "n";
      String indent = "         ";

      String warning =
	"\nWARNING: This command will take over for the primary cluster "+
		ContinentalCluster.primaryClusterName + "\n" +
	indent+"by starting the recovery package " +
	"on the recovery cluster\n"+
	indent+ContinentalCluster.backupClusterName+".  You must " +
	"follow your site disaster recovery\n"+
        indent+"procedure to ensure that the primary " +
	"packages on "+ContinentalCluster.primaryClusterName+
	"\n"+
	indent+"are not running and " +
	"that recovery on "+ContinentalCluster.backupClusterName+
		" is necessary.\n" +
	indent+"Continuing with " +
	"this command while the applications "+
        "are running\n"+
	indent+"on the primary cluster may result in data "+
	"corruption.";

      String question = "\n"+
	"Are you sure that the primary packages are not running and will\n"+
	"not come back, and are you certain that you want to start the\n"+
	"recovery packages [y/n]?";
	// First prompt the warning message
	  if (!RecoverCl.promptRequired ) {
		  // When no prompt is required, the answer is "y" without reading any input, so recovery
		  // proceeds unattended.
		  RecoverLog.println("ContinentalCluster:" +
		   	  "no warning/prompt required");
		  return "y";
	  }

      while(true) {
	    /* Display the prompt and await the user's answer */
			    try {
			        System.out.println(warning);
				while(true) {
		 	        System.out.print(question);
			            answer = input.readLine().trim();
			            System.out.println();
				    // The same rules as in promptForStoragePreparation apply: only an exact "y" or
				    // "n" after trimming is accepted, and end of input ends the program through
				    // the generic handler.
				    if (answer.equals("y") || answer.equals("n"))
                    {
				   		return answer;
                    }
			            System.out.println("Invalid answer.");
		       	}
			    } catch (IOException e) {
			        System.out.println();
			        System.out.println("Could not read response to prompt: " + e);
				System.exit(1);
		            } catch (Exception e) {
                    System.out.println();
			        System.out.println("No response to prompt: " + e);
	    			System.exit(1);
                                    }
      }
     }
}
