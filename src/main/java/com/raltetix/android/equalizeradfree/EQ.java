/*
 * Forwards equalizer changes to the audio service obtained from MainActivity, packing each change
 * as a Bundle under a fixed key and passing it to sendHandlerMessage. The range is computed once,
 * at construction.
 */
package com.raltetix.android.equalizeradfree;

import android.content.Context;
import android.os.Bundle;

public class EQ {
	private RaltetixAudioService mRaltetixAudioService;
	private short range;
	
	public EQ(Context context){
		// The context must be MainActivity, or this cast fails.
		this.mRaltetixAudioService = ((MainActivity)context).getRaltetixAudioService();
		prepare();
	}

	public void setLevel(short band, short level){
		short[] band_level = { band, level };
		Bundle bundle = new Bundle();
		bundle.putShortArray("com.raltetix.android.equalizeradfree.eqsingle", band_level);
		this.mRaltetixAudioService.sendHandlerMessage(bundle);
	}
	
	public void activate(boolean status){
		Bundle bundle = new Bundle();
		bundle.putBoolean("com.raltetix.android.equalizeradfree.eqenabled", status);
		this.mRaltetixAudioService.sendHandlerMessage(bundle);
	}
	
	public void prepare(){
		// Keeps the smaller magnitude of the two range ends so levels stay symmetric: ends of
		// -1500 and 1200 give a range of 1200.
		if (Math.abs(this.mRaltetixAudioService.getEQRanges()[0]) == Math.abs(this.mRaltetixAudioService.getEQRanges()[1])){
			this.range = (short)Math.abs(this.mRaltetixAudioService.getEQRanges()[0]);
		}
		else {
			if (Math.abs(this.mRaltetixAudioService.getEQRanges()[0]) < Math.abs(this.mRaltetixAudioService.getEQRanges()[1])){
				this.range = (short)Math.abs(this.mRaltetixAudioService.getEQRanges()[0]);
			}
			else {
				this.range = (short)Math.abs(this.mRaltetixAudioService.getEQRanges()[1]);
			}
		}
	}
	
	public short getRange(){
		return this.range;
	}
}
