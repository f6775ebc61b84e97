/* Stand-in for Apple's Cocoa-Java NSProgressIndicator: keeps its values; nothing is drawn. */
package com.apple.cocoa.application;

/**
 * Keeps animation flags and a value, with a range of 0 to 100 by default. Nothing is drawn.
 */
public class NSProgressIndicator extends NSView {
    boolean animating, indeterminate = true, threadedAnimation;
    double value, minValue, maxValue = 100;

    public void startAnimation(Object sender) {
        animating = true;
    }

    public void stopAnimation(Object sender) {
        animating = false;
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public void setIndeterminate(boolean flag) {
        indeterminate = flag;
    }

    public void setUsesThreadedAnimation(boolean flag) {
        threadedAnimation = flag;
    }

    public void setDoubleValue(double doubleValue) {
        value = doubleValue;
    }

    public void incrementBy(double delta) {
        value += delta;
    }

    public void setMinValue(double newMinimum) {
        minValue = newMinimum;
    }

    public void setMaxValue(double newMaximum) {
        maxValue = newMaximum;
    }
}
