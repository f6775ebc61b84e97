/* Stand-in for Apple's Cocoa-Java NSScriptCommand: an AppleScript command with its arguments. */
package com.apple.cocoa.foundation;

/**
 * Returns the arguments unchanged; Cocoa evaluates object specifiers first.
 */
public class NSScriptCommand extends NSObject {
    NSDictionary arguments;

    public NSScriptCommand(NSDictionary arguments) {
        this.arguments = arguments;
    }

    public NSDictionary evaluatedArguments() {
        return arguments;
    }
}
