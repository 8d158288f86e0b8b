/*
 * Applies five equalizer presets (flat, classic, pop, rock and jazz) both to the audio service and
 * to the on-screen bars. Each preset method puts five integers into a Bundle under one shared key
 * and passes it to the service's sendHandlerMessage. If that throws, the dialog is shown, and the
 * bars are still moved to matching positions afterwards. Each set...Clickable method installs a
 * listener on the single refresh ImageView that runs its preset and shows that preset's pressed
 * image while hiding the others.
 */
package com.raltetix.android.equalizeradfree;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import java.util.ArrayList;

public class Refresh {

	private ImageView refresh;
	/**
	 * Preset methods index entries 0 to 4 directly, so the list must hold at least five bars or
	 * they throw IndexOutOfBoundsException; restart instead walks every bar in the list.
	 */
	private ArrayList<Bar> EQBars;
	private Context mContext;
	private RaltetixAudioService mRaltetixAudioService;
	private Dialog dialog;

	public Refresh(Context c, ImageView refresh, ArrayList<Bar> EQBars) {
		this.refresh = refresh;
		this.EQBars = EQBars;
		this.mContext = c;
		// Built once here and reused by every preset whose send fails.
		dialog = new Dialog(mContext, MainActivity.getMainLayout());
		// Casting requires the context to be a MainActivity, otherwise a ClassCastException is
		// thrown. The service is read only once, so a null here makes every later send throw
		// NullPointerException, which the preset methods catch and report with the dialog.
		mRaltetixAudioService = ((MainActivity) c).getRaltetixAudioService();
	}

	public void setClickable() {
		// setOnClickListener replaces any earlier listener, so calling several of these setters
		// leaves only the last one active on the image.
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flat preset runs before the indicators change, and unlike the other presets
				// it posts no notification.
				restart();
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_flat_pressed)
								.setVisibility(View.VISIBLE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_rock_pressed)
								.setVisibility(View.GONE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_classic_pressed)
								.setVisibility(View.GONE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_pop_pressed)
								.setVisibility(View.GONE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_jazz_pressed)
								.setVisibility(View.GONE);
						// The preset-menu images use INVISIBLE rather than GONE, so they keep
						// their layout space while hidden.
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_eq_presets_pressed)
								.setVisibility(View.INVISIBLE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_eq_presets_btn_pressed)
								.setVisibility(View.INVISIBLE);
			}

		});
	}

	public void setClassicClickable() {
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Here the preset is applied before the notification, whereas pop, rock and jazz
				// notify first.
				classic();
				((MainActivity) mContext)
						.createNotification("Classic");
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_classic_pressed)
								.setVisibility(View.VISIBLE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_rock_pressed)
								.setVisibility(View.GONE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_flat_pressed)
								.setVisibility(View.GONE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_pop_pressed)
								.setVisibility(View.GONE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_jazz_pressed)
								.setVisibility(View.GONE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_eq_presets_pressed)
								.setVisibility(View.INVISIBLE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_eq_presets_btn_pressed)
								.setVisibility(View.INVISIBLE);
			}

		});
	}

	public void setPopClickable() {
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) mContext)
						.createNotification("Pop");
				pop();
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_pop_pressed)
								.setVisibility(View.VISIBLE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_rock_pressed)
								.setVisibility(View.GONE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_flat_pressed)
								.setVisibility(View.GONE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_classic_pressed)
								.setVisibility(View.GONE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_jazz_pressed)
								.setVisibility(View.GONE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_eq_presets_pressed)
								.setVisibility(View.INVISIBLE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_eq_presets_btn_pressed)
								.setVisibility(View.INVISIBLE);
			}

		});
	}

	public void setRockClickable() {
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) mContext)
						.createNotification("Rock");
				rock();
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_rock_pressed)
								.setVisibility(View.VISIBLE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_pop_pressed)
								.setVisibility(View.GONE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_flat_pressed)
								.setVisibility(View.GONE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_classic_pressed)
								.setVisibility(View.GONE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_jazz_pressed)
								.setVisibility(View.GONE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_eq_presets_pressed)
								.setVisibility(View.INVISIBLE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_eq_presets_btn_pressed)
								.setVisibility(View.INVISIBLE);
			}

		});
	}

	public void setJazzClickable() {
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) mContext)
						.createNotification("Jazz");
				jazz();
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_jazz_pressed)
								.setVisibility(View.VISIBLE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_pop_pressed)
								.setVisibility(View.GONE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_flat_pressed)
								.setVisibility(View.GONE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_classic_pressed)
								.setVisibility(View.GONE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_rock_pressed)
								.setVisibility(View.GONE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_eq_presets_pressed)
								.setVisibility(View.INVISIBLE);
						MainActivity.getMainLayout().findViewById(
								R.id.imageView_eq_presets_btn_pressed)
								.setVisibility(View.INVISIBLE);
			}

		});
	}

	/**
	 * Flat preset: sends five zeros to the service and returns every bar to its default position.
	 */
	public void restart() {
		try {
			int values[] = new int[5];
			for (int i = 0; i < 5; i++)
				values[i] = 0;

			Bundle bundle = new Bundle();
			// Every preset uses this same key, so the receiver always gets one five-element int
			// array, one value per band in bar order.
			bundle.putIntArray("com.raltetix.android.equalizeradfree.eq", values);
			mRaltetixAudioService.sendHandlerMessage(bundle);
		} catch (Exception e) {
			dialog.showDialog();
		}
		// This sits outside the try, so the bars move even when the send failed and the dialog was
		// shown.
		for (Bar bar : EQBars)
			bar.setDefaultEQPosition();
	}

	public void classic() {
		try {
			// Sent values are 375 per bar unit: -750 matches -2.0 and -375 matches -1.0 below.
			int values[] = new int[] { -750, -375, 0, 0, 0 };
			Bundle bundle = new Bundle();
			bundle.putIntArray("com.raltetix.android.equalizeradfree.eq", values);
			mRaltetixAudioService.sendHandlerMessage(bundle);
		} catch (Exception e) {
			dialog.showDialog();
		}
		EQBars.get(0).setEQPosition(-2.0f);
		EQBars.get(1).setEQPosition(-1.0f);
		EQBars.get(2).setEQPosition(0.0f);
		EQBars.get(3).setEQPosition(0.0f);
		EQBars.get(4).setEQPosition(0.0f);
	}

	public void pop() {
		try {
			// With 375 per unit, half a unit is 187.5, written as 187 here to match the bar
			// positions of 0.5 and -0.5.
			int values[] = new int[] { -375, 187, 375, 0, -187 };
			Bundle bundle = new Bundle();
			bundle.putIntArray("com.raltetix.android.equalizeradfree.eq", values);
			mRaltetixAudioService.sendHandlerMessage(bundle);
		} catch (Exception e) {
			dialog.showDialog();
		}
		EQBars.get(0).setEQPosition(-1.0f);
		EQBars.get(1).setEQPosition(0.5f);
		EQBars.get(2).setEQPosition(1.0f);
		EQBars.get(3).setEQPosition(0.0f);
		EQBars.get(4).setEQPosition(-0.5f);
	}

	public void rock() {
		try {
			Bundle bundle = new Bundle();
			// Symmetric boost: +750 (2.0) at both ends, +375 (1.0) at indices 1 and 3, and a -375
			// (-1.0) dip in the middle.
			int values[] = new int[] { 750, 375, -375, 375, 750 };
			bundle.putIntArray("com.raltetix.android.equalizeradfree.eq", values);
			mRaltetixAudioService.sendHandlerMessage(bundle);
		} catch (Exception e) {
			dialog.showDialog();
		}
		EQBars.get(0).setEQPosition(2.0f);
		EQBars.get(1).setEQPosition(1.0f);
		EQBars.get(2).setEQPosition(-1.0f);
		EQBars.get(3).setEQPosition(1.0f);
		EQBars.get(4).setEQPosition(2.0f);
	}

	public void jazz() {
		try {
			Bundle bundle = new Bundle();
			// A quarter unit, 93.75, is written as 93 here to match the 0.25 bar position at index
			// 4.
			int values[] = new int[] { 375, 187, -187, 187, 93 };
			bundle.putIntArray("com.raltetix.android.equalizeradfree.eq", values);
			mRaltetixAudioService.sendHandlerMessage(bundle);
		} catch (Exception e) {
			dialog.showDialog();
		}
		EQBars.get(0).setEQPosition(1.0f);
		EQBars.get(1).setEQPosition(0.5f);
		EQBars.get(2).setEQPosition(-0.5f);
		EQBars.get(3).setEQPosition(0.5f);
		EQBars.get(4).setEQPosition(0.25f);
	}

	/**
	 * Spins the refresh image one full turn about its own centre. The pivot is given in pixels
	 * from half the current width and height, so before layout both are 0 and the spin turns
	 * around the top-left corner instead. The animation runs once over 1000 ms and starts
	 * immediately. It is returned so the caller can attach listeners or cancel it.
	 */
	public RotateAnimation refreshRotateAnimation() {
		RotateAnimation r = new RotateAnimation(0, 360,
				refresh.getWidth() / 2, refresh.getHeight() / 2);
		r.setRepeatCount(0);
		r.setDuration(1000);
		refresh.startAnimation(r);
		return r;
	}

}
