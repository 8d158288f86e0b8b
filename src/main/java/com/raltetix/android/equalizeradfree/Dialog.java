/*
 * Shows one modal dialog at a time over the equalizer screen: a general one with a retry button,
 * an empty-presets notice, a preset list, a preset-save form and an upgrade prompt. The show flag
 * blocks every show method while a dialog is open; the cancel listener and the save and cancel
 * buttons clear it. The field dialog holds the latest dialog so those handlers can dismiss it.
 * dialogtype records which kind is open, so cancelling a save dialog can restore the save-button
 * images on mainLayout. The save form takes a snapshot of band levels and bar positions and hands
 * them to Preset once the user confirms a name.
 */
package com.raltetix.android.equalizeradfree;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The class name hides android.app.Dialog, which is why the platform dialog is always written with
 * its full name here.
 */
public class Dialog {
	
	/**
	 * Tags for dialogtype; only DIALOG_TYPE_SAVE changes what cancelling does.
	 */
	private static final int DIALOG_TYPE_SAVE = 1;
	private static final int DIALOG_TYPE_PRESET = 2;
	private static final int DIALOG_TYPE_NONE = 3;
	private static final int DIALOG_TYPE_EMPTY = 4;
	private static final int DIALOG_TYPE_GET_PRO = 5;
	
	private Preset preset;
	private EditText editText;
	private int[] bandlevels;
	private int[] y_positions;
	private android.app.Dialog dialog;
	/**
	 * True while one of this class's dialogs is open. Any dismissal that bypasses the handlers
	 * here must reset it through setShow, or no dialog can open again.
	 */
	private boolean show = false;
	private int dialogtype;
	
	private Context context;
	private RelativeLayout mainLayout;
	
	private final Typeface font_normal, font_small;
	public Dialog(Context context, RelativeLayout mainLayout) {
		super();
		this.context = context;
		this.mainLayout = mainLayout;
		this.preset = new Preset(context);
		this.dialogtype = DIALOG_TYPE_NONE;
		// Both typefaces are loaded once from the app assets and reused by every dialog.
		this.font_normal = Typeface.createFromAsset(context.getAssets(), "fonts/deftonestylus.ttf");
		this.font_small = Typeface.createFromAsset(context.getAssets(), "fonts/airstrea.ttf");
	}
	
	public void setShow(boolean show) {
		this.show = show;
	}
	
	public Typeface getFont_Normal(){
		return font_normal;
	}
	
	/**
	 * Leaves dialogtype as the last show method set it, so cancelling this dialog restores the
	 * save images only if that was a save dialog.
	 */
	public void showDialog() {
		if (!show) {
			show=true;
			dialog = null;

			dialog = new android.app.Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog);
			// The window takes 80% of the width and 45% of the height of mainLayout, so mainLayout
			// must already be laid out, or both come out as 0.
			dialog.getWindow().setLayout((int)(mainLayout.getWidth()*0.8),(int)(mainLayout.getHeight()*0.45));
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			Button retryBtn = (Button) dialog.getWindow().findViewById(R.id.retry);
			
			// The retry button reuses the save form's cancel handler, which resets the save images
			// and dismisses the dialog.
			retryBtn.setOnClickListener(mOnCancelClickListener);

			dialog.setOnCancelListener(mCancelListener);
			dialog.show();
		}
	}
	private DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener(){

		// Runs when a dialog is cancelled, for example by the back key or, where enabled, by a
		// touch outside it.
		public void onCancel(DialogInterface cancel) {
			switch (dialogtype) {
			case DIALOG_TYPE_SAVE:
				mainLayout.findViewById(R.id.imageView_eq_save).setVisibility(View.VISIBLE);
				mainLayout.findViewById(R.id.imageView_eq_save_btn).setVisibility(View.VISIBLE);
				mainLayout.findViewById(R.id.imageView_eq_save_pressed).setVisibility(View.INVISIBLE);
				mainLayout.findViewById(R.id.imageView_eq_save_btn_pressed).setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
			dialog.dismiss();
			show=false;
		} 
	};

	public void showPresetEmptyDialog() {
		
		if (!show) {
			show=true;
			dialog = null;

			dialogtype = DIALOG_TYPE_EMPTY;
			dialog = new android.app.Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_preset_empty);
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnCancelListener(this.mCancelListener);
			((TextView) dialog.findViewById(R.id.textView_preset_empty)).setTypeface(this.font_normal);
			dialog.show();
		}
	}
	
	
	public void showPresetsDialog(EQ equalizer, ArrayList<Bar> EQBars) {
		if (!show) {
			show=true;
			dialog = null;

			dialogtype = DIALOG_TYPE_PRESET;
			dialog = new android.app.Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_presets);
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnCancelListener(this.mCancelListener);
			ListView listView = (ListView) dialog.findViewById(R.id.listView_preset);
			// Preset is given the equalizer and bars before its names are listed by
			// getAllPresetNames.
			preset.setPresetAttrs(context, equalizer, EQBars);
			ListAdapter listAdapter = new ListAdapter(context, R.layout.dialog_presets_row, R.id.textView_presetname_row, preset.getAllPresetNames(), preset, this, mainLayout, this.dialog);

			listView.setAdapter(listAdapter);
			dialog.show();
		}
	}



	private void setTextViewTypeFaces(View view) {
		// Button extends TextView, so it must be excluded here to reach the small-font branch;
		// EditText also extends TextView. ViewGroups are walked depth-first, so every nested text
		// view is reached.
		if ((view instanceof TextView || view instanceof EditText) && !(view instanceof Button)){
			((TextView) view).setTypeface(this.font_normal);
		}
		else if (view instanceof Button) {
			((Button) view).setTypeface(this.font_small);
		}
		else if (view instanceof ViewGroup) {
			for (int count = 0; count < ((ViewGroup) view).getChildCount(); count++) {
				final View child = ((ViewGroup) view).getChildAt(count);
				setTextViewTypeFaces(child);
			}
		}	

	}

	public void showPresetSaveDialog(int[] band_levels, ArrayList<Bar> EQBars) {
		if (!show) {
			show=true;
			// The band level array is kept by reference, not copied, so later changes by the
			// caller show up in what gets saved.
			this.bandlevels = band_levels;
			// One slot per bar, in list order; EQBars must hold at most five bars, or the loop
			// runs past the array. With fewer bars, the extra slots stay 0.
			this.y_positions = new int[5];

			int index = 0;
			for (Bar eqBar : EQBars) {
				y_positions[index] = eqBar.getVolumeButtonY();
				index++;
			}

			dialog = null;
			dialogtype = DIALOG_TYPE_SAVE;

			dialog = new android.app.Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_preset_save);
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnCancelListener(this.mCancelListener);

			editText = (EditText) dialog.findViewById(R.id.editText);

			Button save = (Button) dialog.findViewById(R.id.save_button);
			Button cancel = (Button) dialog.findViewById(R.id.cancel_button);

			save.setOnClickListener(this.mOnSaveClickListener);
			cancel.setOnClickListener(this.mOnCancelClickListener);

			// Fonts are applied once the dialog is shown, walking the whole form under
			// relative_save_main.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				public void onShow(DialogInterface dlg) {
					
					RelativeLayout relativeLayout = (RelativeLayout) dialog.findViewById(R.id.relative_save_main);
					setTextViewTypeFaces(relativeLayout);
				}
			});
			dialog.show();
		}
	}

	public void showGetProDialog() {
		if (!show) {
			show=true;
			dialog = null;

			dialogtype = DIALOG_TYPE_GET_PRO;
			dialog = new android.app.Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_get_pro);
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnCancelListener(this.mCancelListener);
			
			ImageView get_btn = (ImageView) dialog.findViewById(R.id.imageView_get_pro);
			// The image, both texts and the button all open the same store page with ACTION_VIEW.
			get_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.raltetix.android.equalizeradfree")));
				}
			});
			
			TextView get_txt = (TextView) dialog.findViewById(R.id.textView_get_pro);
			get_txt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.raltetix.android.equalizeradfree")));
				}
			});
			
			TextView get_txt2 = (TextView) dialog.findViewById(R.id.textView_get_pro_2);
			get_txt2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.raltetix.android.equalizeradfree")));
				}
			});
			
			Button button = (Button) dialog.findViewById(R.id.get_pro_btn);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.raltetix.android.equalizeradfree")));
				}
			});
			
			button.setTypeface(this.font_normal);
			
			dialog.show();
		}
	}

		private View.OnClickListener mOnSaveClickListener = new View.OnClickListener() {

			public void onClick(View v) {

				String s = editText.getText().toString();
				// An empty name keeps the dialog open and only shows a hint; nothing is saved.
				if (s.equals("") || s == null) {
					editText.setHint(context.getResources().getString(R.string.preset_not_null_message));
				}
				else {

					// Saves under the typed name, together with the level and position snapshots
					// taken when the dialog opened.
					preset.savePreset(editText.getText().toString(), bandlevels, y_positions);

					Toast.makeText(v.getContext(), v.getResources().getString(R.string.preset_save_message), Toast.LENGTH_SHORT).show();
					mainLayout.findViewById(R.id.imageView_eq_save).setVisibility(View.VISIBLE);
					mainLayout.findViewById(R.id.imageView_eq_save_btn).setVisibility(View.VISIBLE);
					mainLayout.findViewById(R.id.imageView_eq_save_pressed).setVisibility(View.INVISIBLE);
					mainLayout.findViewById(R.id.imageView_eq_save_btn_pressed).setVisibility(View.INVISIBLE);
					// After a save, the presets button images are shown in their pressed state.
					mainLayout.findViewById(R.id.imageView_eq_presets_pressed).setVisibility(View.VISIBLE);
					mainLayout.findViewById(R.id.imageView_eq_presets_btn_pressed).setVisibility(View.VISIBLE);
					
					dialog.dismiss();
					show=false;
				}
			}
		};
		/**
		 * Restores the unpressed save-button images whatever dialog is open, then dismisses it and
		 * clears show.
		 */
		private View.OnClickListener mOnCancelClickListener = new View.OnClickListener() {

			public void onClick(View v) {

				mainLayout.findViewById(R.id.imageView_eq_save).setVisibility(View.VISIBLE);
				mainLayout.findViewById(R.id.imageView_eq_save_btn).setVisibility(View.VISIBLE);
				mainLayout.findViewById(R.id.imageView_eq_save_pressed).setVisibility(View.INVISIBLE);
				mainLayout.findViewById(R.id.imageView_eq_save_btn_pressed).setVisibility(View.INVISIBLE);
				
				dialog.dismiss();
				show=false;
			}
		}; 
	}
