/*
 * Reports whether the calling process or this app holds the internet, phone-state and SMS-sending
 * permissions, stopping at the first missing one.
 */
package it.s7a.smswaysender.extensions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

class Utils {
	companion object{
		fun permissionsAreGranted(context: Context?): Boolean {
			val ps = arrayOf(Manifest.permission.INTERNET,
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.SEND_SMS
			)

			for (p in ps)
				// A null context turns the check into null, which never equals PERMISSION_GRANTED,
				// so the method returns false.
				if (context?.checkCallingOrSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
					return false

			return true
		}
	}
}
