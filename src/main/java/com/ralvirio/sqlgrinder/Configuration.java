package com.ralvirio.sqlgrinder;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.util.StringTokenizer;

/**
 * A class representation of the values a user can specify and enter for making connections to a database.
 * A configuration may be an actual connection or a predefined set of settings.
 */
public class Configuration {
	
	// Placeholder used for empty values (empty strings are stored internally and replaced by this on output).
	public static final String NULL_STR = "[NULL String]";
	
	// Indicates wheter this connection configuration has been changed right now
    private boolean     _modified = false;
    
	public String       name = null;             // A name of the connection
	public String       host = null;             // The DB host
	public String       password = "";             // The password to use (optional)
	public String       port = null;             // The DB port to use (optional)
	public String       protocol = null;         // The database name to use (optional)
	public String       user = null;             // The user to connect to the DB
	public String       driver = null;           // The JDBC driver name
	
	public String queryLibraryTag = null;
	
	// init with values
	public Configuration(String newName, String newHost,
						 String newPassword, String newPort, String newProtocol,
						 String newUser, String newDriver) {

		// Name is set last: a null name is built from user, host, protocol and driver, so those
		// must already be set. Every other argument must be non-null, since its setter calls
		// equals on it.
		setHost(newHost);
		setPassword(newPassword);
		setPort(newPort);
		setProtocol(newProtocol);
		setUser(newUser);
		setDriver(newDriver);
		
		// override the default name
		setName(newName);
	}

	// Store order
	// 0 name
	// 1 host
	// 2 port
	// 3 protocol
	// 4 user
	// 5 driver
	// 6 password (optional)
	public Configuration(NSArray userDefinedTuple)
	{
		// Indices follow the Store order above, which differs from the order used by toString().
		setName((String)(userDefinedTuple.objectAtIndex(0)));
		setHost((String)(userDefinedTuple.objectAtIndex(1)));
		setPort((String)(userDefinedTuple.objectAtIndex(2)));
		setProtocol((String)(userDefinedTuple.objectAtIndex(3)));
		setUser((String)(userDefinedTuple.objectAtIndex(4)));
		setDriver((String)(userDefinedTuple.objectAtIndex(5)));
		// With six entries the password keeps its initial empty value. getConfigurationSettings()
		// writes a seventh entry only when passwords are saved.
		if (userDefinedTuple.count() == 7)
		{
			setPassword((String)(userDefinedTuple.objectAtIndex(6)));
		}
	}
		
	// from string
	public Configuration(String aConnectionString)
	{
		setValuesFromString(aConnectionString);
	}
	
	public void setModified(boolean modified)
	{
		_modified = modified;
	}
	
	public boolean hasBeenModified()
	{
		return _modified;
	}
	
	/**
	 * Each getter turns a stored "" into NULL_STR so that toString() never writes an empty field.
	 * StringTokenizer merges adjacent ";" delimiters, so an empty field would shift every later
	 * value.
	 */
	public String getName()
	{
		if(name.equals(""))
			return NULL_STR;
		else
			return name;
	}
	
	// a null name means the name is generated from user, host, protocol and driver
	public void setName(String aName)
	{
		if(aName == null)
		{
			// For example, user "scott", host "db1", protocol "sales" and driver "MySQL" give
			// "scott@db1:sales (MySQL)". With an empty protocol the ":sales" part is dropped.
			String displayName = user + "@" + host;

			if(!protocol.equals(""))
			{
				displayName += ":" + protocol;
			}
			displayName += " (" + driver + ")";
			this.name = displayName;
		}
		else
		{
			// NULL_STR is mapped back to "", the inverse of getName().
			if(aName.equals(NULL_STR))
			{
				this.name = "";
			}
			else
			{
				this.name = aName;
			}
		}
	}

	public String getHost()
	{
		if(host.equals(""))
			return NULL_STR;
		else
			return host;
	}
	
	public void setHost(String aHost)
	{
		if(aHost.equals(NULL_STR))
		{
			this.host = "";
		}
		else
		{
			this.host = aHost;
		}
	}

	public String getPassword()
	{
		if(password.equals(""))
			return NULL_STR;
		else
			return password;
	}

	public void setPassword(String aPassword)
	{
		if(aPassword.equals(NULL_STR))
		{
			this.password = "";
		}
		else
		{
			this.password = aPassword;
		}
	}

	public String getPort()
	{
		if(port.equals(""))
			return NULL_STR;
		else
			return port;
	}
	
	public void setPort(String aPort)
	{
		if(aPort.equals(NULL_STR))
		{
			this.port = "";
		}
		else
		{
			this.port = aPort;
		}
	}

	public String getProtocol()
	{
		if(protocol.equals(""))
			return NULL_STR;
		else
			return protocol;
	}
	
	public void setProtocol(String aProtocol)
	{
		if(aProtocol.equals(NULL_STR))
		{
			this.protocol = "";
		}
		else
		{
			this.protocol = aProtocol;
		}
	}

	public String getUser()
	{
		if(user.equals(""))
			return NULL_STR;
		else
			return user;
	}
	
	public void setUser(final String aUser)
	{
		if(aUser.equals(NULL_STR))
		{
			this.user = "";
		}
		else
		{
			this.user = aUser;
		}
	}

	public String getDriver()
	{
		if(driver.equals(""))
			return NULL_STR;
		else
			return driver;
	}
	
	public void setDriver(String aDriver)
	{
		if(aDriver.equals(NULL_STR))
		{
			this.driver = "";
		}
		else
		{
			this.driver = aDriver;
		}
	}
	
	public void setValuesFromString(String aConnectionString)
	{
		// this encoding is also used in toString() and must match the initiator definition!
		StringTokenizer tok = new StringTokenizer(aConnectionString,";");
		while(tok.hasMoreTokens())
		{
			setName(tok.nextToken());
			setHost(tok.nextToken());
			setPassword(tok.nextToken());
			setPort(tok.nextToken());
			setProtocol(tok.nextToken());
			setUser(tok.nextToken());
			setDriver(tok.nextToken());
		}
	}
	
	public String getURL()
	{
		StringBuffer url = null;
		// The driver name is the key into the driver map, and the value is the URL prefix.
		String urlString = (String)((JDBCDriverManager.getInstance().getJDBCDrivers()).get(this.driver));
		
		// The JDBC drivers are DB specific. Currently they are distinguished by the url: 
		// Oracle => "jdbc:oracle:...:@host:port:protocol"
		// other => "jdbc:mysql://host:port/protocol"
		if (urlString.endsWith(":"))	urlString = urlString.substring(0,urlString.length()-1);    
		// A trailing ":" on the prefix has already been removed, so the separators appended below
		// are not doubled.
		if (urlString.startsWith("jdbc:oracle")) {	url = buildOracleURL(urlString);} 
		else {
			url = new StringBuffer(urlString);

			// Base connection parameters, with and without port
			if (urlString.startsWith("jdbc:fmpro") || urlString.startsWith("jdbc:sybase") || urlString.startsWith("jdbc:inetdae")) 
				url.append(":");
			else
			    url.append("://");
				
			url.append(host);
			// An empty port leaves out the ":port" part entirely.
			if(!port.equals("")) {
				url.append(":");
				url.append(port);
			}			
			
			// Use the protocol section for other info as required
			if ((!protocol.equals("")) && (! (urlString.startsWith("jdbc:microsoft:sqlserver") || urlString.startsWith("jdbc:inetdae")) ) ) {
				url.append("/"); 
				url.append(protocol);
			} else if (!protocol.equals("") && urlString.startsWith("jdbc:microsoft:sqlserver")) {
				url.append(";DatabaseName=");
				url.append(protocol);
				url.append(";SelectMethod=cursor");
			} else if (!protocol.equals("") && urlString.startsWith("jdbc:inetdae")) {
				url.append("?database=");
				url.append(protocol);
			}
		}
		return url.toString();
	}
	
	private StringBuffer buildOracleURL(String urlString)
	{
		// For example, "jdbc:oracle:thin" with host "db1", port "1521" and protocol "ORCL" gives
		// "jdbc:oracle:thin:@db1:1521:ORCL".
		StringBuffer url = new StringBuffer(urlString);
		url.append(":@");
		url.append(host);
		if(!port.equals("")) 
		{
			url.append(":");
			url.append(port);
		}
		if(!protocol.equals(""))
		{
			url.append(":");
			url.append(protocol);
		}
		return url;
	}
	
	public String getWindowDisplayName()
	{
		// This is the same as the generated name, but without the driver suffix.
		String displayName = user + "@" + host;

		if(!protocol.equals(""))
		{
			displayName += ":" + protocol;
		}
		return displayName;
	}
	
	// this encoding must match our initiator definition!
	public String toString()
	{
		// Fields go through the getters, so empty values appear as NULL_STR and
		// setValuesFromString() always sees seven tokens. The password is included.
		StringBuffer res = new StringBuffer("");
		res.append(getName());
		res.append(";");
		res.append(getHost());
		res.append(";");
		res.append(getPassword());
		res.append(";");
		res.append(getPort());
		res.append(";");
		res.append(getProtocol());
		res.append(";");
		res.append(getUser());
		res.append(";");
		res.append(getDriver());
		return res.toString();
	}
	
	// Store order
	// 0 name
	// 1 host
	// 2 port
	// 3 protocol
	// 4 user
	// 5 driver
	// 6 password (optional)
	public NSArray getConfigurationSettings()
	{
		NSUserDefaults pref = NSUserDefaults.standardUserDefaults();
		// This preference decides between six and seven entries; the NSArray constructor accepts
		// both.
		boolean savePasswords = pref.booleanForKey("SGSavePasswords");
		Object[] arr = null;
		if (savePasswords)
		{	
			arr = new Object[7];
		}
		else
		{
			arr = new Object[6];
		}
		arr[0] = new String(getName());
		arr[1] = new String(getHost());
		arr[2] = new String(getPort());
		arr[3] = new String(getProtocol());
		arr[4] = new String(getUser());
		arr[5] = new String(getDriver());
		
		if (savePasswords)
		{	
			arr[6] = new String(getPassword());
		}
		
		return new NSArray(arr);
	}
	
	/**
	 * Returns the tag identifying this configuration in the query library. The tag is built once and cached.
	 * 
	 * @return A string built from host, protocol (if specified) and driver.
	 */
	public String getQueryLibraryTag() 
	{
		// The tag is built only on the first call. Later changes to host, protocol or driver are
		// not reflected in it.
		if (queryLibraryTag == null) 
		{
			StringBuffer data = new StringBuffer();
			// getProtocol() returns NULL_STR for an empty protocol, so the "[NULL String]" test is
			// the one that matches here. An example result is "db1:(MySQL)" or
			// "db1:sales:(MySQL)".
			if (getProtocol().equals("") || (getProtocol() == null) || getProtocol().equals("[NULL String]")) 
			{				
				data.append(getHost());
				data.append(":");
				data.append("(");
				data.append(getDriver());
				data.append(")");
			}
			else // protocol is specified, server is included
			{	
				data.append(getHost());
				data.append(":");
				data.append(getProtocol());
				data.append(":");
				data.append("(");
				data.append(getDriver());
				data.append(")");
			}
			queryLibraryTag = data.toString();
		}
		return queryLibraryTag;
	}
	
	/**
	 * Returns a copy of the configuration.
	 */
	public Configuration getCopy()
	{
		// Raw fields are passed, so the name is copied rather than regenerated. The copy starts
		// unmodified and with no cached tag.
		return new Configuration(name, host, password, port, protocol, user, driver);
	}

	// impl used just for searching: only checks host, port, protocol, user and driver
	public boolean equals(Object obj)
	{
		// Name and password are ignored, so two entries differing only in those are equal. A
		// non-Configuration argument throws ClassCastException.
		Configuration other = (Configuration)obj;
		if (this.host.equals(other.host) &&
			this.port.equals(other.port) &&
			this.protocol.equals(other.protocol) &&
			this.user.equals(other.user) &&
			this.driver.equals(other.driver))
		{
			return true;
		}
		return false;
	}
}
