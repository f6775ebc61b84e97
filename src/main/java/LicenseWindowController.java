/*
 * Lazily creates one controller for the "LicenseAgreement" window and returns that same instance
 * on every later getInstance call.
 */
import com.apple.cocoa.application.NSWindowController;

public class LicenseWindowController extends NSWindowController
{

private static LicenseWindowController _controller = null;

/** Creates new LicenseWindowController */
protected LicenseWindowController() {
	super("LicenseAgreement");
}

public static LicenseWindowController getInstance()
{
	if (_controller == null)
	{
	_controller = new LicenseWindowController();
	}
	return _controller;
}
}
