package com.veltero.example

import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import device.DeviceKeyStore
import expo.modules.interfaces.permissions.ContextPermissions
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.walkrdevicekey.VelteroDeviceKeyModule
import expo.modules.walkrstepcounter.VelteroStepCounterModule
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import java.io.File
import java.math.BigDecimal
import kotlin.system.exitProcess

/**
 * The start: runs the calls in the file named on the command line against both modules on a
 * Robolectric device, and prints what JavaScript gets back.
 */
@RunWith(RobolectricTestRunner::class)
class CallsExample {
  @Test
  fun run() {
    val host = Host()
    File(System.getProperty("calls")).forEachLine { host.line(it) }
    // A read still pending times out now and prints.
    shadowOf(Looper.getMainLooper()).runToEndOfTasks()
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      System.setProperty("calls", args[0])
      val result = JUnitCore.runClasses(CallsExample::class.java)
      result.failures.forEach { System.err.println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}

/**
 * The host's part: as the platform would, it registers the keystore and gives the device a step
 * counter; as the Expo runtime would, it creates both modules with their app context and calls
 * their functions by JS name.
 */
class Host(strongBox: Boolean = false, stepCounter: Boolean = true) {
  private val application: Application = RuntimeEnvironment.getApplication()
  private val sensorManager = application.getSystemService(SensorManager::class.java)!!
  private val modules: Map<String, ModuleDefinition>

  init {
    DeviceKeyStore.register(strongBox)
    if (stepCounter) {
      shadowOf(sensorManager).addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_STEP_COUNTER).build())
    }
    modules = listOf(VelteroDeviceKeyModule(), VelteroStepCounterModule()).map { module ->
      module.appContext = AppContext(application, ContextPermissions(application))
      module.definition()
    }.associateBy { it.name }
  }

  /** Runs one line of a calls file, printing what a call gives when it settles. */
  fun line(text: String) {
    val words = text.trim().split(Regex("\\s+"), limit = 3)
    when {
      words[0].isEmpty() || words[0].startsWith("#") -> {}
      words[0] == "grant" -> grant(words[1])
      words[0] == "steps" -> steps(words[1].toFloat())
      else -> {
        val args = JSONArray(words.getOrElse(2) { "[]" })
        call(words[0], words[1], List(args.length()) { args.opt(it).takeUnless { arg -> arg == JSONObject.NULL } }) {
          println("${words[0]}.${words[1]} -> ${show(it)}")
        }
      }
    }
  }

  /**
   * Calls [function] of [module] with JS values. [settle] gets the value, or a CodedException when
   * the call throws one or its promise is rejected.
   */
  fun call(module: String, function: String, args: List<Any?>, settle: (Any?) -> Unit) {
    val definition = modules.getValue(module)
    val sync = definition.functions[function]
    if (sync != null) {
      settle(
        try {
          sync(args)
        } catch (e: CodedException) {
          e
        },
      )
      return
    }
    definition.asyncFunctions.getValue(function)(
      args,
      object : Promise {
        override fun resolve(value: Any?) = settle(value)

        override fun reject(code: String, message: String?, cause: Throwable?) = settle(CodedException(code, message, cause))
      },
    )
  }

  /** The user allows [permission]. */
  fun grant(permission: String) = shadowOf(application).grantPermissions(permission)

  /** The step counter reports [count] to the listeners registered now. */
  fun steps(count: Float, timestampNanos: Long = SystemClock.elapsedRealtimeNanos()) =
    shadowOf(sensorManager).sendSensorEventToListeners(
      SensorEventBuilder.newBuilder(sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), floatArrayOf(count))
        .setTimestamp(timestampNanos)
        .build(),
    )

  @Suppress("DEPRECATION")
  private fun show(value: Any?): String = when (value) {
    is CodedException -> "rejected ${value.code}: ${value.message}"
    is Bundle -> value.keySet().sorted().joinToString(", ", "{", "}") { "\"$it\": ${show(value.get(it))}" }
    is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
    is String -> "\"$value\""
    // Whole JS numbers read as numbers, not in exponent form.
    is Double -> BigDecimal.valueOf(value).toPlainString()
    else -> value.toString()
  }
}
