/*
 * Static slots for the shared method channel and the alarm and widget handlers;
 * MainActivity.configureFlutterEngine assigns them, and reading one earlier throws.
 */
package com.dalneto.anniversary_manager

import com.dalneto.anniversary_manager.alarm.AlarmMethodHandler
import com.dalneto.anniversary_manager.widget.WidgetRetainPlugin
import io.flutter.plugin.common.MethodChannel

class AppHolder {
    companion object {
        lateinit var commonChannel: MethodChannel
        lateinit var alarm: AlarmMethodHandler
        lateinit var widget: WidgetRetainPlugin
    }
}
