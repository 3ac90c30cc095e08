/*
 * Checks how ResolvePushMessage.resolve turns a JSON push payload into the bean's Intent, with tag
 * and id carried as string extras under those same keys.
 */
package com.cylazo.doctorapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResolvePushMessageTest {

	@Test
	public void resolveCarriesTagAndIdExtras() {
		Intent intent = ResolvePushMessage.resolve("{\"tag\":\"2\",\"id\":\"15\"}").getIntent();
		assertEquals("2", intent.getStringExtra("tag"));
		assertEquals("15", intent.getStringExtra("id"));
	}

	@Test
	public void missingTagFallsBackToZeroAndEmptyValuesAreLeftOut() {
		// A missing tag defaults to "0", while a missing id adds no extra at all.
		Intent missing = ResolvePushMessage.resolve("{}").getIntent();
		assertEquals("0", missing.getStringExtra("tag"));
		assertFalse(missing.hasExtra("id"));

		// Values that are present but empty are left out, so an empty tag does not get the "0"
		// fallback.
		Intent empty = ResolvePushMessage.resolve("{\"tag\":\"\",\"id\":\"\"}").getIntent();
		assertFalse(empty.hasExtra("tag"));
		assertFalse(empty.hasExtra("id"));
	}

	@Test
	public void malformedJsonGivesNoIntent() {
		// Unparseable JSON yields a bean whose intent is null rather than an exception.
		assertNull(ResolvePushMessage.resolve("{tag:").getIntent());
	}
}
