/* Stand-in for Apple's Cocoa-Java NSEnumerator. */
package com.apple.cocoa.foundation;

public interface NSEnumerator extends java.util.Enumeration {
}
