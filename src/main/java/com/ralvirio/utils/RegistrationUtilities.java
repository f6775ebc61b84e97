package com.ralvirio.utils;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSFont;
import com.apple.cocoa.application.NSMutableParagraphStyle;
import com.apple.cocoa.application.NSParagraphStyle;
import com.apple.cocoa.application.NSText;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableAttributedString;
import com.apple.cocoa.foundation.NSRange;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSize;

import java.util.Hashtable;

/**
 * Adds "Unregistered" text to each visible window.
 */
public class RegistrationUtilities
{
    /**
     * Text fields are keyed by the window number as a decimal string, and
     * removeTextFieldForClosedWindow must be given the same form.
     */
    Hashtable _textFieldsHashtable;
    NSMutableParagraphStyle _defaultParagraphStyle;
    /**
     * Covers all 12 characters of "Unregistered". If the text changed length, the attributes would
     * cover only part of it.
     */
    NSRange _defaultRange = new NSRange(0, 12);
    /**
     * Guards add and remove so that repeated calls in the same state do nothing.
     */
    boolean _viewsAreCurrentlyVisible;

    /**
     * Default constructor.
     */
    public RegistrationUtilities()
    {
        _textFieldsHashtable = new Hashtable();
        _defaultParagraphStyle = new NSMutableParagraphStyle();
        _defaultParagraphStyle.setParagraphStyle(NSParagraphStyle.defaultParagraphStyle());
        _defaultParagraphStyle.setAlignment(NSText.CenterTextAlignment);
        _viewsAreCurrentlyVisible = false;
    }

    /**
     * public method used to add "Unregistered" text.
     */
    public void addUnregisteredTextToViews()
    {
        if (_viewsAreCurrentlyVisible) return;
        NSTextField textField = null;
        NSWindow window = null;
        NSView window_contentView = null;
        NSApplication app = NSApplication.sharedApplication();
        NSArray appWindows = app.windows();
        int i, appWindowsCount   = appWindows.count();
        for (i=0; i <= appWindowsCount - 1; i++)
        {
            window = (NSWindow)appWindows.objectAtIndex(i);
            window_contentView = window.contentView();

            // Only visible windows at level 0 get the overlay; windows at any other level are
            // skipped.
            if (window.isVisible() && window.level() == 0)
            {
                // A field is created once per window and reused on later calls, restyled when the
                // content frame has changed.
                textField = (NSTextField)_textFieldsHashtable.get(""+window.windowNumber());
                if (textField == null)
                {
                    textField = createNewTextField(window_contentView.frame());
                    _textFieldsHashtable.put(""+window.windowNumber(), textField);
                }
                else
                {
                    //	see if frame size has been changed.
                    NSRect frame = window_contentView.frame();
                    if (!textField.frame().equals(frame)){
                        //	if size change, build parameters with attributes and resize.
                        NSFont defaultFont = null;
                        NSDictionary attributes = getFontAttributesForRect(frame);
                        defaultFont = (NSFont)attributes.objectForKey("NSFont");
                        int fontHeight = getHeightForFont(defaultFont);
                        NSMutableAttributedString mutableAttributedString = new NSMutableAttributedString("Unregistered");
                        mutableAttributedString.setAttributesInRange(attributes, _defaultRange);
                        textField.setAttributedStringValue(mutableAttributedString);
                        // Same geometry as createNewTextField: full width, starting halfway up the
                        // content view, one font-height tall.
                        textField.setFrame(new NSRect(0, frame.height()/2, frame.width(), fontHeight ));
                    }
                }
                window_contentView.addSubview(textField);
            }
        }
        _viewsAreCurrentlyVisible = true;
    }

    /**
     * public method used to remove "Unregistered" text.
     */
    public void removeUnregisteredTextFromViews()
    {
        if (!_viewsAreCurrentlyVisible) return;
        NSTextField textField = null;
        NSWindow window = null;
        NSView window_contentView = null;

        NSApplication app = NSApplication.sharedApplication();
        NSArray appWindows = app.windows();

        // Fields are only detached, not discarded, so a later add reuses them.
        for (int i = appWindows.count()-1; i >= 0; i--)
        {
            window = (NSWindow)appWindows.objectAtIndex(i);
            if(window.isVisible() && window.level() == 0)
            {
                window_contentView = window.contentView();
                textField = (NSTextField)_textFieldsHashtable.get(""+window.windowNumber());
                if (textField!=null)
                {
                    textField.removeFromSuperview();
                }
            }
        }
        _viewsAreCurrentlyVisible = false;
    }

    /**
     * Method used to reclaim memory that has been set aside for an
     * "Unregistered" text field.
     *
     * @param key Key to hash table of all Unregistered text fields
     */
    public void removeTextFieldForClosedWindow(String key)
    {
        _textFieldsHashtable.remove(key);
    }

    /**
     * Method to create a new "Unregistered" text field.
     *
     * @param rect The view rectangle to place the text over
     * @return the NSTextField
     */
    NSTextField createNewTextField(NSRect rect)
    {
        NSFont defaultFont = null;
        NSDictionary attributes = getFontAttributesForRect(rect);
        defaultFont = (NSFont)attributes.objectForKey("NSFont");
        int fontHeight = getHeightForFont(defaultFont);
        // Example: a 400 by 300 content view gives a 60-point font and a field at y 150, 400 wide.
        NSTextField textField = new NSTextField(new NSRect(0, rect.height()/2, rect.width(), fontHeight ));

        NSMutableAttributedString mutableAttributedString = new NSMutableAttributedString("Unregistered");
        mutableAttributedString.setAttributesInRange(attributes, _defaultRange);
        textField.setAttributedStringValue(mutableAttributedString);
        // With no background, bezel or border, and not editable, only the text shows over the
        // window content.
        textField.setDrawsBackground(false);
        textField.setBezeled(false);
        textField.setBordered(false);
        textField.setEditable(false);
        return textField;
    }

    /**
     * Method that figures out what font size we should use based on the
     * size of the view the text field will hover over.
     *
     * @param rect The view rectangle to place the text over
     * @return NSDictionary Dictionary of FONT, COLOR and STYLE info
     */
    NSDictionary getFontAttributesForRect(NSRect rect)
    {
        // The font size is 15% of the width, truncated to whole points by the cast below.
        double fontSize = rect.width() * .15;
        NSColor color = NSColor.blueColor().colorWithAlphaComponent((float).5);
        // Class-wide setting; if alpha were ignored, the half-transparent blue would draw opaque.
        NSColor.setIgnoresAlpha(false);
        NSFont font = NSFont.fontWithNameAndSize("Helvetica-Bold", (int)fontSize);
        // Values and keys pair by position: colour, font, paragraph style.
        NSDictionary attributes = new NSDictionary(
                                                   new Object[]{color, font, _defaultParagraphStyle},
                                                   new Object[]{"NSColor", "NSFont", "NSParagraphStyle"});
        return attributes;
    }

    /**
     * Method to get the height in pixels of the text string.
     *
     * @param font NSFont to get bounding rectangle for
     * @return int Pixel height
     */
    int getHeightForFont(NSFont font)
    {
        // The height of the font's bounding rectangle, truncated to whole pixels.
        NSSize size = font.boundingRectForFont().size();
        return (int)size.height();
    }
}
