/**
 * Checked exception carrying a readable message plus the library exception behind it, whose own
 * message getOriginalMessage returns.
 */
public class DRAPIException extends Exception
{
	private Exception originalAPIException;
	public DRAPIException(String newMessage, Exception originalAPIException)
	{
		super(newMessage);
		initialize(originalAPIException);
	}
	public DRAPIException(Exception originalAPIException)
	{
		super();
		initialize(originalAPIException);
	}

	private void initialize(Exception originalAPIException)
	{
		this.originalAPIException = originalAPIException;
	}
	public String getOriginalMessage()
	{
		return originalAPIException.getMessage();
	}
}
