/* Stand-in for Apple's Cocoa-Java NSScriptCoercionHandler: converts AppleScript values between classes. */
package com.apple.cocoa.foundation;

public class NSScriptCoercionHandler extends NSObject {
    private static final NSScriptCoercionHandler shared = new NSScriptCoercionHandler();

    private NSScriptCoercionHandler() {
    }

    public static NSScriptCoercionHandler sharedCoercionHandler() {
        return shared;
    }

    public Object coerceValueToClass(Object value, Class toClass) {
        if (value == null || toClass.isInstance(value))
            return value;
        if (toClass == String.class)
            return String.valueOf(value);
        if (value instanceof String && (toClass == Integer.class || toClass == Number.class)) {
            String s = ((String)value).trim();
            try {
                return Integer.valueOf(s);
            } catch (NumberFormatException e) {
                if (toClass == Integer.class)
                    return null;
            }
            try {
                return Double.valueOf(s);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Any other pair of classes gives null in this stub, and it has no way to register
        // coercers, unlike Cocoa, which also tries the coercers registered with it.
        return null;
    }
}
