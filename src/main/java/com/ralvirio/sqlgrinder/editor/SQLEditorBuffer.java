package com.ralvirio.sqlgrinder.editor;

import com.apple.cocoa.application.NSTextStorage;
import com.apple.cocoa.application.NSTextView;
import com.apple.cocoa.foundation.NSRange;
import com.apple.cocoa.foundation.NSStringReference;

/**
 *
 * fairly reasonably sized buffer that knows where the lines are and that kind of thing
 */

public class SQLEditorBuffer {
    
    /**
     * Line breaks are recognised only by character 10.
     */
    private static final int RETURN = 10;
    
    NSTextStorage _textStorage;
    NSTextView _textView;
   
    int _insertionPoint = 0;
    int _currentLine = 0;
    
    /**
     * _lines[i] is the character offset where line i starts, and _lines[0] is always 0.
     */
    int[] _lines;
    int _numLines;
    
    /** Creates new SQLEditorBuffer */
    public SQLEditorBuffer(NSTextView textView) {
	_textView = textView;
	_textStorage = textView.textStorage();
	_numLines = 0;
	_lines = new int[25]; // 25 lines
    }
    
    //
    // an edit has been made update our stuff with the new edit information
    //
    public void processTextModification(int cursorPosition) {
	// the entire line array is re-initialized on every edit.
	reCalcLines();
    }
    
    
    public int getInsertionPoint() {
	return _insertionPoint;
    }
    
    public int getCurrentLine() {
	return _currentLine;
    }
    
    public int getCurrentColumn() {
	// Column is the offset from the start of the current line. A line index outside the table
	// yields 0.
	int lineCharacter = 0;
	
	// little error checking here...
	try {
	    // current Cursor pos minus the number of chars that come before this line
	    lineCharacter =  getInsertionPoint() - charForLine(getCurrentLine());
	} catch (ArrayIndexOutOfBoundsException e) {
	    lineCharacter = 0;
	}
	
	return lineCharacter;
    }
    
    public void handleSelectionChange(int newSelection){
		_insertionPoint = newSelection;
		
		// Uses the line table from the last reCalcLines.
		_currentLine = findLineForPos(_insertionPoint);
    }
    
    public int findLineForPos(int p){
		if (_numLines == 0)
		    return 0;
		
		int l = 0;
		int h = _numLines - 1;
		int a[] = _lines;
		
		while (l + 1 < h){
		    int mid = (l+h) >> 1;
		    if (a[mid] == p){
				return mid;
			}
		    if (a[mid] > p){
				h = mid;
			} else {
				l = mid;
			}
		}
		if (l == h || a[h] > p){
		    return l;
		}
		
		return h;
    }
	
    /** recalculates all the line info **/
    void reCalcLines(){
		NSStringReference ms = _textStorage.stringReference();
		int mslength = _textStorage.length();
		int numLines = 0;
		for (int i = 0; i < mslength; i++) {
		    if (ms.characterAtIndex(i) == RETURN) {
				numLines++;
			}
		}
		if (mslength > 0){ // check if the last line ends on a RETURN.  If not, count it as a line too.
		    if (ms.characterAtIndex(mslength - 1) != RETURN) {
				numLines++;
			}
		}
		// Example: "ab\ncd" gives {0, 3} with _numLines 2. "ab\n" also gives {0, 3} and 2 lines,
		// the second one empty. Empty text gives 1 line.
		int la[] = new int[numLines + 3];
		int line = 1;
		la[0] = 0;
		for (int i = 0; i < mslength; i++){
		    if (ms.characterAtIndex(i) == RETURN) {
				la[line] = i+1;
				line++;
			}
		}
		_lines = la;
		_numLines = line;
    }
		
    /**
     * returns a substring from the TextStorage in the range specified by the line number
     * Zero indexed line numbers properly skip any RETURN that might be on the last line
     */
    public String stringForLine(int i, boolean hasRETURN) {
	int startIndex = 0;
	int endIndex = _textStorage.length();
	    
	// An index at or past _numLines keeps start 0 and end at the text length.
	if (i < _numLines) { startIndex = _lines[i]; }
	    
	if ((i + 1) < _numLines) { endIndex = _lines[i + 1]; }
	    
	if (hasRETURN) {
	    return(_textStorage.stringReference().substringWithRange(new NSRange(startIndex, (endIndex - startIndex))));
	} else {
	    if (startIndex == endIndex) {
		// we have an empty line basicially
		return ("");
	    } else {
		// Drops the final character only when it is a return; the last line may not end with one.
		return(_textStorage.stringReference().substringWithRange(new NSRange(startIndex, ((endIndex - startIndex) - (_textStorage.stringReference().characterAtIndex(endIndex - 1) == RETURN ? 1 : 0)))));
	    }
	}	    
    }
    
    public NSRange beginningLineCharforChar(int ch){
		int ln = findLineForPos(ch);
		
		return new NSRange(charForLine(ln), numCharsInLine(ln));
    }
    
    public int charForLine(int lineNum){
		return _lines[lineNum];
    }
    public int numCharsInLine(int lineNum){
		// For the last line the count runs one past the text end. Example: "ab\ncd" has length 5
		// and the last line starts at 3, giving 6 - 3 = 3.
		int l = _textStorage.length() + 1;
		if (lineNum + 1 < _numLines){
		    l = _lines[lineNum + 1];
		}
		return (l - _lines[lineNum]);
    }
    
    public void dumpData() {
    }
    
    /** 
     * returns a block of text surrounding the character position specified.
     * If the cursor is in a block of actual text from begin of line to end, 
     * then the entire block will be returned.  If the text block is empty
     * no text will be returned.
     */    
    public String getCodeBlock(int startSearchingPos) {
	// A line of length 0 or 1, which is only its return, counts as blank. The returned block keeps
	// its returns.
	StringBuffer code = new StringBuffer();
	int count = 0;
	int startIndex =0;
		
	// don't die if we're on blank line
	if (beginningLineCharforChar(startSearchingPos).length() > 1) {
	    
	    // find how far it goes down
	    count = findLineForPos(startSearchingPos);
	    // search until we find a blank line
	    while (stringForLine(count, true).length() > 1) {
		count++;
		// don't die if we aint got no more lines
		if (count > _numLines) {
		    count--;
		    break;
		}
	    }
	    
	    // Last non-blank line below the cursor, or the last line when the text runs out.
	    int endIndex = (count - 1);
	    
	    // find how far it goes up
	    count = findLineForPos(startSearchingPos);
	    // search until we find a blank line
	    while (stringForLine(count, true).length() > 1) {
		count--;
		// don't die if we aint got no more lines
		if (count < 0) {
		    count++;
		    break;
		}
	    }

	    if (count != 0) {
		startIndex = count + 1;
	    } else {
		startIndex = count;
	    }
	    
	    // collect the lines of the block into a String
	    for (int x = startIndex; x < (endIndex + 1); x++) {
		code.append(stringForLine(x, true));
	    }
	}
	
	return code.toString();
    }
    
}
