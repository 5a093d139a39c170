package com.renveza.appvoice.engine

import java.net.URLEncoder

/** Direct-payment prices and the WhatsApp contact link. */
/**
 * Direct (non-Google-Play) payment details: prices, the payment phone number, and a WhatsApp link
 * for sending the payment confirmation.
 */
object DirectPay {
    /**
     * Display form of the number. WHATSAPP must stay in step with it by hand, because nothing
     * derives one from the other.
     */
    const val PHONE = "050-123-4567"                 // Bit / PayBox (Israel)
    const val MONTHLY = "₪19.90"
    const val YEARLY = "₪169"
    /**
     * Launch-offer yearly price, shown next to YEARLY. Both are display strings, not amounts used
     * in any calculation.
     */
    const val YEARLY_LAUNCH = "₪149"

    private const val WHATSAPP = "972501234567"      // international form of PHONE, for wa.me

    /**
     * URLEncoder turns spaces into "+", so they are rewritten as "%20" to keep them as spaces in
     * the link's text parameter.
     */
    /**
     * Builds a wa.me link to [WHATSAPP] pre-filled with [message].
     * URL-encodes as UTF-8 (Hebrew) and uses %20 for spaces (not '+') — '+' would arrive literally otherwise.
     */
    fun whatsappLink(message: String): String {
        // Example: "שלום עולם" becomes its UTF-8 percent-escapes joined by %20. Without the
        // replace, the encoder's '+' would show up in the chat.
        val enc = URLEncoder.encode(message, "UTF-8").replace("+", "%20")
        return "https://wa.me/$WHATSAPP?text=$enc"
    }
}
