/* Stand-in for Apple's Cocoa-Java Foundation (com.apple.cocoa.foundation), which does not exist off Mac OS X. */
package com.apple.cocoa.foundation;

public class NSObject implements Cloneable {
}
