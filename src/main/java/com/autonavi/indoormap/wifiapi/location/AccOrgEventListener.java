/*
 * Android sensor listener that counts steps from accelerometer swings, keeps the orientation
 * heading, and estimates floor changes from smoothed barometric pressure. registerListener must
 * run before any sensor query, because it assigns mSensorManager and resets the step count.
 * unregisterListener stops all callbacks. onSensorChanged updates the shared fields while holding
 * the lock on this, while the getters read those fields without it. Callers poll the step count,
 * walking flag, angle, floor number and floor-change counters.
 */
package com.autonavi.indoormap.wifiapi.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public class AccOrgEventListener  implements SensorEventListener {
	private static final String TAG = "AccOrgEventListener";
	/**
	 * Used only to size the pressure warm-up: 4 * 10 = 40 discarded readings.
	 */
	private static final int FREQ = 10;
	private static final int SENSOR_TYPE_FAST = SensorManager.SENSOR_DELAY_FASTEST;
	private static final int SENSOR_TYPE_NORMAL = SensorManager.SENSOR_DELAY_NORMAL;
	//屏幕Z轴重力方向
	private static final double GRAVITY_THRESHOLD = 3.268883466720581;
	//记录方向变化的角度阀值
	private static final int MAX_OFFSET = 30;
	
	/**
	 * Static, so setDetectActionTime changes it for every instance. If no step is counted for this
	 * many milliseconds, isWalking becomes false on the next accelerometer event.
	 */
	private static int DETECT_ACTION_TIME = 5 * 1000;	
	/**
	 * 0.45 is returned as is by getStepLength; nothing scales it per user.
	 */
	private static     double STEP_LENGTH = 45/100.0;  //步长
	private boolean isFaceUp = false;

	private int iLastTurningAngle = 0;

	private float fAngle = 0.0f;

	private boolean isWalking = false;
	private long lastRefreshTime;
	/**
	 * -1 means no matching extreme yet; otherwise it holds the extType (0 minimum, 1 maximum) of
	 * the last turning point that counted.
	 */
	private int mLastMatch = -1;

	private float mYOffset;

	private float mLimit = 2; //阀值
	
	/**
	 * onSensorChanged reads and writes only slot k = 0 of these per-axis arrays.
	 */
	private float[] mLastValues = new float[3*2];

	private float[] mScale = new float[2];

	private float[] mLastDirections = new float[3*2];
	private float[][] mLastExtremes = {new float[3*2], new float[3*2]};
	private float[] mLastDiff = new float[3*2];

	//加速度
	private float[] mAcc = new float[3];

	//磁场
	private float[] mMagnetic = new float[3];

	private int mStepCount = 0;
	private int mGetPressureCount = 0;

	private static final int FILTER_PRESURE_BEFORE = 4 * FREQ;


	private float mLastPressure;

	private int mFloorNo = 0;
	/**
	 * max starts low and min starts high, so the first smoothed reading between 300 and 1062
	 * replaces both. They are set back to these values after each floor change.
	 */
	private float max = 300;
	private float min = 1062;
	private float FLOOR_DIFF_PRESSURE = (float)5 / 10;
	private float FLOOR_DIFF_PRESSURE_P = (float)8 / 10;
	private int lastChangedFloorCount = 0;
	private long lastChangedFloorTime = 0;
	private int totalChangedFloorCount = 0;
	
	Handler handlerDetectAction;
	
	

	Context mContext;
	
	SensorManager mSensorManager;

	
	public AccOrgEventListener(Handler handlerDetectAction, Context context)
	{
		this.mContext = context;
		this.handlerDetectAction = handlerDetectAction;

	}
	
	
	public void registerListener()
	{

		mStepCount  = 0;
		isRunnable = true;
		mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		int h = 480; //TODO: remove this constant
		// With h = 480, mYOffset is 240 and mScale[1] is -4. A raw axis value of 9.8 therefore
		// maps to 240 - 39.2 = 200.8.
		mYOffset = h * 0.5f;
		mScale[0] = -(h * 0.5f * (1.0f / (SensorManager.STANDARD_GRAVITY * 2)));
		mScale[1] = -(h * 0.5f * (1.0f / 60));

		mSensorManager.registerListener(this, mSensorManager
				.getDefaultSensor(Sensor.TYPE_ORIENTATION), SENSOR_TYPE_NORMAL);
		mSensorManager.registerListener(this, mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SENSOR_TYPE_FAST);
		mSensorManager.registerListener(this, mSensorManager
				.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),SENSOR_TYPE_FAST);
		mSensorManager.registerListener(this, mSensorManager
				.getDefaultSensor(Sensor.TYPE_GYROSCOPE),SENSOR_TYPE_FAST);
		mSensorManager.registerListener(this, mSensorManager
				.getDefaultSensor(Sensor.TYPE_PRESSURE),SENSOR_TYPE_FAST);
	}
	
	public void unregisterListener()
	{
		mStepCount = 0;
		isRunnable = false;
		mSensorManager.unregisterListener(this);
	}
	
	/**
	 * Sends iLastTurningAngle as an autoboxed obj and offsetTime as arg1 to the handler given to
	 * the constructor.
	 */
	private void sendMessage(int what, int offsetTime)
	{
		Message msg = new Message();
		msg.what = what;
		msg.obj = iLastTurningAngle;
		msg.arg1 = offsetTime;

		handlerDetectAction.sendMessage(msg);
		
	}
	private boolean isRunnable = false;
	

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
	    synchronized (this) {
			switch (event.sensor.getType()) {
			//加速传感器
			case Sensor.TYPE_ACCELEROMETER:
				// Cloning keeps a copy, because the framework may reuse the event's values array.
				mAcc = event.values.clone();
				if(mAcc[2] > GRAVITY_THRESHOLD)
					isFaceUp = true;
				else
					isFaceUp = false;

				long time = SystemClock.uptimeMillis();
				//超过检测时间没有走路
				if (time - lastRefreshTime >= DETECT_ACTION_TIME) {
					isWalking = false;
				}

				float vSum = 0;
				// Each axis is offset and scaled, and the three results are averaged into one
				// signal. For example, (0, 0, 9.8) gives 240, 240 and 200.8, which average to
				// about 226.9.
				for (int i=0 ; i<3 ; i++) {
					//平移矫正和尺度矫正
					final float v = mYOffset + event.values[i] * mScale[1];
					vSum += v;
				}
				int k = 0;
				float v = vSum / 3;

				//根据数值对比来选择方向上升还是下降
				float direction = (v > mLastValues[k] ? 1 : (v < mLastValues[k] ? -1 : 0));

				// A sign flip marks a turning point. Two equal readings in a row also match, since
				// -0 == 0, and that case is recorded as a maximum.
				if (direction == -mLastDirections[k]) {
					// Direction changed
					int extType = (direction > 0 ? 0 : 1); // minumum or
					// maximum?
					mLastExtremes[extType][k] = mLastValues[k];

					// diff is the swing from the new extreme to the last extreme of the opposite
					// type.
					float diff = Math.abs(mLastExtremes[extType][k] - mLastExtremes[1 - extType][k]);

					//检验是否过阀值
					if (diff > mLimit) {
					
						// For example, a previous swing of 6 and a new one of 5 pass: 5 > 4 and 6
						// > 1.67.
						boolean isAlmostAsLargeAsPrevious = diff > (mLastDiff[k] * 2/3);
						boolean isPreviousLargeEnough = mLastDiff[k] > (diff/3);
						boolean isNotContra = (mLastMatch != 1 - extType);

						if (isAlmostAsLargeAsPrevious && isPreviousLargeEnough && isNotContra) {
							// At most one step is counted per 300 ms, but isWalking is still set
							// for swings inside that window.
							if(time - lastRefreshTime > 300) {
								mStepCount++;
								lastRefreshTime = time;
							}
							isWalking = true;
							mLastMatch = extType;
						}
						else {
							mLastMatch = -1;
						}
					}
					// Updated at every turning point, even when the swing is below mLimit.
					mLastDiff[k] = diff;
				}
				mLastDirections[k] = direction;
				mLastValues[k] = v;
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				mMagnetic = event.values.clone();
				break;
			case Sensor.TYPE_ORIENTATION:
					fAngle = event.values[0];
				break;
			case Sensor.TYPE_PRESSURE:
				// The first 40 pressure readings are dropped before smoothing starts.
				if(mGetPressureCount < FILTER_PRESURE_BEFORE)
				{
					mGetPressureCount++;
					break;
				}
				else
				{
					// A value of 0 means nothing has been smoothed yet, so the first kept reading
					// seeds the average.
					if(0 == mLastPressure)
					{
						mLastPressure = event.values[0];
					}
					else
					{
						// Exponential smoothing with weight 0.9 on the old value: 1000 followed by
						// 1001 gives 1000.1.
						mLastPressure = (mLastPressure * 90 + event.values[0] * 10) / 100;
					}
					
					if(mLastPressure > max)
					{
						max = mLastPressure;
					}
					if(mLastPressure < min)
					{
						min = mLastPressure;
					}
					
					// The offset from the midpoint is counted in units of 0.25. For example, max
					// 1000.5 and min 1000.0 give a midpoint of 1000.25, so a reading of 1000.0
					// rounds to -1.
					float floorOffset = (mLastPressure - ((max + min) / 2 ) )/ (FLOOR_DIFF_PRESSURE / 2);
					floorOffset = Math.round(floorOffset);
					
					// Acts only once the range exceeds 0.4. Lower pressure gives a negative floorOffset,
					// so the floor number rises.
					if(max - min > FLOOR_DIFF_PRESSURE * FLOOR_DIFF_PRESSURE_P )
					{
						// With the example above, the range 0.5 exceeds 0.4, so the floor rises by
						// 1. The range must then build up again from the reset bounds.
						mFloorNo = (int) (mFloorNo - floorOffset);
						
						max = 300;
						min = 1062;
						
						// Positive values mean upward moves; totalChangedFloorCount adds them up
						// until resetTotalChangedFloorCount.
						lastChangedFloorCount = -(int)floorOffset;
						lastChangedFloorTime  = System.currentTimeMillis();
						totalChangedFloorCount += (-(int) floorOffset);
					}
				}
				break;		
			}
		}
	}
	
	/**
	 * 判断是否有角度
	 */
	public boolean hasOrientation() {

		// Relies on mSensorManager, which registerListener assigns.
		return mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null ? true : false;
	}
	
	/**
	 * 判断是否有气压
	 */
	public boolean hasPressure() {

		return mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null ? true : false;
	}

	/**
	 * 获取当前角度
	 */
	public int getSensorAngle() {
		
		// Truncates the heading and lifts negatives into range, e.g. -30 becomes 330. Values of
		// 360 or more are left unchanged.
		int iAngleTemp = (int) fAngle;
		while(iAngleTemp < 0){
		
			iAngleTemp +=360;
			iAngleTemp = iAngleTemp % 360;
		}
		
		return iAngleTemp ;
	}
	
	/**
	 * 是否屏幕朝上
	 */
	private boolean isFaceUp() {
		
		return isFaceUp;
	}
	/**
	 * 获取走路的状态
	 */
	public boolean isWalking() {
		
		return  isWalking;
	}
	
	/**
	 * 判断方向是否变化
	 */
	private boolean isTurning() {
		
		boolean bRes = false;
		int iAngleTemp = getSensorAngle();

		//两次相减获取差值的绝对值
		int iAngleDiff = Math.abs(iAngleTemp - iLastTurningAngle);
		
		// Takes the shorter way around the circle: 350 against 10 gives 340, which becomes 20.
		while (iAngleDiff > 180)
		{
			iAngleDiff %= 360;
			iAngleDiff = 360 - iAngleDiff;
		}

		//判断是否大于阀值，超过阀值表示发生了方向变化
		if(iAngleDiff > MAX_OFFSET)
		{
			// The reference angle moves only when the turn exceeds 30 degrees, so small drifts
			// accumulate against the same reference.
			iLastTurningAngle = iAngleTemp;
			bRes = true;
		}
		return bRes;
	}
	
	private int getAzimuthInDeg() {
		
		float[] R = new float[16];
		float[] values = new float[3];
		// The azimuth comes from the accelerometer and magnetometer rotation matrix;
		// getOrientation yields radians in -π..π, converted here to -180..180 degrees.
		SensorManager.getRotationMatrix(R, null, mAcc,
				mMagnetic);
		SensorManager.getOrientation(R, values);

		return (int) ((values[0]) * 180 / Math.PI);
	}
	
	/**
	 * 设置检测运动方向的时间间隔
	 * @param iTime
	 */
	public void setDetectActionTime(int iTime){

		// Values of 1000 ms or less are ignored and the current interval is kept.
		DETECT_ACTION_TIME = iTime > 1000 ? iTime : DETECT_ACTION_TIME ; 
	}

	public int getFloorNo() {
		return mFloorNo;
	}

	public void setFloorNo(int floorNo) {
		mFloorNo = floorNo;
	}

	public int getStepCount() {
		return mStepCount;
	}

	public void setStepCount(int stepCount) {
		this.mStepCount = stepCount;
	}
	
	
	public double getStepLength() {
		
		return STEP_LENGTH;
	}

	public int getLastChangedFloorCount() {
		return lastChangedFloorCount;
	}
	
	public int getTotalChangedFloorCount() {
		return totalChangedFloorCount;
	}
	
	public int resetTotalChangedFloorCount() {
		// Clears the running total and returns the new value, 0.
		return this.totalChangedFloorCount = 0;
	}


	public long getLastChangedFloorTime() {
		return lastChangedFloorTime;
	}


	public void setLastChangedFloorTime(long lastChangedFloorTime) {
		this.lastChangedFloorTime = lastChangedFloorTime;
	}


	public void setLastChangedFloorCount(int lastChangedFloorCount) {
		this.lastChangedFloorCount = lastChangedFloorCount;
	}
	
	
}
