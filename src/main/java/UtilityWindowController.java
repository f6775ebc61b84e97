import com.apple.cocoa.application.NSMenuItem;
import com.apple.cocoa.application.NSToolbar;
import com.apple.cocoa.application.NSToolbarItem;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSMutableDictionary;

/**
 * Base for the utility windows; it keeps a template for every toolbar item and acts as the toolbar
 * delegate.
 */
public abstract class UtilityWindowController extends NSWindowController {
	
	final static short DELETE_KEY = 51;
	
	//keeps references for all available toolbar items for this controller
	//populated by buildToolbar and the subclasses' addSubclassToolbarItems
	NSMutableDictionary _toolbarItems;
	//the toolbar of this window
	NSToolbar _toolbar;
	
	IconCache _icons;
	
	protected UtilityWindowController(String nibName) {
		super(nibName);
		_icons = IconCache.getInstance();
		_toolbarItems = new NSMutableDictionary();
	}
	
	/**
	 * Only toggleToolbar: and customizeToolbar: are enabled; the toggle item is retitled from the
	 * current visibility.
	 */
	public boolean validateMenuItem(NSMenuItem menuItem) {
		String methodName = menuItem.action().name();
		
		if (methodName.endsWith("toggleToolbar:")) {
			validateToggleItem(menuItem, _toolbar.isVisible(), "Hide Toolbar", "Show Toolbar");
		} else if (methodName.endsWith("customizeToolbar:")) {
			return true;
		} else {
			return false;
		}
		
		return true;
	}
	
	
	//this is the common toolbar to be used by the utility windows
	//it calls addSubclassToolbarItems so the subclasses can add their
	//specific toolbar items.	
	void buildToolbar(String identifier) {
		// The standard items are registered too, so allKeys offers them as allowed identifiers.
		_toolbarItems.setObjectForKey(new NSToolbarItem(NSToolbarItem.SeparatorItemIdentifier),
				NSToolbarItem.SeparatorItemIdentifier);
		_toolbarItems.setObjectForKey(new NSToolbarItem(NSToolbarItem.SpaceItemIdentifier),
				NSToolbarItem.SpaceItemIdentifier);
		_toolbarItems.setObjectForKey(new NSToolbarItem(NSToolbarItem.FlexibleSpaceItemIdentifier),
				NSToolbarItem.FlexibleSpaceItemIdentifier);
		
		//calls the method to be overridden by the subclass implementation.
		addSubclassToolbarItems();
		
		// All items are registered before the toolbar is made and attached, so the delegate can
		// answer for every identifier.
		_toolbar = new NSToolbar(identifier);
		_toolbar.setDelegate(this);
		_toolbar.setAllowsUserCustomization(true);
		// A user's changes are saved under this identifier and restored for any toolbar that uses
		// the same identifier.
		_toolbar.setAutosavesConfiguration(true);
		window().setToolbar(_toolbar);
	} 

	//Sub classes must override this methods to add specific ToolbarItems.
	//They must use buildToolbarItem to return the NSToolbarItem.
	void addSubclassToolbarItems() {}
	
	public NSToolbarItem toolbarItemForItemIdentifier(NSToolbar toolbar, 
			String itemIdentifier, boolean willBeInserted) {
		
		// The identifier must be registered; otherwise this is null and the next calls throw.
		NSToolbarItem originalItem = 
			(NSToolbarItem)_toolbarItems.objectForKey(itemIdentifier);
		
		// A new item is made on each call, so a stored template is never placed in a toolbar
		// itself.
		NSToolbarItem copiedItem =
			new NSToolbarItem(itemIdentifier);
		copiedItem.setPaletteLabel(originalItem.paletteLabel());
		copiedItem.setLabel(originalItem.label());
		copiedItem.setToolTip(originalItem.toolTip());
		copiedItem.setTarget(originalItem.target());
		copiedItem.setImage(originalItem.image());
		copiedItem.setAction(originalItem.action());
		
		return copiedItem;
	}		
	
	/**
	 * Empty by default; subclasses supply their own list.
	 */
	public NSArray toolbarDefaultItemIdentifiers(NSToolbar toolbar) {
		return new NSArray(new Object[] {
		});
	}
	
	public NSArray toolbarAllowedItemIdentifiers(NSToolbar toolbar) {
		return _toolbarItems.allKeys();
	}
	
	public int getToolbarItemCount() {
		return _toolbarItems.count();
	}
	
	public void customizeToolbar(Object sender) {
		_toolbar.runCustomizationPalette(sender);
	}
	
	public void toggleToolbar(Object sender) {
		_toolbar.setVisible(!_toolbar.isVisible());
	}
		
	//subclasses should use this to build their toolbar items
	//this method sets common attributes, such as target (this),
	//palette etc. and the subclasses customize the setAction() as needed
	NSToolbarItem buildToolbarItem(String label) {
		// The label is also the item identifier and icon key, so each label must be unique among
		// registered items.
		NSToolbarItem item = new NSToolbarItem(label);
		item.setPaletteLabel(label);
		item.setLabel(label);
		item.setToolTip(label);
		//all methods implemented here will be on 'this' window controller
		item.setTarget(this);
		item.setImage(_icons.getIcon(label));
		return item;
	} 
	
	/**
	 * Lets the item identifier and icon differ from the label;
	 * the tooltip gets a copy of the label */
	NSToolbarItem buildToolbarItem(String iconIdentifier, String customLabel) {
		NSToolbarItem item = new NSToolbarItem(iconIdentifier);
		item.setPaletteLabel(customLabel);
		item.setLabel(customLabel);
		item.setToolTip(customLabel);
		//all methods implemented here will be on 'this' window controller
		item.setTarget(this);
		item.setImage(_icons.getIcon(iconIdentifier));
		
		return item;
	}
	
	protected void validateToggleItem(NSMenuItem menuItem, boolean toggle, String trueTitle,
			String falseTitle) {
		
		if (toggle) {
			menuItem.setTitle(trueTitle);
		} else {
			menuItem.setTitle(falseTitle);
		}
	}
	
}
