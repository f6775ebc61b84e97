/* Stand-in for Apple's Cocoa-Java NSDraggingInfo: what a drag carries. */
package com.apple.cocoa.application;

public interface NSDraggingInfo {
    NSPasteboard draggingPasteboard();
}
