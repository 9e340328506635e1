/*
 * Groups string constants "3" through "9" under smsResultCode, with five SEND_ values followed by
 * two DELIVERED_ values.
 */
package it.s7a.smswaysender.extensions

object Cnst {
	object smsResultCode {
		const val SEND_CONSEGNATO = "3"
		const val SEND_NON_CONSEGNATO = "4"
		const val SEND_NO_PROVIDER = "5"
		const val SEND_NULL_PDU = "6"
		const val SEND_RADIO_OFF = "7"
		const val DELIVERED_SPEDITO = "8"
		const val DELIVERED_CANCELLATO = "9"
	}
}
