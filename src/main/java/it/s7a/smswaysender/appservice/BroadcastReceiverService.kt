/*
 * Bridges the it.s7a.smsway app to the phone's SMS sending. An incoming SEND_SMS broadcast carries
 * funId, actionToDo and positional paramN extras. A ping replies with this app's version, and a
 * send_sms picks a SIM, sends the text and attaches sent and delivered PendingIntents. Those come
 * back to this same receiver as SMS_SENT and SMS_DELIVERED, whose result codes are mapped to
 * Cnst.smsResultCode values and relayed through intentHelper, tagged with the original funId and
 * request id. mContext is replaced on every onReceive and used by the helpers.
 */
package it.s7a.smswaysender.appservice

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import it.s7a.smswaysender.extensions.Cnst

/**
 * Message exchange via Broadcast receiver
 */
class BroadcastReceiverService : BroadcastReceiver() {
    /**
     * pingAction and intentHelper do nothing when this is null.
     */
    private var mContext: Context? = null
    private val mPackageName = "it.s7a.smsway"
    private val mClassName = "it.s7a.smsway.appservice.BroadcastReceiverService"
    private val mIntentAction = "it.s7a.smsway.GET_FROM_SENDER"
    /**
     * These are the actionToDo values accepted from the caller, looked up by key in
     * filterGetFromSender.
     */
    private val mActions = mapOf(
        "ping" to "PING",
        "send_sms" to "SEND_SMS"
    )

    /**
     * Entry point of AppService
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        this.mContext = context

        if (intent == null) {
            throw NullPointerException()
        }

        // Any other action is ignored without a reply.
        when (intent.action) {
            "it.s7a.smswaysender.SEND_SMS" -> this.filterGetFromSender(intent)
            "it.s7a.smswaysender.SMS_SENT" -> this.filterSmsSent(intent)
            "it.s7a.smswaysender.SMS_DELIVERED" -> this.filterSmsDelivered(intent)
        }
    }

    /**
     * Filter message from sender app
     */
    private fun filterGetFromSender(intent: Intent) {
        val params: MutableList<String> = mutableListOf<String>()
        fun tryWithParams(k: String) {
            intent.getStringExtra(k)?.let {
                params.add(it)
            }
        }

        // Reads param0 through param5. An absent extra is skipped rather than stored as a blank,
        // so list indexes count only the extras present: given param0, param1 and param3, they
        // land at indexes 0, 1 and 2.
        for (i in 0..5) {
            tryWithParams("param$i")
        }

        val functionId = intent.getStringExtra("funId")
        val actionToDo = intent.getStringExtra("actionToDo")

        // A request without funId is dropped, because every reply carries it back to the caller.
        functionId?.let {
            when (actionToDo) {
                mActions["ping"] -> this.pingAction(it)
                mActions["send_sms"] -> this.sendSmsAction(it, params)
            }
        }
    }

    /**
     * Filter SMS sent result
     */
    private fun filterSmsSent(intent: Intent) {
        val funid = intent.getStringExtra("funid") ?: ""
        val recid = intent.getStringExtra("recid") ?: ""

        // resultCode is the code the platform set when it fired the sent PendingIntent, and codes
        // not listed here produce no reply. Each reply carries the request id as param1 and the
        // status constant as param2.
        when (resultCode) {
            // SMS has sent
            Activity.RESULT_OK -> this.intentHelper(funid, listOf(recid, Cnst.smsResultCode.SEND_CONSEGNATO))

            // Generic failure
            SmsManager.RESULT_ERROR_GENERIC_FAILURE -> this.intentHelper(funid, listOf(recid, Cnst.smsResultCode.SEND_NON_CONSEGNATO))

            // There is no service available (ie. Airplane mode)
            SmsManager.RESULT_ERROR_NO_SERVICE -> this.intentHelper(funid, listOf(recid, Cnst.smsResultCode.SEND_NO_PROVIDER))

            // Failed because no PDU was provided
            SmsManager.RESULT_ERROR_NULL_PDU -> this.intentHelper(funid, listOf(recid, Cnst.smsResultCode.SEND_NULL_PDU))

            // Failed because radio was explicitly turned off.
            SmsManager.RESULT_ERROR_RADIO_OFF -> this.intentHelper(funid, listOf(recid, Cnst.smsResultCode.SEND_RADIO_OFF))
        }
    }

    /**
     * Filter SMS delivered result
     */
    private fun filterSmsDelivered(intent: Intent) {
        val funid = intent.getStringExtra("funid") ?: ""
        val recid = intent.getStringExtra("recid") ?: ""

        // Only RESULT_OK and RESULT_CANCELED are relayed for delivery reports.
        when (resultCode) {
            // SMS not delivered because of unknown error
            Activity.RESULT_CANCELED -> this.intentHelper(funid, listOf(recid, Cnst.smsResultCode.DELIVERED_CANCELLATO))

            // SMS delivered correctly
            Activity.RESULT_OK -> this.intentHelper(funid, listOf(recid, Cnst.smsResultCode.DELIVERED_SPEDITO))
        }
    }

    /**
     * Action for ping app
     */
    private fun pingAction(functionId: String) {
        // Replies with the installed versionName as param1 and an empty param2.
        this.mContext?.let { context ->
            this.intentHelper(functionId, listOf(
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            ))
        }
    }

    /**
     * Send SMS Action
     */
    @SuppressLint("MissingPermission")
    private fun sendSmsAction(functionId: String, params: MutableList<String>) {
        // Get params
        val number = params[0]
        // Needs at least five collected params, or an IndexOutOfBoundsException is thrown before
        // anything is sent. Index 4 is the request id that the status replies echo back.
        val message = params[1]
        val simId = params[2] // simId from 0 to n (-1 use default)
        val rid = params[3]

        val request = params[4]

        var smsManager = SmsManager.getDefault()

        // The comparison is on strings: a slot such as "0" or "1" sorts after "-1" because '0'
        // follows '-', while "-1" itself gives 0 and keeps the default manager. Any failure during
        // the subscription lookup is swallowed, and the default SIM is used.
        try {
            // Use SIM slot index requested
            if (simId.compareTo("-1") > 0) {
                this.mContext?.let { context ->
                    val subscriptionManager = context.getSystemService(SubscriptionManager::class.java)

                    subscriptionManager?.let { manager ->
                        for (subscriptionInfo in manager.activeSubscriptionInfoList) {
                            // If no active subscription has this slot index, the default manager
                            // stays in place.
                            if (subscriptionInfo.simSlotIndex.toString() == simId)
                                smsManager = SmsManager.getSmsManagerForSubscriptionId(subscriptionInfo.subscriptionId)
                        }
                    }
                }
            }
        } catch (ex: Exception) {}

        // Send Sms
        val intent = registerSmsIntent(functionId, request)

        // The service centre address is null, so the platform default centre is used.
        smsManager.sendTextMessage(number, null, message, intent.first, intent.second)
    }

    /**
     * Register intent for status SMS
     */
    private fun registerSmsIntent(functionId: String, request: String): Pair<PendingIntent?, PendingIntent?> {
        // One request code per message, so a later SMS doesn't overwrite the ids of one still pending
        val requestCode = listOf(functionId, request).hashCode()

        // Create SMS sent listener
        val intentSent = Intent("it.s7a.smswaysender.SMS_SENT")
        intentSent.putExtra("funid", functionId)
        intentSent.putExtra("recid", request)
        // Both PendingIntents share requestCode but have different actions, so they stay distinct.
        // FLAG_UPDATE_CURRENT puts these ids into any existing matching PendingIntent.
        val pendingIntentSent = PendingIntent.getBroadcast(this.mContext, requestCode, intentSent, PendingIntent.FLAG_UPDATE_CURRENT)

        // Create SMS delivered listener
        val intentDelivered = Intent("it.s7a.smswaysender.SMS_DELIVERED")
        intentDelivered.putExtra("funid", functionId)
        intentDelivered.putExtra("recid", request)
        val pendingIntentDeliver = PendingIntent.getBroadcast(this.mContext, requestCode, intentDelivered, PendingIntent.FLAG_UPDATE_CURRENT)

        return Pair(pendingIntentSent, pendingIntentDeliver)
    }

    /**
     * Send message to SmsWay app
     */
    private fun intentHelper(functionId: String, params: List<String>) {
        // Missing positions become empty strings, so the caller always receives both param1 and
        // param2, and entries past index 1 are never sent.
        val tryWithParams = fun(i: Int): String {
            if (params.size > i) {
                return params[i]
            }

            return ""
        }

        // Failures while building or sending the broadcast are swallowed, so in that case the
        // caller gets no reply.
        try {
            val intent = Intent().apply {
                // The explicit package, class and action address the it.s7a.smsway receiver
                // directly rather than any app listening for the action.
                this.setClassName(this@BroadcastReceiverService.mPackageName, this@BroadcastReceiverService.mClassName)
                this.action = this@BroadcastReceiverService.mIntentAction

                this.putExtra("funId", functionId)
                this.putExtra("param1", tryWithParams(0))
                this.putExtra("param2", tryWithParams(1))
            }

            this.mContext?.sendBroadcast(intent)
        } catch (ex: Exception) {}
    }
}
