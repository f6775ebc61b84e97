/* Stand-in for Apple's Cocoa-Java NSFormatter: the superclass of the formatters a text field can use. */
package com.apple.cocoa.foundation;

/**
 * Declares none of the formatting methods of Cocoa's NSFormatter.
 */
public abstract class NSFormatter extends NSObject {
}
