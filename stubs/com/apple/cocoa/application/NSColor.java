/* Stand-in for Apple's Cocoa-Java NSColor: a calibrated white or RGB colour, kept by its components. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

/**
 * Keeps a calibrated colour as a colour-space name and four float components; the class methods
 * build the usual colours, and equality compares the space and every component.
 */
public abstract class NSColor extends NSObject {
    static final String WhiteSpace = "NSCalibratedWhiteColorSpace";
    static final String RGBSpace = "NSCalibratedRGBColorSpace";

    /** Read by colour wells: whether the user may choose a colour's opacity. */
    static boolean ignoresAlpha = true;

    NSColor() {
    }

    public static NSColor blackColor() {
        return new Calibrated(WhiteSpace, 0, 0, 0, 1);
    }

    public static NSColor lightGrayColor() {
        return new Calibrated(WhiteSpace, 2f / 3, 2f / 3, 2f / 3, 1);
    }

    public static NSColor blueColor() {
        return colorWithCalibratedRGB(0, 0, 1, 1);
    }

    public static NSColor redColor() {
        return colorWithCalibratedRGB(1, 0, 0, 1);
    }

    public static NSColor magentaColor() {
        return colorWithCalibratedRGB(1, 0, 1, 1);
    }

    public static NSColor purpleColor() {
        return colorWithCalibratedRGB(0.5f, 0, 0.5f, 1);
    }

    public static NSColor colorWithCalibratedRGB(float red, float green, float blue, float alpha) {
        return new Calibrated(RGBSpace, red, green, blue, alpha);
    }

    public static void setIgnoresAlpha(boolean flag) {
        ignoresAlpha = flag;
    }

    public abstract NSColor colorWithAlphaComponent(float alpha);

    public abstract String colorSpaceName();

    public abstract float redComponent();

    public abstract float greenComponent();

    public abstract float blueComponent();

    public abstract float alphaComponent();

    public abstract float whiteComponent();

    private static final class Calibrated extends NSColor {
        final String space;
        final float red, green, blue, alpha;

        Calibrated(String space, float red, float green, float blue, float alpha) {
            this.space = space;
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
        }

        public NSColor colorWithAlphaComponent(float alpha) {
            return new Calibrated(space, red, green, blue, alpha);
        }

        public String colorSpaceName() {
            return space;
        }

        public float redComponent() {
            return red;
        }

        public float greenComponent() {
            return green;
        }

        public float blueComponent() {
            return blue;
        }

        public float alphaComponent() {
            return alpha;
        }

        public float whiteComponent() {
            // For an RGB colour this returns the mean of red, green and blue, and redComponent
            // answers for a white colour. Cocoa raises an exception in both cases.
            return space.equals(WhiteSpace) ? red : (red + green + blue) / 3;
        }

        public boolean equals(Object other) {
            if (!(other instanceof Calibrated))
                return false;
            Calibrated c = (Calibrated)other;
            return c.space.equals(space) && c.red == red && c.green == green && c.blue == blue && c.alpha == alpha;
        }

        public int hashCode() {
            return java.util.Objects.hash(space, red, green, blue, alpha);
        }

        public String toString() {
            return red + " " + green + " " + blue;
        }
    }
}
