/*
 * Holds the plans' usage limits as compile-time constants, with no logic attached.
 */
package com.renveza.appvoice.engine

/** The plans' limits. */
object PlanLimits {
    const val FREE_WEEKLY_MINUTES = 7
    const val TASTE_LIVE_MINUTES = 5
    const val FREE_ACTIONS_PER_DAY = 5
    const val PRO_MINUTES = 300
    const val PRO_LIVE_MINUTES = 60
}
