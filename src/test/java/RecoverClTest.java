/*
 * Runs the recovery command end to end and checks its exit code, its output and the database rows
 * it leaves behind. Before each test, an H2 TCP server starts in a fresh temporary directory and
 * is loaded with the sample script plus that case's SQL changes. The command then runs in a
 * separate JVM, with the server's port passed to it as system properties. The shared state is the
 * server, the test's JDBC connection and monitorPort. Call load before run, because the child
 * process reads the database only while it runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Runs cmrecovercl as its users do, as a child process, against the object manager stand-in
 * loaded with the sample of stubs/cluster.sql and the few changes each case needs.
 */
public class RecoverClTest
{
	/**
	 * Limits each test to 120 seconds, so a child process stuck on a prompt or a socket fails the
	 * test instead of stalling the build.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	private Server server;
	private Connection db;
	/**
	 * Passed as DR_REMOTE_PROBE_PORT. It starts equal to the server port so monitor lookups reach
	 * the same database, and two tests repoint it at a socket that stays silent or is closed.
	 */
	private int monitorPort;

	/**
	 * Result of one child run: its standard output and error merged, and its exit code.
	 */
	private static class Run
	{
		final String out;
		final int exit;

		Run(String out, int exit)
		{
			this.out = out;
			this.exit = exit;
		}
	}

	@Before
	public void startObjectManager() throws Exception
	{
		Path dir = Files.createTempDirectory("om");
		// Port 0 lets the OS choose a free port, and -ifNotExists lets the first connection create
		// the cmom database under the temporary directory.
		server = Server.createTcpServer("-tcpPort", "0", "-baseDir", dir.toString(), "-ifNotExists").start();
		monitorPort = server.getPort();
		db = DriverManager.getConnection("jdbc:h2:tcp://localhost:" + server.getPort()
			+ "/cmom;DATABASE_TO_UPPER=FALSE", "sa", "");
		load();
	}

	@After
	public void stopObjectManager() throws Exception
	{
		db.close();
		server.stop();
	}

	/** The sample afresh, then the case's changes. */
	private void load(String... changes) throws Exception
	{
		try (Statement statement = db.createStatement())
		{
			// Dropping everything first resets the database to the same sample on every call. That
			// way a test that calls load several times sees only its latest changes.
			statement.execute("DROP ALL OBJECTS");
			RunScript.execute(db, new FileReader("stubs/cluster.sql"));
			for (String change : changes)
			{
				// Changes run in order after the script, so they can update or delete rows the
				// script created.
				statement.execute(change);
			}
		}
	}

	/**
	 * Returns the first column of the first row. The query needs exactly one ? placeholder and
	 * must match a row, because the result of next() is not checked.
	 */
	private String value(String query, String id) throws Exception
	{
		try (PreparedStatement statement = db.prepareStatement(query))
		{
			statement.setString(1, id);
			ResultSet result = statement.executeQuery();
			result.next();
			return result.getString(1);
		}
	}

	private String enabled(String packageId) throws Exception
	{
		return value("select enabled from SGNodePackage where id = ?", packageId);
	}

	private Run run(String input, String mainClass, String... args) throws Exception
	{
		// The child uses this JVM's own java binary, and Surefire's test class path when one is
		// set, so it sees the same classes as the test.
		List<String> command = new ArrayList<>(Arrays.asList(
			Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
			"-DPROBE_PORT=" + server.getPort(), "-DDR_REMOTE_PROBE_PORT=" + monitorPort, mainClass));
		command.addAll(Arrays.asList(args));
		// Error output is merged into standard output so that message checks see both streams.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		// Closing standard input after writing the answers gives the child end of input. A prompt
		// that reads more lines than were supplied then sees end of stream instead of blocking
		// until the timeout.
		process.getOutputStream().close();
		// Reading everything before waitFor keeps the child from blocking on a full output pipe.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Run(out, process.waitFor());
	}

	/**
	 * Gives no input, so any run that would prompt for confirmation needs -y.
	 */
	private Run recover(String... args) throws Exception
	{
		return run("", "RecoverCl", args);
	}

	/**
	 * Checks only the output. The caller checks the exit code where it matters.
	 */
	private static void assertRefused(Run run, String message)
	{
		assertTrue(run.out, run.out.contains(message));
		assertFalse(run.out, run.out.contains("Completed recovery process"));
	}

	// One test a job

	@Test
	public void recoversOneGroup() throws Exception
	{
		// Recovering salesRG enables p2, and stops and disables p7. p4 belongs to another group,
		// so it stays FALSE.
		Run run = recover("-y", "-g", "salesRG");
		assertEquals(run.out, 0, run.exit);
		assertTrue(run.out, run.out.contains("Completed recovery process"));
		assertEquals("TRUE", enabled("p2"));
		assertEquals("FALSE", enabled("p7"));
		assertEquals("down", value("select status from SGPackageNodeConnection where objectId1 = ?", "p7"));
		assertEquals("FALSE", enabled("p4"));
	}

	@Test
	public void recoversOnlyTheNamedCluster() throws Exception
	{
		// Every cluster is put in alarm, so only -c limits the run: p2 and p4 are enabled, and p6
		// stays FALSE.
		load("update DRClusterRecoveryConnection set status = 'primaryFailed', lastKnownStatus = 'primaryFailed'");
		Run run = recover("-y", "-c", "primaryA");
		assertEquals(run.out, 0, run.exit);
		assertEquals("TRUE", enabled("p2"));
		assertEquals("TRUE", enabled("p4"));
		assertEquals("FALSE", enabled("p6"));
	}

	@Test
	public void recoversEveryClusterInAlarm() throws Exception
	{
		// With neither -g nor -c, each cluster is tried in turn. primaryB is in neither alert nor
		// alarm in the sample, so p6 stays FALSE.
		Run run = recover("-y");
		assertEquals(run.out, 0, run.exit);
		assertTrue(run.out, run.out.contains("There is no active alert or alarm for cluster primaryB"));
		assertEquals("TRUE", enabled("p2"));
		assertEquals("TRUE", enabled("p4"));
		assertEquals("FALSE", enabled("p6"));
	}

	@Test
	public void asksForConfirmation() throws Exception
	{
		// Answering n ends with exit 1 and no change. In the second run, yes is rejected and the
		// prompt repeats until y is accepted.
		Run run = run("n\n", "RecoverCl", "-g", "salesRG");
		assertEquals(1, run.exit);
		assertTrue(run.out, run.out.contains("WARNING: This command will take over for the primary cluster primaryA"));
		assertEquals("FALSE", enabled("p2"));
		assertEquals("TRUE", enabled("p7"));

		run = run("yes\ny\n", "RecoverCl", "-g", "salesRG");
		assertTrue(run.out, run.out.contains("Invalid answer."));
		assertEquals(run.out, 0, run.exit);
		assertEquals("TRUE", enabled("p2"));
	}

	@Test
	public void forceRecoversAClusterInAlert() throws Exception
	{
		// primaryTimedout counts as an alert, not an alarm, so recovery is refused until -f is
		// given.
		load("update DRClusterRecoveryConnection set status = 'primaryTimedout', lastKnownStatus = 'primaryTimedout'");
		Run run = recover("-y", "-g", "salesRG");
		assertEquals(1, run.exit);
		assertRefused(run, "use the -f option");
		assertEquals("FALSE", enabled("p2"));

		run = recover("-y", "-f", "-g", "salesRG");
		assertEquals(run.out, 0, run.exit);
		assertEquals("TRUE", enabled("p2"));
	}

	@Test
	public void timesOutOnASilentMonitorHost() throws Exception
	{
		// The socket accepts connections but never answers, so the 2-second limit given with -T is
		// what ends the wait.
		try (ServerSocket silent = new ServerSocket(0))
		{
			monitorPort = silent.getLocalPort();
			Run run = recover("-y", "-T", "2", "-g", "salesRG");
			assertEquals(1, run.exit);
			assertRefused(run, "timed out after waiting more than 2");
		}
		assertEquals("FALSE", enabled("p2"));
	}

	@Test
	public void printsDebugLines() throws Exception
	{
		Run run = recover("-D", "-y", "-g", "salesRG");
		assertEquals(run.out, 0, run.exit);
		assertTrue(run.out, run.out.contains("Debug logging on"));
		// The debug run prints each SQL statement with its source. The plain run below must print
		// none.
		assertTrue(run.out, run.out.contains("LocalOM:runSQL:select id from SGCluster"));
		assertFalse(recover("-y", "-g", "salesRG").out.contains("LocalOM:runSQL"));
	}

	@Test
	public void preparesStorageWithThePrimaryPackageName() throws Exception
	{
		File trigger = new File("/etc/cmconcl/ccrac/ccrac.config");
		File script = new File("/opt/cmconcl/bin/ccrac_prep.ksh");
		File log = new File("/etc/cmconcl/ccrac/ccrac_prep.log");
		// Runs only as root, and only if the trigger file is absent, because the test writes under
		// /etc and /opt and deletes these files afterwards.
		assumeTrue("needs root", "root".equals(System.getProperty("user.name")) && !trigger.exists());
		try
		{
			trigger.getParentFile().mkdirs();
			script.getParentFile().mkdirs();
			trigger.createNewFile();
			Files.copy(Paths.get("stubs/ccrac_prep.ksh"), script.toPath(), StandardCopyOption.REPLACE_EXISTING);
			script.setExecutable(true);
			Run run = recover("-y", "-g", "salesRG");
			assertEquals(run.out, 0, run.exit);
			// The log must hold exactly the primary package name salesPkg followed by a newline.
			assertEquals("salesPkg\n", new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
		}
		finally
		{
			trigger.delete();
			script.delete();
			log.delete();
		}
	}

	@Test
	public void printsTheVersion() throws Exception
	{
		Run run = run("", "com.hp.whatstring.Version");
		assertEquals(0, run.exit);
		assertTrue(run.out, run.out.contains("\tContinental Cluster cmrecovercl"));
	}

	// The rules the jobs rest on

	@Test
	public void lastKnownStatusHoldsUntilItExpires() throws Exception
	{
		// The last known status of primaryFailed allows recovery even though the current status is
		// primaryEnabled. Once timeStatusExpires is set to '1000', the same rows are refused as
		// having no alert or alarm.
		load("update DRClusterRecoveryConnection set status = 'primaryEnabled', lastKnownStatus = 'primaryFailed'");
		Run run = recover("-y", "-g", "salesRG");
		assertEquals(run.out, 0, run.exit);
		assertEquals("TRUE", enabled("p2"));

		load("update DRClusterRecoveryConnection set status = 'primaryEnabled', lastKnownStatus = 'primaryFailed', timeStatusExpires = '1000'");
		assertRefused(recover("-y", "-g", "salesRG"), "There is no active alert or alarm for cluster primaryA");
		assertEquals("FALSE", enabled("p2"));
	}

	@Test
	public void statusRules() throws Exception
	{
		// Each load resets the sample, so every status is checked on its own.
		load("update DRClusterRecoveryConnection set lastKnownStatus = 'recoveryEnabled'");
		Run run = recover("-y", "-g", "salesRG");
		assertEquals(run.out, 0, run.exit);
		assertEquals("TRUE", enabled("p2"));

		load("update DRClusterRecoveryConnection set lastKnownStatus = 'Unmonitored'");
		assertRefused(recover("-y", "-g", "salesRG"), "The primary cluster primaryA is not being monitored");

		load("update DRClusterRecoveryConnection set lastKnownStatus = 'primaryLost'");
		assertRefused(recover("-y", "-g", "salesRG"), "Could not recognize status reported by the monitor package (primaryLost)");

		// A missing timeStatusExpires is refused with a message naming that property, and nothing
		// is enabled.
		load("update DRClusterRecoveryConnection set timeStatusExpires = NULL");
		run = recover("-y", "-g", "salesRG");
		assertEquals(1, run.exit);
		assertRefused(run, "primary cluster primaryA:timeStatusExpires property");
		assertEquals("FALSE", enabled("p2"));
	}

	@Test
	public void configurationErrors() throws Exception
	{
		// Each pair is an SQL change and the message it must produce. Matching uses contains, so
		// the doubled spaces in these messages must stay exactly as written.
		String[][] cases = {
			{"delete from DRPackageRecoveryGroupPackageConnection where objectId2 = 'p2'",
				"No recovery package  is defined for  recovery group salesRG"},
			{"update DRPackageRecoveryGroupPackageConnection set priority = 2, clusterId = 'c3', objectId2 = 'p6' where objectId2 = 'p3'",
				"Duplicate recovery packages  are defined for  recovery group hrRG"},
			{"insert into DRPackageDataDependencyConnection values ('p2', 'p4', 'hrRecPkg')",
				"more than one  data receiver package  defined for  recovery group salesRG"},
			{"insert into DRPackageRecoveryGroupPackageConnection values ('g1', 'p4', 2, 'c3', 'hrRecPkg')",
				"More than one primary and one  recovery package are defined for  recovery group salesRG"},
			{"delete from SGNodePackage where id = 'p4'",
				"Package hrRecPkg is not configured in recovery cluster recovery"},
		};
		// Every case reloads the sample, so only one change is in force at a time.
		for (String[] c : cases)
		{
			load(c[0]);
			Run run = recover("-y", "-g", "salesRG");
			assertEquals(run.out, 1, run.exit);
			assertRefused(run, c[1]);
			assertEquals("FALSE", enabled("p2"));
		}
	}

	@Test
	public void unknownGroupClusterOrNoGroups() throws Exception
	{
		Run run = recover("-y", "-g", "payrollRG");
		assertEquals(1, run.exit);
		assertRefused(run, "The provided Recovery Group payrollRG is not defined in this Continental Cluster");

		run = recover("-y", "-c", "primaryC");
		// The missing space in primaryCis matches the printed text character for character.
		assertRefused(run, "The Cluster primaryCis not configured to be recovered by this cluster recovery");

		// Deleting every containment row leaves no recovery groups, so a run without -g has
		// nothing to recover.
		load("delete from DRContinentalClusterPackageRecoveryGroupContainment");
		run = recover("-y");
		assertEquals(1, run.exit);
		assertRefused(run, "No recovery groups configured");
	}

	@Test
	public void monitorPackageDownOrUnreachable() throws Exception
	{
		load("update SGPackageNodeConnection set status = 'down' where objectId1 = 'p8'");
		Run run = recover("-y", "-g", "salesRG");
		assertEquals(1, run.exit);
		assertRefused(run, "The monitor package on recovery cluster recovery is not running.");

		load();
		// Opening and then closing a socket yields a port with nothing listening, so the
		// connection is refused instead of hanging.
		try (ServerSocket closed = new ServerSocket(0))
		{
			monitorPort = closed.getLocalPort();
		}
		run = recover("-y", "-g", "salesRG");
		assertEquals(1, run.exit);
		assertRefused(run, "Could not connect to the monitor package  host localhost");
		assertEquals("FALSE", enabled("p2"));
	}

	@Test
	public void usageErrors() throws Exception
	{
		// The cases are an unknown option, -g without a value, a repeated -f, a zero timeout and a
		// non-numeric timeout.
		String[][] cases = {{"-x"}, {"-g"}, {"-f", "-f", "-g", "salesRG"}, {"-T", "0"}, {"-T", "x"}};
		for (String[] args : cases)
		{
			Run run = recover(args);
			assertEquals(run.out, 1, run.exit);
			assertTrue(run.out, run.out.contains("Usage: cmrecovercl [-f] [-y]"));
		}
	}

	@Test
	public void findsConnecteesInTheTargetTable() throws Exception
	{
		// Runs in this JVM, not a child process. The property is set here so RemoteOM reaches the
		// test server, and it stays set for later tests in the same JVM.
		System.setProperty("DR_REMOTE_PROBE_PORT", String.valueOf(server.getPort()));
		com.hp.cmomc.CMInstanceTable packages = new RemoteOM("localhost").runSQL(
			Select.findConnectees2("g1", "DRPackageRecoveryGroupPackageConnection", "SGNodePackage"));
		// In the sample, p2 is the only SGNodePackage connected to g1 through
		// DRPackageRecoveryGroupPackageConnection.
		assertEquals(1, packages.size());
		assertEquals("p2", packages.getInstanceAt(0).get("id"));
	}
}
