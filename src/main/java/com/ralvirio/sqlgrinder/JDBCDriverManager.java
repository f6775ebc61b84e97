package com.ralvirio.sqlgrinder;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSPropertyListSerialization;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Provides a manager for working with JDBC Drivers
 */

public class JDBCDriverManager {
    // the one instance of this class that is created
    static JDBCDriverManager _instance;

    // key values for accessing the DriverDatabase.plist file
    private static final String BASE_CLASS = "BaseClass";
    private static final String NAME = "Name";
    private static final String URL = "URL";

    // ArrayList of loaded drivers
    private ArrayList _jdbcDriversArray;

    // TreeMap of installed JDBC Drivers
    private TreeMap _jdbcDrivers;

    // NSMutableArray of JDBC Driver columns
    NSMutableArray _jdbcDriversColumns = new NSMutableArray();

    // an ArrayList of driver class names
    private ArrayList _loadedDrivers;

    // a TreeMap of driver names to driver URLs
    private TreeMap _drivers;

    // the driver file list
    private NSMutableArray _driverFileList;

    // holds non-fatal exceptions that occur while we are creating a driver instance
    private ArrayList _nonFatalExceptions;

    // we do this because the class is a singleton
    protected JDBCDriverManager ()
    {
        // Column titles follow the row layout used for every driver: 0 name, 1 base class, 2 URL,
        // 3 enabled flag.
        _jdbcDriversColumns.addObject("Name");
        _jdbcDriversColumns.addObject("Base Class");
        _jdbcDriversColumns.addObject("URL");
        _jdbcDriversColumns.addObject("Enabled");
    }

    static public JDBCDriverManager getInstance ()
    {
        // Created on the first call and reused afterwards, so driver state survives between
        // reloads.
        if (_instance == null)
            _instance = new JDBCDriverManager();

        return _instance;
    }

    /**
     * The list is created on the first failure. getNonFatalExceptions returns null until then, and
     * nothing shown clears it, so failures pile up across reloads.
     */
    private void saveNonFatalException (Exception e)
    {
        if (_nonFatalExceptions == null)
            _nonFatalExceptions = new ArrayList();

        _nonFatalExceptions.add(e);
    }


    public ArrayList getNonFatalExceptions ()
    {
        return _nonFatalExceptions;
    }

    public ArrayList getLoadedDrivers () {
        if (_loadedDrivers == null)
            _loadedDrivers = new ArrayList();

        return _loadedDrivers;
    }

    /**
     * Maps driver name to URL for every driver instantiated so far.
     * savePreferencesAndReloadDrivers sets it to null so the next call starts a fresh map.
     */
    public TreeMap getJDBCDrivers ()
    {
        if (_drivers == null)
            _drivers = new TreeMap();

        return _drivers;
    }
    
	public NSMutableArray getColumnsForJDBCDriverTable ()
	{
	    return _jdbcDriversColumns;
	}

    /**
     * User drivers must load first: their base classes enter the loaded list, and the bundled
     * database then skips those classes.
     */
    public void loadDriversFromDatabase () {
        // clear the _loadedDrivers array list so we can use it to keep track
        // of all the drivers loaded
        getLoadedDrivers().clear();

        // give the user added JDBC drivers the first chance to be loaded
        loadUserJDBCDrivers();

        // get the _loadedDrivers list - we will use it to keep track of what drivers are loaded
        ArrayList loadedDrivers = getLoadedDrivers();

        NSDictionary dict, entry;
        String baseClass;

        // The bundled list comes from DriverDatabase.plist in the main bundle. A missing resource
        // fails here before any bundled driver loads.
        String path = NSBundle.mainBundle().pathForResource("DriverDatabase", "plist");
        File file = new File(path);
        NSData xmlData = new NSData(file);
        // The bytes are decoded with the platform default charset.
        String xmlString = new String(xmlData.bytes(0, xmlData.length()));
        dict = (NSDictionary) NSPropertyListSerialization.propertyListFromString(xmlString);
        Enumeration driverKeys = dict.keyEnumerator();
        while (driverKeys.hasMoreElements()) {
            entry = (NSDictionary) dict.objectForKey(driverKeys.nextElement());
            baseClass = (String)entry.objectForKey(BASE_CLASS);

            // Skips a class already loaded by the user list or by an earlier bundled entry.
            if (loadedDrivers.contains(baseClass))
                continue;

            // A bundled driver that fails to instantiate is dropped silently. Unlike user drivers,
            // it is not added to the non-fatal exceptions.
            try {
                Class.forName(baseClass).newInstance();
                // if we got here then we successfully created an instance
                // of the current driver
                String name = (String)entry.objectForKey(NAME);
                // A later put with the same name replaces the URL, so a bundled entry can replace
                // the URL of a user driver with the same name.
                String url = (String)entry.objectForKey(URL);

                // add it to the _drivers treemap
                getJDBCDrivers().put(name, url);

                // add the baseClass from the dictionary to the loaded drivers array
                loadedDrivers.add(baseClass);
            } catch (Exception e) {}

        } // end of while - we have looped through the driver dictionary
    } // end loadDriversFromDatabase

    /**
     * The stored list replaces _jdbcDrivers only when a key list exists. Otherwise the current map
     * is kept, or an empty one is created.
     */
    private void loadUserJDBCDrivers ()
    {
        // load the JDBC drivers from Preferences
        this.loadJDBCDriverListFromUserDefaults();

        // create the _jdbcDrivers TreeMap
        if (_jdbcDrivers == null)
            _jdbcDrivers = new TreeMap();

        // load the drivers
        loadDrivers();

    } // end loadUserJDBCDrivers()

    private void loadDrivers ()
    {
        // get the _loadedDrivers array list
        ArrayList loadedDrivers = getLoadedDrivers();

        // local variables
        NSMutableArray driver = null;
        String key = null;
        boolean enabled = false;
        Object enabledFlag = null;

        // iterate through the treemap
        Iterator keyIterator = _jdbcDrivers.keySet().iterator();
        while (keyIterator.hasNext())
        {
            key = (String)keyIterator.next();
            driver = (NSMutableArray)_jdbcDrivers.get(key);
            if (driver == null)
                continue;
            // Only a row with a fourth entry can be disabled. The driver is enabled when that
            // entry is an Integer or Long equal to 1. Any other type or value disables it, e.g. 0
            // or a String "1".
            if (driver.count() > 3)
            {
                // retrieve the enabled flag
                enabled = false;
                enabledFlag = driver.objectAtIndex(3);
                if (enabledFlag instanceof Integer)
                    enabled = (((Integer)enabledFlag).intValue() == 1);
                else if (enabledFlag instanceof Long)
                    enabled = (((Long)enabledFlag).intValue() == 1);
                
                // if enabled is true then load the driver and properties
                if (enabled == true)
                {
                    // try to create an instance of the current driver
                    try
                    {
                        Class.forName((String)driver.objectAtIndex(1)).newInstance();
                        getJDBCDrivers().put(driver.objectAtIndex(0), driver.objectAtIndex(2));
                    } catch (Exception e)
                    {
                        saveNonFatalException(e);
                    }
                } // end if (enabled == true)
            } // end if (driver.count() > 3)
            else // there is no enabled value so just load the driver and properties
            {
                // try to create an instance of the current driver
                try
                {
                    Class.forName((String)driver.objectAtIndex(1)).newInstance();
                    getJDBCDrivers().put(driver.objectAtIndex(0), driver.objectAtIndex(2));
                } catch (Exception e)
                {
                    saveNonFatalException(e);
                }
            }

            // add the baseClass to the _loadedDrivers array list
            loadedDrivers.add(driver.objectAtIndex(1));

        } // ends while (keyIterator.hasNext())
    } // end loadDrivers()

    /**
     * Requires _jdbcDrivers to be set. The names go under Preferences.JDBC_DRIVER_ARRAY, and each
     * row goes under its own driver name as the key.
     */
    public void saveJDBCDriverListToUserDefaults ()
    {
        NSUserDefaults prefs = NSUserDefaults.standardUserDefaults();
        Object[] keys = _jdbcDrivers.keySet().toArray();
        prefs.setObjectForKey(new NSArray(keys), Preferences.JDBC_DRIVER_ARRAY);

        for (int i=0; i < keys.length; ++i)
        {
            // retrieve the driver's information
            Object[] driverValues = new Object[4];
            // The array is sized for name, base class, URL and enabled flag. A three-value row
            // leaves the last slot null.
            NSMutableArray driver = (NSMutableArray)_jdbcDrivers.get(keys[i]);
            driver.getObjects(driverValues);

            // save the driver's information in Preferences
            prefs.setObjectForKey(new NSArray(driverValues), (String) keys[i]);
        }
    } // end saveJDBCDriverListToUserDefaults

    private void loadJDBCDriverListFromUserDefaults ()
    {
        NSUserDefaults prefs = NSUserDefaults.standardUserDefaults();
        NSArray driverKeyList = prefs.arrayForKey(Preferences.JDBC_DRIVER_ARRAY);
        Enumeration keys = null;
        String current = null;

        if (driverKeyList != null)
        {
            // A fresh map is built only when a key list is stored, so a missing list keeps
            // whatever map was there.
            _jdbcDrivers = new TreeMap();
            keys = driverKeyList.objectEnumerator();
            while (keys.hasMoreElements())
            {
                current = (String)keys.nextElement();
                _jdbcDrivers.put(current, new NSMutableArray(prefs.arrayForKey(current))); // defaults give immutable arrays
            } // end while
        }
    } // end loadJDBCDriverListFromUserDefaults

    /**
     * Returns four parallel column lists (name, base class, URL, enabled). Row i is entry i of
     * each list, in the map's sorted name order.
     */
    public ArrayList getTableVersionOfJDBCDriverList ()
    {
        ArrayList tableList = new ArrayList(4);
        ArrayList nameValues = new ArrayList();
        ArrayList baseClassValues = new ArrayList();
        ArrayList urlValues = new ArrayList();
        ArrayList enabledValues = new ArrayList();
        tableList.add(nameValues);
        tableList.add(baseClassValues);
        tableList.add(urlValues);
        tableList.add(enabledValues);

        // local variables
        Iterator keys = null;
        NSMutableArray driverValues = null;
        Object key = null;

        // iterate through the treemap
        keys = _jdbcDrivers.keySet().iterator();
        while (keys.hasNext())
        {
            key = keys.next();
            driverValues = (NSMutableArray)_jdbcDrivers.get(key);
            nameValues.add(driverValues.objectAtIndex(0));
            baseClassValues.add(driverValues.objectAtIndex(1));
            urlValues.add(driverValues.objectAtIndex(2));
            // A missing flag shows as 1, which matches loadDrivers loading three-value rows
            // unconditionally.
            if (driverValues.count() > 3)
                enabledValues.add(driverValues.objectAtIndex(3));
            else
                enabledValues.add(new Integer(1)); // automatically load a driver that doesn't have an enabled flag
        }

        // return the prepped tableList
        return tableList;
    } // end getTableVersionOfJDBCDriverList ()

    /**
     * columns uses the same column layout as getTableVersionOfJDBCDriverList. The row count comes
     * from column 0, so every column needs at least that many entries.
     */
    public ArrayList savePreferencesAndReloadDrivers (Object[] columns)
    {
        Object value = null;
        ArrayList table = null;
        int tableSize = 0;
        String name = null;
        int numberOfColumns = 0;
        NSMutableArray rowValues = null;

        // make a new JDBC driver map and make the current drivers map null.
        _jdbcDrivers = new TreeMap();
        // Cleared so the reload rebuilds the name-to-URL map from the new list plus the bundled
        // drivers only.
        _drivers = null;
        table = (ArrayList)columns[0];
        tableSize = table.size();
        numberOfColumns = columns.length;

        // loop through the table values and convert them to NSArrays.
        // once one is created, put in in the map.
        for (int j=0; j < tableSize; ++j)
        {
            rowValues = new NSMutableArray();
            for (int column=0; column < numberOfColumns; ++column)
            {
                value = ((ArrayList)columns[column]).get(j);
                // if this is the first column (ie, the one containing the name),
                // we check to see if this value is already used as a key in the map.
                if (column ==0)
                {
                    // A duplicate name gets " copy" appended once. For example, "Oracle" given
                    // three times yields "Oracle" and "Oracle copy", and the third row replaces
                    // the second.
                    if (_jdbcDrivers.containsKey(value) == true)
                    {
                        name = (String)value;
                        value = name + " copy";
                    }
                }
                rowValues.addObject(value);
            }
            // The row is keyed by its possibly renamed first value, so key and stored name always
            // match.
            _jdbcDrivers.put(rowValues.objectAtIndex(0), rowValues);
        }
        
        // save the drivers to the preferences
        saveJDBCDriverListToUserDefaults();

        // reload the drivers
        loadDriversFromDatabase();

        // return the loaded drivers
        return getLoadedDrivers();

    } // end savePreferencesAndReloadDrivers ()

    // Upgrades the stored JDBC driver list so that every driver has an enabled flag.
    // Previously, all drivers were loaded no matter what.  Now, it is possible to
    // disable a driver, but only if all installed drivers have a flag.
    public void evolveJDBCDrivers ()
    {
        // read the driver list directly from the user defaults
        NSUserDefaults prefs = NSUserDefaults.standardUserDefaults();
        // Appends 1 to every stored row, so a three-value row gains an enabled flag at index 3.
        // The result stays in _jdbcDrivers until saveJDBCDriverListToUserDefaults runs.
        NSArray driverKeyList = prefs.arrayForKey(Preferences.JDBC_DRIVER_ARRAY);
        NSMutableArray values = null;
        Enumeration keys = null;
        String current = null;

        if (driverKeyList != null)
        {
            _jdbcDrivers = new TreeMap();
            keys = driverKeyList.objectEnumerator();
            while (keys.hasMoreElements())
            {
                current = (String)keys.nextElement();
                values = new NSMutableArray(prefs.arrayForKey(current));
                values.addObject(new Integer(1));
                _jdbcDrivers.put(current, values);
            } // end while

        }

    } // end evolveJDBCDrivers ()

}
