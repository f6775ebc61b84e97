package com.ralvirio.sqlgrinder;

import com.ralvirio.utils.RegistrationUtils;
import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

/**
 * A simple class for storing and retrieving registration information
 */
public class Registration {

    // register key
    private static final String SGAPP = "SGApp";

    // all of the data that we will reference
	NSData _registrationData = null;
    /**
     * Stays -1 only until the constructor loads or creates the record.
     */
    long _firstUsed = -1;
    /**
     * Empty strings are written on first use, so both parts are non-null unless saveSerialNumber
     * is given null.
     */
    String _serialPartOne = "";
    String _serialPartTwo = "";

    public Registration () throws Exception
    {
        // load the registration data, creating it with the current date on first use
        getRegistrationDataFromDefaults();
    }

    // return the first used value
    public long getFirstUsed () {
        return _firstUsed;
    }

    // return the first part of the serial number
    public String getSerialPartOne () {
        return _serialPartOne;
    }

    // return the second part of the serial number
    public String getSerialPartTwo () {
        return _serialPartTwo;
    }

    // retrieve the registration information from the default dictionary
    private void getRegistrationDataFromDefaults ()
    throws Exception
    {
        NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
        _registrationData = defaults.dataForKey(SGAPP);

        // First run: the record is the current time in milliseconds as a Long, then the two serial
        // parts, written with Java object serialization. RegistrationUtils reads back these same
        // bytes, so the write order must not change.
        if (_registrationData == null)
        {
            ByteArrayOutputStream bAOutStream = new ByteArrayOutputStream(100);
            ObjectOutputStream oOutStream = new ObjectOutputStream(bAOutStream);
            
            oOutStream.writeObject(new Long((new Date()).getTime()));
            oOutStream.writeObject(_serialPartOne);
            oOutStream.writeObject(_serialPartTwo);
            
            
            NSData data = new NSData(bAOutStream.toByteArray());
            oOutStream.close();
            
            defaults.setObjectForKey(data, SGAPP);
            _registrationData = data;
            // The first-use time is read back from the bytes just stored rather than from the Date
            // above.
            _firstUsed = RegistrationUtils.getFirstUsed(_registrationData.bytes(0, _registrationData.length()));
        }
		else
        {
            byte[] bytes = _registrationData.bytes(0, _registrationData.length());
            _firstUsed = RegistrationUtils.getFirstUsed(bytes);
            _serialPartOne = RegistrationUtils.getSerialPartOne(bytes);
            _serialPartTwo = RegistrationUtils.getSerialPartTwo(bytes);
		}
    }

    // save the serial number to the defaults
    public void saveSerialNumber (String partOne, String partTwo)
    throws Exception
    {
        NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
        ByteArrayOutputStream bAOutStream = new ByteArrayOutputStream(100);
        ObjectOutputStream oOutStream = new ObjectOutputStream(bAOutStream);

        // The original first-use time is kept, so saving a serial number does not reset it.
        oOutStream.writeObject(new Long(_firstUsed));
        oOutStream.writeObject(partOne);
        oOutStream.writeObject(partTwo);

        NSData data = new NSData(bAOutStream.toByteArray());
        oOutStream.close();
        defaults.setObjectForKey(data, SGAPP);
        _registrationData = data;
        _serialPartOne = partOne;
        _serialPartTwo = partTwo;
    }

    public boolean testSerialNumber ()
    throws Exception
    {
        boolean success = false;
        // A null part counts as a failed test without calling RegistrationUtils.
        if (getSerialPartOne() != null && getSerialPartTwo() != null )
            success = RegistrationUtils.testSerialNumber(getSerialPartOne(), getSerialPartTwo());

        return success;
    }

    public boolean shortTimeHasElapsed () {
		boolean success = false;
		
        success = RegistrationUtils.shortElapsed(getFirstUsed());
		
		return success;
    }

    public boolean longTimeHasElapsed () {
		boolean success = false;
		
		success = RegistrationUtils.longElapsed(getFirstUsed());
		
		return success;
    }

	// returns the number of days since first use, never less than one
    public static long getNumberOfDaysUsed (long firstUsed) {
        long diffTime = (new Date()).getTime() -firstUsed;
        // Rounds to the nearest whole day. For example, 36 hours gives 1.5, which rounds to 2, and
        // 11 hours gives 0, which is raised to 1. A future firstUsed also gives 1.
        long diffDays = Math.round((double)diffTime/(24.0d*60.0d*60.0d*1000.0d));
        if (diffDays < 1)
			diffDays = 1;
        return diffDays;
    }

}// end Registration.java
