/*
 * Calls Kotlin library functions for arrays, JSON, numbers and dates, with negative indexes and
 * mixed number types, and prints each result. splice changes arr, so the fill call after it works
 * on the changed list.
 */
package io.dcloud.uts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Calls a few of the Kotlin library's functions and prints what they give. */
public class UtsExample {

	@Test
	public void run() {
		List<Object> arr = new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5));
		System.out.println("slice(1, -1)      = " + ArrayKtKt.slice(arr, 1, -1));
		// Concatenation runs left to right, so splice runs before arr is printed; the line shows
		// the returned value and arr as it is afterwards.
		System.out.println("splice(1, 2, \"x\") = " + ArrayKtKt.splice(arr, 1, 2, "x") + " -> " + arr);
		// arr.size() is read after splice changed arr, so the end index follows the new length.
		System.out.println("fill(0, -2)       = " + ArrayKtKt.fill(arr, 0, -2, arr.size()));
		System.out.println("JSON round trip   = "
				+ JSON.INSTANCE.stringify(JSON.INSTANCE.parse("{\"app\":{\"id\":\"demo\",\"v\":2}}")));
		System.out.println("1 + 2.5           = " + NumberKt.plus(1, 2.5));
		System.out.println("7 / 2             = " + NumberKt.div(7, 2));
		System.out.println("toFixed(3.14159, 2) = " + NumberKt.toFixed(3.14159, 2));
		Date d = new Date(2024, 1, 29, 0, 0, 0, 0);
		// The printed month is getMonth() plus one.
		System.out.println("Date(2024, 1, 29) = " + d.getFullYear() + "-" + (d.getMonth().intValue() + 1) + "-" + d.getDate());
	}
}
