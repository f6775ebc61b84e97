package com.ralvirio.sqlgrinder;

import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.sql.Statement;

/**
 * A class representing settings that are used to optimize DB connection performance. Some drivers do not allow 
 * for the connection settings to be set. Because of this, different levels of settings are available.
 */
public class ConnectionSettings {

	int 		_timeout;					// The amount of time to allow a query to execute
	boolean 	_timeoutEnabled;			// Determines whether the specified timeout is used or not
	
	int 		_fetchSize;					// The number of rows to pass back into memory at a time. Stops loading everything upfront.
	boolean		_fetchSizeEnabled;			// Determines whether the specified fetch size is used or not
	int 		_maxRows;					// The max number of rows to pass back on a result set. Note: this will truncate a result set!
	boolean 	_maxRowsEnabled;			// Determines whether the specified max rows setting is used or not
	boolean 	_simpleJDBC;				// Toggle for using the basic setups. If true, uses the JDBC defaults.
	
	/**
	 * Default constructor. Loads settings from user defaults.
	 */
	public ConnectionSettings()
	{
		loadValuesFromDefaults();
	}
	
	/**
	 * Returns new settings retrieved from the defaults. Defaults with the specified name are retrieved.
	 * If none are available, the default settings are returned.
	 * 
	 * @param connectionString The name used to save/retrieve these connection settings.
	 */
	public ConnectionSettings(String connectionString)
	{
		// The global defaults are loaded first; a stored per-connection dictionary then overrides
		// all seven values.
		this();
		NSUserDefaults pref = NSUserDefaults.standardUserDefaults();
		// save() and reset(String) use the same "SGSettings:" key prefix.
		NSDictionary dict = pref.dictionaryForKey("SGSettings:" + connectionString);
		if (dict != null)
		{
			// save() stores every value as a String, so each one is parsed back here. A missing
			// numeric key makes new Integer(null) throw NumberFormatException, while
			// Boolean.valueOf(null) yields false.
			_timeoutEnabled = Boolean.valueOf((String)dict.objectForKey("SGTimeoutEnabled")).booleanValue();
			_timeout = new Integer((String)dict.objectForKey("SGTimeout")).intValue();
			_fetchSizeEnabled = Boolean.valueOf((String)dict.objectForKey("SGFetchSizeEnabled")).booleanValue();
			_fetchSize = new Integer((String)dict.objectForKey("SGFetchSize")).intValue();
			_maxRowsEnabled = Boolean.valueOf((String)dict.objectForKey("SGMaxRowsEnabled")).booleanValue();
			_maxRows = new Integer((String)dict.objectForKey("SGMaxRows")).intValue();
			_simpleJDBC = Boolean.valueOf((String)dict.objectForKey("SGSimpleStatements")).booleanValue();
		}
		else
		{
			loadValuesFromDefaults();
		}
	}
	
	/**
	 * Sets the timeout value. If timeout has not been enabled, this value is not honored.
	 * 
	 * @param timeout The number of seconds to wait for a query to execute before timing out
	 */
	public void setTimeout(int timeout)
	{
		_timeout = timeout;
	}
	
	/**
	 * Returns the timeout value
	 * 
	 * @return An integer representing the timeout value in seconds 
	 */
	public int getTimeout()
	{
		return _timeout;
	}
	
	/**
	 * Sets whether the timeout value is enabled. If not enabled, the timeout value will not be used.
	 * 
	 * @param timeoutEnabled Indicates if timeout should be enabled or not
	 */
	public void setTimeoutEnabled(boolean timeoutEnabled)
	{
		_timeoutEnabled = timeoutEnabled;
	}
	
	/**
	 * Indicates whether the timeout value is enabled.
	 * 
	 * @return <code>true</code> if the timeout will be used in query execution
	 * 		   <code>false</code> if the timeout will not be used in query execution
	 */
	public boolean isTimeoutEnabled()
	{
		return _timeoutEnabled;
	}
	
	/**
	 * Sets the max rows value. If max rows has not been enabled, this value is not honored.
	 * 
	 * @param maxRows An integer indicating the max number of rows to pass back as a result set.
	 */
	public void setMaxRows(int maxRows)
	{
		_maxRows = maxRows;
	}
	
	/**
	 * Returns the max rows value.
	 * 
	 * @return An integer representing the max number of rows to return from a query.
	 */
	public int getMaxRows()
	{
		return _maxRows;
	}
	
	/**
	 * Sets whether the max rows value is enabled. If not enabled, the max rows value will not be used.
	 * 
	 * @param maxRowsEnabled Indicates if max rows should be enabled or not.
	 */
	public void setMaxRowsEnabled(boolean maxRowsEnabled)
	{
		_maxRowsEnabled = maxRowsEnabled;
	}
	
	/** 
	 * Indicates whether the max rows value is enabled.
	 * 
	 * @return a boolean indicating max rows is enabled or not.
	 */
	public boolean isMaxRowsEnabled()
	{
		return _maxRowsEnabled;	
	}
	
	/**
	 * Sets the fetch size value. If fetch size has not been enabled, this value is not honored.
	 * 
	 * @param fetchSize The number of rows to increase the size of a result set as they are fetched.
	 */
	public void setFetchSize(int fetchSize)
	{
		_fetchSize = fetchSize;
	}
	
	/**
	 * Returns the fetch size value. 
	 * 
	 * @return An integer representing the fetch size
	 */
	public int getFetchSize()
	{
		return _fetchSize;
	}
	
	/**
	 * Sets whether the fetch size value is enabled. If not enabled, the fetch size value will not be used.
	 * 
	 * @param fetchSizeEnabled Indicates if fetch size should be enabled or not
	 */
	public void setFetchSizeEnabled(boolean fetchSizeEnabled)
	{
		_fetchSizeEnabled = fetchSizeEnabled;
	}
	
	/**
	 * Indicates whether the fetch size value is enabled.
	 * 
	 * @return A boolean indicating if fetch size is enabled or not.
	 */
	public boolean isFetchSizeEnabled()
	{
		return _fetchSizeEnabled;	
	}
	
	/**
	 * An accessor for the simple JDBC parameter. A true value is used as a switch to inform not to use
	 * managed connection parameters but rather to use the DB defaults. 
	 *
	 * @return A boolean indicating wheter or not any statement or JDBC settings will be used
	 */
	public boolean getSimpleJDBC()
	{
		return _simpleJDBC;
	}
	
	/**
	 * Toggle for the simple JDBC setting. If set to true, tells the application to use the
	 * DB default settings.
	 * 
	 * @param simpleJDBC A boolean indicating if simple JDBC should be enabled
	 */
	public void setSimpleJDBC(boolean simpleJDBC)
	{
		_simpleJDBC = simpleJDBC;
	}
	
	/**
	 * Modifies the performance settings on the specified statement.
	 *  
	 * @param stmt A JDBC statement to modify settings on. Settings are supplied from the class's instantiation or persisted settings.
	 * @param useMaxRows If true, uses the max rows displayed
	 * @param largeResultSet A boolean indicating whether the result set is large. If true, the result set should be streamed. 
	 * @param maxResultSetSize The amount of rows to limit a query to. This number can restrict large sets that could not be scrolled through otherwise
	 * @throws Exception
	 */
	public void setStatementOptions(Statement stmt, boolean useMaxRows, boolean largeResultSet, int maxResultSetSize) throws Exception
	{
		// Default settings
		if (getSimpleJDBC())
		{
			// Returning here leaves timeout, fetch size and max rows at the driver defaults,
			// including for large result sets.
			return;
		}
		
		// Set the query timeout
		if (isTimeoutEnabled ()) { stmt.setQueryTimeout(getTimeout()); }
		// Each option is applied only when its own flag is enabled; otherwise the statement's
		// default is kept.
		if (isFetchSizeEnabled ()) {stmt.setFetchSize(getFetchSize());}
		
		// If the settings are user defined
		if (useMaxRows)
		{
			// On this path only the user's max rows is applied, and the largeResultSet flag is
			// ignored.
			if (isMaxRowsEnabled()) {stmt.setMaxRows(getMaxRows());}
		}
		else
		{
			// Stream the result if it is flagged as large
			if (largeResultSet)
			{
				// Result set is large. Use streaming.
				int maxRows = maxResultSetSize;
				// This replaces any user fetch size set above. The caller's maxResultSetSize, not
				// the user's max rows, limits the result.
				int fetchSize = 10; // default for streaming in order to prevent out of memory exceptions
				stmt.setFetchSize(fetchSize);
				stmt.setMaxRows(maxRows);
			}
		}
	}
	
	/**
	 * Loads values from the last used defaults stored in the system user defaults.
	 *
	 */
	void loadValuesFromDefaults()
	{
		// update from defaults
		NSUserDefaults pref = NSUserDefaults.standardUserDefaults();
		// NSUserDefaults returns false or 0 for keys that were never set, so a fresh install runs
		// with everything disabled.
		_timeoutEnabled = pref.booleanForKey("SGTimeoutEnabled");
		_timeout = pref.integerForKey("SGTimeout");
		_fetchSizeEnabled = pref.booleanForKey("SGFetchSizeEnabled");
		_fetchSize = pref.integerForKey("SGFetchSize");
		_maxRowsEnabled = pref.booleanForKey("SGMaxRowsEnabled");
		_maxRows = pref.integerForKey("SGMaxRows");
		_simpleJDBC = pref.booleanForKey("SGSimpleStatements");
	}
	
	/**
	 * Resets the state of this object to the last saved persistent definaults.
	 *
	 */
	public void reset()
	{
		loadValuesFromDefaults();
	}
	
	/**
	 * Resets the persistent default settings for the connection string.
	 * 
	 * @param connectionString Reset settings associated with a certain connection string.
	 */
	public void reset(String connectionString)
	{
		// This object is reloaded from the global defaults before the per-connection entry is
		// removed. A later ConnectionSettings(connectionString) then falls back to the global
		// values.
		reset();
		NSUserDefaults pref = NSUserDefaults.standardUserDefaults();
		pref.removeObjectForKey("SGSettings:" + connectionString);
	}
	
	/**
	 * Save the settings in user defaults.
	 * 
	 * @param connectionString A string representing the connection being saved. Used as a key into the defaults.
	 */
	public void save(String connectionString)
	{
		// Values and keys are paired by position, so both arrays must keep the same order. Values
		// are stored as Strings, which the constructor parses.
		Object[] values =  {String.valueOf(_timeoutEnabled),String.valueOf(_timeout), String.valueOf(_fetchSizeEnabled), String.valueOf(_fetchSize), String.valueOf(_maxRowsEnabled), String.valueOf(_maxRows), String.valueOf(_simpleJDBC)};
	    Object[] keys = {"SGTimeoutEnabled", "SGTimeout", "SGFetchSizeEnabled", "SGFetchSize", "SGMaxRowsEnabled", "SGMaxRows", "SGSimpleStatements"};
	    NSDictionary dict = new NSDictionary(values, keys);
	    
	    NSUserDefaults pref = NSUserDefaults.standardUserDefaults();
		pref.setObjectForKey(dict, "SGSettings:" + connectionString);
	}
	
	/**
	 * Builds a debugging value list.
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return 
		   "\n" +
		   "timeout: " + _timeout + "\n" +
		   "timeoutEnabled: " + _timeoutEnabled + "\n" +
		   "fetchSize: " + _fetchSize + "\n" +
		   "fetchSizeEnabled: " +  _fetchSizeEnabled + "\n" +
		   "maxRows: " + _maxRows + "\n" +
		   "maxRowsEnabled: " + _maxRowsEnabled + "\n" + 
		   "simpleJDBC: " + _simpleJDBC;
	}
	
}
