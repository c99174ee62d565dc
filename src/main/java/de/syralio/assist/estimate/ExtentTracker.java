package de.syralio.assist.estimate;

/**
 * Declared by PathTracker; no member of it is used.
 */
public class ExtentTracker {
}
