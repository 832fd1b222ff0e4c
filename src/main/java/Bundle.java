/*
 * Builds one recovery group from a configuration instance by querying its package connections
 * through the shared LocalOM. It picks a primary package (priority 1), a recovery package
 * (priority 2) and at most one data receiver package linked to the recovery package. Configuration
 * errors such as zero or too many packages print a message and end the process with status 1, and
 * any other exception becomes a RuntimeException. recover() then works on what the constructor
 * built, stopping at the first failure.
 */
import com.hp.cmomc.CMInstance;
import com.hp.cmomc.CMInstanceTable;

public class Bundle
{
    private String name;
    private String id;
    private String status;
    private Package backupPackage = null;
    private Package primaryPackage = null;
    private String primaryClusterName = null;
    public String primaryClusterId = null;
    /**
     * Stays null unless exactly one data dependency row exists for the recovery package, and
     * recover() skips the receiver steps when it is null.
     */
    private Package replicaReceiver = null;
    /**
     * Set by readPriority for the row being read, so it only means something inside the constructor
     * loop.
     */
    int priority;
    private int execrc;

    static final String CCRAC_PREP_SCRIPT = "/opt/cmconcl/bin/ccrac_prep.ksh";
    

    public Bundle(CMInstance inst, String localClusterId) 
    {
        try
        {
        name = (String)inst.get("name");
        id = (String)inst.get("id");

        RecoverLog.println ("Bundle: name=" + name + " id =" + id);
        CMInstanceTable pkgGroupTable = LocalOM.instance().runSQL(
        "select * from DRPackageRecoveryGroupPackageConnection where objectId1 = \""+ id+"\"");

        // A recovery group may have at most two package rows, so three or more end the process
        // before any Package is built.
        if(pkgGroupTable.size() > 2) 
        {
            System.out.print
            ("An error was found in the configuration on recovery cluster "+ 
            ContinentalCluster.getBackupClusterName() + ":");
            System.out.println(" More than one primary and one " + 
            " recovery package are defined for " +
            " recovery group " + name);
            RecoverLog.println("Too many package instances for recovery group: "+
            name + " :" + pkgGroupTable.size());
            System.exit(1);
        }
        // With no rows there is nothing to recover; both messages here go to standard output
        // rather than the recovery log.
        if(pkgGroupTable.size() == 0) 
        {
            System.out.print
            ("An error was found in the configuration on recovery cluster "+ ContinentalCluster.getBackupClusterName() + ":");
            System.out.println(" There are no primary or recovery " +
            "packages are defined for " + 
            " recovery group " + name);

            System.out.println("No package instances for recovery group: "+
            name);
            System.exit(1);
        }

        RecoverLog.println("Bundle:"+
        "num  of packages =" + pkgGroupTable.size());

        pkgGroupTable.resetCursor();
        // Each row's priority decides its role, and a priority other than 1 or 2 is passed over
        // without effect.
        while(pkgGroupTable.hasMoreElements()) 
        {
            RecoverLog.println("Bundle: creating next package");
            CMInstance pkgInst = (CMInstance) 
            pkgGroupTable.nextElement();
            // readPriority stores into the priority field rather than returning it; a non-numeric
            // priority throws NumberFormatException, which the outer catch turns into a
            // RuntimeException.
            readPriority(pkgInst);
            // Only the first priority-1 row becomes the primary; a later one is ignored without an
            // error, unlike a duplicate priority 2.
            if(priority == 1 && primaryPackage == null) {
                primaryClusterId = pkgInst.get("clusterId").toString();
                primaryClusterName = ContinentalCluster.findClusterName(primaryClusterId,
                "primary cluster");
                primaryPackage = new Package(pkgInst, this);
            }
            if(priority == 2) {
                if (backupPackage == null) {
                    backupPackage = new Package(pkgInst, this, localClusterId);
                    // If the recovery package belongs to another cluster, construction ends here:
                    // backupPackage is set, primaryPackage is set only if its row came first, and
                    // the data receiver lookup below never runs.
                    if( ! backupPackage.getBackupClusterId().equals(localClusterId)){
                        RecoverLog.println("Skipping bundle " + name);
                        return;
                    }
                    RecoverLog.println("Bundle: created "+
                    " package");
                } else {
                    System.out.print
                    ("An error was found in the configuration on recovery cluster "+ 
                    ContinentalCluster.getBackupClusterName() + ":");
                    System.out.println
                    (" Duplicate recovery packages "+
                    " are defined for " +
                    " recovery group " + name);
                    System.exit(1);
                }
            }
        }
        // Example: two rows with priorities 1 and 1 pass the size checks above but leave
        // backupPackage null, so the process exits here.
        if (backupPackage == null) 
        {
            System.out.print
            ("An error was found in the configuration on recovery cluster "+ 
            ContinentalCluster.getBackupClusterName() + ":");
            System.out.println(" No recovery package "+
            " is defined for " + 
            " recovery group " + name);
            System.exit(1);
        }

        // The data receiver is found through the recovery package's id, so this lookup has to
        // follow the loop that sets backupPackage.
        CMInstanceTable replicaReceivers = 
        LocalOM.instance().runSQL(
        "select * from DRPackageDataDependencyConnection where objectId1 = \""+ 
        backupPackage.getpkgID()+"\"");
        if( replicaReceivers.size() > 1) 
        {
            System.out.print
            ("An error was found in the configuration on recovery cluster "+ 
            ContinentalCluster.getBackupClusterName() + ":");
            System.out.println(" There is more than one "+
            " data receiver package " + 
            " defined for " + 
            " recovery group " + name);
            RecoverLog.println("Too many replica receivers: "
            + replicaReceivers.size());
            System.exit(1);
        }

        RecoverLog.println("Bundle:num replicas =" + replicaReceivers.size());
        // Zero rows is allowed and leaves replicaReceiver null; with exactly one row the loop
        // below runs once.
        if(replicaReceivers.size() == 1) 
        {
            RecoverLog.println("num replicas =" + replicaReceivers.size());
            replicaReceivers.resetCursor();
            while(replicaReceivers.hasMoreElements()) 
            {
                CMInstance pkgInst = (CMInstance) 
                replicaReceivers.nextElement();
                // This Package constructor takes the Bundle as its first argument, unlike the one
                // used for the recovery package.
                replicaReceiver = new Package(this, pkgInst, localClusterId);
            }
        }
    }
    catch(Exception e) 
    {
        // Only the caught exception's message is printed; the RuntimeException thrown next carries
        // just the fixed text "Bundle init".
        System.out.println("Could not initialize structures for recovery group "
        + name + ":" + e.getMessage());
        throw new RuntimeException("Bundle init");
    }
    }

    public Package getBackupPackage() 
    {
        return backupPackage;
    }

    public Package getPrimaryPackage() 
    {
        return primaryPackage;
    }

    public String getName() 
    {
        return name;
    }

    public String getPrimaryClusterName()
    {
        return primaryClusterName;
    }
    
    public String getPrimaryClusterId()
    {
    	return primaryClusterId;
    }

    /**
     * The data receiver, when present, has switching disabled and is then halted before the
     * recovery package is enabled. A failure in either receiver step returns false and leaves the
     * recovery package untouched. true is returned only after the recovery package's switching was
     * enabled.
     */
    public boolean recover() 
    {
        RecoverLog.println("Processing the recovery group " + name +
        " on recovery cluster " + ContinentalCluster.getBackupClusterName());

        if(replicaReceiver != null)
        {

        try 
        {
            System.out.println("Disabling switching " + 
            "for data receiver package " + 
            replicaReceiver.getName() + 
            " on recovery cluster " + 
            ContinentalCluster.getBackupClusterName());

            replicaReceiver.disableRuntimeSwitch();
        }
        catch(DRAPIException e2) 
        {
            System.out.println("Failed to disable switching " + 
            "for data receiver package " + 
            replicaReceiver.getName() + " on recovery\ncluster " +
             ContinentalCluster.getBackupClusterName());
            return false;
        }
 
        try 
        {
            System.out.println("Halting " + 
            "data receiver package " + 
            replicaReceiver.getName() + 
            " on recovery cluster " + 
            ContinentalCluster.getBackupClusterName());

            replicaReceiver.halt();
        }
        catch(DRAPIException e) 
        {
            System.out.println("Failed to halt " + 
            "data receiver package " + 
            replicaReceiver.getName() + 
            " on recovery cluster " + 
            ContinentalCluster.getBackupClusterName());

            return false;
        }
        }

        try 
        {
            System.out.println("Enabling " + 
            "recovery package " + 
            backupPackage.getName() + 
            " on recovery cluster " + 
            ContinentalCluster.getBackupClusterName()); 

            backupPackage.enableRuntimeSwitch();
        }
        catch(DRAPIException e) 
        {
            System.out.println("Could not start " + 
            "recovery package " + 
            backupPackage.getName() + " on recovery cluster "+
            ContinentalCluster.getBackupClusterName());
            RecoverLog.println("\t" + e.getMessage());
            // The wrapper's message goes to the log, while the underlying API error is what the
            // user sees.
            System.out.println("\t" + e.getOriginalMessage());
            return false;
        }
        return true;
    }

    /**
     * The "priority" property is converted through its string form, so any value type whose text
     * is an integer is accepted.
     */
    private void readPriority(CMInstance pkgGroupPkg) 
    {
        priority = Integer.parseInt(pkgGroupPkg.get("priority").toString());      
    }
        
}
