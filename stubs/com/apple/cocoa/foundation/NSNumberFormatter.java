/* Stand-in for Apple's Cocoa-Java NSNumberFormatter: keeps the format and whether fractions are allowed. */
package com.apple.cocoa.foundation;

public class NSNumberFormatter extends NSFormatter {
    private String format = "";
    private boolean allowsFloats = true;

    public NSNumberFormatter() {
    }

    public void setFormat(String aFormat) {
        format = aFormat;
    }

    public String format() {
        return format;
    }

    public void setAllowsFloats(boolean flag) {
        allowsFloats = flag;
    }

    public boolean allowsFloats() {
        return allowsFloats;
    }
}
