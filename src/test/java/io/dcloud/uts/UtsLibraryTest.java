/*
 * Checks UTS runtime helpers that follow JavaScript behaviour: list operations in ArrayKtKt where
 * negative indexes count from the end and out-of-range ones are clamped, JSON parse and stringify,
 * NumberKt arithmetic on mixed number types, and Date fields. The tests share no state.
 */
package io.dcloud.uts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UtsLibraryTest {

	/**
	 * Arrays.asList is fixed-size, so the list is copied into an ArrayList that splice can resize.
	 */
	private static List<Object> list(Object... items) {
		return new ArrayList<>(Arrays.asList(items));
	}

	@Test
	public void libraryJob() {
		List<Object> arr = list(1, 2, 3, 4, 5);
		// slice(1, 3) takes indexes 1 and 2; splice(2, 1) removes the 3 from arr and returns it.
		assertEquals(list(2, 3), ArrayKtKt.slice(arr, 1, 3));
		assertEquals(list(3), ArrayKtKt.splice(arr, 2, 1));
		assertEquals(list(1, 2, 4, 5), arr);
		String json = JSON.INSTANCE.stringify(JSON.INSTANCE.parse("{\"a\":1}"));
		assertEquals("{\"a\":1}", json);
		assertEquals(5, NumberKt.plus(2, 3));
		// Months start at 0, so month 2 is March.
		assertEquals(2, new Date(2024, 2, 2, 0, 0, 0, 0).getDate());
	}

	@Test
	public void sliceAndSpliceIndexes() {
		List<Object> arr = list(1, 2, 3, 4, 5);
		// -2 becomes index 3 in a list of five; a start after the end gives an empty list; -10 and
		// 10 are clamped to the whole list.
		assertEquals(list(4, 5), ArrayKtKt.slice(arr, -2, 5));
		assertEquals(list(), ArrayKtKt.slice(arr, 4, 2));
		assertEquals(list(1, 2, 3, 4, 5), ArrayKtKt.slice(arr, -10, 10));
		assertEquals(list(4, 5), ArrayKtKt.splice(arr, -2));
		assertEquals(list(1, 2, 3), arr);
		// A negative count removes nothing; count 10 is clamped to the two items left after index
		// 1, and "a", "b" take their place.
		assertEquals(list(), ArrayKtKt.splice(arr, 1, -1));
		assertEquals(list(2, 3), ArrayKtKt.splice(arr, 1, 10, "a", "b"));
		assertEquals(list(1, "a", "b"), arr);
		assertEquals(list(), ArrayKtKt.splice(arr, 10));
	}

	@Test
	public void copyWithinAndFillIndexes() {
		// Copies items 0 to 2 to index 1. When the target is -2, only the two slots left at
		// indexes 3 and 4 are filled.
		assertEquals(list(1, 1, 2, 3, 5), ArrayKtKt.copyWithin(list(1, 2, 3, 4, 5), 1, 0, 3));
		assertEquals(list(4, 5, 3, 4, 5), ArrayKtKt.copyWithin(list(1, 2, 3, 4, 5), 0, -2, 5));
		assertEquals(list(1, 2, 3, 1, 2), ArrayKtKt.copyWithin(list(1, 2, 3, 4, 5), -2, 0, 5));
		// -2 starts the fill at index 3; a start after the end changes nothing.
		assertEquals(list(1, 2, 3, 0, 0), ArrayKtKt.fill(list(1, 2, 3, 4, 5), 0, -2, 5));
		assertEquals(list(1, 2, 3), ArrayKtKt.fill(list(1, 2, 3), 0, 2, 1));
		assertEquals(list(0, 0, 0), ArrayKtKt.fill(list(1, 2, 3), 0, -10, 10));
	}

	@Test
	public void jsonParseThenStringifyKeepsNesting() {
		String text = "{\"name\":\"x\",\"inner\":{\"n\":2,\"deep\":{\"ok\":true}},\"list\":[1,2]}";
		// Compared as parsed objects, so key order in the text does not matter.
		assertEquals(com.alibaba.fastjson.JSON.parseObject(text),
				com.alibaba.fastjson.JSON.parseObject(JSON.INSTANCE.stringify(JSON.INSTANCE.parse(text))));
		assertEquals("null", JSON.INSTANCE.stringify(null));
		assertEquals("\"plain\"", JSON.INSTANCE.stringify("plain"));
		assertEquals("[1,\"a\"]", JSON.INSTANCE.stringify(list(1, "a")));
	}

	@Test
	public void lastIndexOfSearchesFromTheEndByDefault() throws Exception {
		// The bit mask 2 marks the third argument as omitted, so the search starts at the end and
		// finds index 3; an explicit 2 searches back from index 2 and finds 1.
		java.lang.reflect.Method withDefault = ArrayKtKt.class.getMethod("lastIndexOf$default", List.class, Object.class,
				Number.class, int.class, Object.class);
		assertEquals(3, withDefault.invoke(null, list(1, 2, 1, 2), 2, null, 2, null));
		assertEquals(1, ArrayKtKt.lastIndexOf(list(1, 2, 1, 2), 2, 2));
	}

	@Test
	public void numberArithmeticAcrossTypes() {
		assertEquals(3.5, NumberKt.plus(1, 2.5));
		assertEquals(-1.5, NumberKt.minus(1, 2.5));
		assertEquals(5.0, NumberKt.times(2, 2.5));
		// Division is not integer division: 5 / 2 gives 2.5.
		assertEquals(2.5, NumberKt.div(5, 2));
		assertTrue(NumberKt.compareTo(2, 2.5) < 0);
		assertTrue(NumberKt.compareTo(3.0, 2) > 0);
		assertEquals(0, NumberKt.compareTo(2, 2.0));
	}

	@Test
	public void dateFieldsAndMonthIndex() {
		Date d = new Date(2024, 0, 31, 13, 45, 10, 0);
		assertEquals(2024, d.getFullYear());
		assertEquals(0, d.getMonth());
		assertEquals(31, d.getDate());
		assertEquals(13, d.getHours());
		assertEquals(45, d.getMinutes());
		assertEquals(10, d.getSeconds());
		// Month 12 rolls over into January of the following year.
		d.setMonth(12);
		assertEquals(2025, d.getFullYear());
		assertEquals(0, d.getMonth());
		assertEquals(1000L, new Date(1000L).getTime());
	}

	@Test
	public void sortFollowsTheSignOfCompareFn() {
		List<Object> arr = list(3, 10, 1, 2);
		// b - a sorts in descending order; the list is sorted in place and returned as the same
		// object.
		assertSame(arr, ArrayKtKt.sort(arr, (a, b) -> (Integer) b - (Integer) a));
		assertEquals(list(10, 3, 2, 1), arr);
	}

	@Test
	public void dateReadsIsoTextAndCountsWeekdaysFromSunday() {
		// A date alone is read as midnight UTC; with +08:00, 10:20:30.250 is 02:20:30.250 UTC,
		// which is 8,430,250 ms later.
		assertEquals(1709596800000L, new Date("2024-03-05").getTime());
		assertEquals(1709605230250L, new Date("2024-03-05T10:20:30.250+08:00").getTime());
		Date local = new Date("2024-03-05T10:20");
		assertEquals(10, local.getHours());
		assertEquals(20, local.getMinutes());
		// Text that cannot be read as a date gives a time within 5 s of now.
		assertTrue(Math.abs(new Date("5 March").getTime().longValue() - System.currentTimeMillis()) < 5000);
		// 3 March 2024 is a Sunday, which counts as day 0.
		assertEquals(0, new Date(2024, 2, 3, 0, 0, 0, 0).getDay());
	}

	@Test
	public void everyKindOfNumberFormats() {
		assertEquals("123.00", NumberKt.toFixed(123L, 2));
		assertEquals("1.2e+5", NumberKt.toPrecision(123456, 2));
	}
}
