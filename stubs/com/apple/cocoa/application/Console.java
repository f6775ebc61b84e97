/* Part of the Cocoa stand-in: the console that stands in for the mouse and keyboard. The main loop takes, in order
   of arrival, posted events, due timers and typed lines; each line is a command acting on the key window
   (see README). */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSRange;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSScriptCommand;
import com.apple.cocoa.foundation.NSSelector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.function.BooleanSupplier;

class Console {
    static final Object TIMER = new Object();
    static final Object END = new Object();
    static final LinkedList inbox = new LinkedList();
    static final ArrayList modes = new ArrayList();
    static boolean endOfInput;
    static boolean echo;

    /** Starts reading lines from standard input. */
    static void start() {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        echo = System.console() == null;
        Thread thread = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null;)
                    post(line, false);
            } catch (IOException e) {
                System.err.println(e);
            }
            synchronized (inbox) {
                endOfInput = true;
            }
            post(END, false);
        }, "Console input");
        thread.setDaemon(true);
        thread.start();
        NSFontManager.fontPanelRunner = Console::runFontPanel;
    }

    static void post(Object item, boolean atStart) {
        synchronized (inbox) {
            if (atStart)
                inbox.addFirst(item);
            else
                inbox.addLast(item);
            inbox.notifyAll();
        }
    }

    /** The next event (or line, when taken) in order of arrival, TIMER when a timer is due, null at the deadline. */
    static Object next(String mode, boolean takeLines, long deadline) {
        synchronized (inbox) {
            while (true) {
                for (Iterator it = inbox.iterator(); it.hasNext();) {
                    Object item = it.next();
                    if (takeLines || item instanceof NSEvent) {
                        it.remove();
                        return item;
                    }
                }
                long timer = NSRunLoop.currentRunLoop().millisecondsToNextTimer(mode);
                if (timer == 0)
                    return TIMER;
                long now = System.currentTimeMillis();
                if (deadline > 0 && now >= deadline)
                    return null;
                long wait = deadline > 0 ? deadline - now : 0;
                if (timer > 0)
                    wait = wait == 0 ? timer : Math.min(wait, timer);
                try {
                    inbox.wait(wait);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
    }

    static String currentMode() {
        return modes.isEmpty() ? "NSDefaultRunLoopMode" : (String)modes.get(modes.size() - 1);
    }

    static void runLoop(String mode, BooleanSupplier done) {
        modes.add(mode);
        try {
            while (!done.getAsBoolean())
                dispatch(next(mode, true, 0));
        } finally {
            modes.remove(modes.size() - 1);
        }
    }

    /** Runs the loop for that long without taking lines, so that worker threads can finish. */
    static void runFor(double seconds) {
        long deadline = System.currentTimeMillis() + (long)(seconds * 1000);
        for (Object item; (item = next(currentMode(), false, deadline)) != null;)
            dispatch(item);
    }

    /** The next typed line, for an alert or a panel; null at the end of the input. */
    static String readAnswer() {
        synchronized (inbox) {
            while (true) {
                for (Iterator it = inbox.iterator(); it.hasNext();) {
                    Object item = it.next();
                    if (item instanceof String) {
                        it.remove();
                        if (echo)
                            System.out.println("> " + item);
                        return (String)item;
                    }
                }
                if (endOfInput)
                    return null;
                try {
                    inbox.wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
    }

    static void dispatch(Object item) {
        NSApplication app = NSApplication.sharedApplication();
        try {
            if (item == TIMER)
                NSRunLoop.currentRunLoop().fireDueTimer(currentMode());
            else if (item instanceof NSEvent)
                app.sendEvent((NSEvent)item);
            else if (item == END) {
                app.terminate(null);
                app.terminated = true;
            } else if (item instanceof String)
                execute((String)item);
        } catch (Throwable e) {
            System.out.println("Exception: " + e);
            e.printStackTrace();
        }
    }

    static void execute(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#"))
            return;
        if (echo)
            System.out.println("> " + line);
        String[] words = line.split("\\s+", 3);
        String command = words[0];
        String rest = line.substring(command.length()).trim();
        NSApplication app = NSApplication.sharedApplication();
        NSWindow key = app.keyWindow();
        if (command.endsWith(":") && words.length == 1) {
            sendAction(new NSSelector(command.substring(0, command.length() - 1), new Class[1]), key);
        } else if (command.equals("show")) {
            show(key);
        } else if (command.equals("windows")) {
            ArrayList visible = visibleWindows();
            for (int i = 0; i < visible.size(); i++)
                System.out.println(i + ": " + describeWindow((NSWindow)visible.get(i)));
        } else if (command.equals("window")) {
            ArrayList visible = visibleWindows();
            int n = Integer.parseInt(rest);
            NSWindow window = n < visible.size() ? (NSWindow)visible.get(n) : null;
            if (window == null || (app.modalWindow() != null && window != app.modalWindow()))
                NSApplication.beep();
            else
                window.makeKeyAndOrderFront(null);
        } else if (command.equals("wait")) {
            runFor(rest.isEmpty() ? 1 : Double.parseDouble(rest));
        } else if (command.equals("quit")) {
            app.terminate(null);
        } else if (command.equals("deactivate") || command.equals("activate")) {
            app.setActive(command.equals("activate"));
        } else if (command.equals("script")) {
            script(key, rest);
        } else if (key == null) {
            System.out.println("No key window");
        } else if (words.length < 2) {
            System.out.println("Unknown command: " + line);
        } else {
            Object outlet = outlet(key, words[1]);
            String value = words.length > 2 ? words[2] : "";
            if (command.equals("click"))
                click(outlet, value);
            else if (command.equals("type"))
                type(outlet, unescape(value));
            else if (command.equals("select"))
                select(outlet, value);
            else if (command.equals("edit"))
                edit((NSTableView)outlet, value);
            else if (command.equals("menu"))
                chooseMenuItem((NSView)outlet, value);
            else
                System.out.println("Unknown command: " + line);
        }
    }

    /** A menu item, or else the key window's toolbar button, with that action: whichever its target enables. */
    static void sendAction(NSSelector action, NSWindow key) {
        NSApplication app = NSApplication.sharedApplication();
        NSMenuItem item = new NSMenuItem(action.name(), action, "");
        Object target = app.targetForAction(action);
        if (target != null && NSApplication.menuItemIsValid(target, item)) {
            action.invoke(target, item);
            return;
        }
        if (key != null && key.toolbar() != null && key.toolbar().isVisible()) {
            key.toolbar().validateVisibleItems();
            for (int i = 0; i < key.toolbar().visibleItems().count(); i++) {
                NSToolbarItem button = (NSToolbarItem)key.toolbar().visibleItems().objectAtIndex(i);
                if (button.action() != null && button.action().name().equals(action.name()) && button.isEnabled()) {
                    app.sendActionToTargetFromSender(action, button.target(), button);
                    return;
                }
            }
        }
        NSApplication.beep();
    }

    static ArrayList visibleWindows() {
        ArrayList visible = new ArrayList();
        for (Object window : NSApplication.sharedApplication().windows)
            if (((NSWindow)window).isVisible())
                visible.add(window);
        return visible;
    }

    static String describeWindow(NSWindow window) {
        NSApplication app = NSApplication.sharedApplication();
        return "\"" + window.title() + "\"" + (window == app.keyWindow() ? " key" : "") + (window == app.mainWindow() ? " main" : "")
            + (window.sheetParent != null ? " sheet" : "") + (window == app.modalWindow() ? " modal" : "");
    }

    static Object outlet(NSWindow window, String name) {
        Field field = NibLoader.outletsOf(window.nibOwner).get(name);
        if (field == null && window.nibObjects.containsKey(name))
            return window.nibObjects.get(name);
        if (field == null)
            throw new IllegalArgumentException("No outlet " + name + " in this window");
        try {
            return field.get(window.nibOwner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static String unescape(String text) {
        return text.replace("\\n", "\n").replace("\\t", "\t");
    }

    static void click(Object outlet, String column) {
        if (outlet instanceof NSTableView && !column.isEmpty()) {
            NSTableView table = (NSTableView)outlet;
            NSTableColumn tableColumn = table.tableColumnWithIdentifier(column);
            NSSelector should = new NSSelector("tableViewShouldSelectTableColumn", new Class[2]);
            if (should.implementedByObject(table.delegate) && !(Boolean)should.invoke(table.delegate, table, tableColumn))
                return;
            table.selectColumn(table.columns.indexOf(tableColumn), false);
            NSSelector didClick = new NSSelector("tableViewDidClickTableColumn", new Class[2]);
            if (didClick.implementedByObject(table.delegate))
                didClick.invoke(table.delegate, table, tableColumn);
            return;
        }
        NSControl control = (NSControl)outlet;
        // A disabled control beeps here. In Cocoa, a click on one does nothing.
        if (!control.isEnabled()) {
            NSApplication.beep();
            return;
        }
        if (control instanceof NSButton && ((NSButton)control).buttonType == NSButton.SwitchButton)
            ((NSButton)control).setState(1 - ((NSButton)control).state());
        control.sendAction();
    }

    static void type(Object outlet, String text) {
        if (outlet instanceof NSTextView) {
            ((NSTextView)outlet).typeText(text);
        } else if (outlet instanceof NSColorWell) {
            String[] rgb = text.trim().split("\\s+");
            ((NSColorWell)outlet).setColor(NSColor.colorWithCalibratedRGB(Float.parseFloat(rgb[0]), Float.parseFloat(rgb[1]),
                                                                          Float.parseFloat(rgb[2]), 1));
            ((NSColorWell)outlet).sendAction();
        } else {
            NSTextField field = (NSTextField)outlet;
            boolean integersOnly = field.formatter instanceof com.apple.cocoa.foundation.NSNumberFormatter
                && !((com.apple.cocoa.foundation.NSNumberFormatter)field.formatter).allowsFloats();
            if (!field.isEnabled() || !field.editable || (integersOnly && !text.matches("-?\\d*"))) {
                NSApplication.beep();
                return;
            }
            // Unlike Cocoa, the whole text is set at once. The delegate gets no
            // controlTextDidChange, and the field sends no action, as it would on Return.
            tellDelegate(field, "controlTextDidBeginEditing", "NSControlTextDidBeginEditingNotification");
            field.setStringValue(text);
            tellDelegate(field, "controlTextDidEndEditing", "NSControlTextDidEndEditingNotification");
        }
    }

    static void tellDelegate(NSTextField field, String method, String notification) {
        NSSelector selector = new NSSelector(method, new Class[1]);
        if (selector.implementedByObject(field.delegate))
            selector.invoke(field.delegate, new com.apple.cocoa.foundation.NSNotification(notification, field));
    }

    static void select(Object outlet, String value) {
        if (outlet instanceof NSPopUpButton) {
            NSPopUpButton popup = (NSPopUpButton)outlet;
            if (!popup.isEnabled() || popup.indexOfItemWithTitle(value) < 0) {
                NSApplication.beep();
                return;
            }
            com.apple.cocoa.foundation.NSNotificationCenter.defaultCenter().postNotification("NSPopUpButtonWillPopUpNotification", popup);
            popup.selectItemWithTitle(value);
            popup.sendAction();
        } else if (outlet instanceof NSTableView) {
            NSTableView table = (NSTableView)outlet;
            table.deselectAll(null);
            for (String row : value.split("\\s*,\\s*"))
                if (!row.isEmpty())
                    table.selectRow(Integer.parseInt(row), true);
            table.sendAction();
        } else if (outlet instanceof NSBrowser) {
            NSBrowser browser = (NSBrowser)outlet;
            if (!browser.isEnabled() || !browser.setPath(value))
                NSApplication.beep();
            else
                browser.sendAction();
        } else if (outlet instanceof NSTabView) {
            NSTabView tabView = (NSTabView)outlet;
            int index = value.matches("\\d+") ? Integer.parseInt(value) : -1;
            for (int i = 0; i < tabView.items.size(); i++)
                if (((NSTabViewItem)tabView.items.get(i)).label().equals(value))
                    index = i;
            tabView.selectTabViewItemAtIndex(index);
        } else if (outlet instanceof NSMatrix) {
            NSMatrix matrix = (NSMatrix)outlet;
            matrix.selectCellWithTag(Integer.parseInt(value));
            NSCell cell = matrix.selectedCell();
            if (cell instanceof NSActionCell && ((NSActionCell)cell).action() != null)
                NSApplication.sharedApplication().sendActionToTargetFromSender(((NSActionCell)cell).action(),
                                                                               ((NSActionCell)cell).target(), matrix);
            else
                matrix.sendAction();
        } else if (outlet instanceof NSText) {
            String[] range = value.split("\\s*,\\s*");
            ((NSText)outlet).setSelectedRange(new NSRange(Integer.parseInt(range[0]), Integer.parseInt(range[1])));
        } else {
            throw new IllegalArgumentException("Cannot select in a " + outlet.getClass().getSimpleName());
        }
    }

    /** "row column value": the column by identifier ("in quotes" when it has spaces) or by index. */
    static void edit(NSTableView table, String value) {
        java.util.regex.Matcher words = java.util.regex.Pattern.compile("(\\d+)\\s+(?:\"([^\"]*)\"|(\\S+))\\s*(.*)").matcher(value);
        if (!words.matches())
            throw new IllegalArgumentException("edit <table> <row> <column> <value>");
        String identifier = words.group(2) != null ? words.group(2) : words.group(3);
        NSTableColumn column = table.tableColumnWithIdentifier(identifier);
        if (column == null)
            column = (NSTableColumn)table.columns.get(Integer.parseInt(identifier));
        if (!NSTableView.setObjectValue.implementedByObject(table.dataSource))
            NSApplication.beep();
        else
            table.editCell(Integer.parseInt(words.group(1)), column, unescape(words.group(4)));
    }

    /** Chooses an item of the view's context menu: the target validates it first, as when the menu shows. */
    static void chooseMenuItem(NSView view, String title) {
        NSMenuItem item = null;
        for (int i = 0; view.menu != null && i < view.menu.itemArray().count(); i++)
            if (((NSMenuItem)view.menu.itemArray().objectAtIndex(i)).title().equals(title))
                item = (NSMenuItem)view.menu.itemArray().objectAtIndex(i);
        if (item == null || item.action() == null || !NSApplication.menuItemIsValid(item.target(), item))
            NSApplication.beep();
        else
            NSApplication.sharedApplication().sendActionToTargetFromSender(item.action(), item.target(), item);
    }

    /** An AppleScript command: calls the handler on the key window's document, or else its controller. */
    static void script(NSWindow window, String text) {
        String[] words = text.split("\\s+", 2);
        NSSelector handler = new NSSelector(words[0], new Class[1]);
        NSMutableDictionary arguments = new NSMutableDictionary();
        java.util.regex.Matcher pair = java.util.regex.Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|(\\S*))").matcher(words.length > 1 ? words[1] : "");
        while (pair.find()) {
            String value = pair.group(2) != null ? pair.group(2) : pair.group(3);
            arguments.setObjectForKey(value.matches("-?\\d+") ? (Object)Integer.valueOf(value) : unescape(value), pair.group(1));
        }
        Object target = window == null ? null : window.windowController;
        if (target instanceof NSWindowController && handler.implementedByObject(((NSWindowController)target).document()))
            target = ((NSWindowController)target).document();
        if (target == null || !handler.implementedByObject(target)) {
            System.out.println("No handler " + words[0] + " here");
            return;
        }
        Object result = handler.invoke(target, new NSScriptCommand(arguments));
        System.out.println("result: " + (result == null ? "none" : result));
    }

    static void runFontPanel(Object sender) {
        System.out.println("Font panel: enter a font name and size");
        String answer = readAnswer();
        if (answer == null || answer.trim().lastIndexOf(' ') < 0)
            return;
        answer = answer.trim();
        NSFontManager manager = NSFontManager.sharedFontManager();
        manager.chosenFont = NSFont.fontWithNameAndSize(answer.substring(0, answer.lastIndexOf(' ')),
                                                        Float.parseFloat(answer.substring(answer.lastIndexOf(' ') + 1)));
        // Cocoa sends changeFont to the first responder. Here it goes straight to the sender.
        new NSSelector("changeFont", new Class[1]).invoke(sender, manager);
    }

    /** Prints the key window: its title, then the text, state, items, rows or columns of each outlet that is in
        it (a view in a tab that is not selected is not). */
    static void show(NSWindow window) {
        if (window == null) {
            System.out.println("No key window");
            return;
        }
        System.out.println("Window " + describeWindow(window));
        if (window.toolbar() != null && !window.toolbar().isVisible())
            System.out.println("  toolbar: hidden");
        else if (window.toolbar() != null) {
            StringBuilder labels = new StringBuilder("  toolbar:");
            for (int i = 0; i < window.toolbar().visibleItems().count(); i++) {
                String label = ((NSToolbarItem)window.toolbar().visibleItems().objectAtIndex(i)).label();
                if (label != null)
                    labels.append(labels.length() > 11 ? " | " : " ").append(label);
            }
            System.out.println(labels);
        }
        ArrayList outlets = new ArrayList();
        for (Field field : NibLoader.outletsOf(window.nibOwner).values()) {
            if (field.getName().startsWith("_"))
                continue;
            try {
                Object value = field.get(window.nibOwner);
                outlets.add(value);
                String description = value instanceof NSView && ((NSView)value).window() != window ? null : describe(value);
                if (description != null)
                    System.out.println("  " + field.getName() + ": " + description);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Object name : window.nibObjects.keySet()) {
            Object value = window.nibObjects.get(name);
            String description = value instanceof NSView && ((NSView)value).window() != window ? null : describe(value);
            outlets.add(value);
            if (description != null)
                System.out.println("  " + name + ": " + description);
        }
        showOverlays(window.contentView(), outlets);
    }

    /** Views that are no outlet, such as the "Unregistered" text over an unregistered copy's windows. */
    static void showOverlays(NSView view, ArrayList outlets) {
        for (Object subview : view.subviews) {
            if (subview instanceof NSTextField && !((NSTextField)subview).editable && !outlets.contains(subview))
                System.out.println("  (overlay): \"" + ((NSTextField)subview).stringValue() + "\"");
            showOverlays((NSView)subview, outlets);
        }
    }

    static String describe(Object value) {
        String disabled = value instanceof NSControl && !((NSControl)value).isEnabled() ? " (disabled)" : "";
        if (value instanceof NSSecureTextField)
            return "(" + ((NSControl)value).stringValue().length() + " hidden characters)" + disabled;
        if (value instanceof NSTextField)
            return "\"" + ((NSControl)value).stringValue() + "\"" + disabled;
        if (value instanceof NSPopUpButton) {
            NSPopUpButton popup = (NSPopUpButton)value;
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < popup.numberOfItems(); i++)
                items.append(i == 0 ? "" : " | ").append(popup.itemTitleAtIndex(i));
            return "popup \"" + popup.titleOfSelectedItem() + "\" of (" + items + ")" + disabled;
        }
        if (value instanceof NSButton) {
            NSButton button = (NSButton)value;
            return (button.buttonType == NSButton.SwitchButton ? (button.state() == 1 ? "[x] " : "[ ] ") : "button ")
                + "\"" + button.title() + "\"" + (button.title().isEmpty() && button.toolTip() != null ? " (" + button.toolTip() + ")" : "")
                + disabled;
        }
        if (value instanceof NSColorWell)
            return "colour " + ((NSColorWell)value).color() + disabled;
        if (value instanceof NSTableView)
            return describeTable((NSTableView)value);
        if (value instanceof NSText) {
            NSText text = (NSText)value;
            return "text, selection " + text.selectedRange() + "\n    " + text.string().replace("\n", "\n    ") + colourRuns(text);
        }
        if (value instanceof NSBrowser)
            return describeBrowser((NSBrowser)value) + disabled;
        if (value instanceof NSTabView) {
            NSTabView tabView = (NSTabView)value;
            StringBuilder tabs = new StringBuilder("tabs");
            for (int i = 0; i < tabView.items.size(); i++)
                tabs.append(i == 0 ? " " : " | ").append(i == tabView.selected ? "[" : "")
                    .append(((NSTabViewItem)tabView.items.get(i)).label()).append(i == tabView.selected ? "]" : "");
            return tabs.toString();
        }
        if (value instanceof NSMatrix) {
            StringBuilder cells = new StringBuilder("choice");
            for (Object cell : ((NSMatrix)value).cells)
                cells.append(((NSCell)cell).state() == NSCell.OnState ? " (*) " : " ( ) ").append(((NSCell)cell).title());
            return cells + disabled;
        }
        if (value instanceof NSProgressIndicator && ((NSProgressIndicator)value).superview() != null
            && ((NSProgressIndicator)value).animating)
            return "busy";
        if (value instanceof NSDrawer)
            return "drawer " + (((NSDrawer)value).state() == NSDrawer.OpenState ? "open" : "closed");
        return null;
    }

    /** The runs of text in another colour than black, as syntax colouring left them. */
    static String colourRuns(NSText text) {
        StringBuilder runs = new StringBuilder();
        com.apple.cocoa.foundation.NSMutableRange run = new com.apple.cocoa.foundation.NSMutableRange();
        for (int i = 0; i < text.textStorage.length(); i = run.location() + run.length()) {
            Object colour = text.textStorage.attributeAtIndex("NSColor", i, run);
            if (colour != null && !colour.equals(NSColor.blackColor()))
                runs.append("\n    colour ").append(colour).append(": \"").append(text.string(), run.location(), run.location() + run.length())
                    .append("\"");
        }
        return runs.toString();
    }

    static String describeTable(NSTableView table) {
        StringBuilder text = new StringBuilder("table");
        for (int i = 0; i < table.columns.size(); i++)
            text.append(i == 0 ? ", columns " : " | ").append(((NSTableColumn)table.columns.get(i)).headerCell().stringValue());
        int rows = table.numberOfRows();
        text.append(", ").append(rows).append(rows == 1 ? " row" : " rows");
        for (int row = 0; row < rows && row < 100; row++) {
            text.append("\n    ").append(table.selectedRows.contains(row) ? "*" : " ").append(row).append(": ");
            for (int i = 0; i < table.columns.size(); i++)
                text.append(i == 0 ? "" : " | ").append(table.displayedValue(row, (NSTableColumn)table.columns.get(i)).replace('\n', ' '));
        }
        if (rows > 100)
            text.append("\n    ...");
        for (int i = 0; table.menu != null && i < table.menu.itemArray().count(); i++)
            text.append(i == 0 ? "\n    menu: " : " | ").append(((NSMenuItem)table.menu.itemArray().objectAtIndex(i)).title());
        return text.toString();
    }

    static String describeBrowser(NSBrowser browser) {
        StringBuilder text = new StringBuilder("browser " + browser.path());
        for (int column = 0; column < browser.columns.size(); column++) {
            text.append("\n    column ").append(column).append(":");
            ArrayList cells = (ArrayList)browser.columns.get(column);
            for (int row = 0; row < cells.size(); row++) {
                boolean selected = (Integer)browser.selection.get(column) == row;
                text.append(row == 0 ? " " : " | ").append(selected ? "[" : "").append(((NSCell)cells.get(row)).stringValue())
                    .append(selected ? "]" : "");
            }
        }
        return text.toString();
    }
}
