/*
 * Shows the app version and whether the phone-state and SMS permissions are held, and asks for any
 * missing permissions once the activity is created. onPostCreate opens the system permission
 * dialog. onRequestPermissionsResult and onStart both call setPermissionLabel, so the two labels
 * refresh after the dialog closes and each time the screen becomes visible again.
 */
package it.s7a.smswaysender

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import it.s7a.smswaysender.extensions.Utils
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {
    /**
     * Launch MainActivity
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before the version label is touched, because the next step
        // reads the label's existing text and puts the version string resource in front of it.
        setContentView(R.layout.activity_main)

        // Set version in UI
        appVersion.text = "${applicationContext.getText(R.string.version)} ${appVersion.text}"
    }

    /**
     * Request missing permissions after creation
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Request permissions
        if (!Utils.permissionsAreGranted(this)) {
            val permissions = arrayOf(
                Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.SEND_SMS
            )
            // Any result refreshes the labels without checking the request code 200, and refusals
            // are not retried until the next creation.
            ActivityCompat.requestPermissions(this, permissions, 200)
        }
    }

    /**
     * Request permission result
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        // Update UI permission label
        this.setPermissionLabel()
    }

    /**
     * On start App
     */
    override fun onStart() {
        super.onStart()

        // Set default status for permissions label
        this.setPermissionLabel()
    }

    /**
     * Set permission label in home
     */
    private fun setPermissionLabel() {
        // Each label is rebuilt from the live permission state rather than from the dialog's
        // grantResults, so it also reflects changes made in system settings. INTERNET is requested
        // but has no label.
        val context: Context = applicationContext

        // Check READ_PHONE_STATE permission
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            this.permissionPhone.text = context.getText(R.string.permission_granted)
            this.permissionPhone.setTextColor(context.getColor(R.color.colorSuccess))
        } else {
            this.permissionPhone.text = context.getText(R.string.permission_not_granted)
            this.permissionPhone.setTextColor(context.getColor(R.color.colorFails))
        }

        // Check SEND_SMS permission
        if (context.checkCallingOrSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            this.permissionSms.text = context.getText(R.string.permission_granted)
            this.permissionSms.setTextColor(context.getColor(R.color.colorSuccess))
        } else {
            this.permissionSms.text = context.getText(R.string.permission_not_granted)
            this.permissionSms.setTextColor(context.getColor(R.color.colorFails))
        }
    }
}
