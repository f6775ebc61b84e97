/*
 * Feeds an NSBrowser from a DatabaseSchema: each column's browser path selects a schema node,
 * whose item count sizes the column and whose sorted values supply each cell's title, icon and
 * leaf state. setSchemaFromCache swaps the schema and reloads the first column.
 */
import com.ralvirio.sqlgrinder.schema.DatabaseBranch;
import com.ralvirio.sqlgrinder.schema.DatabaseSchema;
import com.ralvirio.sqlgrinder.schema.MetaData;
import com.ralvirio.sqlgrinder.schema.NamedObject;
import com.ralvirio.sqlgrinder.schema.ProcedureMetaData;
import com.ralvirio.sqlgrinder.schema.TableMetaData;
import com.apple.cocoa.application.NSBrowser;
import com.apple.cocoa.application.NSBrowserCell;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSImage;

import java.util.TreeMap;

public class SchemaBrowserDelegate
{
	NSBrowser browser;
	private IconCache icons = IconCache.getInstance();
	DatabaseSchema databaseSchema = null;
	Object[] colVals = null;

	public int browserNumberOfRowsInColumn(NSBrowser sender, int column)
	{	
		// Until a schema is set, every column reports zero rows, so no cells are requested for
		// display.
		if (databaseSchema == null)
			return 0;
		else	
		{
			String columnPath = sender.pathToColumn(column);
			return databaseSchema.getNodeItemCount(columnPath);
		}
	}

	public void browserWillDisplayCell(NSBrowser sender, Object cell, int row, int column)
	{

		TreeMap hm = databaseSchema.getNodeFromSchema(sender.pathToColumn(column));
		// TreeMap values come back in key order, and the row index picks the entry; the array is
		// rebuilt for every cell drawn.
		colVals = hm.values().toArray();
		((NSCell)cell).setImage(getImageForNode(colVals[row]));
		((NSCell)cell).setTitleWithMnemonic(((NamedObject)colVals[row]).getName());
		
		// Tables and procedures are shown as leaves; every other node stays expandable.
		if (colVals[row] instanceof TableMetaData || colVals[row] instanceof ProcedureMetaData)
			((NSBrowserCell)cell).setLeaf(true);
	}

	/**
	 * The icon key is the node's full class name, with "-Filtered" appended when getDisplay is
	 * false; any other node type gets a null image.
	 */
	NSImage getImageForNode(Object nodeObject)
	{
		NSImage image = null;
		if (nodeObject instanceof MetaData)
		{
			if (((MetaData)nodeObject).getDisplay())
			{
				image = icons.getIcon(nodeObject.getClass().getName());	
			}
			else
			{
				image = icons.getIcon(nodeObject.getClass().getName() + "-Filtered");	
			}
		}
		else if (nodeObject instanceof DatabaseBranch)
		{
			if (((DatabaseBranch)nodeObject).getDisplay())
			{
				image = icons.getIcon(nodeObject.getClass().getName());	
			}
			else
			{
				image = icons.getIcon(nodeObject.getClass().getName() + "-Filtered");	
			}
		}
		return image;
	}

	public void setSchemaFromCache(DatabaseSchema cache)
	{
		databaseSchema = cache;
		// Reloading column 0 makes the browser ask again for counts and cells from the new schema.
		browser.reloadColumn(0);
	}

	public DatabaseSchema getDatabaseSchema()
	{
		return databaseSchema;
	}

}
