/*
 * Holds an equalizer, a virtualizer and a bass boost on audio session 0, and applies every change
 * on a background HandlerThread running at audio priority. Each start queues a create message,
 * which builds new effect instances. Bound clients get the service through the binder and call
 * sendHandlerMessage with a Bundle; the keys present choose the actions. handleMessage checks the
 * keys in a fixed order, so one Bundle can request several changes, processed in that order.
 * getEQRanges and getEQLevels run on the caller's thread and need a create message to have been
 * processed first.
 */
package com.raltetix.android.equalizeradfree;

import android.app.Service;
import android.content.Intent;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

public class RaltetixAudioService extends Service {
    //Class member variables
    public static final String LOG_TAG = "RaltetixAudioService";


    //Message data keys
    public static final String BASS_BOOSTER_TYPE_EXTRA = "com.raltetix.android.equalizeradfree.bass";
    /**
     * Key names for message Bundles. Only the key's presence or its value matters, and no key is
     * required.
     */
    public static final String VIRTUALIZER_TYPE_EXTRA = "com.raltetix.android.equalizeradfree.vis";
    public static final String EQUALIZER_LEVELS_EXTRA = "com.raltetix.android.equalizeradfree.eq";
    public static final String EQUALIZER_SINGLE_LEVEL_EXTRA = "com.raltetix.android.equalizeradfree.eqsingle";
    public static final String EQUALIZER_ENABLED_EXTRA = "com.raltetix.android.equalizeradfree.eqenabled";
    public static final String STOP_SERVICE_EXTRA = "com.raltetix.android.equalizeradfree.stop";
    public static final String CREATE_SERVICE_EXTRA = "com.raltetix.android.equalizeradfree.create";

    /**
     * Release and off keys act only when their value is Boolean true; release frees the effect,
     * off merely disables it.
     */
    public static final String BASS_BOOSTER_RELEASE_EXTRA = "com.raltetix.android.equalizeradfree.bassrelease";
    public static final String VIRTUALIZER_RELEASE_EXTRA = "com.raltetix.android.equalizeradfree.visoff";

    public static final String VIRTUALIZER_OFF_EXTRA = "com.raltetix.android.equalizeradfree.visenabled";
    public static final String BASS_BOOSTER_OFF_EXTRA = "com.raltetix.android.equalizeradfree.bassoff";

    //Defined effect containers
    private static Equalizer mEqualizer;
    /**
     * Static, so the effects are shared by every instance of the service and outlive any one of
     * them.
     */
    private static Virtualizer mVirtualizer;
    private static BassBoost mBassBoost;

    //Service variables
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    //IBinder member object
    private final IBinder mBinder = new RaltetixAudioServiceBinder();

    /**
     * The intent is ignored, so every start rebuilds the effects. START_STICKY makes the system
     * restart the service after it is killed, which queues another create.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Add an initialize message to the message queue
        Message msg = mServiceHandler.obtainMessage();

        Bundle data = new Bundle();
        // An empty value is enough, because the handler only tests whether this key is present.
        data.putString(CREATE_SERVICE_EXTRA, "");
        msg.setData(data);
        mServiceHandler.sendMessage(msg);

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        return mBinder;
    }

    //Method that adds messages to the message queue
    public void sendHandlerMessage(Bundle data) {
        // Messages are handled asynchronously on the worker thread in the order sent. A caller
        // cannot rely on a change having been applied when this returns.
        Message msg = mServiceHandler.obtainMessage();
        msg.setData(data);
        mServiceHandler.sendMessage(msg);
    }

    @Override
    public void onCreate() {

        // Start up the thread running the service. Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_AUDIO);
        // The thread must be started before getLooper can return its looper.
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    /**
     * Quitting drops messages that have not yet been handled. The releases that follow run on the
     * main thread.
     */
    @Override
    public void onDestroy() {
        // The worker thread ends and the effects are released with the service.
        mServiceLooper.quit();
        releaseAllEffects();
        mEqualizer.release();
    }

    //Handler that processes messages on the service's worker thread
    private final class ServiceHandler extends Handler {
        /**
         * Constructor
         *
         * @param looper the worker thread's looper
         */
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            //Get the message's data
            Bundle data = msg.getData();
            //Check if the message is not empty containing messages to be handled
            if (!data.isEmpty()) {
                // After stopSelf the remaining keys in the same Bundle are still processed.
                if (data.containsKey(STOP_SERVICE_EXTRA)) {
                    //Release resources and stop service

                    releaseAllEffects();
                    stopSelf();

                }
                if (data.containsKey(CREATE_SERVICE_EXTRA)) {
                    //Release the effects of an earlier start, then attach new ones to audio session 0
                    if (mEqualizer != null) {
                        mEqualizer.release();
                        mVirtualizer.release();
                        mBassBoost.release();
                    }
                    // The first argument is priority 0, and audio session 0 attaches each effect
                    // to the global output mix rather than to a single player.
                    mEqualizer = new Equalizer(0, 0);
                    mVirtualizer = new Virtualizer(0, 0);
                    mBassBoost = new BassBoost(0, 0);
                }

                if (data.containsKey(BASS_BOOSTER_RELEASE_EXTRA)) {
                    // The cast unboxes the stored value, so the value must be a Boolean.
                    if ((boolean) data.get(BASS_BOOSTER_RELEASE_EXTRA))
                        releaseBassBoost();
                }
                if (data.containsKey(VIRTUALIZER_RELEASE_EXTRA)) {
                    if ((boolean) data.get(VIRTUALIZER_RELEASE_EXTRA))
                        releaseVirtualizer();
                }


                if (data.containsKey(BASS_BOOSTER_OFF_EXTRA)) {
                    if ((boolean) data.get(BASS_BOOSTER_OFF_EXTRA))
                        setBassBoostOff(mBassBoost);
                }

                if (data.containsKey(VIRTUALIZER_OFF_EXTRA)) {
                    if ((boolean) data.get(VIRTUALIZER_OFF_EXTRA))
                        setVirtualizerOff(mVirtualizer);
                }


                // The level is a percentage scaled by 10 into the effect's strength. For 50,
                // strength becomes 500 and the effect is enabled. For 0, strength becomes 0 and
                // the effect is then switched off.
                if (data.containsKey(BASS_BOOSTER_TYPE_EXTRA)) {
                    int level = (int) data.get(BASS_BOOSTER_TYPE_EXTRA);
                    setBassBoost(mBassBoost, level);
                    if (level == 0) {
                        setBassBoostOff(mBassBoost);
                    }
                }

                if (data.containsKey(VIRTUALIZER_TYPE_EXTRA)) {
                    int level = (int) data.get(VIRTUALIZER_TYPE_EXTRA);
                    setVirtualizer(mVirtualizer, level);
                    if (level == 0) {
                        setVirtualizerOff(mVirtualizer);
                    }
                }

                if (data.containsKey(EQUALIZER_LEVELS_EXTRA)) {
                    // Needs at least five entries, one for each of bands 0 to 4.
                    int[] band_level = data.getIntArray(EQUALIZER_LEVELS_EXTRA);
                    setEQLevels(band_level);
                }

                if (data.containsKey(EQUALIZER_SINGLE_LEVEL_EXTRA)) {
                    // Entry 0 is the band index and entry 1 is its level.
                    short[] band_level = data.getShortArray(EQUALIZER_SINGLE_LEVEL_EXTRA);

                    //Set the level for a specific band
                    setEQLevel(band_level[0], band_level[1]);
                }

                if (data.containsKey(EQUALIZER_ENABLED_EXTRA)) {
                    // getBoolean returns false when the value is missing or not a Boolean.
                    boolean enabled = data.getBoolean(EQUALIZER_ENABLED_EXTRA);
                    setEQEnabled(enabled);
                }


            }

        }
    }

    /**
     * The virtualizer and bass boost are released, while the equalizer is only disabled and keeps
     * its instance.
     */
    private void releaseAllEffects() {
        mVirtualizer.release();
        mBassBoost.release();
        mEqualizer.setEnabled(false);
    }

    public short[] getEQRanges() {
        // Returns the minimum and maximum band level, read directly on the caller's thread.
        return mEqualizer.getBandLevelRange();
    }

    private void setEQEnabled(boolean enable) {
        // Any exception is caught and discarded, so a failed call leaves the effect unchanged
        // without any report.
        try {
            mEqualizer.setEnabled(enable);
        } catch (Exception e) {

        }
    }

    public void setEQLevels(int[] band_levels) {
        try {
            // Bands 0 to 4 are set in order. If the array has three entries, bands 0 to 2 are set
            // and the exception at index 3 is swallowed.
            mEqualizer.setBandLevel((short) 0, (short) band_levels[0]);
            mEqualizer.setBandLevel((short) 1, (short) band_levels[1]);
            mEqualizer.setBandLevel((short) 2, (short) band_levels[2]);
            mEqualizer.setBandLevel((short) 3, (short) band_levels[3]);
            mEqualizer.setBandLevel((short) 4, (short) band_levels[4]);
        } catch (Exception e) {

        }
    }

    public void setEQLevel(short band, short level) {
        try {
            mEqualizer.setBandLevel(band, level);
        } catch (Exception e) {

        }
    }

    public int[] getEQLevels() {
        // The five slots mirror the five bands written by setEQLevels, and each short level is
        // widened to an int.
        int[] levels = new int[5];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = mEqualizer.getBandLevel((short) i);
        }
        return levels;
    }

    //Functionality for Bass Boost and Virtualizer
    private void setBassBoost(BassBoost bass, int percentage) {
        // For 75, the strength is 750. A BassBoost strength runs from 0 to 1000, so 0 to 100
        // covers the full range.
        short strength = (short) (percentage * 10);
        try {
            bass.setStrength(strength);
            bass.setEnabled(true);
        } catch (Exception e) {

        }
    }

    private void setBassBoostOff(BassBoost bass) {
        // Outside any try, so an exception here reaches handleMessage.
        bass.setEnabled(false);
    }

    private void releaseBassBoost() {
        mBassBoost.release();
    }

    private void releaseVirtualizer() {
        mVirtualizer.release();
    }

    private void setVirtualizer(Virtualizer virt, int percentage) {
        // Uses the same scaling as the bass boost: a percentage times 10 gives the strength in the
        // range 0 to 1000.
        short strength = (short) (percentage * 10);
        try {
            virt.setStrength(strength);
            virt.setEnabled(true);
        } catch (Exception e) {

        }
    }

    private void setVirtualizerOff(Virtualizer virt) {
        virt.setEnabled(false);
    }


    //Class binder that is used by onBind method
    public class RaltetixAudioServiceBinder extends Binder {
        /**
         * @return this service instance
         */
        RaltetixAudioService getService() {
            // Returns the outer instance, so clients in the same process call its public methods
            // directly.
            return RaltetixAudioService.this;
        }
    }
}
