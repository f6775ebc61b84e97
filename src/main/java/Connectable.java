import com.ralvirio.sqlgrinder.Configuration;

/**
	Interface for window controllers that can hold a database connection.
*/

public interface Connectable {
	void setConfiguration(Configuration aConfig);
	/**
	 * The metadata browser reads storage from the main window controller when it implements this
	 * interface.
	 */
	DatabaseMetaDataStorage getDatabaseMetaData();
	boolean canMakeNewConnection();
	boolean connectedToDatabase();
	boolean canExecuteSQL();
	boolean transactionOpen();
	void openTransaction();
	void closeTransaction();
}
