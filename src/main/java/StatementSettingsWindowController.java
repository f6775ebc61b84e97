/*
 * Keeps a single statement-settings panel in step with the ConnectionSettings of whichever
 * AbstractWindowController owns the main window. windowDidLoad registers observers for main-window
 * changes, newly obtained connections and settings changes. Each of those handlers replaces
 * _connectionSettings and calls updateUserInterface to repaint every control from it. Edits travel
 * the other way: the text-field delegate, the checkbox action, save and window close all write
 * control values back into the current _connectionSettings object. The compatibility checkbox
 * overrides the three limit checkboxes and disables them with their fields.
 */
import com.ralvirio.sqlgrinder.ConnectionSettings;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSNumberFormatter;
import com.apple.cocoa.foundation.NSSelector;

public class StatementSettingsWindowController extends NSWindowController {
	public final static String NAME = "StatementSettings";

	NSButton compatibilitySettingsCheckbox;
	NSButton fetchSizeEnabledCheckbox;
	NSButton maxRowsEnabledCheckbox;
	NSButton timeoutEnabledCheckbox;
	NSTextField fetchSizeTextField;
	NSTextField maxRowsTextField;
	NSTextField timeoutTextField;
	NSButton resetButton;
	NSButton saveButton;
	
	static StatementSettingsWindowController _controller = null;
	NSWindowController _mainWindowController;
	ConnectionSettings _connectionSettings;
	
	/**
	 * Protected so that getInstance is the only way to get a panel. super(NAME) loads the
	 * interface named "StatementSettings", and the autosave name lets the window frame be restored
	 * under that same name.
	 */
	protected StatementSettingsWindowController() {
		super(NAME);
		setWindowFrameAutosaveName(NAME);
	}
	protected void finalize() throws Throwable	{
		super.finalize();
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}
	/**
	* Singleton accessor
	*/
	public static StatementSettingsWindowController getInstance() {
		// Created on the first call; every later call returns that same controller.
		if(_controller == null) {
			_controller = new StatementSettingsWindowController();
		}
		return _controller;
	}
	/**
	 * Runs once the interface has loaded, so the outlet fields are connected by now. A null object
	 * on each observer means notifications from any sender are received.
	 */
	public void windowDidLoad() {
		Class[] argumentTypes = {NSNotification.class};
		NSNotificationCenter.defaultCenter().addObserver(this,
			new NSSelector("mainWindowChanged", argumentTypes),"NSWindowDidBecomeMainNotification",null);
		NSNotificationCenter.defaultCenter().addObserver(this,
			new NSSelector("mainWindowResigned", argumentTypes),"NSWindowDidResignMainNotification",null);
		NSNotificationCenter.defaultCenter().addObserver(this,
			new NSSelector("setStatementSettings", argumentTypes),"ControllerDidGetConnection",null);
		NSNotificationCenter.defaultCenter().addObserver(this,
			new NSSelector("preferencesDidChange", argumentTypes),"ConnectionSettingsDidChange",null);
		// One integer-only formatter with pattern "0" is shared by all three fields, so they
		// reject fractional input.
		NSNumberFormatter formatter = new NSNumberFormatter();
		formatter.setAllowsFloats(false);
		formatter.setFormat("0");
		fetchSizeTextField.setFormatter(formatter);
		maxRowsTextField.setFormatter(formatter);
		timeoutTextField.setFormatter(formatter);
	}
	public void setStatementSettings(NSNotification notification) {
		// Notifications whose object is not an AbstractWindowController are ignored, leaving the
		// current settings as they are.
		if (notification.object() instanceof AbstractWindowController) {
			_connectionSettings = ((AbstractWindowController) notification.object()).getConnectionSettings();
			updateUserInterface();
		}
	}
	/**
	* If the connection settings change we need to align the settings to the sending controller
	*/
	public void preferencesDidChange(NSNotification notification) {
		// The notification object is cast without a check, so it must be an
		// AbstractWindowController or a ClassCastException follows.
		loadSettings((AbstractWindowController) notification.object());
	}
	public void loadSettings(AbstractWindowController sendingController) {
		_connectionSettings = sendingController.getConnectionSettings();
		updateUserInterface();
	}
	public void setMainWindow(NSWindow window) {
		// A null window clears the main controller. Settings are only pulled while the panel is
		// visible, so a hidden panel keeps whatever it showed last.
		_mainWindowController = window != null ? (NSWindowController) window.windowController() : null;
		if (_mainWindowController instanceof AbstractWindowController && window().isVisible()) {
			_connectionSettings = ((AbstractWindowController)_mainWindowController).getConnectionSettings();
			updateUserInterface();
		}
	}
	public void mainWindowChanged(NSNotification notification) {
		// The notification object is the window that just became main.
		setMainWindow((NSWindow)notification.object());
		if (_mainWindowController instanceof AbstractWindowController && window().isVisible()) {
			_connectionSettings = ((AbstractWindowController)_mainWindowController).getConnectionSettings();
			updateUserInterface();
		}
	}
	public void mainWindowResigned(NSNotification notification) {
		// Settings are cleared and the controls blanked and disabled before the main controller is
		// dropped. As a result, no action can act on the old settings while no window is main.
		_connectionSettings = null;
		updateUserInterface();
		setMainWindow(null);
	}
	/**
	* delegate method for the text fields
	*/
	public void controlTextDidEndEditing(NSNotification note) {
		Object sender = note.object();
		if(sender == maxRowsTextField) {
			_connectionSettings.setMaxRows(maxRowsTextField.intValue());
		} else if(sender == fetchSizeTextField) {
			_connectionSettings.setFetchSize(fetchSizeTextField.intValue());
		} else if(sender == timeoutTextField) {
			_connectionSettings.setTimeout(timeoutTextField.intValue());
		}
	}
	/**
	* action for the checkboxes
	*/
	public void enabledCheckBoxClicked(Object sender) {
		// Clicks are ignored unless an AbstractWindowController is main. Each enable checkbox
		// writes its flag and enables its field to match. For example, with simple JDBC off,
		// checking max rows enables maxRowsTextField. With simple JDBC on, all three checkboxes
		// and fields are disabled whatever their state.
		if(_mainWindowController instanceof AbstractWindowController == false) return;
		if(sender == maxRowsEnabledCheckbox) {
			_connectionSettings.setMaxRowsEnabled(maxRowsEnabledCheckbox.state() == NSCell.OnState);
			maxRowsTextField.setEnabled(_connectionSettings.isMaxRowsEnabled());
		} else if(sender == fetchSizeEnabledCheckbox) {
			_connectionSettings.setFetchSizeEnabled(fetchSizeEnabledCheckbox.state() == NSCell.OnState);
			fetchSizeTextField.setEnabled(_connectionSettings.isFetchSizeEnabled());
		} else if(sender == timeoutEnabledCheckbox) {
			_connectionSettings.setTimeoutEnabled(timeoutEnabledCheckbox.state() == NSCell.OnState);
			timeoutTextField.setEnabled(_connectionSettings.isTimeoutEnabled());
		} else if(sender == compatibilitySettingsCheckbox) {
			boolean simpleJDBC = compatibilitySettingsCheckbox.state() == NSCell.OnState;
			_connectionSettings.setSimpleJDBC(simpleJDBC);
			maxRowsTextField.setEnabled(!simpleJDBC && maxRowsEnabledCheckbox.state() == NSCell.OnState);
			maxRowsEnabledCheckbox.setEnabled(!simpleJDBC);
			fetchSizeTextField.setEnabled(!simpleJDBC && fetchSizeEnabledCheckbox.state() == NSCell.OnState);
			fetchSizeEnabledCheckbox.setEnabled(!simpleJDBC);
			timeoutTextField.setEnabled(!simpleJDBC && timeoutEnabledCheckbox.state() == NSCell.OnState);
			timeoutEnabledCheckbox.setEnabled(!simpleJDBC);
		}
	}
	public void saveAsDefaultAction(Object sender) {
		// Does nothing unless an AbstractWindowController is main and the panel is visible.
		if(_mainWindowController instanceof AbstractWindowController == false || window().isVisible() == false) return;
		// validateEditing commits text still being typed, so the values read below include edits
		// that have not ended yet.
		fetchSizeTextField.validateEditing();
		maxRowsTextField.validateEditing();
		timeoutTextField.validateEditing();
		_connectionSettings.setMaxRows(maxRowsTextField.intValue());
		_connectionSettings.setFetchSize(fetchSizeTextField.intValue());
		_connectionSettings.setTimeout(timeoutTextField.intValue());
		// Settings are saved under the name of the main controller's configuration.
		String configurationName = ((AbstractWindowController)_mainWindowController).getConfiguration().getName();
		_connectionSettings.save(configurationName);
	}
	public void resetAction(Object sender) {
		// Restores the settings object and then redraws so the controls show the restored values.
		_connectionSettings.reset();
		updateUserInterface();
	}
	public void updateUserInterface() {
		// Without settings, every control is blanked and disabled, including reset and save, so
		// their actions cannot run.
		if(_connectionSettings == null) {
			maxRowsTextField.setStringValue("");
			fetchSizeTextField.setStringValue("");
			timeoutTextField.setStringValue("");
			maxRowsEnabledCheckbox.setState(NSCell.OffState);
			fetchSizeEnabledCheckbox.setState(NSCell.OffState);
			timeoutEnabledCheckbox.setState(NSCell.OffState);
			compatibilitySettingsCheckbox.setState(NSCell.OffState);
			maxRowsTextField.setEnabled(false);
			fetchSizeTextField.setEnabled(false);
			timeoutTextField.setEnabled(false);
			maxRowsEnabledCheckbox.setEnabled(false);
			fetchSizeEnabledCheckbox.setEnabled(false);
			timeoutEnabledCheckbox.setEnabled(false);
			compatibilitySettingsCheckbox.setEnabled(false);
			resetButton.setEnabled(false);
			saveButton.setEnabled(false);
		} else {
			maxRowsTextField.setStringValue(String.valueOf(_connectionSettings.getMaxRows()));
			fetchSizeTextField.setStringValue(String.valueOf(_connectionSettings.getFetchSize()));
			timeoutTextField.setStringValue(String.valueOf(_connectionSettings.getTimeout()));
			maxRowsEnabledCheckbox.setState(_connectionSettings.isMaxRowsEnabled() ? NSCell.OnState : NSCell.OffState);
			fetchSizeEnabledCheckbox.setState(_connectionSettings.isFetchSizeEnabled() ? NSCell.OnState : NSCell.OffState);
			timeoutEnabledCheckbox.setState(_connectionSettings.isTimeoutEnabled() ? NSCell.OnState : NSCell.OffState);
			compatibilitySettingsCheckbox.setState(_connectionSettings.getSimpleJDBC() ? NSCell.OnState : NSCell.OffState);
			// A field is enabled only when simple JDBC is off and its own flag is set. A checkbox
			// is enabled whenever simple JDBC is off.
			boolean simpleJDBC = compatibilitySettingsCheckbox.state() == NSCell.OnState;
			maxRowsTextField.setEnabled(simpleJDBC == false && _connectionSettings.isMaxRowsEnabled());
			maxRowsEnabledCheckbox.setEnabled(simpleJDBC == false);
			fetchSizeTextField.setEnabled(simpleJDBC == false && _connectionSettings.isFetchSizeEnabled());
			fetchSizeEnabledCheckbox.setEnabled(simpleJDBC == false);
			timeoutTextField.setEnabled(simpleJDBC == false && _connectionSettings.isTimeoutEnabled());
			timeoutEnabledCheckbox.setEnabled(simpleJDBC == false);
			compatibilitySettingsCheckbox.setEnabled(true);
			resetButton.setEnabled(true);
			saveButton.setEnabled(true);
		}
	}
	public boolean windowShouldClose(Object sender) {
		// Flushes pending edits into the settings before closing. Returning true means the close
		// is never refused.
		fetchSizeTextField.validateEditing();
		maxRowsTextField.validateEditing();
		timeoutTextField.validateEditing();
		if(_connectionSettings != null) {
			_connectionSettings.setMaxRows(maxRowsTextField.intValue());
			_connectionSettings.setFetchSize(fetchSizeTextField.intValue());
			_connectionSettings.setTimeout(timeoutTextField.intValue());
		}
		return true;
	}
}
