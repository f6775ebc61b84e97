/*
 * Drives a modal registration window. It reads the stored serial parts through a Registration
 * object, checks them with RegistrationUtils, and keeps the last answer in
 * _cachedRegistrationValue, so getCachedIsRegistered can report it without checking again. One of
 * the two initialize methods sets up the fields for a registered or an unregistered copy. The OK
 * and Cancel actions close the window and end the application's modal session.
 */
import com.ralvirio.sqlgrinder.Registration;
import com.ralvirio.utils.RegistrationUtils;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSMutableParagraphStyle;
import com.apple.cocoa.application.NSParagraphStyle;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.application.NSWorkspace;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableAttributedString;
import com.apple.cocoa.foundation.NSRange;
import com.apple.cocoa.foundation.NSTimer;

import java.net.MalformedURLException;
import java.net.URL;

public class RegistrationWindowController extends NSWindowController
{

  public static final String NAME = "Registration";
  private static RegistrationWindowController _controller = null;
  /**
   * Holds the last registration result. testSerialNumber, windowDidLoad and a successful save in
   * okPressed set it, and initializeForUnregisteredVersion resets it to false.
   */
  private boolean _cachedRegistrationValue = false;
  NSButton cancelButton;
  NSTextField partOneTextField;
  NSTextField partTwoTextField;
  NSTextField titleTextField;
  NSButton okButton;
  NSTextField timeUsedTextField;
  
  Registration _registration;
  
  /** Creates new RegistrationWindowController */
  protected RegistrationWindowController()
  {
    super(NAME);
    try
    {
      // If this throws, the error is logged and construction still completes, with _registration
      // left null.
      _registration = new Registration();
    }
    catch (Exception e)
    {
      StackTraceWindowController.getInstance().logException(e);
    }
  }
  
  public static RegistrationWindowController getInstance()
  {
    if (_controller == null)
    {
      _controller = new RegistrationWindowController();
    }
    return _controller;
  }

  public void windowDidLoad()
  {
    if (testSerialNumber())
    {
      _cachedRegistrationValue = true;
    }
  }
  
  public void initializeForRegisteredVersion()
  {
    // For a registered copy, the serial fields and OK are disabled, leaving Cancel as the way to
    // end the modal session.
    cancelButton.setTitle("Cancel");
    okButton.setEnabled(false);
    partOneTextField.setEnabled(false);
    partTwoTextField.setEnabled(false);
    timeUsedTextField.setTitleWithMnemonic("This is a registered copy.");
  }
  
  public void initializeForUnregisteredVersion()
  {
    NSMutableParagraphStyle paragraphStyleObject = new NSMutableParagraphStyle();
    paragraphStyleObject.setParagraphStyle(NSParagraphStyle.defaultParagraphStyle());
    paragraphStyleObject.setAlignment(2);
    
    Object keys[] = {"NSColor"};
    Object data[] = {NSColor.redColor()};
    NSDictionary colorAttributesObject = new NSDictionary(data, keys);
    
    Object paragraphKeys[] = {"NSParagraphStyle"};
    Object paragraphData[] = {paragraphStyleObject};
    NSDictionary attributesObject = new NSDictionary(paragraphData, paragraphKeys);
    
    // The count comes back as a String, so the singular check compares text: "1" ends in " day."
    // and "12" ends in " days.".
    String numberOfDays = getNumberOfDaysUsed();
    String fragment = "You have been using SQLGrinder for " + numberOfDays;
    if (numberOfDays.equals("1"))
    {
      fragment = fragment + " day.";
    }
    else
    {
      fragment = fragment + " days.";
    }
    
    NSMutableAttributedString formatedTimeUsed = new NSMutableAttributedString(fragment, attributesObject);
    // Colors only the digits red: the fixed text before the count is 35 characters long, so for
    // "12" the range covers characters 35 and 36.
    formatedTimeUsed.setAttributesInRange(colorAttributesObject, new NSRange(35, numberOfDays.length()));

    timeUsedTextField.setAttributedStringValue(formatedTimeUsed);
    
    _cachedRegistrationValue = false;
  }
  
  public void enableCancelButton(NSTimer sender)
  {
    cancelButton.setEnabled(true);
  }
  
  /**
   * Using stopModal here and abortModal in okPressed lets the code that ran the modal loop tell a
   * cancel from a successful registration by its response code.
   */
  public void cancelPressed(Object sender)
  {
    NSApplication theApp = NSApplication.sharedApplication();
    close();
    theApp.stopModal();
  }
  
  public void okPressed(Object sender)
  {
    NSApplication theApp = NSApplication.sharedApplication();
    String partOne = partOneTextField.stringValue();
    String partTwo = partTwoTextField.stringValue();
    // An invalid serial beeps and leaves the window open for another try.
    if (RegistrationUtils.testSerialNumber(partOne, partTwo))
    {
      try
      {
        _registration.saveSerialNumber(partOne, partTwo);
        _cachedRegistrationValue = true;
      }
      catch (Exception e)
      {
        StackTraceWindowController.getInstance().logException(e);
      }
      // The window closes even if saving the serial threw; in that case the cached value stays as
      // it was.
      close();
      theApp.abortModal();
    }
    else
    {
      NSApplication.beep();
    }
  }
  
  /**
   * Opens the purchase page through the shared workspace's handler for URLs.
   */
  public void purchasePressed(Object sender)
  {
    try
    {
      NSWorkspace.sharedWorkspace().openURL(new URL("http://store.eSellerate.net/s.asp?s=STORE_ID"));
    }
    catch (MalformedURLException e)
    {
    }
  }
  
  /**
   * Fills a serial field only when its stored part exists, so a field with no stored part keeps
   * its current text.
   */
  public void setFieldValues()
  {
    if (_registration.getSerialPartOne() != null)
    {
      partOneTextField.setTitleWithMnemonic(_registration.getSerialPartOne());
    }
    if (_registration.getSerialPartTwo() != null)
    {
      partTwoTextField.setTitleWithMnemonic(_registration.getSerialPartTwo());
    }
  }
  
  /**
   * Returns false when either stored part is null or the check throws, and writes the result into
   * the cache in every case.
   */
  public boolean testSerialNumber()
  {
    boolean returnValue = false;
    try
    {
      if (_registration.getSerialPartOne() != null && _registration.getSerialPartTwo() != null)
      {
        returnValue = RegistrationUtils.testSerialNumber(_registration.getSerialPartOne(), _registration.getSerialPartTwo());
      }
    }
    catch (Exception e)
    {
      StackTraceWindowController.getInstance().logException(e);
    }
    
    _cachedRegistrationValue = returnValue;
    return returnValue;
  }
  
  public boolean shortTimeHasElapsed()
  {
    return RegistrationUtils.shortElapsed(_registration.getFirstUsed());
  }
  
  public boolean longTimeHasElapsed()
  {
    return RegistrationUtils.longElapsed(_registration.getFirstUsed());
  }
  
  public String getNumberOfDaysUsed()
  {
    return "" + Registration.getNumberOfDaysUsed(_registration.getFirstUsed());
  }
  
  /**
   * A fixed limit of 50 rows, independent of registration state and elapsed time.
   */
  public int expiredRowLimit()
  {
    return 50;
  }
  
  public void setTitleText(String text)
  {
    titleTextField.setTitleWithMnemonic(text);
  }
  
  /**
   * Returns the cached result without re-reading the stored serial, so it reflects only the latest
   * check, save or reset.
   */
  public boolean getCachedIsRegistered()
  {
    return _cachedRegistrationValue;
  }
}
