/*
 * Fuses three input streams into a position estimate: onPosition and onDeviceContext write a
 * position fix into the shared state array, the SensorHub callback writes three sensor vectors
 * into it, and each then runs process once. Process feeds the gravity estimator and the two
 * heading components until each reports readiness, then on every call runs PoseTracker and, for
 * sensor-triggered calls, reports fused and path positions to the listener. The validity flags are
 * cleared at the end of each process call, so when calls do not overlap each one sees only the
 * input that triggered it.
 */
package de.syralio.assist.estimate;

import android.content.Context;
import android.util.Log;

import de.syralio.assist.data.DeviceContext;
import de.syralio.assist.data.Position;
import de.syralio.assist.sensor.SensorHub;
import de.syralio.assist.sensor.Vector3;
import de.syralio.assist.io.net.rpc.result.PositionImpl;
import de.syralio.assist.utils.BufferedFileLogger;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;

public class PositionTracker {

	double altitude;

	double sigma;

	double lastTime;

	double magneticX, magneticY, magneticZ;

	/**
	 * Set to 1 by the sensor callback and by position input respectively, and reset to 0 at the
	 * end of process.
	 */
	private int rangingValid;
	private int positionValid;

	int sampleCount = 0;
	private int sensorFlag = 0;
	int lagLength = 242;
	int bufferSize = lagLength + 1297;
	int historyLength = 155;
	int maxHistory = 19999;
	int windowSize = 5;
	int dimension = 2;

	double[][] historyMatrix = new double[maxHistory][20];
	double[][] historyCovariance = new double[historyLength][3];
	float[] sampleBuffer = new float[10001];
	int bufferIndex = 0;



	int sampleCountLatched = 0;
	int cursor = 0;

	/**
	 * Shared record: [0] wall-clock millis of the last input, [1] and [2] position x and y, [3–5]
	 * samples[1], [6–8] samples[2], [9–11] samples[0], [12] shifted time, [13] line-of-sight
	 * length, [14] sigma.
	 */
	double[] state = new double[15];

	float[][] rawPoints = new float[windowSize][2];
	float[][] interpolatedPoints = new float[windowSize][2];
	float[][] output = new float[dimension][8];
	int stepSize = 3;
	int stepCount = 50;
	int stepLimit = 6;

	KalmanFilter imuModel = new KalmanFilter();

	private float[][] identityMatrix = { { 1.0f, 0.0f }, { 0.0f, 1.0f } };

	StepDetector stepDetector = new StepDetector();

	AttitudeMath matrixHelper = new AttitudeMath();

	AttitudeSolver solver = new AttitudeSolver();

	PoseEstimator estimator = new PoseEstimator();

	PathTracker motionModel = new PathTracker();

	PoseTracker poseTracker = new PoseTracker(motionModel);

	Array2DRowRealMatrix rotationMatrix = new Array2DRowRealMatrix(matrixHelper.toDoubleMatrix(identityMatrix));

	GravityEstimator gravityEstimator = new GravityEstimator();

	int stationaryFlag = 0;

	HeadingModel headingModel = new HeadingModel();

	HeadingEstimator headingEstimator = new HeadingEstimator();

	int headingReady = 0;
	int headingCounter = 0;

	private float biasX = 0f;
	private float biasY = 0f;

	private float[] residuals = new float[2];
	private boolean residualsFlag = false;

	double lastDistance = -1;
	double lastStamp = -1;

	private int index = 0;

	private boolean active = true;

	/**
	 * Z carries a tag rather than an altitude: -1.0 marks the fused estimate and -2.0 the path
	 * estimate, matching listener ids 1 and 2.
	 */
	PositionImpl originPosition = new PositionImpl(0, 0, 0.0);
	PositionImpl fusedPosition = new PositionImpl(0, 0, -1.0);
	PositionImpl pathPosition = new PositionImpl(0, 0, -2.0);

	private SensorHub.SampleListener callback = createCallback();

	private Tracker.PositionCallback listener;

	BufferedFileLogger logger;

	private boolean loggingEnabled = false;


	public PositionTracker(Context context, Tracker.PositionCallback listener) {
		this.listener = listener;

		logger = new BufferedFileLogger(context);
	}

	public void reset() {
		motionModel.requestReset();
	}

	public void update() {
		process(true);
	}

	public void process(boolean calculateResidual) {
		logVector(state);

		// process gravity data
		if (stationaryFlag == 0) {
			// Skips work while x and y are zero, i.e. before any position has been written.
			if (Math.abs(state[1]) + Math.abs(state[2]) > 1e-10) {
				if (positionValid == 1) {
					// Fed only from position-triggered calls, and never again once getState
					// returns nonzero.
					gravityEstimator.update(state[1], state[2]);
					stationaryFlag = gravityEstimator.getState();
				}
			}
		}
		if (headingReady == 0) {
			if (Math.abs(state[1]) + Math.abs(state[2]) > 1e-10) {
				if (rangingValid == 1) {
					// Heading components are fed only from sensor-triggered calls, with samples[0]
					// as the first vector and samples[2] as the second.
					headingModel.update(state[9], state[10], state[11], state[6] , state[7], state[8]);
					headingReady = headingModel.getState();
				}
			}
		}

		// process heading data
		if (headingCounter == 0) {
			if (Math.abs(state[1]) + Math.abs(state[2]) > 1e-10) {
				if (rangingValid == 1) {
					headingEstimator.update(state[9], state[10], state[11], state[6] , state[7], state[8]);
					headingCounter = headingEstimator.getState();
				}
			}
		}

		// All three gates must equal exactly 1; a gate that settles on another nonzero value stops
		// being fed yet keeps tracking off.
		if (stationaryFlag == 1 && headingReady == 1 && headingCounter == 1) {
			// tracker ready
			poseTracker.update(state, rangingValid, positionValid, rawPoints, interpolatedPoints, output);

			fusedPosition.setX(output[0][0]);
			fusedPosition.setY(output[1][0]);
			fusedPosition.setZ(-1.0);

			pathPosition.setX(motionModel.getEstimatedX());
			pathPosition.setY(motionModel.getEstimatedY());
			pathPosition.setZ(-2.0);

			// Estimates reach the listener only on sensor-triggered calls; position-triggered
			// calls update the tracker without reporting.
			if (rangingValid == 1) {
				listener.onEstimate(fusedPosition, 1);
				listener.onEstimate(pathPosition, 2);
			}
		}

		positionValid = 0;
		rangingValid = 0;
	}

	private void logState() {
		if(loggingEnabled) {
			logger.log(positionValid + ";" + rangingValid + ";" + lastStamp + "\n");
		}
	}


	private void logVector(double[] state) {
		if(loggingEnabled) {
			logger.log(
					state[0] + ";" +
							state[1] + ";" +
							state[2] + ";" +
							state[3] + ";" +
							state[4] + ";" +
							state[5] + ";" +
							state[6] + ";" +
							state[7] + ";" +
							state[8] + ";" +
							state[9] + ";" +
							state[10] + ";" +
							state[11] + ";" +
							lastDistance + ";" +
							sigma + ";" +
							lastTime + ";" +
							magneticX + ";" +
							magneticY + ";" +
							magneticZ + ";"
			);

			logState();

			// flush when idle and enough lines are buffered
			if(logger.isIdle() && logger.getBufferedCount() > 250) {
				logger.flush();
			}
		}
	}


	/**
	 * x and y go into state before process runs so the gates see the fix; Z goes to altitude only,
	 * and the listener gets the raw position after processing.
	 */
	public void onPosition(Position position) {
		if (position != null) {
			positionValid = 1;

			state[0] = System.currentTimeMillis();
			state[1] = position.getX();
			state[2] = position.getY();
			altitude = position.getZ();

			lastTime = position.getTime();
			sigma = position.getSigma();

			update();

			listener.onPosition(position);
		}
	}

	public void onDeviceContext(DeviceContext context) {
		if (context != null) {
			if (context.getBelief() != null) {
				Position position = context.getBelief().getPosition();
				// The line-of-sight length becomes state[13] and the logged distance.
				lastDistance = context.getBelief().getLOS().length();

				positionValid = 1;

				state[0] = System.currentTimeMillis();
				state[1] = position.getX();
				state[2] = position.getY();
				altitude = position.getZ();

				lastTime = position.getTime() - 2.0;
				sigma = position.getSigma();

				lastStamp = position.getLatestTimeStamp();

				state[13] = lastDistance;
				state[12] = lastTime;

				update();

				listener.onPosition(position);
			}
		}
	}

	private SensorHub.SampleListener createCallback() {
		return new SensorHub.SampleListener() {

			@Override
			public void onSamples(Vector3[] samples) {
				// Any exception, such as an array with fewer than four vectors, is logged and
				// dropped before process runs; state entries written before the failure keep their
				// new values.
				try {
					state[0] = System.currentTimeMillis();

					state[3] = samples[1].x;
					state[4] = samples[1].y;
					state[5] = samples[1].z;

					state[6] = samples[2].x;
					state[7] = samples[2].y;
					state[8] = samples[2].z;

					state[9] = samples[0].x;
					state[10] = samples[0].y;
					state[11] = samples[0].z;

					// Copies the latest sigma from position input so it travels with each
					// sensor-driven state row.
					state[14] = sigma;

					magneticX = samples[3].x;
					magneticY = samples[3].y;
					magneticZ = samples[3].z;

					rangingValid = 1;

					update();
				} catch(Exception ex) {
					Log.e(PositionTracker.class.getSimpleName(), ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "Error");
				}
			}
		};
	}

	public SensorHub.SampleListener getCallback() {
		return callback;
	}

	public void flushLog() {
		if(logger.getBufferedCount() > 0) {
			logger.flush();
		}
	}

	/**
	 * Names the log file with a timestamp; lines are only buffered while loggingEnabled is true.
	 */
	public void startLogging() {
		logger.setFileName(BufferedFileLogger.timestamp() + "_data.log");

		loggingEnabled = true;
	}

	public float stopLogging() {
		loggingEnabled = false;
		// Summed before flushing, so buffered entries still count though flush empties the buffer;
		// logging is switched off first so process stops adding lines.
		float fileSize = logger.getFileSize() + logger.getBufferedCount();
		logger.flush();
		return fileSize;
	}
}
