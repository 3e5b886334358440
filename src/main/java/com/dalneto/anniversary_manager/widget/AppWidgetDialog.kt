package com.dalneto.anniversary_manager.widget

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Window
import com.dalneto.anniversary_manager.MainActivity
import com.dalneto.anniversary_manager.R

/**
 * Two entry paths. An EXTRA_APPWIDGET_ID equal to the pending widget id forwards to date selection
 * and returns RESULT_OK. Without that extra, a per-type choice dialog is shown.
 */
class AppWidgetDialog : Activity() {
    /**
     * Set by showWidgetTypeDialog for each of the four widget types; if it stays null, the
     * activity just finishes.
     */
    private var dialogBuilder: AlertDialog.Builder? = null

    companion object {

        /**
         * Stores the id that onCreate accepts. The value is shared by every instance in the
         * process and starts as 0 when the process starts.
         */
        fun setPendingWidgetId(aId: Int) {
            pendingWidgetId = aId
        }

        /**
         * Stores an ordinal of WidgetProvider.WidgetType. onCreate indexes values() with it, so it
         * must be 0 to 3 with the current enum.
         */
        fun setPendingWidgetType(aWidgetType: Int) {
            pendingWidgetType = aWidgetType
        }

        /**
         * Handles a pick from the D_DAY list: index 0 opens the launcher entry of MainActivity and
         * index 2 fires the call link for this widget. Any index outside 0..2 returns early and
         * leaves the dialog open.
         */
        private fun onDayWidgetChoice(
            activity: AppWidgetDialog,
            widgetType: WidgetProvider.WidgetType, widgetId: Int,
            dialog: DialogInterface, which: Int
        ) {
            when (which) {
                0 -> {
                    val intent = Intent(Intent.ACTION_MAIN)
                    intent.addCategory(Intent.CATEGORY_LAUNCHER)
                    intent.component = ComponentName(activity, MainActivity::class.java)
                    activity.startActivity(intent)
                }
                1 -> {
                }
                2 -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data =
                        Uri.parse("anniversary://call?{\"type\": ${widgetType.ordinal}, \"id\": $widgetId}")
                    activity.startActivity(intent)
                }
                else -> return
            }

            dialog.dismiss()
            activity.finish()

        }

        /**
         * Custom widgets use a two-item list: index 0 opens MainActivity and index 1 opens the
         * call link with the type ordinal and id. Any other index returns without closing
         * anything.
         */
        private fun onCustomWidgetChoice(
            activity: AppWidgetDialog,
            widgetType: WidgetProvider.WidgetType, widgetId: Int,
            dialog: DialogInterface, which: Int
        ) {
            when (which) {
                0 -> {
                    val intent = Intent(Intent.ACTION_MAIN)
                    intent.addCategory(Intent.CATEGORY_LAUNCHER)
                    intent.component = ComponentName(activity, MainActivity::class.java)
                    activity.startActivity(intent)
                }
                1 -> {
                    Log.i("AppWidgetDialog", "anniversary://call?{\"type\": ${widgetType.ordinal}, \"id\": $widgetId}")
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data =
                        Uri.parse("anniversary://call?{\"type\": ${widgetType.ordinal}, \"id\": $widgetId}")
                    activity.startActivity(intent)
                }
                else -> return
            }

            dialog.dismiss()
            activity.finish()
        }

        /**
         * The cancel button and back or outside cancellation both end the activity, so no bare
         * dialog activity is left behind.
         */
        private fun onNegativeClick(activity: AppWidgetDialog, dialog: DialogInterface, which: Int) {
            dialog.cancel()
            activity.finish()
        }

        private fun onCancelClick(activity: AppWidgetDialog, dialog: DialogInterface) {
            dialog.cancel()
            activity.finish()
        }

        private var pendingWidgetId: Int = 0
        private var pendingWidgetType: Int = 0
    }

    /**
     * Both extras default to 0, so a missing type falls to D_DAY_1X1, and a type outside the enum
     * range throws at values()[type].
     */
    private fun showWidgetTypeDialog() {
        val type = intent.getIntExtra("extra_widget_type", 0)
        val widgetType = WidgetProvider.WidgetType.values()[type]
        val widgetId = intent.getIntExtra("extra_widget_id", 0)
        Log.i("AppWidgetDialog", "intent.data .. '${intent.data}'")
        // The string array picked here fixes the indices the handlers expect: widget_dialog for
        // D_DAY and widget_dialogCustom for CUSTOM. A checked item of -1 starts with nothing
        // selected, so the first tap goes straight to the handler.
        when (widgetType) {
            WidgetProvider.WidgetType.D_DAY_1X1, WidgetProvider.WidgetType.D_DAY_2X1 -> {
                dialogBuilder = AlertDialog.Builder(this)
                    .setSingleChoiceItems(
                        resources.getStringArray(R.array.widget_dialog),
                        -1,
                        DialogInterface.OnClickListener { dialog, which ->
                            onDayWidgetChoice(
                                this@AppWidgetDialog,
                                widgetType, widgetId,
                                dialog, which
                            )
                        })
            }
            WidgetProvider.WidgetType.CUSTOM_2X1, WidgetProvider.WidgetType.CUSTOM_2X2 -> {
                dialogBuilder = AlertDialog.Builder(this)
                    .setSingleChoiceItems(
                        resources.getStringArray(R.array.widget_dialogCustom),
                        -1,
                        DialogInterface.OnClickListener { dialog, which ->
                            onCustomWidgetChoice(
                                this@AppWidgetDialog,
                                widgetType, widgetId,
                                dialog, which
                            )
                        })
            }
        }

        // The same cancel handling is attached to whichever builder was made, and the elvis
        // finishes the activity when there is none.
        dialogBuilder
            ?.setNegativeButton(
                R.string.cancel, DialogInterface.OnClickListener { dialog, which ->
                    onNegativeClick(
                        this@AppWidgetDialog,
                        dialog, which
                    )
                }
            )
            ?.setOnCancelListener(DialogInterface.OnCancelListener { dialog ->
                onCancelClick(
                    this@AppWidgetDialog,
                    dialog
                )
            })
            ?.show() ?: finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requestWindowFeature must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.widget_dialog_layout)

        val extras = intent.extras
        if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) { // select calendar date
            val widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
            Log.i(
                "AppWidgetDialog",
                String.format(
                    "onCreate .. register widget id %d, type %d -> %s",
                    widgetId, pendingWidgetType, WidgetProvider.WidgetType.values()[pendingWidgetType]
                )
            )
            // Only the registered id is accepted. With pending 42 and extra 42, the selectDate
            // link starts with the pending type; with extra 43, the activity finishes without
            // setting a result.
            if (pendingWidgetId == widgetId) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data =
                    Uri.parse("anniversary://call?{\"mode\": \"selectDate\", \"type\": ${pendingWidgetType}, \"id\": $widgetId}")
                startActivity(intent)
                // The result carries the same widget id back to the host. The activity is not
                // finished here but in onPause, once the started activity covers it.
                val resultValue = Intent()
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                setResult(RESULT_OK, resultValue)
            } else {
                finish()
            }
        } else {
            showWidgetTypeDialog()
        }
    }

    /**
     * Finishing on every pause keeps this activity from coming back, including right after the
     * selectDate or call activity opens in front of it.
     */
    override fun onPause() {
        super.onPause()
        Log.i("AppWidgetDialog", "onPause .. ")
        finish()
    }

}
