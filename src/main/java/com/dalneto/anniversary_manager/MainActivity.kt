/*
 * Hosts the Flutter UI and connects native code to it. configureFlutterEngine builds the alarm and
 * widget handlers, opens the "android_app_retain" channel and publishes all three through
 * AppHolder. Calls from Dart on that channel go to the companion's handleMethodCall, which picks a
 * branch by method name to start background work, move the app to the back or open a URL. Activity
 * results are passed on to the alarm and widget handlers, so those must already exist.
 */
package com.dalneto.anniversary_manager

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import background.JobHelper
import background.UpdateService
import com.dalneto.anniversary_manager.alarm.AlarmMethodHandler
import com.dalneto.anniversary_manager.widget.WidgetRetainPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    companion object {

        /**
         * Kept in the companion and given the activity as a parameter, so it holds no activity
         * reference of its own. Only "start" answers Dart; every other branch, and any unlisted
         * name, returns without touching result.
         */
        private var handleMethodCall = fun(activity: MainActivity, method: MethodCall, result: MethodChannel.Result) {
            activity.log("setMethodCallHandler/commonChannel .. ${method.method}")

            when (method.method) {


                "updateJob" -> {
                    // The value from JobHelper.getJobInfo is only logged.
                    val hasBeenJobSchedule = JobHelper.getJobInfo(activity.context)
                    activity.log("setMethodCallHandler .. hasBeenJobSchedule '$hasBeenJobSchedule'")
                }

                "updateService" -> {
                    val intent = Intent(activity.context, UpdateService::class.java)
                    activity.startService(intent)
                }

                "sendToBackground" -> {
                    // Passing true moves the task back even when this activity is not its root.
                    activity.moveTaskToBack(true)
                }

                "start" -> {
                    result.success("ok")
                }

                "log" -> {
                    activity.log("setMethodCallHandler .. ${method.arguments}")
                }

                "actionView" -> {
                    val url = method.arguments
                    // Non-string arguments, null included, are ignored; a string is parsed as-is
                    // and handed to whichever activity handles ACTION_VIEW for it.
                    if (url is String) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        activity.startActivity(intent)
                    }
                }
            }
        }
    }

    private fun log(message: String) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        log("onActivityResult .. requestCode '${requestCode}'")
        // Every request code goes to both handlers, which decide for themselves whether it is
        // theirs; the lateinit fields must already be set by configureFlutterEngine.
        AppHolder.alarm.onActivityResult(requestCode)
        AppHolder.widget.onActivityResult(requestCode)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log("onCreate .. ")
    }

    override fun onDestroy() {
        log("onDestroy .. ")
        super.onDestroy()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        AppHolder.alarm = AlarmMethodHandler(this, flutterEngine)
        AppHolder.widget = WidgetRetainPlugin(this, flutterEngine)

        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "android_app_retain")
        channel.setMethodCallHandler { method, result -> handleMethodCall(this, method, result) }
        AppHolder.commonChannel = channel
    }
}
