/*
 * Gives Kotlin lists the array methods familiar from JavaScript, as extension functions. Methods
 * that read, such as filter, map, find, slice and flat, build new lists and leave the receiver
 * alone. copyWithin, fill, push, pop, shift, unshift, splice, sort and the length setter change
 * the receiver in place. Callback methods are overloaded by whether the callback takes the element
 * alone, or also its index, or also the list. Negative positions count back from the end and are
 * clamped to the bounds. flatMap runs map and then flat, and assigning length goes through the
 * one-argument splice.
 */
package io.dcloud.uts

import io.dcloud.uts.utils.toSliceIndex
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

inline var <T> MutableList<T>.length: Int
    get() = this.size
    set(value) {
        // Assigning a length calls the one-argument splice, which removes the elements from that
        // index onward. The list of removed elements is dropped, and no elements are ever added.
        splice(value)
    }

fun <T> MutableList<T>.concat(vararg items: Any): MutableList<T> {
    // Works on a copy typed as Any?, so elements of any type can be appended and the receiver is
    // never changed.
    var arr = this.toMutableList() as MutableList<Any?>
    items.forEach { item ->
        if (item is MutableList<*>) {
            // nested lists are spread into the result
            arr = (arr + item) as MutableList<Any?>
        } else {
            // Here plus appends the value as a single element, so a value that is not a list adds
            // exactly one entry.
            arr = (arr + item) as MutableList<Any?>
        }
    }
    return arr as MutableList<T>
}


fun <T> MutableList<T>.copyWithin(
    target: Number,
    start: Number? = 0,
    end: Number? = this.size,
): MutableList<T> {
    val len = this.size
    target.toInt().let {
        // Negative positions count from the end and every position is clamped to 0..len. With five
        // elements, a target of -2 becomes 3 and a target of 9 becomes 5.
        var to =
            if (target < 0) max(it + len, 0) else min(
                it,
                len
            )
        var from: Int = (start?.toInt() ?: 0).let {
            if (it < 0) max(it + len, 0) else min(
                it,
                len
            )
        }
        val final: Int = (end?.toInt() ?: len).let {
            if (it < 0) max(it + len, 0) else min(
                it,
                len
            )
        }
        // count is also capped by the room left after to, so the copy never writes past the end.
        // For [1,2,3,4,5] with copyWithin(0, 3), to is 0, from is 3 and final is 5, so count is
        // min(2, 5) = 2 and the list becomes [4,5,3,4,5].
        var count: Int = min(final - from, len - to)
        var direction: Int = 1
        // overlapping ranges are copied back to front
        if (from < to && to < from + count) {
            direction = -1
            from += count - 1
            to += count - 1
        }
        while (count > 0) {
            if (from < this.size) {
                this[to] = this[from]
            } else {
                this.removeAt(to)
            }

            from += direction
            to += direction
            count--
        }
    }
    return this
}

fun <T> List<T>.every(callback: ((item: T) -> Boolean)): Boolean {
    // The range includes size, but the guard below skips that last value, so each element is
    // visited once. The loop stops at the first false, and an empty list yields true.
    for (index in 0..this.size) {
        if (index < this.size) {
            val item = this[index]
            if (callback(item) == false) {
                return false
            }
        }
    }
    return true
}

fun <T> List<T>.every(callback: ((item: T, index: Number) -> Boolean)): Boolean {
    for (index in 0..this.size) {
        if (index < this.size) {
            val item = this[index]
            if (callback(item, index) == false) {
                return false
            }
        }
    }
    return true
}

fun <T> List<T>.every(callback: ((item: T, index: Number, array: List<T>) -> Boolean)): Boolean {
    for (index in 0..this.size) {
        if (index < this.size) {
            val item = this[index]
            if (callback(item, index, this) == false) {
                return false
            }
        }
    }
    return true
}

fun <T> MutableList<T>.fill(
    value: T,
    start: Number? = 0,
    end: Number? = this.size,
): MutableList<T> {
    val len = this.size
    // A negative start or end counts from the end, so fill(x, -2) on five elements writes indices
    // 3 and 4. If from is not below final, nothing is written.
    val from = (start?.toInt() ?: 0).let {
        if (it < 0) {
            max(it + len, 0)
        } else {
            min(it, len)
        }
    }
    val final: Int = (end?.toInt() ?: len).let {
        if (it < 0) {
            max(len + it, 0)
        } else {
            min(it, len)
        }
    }
    for (i in from..<final) {
        this[i] = value
    }
    return this
}

fun <T> List<T>.filter(callback: ((item: T) -> Boolean)): List<T> {
    // Matches go into a fresh ArrayList in their original order, and the receiver is not modified.
    val filterItems: MutableList<T> = ArrayList<T>()
    for (index in 0..<this.size) {
        val item = this[index]
        if (callback(item)) {
            filterItems.add(item)
        }
    }
    return filterItems
}

fun <T> List<T>.filter(callback: ((item: T, index: Number) -> Boolean)): List<T> {
    var filterItems: MutableList<T> = ArrayList<T>()
    for (index in 0..<this.size) {
        val item = this[index]
        if (callback(item, index)) {
            filterItems.add(item)
        }
    }
    return filterItems
}

fun <T> List<T>.filter(callback: ((item: T, index: Number, array: List<T>) -> Boolean)): List<T> {
    var filterItems: MutableList<T> = ArrayList<T>()
    for (index in 0..<size) {
        val item = this[index]
        if (callback(item, index, this)) {
            filterItems.add(item)
        }
    }
    return filterItems
}


/**
 * Returns the first match in index order. A null result means either that nothing matched or that
 * the matching element was itself null.
 */
fun <T> List<T>.find(callback: ((item: T) -> Boolean)): T? {
    for (index in 0..<size) {
        val item = this[index]
        if (callback(item)) {
            return item
        }
    }
    return null
}

fun <T> List<T>.find(callback: ((item: T, index: Number) -> Boolean)): T? {
    for (index in 0..<size) {
        val item = this[index]
        if (callback(item, index)) {
            return item
        }
    }
    return null
}

fun <T> List<T>.find(callback: ((item: T, index: Number, array: List<T>) -> Boolean)): T? {
    for (index in 0..<size) {
        val item = this[index]
        if (callback(item, index, this)) {
            return item
        }
    }
    return null
}

/**
 * The result is the first matching index, or -1 when no element matches, including on an empty
 * list.
 */
fun <T> List<T>.findIndex(callback: ((item: T) -> Boolean)): Int {
    for (index in 0..<size) {
        val item = this[index]
        if (callback(item)) {
            return index
        }
    }
    return -1
}

fun <T> List<T>.findIndex(callback: ((item: T, index: Number) -> Boolean)): Int {
    for (index in 0..<size) {
        val item = this[index]
        if (callback(item, index)) {
            return index
        }
    }
    return -1
}

fun <T> List<T>.findIndex(callback: ((item: T, index: Number, array: List<T>) -> Boolean)): Int {
    for (index in 0..<size) {
        val item = this[index]
        if (callback(item, index, this)) {
            return index
        }
    }
    return -1
}

/**
 * flat defaults to one level. For example, [1,[2,[3]]].flat() gives [1,2,[3]].
 */
fun <T> List<T>.flat(depth: Number = 1): List<*> {
    val flattenedArray: MutableList<Any?> = mutableListOf<Any?>()
    flatDeep(flattenedArray, this, depth)
    return flattenedArray
}

private fun flatDeep(
    flattened: MutableList<Any?>,
    array: List<*>,
    depth: Number,
) {
    for (item in array) {
        // Only MutableList items are opened, and each level of recursion lowers depth by one. Once
        // depth reaches zero, nested lists are added whole.
        if (depth > 0 && item is MutableList<*>) {
            flatDeep(flattened, item, depth - 1)
        } else {
            flattened.add(item)
        }
    }
}

fun <T> List<T>.flatMap(callback: ((item: T) -> List<*>)): List<*> {
    // Maps each element to a list with the matching map overload, then flattens the result one
    // level.
    return this.map<T, List<*>>(callback).flat()
}

fun <T> List<T>.flatMap(callback: ((item: T, index: Number) -> List<*>)): List<*> {
    return this.map<T, List<*>>(callback).flat()
}


fun <T> List<T>.flatMap(callback: ((item: T, index: Number, array: List<T>) -> List<*>)): List<*> {
    return this.map<T, List<*>>(callback).flat()
}

fun <T> List<T>.includes(searchElement: T, fromIndex: Number = 0): Boolean {
    val len = this.size
    val from = fromIndex.toInt().let {
        // A negative fromIndex counts back from the end and is clamped at 0. With five elements,
        // -2 starts the search at 3 and -9 starts it at 0. Elements are compared with ==, that is
        // by equals.
        max(if (it < 0) len - abs(it) else it, 0)
    }
    for (index in from..<this.size) {
        val curr = this[index]
        if (curr == searchElement) {
            return true
        }
    }
    return false
}


fun <T> List<T>.forEach(callback: ((item: T, index: Number) -> Unit)) {
    var index = 0
    // size is read again on each pass, so elements the callback adds are also visited, and
    // removals shorten the loop.
    while (index < this.size) {
        val item = this[index]
        callback(item, index)
        index++
    }
}

fun <T> List<T>.forEach(callback: ((item: T, index: Number, array: List<T>) -> Unit)) {
    var index = 0
    while (index < this.size) {
        val item = this[index]
        callback(item, index, this)
        index++
    }
}

fun <T> List<T>.indexOf(searchElement: T, fromIndex: Number = 0): Int {
    val len = this.size
    if (len == 0) {
        return -1
    }
    val n = fromIndex.toInt()
    // A start at or past the end can match nothing, so -1 is returned without scanning.
    if (n >= len) {
        return -1
    }
    // As in includes, a negative start counts back from the end. With five elements, -2 starts at
    // 3, and the first index found at or after it is returned.
    var k: Int = n.let {
        max(if (it < 0) len - abs(it) else it, 0)
    }
    while (k < len) {
        val kValue: T = this[k]
        if (kValue == searchElement) {
            return k
        }
        k++
    }
    return -1
}

fun <T> List<T>.join(separator: String = ","): String {
    // Uses the standard joinToString with only the separator changed, so a null element appears as
    // the text null.
    return this.joinToString(separator);
}

fun <T> List<T>.keys(): MutableIterator<Number> {
    // All indices are gathered in advance, so the iterator covers the size at the time of the
    // call.
    val keys = mutableListOf<Number>()
    for (index in 0..<this.size) {
        keys.add(index)
    }
    return keys.iterator()
}

fun <T> List<T>.lastIndexOf(searchElement: T, fromIndex: Number = this.size - 1): Int {
    var len = this.size
    if (len == 0) {
        return -1
    } else {
        var n = fromIndex.toInt()
        var k: Int
        // A non-negative start is capped at the last index. A negative start counts from the end:
        // with five elements, -2 gives k = 3. If abs(n) is larger than len, k goes negative and
        // the result is -1.
        if (n >= 0) {
            k = min(n, len - 1)
        } else {
            k = len - abs(n)
        }
        while (k >= 0) {
            var kValue: T = this[k]
            if (kValue == searchElement) {
                return k
            }
            k--
        }
        return -1
    }
}

fun <T, R> List<T>.map(callback: ((item: T) -> R)): List<R> {
    val len = this.size
    val A = mutableListOf<R>()
    for (index in 0..<len) {
        val kValue = this[index]
        val mappedValue: R = callback(kValue)
        A.add(mappedValue)
    }
    return A
}

fun <T, R> List<T>.map(callback: ((item: T, index: Number) -> R)): List<R> {
    val len = this.size
    val A = mutableListOf<R>()
    for (index in 0..<len) {
        val kValue = this[index]
        val mappedValue: R = callback(kValue, index)
        A.add(mappedValue)
    }
    return A
}

fun <T, R> List<T>.map(callback: ((item: T, index: Number, array: List<T>) -> R)): List<R> {
    val len = this.size
    val A = mutableListOf<R>()
    for (index in 0..<len) {
        val kValue = this[index]
        val mappedValue: R = callback(kValue, index, this)
        A.add(mappedValue)
    }
    return A
}

fun <T> MutableList<T>.pop(): T? {
    return this.removeLastOrNull()
}

fun <T> MutableList<T>.push(vararg items: T): Int {
    this.addAll(items)
    return this.size
}

fun <S, T : S> List<T>.reduce(callback: ((previousValue: S, currentValue: T, currentIndex: Number) -> S)): S {
    val len = this.size
    var k = 0
    // The first element seeds the accumulator, so the callback first runs with index 1. On an
    // empty list, reading index 0 throws.
    var value: S = this[k]
    k++

    while (k < len) {
        value = callback(value, this[k], k)
        k++
    }

    return value
}

fun <S, T : S> List<T>.reduce(callback: ((previousValue: S, currentValue: T, currentIndex: Number, array: List<T>) -> S)): S {
    val len = this.size
    var k = 0
    var value: S = this[k]
    k++

    while (k < len) {
        value = callback(value, this[k], k, this)
        k++
    }

    return value
}

fun <S, T> List<T>.reduce(
    callback: ((previousValue: S, currentValue: T) -> S),
    initialValue: S,
): S {
    val len = this.size
    var k = 0
    // With a seed, an empty list returns initialValue unchanged and the callback is never called.
    var value = initialValue
    while (k < len) {
        value = callback(value, this[k])
        k++
    }
    return value
}

fun <S, T> List<T>.reduce(
    callback: ((previousValue: S, currentValue: T, currentIndex: Number) -> S),
    initialValue: S,
): S {
    val len = this.size
    var k = 0
    var value = initialValue
    while (k < len) {
        value = callback(value, this[k], k)
        k++
    }
    return value
}

fun <S, T> List<T>.reduce(
    callback: ((previousValue: S, currentValue: T, currentIndex: Number, array: List<T>) -> S),
    initialValue: S,
): S {
    val len = this.size
    var k = 0
    var value = initialValue
    while (k < len) {
        value = callback(value, this[k], k, this)
        k++
    }
    return value
}

fun <S, T : S> List<T>.reduceRight(callback: ((previousValue: S, currentValue: T, currentIndex: Number) -> S)): S {
    val len = this.size
    if (len == 0) {
        // Without a seed, an empty list has nothing to start from, so it fails with this message.
        throw Error("Reduce of empty array with no initial value")
    }

    var k = len - 1

    // The last element seeds the accumulator, and the callback then runs from index len - 2 down
    // to 0.
    var value: S = this[k]

    k--
    while (k >= 0) {
        value = callback(value, this[k], k)
        k--
    }

    return value
}

fun <S, T : S> List<T>.reduceRight(callback: ((previousValue: S, currentValue: T, currentIndex: Number, array: List<T>) -> S)): S {
    val len = this.size
    if (len == 0) {
        throw Error("Reduce of empty array with no initial value")
    }

    var k = len - 1
    var value: S = this[k]
    k--
    while (k >= 0) {
        value = callback(value, this[k], k, this)
        k--
    }
    return value
}

fun <S, T> List<T>.reduceRight(
    callback: ((previousValue: S, currentValue: T) -> S),
    initialValue: S,
): S {
    // Walks from the last index down to 0. An empty list returns initialValue.
    var value = initialValue
    var k = this.size - 1
    while (k >= 0) {
        value = callback(value, this[k])
        k--
    }
    return value
}

fun <S, T> List<T>.reduceRight(
    callback: ((previousValue: S, currentValue: T, currentIndex: Number) -> S),
    initialValue: S,
): S {
    var value = initialValue
    var k = this.size - 1
    while (k >= 0) {
        value = callback(value, this[k], k)
        k--
    }
    return value
}

fun <S, T> List<T>.reduceRight(
    callback: ((previousValue: S, currentValue: T, currentIndex: Number, array: List<T>) -> S),
    initialValue: S,
): S {
    var value = initialValue
    var k = this.size - 1
    while (k >= 0) {
        value = callback(value, this[k], k, this)
        k--
    }
    return value
}


/**
 * Returns null for an empty list, which cannot be told apart from a removed null element.
 */
fun <T> MutableList<T>.shift(): T? {
    return this.removeFirstOrNull()
}

fun <T> List<T>.slice(start: Number = 0, end: Number = this.size): List<T> {
    val subItems: MutableList<T> = ArrayList()
    // Both bounds go through toSliceIndex against the current size. Elements from k up to but not
    // including final are copied, and if final is not above k the result is empty.
    var k = start.toSliceIndex(this.size)
    val final = end.toSliceIndex(this.size)
    while (k < final) {
        subItems.add(this[k])
        k++
    }
    return subItems
}


fun <T> List<T>.some(callback: ((item: T) -> Boolean)): Boolean {
    for (index in 0..this.size) {
        if (index < this.size) {
            val item = this[index]
            if (callback(item)) {
                return true
            }
        }
    }
    return false
}

fun <T> List<T>.some(callback: ((item: T, index: Number) -> Boolean)): Boolean {
    for (index in 0..this.size) {
        if (index < this.size) {
            val item = this[index]
            if (callback(item, index)) {
                return true
            }
        }
    }
    return false
}

fun <T> List<T>.some(callback: ((item: T, index: Number, array: List<T>) -> Boolean)): Boolean {
    for (index in 0..this.size) {
        if (index < this.size) {
            val item = this[index]
            if (callback(item, index, this)) {
                return true
            }
        }
    }
    return false
}

/**
 * Removes every element from [start] to the end and returns the removed elements.
 */
fun <T> MutableList<T>.splice(start: Number): List<T> {
    // The removed elements are copied first, then trimmed from the tail one at a time so no later
    // elements have to shift.
    val deleteItems: MutableList<T> = ArrayList()
    val intActualStart = start.toSliceIndex(this.size)
    for (index in intActualStart..<size) {
        deleteItems.add(this[index])
    }
    while (this.size > intActualStart) {
        this.removeLastOrNull()
    }
    return deleteItems
}

fun <T> MutableList<T>.splice(start: Number, deleteCount: Number): List<T> {
    val deleteItems: MutableList<T> = ArrayList()
    val intActualStart = start.toSliceIndex(this.size)
    // deleteCount is clamped to the elements left after the start, and a negative count deletes
    // nothing. With five elements, start 3 and deleteCount 10 delete 2.
    val intDeleteCount = if (deleteCount >= 0) {
        if (deleteCount > this.size - intActualStart) {
            this.size - intActualStart
        } else {
            deleteCount.toInt()
        }
    } else {
        0
    }
    for (index in intActualStart..<intActualStart + intDeleteCount) {
        deleteItems.add(this[index])
    }
    var count = intDeleteCount
    while (count > 0) {
        // Each removal shifts later elements down, so removing at the same index repeatedly
        // deletes a contiguous run.
        this.removeAt(intActualStart)
        count--
    }

    return deleteItems
}

fun <T> MutableList<T>.splice(start: Number, deleteCount: Number, vararg items: T): List<T> {
    val deleteItems: MutableList<T> = ArrayList()
    val intActualStart = start.toSliceIndex(this.size)
    val intDeleteCount = if (deleteCount >= 0) {
        if (deleteCount > this.size - intActualStart) {
            this.size - intActualStart
        } else {
            deleteCount.toInt()
        }
    } else {
        0
    }
    for (index in intActualStart..<intActualStart + intDeleteCount) {
        deleteItems.add(this[index])
    }
    var count = intDeleteCount
    while (count > 0) {
        this.removeAt(intActualStart)
        count--
    }
    // Each item is inserted at the same index, so the items are added in reverse to keep their
    // order. With items a and b at index 1, b goes in first and a then lands in front of it.
    items.reversed().forEach{ item ->
        this.add(intActualStart, item)
    }
    return deleteItems
}


fun <T> MutableList<T>.unshift(vararg items: T): Int {
    // The items are put in front in the order given, and the new size is returned.
    this.addAll(0, items.toList())
    return this.size
}

/** Sorts by the sign of compareFn, in place when the list is mutable, and returns the sorted list. */
fun <T> List<T>.sort(compareFn: ((first: T, second: T) -> Number)): List<T> {
    // signum reduces any numeric result to -1, 0 or 1 before the conversion to Int. Without it, a
    // result such as 0.3 would truncate to 0 and count as equal, while with it 0.3 becomes 1.
    val comparator = Comparator<T> { a, b -> Math.signum(compareFn(a, b).toDouble()).toInt() }
    if (this is MutableList<T>) {
        this.sortWith(comparator)
        return this
    }
    return this.sortedWith(comparator)
}
