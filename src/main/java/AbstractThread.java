import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSEvent;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.foundation.NSPoint;

import java.text.DecimalFormat;
import java.util.ArrayList;

public abstract class AbstractThread extends Thread {
    int THREAD_ID = AbstractWindowController.ABSTRACT_THREAD;
    /**
     * Volatile so that a cancel() call from another thread is seen by this thread without extra
     * locking.
     */
    volatile boolean _cancel = false;
    AbstractWindowController _threadOwner;
	
	NSProgressIndicator _progressIndicator;
    int _count;
    double _divisor;
    double _progressIncrement;
    double _counter;
	
	// keeps the exceptions that were encountered but that will not be fatal for the application to continue
	private ArrayList _nonFatalExceptions;

    public AbstractThread(AbstractWindowController threadOwner) {
        _threadOwner = threadOwner;
    }

    // cancel the thread
    public void cancel() {
        _cancel = true;
    }

    // return the window controller that owns this thread.
    public AbstractWindowController getThreadOwner() {
        return this._threadOwner;
    }
    
    // fire an NSEvent to inform the implementing class on changes
    void fireEvent(int progress, int type, double progTime) {
        // Progress and type travel in the event's two data fields, progTime in the timestamp slot,
        // and the owner's window number ties the event to that window.
        NSEvent event = NSEvent.otherEvent(NSEvent.ApplicationDefined, new NSPoint(0, 0), 0, progTime,
              getThreadOwner().window().windowNumber(), null, (short) -1, progress, type);

        // Passing true puts the event at the front of the application's event queue.
        NSApplication.sharedApplication().postEvent(event, true);
    }

    // return the the thread id.
    public int getID() {
        return THREAD_ID;
    }
	
	public void saveNonFatalException(Exception ex) {
		if (_nonFatalExceptions == null)
			_nonFatalExceptions = new ArrayList();
		
		_nonFatalExceptions.add(ex);
	}
	
	/**
	 * Returns null until the first exception has been saved.
	 */
	public ArrayList getNonFatalExceptions() {
		return this._nonFatalExceptions;
	}
    
    // Formats an elapsed time into min, sec etc.
    public String formatElapsedTime(double elapsed) {
        DecimalFormat formatter = new DecimalFormat("#.##");
        
        double unit = 1000;
        String elapsedTime = "";
        
        // The input is in milliseconds, so 999.9 gives "999 ms." by truncation, 1500 gives "1.5
        // sec.", and 90000 gives "1.5 min.".
        if (elapsed < unit)
            elapsedTime = (long)elapsed + " ms.";
        else if((elapsed/unit) < 60)
            elapsedTime = formatter.format((elapsed/unit)) + " sec.";
        else
            elapsedTime = formatter.format(((elapsed/unit)/60)) + " min.";
        
        return elapsedTime;
    }
    
}
