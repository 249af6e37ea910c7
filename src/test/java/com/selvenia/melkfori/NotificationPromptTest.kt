/*
 * Checks through Robolectric how MainActivity shows the notification permission dialog (the
 * fragment tagged "notif_permission") while notifications are off, which texts it picks for each
 * user type, and what its buttons and permission answers store through Persistence. Every test
 * starts from phone() with notifications switched off in setUp, opens MainActivity with startMain,
 * then clicks the dialog's buttons, feeds permission results or runs pause/resume cycles. It then
 * reads the stored choice and counters back. resumeUntilPrompt counts resumes so a test can tell
 * on which visit the dialog first appears.
 */
package com.selvenia.melkfori

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.selvenia.melkfori.data.Persistence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NotificationPromptTest {
    private lateinit var app: android.app.Application

    @Before
    fun setUp() {
        app = phone()
        // Notifications that are off are the condition the prompt needs in each test; the last
        // test turns them back on to show the opposite case.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
    }

    /**
     * Returns null while no dialog is attached; text() asserts it exists with !!, so calling
     * text() when no prompt shows throws.
     */
    private fun prompt(main: MainActivity) =
        main.supportFragmentManager.findFragmentByTag("notif_permission") as DialogFragment?

    private fun text(main: MainActivity, id: Int) = prompt(main)!!.requireView().findViewById<TextView>(id).text.toString()

    /** Resumes [times] times more and returns the resume on which the prompt first showed, or 0 for none. */
    private fun resumeUntilPrompt(controller: ActivityController<MainActivity>, times: Int): Int {
        for (i in 1..times) {
            controller.pause().resume()
            // Checked after each resume, so i counts only the resumes after the one that setup()
            // already ran; a prompt on the second extra resume returns 2.
            if (prompt(controller.get()) != null) return i
        }
        return 0
    }

    @Test
    fun guestSeesThePromptAndAllowAsksForThePermissionAndStoresTheAnswer() {
        val main = startMain().get()
        assertEquals("اعلان‌ها را فعال کنید", text(main, R.id.tv_title))
        prompt(main)!!.requireView().findViewById<View>(R.id.btn_allow).performClick()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        assertEquals(NotificationPermissionFragment.PERMISSION_REQUEST_CODE, request.requestCode)

        // The answer is handed to the activity directly because the shadow records the request but
        // never replies to it; the later DENIED call shows that a second answer overwrites the
        // stored choice.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("allowed", Persistence.getNotifLastChoice(app))
        assertEquals("اعلان‌ها فعال شدند.", ShadowToast.getTextOfLatestToast())

        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("declined", Persistence.getNotifLastChoice(app))
    }

    @Test
    fun thePagesUserTypeChoosesTheTextsAndRemindAndDeclineAreStored() {
        Persistence.setUserId(app, 12)
        val controller = startMain()
        val main = controller.get()
        // This is the JavaScript bridge the page reaches as "Android"; calling setUserType on it
        // acts as the page reporting the logged-in user's type, which then picks the dialog's
        // texts.
        val android = shadowOf(main.webView).getJavascriptInterface("Android") as MainActivity.WebAppInterface
        android.setUserType("املاکی")
        prompt(main)!!.requireView().findViewById<View>(R.id.btn_remind).performClick()
        assertEquals("remind", Persistence.getNotifLastChoice(app))

        // Resetting the choice to "unknown" makes the next resume prompt again at once, as the
        // counters test below shows for an unknown choice.
        Persistence.setNotifLastChoice(app, "unknown")
        controller.pause().resume()
        assertEquals("اعلان‌های درخواست‌ها را فعال کنید", text(main, R.id.tv_title))
        prompt(main)!!.requireView().findViewById<View>(R.id.btn_decline).performClick()
        assertEquals("declined", Persistence.getNotifLastChoice(app))

        android.setUserType("مشاور فروش")
        Persistence.setNotifLastChoice(app, "unknown")
        controller.pause().resume()
        assertEquals("اعلان‌ها برای پیگیری درخواست‌ها مهم است", text(main, R.id.tv_title))
    }

    @Test
    fun countersDecideWhenTheStoredChoiceIsAskedAgain() {
        Persistence.setUserId(app, 12)
        // Opens a fresh activity with both counters zeroed and returns the visit on which the
        // prompt first showed: 1 if setup already showed it, otherwise the extra resume count plus
        // one, and 0 if all seven visits pass without it. A declined choice for the first user
        // type prompts on visit 3 (second extra resume), so the wait depends on both user type and
        // stored answer.
        fun firstPrompt(userType: String, choice: String): Int {
            Persistence.setUserType(app, userType)
            Persistence.setNotifLastChoice(app, choice)
            Persistence.setGroup1DeclineCounter(app, 0)
            Persistence.setGroup1RemindCounter(app, 0)
            val controller = startMain()
            if (prompt(controller.get()) != null) return 1
            return resumeUntilPrompt(controller, 6).let { if (it == 0) 0 else it + 1 }
        }
        assertEquals(3, firstPrompt("املاکی", "declined"))
        assertEquals(5, firstPrompt("مشاور فروش", "remind"))
        assertEquals(5, firstPrompt("مشتری", "declined"))
        assertEquals(5, firstPrompt("مشتری", "remind"))
        assertEquals(1, firstPrompt("مشتری", "unknown"))
        assertEquals(1, firstPrompt("املاکی", "unknown"))
        // An "allowed" choice, with notifications still off, never prompts within seven visits.
        assertEquals(0, firstPrompt("املاکی", "allowed"))
    }

    @Test
    fun enabledNotificationsResetTheCountersAndShowNoPrompt() {
        Persistence.setUserId(app, 12)
        Persistence.setNotifLastChoice(app, "declined")
        Persistence.setGroup1DeclineCounter(app, 2)
        // With notifications on, the activity shows no prompt and instead clears the stored choice
        // to null and sets the decline counter back to zero.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
        val main = startMain().get()
        assertNull(prompt(main))
        assertNull(Persistence.getNotifLastChoice(app))
        assertEquals(0, Persistence.getGroup1DeclineCounter(app))
    }
}
