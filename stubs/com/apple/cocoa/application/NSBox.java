/* Stand-in for Apple's Cocoa-Java NSBox: a view that holds other views. */
package com.apple.cocoa.application;

public class NSBox extends NSView {
}
