/*
 * Runs a window that shows two query tables: queries gathered during the session, grouped by name
 * in one popup, and a saved library whose groups are chosen in a second popup. The library maps
 * group names to lists of query strings. It is read at window load from a property list, or moved
 * over from an older separator-delimited text file, and it is rewritten after every change. Save
 * copies selected session rows into the library group of the same name, Delete removes selected
 * library rows, and clicking a row shows its text in the editor view.
 */
import com.ralvirio.sqlgrinder.editor.SQLStylizer;
import com.apple.cocoa.application.NSEvent;
import com.apple.cocoa.application.NSMenuItem;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSTextView;
import com.apple.cocoa.application.NSToolbar;
import com.apple.cocoa.application.NSToolbarItem;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSEnumerator;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSPropertyListSerialization;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Every other method depends on the outlets (popups, tables, text view, table storages) that are
 * connected when the window loads.
 */
public class SQLQueryLibWindowController extends UtilityWindowController
{
	/**
	 * Used both as the window name given to the superclass and as the frame autosave name, so the
	 * window position is kept under it.
	 */
	public static final String NAME = "SQLQueryLib";
	/**
	 * Identifier of the single table column; saveQuery looks the column up by it.
	 */
	private static final String KEY = "Query";
	/**
	 * Appended to the SQLGrinder support folder path; the leading slash supplies the separator.
	 */
	private static final String QUERY_LIB_FILENAME = "/SQLQueryLibrary.plist";
	/**
	 * Older format: each query's lines are followed by a line reading "--###---".
	 */
	private static final String OLD_QUERY_LIB_FILENAME = "/sql_query_library.sql";
	/**
	 * Group that receives every query read from the older file.
	 */
	private static final String UNFILED_GROUP_NAME = "Unfiled queries";

	/**
	 * One column for both tables, so each table storage holds a single list of query strings.
	 */
	NSMutableArray columnName = new NSMutableArray("Query");
	NSPopUpButton currentPopup;
	NSPopUpButton savedPopup;

	NSTableView currentTableView;
	NSTableView savedTableView;
	NSTextView queryTextView;

	TableStorage currentTableStorage;
	TableStorage savedTableStorage;

	static SQLQueryLibWindowController _controller;
	/**
	 * Saved library: group name to NSMutableArray of query strings; the only state written to
	 * disk.
	 */
	NSMutableDictionary _library;
	/**
	 * Session groups: group name to NSMutableArray; nothing here writes them out, so they start
	 * empty with each new controller.
	 */
	NSMutableDictionary _currentQueries;

	private boolean _syntaxColoringEnabled = false;
	SQLStylizer _sqlStylizer;

	protected SQLQueryLibWindowController()
	{
		super(NAME);
		setWindowFrameAutosaveName(NAME);
		_currentQueries = new NSMutableDictionary();
	}

	protected void finalize() throws Throwable
	{
		super.finalize();
		// Drops the notification registration made in windowDidLoad.
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}

	public static SQLQueryLibWindowController getInstance()
	{
		// Created on the first call; later calls return the same controller.
		if (_controller == null)
			_controller = new SQLQueryLibWindowController();
		return _controller;
	}

	public void windowDidLoad()
	{
		buildToolbar("SQLQueryLibrary");

		// the popups are filled when the library is loaded
		currentPopup.removeAllItems();
		// Both popups must start empty because reloadPopUps only appends titles, and
		// loadSQLLibrary below fills them.
		savedPopup.removeAllItems();

		// build an arraylist of arraylists containing the stored values
		ArrayList values = new ArrayList();

		// One inner list per column; this single empty list gives the session table one column and
		// no rows.
		values.add(new ArrayList());

		TableViewUtils.setTableValues(currentTableView, currentTableStorage, columnName, values);

		// Both plain string drags and table row drags are accepted.
		Object[] temp = {"NSStringPboardType", TableStorage.TABLE_ROWS_TYPE}; 
		NSArray dragTypes = new NSArray(temp);

		savedTableView.registerForDraggedTypes(dragTypes);
		currentTableView.registerForDraggedTypes(dragTypes);

		// only the saved queries table accepts drops
		savedTableStorage.setAcceptsDrops(true);

		// register to be notified when the table is processing a manual drop
		NSNotificationCenter.defaultCenter().addObserver(this,
		        new NSSelector("processTableDrop", new Class[]{NSNotification.class}),
		        "TableProcessedDrop", null);

		// turn the side-borders on for the tables
		currentTableView.setDrawsGrid(true);
		savedTableView.setDrawsGrid(true);

		// load up the sql library
		loadSQLLibrary();

		// Read after the library loads and passed to the editor setup on the next line.
		_syntaxColoringEnabled = NSUserDefaults.standardUserDefaults().booleanForKey("SGSyntaxColoringEnabled");

		// the second element returned by the editor setup is the stylizer
		_sqlStylizer = (SQLStylizer) SQLEditorWindowController.setupEditorTextView(null, this.window(), this.queryTextView, _syntaxColoringEnabled, this).elementAt(1);
	}

	void addSubclassToolbarItems()
	{
		// Each selector takes one argument, so the action names end in "deleteQuery:" and
		// "saveQuery:", which validateToolbarItem matches.
		NSToolbarItem theItem = buildToolbarItem("Delete");
		theItem.setAction(new NSSelector("deleteQuery", new Class[]{SQLEditorWindowController.class}));
		_toolbarItems.setObjectForKey(theItem, "Delete");

		theItem = buildToolbarItem("Save");
		theItem.setAction(new NSSelector("saveQuery", new Class[]{SQLEditorWindowController.class}));
		_toolbarItems.setObjectForKey(theItem, "Save");
	}

	public NSArray toolbarDefaultItemIdentifiers(NSToolbar toolbar)
	{
		Object[] temp = {"Delete", "Save"};
		return new NSArray(temp);
	}

	// toolbar item validation
	public boolean validateToolbarItem(NSToolbarItem theItem)
	{
		// Items are told apart by the name of their action, not their identifier.
		String identifier = theItem.action().name();

		if (identifier.endsWith("saveQuery:"))
		{
			// we enable the "save" button if there is a selected row from the current queries column.
			return (currentTableView.numberOfSelectedRows() > 0);
		}
		else if (identifier.endsWith("deleteQuery:"))
		{
			// we enable the "delete" button if there is a selected row in the saved queries
			return (savedTableView.numberOfSelectedRows() > 0);
		}
		// Any other toolbar item stays disabled.
		return false;
	}

	public boolean validateMenuItem(NSMenuItem item)
	{
		String text = item.action().name();

		if (text.endsWith("toggleToolbar:"))
		{
			// Titles the item Hide or Show depending on whether the toolbar is visible.
			validateToggleItem(item, _toolbar.isVisible(), "Hide Toolbar", "Show Toolbar");
			return true;
		}
		else if (text.endsWith("handlePopUp:"))
			return true;
		else if (text.endsWith("customizeToolbar:"))
			return true;
		else
			return false;
	}

	public void keyDown(NSEvent event)
	{
		// Only the delete key is handled; every other key is ignored here.
		if (event.keyCode() == DELETE_KEY)
		{
			deleteQuery(null);
			return;
		}
	}

	/**
	 * Prefers the property-list file: when it exists, it replaces the library, fills the popups
	 * and returns early. Otherwise the older text file, if present, is moved into the "Unfiled
	 * queries" group, and its queries go straight into the saved table. Failures are logged, and
	 * the table is still filled with whatever was gathered.
	 */
	public void loadSQLLibrary()
	{
		_library = new NSMutableDictionary();
		NSData data;
		ArrayList newQueries = new ArrayList();
		ArrayList queries = null;
		try
		{
			// Created first because mkdir makes only one level, and the SQLGrinder folder below
			// lives inside it.
			File dataUserDir = new File(System.getProperty("user.home") + "/Library/Application Support");
			if (!dataUserDir.exists())
				dataUserDir.mkdir();

			File dir = new java.io.File(System.getProperty("user.home") + "/Library/Application Support/SQLGrinder");

			if (!dir.exists())
				dir.mkdir();

			File plistQueryLibrary = new File(dir + QUERY_LIB_FILENAME);
			if (plistQueryLibrary.exists())
			{
				data = new NSData(plistQueryLibrary);
				// The bytes are decoded with the platform charset, and the top level must be a
				// dictionary for the cast to succeed.
				NSDictionary temp = (NSDictionary) NSPropertyListSerialization.propertyListFromString(new String(data.bytes(0, data.length())));
				_library = new NSMutableDictionary(temp);
				reloadPopUps();
				return;
			}

			File oldQueryLibrary = new File(dir + OLD_QUERY_LIB_FILENAME);
			if (oldQueryLibrary.exists())
			{
				queries = loadOldQueryLibrary(oldQueryLibrary);
			}
		}
		catch (Exception ex)
		{
			StackTraceWindowController.getInstance().logException(ex);
		}

		// The outer list gives the saved table a single column whose rows are the queries read
		// from the older file.
		newQueries.add(queries);
		TableViewUtils.setTableValues(savedTableView, savedTableStorage, columnName, newQueries);

	}

	/**
	 * Splits the older file into queries at each "--###---" line and adds each one to the returned
	 * list and to the "Unfiled queries" group. It then fills the popups and writes the property
	 * list, so later launches take that path. Example: lines "SELECT *", "FROM t", "--###---" give
	 * one query "SELECT *\nFROM t". A query is stored only once its separator line is read.
	 */
	private ArrayList loadOldQueryLibrary(File oldQueryLibrary)
	{
		ArrayList queries = new ArrayList();

		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(oldQueryLibrary));
			StringBuffer singleQuery = new StringBuffer("");
			String line = reader.readLine();
			while (line != null)
			{
				// Every line was appended with a newline, so the final one is dropped before the
				// query is stored.
				if (line.equals("--###---"))
				{
					// delete last new line
					if (singleQuery.charAt(singleQuery.length() - 1) == '\n')
						singleQuery.deleteCharAt(singleQuery.length() - 1);
					queries.add(singleQuery.toString());
					// The group is created with the first query.
					if (_library.objectForKey(UNFILED_GROUP_NAME) == null)
					{
						_library.setObjectForKey(new NSMutableArray(), UNFILED_GROUP_NAME);
					}
					((NSMutableArray) _library.objectForKey(UNFILED_GROUP_NAME)).addObject(singleQuery.toString());
					singleQuery = new StringBuffer("");
					// The next line is read before continue, which skips the read at the bottom of
					// the loop.
					line = reader.readLine();
					continue;
				}
				singleQuery.append(line);
				singleQuery.append("\n");

				line = reader.readLine();
			}
		}
		catch (Exception ex)
		{
			StackTraceWindowController.getInstance().logException(ex);
		}
		finally
		{
			// Errors while closing are ignored.
			try { if (reader != null) reader.close(); } catch (Exception ex) {}
		}

		// This is where the popups are filled on this path, since loadSQLLibrary calls
		// reloadPopUps only when the property list exists.
		reloadPopUps();
		saveSQLQueryLibrary();

		return queries;

	}

	/**
	 * Creates an empty library group named after the selected session group if none exists, then
	 * shows it in the saved table and writes the library. Does nothing when the session popup has
	 * no selection.
	 */
	public void addGroupToLibrary(Object sender)
	{
		String key = currentPopup.titleOfSelectedItem();
		if (key == null)
			return;
		if (_library.objectForKey(key) == null)
		{
			_library.setObjectForKey(new NSMutableArray(), key);
			savedPopup.addItem(key);
		}
		savedPopup.selectItemWithTitle(key);
		loadTableDataForPopUp(savedPopup);
		saveSQLQueryLibrary();
	}

	private void reloadPopUps()
	{
		// Appends every group name, then rebuilds each table for the group its popup selects.
		currentPopup.addItemsWithTitles(_currentQueries.allKeys());
		loadTableDataForPopUp(currentPopup);

		savedPopup.addItemsWithTitles(_library.allKeys());
		loadTableDataForPopUp(savedPopup);
	}

	/**
	 * Fills the table of the given popup with the queries of its selected group: the saved popup
	 * reads _library, and any other popup reads _currentQueries. A missing group or no selection
	 * gives an empty table.
	 */
	private void loadTableDataForPopUp(NSPopUpButton sender)
	{
		ArrayList queries = new ArrayList();
		NSMutableArray values = null;
		NSTableView tableView = null;
		TableStorage tableStorage = null;

		String key = sender.titleOfSelectedItem();

		if (sender == savedPopup)
		{
			values = (NSMutableArray) _library.objectForKey(key);
			tableView = this.savedTableView;
			tableStorage = this.savedTableStorage;
		}
		else
		{
			values = (NSMutableArray) _currentQueries.objectForKey(key);
			tableView = this.currentTableView;
			tableStorage = this.currentTableStorage;
		}

		if (values != null)
		{
			// The NSMutableArray is copied into a Java ArrayList because TableViewUtils takes
			// nested ArrayLists.
			Object[] queryArray = new Object[values.count()];
			values.getObjects(queryArray);

			ArrayList temp = new ArrayList(values.count());

			java.util.Collections.addAll(temp, queryArray);

			queries.add(temp);
		}
		else
		{
			queries.add(new ArrayList());
		}

		TableViewUtils.setTableValues(tableView, tableStorage, columnName, queries);
	}

	/**
	 * Called on the "TableProcessedDrop" notification. It replaces the selected group's array with
	 * the saved table's rows in their current order, so drops and reordering reach the library,
	 * then writes the library. With no group selected, only the write happens.
	 */
	public void processTableDrop(Object anObject)
	{
		// disable while we process
		savedPopup.setEnabled(false);

		String key = savedPopup.titleOfSelectedItem();
		NSMutableArray currentArray = (NSMutableArray) _library.objectForKey(key);

		// The single column list of the saved table, with rows in display order.
		ArrayList allTableValues = (ArrayList) savedTableStorage.getStorageData().get(0);

		// no saved group is selected: there is no group to keep the values in
		if (currentArray != null)
		{
			// remove the old values
			currentArray.removeAllObjects();

			// place all the new values in
			currentArray.addObjectsFromArray(new NSArray(allTableValues.toArray()));
		}

		// enable it
		savedPopup.setEnabled(true);

		saveSQLQueryLibrary();
	}

	public void saveSQLQueryLibrary()
	{
		// Serializes the whole library as property-list text, which loadSQLLibrary reads back.
		String ps = NSPropertyListSerialization.stringFromPropertyList(_library);
		try
		{
			String filename = System.getProperty("user.home") + "/Library/Application Support/SQLGrinder" + QUERY_LIB_FILENAME;
			// FileWriter replaces the previous contents; the folder is created in loadSQLLibrary.
			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(filename)));
			pw.println(ps);
			pw.close();
		}
		catch (Exception ex)
		{
			StackTraceWindowController.getInstance().logException(ex);
		}
	}

	/**
	 * Writes the rows shown in the saved table in the older text format: each query followed by a
	 * "--###---" line, the layout loadOldQueryLibrary reads.
	 */
	public void saveSQLLibrary(Object sender)
	{
		ArrayList allTableValues = (ArrayList) savedTableStorage.getStorageData().get(0);
		try
		{
			String filename = System.getProperty("user.home") + "/Library/Application Support/SQLGrinder" + OLD_QUERY_LIB_FILENAME;
			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(filename)));

			Object[] tableValues = allTableValues.toArray();
			for (int i = 0; i < tableValues.length; i++)
			{
				pw.println((String) tableValues[i]);
				pw.println("--###---");
			}

			pw.close();
		}
		catch (Exception ex)
		{
			StackTraceWindowController.getInstance().logException(ex);
		}
	}

	/**
	 * Appends a query to the session table only; _currentQueries is left unchanged, so the row
	 * belongs to no group.
	 */
	public synchronized void addQueryToLibrary(String toAdd)
	{
		ArrayList temp = new ArrayList();
		// A one-value row for the table's single column.
		temp.add(toAdd);
		currentTableStorage.add(temp);

		currentTableView.reloadData();
		currentTableView.sizeLastColumnToFit();
		currentTableView.setNeedsDisplay(true);

		// scroll so the added row is visible
		currentTableView.scrollRowToVisible(currentTableView.numberOfRows() - 1);
	}

	/**
	 * Records a query under a session group, creating the group and its popup item on first use.
	 * The row is added to the visible table only when that group is the one shown; otherwise it
	 * appears when the group is picked, since handlePopUp rebuilds the table from _currentQueries.
	 * Example: with "A" shown, a query for "B" goes only into the dictionary.
	 */
	public synchronized void addQueryToCurrentList(String query, String currentGroupName)
	{
		try
		{
			NSMutableArray queries = (NSMutableArray) _currentQueries.objectForKey(currentGroupName);
			if (queries == null)
			{
				queries = new NSMutableArray();
				_currentQueries.setObjectForKey(queries, currentGroupName);
				this.currentPopup.addItem(currentGroupName);

				// The first group added becomes the selected one.
				if (this.currentPopup.selectedItem() == null)
				{
					this.currentPopup.selectItemWithTitle(currentGroupName);
				}
			}

			queries.addObject(query);

			// only add the query directly to the interface if we are dealing with the current group
			if (this.currentPopup.titleOfSelectedItem().equals(currentGroupName))
			{
				ArrayList temp = new ArrayList();
				temp.add(query);
				this.currentTableStorage.add(temp);
				TableViewUtils.reloadTable(this.currentTableView);

				// scroll so the added row is visible
				currentTableView.scrollRowToVisible(currentTableView.numberOfRows() - 1);
			}
		}
		catch (Exception ex)
		{
			// Failures are printed to the console, not logged to the stack trace window.
			ex.printStackTrace();
		}
	}

	/**
	 * Removes the saved table's selected rows from both the table storage and the selected group's
	 * array, which line up by index because the table was filled from that array. Clears the
	 * editor text first. The library is written only if the last removal in the loop reports
	 * success.
	 */
	public void deleteQuery(Object sender)
	{
		String key = savedPopup.titleOfSelectedItem();
		NSMutableArray values = (NSMutableArray) _library.objectForKey(key);

		boolean removed = false;
		queryTextView.setString("");

		NSEnumerator enumerator = savedTableView.selectedRowEnumerator();

		// must build array of indices to remove 'cause when we remove one,
		// the indices change
		Vector selectedRows = new Vector();
		while (enumerator.hasMoreElements())
		{
			selectedRows.add(enumerator.nextElement());
		}

		// Example: selected rows 1 and 3 are removed as 3 and then 1, so index 1 still points at
		// the same query.
		for (int x = selectedRows.size() - 1; x >= 0; x--)
		{
			int row = ((Integer) selectedRows.get(x)).intValue();
			removed = savedTableStorage.remove(row);
			// Removing the same index keeps the group array in step with the table.
			values.removeObjectAtIndex(row);
		}

		if (removed)
		{
			TableViewUtils.reloadTable(savedTableView);
			savedTableView.deselectAll(this);
			saveSQLQueryLibrary();
		}
	}

	/**
	 * Copies each selected session row into the library group named after the selected session
	 * group, creating that group and its popup item when missing. The saved table is first rebuilt
	 * from the library, so the appended rows match the group's array. Example: rows 0 and 2
	 * selected under "Reports" become the last two entries of the saved "Reports" group.
	 */
	public void saveQuery(Object sender)
	{
		String key = currentPopup.titleOfSelectedItem();
		NSMutableArray values = (NSMutableArray) _library.objectForKey(key);
		if (values == null)
		{
			values = new NSMutableArray();
			_library.setObjectForKey(values, key);
			savedPopup.addItem(key);
		}
		savedPopup.selectItemWithTitle(key);
		this.loadTableDataForPopUp(savedPopup);

		NSEnumerator enumerator = currentTableView.selectedRowEnumerator();

		while (enumerator.hasMoreElements())
		{
			int row = ((Integer) enumerator.nextElement()).intValue();
			// The value is read through the data source, using the column found by its "Query"
			// identifier.
			Object toAdd = currentTableStorage.tableViewObjectValueForLocation(currentTableView,
			        currentTableView.tableColumnWithIdentifier(KEY),
			        row);

			ArrayList rowValues = new ArrayList();
			rowValues.add(toAdd);
			savedTableStorage.add(rowValues);
			values.addObject(toAdd);
		}
		TableViewUtils.reloadTable(savedTableView);
		saveSQLQueryLibrary();
	}

	/**
	 * Action for both popups; the sender decides which table is rebuilt.
	 */
	public void handlePopUp(NSPopUpButton sender)
	{
		loadTableDataForPopUp(sender);
	} // END handlePopUp

	/**
	 * Clearing the other table's selection means only one of Save and Delete is enabled, since
	 * Save checks the session table and Delete checks the saved one. A single selected row is
	 * shown in the editor view; zero or several rows clear it.
	 */
	public void tableClicked(NSTableView tableView)
	{
		// only one of the two tables keeps a selection
		if (tableView == currentTableView)
			savedTableView.deselectAll(this);
		else
			currentTableView.deselectAll(this);

		if (tableView.numberOfSelectedRows() == 1)
		{
			int selectedRow = tableView.selectedRow();

			// Column 0 is the only column, and the data source is cast, so both tables must use a
			// TableStorage.
			String value = (String) ((TableStorage) tableView.dataSource()).tableViewObjectValueForLocation(
			        tableView, (NSTableColumn) tableView.tableColumns().objectAtIndex(0), selectedRow);

			// stylize the text
			if (_syntaxColoringEnabled)
			{
				queryTextView.setString("");
				_sqlStylizer.stylizeText();
			}

			queryTextView.setString(value);

			// stylize the text
			if (_syntaxColoringEnabled)
			{
				_sqlStylizer.stylizeText();
			}
		}
		else
		{
			queryTextView.setString("");
			if (_syntaxColoringEnabled)
			{
				_sqlStylizer.stylizeText();
			}
		}
	}

}
