package com.renveza.appvoice.engine

import java.net.URLEncoder

/** Direct-payment prices and the WhatsApp contact link. */
object DirectPay {
    const val PHONE = "055-555-0100"
    private const val WHATSAPP = "972555550100"
    const val MONTHLY = "₪19.90"
    const val YEARLY = "₪149"
    const val YEARLY_LAUNCH = "₪129"
    /**
     * URLEncoder turns spaces into "+", so they are rewritten as "%20" to keep them as spaces in
     * the link's text parameter.
     */
    fun whatsappLink(message: String) =
        "https://wa.me/$WHATSAPP?text=${URLEncoder.encode(message, "UTF-8").replace("+", "%20")}"
}
