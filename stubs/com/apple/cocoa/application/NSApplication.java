/* Stand-in for Apple's Cocoa-Java NSApplication: the windows, key and main window, modal sessions, sheets and
   the main loop, which takes posted events, due timers and the lines a user types (see Console). */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSSelector;

import java.util.ArrayList;

public class NSApplication extends NSResponder {
    static final int RunStoppedResponse = -1000;
    static final int RunAbortedResponse = -1001;
    static final int RunContinuesResponse = -1002;
    static NSApplication sharedApplication;

    Object delegate;
    ArrayList windows = new ArrayList(); // front to back
    NSWindow keyWindow;
    NSWindow mainWindow;
    ArrayList modalWindows = new ArrayList();
    ArrayList modalResponses = new ArrayList();
    boolean terminated;

    public NSApplication() {
        sharedApplication = this;
    }

    public static NSApplication sharedApplication() {
        if (sharedApplication == null)
            new NSApplication();
        return sharedApplication;
    }

    public static void beep() {
        System.out.println("(beep)");
    }

    public Object delegate() {
        return delegate;
    }

    public void setDelegate(Object anObject) {
        delegate = anObject;
    }

    public NSArray windows() {
        return new NSArray(windows.toArray());
    }

    public NSWindow mainWindow() {
        return mainWindow;
    }

    public NSWindow keyWindow() {
        return keyWindow;
    }

    NSWindow windowWithNumber(int windowNumber) {
        for (Object window : windows)
            if (((NSWindow)window).windowNumber() == windowNumber)
                return (NSWindow)window;
        return null;
    }

    /** Application-defined events are for subclasses; the stand-in has no other events. */
    public void sendEvent(NSEvent theEvent) {
    }

    public void postEvent(NSEvent theEvent, boolean atStart) {
        Console.post(theEvent, atStart);
    }

    public int runModalForWindow(NSWindow theWindow) {
        theWindow.makeKeyAndOrderFront(this);
        modalWindows.add(theWindow);
        modalResponses.add(RunContinuesResponse);
        int depth = modalResponses.size();
        Console.runLoop("NSModalPanelRunLoopMode", () -> terminated || (Integer)modalResponses.get(depth - 1) != RunContinuesResponse);
        modalWindows.remove(depth - 1);
        return (Integer)modalResponses.remove(depth - 1);
    }

    NSWindow modalWindow() {
        return modalWindows.isEmpty() ? null : (NSWindow)modalWindows.get(modalWindows.size() - 1);
    }

    public void stopModal() {
        if (!modalResponses.isEmpty())
            modalResponses.set(modalResponses.size() - 1, RunStoppedResponse);
    }

    public void abortModal() {
        if (!modalResponses.isEmpty())
            modalResponses.set(modalResponses.size() - 1, RunAbortedResponse);
    }

    /** Shows the sheet on its window; the sheet becomes key. */
    public void beginSheet(NSWindow sheet, NSWindow docWindow, Object modalDelegate, NSSelector didEndSelector,
                           Object contextInfo) {
        if (sheet.sheetParent != null)
            sheet.sheetParent.attachedSheet = null;
        sheet.sheetParent = docWindow;
        sheet.sheetDelegate = modalDelegate;
        sheet.sheetDidEnd = didEndSelector;
        sheet.sheetContextInfo = contextInfo;
        docWindow.attachedSheet = sheet;
        sheet.makeKeyAndOrderFront(this);
    }

    /** Takes the sheet off its window and calls the did-end selector at once. */
    public void endSheet(NSWindow sheet) {
        if (sheet.sheetParent == null)
            return;
        sheet.sheetParent.attachedSheet = null;
        sheet.sheetParent = null;
        // Always passes return code 0, unlike Cocoa, whose endSheet passes NSRunStoppedResponse.
        if (sheet.sheetDidEnd != null)
            sheet.sheetDidEnd.invoke(sheet.sheetDelegate, sheet, 0, sheet.sheetContextInfo);
    }

    public void terminate(Object sender) {
        NSSelector shouldTerminate = new NSSelector("applicationShouldTerminate", new Class[1]);
        if (shouldTerminate.implementedByObject(delegate) && !(Boolean)shouldTerminate.invoke(delegate, this))
            return;
        // Only stops the main loop so that run returns, unlike Cocoa, where terminate exits the
        // process and never returns.
        terminated = true;
    }

    /** Launches (the delegate hears of each step, and may open an untitled document) and runs the main loop
        until terminate: or the end of the input. */
    public void run() {
        Console.start();
        tellDelegate("applicationWillFinishLaunching");
        NSSelector shouldOpenUntitled = new NSSelector("applicationShouldOpenUntitledFile", new Class[1]);
        if (shouldOpenUntitled.implementedByObject(delegate) && (Boolean)shouldOpenUntitled.invoke(delegate, this))
            NSDocumentController.sharedDocumentController().openUntitledDocumentOfType(NSDocumentController.defaultType(), true);
        tellDelegate("applicationDidFinishLaunching");
        tellDelegate("applicationDidBecomeActive");
        Console.runLoop("NSDefaultRunLoopMode", () -> terminated);
    }

    void tellDelegate(String method) {
        NSSelector selector = new NSSelector(method, new Class[1]);
        if (selector.implementedByObject(delegate))
            selector.invoke(delegate, new NSNotification(method, this));
    }

    /** Sends the action to the target, or else to the first responder in the chain that implements it;
        where that responder validates menu items and says no, beeps instead. */
    public boolean sendActionToTargetFromSender(NSSelector theAction, Object theTarget, Object sender) {
        Object target = theTarget != null ? theTarget : targetForAction(theAction);
        if (target == null) {
            beep();
            return false;
        }
        if (theTarget == null && !menuItemIsValid(target, new NSMenuItem("", theAction, ""))) {
            beep();
            return false;
        }
        theAction.invoke(target, sender);
        return true;
    }

    /** True unless the target validates menu items and says no to this one. */
    static boolean menuItemIsValid(Object target, NSMenuItem item) {
        NSSelector validate = new NSSelector("validateMenuItem", new Class[1]);
        return !validate.implementedByObject(target) || (Boolean)validate.invoke(target, item);
    }

    /** The responder chain: the key window's first responder view, its controller, the window, its delegate and document, then the same for
        the main window, then the application, its delegate and the document controller. */
    Object targetForAction(NSSelector action) {
        ArrayList chain = new ArrayList();
        for (NSWindow window : new NSWindow[] {keyWindow, mainWindow}) {
            if (window == null)
                continue;
            if (window.firstResponder instanceof NSView)
                chain.add(window.firstResponder);
            chain.add(window.windowController);
            chain.add(window);
            chain.add(window.delegate);
            if (window.windowController instanceof NSWindowController)
                chain.add(((NSWindowController)window.windowController).document());
        }
        chain.add(this);
        chain.add(delegate);
        chain.add(NSDocumentController.sharedDocumentController());
        for (Object responder : chain)
            if (responder != null && action.implementedByObject(responder))
                return responder;
        return null;
    }

    void makeKeyWindow(NSWindow window) {
        if (keyWindow == window)
            return;
        keyWindow = window;
        window.becameKey();
    }

    void makeMainWindow(NSWindow window) {
        if (mainWindow == window)
            return;
        if (mainWindow != null)
            NSNotificationCenter.defaultCenter().postNotification("NSWindowDidResignMainNotification", mainWindow);
        mainWindow = window;
        if (window != null)
            NSNotificationCenter.defaultCenter().postNotification("NSWindowDidBecomeMainNotification", window);
    }

    /** A closed window leaves the list; the front-most visible windows take over as key and main. */
    void windowDidClose(NSWindow window) {
        windows.remove(window);
        if (window.attachedSheet != null)
            window.attachedSheet.close();
        if (window.sheetParent != null)
            window.sheetParent.attachedSheet = null;
        if (mainWindow == window) {
            makeMainWindow(null);
            for (Object next : windows)
                if (((NSWindow)next).isVisible() && ((NSWindow)next).canBecomeMain()) {
                    makeMainWindow((NSWindow)next);
                    break;
                }
        }
        if (keyWindow == window) {
            keyWindow = null;
            for (Object next : windows)
                if (((NSWindow)next).isVisible()) {
                    makeKeyWindow(((NSWindow)next).attachedSheet != null ? ((NSWindow)next).attachedSheet : (NSWindow)next);
                    break;
                }
        }
    }

    /** The user switches to another program (false) and back (true). */
    void setActive(boolean active) {
        tellDelegate(active ? "applicationDidBecomeActive" : "applicationWillResignActive");
    }
}
