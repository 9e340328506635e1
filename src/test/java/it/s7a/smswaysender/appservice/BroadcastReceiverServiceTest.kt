/*
 * Exercises the SMS broadcast receiver under Robolectric. A request broadcast carries funId,
 * actionToDo and positional param extras. Answers go back as broadcasts to a fixed component in
 * the peer package, carrying funId, param1 and param2. deliver sends an ordered broadcast with a
 * chosen initial result code, which is how the sent and delivered reports learn the outcome. It
 * then idles the main looper so the receiver runs before the assertions. SEND_SMS attaches pending
 * intents whose funid and recid extras are later echoed in the report replies.
 */
package it.s7a.smswaysender.appservice

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class BroadcastReceiverServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Every extra is put as a string, numeric ones such as the slot included.
     */
    private fun request(vararg extras: Pair<String, String>) =
        Intent("it.s7a.smswaysender.SEND_SMS").apply { extras.forEach { putExtra(it.first, it.second) } }

    private fun deliver(intent: Intent, resultCode: Int = 0) {
        // The receiver reads this initial result code the same way it reads the code set by the
        // system on an SMS report broadcast.
        app.sendOrderedBroadcast(intent, null, null, null, resultCode, null, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Replies sent to the peer app */
    private fun replies() = shadowOf(app).broadcastIntents.filter { it.action == "it.s7a.smsway.GET_FROM_SENDER" }

    /**
     * Gives the latest reply's funId, param1 and param2 in that order, so tests compare against a
     * three-item list.
     */
    private fun lastReply() = replies().last().let {
        listOf(it.getStringExtra("funId"), it.getStringExtra("param1"), it.getStringExtra("param2"))
    }

    /**
     * Reads the intent saved inside the pending intent, exposing the action and the funid and
     * recid extras the receiver attached.
     */
    private fun extras(pending: PendingIntent) = shadowOf(pending).savedIntent.let {
        listOf(it.action, it.getStringExtra("funid"), it.getStringExtra("recid"))
    }

    @Test
    fun pingIsAnsweredWithTheVersionName() {
        app.sendBroadcast(request("funId" to "f1", "actionToDo" to "PING"))
        shadowOf(Looper.getMainLooper()).idle()

        // single also proves that exactly one reply was sent.
        val reply = replies().single()
        assertEquals("it.s7a.smsway", reply.component!!.packageName)
        assertEquals("it.s7a.smsway.appservice.BroadcastReceiverService", reply.component!!.className)
        // For PING, param1 carries the version name and param2 is empty.
        assertEquals(listOf("f1", "1.0", ""), lastReply())
    }

    @Test
    fun sendSmsUsesTheDefaultManagerWithReportIntents() {
        // A param2 of -1 selects the default SmsManager, and param4 becomes the recid carried by
        // both report intents.
        deliver(request("funId" to "f2", "actionToDo" to "SEND_SMS",
            "param0" to "+39123", "param1" to "hello", "param2" to "-1", "param3" to "9", "param4" to "r2"))

        val sms = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams
        assertEquals("+39123", sms.destinationAddress)
        assertEquals("hello", sms.text)
        assertEquals(listOf("it.s7a.smswaysender.SMS_SENT", "f2", "r2"), extras(sms.sentIntent))
        assertEquals(listOf("it.s7a.smswaysender.SMS_DELIVERED", "f2", "r2"), extras(sms.deliveryIntent))

        // A second request before the first one's reports keeps each message's own ids
        deliver(request("funId" to "f2", "actionToDo" to "SEND_SMS",
            "param0" to "+39123", "param1" to "again", "param2" to "-1", "param3" to "9", "param4" to "r7"))
        // sms still holds the first send's params, so its pending intents must keep r2 and not
        // pick up r7 from the second request.
        assertEquals(listOf("it.s7a.smswaysender.SMS_SENT", "f2", "r2"), extras(sms.sentIntent))
        assertEquals(listOf("it.s7a.smswaysender.SMS_DELIVERED", "f2", "r2"), extras(sms.deliveryIntent))
    }

    @Test
    fun sendSmsUsesTheSubscriptionInTheRequestedSlot() {
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).buildSubscriptionInfo())

        // Slot 1 belongs to subscription 12 here, so only that subscription's manager may send.
        deliver(request("funId" to "f3", "actionToDo" to "SEND_SMS",
            "param0" to "+39456", "param1" to "slot", "param2" to "1", "param3" to "9", "param4" to "r3"))

        assertEquals("slot", shadowOf(SmsManager.getSmsManagerForSubscriptionId(12)).lastSentTextMessageParams.text)
        assertNull(shadowOf(SmsManager.getSmsManagerForSubscriptionId(11)).lastSentTextMessageParams)
        assertNull(shadowOf(SmsManager.getDefault()).lastSentTextMessageParams)
    }

    @Test
    fun sentReportMapsEachResultCode() {
        // Each result code maps to the string placed in param2 of the reply; for example,
        // RESULT_ERROR_NO_SERVICE gives "5".
        val codes = mapOf(Activity.RESULT_OK to "3", SmsManager.RESULT_ERROR_GENERIC_FAILURE to "4",
            SmsManager.RESULT_ERROR_NO_SERVICE to "5", SmsManager.RESULT_ERROR_NULL_PDU to "6",
            SmsManager.RESULT_ERROR_RADIO_OFF to "7")
        for ((code, answer) in codes) {
            // Report intents use lower-case funid and recid, unlike the request's funId, and the
            // reply echoes them as funId and param1.
            deliver(Intent("it.s7a.smswaysender.SMS_SENT").putExtra("funid", "f4").putExtra("recid", "r4"), code)
            assertEquals(listOf("f4", "r4", answer), lastReply())
        }
    }

    @Test
    fun deliveredReportMapsOkAndCanceled() {
        // Only OK and canceled are checked for delivery reports, giving "8" and "9".
        for ((code, answer) in mapOf(Activity.RESULT_OK to "8", Activity.RESULT_CANCELED to "9")) {
            deliver(Intent("it.s7a.smswaysender.SMS_DELIVERED").putExtra("funid", "f5").putExtra("recid", "r5"), code)
            assertEquals(listOf("f5", "r5", answer), lastReply())
        }
    }

    @Test
    fun requestsWithoutFunIdOrWithAnUnknownActionSendNothing() {
        // A PING without funId gets no reply, and an unknown action gets none either, as the final
        // count of zero shows.
        deliver(request("actionToDo" to "PING"))
        deliver(request("funId" to "f6", "actionToDo" to "REBOOT"))
        assertEquals(0, replies().size)
    }
}
