/*
 * Wraps one package row from a CMInstance, keeping its name, its id and the cluster id it is bound
 * to, and acts on it through the local object manager. SQL updates set the enabled column of its
 * SGNodePackage row, and a stop method halts it. The two constructors that bind the package to the
 * local cluster first check that a matching SGNodePackage row exists. If none exists, they end the
 * process with status 1, and only after that check do they keep the bundle.
 */
import com.hp.cmomc.CMInstance;
import com.hp.cmomc.CMInstanceTable;

public class Package
{
	private String	id;
	private Bundle	bundle;
	private String  name;
	private String backupClusterId;


	/**
	 * Reads the id from objectId2. The package is checked and keeps the bundle only when the row's
	 * clusterId equals myClusterId; otherwise bundle is null. A missing clusterId would make the
	 * equals call throw NullPointerException.
	 */
	public Package(CMInstance pkg, Bundle currentBundle, String myClusterId) throws DRAPIException
	{
		RecoverLog.println("Package: constructor ");
		name = (String)pkg.get("packageName");
		RecoverLog.println("Package: package name = " + name);
		id = (String)pkg.get("objectId2");
		RecoverLog.println("Package: id =" + id);
		backupClusterId = (String)pkg.get("clusterId");
		if (backupClusterId.equals(myClusterId))
		{
			checkPackageConfiguredLocally();
			bundle = currentBundle;
		}
		else
			bundle = null;
	}

	/**
	 * Takes the id from objectId1 rather than objectId2 and skips the local check, so bundle and
	 * backupClusterId stay null.
	 */
	public Package(CMInstance pkg, Bundle currentBundle) throws DRAPIException
	{
		RecoverLog.println("Package: constructor ");
		name = (String)pkg.get("packageName");
		RecoverLog.println("Package: package name = " + name);
		this.id = (String)pkg.get("objectId1");
		RecoverLog.println("Package: id =" + id);
	}


	/** Connectee package constructor */
	public Package(Bundle currentBundle, CMInstance pkg, String myClusterId) throws DRAPIException
	{
		RecoverLog.println("Package: constructor(2) ");
		name = (String)pkg.get("connecteePackageName");
		RecoverLog.println("Package: name = " + name);
		id = (String)pkg.get("objectId2");
		RecoverLog.println("Package: id =" + id);
		// The connectee row carries no cluster id, so the local cluster id is taken as given and
		// then checked by the local lookup below.
		backupClusterId = myClusterId;
		checkPackageConfiguredLocally();
		bundle = currentBundle;
	}

	public String getpkgID()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public void enableConfigSwitch() throws DRAPIException
	{
		RecoverLog.println("Package: enableConfigSwitch()");
	}

	public void disableConfigSwitch() throws DRAPIException
	{
		RecoverLog.println("Package: disableConfigSwitch()");
	}

	public void enableRuntimeSwitch() throws DRAPIException
	{
		RecoverLog.println("Package: enableRuntimeSwitch()");
		// Sets enabled on the SGNodePackage row whose id matches; disableRuntimeSwitch mirrors
		// this with false.
		LocalOM.instance().runSQLLogException("update SGNodePackage set enabled = true where id = \"" + id + "\"");
	}

	public void disableRuntimeSwitch() throws DRAPIException
	{
		RecoverLog.println("Package: disableRuntimeSwitch()");
		LocalOM.instance().runSQLLogException("update SGNodePackage set enabled = false where id = \"" + id + "\"");
	}

	public void halt() throws DRAPIException
	{
		RecoverLog.println("Package: halt(): package id="  + id);
		// Invokes the stop method on the SGNodePackage object with this id and no further
		// arguments.
		LocalOM.instance().execMethod("SGNodePackage", "stop", id, null, null);
	}

	private void checkPackageConfiguredLocally() throws DRAPIException
	{
		CMInstanceTable localConfPkgs =
				LocalOM.instance().runSQLLogException("select * from SGNodePackage where id = \"" + id + "\"");
		// An empty result means the package is not in the local configuration, and the process
		// exits instead of throwing, so no half-built Package reaches callers.
		if (localConfPkgs.size() == 0)
		{
			System.out.println("Package " + name  + " is not configured in recovery cluster " + ContinentalCluster.getBackupClusterName());
			System.exit(1);
		}
	}

	public String getBackupClusterId()
	{
		return backupClusterId;
	}
}
