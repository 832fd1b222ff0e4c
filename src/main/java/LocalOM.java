/*
 * Keeps one shared connection to the object manager on the local host and offers query,
 * method-call and cache-clearing operations on it. The first call to instance() creates the
 * object, whose constructor connects, authenticates and sets scope 1 in that order; later calls
 * reuse the same object and connection. runSQL ends the process with status 1 on any failure.
 * runSQLLogException and execMethod log the failure and wrap it in DRAPIException for the caller.
 * Failures outside the expected library exceptions are passed to RecoverCl.abort.
 */
import com.hp.cmomc.CMBadProtocolException;
import com.hp.cmomc.CMBadSyntaxException;
import com.hp.cmomc.CMConnection;
import com.hp.cmomc.CMContext;
import com.hp.cmomc.CMException;
import com.hp.cmomc.CMInstanceTable;
import com.hp.cmomc.CMLocalHostAuthenProvider;
import com.hp.cmomc.CMObjectExistsException;
import com.hp.cmomc.CMObjectNotFoundException;
import com.hp.cmomc.CMProviderException;
import com.hp.cmomc.CMSchemaException;
import com.hp.cmomc.CMScope;
import com.hp.cmomc.CMSecurityException;
import com.hp.cmomc.CMServerException;
import com.hp.cmomc.CMTransactionConflictException;
import com.hp.cmomc.CMTransportException;
import com.hp.cmomc.CMUnsetQueryVariableException;
import com.hp.cmomc.CMUnsupportedException;
import com.hp.cmomc.CMUserErrorException;
import com.hp.cmomc.CMValue;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Vector;

public class LocalOM
{
	private CMContext context;
	private CMConnection connection;
	private String localClusterId = null;
	private String address = null;
	/**
	 * Created lazily by instance(); the public constructor can still make further objects, each
	 * with its own connection.
	 */
	private static LocalOM instance_ = null;

	/**
	 * Returns the same object on every call after the first, and only the first call runs the
	 * connect, authenticate and scope sequence.
	 */
	public static LocalOM instance()
	{
		if(instance_ == null)
		{
			instance_ = new LocalOM();
			RecoverLog.println("Created LocalOM");
		}
		return instance_;
	}
	public LocalOM()
	{
		super();
		initialize();
	}

	/**
	 * The address is "localhost" or, when the PROBE_PORT system property is set, "localhost:" plus
	 * its value; a property of "99" gives "localhost:99". The three steps run in order because
	 * authenticate and setScope use the connection made by connect. The first DRAPIException stops
	 * the remaining steps and is passed to RecoverCl.exit.
	 */
	private void initialize()
	{
		context = new CMContext();
		address = "localhost";
		String port = System.getProperty("PROBE_PORT");

		if(port != null)
		{
			address += ":" + port;
		}

		try
		{
			connect();
			authenticate();
			setScope();
		}
		catch (DRAPIException e)
		{
			RecoverCl.exit(e,"Could not connect to local host");
		}
	}

	/**
	 * Each expected library failure is wrapped with the address and a short reason, so the message
	 * names the step that went wrong; other exceptions go to RecoverCl.abort instead of being
	 * thrown.
	 */
	private void connect()
		throws DRAPIException
	{
		try
		{
			RecoverLog.println("LocalOM:connecting to: " + address); 
			connection = new CMConnection(address);
			RecoverLog.println("LocalOM:connected"); 
		}
		catch (UnknownHostException unknownHostException)
		{
			throw new DRAPIException("Error connecting to " + address +
											 ":" + "Unknown host",
											 unknownHostException);
		}
		catch (IOException ioException)
		{
			throw new DRAPIException("Error connecting to " + address,
											 ioException);
		}
		catch (CMBadProtocolException badProtocolException)
		{
			throw new DRAPIException("Error connecting to " + address +
											 ":" + "Bad protocol",
											 badProtocolException);
		}
		catch (CMServerException serverException)
		{
			throw new DRAPIException("Error connecting to " + address +
											 ":" + "Server error",
											 serverException);
		}
		catch (CMSecurityException securityException)
		{
			throw new DRAPIException("Error connecting to " + address +
											 ":" + "Authentication failure",
											 securityException);
		}
		catch (Exception otherException)
		{
			RecoverCl.abort(otherException, "Error connecting to " + address);
		}
	}

	private void authenticate()
		throws DRAPIException
	{
		// A new local-host authentication provider is created on each call and handed to the
		// existing connection.
		CMLocalHostAuthenProvider authenProvider = 
		new CMLocalHostAuthenProvider();
		RecoverLog.println("LocalOM: getting authentication ");

		try
		{
			connection.getAuthentication(authenProvider);
			RecoverLog.println("LocalOM: done getting auth");
		}
		catch (IOException ioException)
		{
			throw new DRAPIException
			("Failed to authenticate connection to " +
			address + ": IO error", 
			ioException);
		}
		catch (CMServerException serverException)
		{
			throw new DRAPIException("Failed to authenticate connection to " +
											 address + ": Server error",
											 serverException);
		}
		catch (CMSecurityException securityException)
		{
			throw new DRAPIException("Failed to authenticate connection to " +
											 address + ": Authentication failure",
											 securityException);
		}
		catch (Exception otherException)
		{
			RecoverCl.abort(otherException, "Failed to authenticate connection to" +
											address);
		}
	}

	/**
	 * initialize uses this no-argument form, which passes scope 1 to the int overload.
	 */
	public void setScope()
		throws DRAPIException
	{
		setScope(1);
	}

	public void setScope(int scope)
		throws DRAPIException
	{
		try
		{
			connection.setScope(scope);
			RecoverLog.println("LocalOM:done setting scope to:" + scope); 
		}

		catch (UnknownHostException unknownHostException)
		{
			throw new DRAPIException("Error setting scope to " + scope +
											 " on connection to " + address + 
											 ": Unknown host", unknownHostException);
		}
		catch (IOException ioException)
		{
			throw new DRAPIException("Error setting scope to " + scope +
											 " on connection to " + address + 
											 ": IO error", ioException);
		}
		catch (CMServerException serverException)
		{
			throw new DRAPIException("Error setting scope to " + scope +
											 " on connection to " + address + 
											 ": Server error", serverException);
		}
		catch (CMSecurityException securityException)
		{
			throw new DRAPIException("Error setting scope to " + scope +
											 " on connection to " + address + 
											 ": Authentication failure", securityException);
		}
		catch (Exception otherException)
		{
			RecoverCl.abort(otherException,"Error setting scope to " + scope + 
											" on connection to " + address);
		}
	}
	
	/**
	 * The scope string is built before the try, so the log line and every error message thrown
	 * from the catch blocks can include it.
	 */
	public void setScope(CMInstanceTable instances)
	throws DRAPIException
	{
		String scopeString  = RecoverLog.getInstanceNames(instances);

		RecoverLog.println("LocalOM:setScope:setting scope to" + scopeString); 

		try
		{
				CMScope scope = new CMScope(instances);
				connection.setScope(scope);
				RecoverLog.println("LocalOM:done setting scope(2)"); 
		}
	
		catch (UnknownHostException unknownHostException)
		{
			throw new DRAPIException("Error setting scope to " + scopeString +
											 " on connection to " + address + 
											 ": Unknown host", unknownHostException);
		}
		catch (IOException ioException)
		{
			throw new DRAPIException("Error setting scope to " + scopeString +
											 " on connection to " + address + 
											": IO error", ioException);
		}
		catch (CMServerException serverException)
		{
			throw new DRAPIException("Error setting scope to " + scopeString +
											 " on connection to " + address + 
											 ": Server error", serverException);
		}
		catch (CMSecurityException securityException)
		{
			throw new DRAPIException("Error setting scope to " + scopeString +
											 " on connection to " + address + 
											 ": Authentication failure", securityException);
		}
		catch (Exception otherException)
		{
			RecoverCl.abort(otherException,"Error setting scope to " + scopeString + 
											" on connection to " + address);
		}
	}
	
	/**
	 * Never hands a failure back to the caller: each caught exception goes to failedSQL or
	 * abortSQL, both of which end the process with status 1. Code after a call to this method
	 * therefore runs only if the query succeeded. The two helpers differ in where output goes:
	 * failedSQL writes the stack trace to the recovery log, and abortSQL prints it on the console.
	 */
	public CMInstanceTable runSQL(String sql)
	{
		
		CMInstanceTable table = null;
		try
		{
			RecoverLog.println("LocalOM:runSQL:" + sql); 
			table = context.execSQL(connection, sql);
		}
		catch (InterruptedException interruptedException)
		{
			abortSQL(sql, "local execSQL interrupted", interruptedException);
		}
		catch (IOException ioException)
		{
			failedSQL(sql, "local execSQL IO error", ioException);
		}
		catch (CMObjectExistsException objectExistsException)
		{
			abortSQL(sql, "local execSQL object exists", objectExistsException);
		}
		catch (CMBadSyntaxException badSyntaxException)
		{
			abortSQL(sql, "local execSQL bad syntax", badSyntaxException);
		}
		catch (CMUnsetQueryVariableException unsetQueryVariableException)
		{
			abortSQL(sql, "local execSQL unset query variable", 
			unsetQueryVariableException);
		}
		catch (CMTransactionConflictException transactionConflictException)
		{
			abortSQL(sql, "local execSQL transaction conflict", 
			transactionConflictException);
		}
		catch (CMObjectNotFoundException objectNotFoundException)
		{
			abortSQL(sql, "local execSQL property not found", 
			objectNotFoundException);
		}
		catch (CMSchemaException schemaException)
		{
			failedSQL(sql, "local execSQL schema problem", schemaException);
		}
		catch (CMTransportException transportException)
		{
			abortSQL(sql, "local execSQL transport problem", transportException);
		}
		catch (CMUnsupportedException unsupportedException)
		{
			abortSQL(sql, "local execSQL unsupported operation", 
			unsupportedException);
		}
		catch (CMUserErrorException userErrorException)
		{
			abortSQL(sql, "local execSQL user error", userErrorException);
		}

		catch (CMSecurityException securityViolation)
		{
			failedSQL(sql, "local execSQL Security violation", securityViolation);
		}

		catch (CMProviderException providerException)
		{
			failedSQL(sql, "local execSQL provider error", providerException);
		}

		catch (Exception otherException)
		{
			abortSQL(sql, "local execSQL failure", otherException);
		}
		return table;

	}

	/**
	 * Follows the same query path as runSQL, but each failure is logged with the SQL text and
	 * rethrown as DRAPIException holding the original exception, so the caller decides whether to
	 * stop.
	 */
	public CMInstanceTable runSQLLogException(String sql)
		throws DRAPIException
	{
		
		try
		{
			RecoverLog.println("LocalOM:runSQLLogException:" + sql); 
			return context.execSQL(connection, sql);
		}
		catch (InterruptedException interruptedException)
		{
			RecoverLog.println
			("SQL \"" + sql + "\" failed: " + interruptedException.getMessage());
			throw new DRAPIException("local execSQL interrupted", interruptedException);
		}
		catch (IOException ioException)
		{
			RecoverLog.println("SQL \"" + sql + "\" failed: " + ioException.getMessage());
			throw new DRAPIException("local execSQL IO error", ioException);
		}
		catch (CMObjectExistsException objectExistsException)
		{
			RecoverLog.println
			("SQL \"" + sql + "\" failed: " + objectExistsException.getMessage());
			throw new DRAPIException("local execSQL object exists", objectExistsException);
		}
		catch (CMBadSyntaxException badSyntaxException)
		{
			RecoverLog.println
			("SQL \"" + sql + "\" failed: " + badSyntaxException.getMessage());
			throw new DRAPIException("local execSQL bad syntax", badSyntaxException);
		}
		catch (CMUnsetQueryVariableException unsetQueryVariableException)
		{
			RecoverLog.println
			("SQL \"" + sql + "\" failed: " + unsetQueryVariableException.getMessage());
			throw new DRAPIException("local execSQL bad syntax",unsetQueryVariableException);
		}
		catch (CMTransactionConflictException transactionConflictException)
		{
			RecoverLog.println
			("SQL \"" + sql + "\" failed: " + transactionConflictException.getMessage());
			throw new DRAPIException("local execSQL transaction conflict", 
			transactionConflictException);
		}
		catch (CMObjectNotFoundException objectNotFoundException)
		{
			RecoverLog.println
			("SQL \"" + sql + "\" failed: " + objectNotFoundException.getMessage());
			throw new DRAPIException
			("local execSQL property not found", objectNotFoundException);
		}
		catch (CMProviderException providerException)
		{
			RecoverLog.println
			("SQL \"" + sql + "\" failed: " + providerException.getMessage());
			throw new DRAPIException("local execSQL provider error", providerException);
		}

		catch (Exception otherException)
		{
			RecoverLog.println
			("SQL \"" + sql + "\" failed: " + otherException.getMessage());
			throw new DRAPIException("local execSQL exception", otherException);
		}
	}

	/**
	 * Runs a named method on one instance of objectClass, passing null as the final library
	 * argument. Any CMException, interruption or I/O error is logged with class, method and
	 * instance and rethrown as DRAPIException.
	 */
	public void execMethod(String objectClass, String methodName, 
	String instanceID, Vector methodArguments, 
	Vector returnValueArguments) throws DRAPIException
	{
		try
		{
			RecoverLog.println
			("LocalOM: execing method:" + methodName + " for " + objectClass  +
			" id=" + instanceID);

			context.execMethod
			(connection, objectClass, methodName, instanceID, 
			methodArguments,returnValueArguments, 
			(CMValue) null);
		}
		catch (InterruptedException interruptedException)
		{
			RecoverLog.println("Failed to exec method"  + methodName +
					   " for class " + objectClass +
					   " intance " + instanceID +
					   ". Reason:" + interruptedException.getMessage());
			throw new DRAPIException("local execSQL interrupted", interruptedException);
		}
		catch (IOException ioException)
		{
			RecoverLog.println("Failed to exec method"  + methodName +
					   " for class " + objectClass +
					   " intance " + instanceID +
					   ". Reason:" + ioException.getMessage());
			throw new DRAPIException("local execSQL IO error", ioException);
		}
		catch (CMException genericException)
		{
			RecoverLog.println("Failed to exec method"  + methodName +
					   " for class " + objectClass +
					   " intance " + instanceID +
					   ". Reason:" + genericException.getMessage());
			throw new DRAPIException
			("local execSQL generic CM exception", genericException);
		}
	}	

	/**
	 * Works like GeneralOM.clearCache but on the shared local connection, and adds a log line
	 * before clearing.
	 */
	public void clearCache()
		throws DRAPIException
	{
		RecoverLog.println("Clearing cache of local OM");
		try
		{
			connection.clearCache();
		}
		catch (CMServerException serverException)
		{
			throw new DRAPIException("Error clearing cache:Server error",
											 serverException);
		}
		catch (CMSecurityException securityException)
		{
			throw new DRAPIException(
			"Error clearing cache: Authentication failure", 
			securityException);
		}
		catch (Exception otherException)
		{
			RecoverCl.abort(otherException, "LocalOM:Error clearing cache ");
		}

	}

	/**
	 * Prints the reason and message on standard output but sends the SQL text and stack trace only
	 * to the recovery log, then exits with status 1.
	 */
	private void failedSQL(String sql, String reason, Exception e)
	{
		RecoverLog.println("SQL \"" + sql + "\" failed.");
		RecoverLog.printStackTrace(e);
		System.out.println(reason + ":" + e.getMessage());
		System.exit(1);
	}

	/**
	 * Prints the SQL, reason and stack trace on the console without writing to the recovery log,
	 * then exits with status 1.
	 */
	private void abortSQL(String sql, String reason, Exception e)
	{
		System.out.println("SQL \"" + sql + "\" failed.");
		System.out.println("Reason: " + reason + ":" + e.getMessage());
		e.printStackTrace();
		System.exit(1);
	}

	/**
	 * Logs the query and calls runSQL; any exception thrown from that call is printed by
	 * debugPrint, and null is returned instead of a table.
	 */
	public CMInstanceTable debugSQL(String s)
	{
		CMInstanceTable table = null;
		try
		{
			RecoverLog.println("LocalOM:debugSQL:" + s); 
			table = runSQL(s);
		}
		catch(Exception exp)
		{
			debugPrint(exp);
		}
		return table;
	}
	/**
	 * The first printed line is fixed text about context or connection setup, whatever the actual
	 * cause was.
	 */
	private void debugPrint(Exception e)
	{
		System.out.println("LocalOM context or connection init failed");
		System.out.println(e.getMessage());		
		e.printStackTrace();
	}
	public CMContext getContext()
	{
		return context;
	}
}
