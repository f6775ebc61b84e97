package com.ralvirio.sqlgrinder.editor;

import com.apple.cocoa.foundation.NSStringReference;

import java.io.PrintStream;
import java.util.ArrayList;

/**
 * Set of strings kept as char arrays in an open-addressed table. Strings gathered by add() become
 * searchable only after finish() builds the table.
 */
public class Constants {

    /** Strings get added to this list before being finish()ed. */
    ArrayList stringList;
    
    /** true while the table has not been rebuilt by finish() after strings were added **/
    boolean dirty;
    
    /** the actual hash table **/
    char[][] hashTable;

    /** determines the size of the hash table relative to the number of strings. */
    float mulConst = 4.0f;
    
    /**
     * Shared by every contains(String) call with 50 characters or fewer, so those calls allocate
     * nothing.
     */
    char[] tempArray = new char[50]; // temp array for contains methods
    
    int maxLen;
    int minLen;
    
    public Constants() {
	dirty = true;
	stringList = new ArrayList();
    }
    
    /** set the multiplication constant used to set the size of the hash table
     *  relative to the length of the list supplied.  The default is 4.
     *
     * @param nmulConst the new multiplication constant
     */
    
    public void setMulConst(float nmulConst) {
	mulConst = nmulConst;
    }
    /** add a String into the pool **/
    public void add(String o){
	stringList.add(o);
	dirty = true;
    }
    
    public void add(String[] a) {
	for (int i = 0; i < a.length; i++) {
	    stringList.add(a[i]);
	}
	dirty = true;
    }
    
    /**
     * must be called once all strings have been added to the hash.
     */
    
    public void finish() {
	// store the length of the constant list length
	int numEls = stringList.size();
		
	// compute the array size to use based on the list length
	int nelms = (int) (numEls * mulConst);
	
	// we want it to always be odd
	if ((nelms & 0x1) == 0) {
	    // Zero strings give a size of 0, bumped to 1, so the table always has at least one slot.
	    // Example: 10 strings times 4.0 gives 40, which becomes 41.
	    nelms++;
	}
	
	// allocate the hash table.
	hashTable = new char[nelms][];
	
	String string = null;
	char[] chars = null;
	maxLen = -1;
	// With no strings, minLen stays 1000 and maxLen stays -1.
	minLen = 1000;
	
	for (int x = 0; x < stringList.size(); x++) {
	    int hash;
	    
	    // get the element from storage
	    string = (String) stringList.get(x);

	    chars = new char[string.length()];
	    string.getChars(0, chars.length, chars, 0);

	    // compute the hashed key for it
	    hash = hash (chars, 0, chars.length, nelms);

	    // find a slot in the hashed table for it
	    while (hashTable[hash] != null) {
		// Linear probing that wraps to slot 0. The contains methods walk the same sequence and
		// stop at the first empty slot, so both must use the same step and wrap.
		hash = ((hash + 1) < nelms) ? hash + 1 : 0;
	    }
		
	    // OK we have the slot, so assign the element to it.
	    hashTable[hash] = chars;
		   
	    if (chars.length > maxLen) {
		maxLen = chars.length;
	    }
	    
	    if (chars.length < minLen) {
		minLen = chars.length;
	    }
	}
	
	// Once the table is built, the source list is released. The table holds the only copy of the
	// strings.
	stringList = null;
	dirty = false;
    }
    
    /** returns true if the string is in the table. **/
    
    public boolean contains (String sp) {
	int l = sp.length();
	
	// Longer strings get their own array because tempArray holds only 50 characters.
	if (l > 50) {
	    char[] tempstr = new char[l];
	    sp.getChars(0, l, tempstr, 0);
	    return (contains( tempstr, 0, l));
	} else {
	    sp.getChars(0, l, tempArray, 0);
	    return(contains(tempArray, 0, l));
	}
	
    }
    
    /**
     * Looks up the characters from start to start+l-1. l must be at least 1 because hash reads the
     * character at start+l-1.
     */
    public boolean contains(NSStringReference sp, int start, int l) {
	char[][] harray = hashTable;
	int m = harray.length;
	int key = hash(sp, start, l, m);
	char[] ents = null;
	
	for (ents = harray[key]; 
	     ents != null;
	     ents = harray[key]) {
	    // Only entries of the same length are compared character by character. Any other entry
	    // just moves the probe on.
	    if (ents.length == l) {
		int i = 0;
		int j = start;
		
		// advance while the characters match
		while (i < l && ents[i] == sp.characterAtIndex(j)) {
		    i++;
		    j++;
		}
		if (i == l) {
		    return true;
		}
	    }
	    key++;
	    if (key >= m) key = 0;
	}
	return false;
    }
    
    public boolean contains(char[] sp, int start, int l) {
	char[][] harray = hashTable;
	int m = harray.length;
	int key = hash(sp, start, l, m);
	char[] ents = null;
	
	for (ents = harray[key]; 
	     ents != null;
	     ents = harray[key]) {
	    if (ents.length == l) {
		int i = 0;
		int j = start;
		
		// advance while the characters match
		while (i < l && ents[i] == sp[j]) {
		    i++;
		    j++;
		}
		if (i == l) {
		    return true;
		}
	    }
	    key++;
	    if (key >= m) key = 0;
	}
	return false;
    }
    
    /** computes and returns the hashed key for the element specified,
     *  a value between 0 and m.
     */
    public int hash (char[] sp, int start, int l, int m){
	// Example: "ab" with m = 41 gives (97<<2) + 2*98 = 584, and 584 % 41 = 10.
	int out = sp[start];
	
	// shift up by two
	out = out << 2;
	
	// our key is out = ((start_char << 2) + (str.len) * last_char) % m
	out = (out + l * sp[start + l - 1]) % m;
	
	// out is negative only when the sum overflows int. The result lies in 0..m-1.
	if (out < 0) out = -out;
	
	return (out);
    }
    
    /**
     * Must compute exactly what the char[] version does, or lookups on NSStringReference miss keys
     * stored from char arrays.
     */
    public int hash (NSStringReference sp, int start, int l, int m){
	int out = sp.characterAtIndex(start);
	
	// shift up by two
	out = out << 2;
	
	// our key is out = ((start_char << 2) + (str.len) * last_char) % m
	out = (out + l * sp.characterAtIndex(start + l - 1)) % m;
	
	if (out < 0) out = -out;
	
	return (out);
    }
    	
    /**
     * A run is a stretch of consecutive occupied slots. With an empty table numRuns is 0 and the
     * average prints as NaN.
     */
    public void stats(java.io.PrintStream out) {
	int pops = 0;
	// This local hides the field of the same name and counts run length, not string length.
	int maxLen = 0;
	int numRuns = 0;
	int currentRun = 0;
	boolean zeroRun = true;
	
	out.println("Stats for the constants table.");
	   	
	for (int i = 0; i < hashTable.length; i++) {
	    char[] t = hashTable[i];
		    
	    // is the current element empty and we are currently in an empty run?
	    if (zeroRun == true && t == null) {
		// yes it is.
		continue;
	    } else if (zeroRun == true && t != null) {
		// the first fill, starting a new run.
		zeroRun = false;
		pops++;
		numRuns++;
		currentRun = 1;
		continue;
	    } else if (zeroRun == false && t == null) {
		// just hit the end of a run.
		if (currentRun > maxLen) maxLen = currentRun;
		currentRun = 0;
		zeroRun = true;
		continue;
	    } else if (zeroRun == false && t != null) {
		// in a run, so increase by one
		currentRun++;
		pops++;
		continue;
	    }
	}
	
	// get the current run length.
	if (currentRun > maxLen) maxLen = currentRun;
	
	out.println (pops + " elements in a " + hashTable.length + " size table.");
	
	double load = ((double)pops / (double) hashTable.length);
	out.println((load * 100) + "% table usage.");
	
	double avgFillRunLen = (double) pops / (double) numRuns;
	
	out.println(numRuns + " runs total.");
	out.println("avg run length = " + avgFillRunLen + ", " +
		    "max run length = " + (maxLen));
    }
}
