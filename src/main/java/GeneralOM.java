/*
 * Abstract base holding a library context and connection for running SQL against an object manager
 * at a given host and optional port. The no-argument constructor leaves the connection null, so
 * execSQL, disconnect and clearCache need the host-and-port constructor or a later
 * initialize(host, port) first. Server and authentication failures while clearing the cache become
 * DRAPIException, and any other exception is passed to RecoverCl.abort.
 */
import com.hp.cmomc.CMBadProtocolException;
import com.hp.cmomc.CMBadSyntaxException;
import com.hp.cmomc.CMConnection;
import com.hp.cmomc.CMContext;
import com.hp.cmomc.CMException;
import com.hp.cmomc.CMInstanceTable;
import com.hp.cmomc.CMObjectExistsException;
import com.hp.cmomc.CMObjectNotFoundException;
import com.hp.cmomc.CMSecurityException;
import com.hp.cmomc.CMServerException;
import com.hp.cmomc.CMTransactionConflictException;
import com.hp.cmomc.CMUnsetQueryVariableException;

import java.io.IOException;
import java.net.UnknownHostException;

public abstract class GeneralOM
{
	protected CMContext context;
	protected CMConnection connection;

	public GeneralOM()
	{
		super();
		initialize();
	}
	public GeneralOM(String host, String port)
		throws 
		UnknownHostException, IOException, CMBadProtocolException,
		CMException, InterruptedException
	{
		super();
		initialize(host, port);
	}

	private void initialize()
	{
		context = new CMContext();
		connection = null;
	}

	/**
	 * Calls the private initialize() first, so a fresh context replaces any old one. Example: host
	 * "a" with port "99" connects to "a:99", and a null port connects to "a" alone.
	 */
	protected void initialize(String host, String port)
		throws  UnknownHostException, IOException, CMBadProtocolException,
		CMException, InterruptedException
	{
		initialize();
		String remoteAddress = host;
		if(port != null)
		{
			remoteAddress = host+":"+port;
		}
		RecoverLog.println("GeneralOM: initialize:connecting to:" + remoteAddress);
		connection = new CMConnection(remoteAddress);
		RecoverLog.println("GeneralOM: connected:" + remoteAddress);
	}

	protected void disconnect()
	{
			connection.disconnect();
	}
	
	protected CMInstanceTable execSQL(String sql) 
		throws InterruptedException, IOException, CMBadSyntaxException, 
		CMTransactionConflictException, CMObjectNotFoundException, 
		CMObjectExistsException, CMUnsetQueryVariableException, CMException
	{
		// The statement is logged before it runs, so the log shows the query even when execution
		// throws.
		RecoverLog.println("SQL: " + sql);
		return context.execSQL(connection, sql);
	}

	protected void clearCache()
		throws DRAPIException
	{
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
			RecoverCl.abort(otherException, "Error clearing cache ");
		}

	}
}
