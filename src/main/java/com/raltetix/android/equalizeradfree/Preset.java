/*
 * Stores user-named equalizer presets in a private SharedPreferences file and applies them to the
 * live EQ and band bars. savePreset() writes a name marker, a band count and one level and one bar
 * y position per band. getPreset() and removePreset() rebuild the same keys from the stored count,
 * and getAllPresetNames() finds presets by their marker value. setCustomPreset() uses the EQ and
 * bar list given to setPresetAttrs(), so that call must come first.
 */
package com.raltetix.android.equalizeradfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

//presetname: with the name marker as value
//presetname:_size with the band count as value
public class Preset {
	/**
	 * The name marker's value. getAllPresetNames() tests each entry's value against it, so it must
	 * differ from every other string stored in the file.
	 */
	private static final String preset_name_value = "preset_name";
	// Every key is the preset name, this separator and a field without one, so the keys of two
	// presets never meet. The name marker's field is empty.
	private static final String separator = ":";
	/**
	 * Example: a five-band preset named Live stores "Live:" with the marker, "Live:_size" set to
	 * 5, levels under "Live:0" to "Live:4", and positions under "Live:bar_position_y0" to
	 * "Live:bar_position_y4".
	 */
	private static final String size_suffix = separator + "_size";
	private static final String bar_position_y_suffix = separator + "bar_position_y";
	
	/**
	 * The two public keys name the arrays in the map returned by getPreset().
	 */
	public static final String hashmap_key_for_band_levels = "hashmap_key_for_band_levels";
	public static final String hashmap_key_for_y_positions = "hashmap_key_for_y_positions";
	
	/**
	 * Reused across calls: getAllPresetNames() clears and refills this same list, so a list
	 * returned earlier changes on the next call.
	 */
	private List<String> all_presetnames = new ArrayList<String>();
	private Context context;
	private String pref_key_presets;
	/**
	 * Null until setPresetAttrs() runs; setCustomPreset() needs it and mEQ set.
	 */
	private ArrayList<Bar> EQBars;
	private EQ mEQ;

	public Preset(Context ctx) {
		this.context = ctx;
		this.pref_key_presets = ctx.getString(R.string.preference_file_key_for_presets);
	}
	
	public void setPresetAttrs (Context ctx, EQ equalizer, ArrayList<Bar> eqBars) {
		this.context = ctx;
		this.EQBars = eqBars;
		this.mEQ = equalizer;
	}
	
	//Store preset
	public void savePreset(String presetname, int [] band_levels, int [] bar_position_y) {

	    SharedPreferences sharedPref = context.getSharedPreferences(pref_key_presets, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    // The marker key is the name plus the separator with an empty field; getAllPresetNames()
	    // strips exactly that separator to recover the name.
	    editor.putString(presetname + separator, preset_name_value);
	    editor.putInt(presetname + size_suffix, band_levels.length);
	    
	    // bar_position_y must be at least as long as band_levels, because it is read at the same
	    // indices.
	    for(int i=0; i<band_levels.length; i++) {
	    	editor.putInt(presetname + separator + i, band_levels[i]);
	    	editor.putInt(presetname + bar_position_y_suffix + i, bar_position_y[i]);
	    }
	    
	    // commit() writes synchronously, so the preset is on disk before getAllPresetNames() next
	    // reads the file.
	    editor.commit();
	}
	
	//Remove a preset from shared prefs and all associated data
	public void removePreset(String presetname) {
	    
		SharedPreferences sharedPref = context.getSharedPreferences(pref_key_presets, Context.MODE_PRIVATE);
		// The stored count decides how many indexed keys to remove. An unknown name gives 0, so
		// only the marker and size keys are removed, and those do not exist.
		int size = sharedPref.getInt(presetname + size_suffix, 0);
		SharedPreferences.Editor editor = sharedPref.edit();
	    
	    for(int i=0; i<size; i++) {
	    	editor.remove(presetname + separator + i);
	    	editor.remove(presetname + bar_position_y_suffix + i);
	    }
	    
	    editor.remove(presetname + separator);
	    editor.remove(presetname + size_suffix);
	    editor.commit();
	    
	}
	
	//Get a preset EQ levels and Bar y positions from shared prefs
	public HashMap<String, int[]> getPreset(String presetname) {
		
		// An unknown name has size 0 and returns two empty arrays rather than null.
		HashMap<String, int[]> presetData = new HashMap<String, int[]>(2);
		SharedPreferences sharedPreferences = context.getSharedPreferences(pref_key_presets, Context.MODE_PRIVATE);
		int size = sharedPreferences.getInt(presetname + size_suffix, 0);
		
		// Missing indexed keys read as 0 in both arrays.
		int [] presetvalues = new int[size];
		int [] preset_bar_position_y = new int[size];
		
		for(int i=0; i<size; i++) {
			presetvalues[i] = sharedPreferences.getInt(presetname + separator + i, 0);
			preset_bar_position_y[i] = sharedPreferences.getInt(presetname + bar_position_y_suffix + i, 0);
		}
	    
	    presetData.put(hashmap_key_for_y_positions, preset_bar_position_y);
	    presetData.put(hashmap_key_for_band_levels, presetvalues);
	    
		return presetData;
	}
	
	//Return names of all presets as list
	public List<String> getAllPresetNames() {
		all_presetnames.clear();
		SharedPreferences sharedPreferences = context.getSharedPreferences(pref_key_presets, Context.MODE_PRIVATE);
	    // getAll() returns every key in the preferences file, including size and level entries;
	    // only entries whose value equals the marker string produce names.
	    Map<String, ?> hp = sharedPreferences.getAll();
	    Set<? extends Map.Entry<String, ?>> set = hp.entrySet();
	    Iterator<? extends Map.Entry<String, ?>> iterator = set.iterator();
	    boolean hasEntries = false;
	 
	    while(iterator.hasNext()) {
	         Map.Entry<String, ?> me = iterator.next();
	         // Size, level and position entries hold Integer values, which never equal the marker
	         // String, so only marker keys pass. Example: "Live:" becomes "Live".
	         if(me.getValue().equals(Preset.preset_name_value))
	        	 all_presetnames.add(me.getKey().substring(0, me.getKey().length() - separator.length()));
	         hasEntries = true;
	    }
	 
	    // hasEntries is set for any entry, so the placeholder appears only when the file holds no
	    // entries at all.
	    if(!hasEntries) all_presetnames.add(context.getResources().getString(R.string.preset_empty_message));
	 
	    // Natural String order, so uppercase names sort before lowercase ones.
	    Collections.sort(all_presetnames);
	    
		return all_presetnames;
	}
	
	//Set a LonicAudioService EQ levels and y positions of the associated Bars
	public void setCustomPreset(String preset_name) {

        // Reads indices 0 to 4 below, so the preset must have at least five bands; an unknown name
        // returns empty arrays and the first index throws.
        HashMap<String, int[]> presetValues = getPreset(preset_name);
        int [] bandlevels = presetValues.get(Preset.hashmap_key_for_band_levels);
        int [] y_positions = presetValues.get(Preset.hashmap_key_for_y_positions);
        
		// Stored ints are narrowed to short, as the EQ setter takes short band and level
		// arguments.
		mEQ.setLevel((short) 0, (short) bandlevels[0]);
		mEQ.setLevel((short) 1, (short) bandlevels[1]);
		mEQ.setLevel((short) 2, (short) bandlevels[2]);
		mEQ.setLevel((short) 3, (short) bandlevels[3]);
		mEQ.setLevel((short) 4, (short) bandlevels[4]);
		
        // Bar i moves to stored position i, which matches the order in which MainActivity.start()
        // added the bars.
        EQBars.get(0).setVolumeButtonY(y_positions[0]);
        EQBars.get(1).setVolumeButtonY(y_positions[1]);
        EQBars.get(2).setVolumeButtonY(y_positions[2]);
        EQBars.get(3).setVolumeButtonY(y_positions[3]);
        EQBars.get(4).setVolumeButtonY(y_positions[4]);
        
        // Hides every pressed preset image, so none of the built-in presets looks selected once a
        // custom one is applied; this needs MainActivity.start() to have set the layout.
        MainActivity.getMainLayout().findViewById(R.id.imageView_jazz_pressed).setVisibility(View.GONE);
        MainActivity.getMainLayout().findViewById(R.id.imageView_pop_pressed).setVisibility(View.GONE);
        MainActivity.getMainLayout().findViewById(R.id.imageView_flat_pressed).setVisibility(View.GONE);
        MainActivity.getMainLayout().findViewById(R.id.imageView_classic_pressed).setVisibility(View.GONE);
        MainActivity.getMainLayout().findViewById(R.id.imageView_rock_pressed).setVisibility(View.GONE);
	}
	
}
