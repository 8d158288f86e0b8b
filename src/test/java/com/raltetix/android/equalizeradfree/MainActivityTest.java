/*
 * Drives the main screen through its views and checks the audio service's effects and the screen's
 * state. @Before runs Launch.startMainScreen: it starts the service, gives its equalizer a
 * -1500..1500 mB range with every band at 0, binds MainActivity and gives it focus. Each helper
 * clicks or touches a view, then calls Launch.idleService, so the service's worker looper handles
 * the messages first. Band levels come from the service. Effects come from its static fields, bar
 * positions from the buttons' top margins, and text from the ongoing notification.
 */
package com.raltetix.android.equalizeradfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Included layouts of the five band bars, in band order; index i here is band i in levels()
	 * and in the service's equalizer.
	 */
	private static final int[] BARS = {R.id.include, R.id.include4, R.id.include5, R.id.include6, R.id.include7};
	private static final int CENTRE = 70; // (160dp line - 20dp button) / 2 at mdpi

	/**
	 * Set anew before every test; a test may also replace main with a second screen.
	 */
	private MainActivity main;
	private AudioManager audio;

	@Before
	public void startMainScreen() {
		main = Launch.startMainScreen();
		audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * The click sends its message to the service's worker looper, so the idle is needed before any
	 * level or effect is read.
	 */
	private void click(int id) {
		main.findViewById(id).performClick();
		Launch.idleService();
	}

	private int visibility(int id) {
		return main.findViewById(id).getVisibility();
	}

	/**
	 * The bar's button top margin in px: 0 at the top, CENTRE at level 0 and 2 * CENTRE = 140 at
	 * the bottom.
	 */
	private int buttonY(int include) {
		return ((RelativeLayout.LayoutParams) main.findViewById(include).findViewById(R.id.button).getLayoutParams()).topMargin;
	}

	private int[] barYs() {
		int[] ys = new int[BARS.length];
		for (int i = 0; i < ys.length; i++)
			ys[i] = buttonY(BARS[i]);
		return ys;
	}

	private int[] levels() {
		return main.getRaltetixAudioService().getEQLevels();
	}

	/**
	 * Sends a single ACTION_DOWN at x 10, with y in the line view's own coordinates; no move or up
	 * event follows.
	 */
	private void touch(int include, float y) {
		main.findViewById(include).findViewById(R.id.line).dispatchTouchEvent(
				MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, y, 0));
		Launch.idleService();
	}

	/**
	 * String concatenation turns a missing text into "null" instead of throwing, so the assertion
	 * fails with a readable message.
	 */
	private String notificationText() {
		return "" + Launch.notification(main).extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	@Test
	public void startEnablesEqualizerPostsNotificationAndCentresBars() {
		assertTrue(Launch.serviceEqualizer().getEnabled());
		Notification notification = Launch.notification(main);
		assertEquals(main.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertArrayEquals(new int[] {CENTRE, CENTRE, CENTRE, CENTRE, CENTRE}, barYs());
	}

	/**
	 * Clicking the plain image must show the pressed one, hide the plain one and enable the effect
	 * at strength 1000, the top of the 0..1000 strength scale. Clicking the pressed image must
	 * show the plain one again and disable the same effect object.
	 */
	private void checkEffectButton(int plain, int pressed, String effectField) {
		click(plain);
		assertEquals(View.VISIBLE, visibility(pressed));
		assertEquals(View.INVISIBLE, visibility(plain));
		AudioEffect effect = Launch.effect(effectField);
		assertTrue(effect.getEnabled());
		assertEquals(1000, effect instanceof BassBoost ? ((BassBoost) effect).getRoundedStrength() : ((Virtualizer) effect).getRoundedStrength());

		click(pressed);
		assertEquals(View.VISIBLE, visibility(plain));
		assertFalse(effect.getEnabled());
	}

	@Test
	public void bassButtonTurnsBassBoostOnAndOff() {
		checkEffectButton(R.id.imageView_bass, R.id.imageView_bass_pressed, "mBassBoost");
	}

	@Test
	public void virtualizerButtonTurnsVirtualizerOnAndOff() {
		checkEffectButton(R.id.imageView_virtualizer, R.id.imageView_virtualizer_pressed, "mVirtualizer");
	}

	/**
	 * Each touch sets the band from where the button stood before the touch, as level = 1500 - y *
	 * 3000 / 140, and then moves the button to the touched y minus 10 px, kept within 0..140.
	 */
	@Test
	public void dragOnBandBarMovesButtonInsideAndSetsItsBand() {
		Equalizer equalizer = Launch.serviceEqualizer();
		// Disabled first, so the test shows that a touch on a bar enables the equalizer again.
		equalizer.setEnabled(false);
		touch(R.id.include6, 5); // the level comes from the centre, the button goes to the top
		assertEquals(0, equalizer.getBandLevel((short) 3));
		assertTrue(equalizer.getEnabled());
		assertEquals(0, buttonY(R.id.include6));
		// Turns the equalizer off through the service; the idle lets that message be handled
		// before it is checked.
		new EQ(main).activate(false);
		Launch.idleService();
		assertFalse(equalizer.getEnabled());

		// The button stood at y 0, so the level is 1500 - 0 = 1500. The button is clamped to the
		// bottom, 140.
		touch(R.id.include6, 500);
		assertEquals(1500, equalizer.getBandLevel((short) 3));
		assertEquals(2 * CENTRE, buttonY(R.id.include6));

		// From y 140 the level is 1500 - 3000 = -1500. The button goes to 60 - 10 = 50.
		touch(R.id.include6, 60);
		assertEquals(-1500, equalizer.getBandLevel((short) 3));
		assertEquals(50, buttonY(R.id.include6));
		touch(R.id.include6, 60);
		// From y 50 the level is 1500 - 150000 / 140 = 1500 - 1071 = 429 in integer arithmetic.
		assertEquals(-(50 * 3000 / 140 - 1500), equalizer.getBandLevel((short) 3));
		int[] levels = levels();
		// Only band 3 was touched, so the other four bands stay at 0.
		assertArrayEquals(new int[] {0, 0, 0, 0}, new int[] {levels[0], levels[1], levels[2], levels[4]});
		// Two touches per bar: the first moves the button to the bottom, and the second reads that
		// bottom position, giving -1500.
		for (int i = 0; i < BARS.length; i++) {
			touch(BARS[i], 500);
			touch(BARS[i], 500);
			assertEquals(-1500, levels()[i]);
		}
	}

	@Test
	public void volumeBarFollowsAndSetsMusicVolume() {
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// A volume key makes the bar follow the stream volume. The bar maps volume 0..max onto y
		// 140..0. For example, if max were 15, volume 5 gives 140 - round(46.67) = 93.
		main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		int y = 2 * CENTRE - Math.round(5 * (2f * CENTRE / max));
		assertEquals(y, buttonY(R.id.include2));

		// The same rule as the band bars: the volume comes from the button's previous y, as max -
		// y * max / 140, and the button then moves to the top.
		touch(R.id.include2, 0);
		assertEquals(max - y * max / (2 * CENTRE), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(0, buttonY(R.id.include2));

		// After the touch moves the bar, the key-up reads the volume again. The volume is at max,
		// so the button ends at y 0.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
		touch(R.id.include2, 100);
		main.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(0, buttonY(R.id.include2));
	}

	@Test
	public void builtInPresetsSetLevelsBarsImagesAndNotification() {
		int[] ids = {R.id.imageView_classic, R.id.imageView_pop, R.id.imageView_rock, R.id.imageView_jazz};
		int[] pressed = {R.id.imageView_classic_pressed, R.id.imageView_pop_pressed, R.id.imageView_rock_pressed, R.id.imageView_jazz_pressed};
		String[] names = {"Classic", "Pop", "Rock", "Jazz"};
		// Band levels in mB that each preset must set, in band order, matched row by row with ys
		// and names.
		int[][] values = {{-750, -375, 0, 0, 0}, {-375, 187, 375, 0, -187}, {750, 375, -375, 375, 750}, {375, 187, -187, 187, 93}};
		// Each bar moves 20 px per unit of its preset height (80 px half line / 4).
		int[][] ys = {{110, 90, 70, 70, 70}, {90, 60, 50, 70, 80}, {30, 50, 90, 50, 30}, {50, 60, 80, 60, 65}};
		// After each preset: the service must hold its levels, and the bars must stand at its
		// positions. The notification text must be the preset's name. Only that preset's pressed
		// image is visible, and the flat pressed image stays gone.
		for (int p = 0; p < ids.length; p++) {
			click(ids[p]);
			assertArrayEquals(names[p], values[p], levels());
			assertArrayEquals(names[p], ys[p], barYs());
			assertEquals(names[p], notificationText());
			for (int q = 0; q < pressed.length; q++)
				assertEquals(q == p ? View.VISIBLE : View.GONE, visibility(pressed[q]));
			assertEquals(View.GONE, visibility(R.id.imageView_flat_pressed));
		}

		// Clicking the pressed image of the active preset returns to flat: all levels 0, bars
		// centred, flat pressed image shown.
		click(R.id.imageView_jazz_pressed);
		assertArrayEquals(new int[5], levels());
		assertArrayEquals(new int[] {CENTRE, CENTRE, CENTRE, CENTRE, CENTRE}, barYs());
		assertEquals(View.VISIBLE, visibility(R.id.imageView_flat_pressed));
		assertEquals(View.GONE, visibility(R.id.imageView_jazz_pressed));
		// The flat image also zeroes the levels after a preset has set them.
		click(R.id.imageView_rock);
		click(R.id.imageView_flat);
		assertArrayEquals(new int[5], levels());

		// On a second screen, Rock must still put the bars at the same positions.
		main = Launch.startMainScreen(); // a second screen, as the notification opens
		click(R.id.imageView_rock);
		assertArrayEquals(ys[2], barYs());
	}

	@Test
	public void saveDialogStoresLevelsAndBarsUnderItsName() {
		// Rock first, so the saved levels are not all zero.
		click(R.id.imageView_rock);
		click(R.id.imageView_eq_save);
		assertEquals(View.VISIBLE, visibility(R.id.imageView_eq_save_pressed));
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		// Saving with an empty name must keep the dialog open and show the not-null message as the
		// hint.
		dialog.findViewById(R.id.save_button).performClick();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.preset_not_null_message), ((EditText) dialog.findViewById(R.id.editText)).getHint().toString());

		((EditText) dialog.findViewById(R.id.editText)).setText("Mine");
		dialog.findViewById(R.id.save_button).performClick();
		assertFalse(dialog.isShowing());
		HashMap<String, int[]> saved = new Preset(main).getPreset("Mine");
		assertArrayEquals(new int[] {750, 375, -375, 375, 750}, saved.get(Preset.hashmap_key_for_band_levels));
		assertArrayEquals(barYs(), saved.get(Preset.hashmap_key_for_y_positions));
		assertEquals(View.VISIBLE, visibility(R.id.imageView_eq_save));
		assertEquals(View.INVISIBLE, visibility(R.id.imageView_eq_save_pressed));
		assertEquals(View.VISIBLE, visibility(R.id.imageView_eq_presets_pressed));

		// Cancel closes the dialog and restores the save images without storing anything.
		click(R.id.imageView_eq_save);
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.cancel_button).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(View.VISIBLE, visibility(R.id.imageView_eq_save));
		assertEquals(View.VISIBLE, visibility(R.id.imageView_eq_save_btn));
		assertEquals(View.INVISIBLE, visibility(R.id.imageView_eq_save_btn_pressed));
	}

	/**
	 * The main looper is idled so that whatever the dialog posts runs before its list is read.
	 */
	private ListView openPresets() {
		click(R.id.imageView_eq_presets);
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_preset);
	}

	/**
	 * Builds a fresh row from the adapter, with no view to reuse, so its click handler can be
	 * tried outside the list.
	 */
	private View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void presetsListAppliesAndDeletesSavedPresets() {
		// With nothing stored, the dialog shows the empty message; it is cancelled before presets
		// are saved.
		openPresets();
		assertEquals(main.getString(R.string.preset_empty_message),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView_preset_empty)).getText().toString());
		ShadowDialog.getLatestDialog().cancel();

		Preset preset = new Preset(main);
		// Saved as "b" then "a", but the list must show "a" first, in name order.
		preset.savePreset("b", new int[] {1, 2, 3, 4, 5}, new int[] {10, 20, 30, 40, 50});
		preset.savePreset("a", new int[] {-300, 300, 0, 600, -600}, new int[] {60, 50, 40, 30, 20});
		ListView list = openPresets();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("a", list.getAdapter().getItem(0));
		assertEquals("b", list.getAdapter().getItem(1));

		// Clicking a row's name applies its levels and bar positions, names it in the notification
		// and closes the dialog.
		row(list, 0).findViewById(R.id.textView_presetname_row).performClick();
		Launch.idleService();
		assertArrayEquals(new int[] {-300, 300, 0, 600, -600}, levels());
		assertArrayEquals(new int[] {60, 50, 40, 30, 20}, barYs());
		assertEquals("a", notificationText());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		list = openPresets();
		View delete = list.getChildAt(1).findViewById(R.id.image_delete_preset_row);
		ViewGroup frame = (ViewGroup) delete.getParent();
		ArrayList<View> words = new ArrayList<>();
		frame.findViewsWithText(words, "Delete", View.FIND_VIEWS_WITH_TEXT);
		// The "Delete" text has the same width as the delete image, so it lies over it.
		assertEquals(delete.getWidth(), words.get(0).getWidth());
		// With frames paused, the fade started by the tap cannot finish, so the preset is still
		// stored when it is counted at 458.
		ShadowChoreographer.setPaused(true); // no frames, so the fade waits
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) // a tap on the word
			frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, delete.getWidth() / 2, delete.getHeight() / 2, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// A 1000 ms animation on the image shows that the tap on the text reached the image below
		// it.
		assertEquals(1000, delete.getAnimation().getDuration()); // the tap reached the image
		assertEquals(2, preset.getAllPresetNames().size());
		ShadowChoreographer.setPaused(false);
		// 1100 ms covers the 1000 ms fade; after it, row 1, "b", is removed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals("[a]", preset.getAllPresetNames().toString());
	}

	@Test
	public void failedMessageShowsErrorDialogAndRetryClosesIt() {
		// With no service, the click cannot send its message, so the error dialog must appear.
		main.mRaltetixAudioService = null;
		click(R.id.imageView_bass);
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.retry).performClick();
		assertFalse(dialog.isShowing());

		// Each failure opens a new dialog once the previous one is closed.
		click(R.id.imageView_virtualizer);
		assertNotSame(dialog, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void getProDialogViewsOpenTheStorePage() {
		new Dialog(main, MainActivity.getMainLayout()).showGetProDialog();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		// Each of the four views must open the app's store page with a VIEW intent.
		for (int id : new int[] {R.id.imageView_get_pro, R.id.textView_get_pro, R.id.textView_get_pro_2, R.id.get_pro_btn}) {
			dialog.findViewById(id).performClick();
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals("http://play.google.com/store/apps/details?id=com.raltetix.android.equalizeradfree", intent.getDataString());
		}
	}

	@Test
	public void exitLowersVolumeAndReleasesEffects() {
		// Exit must lower the volume from 10 to 6. It disables the equalizer and releases bass
		// boost and the virtualizer, so their getEnabled throws IllegalStateException.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
		click(R.id.exit);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(Launch.serviceEqualizer().getEnabled());
		assertThrows(IllegalStateException.class, () -> ((BassBoost) Launch.effect("mBassBoost")).getEnabled());
		assertThrows(IllegalStateException.class, () -> ((Virtualizer) Launch.effect("mVirtualizer")).getEnabled());

		// At volume 1, exit leaves the volume at 1.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		click(R.id.exit);
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void backMovesTaskToBackAndKeepsActivity() {
		// Back is consumed: the task goes behind other tasks and the activity is not finished.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(main).isTaskMovedToBack());
		assertFalse(main.isFinishing());
	}

	/**
	 * The range is the smaller magnitude of the two limits: -1500..1200 gives 1200, and -900..1500
	 * gives 900.
	 */
	@Test
	public void eqRangeIsTheSmallerMagnitudeOfTheLimits() {
		Equalizer equalizer = Launch.serviceEqualizer();
		equalizer.setParameter(new int[] {Equalizer.PARAM_LEVEL_RANGE}, new short[] {-1500, 1200});
		assertEquals(1200, new EQ(main).getRange());
		equalizer.setParameter(new int[] {Equalizer.PARAM_LEVEL_RANGE}, new short[] {-900, 1500});
		assertEquals(900, new EQ(main).getRange());
	}

	/**
	 * With nothing stored, the name list holds only the empty message. Removing an unknown name
	 * changes nothing, and removing "x" must not remove "x1".
	 */
	@Test
	public void presetNamesShowPlaceholderOnlyWhenNothingIsStored() {
		Preset preset = new Preset(main);
		String placeholder = "[" + main.getString(R.string.preset_empty_message) + "]";
		assertEquals(placeholder, preset.getAllPresetNames().toString());
		preset.savePreset("x", new int[] {1, 2, 3, 4, 5}, new int[] {1, 2, 3, 4, 5});
		preset.savePreset("y", new int[] {1, 2, 3, 4, 5}, new int[] {1, 2, 3, 4, 5});
		preset.savePreset("x1", new int[] {6, 7, 8, 9, 10}, new int[] {6, 7, 8, 9, 10}); // "x" and a digit
		preset.removePreset("unknown");
		preset.removePreset("y");
		assertEquals("[x, x1]", preset.getAllPresetNames().toString());
		assertArrayEquals(new int[] {1, 2, 3, 4, 5}, preset.getPreset("x").get(Preset.hashmap_key_for_band_levels));
		preset.removePreset("x");
		assertEquals("[x1]", preset.getAllPresetNames().toString());
		preset.removePreset("x1");
		assertEquals(placeholder, preset.getAllPresetNames().toString());
	}

	/**
	 * While a dialog is open, asking for another must not open it. Once the first is cancelled and
	 * the looper idled, a new one shows.
	 */
	@Test
	public void dialogOpensNoSecondDialogUntilTheFirstIsClosed() {
		Dialog dialogs = new Dialog(main, MainActivity.getMainLayout());
		dialogs.showPresetEmptyDialog();
		android.app.Dialog first = ShadowDialog.getLatestDialog();
		dialogs.showGetProDialog();
		assertSame(first, ShadowDialog.getLatestDialog());

		first.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		dialogs.showGetProDialog();
		assertNotSame(first, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
