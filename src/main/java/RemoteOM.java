/*
 * Opens an object-manager connection to a remote host. The constructor reads the port from the
 * DR_REMOTE_PROBE_PORT system property, initializes the inherited connection, and then
 * authenticates with a host-based provider. Each connection failure is logged in debug mode and
 * rethrown as a DRAPIException naming the host. runSQL wraps exceptions from execSQL in
 * DRAPIException the same way.
 */
import com.hp.cmomc.CMBadProtocolException;
import com.hp.cmomc.CMBadSyntaxException;
import com.hp.cmomc.CMException;
import com.hp.cmomc.CMHostBasedAuthenProvider;
import com.hp.cmomc.CMInstanceTable;
import com.hp.cmomc.CMObjectNotFoundException;
import com.hp.cmomc.CMProviderException;
import com.hp.cmomc.CMSecurityException;
import com.hp.cmomc.CMTransactionConflictException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

/**
 * An OM connection with a remote host.
**/
	public class RemoteOM  extends GeneralOM
	{
	private String localClusterId = null;
	private String fullAddress = null;

	public RemoteOM(String host) throws DRAPIException
	{

		try
		{
			RecoverLog.println("RemoteOM constructor:" + host);

			// The port is passed on as the raw property string.
			String port = System.getProperty("DR_REMOTE_PROBE_PORT");
			RecoverLog.println("RemoteOM: port = " + port);
			super.initialize(host, port);
			RecoverLog.println("RemoteOM constructor:connected");
		}
		catch(UnknownHostException e)
		{
			// UnknownHostException is a subclass of IOException, so it must be caught first to get
			// its own message.
			RecoverLog.println("RemoteOM: Error connecting to host " + host + ":unknown host:" + e.getMessage());
			throw new DRAPIException("Error connecting to host " + host + ":unknown host", e);
		}
		catch(IOException e)
		{
			RecoverLog.println("RemoteOM: Error connecting to host " + host + ":IO error:" + e.getMessage());
			throw new DRAPIException("Error connecting to host " + host, e);

		}
		catch(CMBadProtocolException e)
		{
			RecoverLog.println("RemoteOM: Error connecting to host " + host + ":bad protocol:" + e.getMessage());
			throw new DRAPIException("Error connecting to host " + host, e);
		}
		catch(CMSecurityException e)
		{
				// A security failure keeps its own wording in the thrown message so callers can
				// tell it from a plain connect error.
				RecoverLog.println("RemoteOM: Error connecting to host " + host + ":Security violation:" + e.getMessage());
				throw new DRAPIException("Error connecting to host " + host + ":Security violation", e);
		}
		catch(Exception e)
		{
				// Catches any other failure from initialize, wrapped with the host name.
				RecoverLog.println("RemoteOM: Error connecting to host " + host + "::" +  e.getMessage());
				throw new DRAPIException("Error connecting to host " + host, e);
		}
		RecoverLog.println("RemoteOM constructor: authenticate");
		// Authentication runs only after initialize has succeeded, because it uses the connection
		// that initialize opened.
		getAuthentication(host);
		RecoverLog.println("RemoteOM constructor: authenticated");

	}


	public CMInstanceTable runSQL(String sql) throws DRAPIException
	{
		CMInstanceTable result = null;
		try
		{
			result = super.execSQL(sql);

		} catch (CMBadSyntaxException e) {
		  throw new DRAPIException("Remote SQL failed", e);
		} catch (CMTransactionConflictException e) {
		  throw new DRAPIException("Remote SQL failed", e);
		} catch (CMObjectNotFoundException e) {
		  throw new DRAPIException("Remote SQL failed", e);
		} catch (CMProviderException e) {
		  // The provider's errno is put into the message.
		  throw new DRAPIException("Remote SQL failed: provider error " + e.getErrno(), e);
		} catch (CMException e) {
		  throw new DRAPIException("Remote SQL failed", e);
		} catch (Exception e) {      	
      	// Non-CM failures dump full details to standard out regardless of the debug flag, and the
      	// thrown message quotes the SQL text.
      	debugPrint(e);
      	throw new DRAPIException("SQL \"" + sql + "\" failed", e);
      }
		return result;
	}

  private void failedSQL(String sql) {
      	System.out.println("SQL \"" + sql + "\" failed");
      	System.exit(1);
  }
  
  /**
   * Writes toString, the message, and the stack trace captured through a StringWriter straight to
   * standard out, bypassing RecoverLog.
   */
  private void debugPrint(Exception e) {
      	System.out.println(e.toString());
      	System.out.println(e.getMessage());
  		StringWriter stringWriter = new StringWriter ();
	   	PrintWriter printWriter = new PrintWriter (stringWriter);
   		e.printStackTrace (printWriter);
   		
   		System.out.println(stringWriter.toString());
  }

	private void getAuthentication(String hostName)throws DRAPIException
	{
		// A fresh host-based provider is created for each authentication.
		CMHostBasedAuthenProvider authenProv = new CMHostBasedAuthenProvider();
		try
		{
			RecoverLog.println("Getting authentication for:" + hostName);
			connection.getAuthentication(authenProv);
		} catch (Exception e) {
		  // Any authentication failure is wrapped, so callers see only DRAPIException.
		  throw new DRAPIException("Could not authenticate", e);
		}
	}




}
