/* Stand-in for Apple's Cocoa-Java NSData: an immutable run of bytes. */
package com.apple.cocoa.foundation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class NSData extends NSObject {
    byte[] data;

    public NSData(File file) {
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            data = new byte[0];
        }
    }

    public NSData(byte[] bytes) {
        data = bytes.clone();
    }

    public int length() {
        return data.length;
    }

    public byte[] bytes(int offset, int length) {
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    public boolean equals(Object other) {
        return other instanceof NSData && Arrays.equals(((NSData)other).data, data);
    }

    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
