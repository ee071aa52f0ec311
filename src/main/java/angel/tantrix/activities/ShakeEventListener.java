package angel.tantrix.activities;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Reports a shake after at least 3 strong movements, each under 200 ms after the previous one and
 * all under 400 ms after the first.
 */
public class ShakeEventListener implements SensorEventListener 
{ 
	/** Minimum movement force to consider. */
	private static final int MIN_FORCE = 10; 

	/** 
	 * Minimum number of movements in a shake gesture. 
	 */
	private static final int MIN_DIRECTION_CHANGE = 3; 

	/** Maximum pause between movements. */
	private static final int MAX_PAUSE_BETWEEN_DIRECTION_CHANGE = 200; 

	/** Maximum allowed time for shake gesture. */
	private static final int MAX_TOTAL_DURATION_OF_SHAKE = 400; 

	/** Time when the gesture started. */
	public long firstShakeTime = 0; 

	/** Number of movements in the current gesture. */
	public int shakeCount = 0; 

	/** The last x reading. */
	public float lastX = 0; 

	/** The last y reading. */
	public float lastY = 0; 

	/** The last z reading. */
	public float lastZ = 0; 
	
	public long lastShakeTime;

	public OnShakeListener listener; 

	/** 
	 * Interface for shake gesture. 
	 */
	public interface OnShakeListener { 
		public void onShake(); 
	} 

	public final void resetState() 
	{ 
		firstShakeTime = 0; 
		shakeCount = 0; 
		lastShakeTime = 0; 
		lastX = 0; 
		lastY = 0; 
		lastZ = 0; 
	} 

	/** 
	 * Sets the shake listener. 
	 */
	public void setOnShakeListener(OnShakeListener listener) { 
		this.listener = listener; 
	} 

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {} 

	@Override
	public void onSensorChanged(SensorEvent event)
	{ 
		float x = event.values[0]; 
		float y = event.values[1]; 
		float z = event.values[2]; 

		// Compares the sum of the axes rather than each axis. Readings (0, 0, 9.8) then (12, 0,
		// 9.8) give 12, which is over 10. A +5 change on x together with -5 on y gives 0 and is
		// not counted.
		float totalMovement = Math.abs(x + y + z - lastX - lastY - lastZ); 

		if(totalMovement > MIN_FORCE) 
		{ 

			// allow only valid shake events 
			long now = System.currentTimeMillis(); 

			// store first movement time 
			if (firstShakeTime == 0) 
			{ 
				// On the first movement the gap below is 0, so it passes and shakeCount becomes 1.
				firstShakeTime = now; 
				lastShakeTime = now; 
			} 

			// check if this is still part of the same shake event 
			if((now - lastShakeTime) < MAX_PAUSE_BETWEEN_DIRECTION_CHANGE) 
			{ 
				lastShakeTime = now; 
				shakeCount++; 
			} else 
			{ 
				// A gap of 200 ms or more drops the whole gesture, including this event. The last
				// readings also return to 0, so the next delta is measured from zero.
				resetState(); 
				return; 
			} 

			// store this movement for the next event 
			lastX = x; 
			lastY = y; 
			lastZ = z; 

			// check how many movements are so far 
			if(shakeCount >= MIN_DIRECTION_CHANGE) { 
				// check total duration 
				long totalDuration = now - firstShakeTime; 
				// firstShakeTime is not reset here. Once 400 ms have passed, the gesture cannot
				// fire until a pause resets it.
				if(totalDuration < MAX_TOTAL_DURATION_OF_SHAKE) { 
					// setOnShakeListener must have been called before events arrive.
					listener.onShake(); 
					resetState(); 
				} 
			} 
		}
	} 
}
