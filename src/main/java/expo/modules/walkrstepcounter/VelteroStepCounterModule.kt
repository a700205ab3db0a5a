/*
 * Bridges the Android step-counter sensor to JavaScript as an Expo module. The private getters
 * look up the React context, permissions module, sensor manager and step sensor again on each
 * access, so a lost context throws instead of returning null. The permission functions skip the
 * permissions module below API 29. `readCumulativeAsync` hands off to `readOnce`, which races a
 * main-looper sensor listener against a delayed timeout and shares one AtomicBoolean so that the
 * promise settles exactly once.
 */
package expo.modules.walkrstepcounter

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.core.os.bundleOf

import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.concurrent.atomic.AtomicBoolean

// Exposes `android.hardware.Sensor.TYPE_STEP_COUNTER` to JS:
//   - `isAvailable` reports whether the hardware has a step counter.
//   - `getPermissionsAsync` / `requestPermissionsAsync` check or request
//     ACTIVITY_RECOGNITION through Expo's `Permissions` module.
//   - `readCumulativeAsync` registers a listener, resolves with the first
//     event, and unregisters immediately. It is a one-shot snapshot, not a
//     stream.
class VelteroStepCounterModule : Module() {
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  private val permissionsManager: Permissions
    get() = appContext.permissions ?: throw Exceptions.PermissionsModuleNotFound()

  private val sensorManager: SensorManager?
    get() = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager

  private val stepCounter: Sensor?
    get() = sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)

  override fun definition() = ModuleDefinition {
    Name("VelteroStepCounter")

    // This goes through the context getter, so a lost React context throws `ReactContextLost`
    // instead of returning false.
    Function("isAvailable") { stepCounter != null }

    AsyncFunction("getPermissionsAsync") { promise: Promise ->
      if (!needsRuntimePermission()) {
        // Below API 29 there is no runtime permission to ask for, so report it as granted.
        promise.resolve(grantedBundle())
      } else {
        Permissions.getPermissionsWithPermissionsManager(
          permissionsManager,
          promise,
          Manifest.permission.ACTIVITY_RECOGNITION
        )
      }
    }

    AsyncFunction("requestPermissionsAsync") { promise: Promise ->
      if (!needsRuntimePermission()) {
        promise.resolve(grantedBundle())
      } else {
        Permissions.askForPermissionsWithPermissionsManager(
          permissionsManager,
          promise,
          Manifest.permission.ACTIVITY_RECOGNITION
        )
      }
    }

    // One-shot: `timeoutMs` guards against devices where no sensor event
    // ever fires, so the JS side gets a rejection instead of hanging forever.
    AsyncFunction("readCumulativeAsync") { timeoutMs: Int?, promise: Promise ->
      readOnce(timeoutMs?.toLong() ?: 5_000L, promise)
    }
  }

  private fun needsRuntimePermission(): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

  /**
   * Fixed response for API levels below 29; `canAskAgain` is true although nothing is ever asked.
   */
  private fun grantedBundle(): Bundle = bundleOf(
    "status" to "granted",
    "expires" to "never",
    "granted" to true,
    "canAskAgain" to true
  )

  private fun readOnce(timeoutMs: Long, promise: Promise) {
    // The getter is read once into a local so the null check smart-casts, and the listener and
    // timeout close over the same manager.
    val sensorManager = this.sensorManager
    if (sensorManager == null) {
      promise.reject("E_NO_SENSOR_SERVICE", "This device has no sensor service.", null)
      return
    }
    val stepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
    if (stepCounter == null) {
      promise.reject(
        "E_NO_STEP_COUNTER",
        "This device has no TYPE_STEP_COUNTER sensor, so it cannot report steps.",
        null
      )
      return
    }

    val mainHandler = Handler(Looper.getMainLooper())
    // The first of sensor event, timeout or failed registration to flip this wins; the others get
    // false from `compareAndSet` and do nothing.
    val settled = AtomicBoolean(false)
    // The listener and the timeout refer to each other, so the timeout is
    // declared first and assigned once the listener exists.
    lateinit var timeoutRunnable: Runnable
    val listener = object : SensorEventListener {
      override fun onSensorChanged(event: SensorEvent) {
        if (!settled.compareAndSet(false, true)) return
        // Cancelling the pending timeout and unregistering stop both the losing path and any
        // further events.
        mainHandler.removeCallbacks(timeoutRunnable)
        sensorManager.unregisterListener(this)
        val sampledAt = System.currentTimeMillis()
        // Nanosecond difference between elapsed realtime and the event timestamp, converted to
        // milliseconds; for example, 2_500_000_000 ns gives 2500 ms.
        val ageMs = (SystemClock.elapsedRealtimeNanos() - event.timestamp) / 1_000_000L
        // Negative ages or ages over a minute are treated as unreliable, so `at` falls back to now
        // and `sensorAgeMs` is reported as -1.
        val ageValid = ageMs in 0..60_000L
        // For example, sampledAt 1_000_000 with ageMs 2500 gives 997_500.
        val sampledAtMs = if (ageValid) sampledAt - ageMs else sampledAt
        // `bootAtMs` estimates wall-clock boot time as now minus the elapsed time since boot.
        promise.resolve(
          bundleOf(
            "cumulative" to event.values[0].toDouble(),
            "at" to sampledAtMs.toDouble(),
            "sensorAgeMs" to (if (ageValid) ageMs else -1L).toDouble(),
            "bootAtMs" to (sampledAt - SystemClock.elapsedRealtime()).toDouble()
          )
        )
      }

      // Accuracy changes are ignored; only the first value matters.
      override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    // Runs on the main looper after `timeoutMs`; if the event has already settled the promise,
    // nothing happens here.
    timeoutRunnable = Runnable {
      if (settled.compareAndSet(false, true)) {
        sensorManager.unregisterListener(listener)
        promise.reject(
          "E_SENSOR_TIMEOUT",
          "The step counter did not report a value within ${timeoutMs}ms.",
          null
        )
      }
    }

    // Callbacks arrive on `mainHandler`, the same thread as the timeout. If registration fails,
    // the promise is rejected at once and no timeout is posted.
    if (!sensorManager.registerListener(listener, stepCounter, SensorManager.SENSOR_DELAY_FASTEST, mainHandler)) {
      if (settled.compareAndSet(false, true)) {
        promise.reject(
          "E_SENSOR_REGISTER_FAILED",
          "The system refused to register a step counter listener. On API 29 and above this is usually a missing ACTIVITY_RECOGNITION permission.",
          null
        )
      }
      return
    }
    // The timeout is posted only after registration succeeds, with a default of 5000 ms when JS
    // passes null.
    mainHandler.postDelayed(timeoutRunnable, timeoutMs)
  }
}
