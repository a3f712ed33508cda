/*
 * Checks English list joining and suffix trimming in Strings.
 */
package com.dalbelix.tests;

import com.dalbelix.datastructure.Strings;

import java.util.Arrays;
import java.util.Optional;

import org.junit.Assert;
import org.junit.Test;

public class TestStrings {

	@Test
	public final void listAltEnglish() {
		// One item stands alone and two are joined by "or" with no comma. Three or more get
		// commas, with a serial comma before "or". The listConjEnglish checks below follow the
		// same pattern with "and".
		Assert.assertEquals("foo", 
				Strings.listAltEnglish(Arrays.asList("foo")));

		Assert.assertEquals("foo or bar", 
				Strings.listAltEnglish(Arrays.asList("foo", "bar")));

		Assert.assertEquals("foo, bar, or baz", 
				Strings.listAltEnglish(Arrays.asList("foo", "bar", "baz")));

		Assert.assertEquals("foo, bar, baz, or qux", 
				Strings.listAltEnglish(Arrays.asList("foo", "bar", "baz", "qux")));

		Assert.assertEquals("foo", 
				Strings.listConjEnglish(Arrays.asList("foo")));

		Assert.assertEquals("foo and bar", 
				Strings.listConjEnglish(Arrays.asList("foo", "bar")));

		Assert.assertEquals("foo, bar, and baz", 
				Strings.listConjEnglish(Arrays.asList("foo", "bar", "baz")));

		Assert.assertEquals("foo, bar, baz, and qux", 
				Strings.listConjEnglish(Arrays.asList("foo", "bar", "baz", "qux")));

	}

	@Test
	public void trimSuffix() {

		// trimSuffix returns the text with the suffix removed, or empty when the text does not end
		// with the suffix; an empty suffix leaves the text unchanged.
		Assert.assertEquals(
				Optional.of("foo"),
				Strings.trimSuffix("foo.logic", ".logic")
		);

		Assert.assertEquals(
				Optional.of(""),
				Strings.trimSuffix("logic", "logic")
		);

		Assert.assertEquals(
				Optional.of("unix"),
				Strings.trimSuffix("unix", "")
		);

		Assert.assertEquals(
				Optional.empty(),
				Strings.trimSuffix("", ".logic")
		);

		// "fooo" starts with "foo" but ends with "ooo", so a match at the start is not enough.
		Assert.assertEquals(
				Optional.empty(),
				Strings.trimSuffix("fooo", "foo")
		);

	}

}
