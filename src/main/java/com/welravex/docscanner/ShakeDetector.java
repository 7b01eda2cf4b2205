/*
 * Turns accelerometer samples into onShake callbacks with a small state machine. State 0 waits for
 * a first sample. State 2 marks motion, where the largest per-axis change since the previous
 * sample exceeds 0.48. State 1 is calm. Falling from motion back to calm arms the detector, and
 * the next calm sample more than 50 ms later fires the listener once. start and stop register or
 * unregister the listener and clear the state; pause and suspended only drop samples.
 */
package com.welravex.docscanner;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Calendar;

public class ShakeDetector implements SensorEventListener {
	
	private SensorManager sensorManager ;
	private Sensor accelerometer ;
	private int state ;
	private float lastX,lastY,lastZ ;
	
	Calendar calendar ;
	ShakeListener listener ;
	
	public interface ShakeListener {
		public void onShake() ;
	}
	
	private long lastShakeTime = 0 ;
	boolean suspended = false ;
	boolean shakeDetected = false ;
	
	boolean paused ;
	
	 public ShakeDetector(Context context, ShakeListener listener){
		 state = 0 ;
		 sensorManager  = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE) ;
		 accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ;
		 this.listener = listener ;
	 }
	 
	 void start(){
		 resetState() ;
		 sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
	 }
	 
	 void stop(){
		 sensorManager.unregisterListener(this, accelerometer);
		 resetState() ;
	 }
	 
	 private void resetState(){
		 state = 0 ;
		 shakeDetected = false ;
		 lastX = 0 ;
		 lastY = 0 ;
		 lastZ = 0 ;
	 }
	 
	 public void setSuspended(boolean suspended) {
		 this.suspended = suspended ;
	 }
 	
	public void pause(){
		paused = true ;
	}
	
	public void resume(){
		paused = false ;
	}
		 
	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		if (sensorEvent.sensor == null)
				return ;
		
		// Dropped samples leave lastX/Y/Z unchanged, so the first sample after resuming is
		// compared with the last one seen before.
		if (paused || suspended)
			return ;
		  	  
		if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
			float x = sensorEvent.values[0] ;
			float y = sensorEvent.values[1] ;
			float z = sensorEvent.values[2] ;
			
			calendar = Calendar.getInstance() ;
			long now = calendar.getTimeInMillis() ;
			
			if (state != 0){
				float maxDelta = dominantAxis(Math.abs(lastX-x), Math.abs(lastY-y), Math.abs(lastZ-z)) ;
				if (maxDelta > 0.48f){
					state = 2 ;
					shakeDetected = false ;
				}else{
					if (state ==2){
						lastShakeTime = now ;
						state = 1 ;
						shakeDetected = true ;
					}
					if (shakeDetected && (now - lastShakeTime > 50)){
						if (listener != null){
							listener.onShake();
						}
						shakeDetected = false ;
					}					
					
				}				
			}else{
				// The first sample also arms the detector, so a calm sample more than 50 ms later
				// fires onShake without any motion.
				lastShakeTime = now ;
				state = 1 ;
				shakeDetected = true ;
			}
			
			lastX = x ;
			lastY = y ;
			lastZ = z ;
		}
	}
	
	//getMax Diff axis
	private float dominantAxis(float a,float b,float c){		
		// Returns the strictly largest delta. Ties return 0: deltas 0.6, 0.6 and 0.1 give 0 and
		// count as calm.
		if (a > b && a > c){ //x axis
			return a ;
		}else if (b > a && b > c){//y axis
			return b ;
		}else if (c > a && c > b){//z axis
			return c ;
		}
		return 0 ;
		
	}
	

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

}
