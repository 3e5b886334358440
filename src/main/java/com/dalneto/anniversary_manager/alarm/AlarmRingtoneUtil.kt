/*
 * Reads the device's alarm ringtones for the Flutter side. loadAlarmUris walks the RingtoneManager
 * cursor of alarm sounds and collects each row into a map keyed by ringtone id. getDefaultAlarmUri
 * returns the platform's default alarm URI.
 */
package com.dalneto.anniversary_manager.alarm

import android.app.Activity
import android.media.RingtoneManager
import android.net.Uri

class AlarmRingtoneUtil {

    companion object {

        // Alarm Ringtone List
        fun loadAlarmUris(activity: Activity): @JvmSuppressWildcards Map<Int, List<Any>> {

            val alarmUris = mutableMapOf<Int, List<Any>>()
            val ringtoneManager = RingtoneManager(activity).apply {
                setType(RingtoneManager.TYPE_ALARM)
            }

            ringtoneManager.cursor.apply {
                // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop is skipped
                // and an empty map is returned.
                moveToFirst()
                while(!isAfterLast) {
                    val id = getInt(RingtoneManager.ID_COLUMN_INDEX)
                    val title = getString(RingtoneManager.TITLE_COLUMN_INDEX)
                    val uri = getString(RingtoneManager.URI_COLUMN_INDEX)

                    logAlarmLoad("loadAlarmUris .. id '${id}', name '${title}', path '${uri}'")

                    // Each value is the list [id, title, uri]. A repeated id would overwrite the
                    // earlier entry.
                    alarmUris.put(id, listOf(id, title, uri))

                    moveToNext()
                }
            }

            return alarmUris
        }

        // Alarm Ringtone Uri
        fun getDefaultAlarmUri(): Uri {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        }

        // 로그 출력 안 함
        private fun logAlarmLoad(message: String) {
        }

    }

}
