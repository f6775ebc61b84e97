/*
 * Reads a text resource from the given URL on its own thread and takes the integer from a
 * current_version= line. It posts that value to the shared application as an application-defined
 * event with subtype SGApplication.NEW_VERSION_CHECK. An autorelease pool is pushed for the
 * thread's Cocoa objects.
 */
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSEvent;
import com.apple.cocoa.foundation.NSAutoreleasePool;
import com.apple.cocoa.foundation.NSPoint;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class VersionCheckThread extends AbstractThread {

	URL _url;
	
	int version;
	
	public VersionCheckThread(URL url) {
		super(null);
		
		_url = url;
	}
	
	public void run() {
		int poolToken = NSAutoreleasePool.push();
		
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(_url.openStream()));
			
			String line = null;
			
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("current_version=")) {
					// The value runs from after the first '=' up to but not including the line's
					// last character, so "current_version=125x" yields 125; a later matching line
					// overwrites an earlier one.
					version = Integer.parseInt(line.substring(line.indexOf("=") + 1, line.length() - 1));
				}
			}
			
			//posts the found version to the application as an application defined event
			NSEvent event = NSEvent.otherEvent(NSEvent.ApplicationDefined, 
		            new NSPoint(0.0f,0.0f),
		            0, 
		            0, -99999999, 
		            null, 
		            (short)-1, 
		            SGApplication.NEW_VERSION_CHECK, 
		            version);
		    // Any exception before this line skips posting, so a failed read or parse sends no
		    // event.
		    NSApplication.sharedApplication().postEvent(event,true);
		} catch (Exception ex) {
			
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (Exception ex) {
			}
		}
		
		// The pool is popped after the reader is closed; exceptions are caught, so this is reached
		// on every path.
		NSAutoreleasePool.pop(poolToken);
	}
	
}
