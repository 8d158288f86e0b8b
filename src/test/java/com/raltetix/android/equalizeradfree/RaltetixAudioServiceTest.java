/*
 * Tests the service by sending bundles directly to its handler through sendHandlerMessage. After
 * each send, the worker looper is idled and the effects are read from the service's static fields.
 * Each test starts from a new service, created and started with start id 1 in @Before.
 */
package com.raltetix.android.equalizeradfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Virtualizer;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RaltetixAudioServiceTest {
	private RaltetixAudioService service;

	@Before
	public void startService() {
		service = Robolectric.buildService(RaltetixAudioService.class).create().startCommand(0, 1).get();
		Launch.idleService();
	}

	/**
	 * The handler runs on the service's worker looper, so the message is handled only after the
	 * idle.
	 */
	private void send(Bundle bundle) {
		service.sendHandlerMessage(bundle);
		Launch.idleService();
	}

	/**
	 * The keys are applied in the handler's fixed order, whatever order they were put in. "Off" is
	 * applied before the strength, so bass boost ends enabled, and type 50 gives a rounded
	 * strength of 500. The single level (band 2, -300) is applied after all the levels, so it
	 * replaces 300.
	 */
	@Test
	public void oneBundleAppliesItsKeysInHandlerOrder() {
		Bundle bundle = new Bundle();
		bundle.putInt(RaltetixAudioService.BASS_BOOSTER_TYPE_EXTRA, 50);
		bundle.putBoolean(RaltetixAudioService.BASS_BOOSTER_OFF_EXTRA, true); // off comes before strength
		bundle.putShortArray(RaltetixAudioService.EQUALIZER_SINGLE_LEVEL_EXTRA, new short[] {2, -300}); // after all levels
		bundle.putIntArray(RaltetixAudioService.EQUALIZER_LEVELS_EXTRA, new int[] {100, 200, 300, 400, 500});
		bundle.putBoolean(RaltetixAudioService.EQUALIZER_ENABLED_EXTRA, true);
		send(bundle);
		BassBoost bass = Launch.effect("mBassBoost");
		assertTrue(bass.getEnabled());
		assertEquals(500, bass.getRoundedStrength());
		assertArrayEquals(new int[] {100, 200, -300, 400, 500}, service.getEQLevels());
		assertTrue(Launch.serviceEqualizer().getEnabled());
	}

	/**
	 * The stop key's presence alone matters. It must release bass boost and the virtualizer, so
	 * their getEnabled throws IllegalStateException. It must also disable the equalizer and stop
	 * the service itself.
	 */
	@Test
	public void stopReleasesEffectsAndStopsTheService() {
		Bundle enable = new Bundle();
		enable.putBoolean(RaltetixAudioService.EQUALIZER_ENABLED_EXTRA, true);
		send(enable);
		Bundle stop = new Bundle();
		stop.putString(RaltetixAudioService.STOP_SERVICE_EXTRA, "");
		send(stop);
		assertThrows(IllegalStateException.class, () -> ((BassBoost) Launch.effect("mBassBoost")).getEnabled());
		assertThrows(IllegalStateException.class, () -> ((Virtualizer) Launch.effect("mVirtualizer")).getEnabled());
		assertFalse(Launch.serviceEqualizer().getEnabled());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	/**
	 * A second start with start id 2 creates new effects and must release the bass boost it
	 * replaces.
	 */
	@Test
	public void anotherStartReleasesTheEffectsItReplaces() {
		BassBoost first = Launch.effect("mBassBoost");
		service.onStartCommand(null, 0, 2);
		Launch.idleService();
		assertThrows(IllegalStateException.class, first::getEnabled);
	}

	/**
	 * Type 100 turns both effects on; type 0 must then turn both off with strength 0.
	 */
	@Test
	public void levelZeroLeavesBassBoostAndVirtualizerOff() {
		Bundle on = new Bundle();
		on.putInt(RaltetixAudioService.BASS_BOOSTER_TYPE_EXTRA, 100);
		on.putInt(RaltetixAudioService.VIRTUALIZER_TYPE_EXTRA, 100);
		send(on);
		Bundle zero = new Bundle();
		zero.putInt(RaltetixAudioService.BASS_BOOSTER_TYPE_EXTRA, 0);
		zero.putInt(RaltetixAudioService.VIRTUALIZER_TYPE_EXTRA, 0);
		send(zero);
		BassBoost bass = Launch.effect("mBassBoost");
		Virtualizer virtualizer = Launch.effect("mVirtualizer");
		assertFalse(bass.getEnabled());
		assertEquals(0, bass.getRoundedStrength());
		assertFalse(virtualizer.getEnabled());
		assertEquals(0, virtualizer.getRoundedStrength());
	}
}
