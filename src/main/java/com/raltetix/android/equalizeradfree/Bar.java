/*
 * Turns a vertical drag inside volumeLayout into a position for volumeButton, stored as the
 * button's top margin. That position is then mapped either to one equalizer band level or to the
 * music stream volume. The first constructor sets up band mode and centres the button at once; the
 * second sets up volume mode. Each constructor leaves the other mode's fields null, so setActiveEQ
 * needs a band bar, while setActiveVol and refreshVolumeBarPosition need a volume bar.
 */
package com.raltetix.android.equalizeradfree;

import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class Bar {
	private LinearLayout volumeLayout;
	private LinearLayout volumeButton;
	private EQ equalizer;
	private AudioManager audioManager;
	private int band;
	private RelativeLayout relativeLayout;
	
	public Bar(LinearLayout volumeLayout, LinearLayout volumeButton, EQ equalizer, int band) {
		super();
		this.volumeLayout = volumeLayout;
		this.volumeButton = volumeButton;
		this.equalizer = equalizer;
		this.band = band;
		setDefaultEQPosition();
	}
	
	public Bar(LinearLayout volumeLayout, LinearLayout volumeButton, AudioManager audioManager) {
		super();
		this.volumeLayout = volumeLayout;
		this.volumeButton = volumeButton;
		this.audioManager = audioManager;
	}
	
	public void setActiveEQ() {
		volumeLayout.setOnTouchListener(new View.OnTouchListener() {

			
			public boolean onTouch(View v, MotionEvent event) {
				
				// map the button position to a band level
				equalizer.setLevel((short) band, (short)((((getVolumeButtonY())*(equalizer.getRange()*2))/(volumeLayout.getHeight() - volumeButton.getHeight()) - equalizer.getRange())*-1));
				
				equalizer.activate(true);
				
				// Travel of the button: its top margin runs from 0 at the top of the track to this
				// value at the bottom.
				float endPoint = volumeLayout.getHeight() - volumeButton.getHeight();
				//system cant write y if it out of range
				//the -volumeButton.getHeight()/2 centers the button on the touch point
				setVolumeButtonY((int) (event.getY()-volumeButton.getHeight()/2));
				
				// These two checks clamp the top margin to the range 0 to endPoint, so the button
				// never leaves the track.
				if (getVolumeButtonY()>=0)
				{
					//lower limit
					if (getVolumeButtonY()>= endPoint){
						// the flush end 
						setVolumeButtonY((int) endPoint);
					}
				}

				if (getVolumeButtonY()<=0){
					// the flush top			
					setVolumeButtonY(0);
				}
				// Returning true consumes the down event, so the move events of the same drag keep
				// arriving here.
				return true;
			}
		});
	}

	public int getVolumeButtonY () {
		// Casts the params, so volumeButton must sit in a RelativeLayout before this is called.
		RelativeLayout.LayoutParams lay_par = (RelativeLayout.LayoutParams) volumeButton.getLayoutParams();
		return lay_par.topMargin;
	}
	
	public void setVolumeButtonY (int y) {
		// New WRAP_CONTENT params replace the old ones, so any other margin or layout rule set on
		// the button is dropped.
		RelativeLayout.LayoutParams lay_par = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lay_par.topMargin = y;
		volumeButton.setLayoutParams(lay_par);
	}
	
	public int getVolumeLayoutY () {
		// Casts the params, so volumeLayout must sit in a FrameLayout.
		FrameLayout.LayoutParams lay_par = (FrameLayout.LayoutParams) volumeLayout.getLayoutParams();
		return lay_par.topMargin;
	}
	
	public void setActiveVol() {
		volumeLayout.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				float endPoint = volumeLayout.getHeight() - volumeButton.getHeight();
				
				// Volume = max - y * max / travel, using integer division; for max 15 and travel
				// 300, y 100 gives 15 - 5 = 10, and y 0 gives the full 15. Flags 0 change the
				// volume without showing the system volume UI.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (short)(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + (getVolumeButtonY()*audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) / (volumeLayout.getHeight() - volumeButton.getHeight())*-1), 0);
				setVolumeButtonY((int) (event.getY()-volumeButton.getHeight()/2));
				
				if (getVolumeButtonY()>=0)
				{
					//lower limit
					if (getVolumeButtonY()>= endPoint){
						// the flush end 
						setVolumeButtonY((int) endPoint);
					}
				}

				if (getVolumeButtonY()<=0){
					// the flush top			
					setVolumeButtonY(0);
				}
				return true;
			}
		});
	}
	
	public void refreshVolumeBarPosition() {
		
		// Full volume is handled on its own so the button sits flush at the top.
		if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
			setVolumeButtonY( 0);
		}
		else {
			final float height = (volumeLayout.getHeight()-volumeButton.getHeight());
			final float Max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			final float current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			
			// Inverse of the mapping in setActiveVol: with travel 300, max 15 and volume 10, the
			// button goes to 300 - 200 = 100. It uses laid-out heights, so it only gives real
			// positions after layout.
			final int y = volumeLayout.getHeight() - volumeButton.getHeight() - Math.round(current * (height/Max));
			setVolumeButtonY(y);
		}
	}
	
	public void setDefaultEQPosition() {
		// measure(0, 0) passes an UNSPECIFIED spec, which gives natural heights before the views
		// have been laid out.
		volumeLayout.measure(0, 0);
		volumeButton.measure(0, 0);
		
		int volumeLayout_height = volumeLayout.getMeasuredHeight();
		int volumeButton_height = volumeButton.getMeasuredHeight();

		setVolumeButtonY(getVolumeLayoutY()+(volumeLayout_height/2) - (volumeButton_height/2) );
	}
	
	public void setEQPosition(float height) {
		
		float zero_y_pixel = (getVolumeLayoutY()+(volumeLayout.getHeight()/2) - (volumeButton.getHeight()/2));
		
		// The offset is half the track height per 4 units of the argument, moving up for positive
		// values; with a 400 px track, a 40 px button and a zero top margin, the centre is 180,
		// and an argument of 2 gives 180 - 100 = 80.
		int y = (int) (zero_y_pixel - (((volumeLayout.getHeight()/2))*height/4));
		
		setVolumeButtonY(y);
	}
}
