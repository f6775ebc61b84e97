/* Stand-in for Apple's Cocoa-Java NSGraphicsContext: nothing is drawn here, so it holds nothing. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

public class NSGraphicsContext extends NSObject {
}
