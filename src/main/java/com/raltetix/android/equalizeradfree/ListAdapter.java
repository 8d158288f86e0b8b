/*
 * Builds each row of a preset list shown inside a dialog, where each row's text is a preset name.
 * Tapping the name applies that preset through Preset, updates the status bar notification through
 * MainActivity, shows the preset indicators in the main layout and closes the dialog. Tapping the
 * row's delete icon fades the row, then removes the preset, hides the indicators and closes the
 * dialog. A row whose text equals the empty-list message closes the list dialog and opens the
 * empty-preset dialog instead. The context must be a MainActivity, because the click handlers cast
 * it.
 */
package com.raltetix.android.equalizeradfree;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * A Class that extends ArrayAdapter<String>
 * Used as an adapter for ListView
 */
public class ListAdapter extends ArrayAdapter<String> {
    /**
     * Inflated directly only when the superclass returns no view.
     */
    private int layoutResourceId;
    private Context context;
    private Preset preset;
    private Dialog custom_dialog_instance;
    private RelativeLayout mainLayout;
    private android.app.Dialog dialog;
    private boolean show;


    /**
     * Sets only the layout and the context. The preset, both dialogs and the main layout stay
     * null, and getView dereferences them.
     */
    public ListAdapter(final Context context, final int layoutResourceId, final String[] objects) {
        super(context, layoutResourceId, objects);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
    }


    /**
     * Constructor for the ListAdapter class
     *
     * @param context                - the context, an instance of MainActivity
     * @param layoutResourceId       - the row layout resource
     * @param textResourceId         - the TextView resource inside the row layout
     * @param objects                - the preset names
     * @param preset                 - the Preset instance used to select or remove presets
     * @param custom_dialog_instance - the dialog instance that needs to be dismissed
     * @param mainLayout             - main RelativeLayout
     * @param dialog                 - android.app.Dialog instance
     */
    public ListAdapter(Context context, int layoutResourceId, int textResourceId, List<String> objects, Preset preset, Dialog custom_dialog_instance, RelativeLayout mainLayout, android.app.Dialog dialog) {
        // The superclass writes each string into the textResourceId view, and getView later reads
        // the preset name back from that view.
        super(context, layoutResourceId, textResourceId, objects);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.preset = preset;
        this.custom_dialog_instance = custom_dialog_instance;
        this.mainLayout = mainLayout;
        this.dialog = dialog;
    }

    /**
     * @param position    - item's position
     * @param convertView - convertView
     * @param parent      - the ViewGroup parent
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // ArrayAdapter reuses convertView or inflates a new row, then fills the text view with the
        // item at this position.
        View r = super.getView(position, convertView, parent);


        if (r == null) {

            // The cast throws if the context is not an Activity.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            r = inflater.inflate(layoutResourceId, parent, false);

        }

        final TextView textView = (TextView) r.findViewById(R.id.textView_presetname_row);

        // The name comes from the text the superclass just filled in, so it matches what the row
        // displays.
        final String presetname = textView.getText().toString();


        final ImageView delete = (ImageView) r.findViewById(R.id.image_delete_preset_row);

        textView.setTypeface(this.custom_dialog_instance.getFont_Normal());


        // Rows showing the placeholder message get no click listeners, and building them closes
        // the list in favour of the empty-preset dialog.
        if (presetname.equals(context.getResources().getString(R.string.preset_empty_message))) {


            this.dialog.dismiss();
            this.dialog.cancel();
            // The show flag on the custom dialog is cleared here and in every other path that
            // closes the list.
            this.custom_dialog_instance.setShow(false);
            this.custom_dialog_instance.showPresetEmptyDialog();

        } else {

            // Listeners are assigned again on each getView call. This replaces any listener left
            // on a recycled row, because a view holds a single click listener.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // Fades from full to 20% opacity over 1000 ms with no repeat. The removal
                    // waits for onAnimationEnd, so the fade plays before the row's data changes.
                    AlphaAnimation an = new AlphaAnimation(1.0f, 0.2f);
                    an.setRepeatCount(0);
                    an.setDuration(1000);
                    an.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {


                            // An empty name is passed to the notification because no custom preset
                            // is active after a removal.
                            preset.removePreset(presetname);
                            //Update the  statusbar notification accordingly
                            ((MainActivity) context).createNotification("");

                            //Hide the custom preset indicators
                            mainLayout.findViewById(R.id.imageView_eq_presets_pressed).setVisibility(View.INVISIBLE);
                            mainLayout.findViewById(R.id.imageView_eq_presets_btn_pressed).setVisibility(View.INVISIBLE);

                            Toast.makeText(context, presetname + " has been removed", Toast.LENGTH_SHORT).show();
                            // The dialog is dismissed here rather than refreshed, so the removed
                            // name never shows in the open list.
                            dialog.dismiss();
                            custom_dialog_instance.setShow(false);

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    // Icon and text share one animation object, so the whole row fades together.
                    delete.startAnimation(an);
                    textView.startAnimation(an);

                }
            });


            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Applies the preset by the name read from the row. The notification then
                    // shows that name, and the indicators become visible.
                    preset.setCustomPreset(presetname);
                    //Update the  statusbar notification accordingly
                    ((MainActivity) context).createNotification(presetname);
                    //Show the custom preset indicators
                    mainLayout.findViewById(R.id.imageView_eq_presets_pressed).setVisibility(View.VISIBLE);
                    mainLayout.findViewById(R.id.imageView_eq_presets_btn_pressed).setVisibility(View.VISIBLE);
                    Toast.makeText(context, presetname + " has been selected", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    custom_dialog_instance.setShow(false);
                }
            });
        }


        return r;
    }

}
