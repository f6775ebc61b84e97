package com.ralvirio.utils;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.zip.Adler32;

/**
 * Provides utility methods to check validity of simple serial numbers.
 *
 * THIS IS NOT SECURE!!!
 */


public class RegistrationUtils
{
    private static final String _monkey = "45908514564734875345435445443898";
    /**
     * 1000*60*60*24*15 = 1,296,000,000 ms, which is 15 days. It still fits in int arithmetic
     * before widening to long.
     */
    private static final long shortValue = 1000*60*60*24*15; // 24h 60m 60s 1000ms 15days

    //	public method to test whether the serial number is a valid serial number.
    //
    public static boolean testSerialNumber(String userSerial, String otherNumberPart)
    {
        // Valid when otherNumberPart equals the uppercase hex Adler-32 checksum of the fixed
        // prefix plus userSerial. Long.toHexString writes no leading zeros, so the expected part
        // must not have them either.
        String comboString = _monkey + userSerial;
        Adler32 adler = new Adler32();
        // getBytes uses the platform default charset.
        adler.update(comboString.getBytes());
        String shouldBe = Long.toHexString(adler.getValue()).toUpperCase();
        return shouldBe.equals(otherNumberPart);
    }

    //	method to see if the short period has expired.
    //
    public static boolean shortElapsed(long test)
    {
        Date now = new Date();
        Date thenDate = null;
        if (test > 0)
        {
            // test is a first-use time in milliseconds. The short period ends 15 days after it;
            // longElapsed allows 30.
            thenDate = new Date(test+shortValue);
        }
        return (now.compareTo(thenDate) > 0);
    }

    //	method to see if the longer period has expired.
    //
    public static boolean longElapsed(long test)
    {
        Date now = new Date();
        Date thenDate = null;
        if (test > 0)
        {
            thenDate = new Date(test+(shortValue*2));
        }
        return (now.compareTo(thenDate) > 0);
    }

    // method to get time first used from serialized long value.
    public static long getFirstUsed(byte[] bytes) throws Exception
    {
        // The byte stream holds three objects in order: a Long first-use time, then serial part
        // one, then serial part two. Each reader skips the objects before the one it returns.
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInputStream is = new ObjectInputStream(bis);
        Long returnValue = (Long)is.readObject();
        is.close();
        return returnValue.longValue();
    }

    // method to read serialized first part of serial number, stored after the first-used value.
    public static String getSerialPartOne(byte[] bytes) throws Exception
    {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInputStream is = new ObjectInputStream(bis);
        is.readObject();
        String returnValue = (String)is.readObject();
        is.close();
        return returnValue;
    }

    // method to read serialized second part of serial number, stored after the first part.
    public static String getSerialPartTwo(byte[] bytes) throws Exception
    {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInputStream is = new ObjectInputStream(bis);
        is.readObject();
        is.readObject();
        String returnValue = (String)is.readObject();
        is.close();
        return returnValue;
    }
}
