package com.renveza.appvoice.engine

/** Context of the field being dictated into. */
data class FieldContext(
    /** Foreground app's package, null if unknown. */
    val appPackage: String?,
    /** The field's text before the cursor. */
    val precedingText: String,
)
