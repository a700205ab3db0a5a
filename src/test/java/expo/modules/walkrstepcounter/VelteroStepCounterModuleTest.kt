/*
 * Drives the step-counter module through a Host, moving the main looper's clock by hand with idle
 * and sending sensor events with host.steps. Each call returns the list that its settlement fills,
 * so a read can be seen pending while the list is empty and then settled. Reads should settle on
 * the first event, reject once their timeout in milliseconds passes, and reject with a code when
 * there is no sensor or the listener is refused.
 */
package expo.modules.walkrstepcounter

import android.Manifest
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import com.veltero.example.Host
import com.veltero.example.settled
import expo.modules.kotlin.exception.CodedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VelteroStepCounterModuleTest {
  /**
   * Lazy, so a test that builds its own Host without a step counter never makes the default one,
   * which would add the sensor to the same SensorManager.
   */
  private val host by lazy { Host() }

  private fun call(function: String, vararg args: Any?, on: Host = host) = on.settled("VelteroStepCounter", function, *args)

  private fun code(settled: List<Any?>) = (settled.single() as CodedException).code

  private fun assertPermission(status: String, response: Any?) {
    response as Bundle
    assertEquals(status, response.getString("status"))
    // The permissions stub always answers "never" and canAskAgain true, whatever the status.
    assertEquals("never", response.getString("expires"))
    assertEquals(status == "granted", response.getBoolean("granted"))
    assertEquals(true, response.getBoolean("canAskAgain"))
  }

  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  @Test
  fun isAvailable() {
    assertEquals(true, call("isAvailable").single())
  }

  @Test
  fun getPermissionsAsync() {
    assertPermission("denied", call("getPermissionsAsync").single())
    host.grant(Manifest.permission.ACTIVITY_RECOGNITION)
    assertPermission("granted", call("getPermissionsAsync").single())
  }

  @Test
  fun requestPermissionsAsync() {
    host.grant(Manifest.permission.ACTIVITY_RECOGNITION)
    assertPermission("granted", call("requestPermissionsAsync").single())
  }

  @Test
  fun readCumulativeAsync() {
    val read = call("readCumulativeAsync", 3000)
    assertEquals(0, read.size)
    host.steps(4211f)
    val steps = read.single() as Bundle
    assertEquals(4211.0, steps.getDouble("cumulative"), 0.0)
    // host.steps stamps the event with the current clock, so its age is 0.
    assertEquals(0.0, steps.getDouble("sensorAgeMs"), 0.0)
    // bootAtMs is at minus the time since boot, and the clock hasn't moved since the event.
    assertEquals(steps.getDouble("at") - SystemClock.elapsedRealtime(), steps.getDouble("bootAtMs"), 0.0)
  }

  @Test
  fun readTimesOutOnceItsTimeoutPasses() {
    val read = call("readCumulativeAsync", 1000)
    // A 1000 ms read is still pending at 999 ms and rejects on the next millisecond.
    idle(999)
    assertEquals(0, read.size)
    idle(1)
    assertEquals("E_SENSOR_TIMEOUT", code(read))
  }

  @Test
  fun noStepCounterSensor() {
    val device = Host(stepCounter = false)
    assertEquals(false, call("isAvailable", on = device).single())
    assertEquals("E_NO_STEP_COUNTER", code(call("readCumulativeAsync", 1000, on = device)))
  }

  @Test
  fun refusedRegistrationRejects() {
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)).setForceListenersToFail(true)
    assertEquals("E_SENSOR_REGISTER_FAILED", code(call("readCumulativeAsync", 1000)))
  }

  @Test
  fun eventAgeSetsAtAndSensorAge() {
    // Moves the clock 120 s, so that an event stamped 61 s back still falls after boot.
    idle(120_000)
    val recent = call("readCumulativeAsync", 1000)
    host.steps(1f, SystemClock.elapsedRealtimeNanos() - 1_500_000_000L)
    val recentSteps = recent.single() as Bundle
    // 1.5e9 ns back gives 1500 ms, so at is 1500 ms before now in boot-based time.
    assertEquals(1500.0, recentSteps.getDouble("sensorAgeMs"), 0.0)
    assertEquals(recentSteps.getDouble("bootAtMs") + SystemClock.elapsedRealtime() - 1500, recentSteps.getDouble("at"), 0.0)

    // Older than 60 s is not trusted: `at` is the read time.
    val old = call("readCumulativeAsync", 1000)
    host.steps(2f, SystemClock.elapsedRealtimeNanos() - 61_000_000_000L)
    val oldSteps = old.single() as Bundle
    assertEquals(-1.0, oldSteps.getDouble("sensorAgeMs"), 0.0)
    assertEquals(oldSteps.getDouble("bootAtMs") + SystemClock.elapsedRealtime(), oldSteps.getDouble("at"), 0.0)
  }

  @Test
  fun onlyTheFirstEventSettles() {
    val read = call("readCumulativeAsync", 1000)
    host.steps(10f)
    host.steps(20f)
    // Idling past the 1000 ms timeout shows that the read doesn't also reject later, since
    // single() needs exactly one settlement.
    idle(1000)
    assertEquals(10.0, (read.single() as Bundle).getDouble("cumulative"), 0.0)
  }
}
