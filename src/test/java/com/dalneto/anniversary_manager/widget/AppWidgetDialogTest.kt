/*
 * Tests AppWidgetDialog under Robolectric along two paths. The first is the launcher's configure
 * request, which carries a widget id and is checked against the pending id and type set through
 * the static setters beforehand. The second is the choice dialog opened by a plain launch, where
 * the test clicks one item or the negative button. The pending values are static, so they must be
 * set before configure builds the activity.
 */
package com.dalneto.anniversary_manager.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import android.content.Intent
import com.dalneto.anniversary_manager.MainActivity
import com.dalneto.anniversary_manager.TestSupport
import com.dalneto.anniversary_manager.TestSupport.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AppWidgetDialogTest {
    /**
     * setup() runs the activity through create, start and resume, so its decision on the widget id
     * has been made before get() returns it.
     */
    private fun configure(widgetId: Int) = Robolectric.buildActivity(AppWidgetDialog::class.java,
        Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get()

    @Test
    fun configuringThePendingWidgetOpensDateSelectionAndReturnsItsId() {
        AppWidgetDialog.setPendingWidgetId(42)
        AppWidgetDialog.setPendingWidgetType(WidgetProvider.WidgetType.D_DAY_2X1.ordinal)
        // The id 42 matches the pending id, so the dialog opens the selectDate link carrying the
        // pending type's ordinal and the id, and sets RESULT_OK with the id.
        val dialog = configure(42)
        assertEquals("anniversary://call?{\"mode\": \"selectDate\", \"type\": 1, \"id\": 42}",
            shadowOf(dialog).nextStartedActivity.data.toString())
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).resultCode)
        assertEquals(42, shadowOf(dialog).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))

        // 43 differs from the pending 42, so the activity cancels, finishes and starts nothing.
        val other = configure(43)
        assertTrue(other.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).resultCode)
        assertNull(shadowOf(other).nextStartedActivity)
    }

    private fun choose(item: Int?, type: Int? = null): AppWidgetDialog {
        val intent = Intent(app, AppWidgetDialog::class.java)
        // The type and widget-id extras go in only when a type is given; the widget id is then
        // always 9.
        if (type != null) intent.putExtra("extra_widget_type", type).putExtra("extra_widget_id", 9)
        val activity = Robolectric.buildActivity(AppWidgetDialog::class.java, intent).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // A null item stands for pressing the negative button instead of picking an entry.
        if (item == null) dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        else shadowOf(dialog).clickOnItem(item)
        // Posted work has to run before the activity can be seen finishing.
        TestSupport.idle()
        assertTrue(activity.isFinishing)
        return activity
    }

    @Test
    fun choiceDialogOpensTheAppOrTheWidgetLinkOrCloses() {
        // Without extras, item 0 opens MainActivity, item 1 starts nothing and item 2 links type 0
        // and id 0. With type 2, item 1 links type 2 and id 9.
        assertEquals(MainActivity::class.java.name, shadowOf(choose(0)).nextStartedActivity.component!!.className)
        assertNull(shadowOf(choose(1)).nextStartedActivity)
        assertEquals("anniversary://call?{\"type\": 0, \"id\": 0}", shadowOf(choose(2)).nextStartedActivity.data.toString())
        assertNull(shadowOf(choose(null)).nextStartedActivity)
        assertEquals("anniversary://call?{\"type\": 2, \"id\": 9}", shadowOf(choose(1, type = 2)).nextStartedActivity.data.toString())
    }
}
