package de.syralio.assist.estimate;

/**
 * Declared by PositionTracker and PoseEstimator; no member of it is used.
 */
public class AttitudeSolver {
}
