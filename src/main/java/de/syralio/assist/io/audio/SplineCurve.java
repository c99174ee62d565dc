/*
 * Eases a value from startValue to endValue along a cubic whose slope is zero at both ends of the
 * time range, and also gives the integral of that curve. Both setters recompute the shared
 * curvature, so they can be called in either order. evaluateClamped holds the end values outside
 * the range. valueAt integrates from startTime without clamping and adds offset.
 */
package de.syralio.assist.io.audio;

public class SplineCurve {

    private double startValue = 0.0;
    private double endValue = 0.0;

    private double startTime = 0.0;
    private double endTime = 0.0;

    private double curvature = 0.0;
    private double span = 1.0;
    private double offset = 0.0;

    public void setEndpoints(double start, double end) {
        startValue = start;
        endValue = end;
        curvature = computeCurvature();
    }

    public void setTimeRange(double start, double end) {
        startTime = start;
        endTime = end;
        span = endTime - startTime;
        curvature = computeCurvature();
    }

    public void setOffset(double value) {
        offset = value;
    }

    private double quarticTerm(double t) {
        return Math.pow(t, 4.0)/12 - span * Math.pow(t, 3.0)/6;
    }

    public double valueAt(double t) {
        return curvature * quarticTerm(t - startTime) + (t - startTime) * startValue + offset;
    }

    public double evaluateClamped(double t) {
        curvature = computeCurvature();
        if(t < startTime) {
            return startValue;
        } else if(t > endTime) {
            return endValue;
        } else {
            // Example: start 0, end 1 and span 2 give a curvature of -0.75. Midway, with t -
            // startTime = 1, the value is -0.75 * (1/3 - 1) = 0.5. At t = endTime the bracket is
            // -span³/6, so the result is exactly endValue.
            return curvature * (Math.pow(t - startTime, 3.0)/3.0 - span * Math.pow(t - startTime, 2.0)/2.0) + startValue;
        }
    }



    private double computeCurvature() {
        return -6.0 * (endValue - startValue) / Math.pow(span, 3.0);
    }

}
