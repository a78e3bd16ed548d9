package io.dcloud.uts.utils

/**
 * Turns a JavaScript slice index into a list index: a negative value counts back from the end,
 * and the result is kept within 0..size.
 */
fun Number.toSliceIndex(size: Int): Int {
    val index = this.toInt()
    return if (index < 0) maxOf(index + size, 0) else minOf(index, size)
}
