package com.mivirel.assistant

import kotlin.ranges.coerceAtLeast

/** Clamps the keyboard inset to a non-negative value. */
fun keyboardLift(imeBottom: Int): Int = imeBottom.coerceAtLeast(0)
