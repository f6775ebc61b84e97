/* Stand-in for Apple's Cocoa-Java NSMenuItemCell. */
package com.apple.cocoa.application;

public class NSMenuItemCell extends NSButtonCell {
}
