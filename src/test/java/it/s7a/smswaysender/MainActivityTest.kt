/*
 * Drives the launcher activity under Robolectric and checks its two permission labels and the
 * runtime permission request it makes. launch finds the activity class through the manifest's
 * launch intent, and assertLabels checks that the phone and SMS labels share one text and one
 * color. The tests grant permissions on the application shadow either before launching or after
 * the request, so each launch sees whatever has been granted up to that point.
 */
package it.s7a.smswaysender

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.widget.TextView
import it.s7a.smswaysender.extensions.Utils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The shadow of this application holds the granted permissions that both launch and the
     * assertions depend on.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only phone and SMS have labels; INTERNET is requested as well but shows no label.
     */
    private val phoneAndSms = arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS)

    /** Starts the launcher activity that the manifest declares */
    private fun launch(): Activity {
        // Resolving the class through the launch intent means the test follows whichever activity
        // the manifest marks as launcher.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup runs create, start and resume, so the permission check and any request have
        // already happened when this returns.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun assertLabels(activity: Activity, text: Int, color: Int) {
        for (id in intArrayOf(R.id.permissionPhone, R.id.permissionSms)) {
            val label = activity.findViewById<TextView>(id)
            assertEquals(app.getText(text), label.text)
            assertEquals(app.getColor(color), label.currentTextColor)
        }
    }

    @Test
    fun showsVersionAndDeniedLabelsThenRequestsAndUpdatesOnAnswer() {
        val activity = launch()

        assertEquals("Version 1.0", activity.findViewById<TextView>(R.id.appVersion).text.toString())
        assertLabels(activity, R.string.permission_not_granted, R.color.colorFails)

        // Robolectric records the last requestPermissions call; on first launch it asks for
        // INTERNET first, then phone and SMS, with code 200.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(200, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.INTERNET) + phoneAndSms, request.requestedPermissions)

        // Granting in the shadow before delivering the result lets the later label checks see real
        // grants, not only the result array.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(200, request.requestedPermissions,
            IntArray(3) { PackageManager.PERMISSION_GRANTED })
        assertLabels(activity, R.string.permission_granted, R.color.colorSuccess)
    }

    @Test
    fun asksNothingOnlyWhenAllThreePermissionsAreGranted() {
        // Both labels show granted, yet INTERNET is still missing
        shadowOf(app).grantPermissions(*phoneAndSms)
        val partly = launch()
        assertLabels(partly, R.string.permission_granted, R.color.colorSuccess)
        // A request with code 200 is still made, because INTERNET alone is missing.
        assertEquals(200, shadowOf(partly).lastRequestedPermission.requestCode)

        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        // A fresh launch with all three permissions granted records no request at all.
        assertNull(shadowOf(launch()).lastRequestedPermission)
        // A null argument counts as not granted.
        assertFalse(Utils.permissionsAreGranted(null))
    }
}
