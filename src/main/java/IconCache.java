/*
 * Holds the images handed out by key in one shared instance, built on the first getInstance call.
 * The constructor reads each PNG from the application's main bundle and stores it in a Hashtable
 * under one of the public String constants, so each image file is read once per run. Callers then
 * fetch images with getIcon, passing a constant. Keys and resource names are separate strings, so
 * a key's text need not match its file name.
 */
import com.apple.cocoa.application.NSImage;
import com.apple.cocoa.foundation.NSBundle;

import java.util.Hashtable;

public class IconCache
{
  /**
   * Schema tree keys come in pairs: a plain key and the same string with "-Filtered" appended,
   * each mapped to its own 16x16 image, so a node's filtered look is a different lookup rather
   * than a change to one image.
   */
  public static final String TABLE_TYPE_BRANCH = "com.ralvirio.sqlgrinder.schema.TableTypeBranch";
  public static final String TABLE_TYPE_BRANCH_FILTERED = "com.ralvirio.sqlgrinder.schema.TableTypeBranch-Filtered";
  public static final String TABLE_META_DATA = "com.ralvirio.sqlgrinder.schema.TableMetaData";
  public static final String TABLE_META_DATA_FILTERED = "com.ralvirio.sqlgrinder.schema.TableMetaData-Filtered";
  public static final String CATALOG_BRANCH = "com.ralvirio.sqlgrinder.schema.CatalogBranch";
  public static final String CATALOG_BRANCH_FILTERED = "com.ralvirio.sqlgrinder.schema.CatalogBranch-Filtered";
  public static final String SCHEMA_BRANCH = "com.ralvirio.sqlgrinder.schema.SchemaBranch";
  public static final String SCHEMA_BRANCH_FILTERED = "com.ralvirio.sqlgrinder.schema.SchemaBranch-Filtered";
  public static final String PROCEDURE_BRANCH = "com.ralvirio.sqlgrinder.schema.ProcedureBranch";
  public static final String PROCEDURE_BRANCH_FILTERED = "com.ralvirio.sqlgrinder.schema.ProcedureBranch-Filtered";
  public static final String PROCEDURE_META_BRANCH = "com.ralvirio.sqlgrinder.schema.ProcedureMetaData";
  public static final String PROCEDURE_META_BRANCH_FILTERED = "com.ralvirio.sqlgrinder.schema.ProcedureMetaData-Filtered";
  
  /**
   * These keys are readable labels rather than resource names; EXECUTE is stored against the
   * resource "Execute", but DUPLICATE_DATASET ("Snapshot") is stored against "DuplicateDataset".
   */
  public static final String CONNECT = "Connect - Connected";
  public static final String CONNECT_NOT_CONNECTED = "Connect - Not Connected";
  public static final String EXECUTE = "Execute";
  public static final String CONNECTION_INFO = "Info";
  public static final String DUPLICATE_DATASET = "Snapshot";
  public static final String REFRESH_SCHEMA = "Reload Schema";
  public static final String REFRESH_TABLE = "Reload Table";
  public static final String EXPORT_TABLE = "Export";
  public static final String COMMIT = "Commit";
  public static final String ROLLBACK = "Rollback";
  public static final String STOP = "Stop";
  public static final String DELETE_QUERY = "Delete";
  public static final String SAVE_QUERY = "Save";
  public static final String TOGGLE_TABLE_EDIT = "Edit Table Rows";
  public static final String DELETE_MESSAGE = "Delete Message";
  public static final String EXPORT_SCHEMA = "Export Schema";
  public static final String IMPORT_SCHEMA = "Import Schema";
  public static final String SCHEMA_BROWSER = "Schema Browser";
  public static final String SQL_EDITOR = "SQL Editor";
  public static final String MESSAGE_LOG = "Message Log";
  public static final String QUERY_LIBRARY = "SQL Query Library";
  public static final String ADD_TO_FILTER = "Add to Filter";
  public static final String REMOVE_FROM_FILTER = "Remove From Filter";
  /**
   * From here through TABLE_EDITABLE, the key text and the resource name loaded for it are the
   * same string.
   */
  public static final String STATUS_GNN = "Status-GNN";
  public static final String STATUS_GNR = "Status-GNR";
  public static final String STATUS_GBN = "Status-GBN";
  public static final String STATUS_GBR = "Status-GBR";
  public static final String STATUS_NBN = "Status-NBN";
  public static final String STATUS_NBR = "Status-NBR";
  public static final String STATUS_NNR = "Status-NNR";
  public static final String STATUS_NNN = "Status-NNN";
  public static final String STATUS_XNN = "Status-XNN";
  public static final String STATUS_XNR = "Status-XNR";
  public static final String SORT_ASC = "SortArrowAsc";
  public static final String SORT_DESC = "SortArrowDesc";
  public static final String TABLE_NOT_EDITABLE = "TableNotEditable";
  public static final String TABLE_EDITABLE = "TableEditable";
  public static final String FILTER_ENABLED = "FilterStatusEnabled";
  public static final String FILTER_DISABLED = "FilterStatusDisabled";
  /**
   * DISPLAY_QUERY is loaded from the "QueryInfo" resource, not from one that shares its name.
   */
  public static final String DISPLAY_QUERY = "Display Query";
  
  
  /**
   * Maps a key String to an NSImage; filled only in the constructor and only read afterwards, by
   * getIcon.
   */
  private Hashtable _icons;
  /**
   * Shared instance, null until the first getInstance call creates it.
   */
  private static IconCache _instance = null;
  
  /**
   * Loads each image eagerly, one after another, so the file reads happen during the first
   * getInstance call rather than on the first lookup.
   */
  protected IconCache()
  {
    super();
    _icons = new Hashtable();
    // Worked example: getIcon(TABLE_META_DATA) later returns the image read here from
    // "Table-16x16.png" in the bundle's resources.
    _icons.put(TABLE_TYPE_BRANCH, getImageForString("TableGroup-16x16"));
    _icons.put(TABLE_TYPE_BRANCH_FILTERED, getImageForString("TableGroup-Filter-16x16"));
    _icons.put(TABLE_META_DATA, getImageForString("Table-16x16"));
    _icons.put(TABLE_META_DATA_FILTERED, getImageForString("Table-Filter-16x16"));
    _icons.put(CATALOG_BRANCH, getImageForString("Catalog-16x16"));
    _icons.put(CATALOG_BRANCH_FILTERED, getImageForString("Catalog-Filter-16x16"));
    _icons.put(SCHEMA_BRANCH, getImageForString("Schema-16x16"));
    _icons.put(SCHEMA_BRANCH_FILTERED, getImageForString("Schema-Filter-16x16"));
    _icons.put(PROCEDURE_BRANCH, getImageForString("ProcedureGroup-16x16"));
    _icons.put(PROCEDURE_BRANCH_FILTERED, getImageForString("ProcedureGroup-Filter-16x16"));
    _icons.put(PROCEDURE_META_BRANCH, getImageForString("Procedure-16x16"));
    _icons.put(PROCEDURE_META_BRANCH_FILTERED, getImageForString("Procedure-Filter-16x16"));
    
    // Both connection states get an entry, so a caller can switch between CONNECT and
    // CONNECT_NOT_CONNECTED by key alone.
    _icons.put(CONNECT, getImageForString("Connect"));
    _icons.put(CONNECT_NOT_CONNECTED, getImageForString("Connect-3D-disconnected"));
    _icons.put(EXECUTE, getImageForString("Execute"));
    _icons.put(CONNECTION_INFO, getImageForString("DatabaseInfo"));
    _icons.put(DUPLICATE_DATASET, getImageForString("DuplicateDataset"));
    _icons.put(REFRESH_SCHEMA, getImageForString("RefreshSchema"));
    _icons.put(REFRESH_TABLE, getImageForString("RefreshTable"));
    _icons.put(EXPORT_TABLE, getImageForString("Export"));
    _icons.put(COMMIT, getImageForString("Commit"));
    _icons.put(ROLLBACK, getImageForString("Rollback"));
    _icons.put(STOP, getImageForString("Stop"));
    _icons.put(DELETE_QUERY, getImageForString("DeleteQuery"));
    _icons.put(SAVE_QUERY, getImageForString("SaveQuery"));
    _icons.put(TOGGLE_TABLE_EDIT, getImageForString("ToggleEditTable"));
    _icons.put(DELETE_MESSAGE, getImageForString("DeleteMessage"));
    _icons.put(EXPORT_SCHEMA, getImageForString("ExportSchema"));
    _icons.put(IMPORT_SCHEMA, getImageForString("ImportSchema"));
    _icons.put(SCHEMA_BROWSER, getImageForString("SchemaBrowser"));
    _icons.put(SQL_EDITOR, getImageForString("SQLEditor"));
    _icons.put(MESSAGE_LOG, getImageForString("MessageLog"));
    _icons.put(QUERY_LIBRARY, getImageForString("QueryLibrary"));
    // The filter action keys load "ShowNode" and "HideNode" rather than files named after the
    // keys.
    _icons.put(ADD_TO_FILTER, getImageForString("ShowNode"));
    _icons.put(REMOVE_FROM_FILTER, getImageForString("HideNode"));
    _icons.put(STATUS_GNN, getImageForString("Status-GNN"));
    _icons.put(STATUS_GNR, getImageForString("Status-GNR"));
    _icons.put(STATUS_GBN, getImageForString("Status-GBN"));
    _icons.put(STATUS_GBR, getImageForString("Status-GBR"));
    _icons.put(STATUS_NBN, getImageForString("Status-NBN"));
    _icons.put(STATUS_NBR, getImageForString("Status-NBR"));
    _icons.put(STATUS_NNR, getImageForString("Status-NNR"));
    _icons.put(STATUS_NNN, getImageForString("Status-NNN"));
    _icons.put(STATUS_XNN, getImageForString("Status-XNN"));
    _icons.put(STATUS_XNR, getImageForString("Status-XNR"));
    _icons.put(SORT_DESC, getImageForString("SortArrowDesc"));
    _icons.put(SORT_ASC, getImageForString("SortArrowAsc"));
    _icons.put(TABLE_NOT_EDITABLE, getImageForString("TableNotEditable"));
    _icons.put(TABLE_EDITABLE, getImageForString("TableEditable"));
    _icons.put(DISPLAY_QUERY, getImageForString("QueryInfo"));
  }
  
  /**
   * Creates the cache on the first call and returns that same object on every later call, since
   * _instance is never reset.
   */
  public static IconCache getInstance()
  {
    if (_instance == null)
    {
      _instance = new IconCache();
    }
    return _instance;
  }
  
  /**
   * Returns the stored image for a key, or null when the key has no entry, as Hashtable.get does;
   * a null key makes Hashtable throw NullPointerException.
   */
  public NSImage getIcon(String name)
  {
    return (NSImage)_icons.get(name);
  }
  
  /**
   * Resolves a resource name to a full path in the main bundle with the fixed "png" extension; for
   * example, "Stop" becomes the path of Stop.png.
   */
  private NSImage getImageForString(String name)
  {
    String path = NSBundle.mainBundle().pathForResource(name, "png");
    // The true argument makes the image refer to the file by path instead of reading its data at
    // once.
    return new NSImage(path, true);
  }
}
