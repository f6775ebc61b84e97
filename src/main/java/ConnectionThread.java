/*
 * Opens a JDBC connection on a background thread and reports the result to the owning window
 * controller. run hands the owner either the new connection or the caught exception through
 * setConnection. It then posts an application-defined Cocoa event, tagged with THREAD_ID, to the
 * owner's window, so the main event loop learns that the attempt has ended.
 */
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSEvent;
import com.apple.cocoa.foundation.NSAutoreleasePool;
import com.apple.cocoa.foundation.NSPoint;

import java.sql.Connection;
import java.sql.DriverManager;

public class ConnectionThread extends AbstractThread {
  String _user, _password, _url;

  public ConnectionThread(String url, String user, String password, AbstractWindowController controller) {
    super(controller);
    
    THREAD_ID = AbstractWindowController.CONNECTION_THREAD;
    
    _user = user;
    _password = password;
    _url = url;
    
  }
  
  public void run() {
    int pool = NSAutoreleasePool.push();
    NSEvent evt = null;
    Connection conn = null;
    
    try {
      
      // URLs for this one driver take their credentials inside the URL string, so the
      // three-argument getConnection is used only for every other driver.
      if (_url.indexOf("FrontBase") >= 0) {
        conn = DriverManager.getConnection(buildFrontBaseURL());
        
      } else {
        conn = DriverManager.getConnection(_url, _user, _password);
      }
     
      getThreadOwner().setConnection(conn, null);
                 
    } catch (Exception e) {
      getThreadOwner().setConnection(null, e);
      return;
    } finally {
      // The finally block also runs after the catch returns, so the completion event is posted on
      // both success and failure, and the autorelease pool pushed at entry is popped last.
      evt = NSEvent.otherEvent(NSEvent.ApplicationDefined, new NSPoint(0, 0), 0, 0, getThreadOwner().window().windowNumber(), null, (short) -1, THREAD_ID, -1);
      NSApplication.sharedApplication().postEvent(evt, true);
      NSAutoreleasePool.pop(pool);
    }

  }
  
  /**
   * Credentials are added as path segments, and the password segment is left out when the password
   * is empty: url "u", user "a", password "" gives "u/user=a".
   */
  private String buildFrontBaseURL() {
    StringBuffer url = new StringBuffer(_url);
    url.append("/user=");
    url.append(_user);
    
    if (!_password.equals("")) {
      url.append("/upasswd=");
      url.append(_password);
    }
    
    return url.toString();
  }
  
  
}
