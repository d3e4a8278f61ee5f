package com.talrifen;

/**
 * 부모클래스가 되는 TalrifenUpdate 클래스 url, engineUrl, engineKey, engineVersion 관리
 */
public class TalrifenUpdate
{

	private String							URL;

	private String							engineURL;

	private String							engineSetupKey;

	private String							engineVersion;

	/**
	 * Defaults are 30 for timeout and 3 for retry. Subclasses such as TalrifenUpdateItem shadow
	 * these with their own fields.
	 */
	private int								timeout			= 30;

	private int								retry			= 3;

	public String getURL()
	{
		return URL;
	}

	public void setURL(String uRL)
	{
		URL = uRL;
	}

	public String getEngineURL()
	{
		return engineURL;
	}

	public void setEngineURL(String engineURL)
	{
		this.engineURL = engineURL;
	}

	public void setEngineSetupKey(String engineSetupKey)
	{
		this.engineSetupKey = engineSetupKey;
	}

	public String getEngineSetupKey()
	{
		return engineSetupKey;
	}

	public String getEngineVersion()
	{
		return engineVersion;
	}

	public void setEngineVersion(String engineVersion)
	{
		this.engineVersion = engineVersion;
	}

	/**
	 * 取得超时时间
	 * 
	 * @return 超时时间
	 */
	public int getTimeout()
	{
		return timeout;
	}

	/**
	 * 设置超时时间
	 * 
	 * @param timeout
	 *            超时时间
	 */
	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public int getRetry()
	{
		return retry;
	}

	public void setRetry(int retry)
	{
		this.retry = retry;
	}

}
