/*
 * Decides which edge of the device faces up and passes that, with pitch and roll angles, to one
 * static OrientationListener. isSupported picks the data source once and stores it in supportType,
 * preferring the accelerometer over the orientation sensor. startListening registers the matching
 * listener, so isSupported must run first; while supportType is NONE nothing is registered. Each
 * listener sorts every reading into a Side and counts votes for it, and it fires a side callback
 * only after more than threshold votes for a side other than the last one fired. All state is
 * static and shared across the process.
 */
package com.telverel.equiview;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class OrientationManager {

  /**
   * Orientation sensor.
   */
  private static Sensor sensor;
  private static Sensor accelerometer = null; // 這是加速度的sensor
  /**
   * Holds the last accelerometer reading as x, y, z. It is kept between events, so an event from
   * another sensor type is judged on the previous values.
   */
  static float[] aValue = new float[3]; // 這是加速度upright家速度的拿來量角度的

  private static SensorManager sensorManager;

  /**
   * Stays NONE until isSupported finds a sensor. startListening branches on this value alone.
   */
  private static short supportType = OrientationManager.NONE;
  private static boolean running = false;
  public static final int NONE = 0;
  public static final int ACCELEROMETER_SENSOR = 1;
  public static final int ORIENTATION_SENSOR = 2;
  /**
   * Null means not yet checked. Once set, the value is cached, including FALSE when no context was
   * available, and it is never checked again.
   */
  private static Boolean supported;
  private static OrientationListener listener;

  public static boolean isListening() {
    return running;
  }

  /**
   * Clears running first, so isListening reports false even if unregistering throws. Both
   * listeners are unregistered whichever one was in use, and the stored listener is kept.
   */
  public static void stopListening() {
    running = false;
    try {
      if (sensorManager != null && sensorEventListener != null) {
        sensorManager.unregisterListener(sensorEventListener);
      }
      if (sensorManager != null && accelerometerListener != null) {
        sensorManager.unregisterListener(accelerometerListener);
      }
    } catch (Exception e) {}
  }

  /**
   * Check if the orientation sensor is supported.
   *
   * @returns {@code true} if the orientation sensor is supported
   */
  public static boolean isSupported() {
    if (supported == null) {
      if (Screen.getContext() != null) {
        supported = Boolean.FALSE;
        sensorManager = (SensorManager) Screen.getContext().getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);

        /* Check if accelerometer is available. */

        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // The accelerometer wins even when an orientation sensor also exists. If neither is found,
        // supported stays FALSE and supportType keeps its earlier value.
        if (accelerometer != null) {
          supported = Boolean.TRUE;
          supportType = ACCELEROMETER_SENSOR;
        } else if (sensors.size() > 0) { // orientation sensor
          supported = Boolean.TRUE;
          supportType = ORIENTATION_SENSOR;
        }
      } else {
        supported = Boolean.FALSE;
        supportType = NONE;
      }
    }
    return supported;
  }

  public static void startListening(OrientationListener orientationListener) {
    // The listener is replaced only when a sensor of the chosen type is found. running takes the
    // result of registerListener, so it is false if registration failed.
    sensorManager = (SensorManager) Screen.getContext().getSystemService(Context.SENSOR_SERVICE);

    if (supportType == ACCELEROMETER_SENSOR) {
      accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      if (accelerometer != null) {
        running = sensorManager.registerListener(accelerometerListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        listener = orientationListener;
      }
    } else if (supportType == ORIENTATION_SENSOR) { // orientation sensor
      List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
      if (sensors.size() > 0) {
        sensor = sensors.get(0);
        running = sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_UI);
        listener = orientationListener;
      }
    }
  }

  /**
   * Time of the last accelerometer event that was handled, in milliseconds. The 100 ms throttle
   * uses it.
   */
  private static long lastEventTick = 0;

  /**
   * The listener that listen to events from the orientation sensor.
   */
  private static SensorEventListener sensorEventListener =
      new SensorEventListener() {
        private Side currentSide = null;
        private Side oldSide = null;
        // Each score counts readings for one side, starting from the last reset. A side fires at
        // threshold + 1, so with 20 that is the 21st vote.
        private short topScore = 0, bottomScore = 0, leftScore = 0, rightScore = 0; // 0 ~ threshold
        private short threshold = 20;
        private float azimuth, pitch, roll;

        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        public void onSensorChanged(SensorEvent event) {
          azimuth = event.values[0]; // azimuth
          pitch = event.values[1]; // pitch
          roll = event.values[2]; // roll
          // Pitch is checked before roll, so pitch -90 with roll 60 gives TOP. A reading that
          // matches no range leaves currentSide at its previous value, so that side keeps
          // collecting votes.
          if (pitch < -45 && pitch > -135) {
            currentSide = Side.TOP;
          } else if (pitch > 45 && pitch < 135) {
            currentSide = Side.BOTTOM;
          } else if (roll > 45) {
            currentSide = Side.RIGHT;
          } else if (roll < -45) {
            currentSide = Side.LEFT;
          }
          // Here the other scores are not cleared when the side changes, so votes for one side add
          // up across readings for other sides.
          if (currentSide != null && !currentSide.equals(oldSide)) {
            switch (currentSide) {
              case TOP:
                topScore += 1;
                if (topScore > threshold) {
                  listener.onTopUp();
                  oldSide = currentSide;
                  resetScore();
                }
                break;
              case BOTTOM:
                bottomScore += 1;
                if (bottomScore > threshold) {
                  listener.onBottomUp();
                  oldSide = currentSide;
                  resetScore();
                }
                break;
              case LEFT:
                leftScore += 1;
                if (leftScore > threshold) {
                  listener.onLeftUp();
                  oldSide = currentSide;
                  resetScore();
                }
                break;
              case RIGHT:
                rightScore += 1;
                if (rightScore > threshold) {
                  listener.onRightUp();
                  oldSide = currentSide;
                  resetScore();
                }
            }
          } else if (currentSide != null && currentSide.equals(oldSide)) {
            resetScore();
          }
          // Raw angles go out on every event, whether or not a side callback fired.
          listener.onOrientationChanged(azimuth, pitch, roll);
        }

        private void resetScore() {
          topScore = 0;
          bottomScore = 0;
          leftScore = 0;
          rightScore = 0;
        }
      };

  /**
   * The four edges that can face up, used as the vote categories.
   */
  enum Side {
    TOP,
    BOTTOM,
    LEFT,
    RIGHT;
  }

  /**
   * The listener that listen to accelerometer events, handling at most one every 100 ms.
   */
  private static SensorEventListener accelerometerListener =
      new SensorEventListener() {
        private float azimuth, pitch, roll;
        private Side currentSide = null;
        private Side oldSide = null;
        private short topScore = 0, bottomScore = 0, leftScore = 0, rightScore = 0; // 0 ~ threshold
        private short threshold = 20;

        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        public void onSensorChanged(SensorEvent event) {
          long curTicks = System.currentTimeMillis();
          // Handles at most one event every 100 ms. The 21 votes needed for a callback therefore
          // take at least about 2 s.
          if (curTicks - lastEventTick < 100) return;
          lastEventTick = curTicks;
          if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            aValue[0] = event.values[0];
            aValue[1] = event.values[1];
            aValue[2] = event.values[2];
          }
          // 7 m/s² is most of gravity (about 9.8), so the device has to be tilted clearly. x is
          // tested before y, so x = 8, y = 8 gives RIGHT.
          if (aValue[0] > 7) {
            currentSide = Side.RIGHT;
          } else if (aValue[0] < -7) {
            currentSide = Side.LEFT;
          } else if (aValue[1] > 7) {
            currentSide = Side.TOP;
          } else if (aValue[1] < -7) {
            currentSide = Side.BOTTOM;
          }
          if (currentSide != null && !currentSide.equals(oldSide)) {
            switch (currentSide) {
              case TOP:
                // Clearing the other scores means only an unbroken run of votes for one side
                // reaches the threshold. A reading that matches no side still counts again for the
                // previous currentSide.
                resetScoreExceptTop();
                topScore += 1;
                if (topScore > threshold) {
                  listener.onTopUp();
                  oldSide = currentSide;
                  resetScore();
                }
                break;
              case BOTTOM:
                resetScoreExceptBottom();
                bottomScore += 1;
                if (bottomScore > threshold) {
                  listener.onBottomUp();
                  oldSide = currentSide;
                  resetScore();
                }
                break;
              case LEFT:
                resetScoreExceptLeft();
                leftScore += 1;
                if (leftScore > threshold) {
                  listener.onLeftUp();
                  oldSide = currentSide;
                  resetScore();
                }
                break;
              case RIGHT:
                resetScoreExceptRight();
                rightScore += 1;
                if (rightScore > threshold) {
                  listener.onRightUp();
                  oldSide = currentSide;
                  resetScore();
                }
            }
          } else if (currentSide != null && currentSide.equals(oldSide)) {
            resetScore();
          }
          // Pitch and roll, in degrees as the orientation sensor gives them, come from gravity.
          // The accelerometer alone gives no azimuth, which stays 0.
          pitch = (float) Math.toDegrees(Math.atan2(-aValue[1], aValue[2]));
          // With aValue (9.81, 0, 0), roll is atan2(9.81, 0) = 90. That agrees with RIGHT (roll >
          // 45) in the orientation listener.
          roll = (float) Math.toDegrees(Math.atan2(aValue[0], Math.hypot(aValue[1], aValue[2])));
          listener.onOrientationChanged(azimuth, pitch, roll);
        }

        private void resetScore() {
          topScore = 0;
          bottomScore = 0;
          leftScore = 0;
          rightScore = 0;
        }

        // Each resetScoreExcept method clears the three other scores and keeps the named side's
        // count, so that side can go on toward the threshold.
        private void resetScoreExceptTop() {
          bottomScore = 0;
          leftScore = 0;
          rightScore = 0;
        }

        private void resetScoreExceptBottom() {
          topScore = 0;
          leftScore = 0;
          rightScore = 0;
        }

        private void resetScoreExceptLeft() {
          topScore = 0;
          bottomScore = 0;
          rightScore = 0;
        }

        private void resetScoreExceptRight() {
          topScore = 0;
          bottomScore = 0;
          leftScore = 0;
        }
      };
}
