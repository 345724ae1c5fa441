package calradex.domain;

/*
 * Why the last logon of a friend failed, or null after a successful one.
 */
public class LogonInfo
{
	private volatile String loginFailInfo;

	public void loginFailed(String reason)
	{
		loginFailInfo = reason;
	}

	public void loginSucceeded()
	{
		loginFailInfo = null;
	}

	public String getLoginFailInfo()
	{
		return loginFailInfo;
	}
}
