/*
 * Connects a Flutter method channel named "android_widget_retain" to the Android
 * battery-optimization settings, to shared-preference storage for home-screen widgets and to
 * widget refresh broadcasts. The constructor puts its handler on a static channel, so the instance
 * built last receives the calls. Battery-optimization requests open settings activities with
 * request code 1001 or 1002. The host activity must pass the result to onActivityResult, which
 * reads the current power and exact-alarm state and reports it to Dart through AppHolder.alarm.
 * Widget values are read and written through WidgetProvider.getPrefs, with doubles stored as raw
 * long bits.
 */
package com.dalneto.anniversary_manager.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.dalneto.anniversary_manager.AppHolder
import com.dalneto.anniversary_manager.alarm.AlarmScheduler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class WidgetRetainPlugin(activity: FlutterActivity, flutterEngine: FlutterEngine) {

  private val context: Context = activity.context

  companion object {
    /**
     * Static so that other code can reach it; each new instance replaces the channel and its
     * handler.
     */
    lateinit var channel: MethodChannel
  }

  // Logging is disabled; messages are discarded.
  private fun log(message: String) {
  }

  init {
    channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "android_widget_retain")
    channel.setMethodCallHandler { call, result -> handleMethodCall(activity, call, result) }

  }

  /**
   * The host activity must call this with the request code it received; codes other than 1001 and
   * 1002 are ignored.
   */
  fun onActivityResult(requestCode: Int) {
    log("onActivityResult .. requestCode '$requestCode'")

    when (requestCode) {
      // 1001 comes back from the dialog opened by requestIgnoreBatteryOptimization, which set the
      // preference flag to false; here it is set back to true.
      1001 -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
          val ignoreBatteryOptimization = powerManager.isIgnoringBatteryOptimizations(context.packageName)
          log("onActivityResult .. ignoreBatteryOptimization $ignoreBatteryOptimization")
          WidgetProvider.getPrefs(context).edit().putBoolean("requestIgnoreBatteryOptimizationResult", true).apply()
          sendEvent("requestIgnoreBatteryOptimizationResult", ignoreBatteryOptimization)
        }
        // On API 31 and later the exact-alarm state is also reported, whichever of the two codes
        // arrived.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          val canScheduleExactAlarm = AlarmScheduler.hasExactAlarmPermission(context)
          log("onActivityResult .. canScheduleExactAlarms $canScheduleExactAlarm")
          sendEvent("requestScheduleExactAlarmResult", canScheduleExactAlarm)
        }
      }
      // 1002 comes back from the general settings screen opened by sendIgnoreBatteryOptimization;
      // unlike 1001, it leaves the preference flag alone.
      1002 -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
          val ignoreBatteryOptimization = powerManager.isIgnoringBatteryOptimizations(context.packageName)
          log("onActivityResult .. ignoreBatteryOptimization $ignoreBatteryOptimization")
          sendEvent("requestIgnoreBatteryOptimizationResult", ignoreBatteryOptimization)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          val canScheduleExactAlarm = AlarmScheduler.hasExactAlarmPermission(context)
          log("onActivityResult .. canScheduleExactAlarms $canScheduleExactAlarm")
          sendEvent("requestScheduleExactAlarmResult", canScheduleExactAlarm)
        }
      }
    }
  }

  /**
   * Events go out through AppHolder.alarm, not through this class's channel.
   */
  private fun sendEvent(event: String, args: Any) {
    AppHolder.alarm.invokeFlutterMethod(event, args)
  }

  // Handles calls arriving on the widget channel; widget data is kept in shared preferences.
  private fun handleMethodCall(activity: FlutterActivity, call: MethodCall, result: MethodChannel.Result) {
    log("setMethodCallHandler/widgetChannel .. ${call.method}")
    when (call.method) {
      "sendIgnoreBatteryOptimization" -> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
          return
        }
        val settingsIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        activity.startActivityForResult(settingsIntent, 1002)
      }

      "checkIgnoreBatteryOptimization" -> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
          return
        }
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val isIgnore = powerManager.isIgnoringBatteryOptimizations(context.packageName)
        log("setMethodCallHandler .. isIgnore $isIgnore")
        // The answer is sent as a separate call on AppHolder.commonChannel, not through result.
        AppHolder.commonChannel.invokeMethod("checkIgnoreBatteryOptimizationResult", isIgnore)
      }

      "requestIgnoreBatteryOptimization" -> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
          return
        }
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val isIgnore = powerManager.isIgnoringBatteryOptimizations(context.packageName)
        log("setMethodCallHandler .. isIgnore $isIgnore")
        // The request stops if the app is already exempt, or if the stored
        // "ignoreBatteryOptimization" preference is false; a missing preference defaults to true,
        // so the request goes ahead.
        if (isIgnore) {
          return
        }
        val state = WidgetProvider.getPrefs(context).getBoolean("ignoreBatteryOptimization", true)
        log("setMethodCallHandler .. state $state")
        if (!state) {
          return
        }

        // Set to false before the dialog opens; the 1001 branch of onActivityResult sets it to
        // true when the dialog returns.
        WidgetProvider.getPrefs(context).edit().putBoolean("requestIgnoreBatteryOptimizationResult", false).apply()
        val intent = Intent()
        intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
        intent.data = Uri.parse("package:" + context.packageName)

        activity.startActivityForResult(intent, 1001)
      }

      "putWidgetData" -> {
        if (!call.hasArgument("key") || !call.hasArgument("value")) {
          result.success(false)
        } else {
          val edit = WidgetProvider.getPrefs(context).edit()
          var isSuccess = true
          val keyString = call.argument<String>("key")
          when (val value = call.argument<Any>("value")!!) {
            is Double -> {
              // SharedPreferences has no double type, so the IEEE bit pattern is stored as a Long;
              // for example, 1.0 is stored as 0x3FF0000000000000. getWidgetData turns it back into
              // a double.
              edit.putLong(keyString, value.toRawBits()).apply()
            }

            is String -> {
              edit.putString(keyString, value).apply()
            }

            is Int -> {
              edit.putInt(keyString, value).apply()
            }

            is Boolean -> {
              edit.putBoolean(keyString, value).apply()
            }

            is Float -> {
              edit.putFloat(keyString, value).apply()
            }

            else -> {
              // Other types, such as a Long or a List, are not written, and the reply is false.
              log("Invalid Type " + value.javaClass.simpleName + ". Supported types are Boolean, Float, String, Double, Long")
              isSuccess = false
            }
          }
          result.success(isSuccess)
        }
      }

      "getWidgetData" -> {
        if (!call.hasArgument("key")) {
          result.success(false)
        } else {
          val value = call.argument<Any>("defaultValue")
          // A stored value takes priority; defaultValue is used only when the key has no value.
          val returnVal = WidgetProvider.getPrefs(context).all[call.argument<String>("key")]
          when (val finalValue = returnVal ?: value) {
            is Long -> {
              // Every Long is read as double bits, to match how putWidgetData stores doubles.
              result.success(java.lang.Double.longBitsToDouble(finalValue))
            }

            else -> {
              result.success(finalValue)
            }
          }
        }
      }

      "updateWidget" -> {
        val androidName = call.argument<String>("name")
        try {
          // The name is resolved inside the app package; for example, "HomeWidget" becomes
          // packageName + ".HomeWidget".
          val cls = Class.forName(context.packageName + "." + androidName)
          val intent = Intent(context, cls)
          intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
          // The broadcast carries the ids of every placed instance of that provider, so that each
          // of them redraws.
          val ids = AppWidgetManager.getInstance(context.applicationContext)
            .getAppWidgetIds(ComponentName(context, cls))
          intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
          context.sendBroadcast(intent)
          result.success(true)
        } catch (e: ClassNotFoundException) {
          result.error(
            "-3",
            "No Widget found with Name $androidName. Argument 'name' must be the same as your AppWidgetProvider you wish to update",
            e
          )
        }
      }

      "start" -> {
        // Replies "ok" and does nothing else.
        result.success("ok")
      }

    }

  }

}
