/*
 * Defines a closed set of four plan values as an enum.
 */
package com.renveza.appvoice.engine

/**
 * Declaration order fixes each value's ordinal and how values compare.
 */
enum class Plan { Free, Trial, Pro, Code }
