/*
 * Presents an answering machine message as a timeline entry and plays it through an external
 * playback control instead of owning a player. The play listener registers a local broadcast
 * receiver with the control's intent filter, then starts playback of the model's message path.
 * Pause only forwards to the control. Length and position are milliseconds where negative means
 * unknown, shown as "--:--" or mm:ss text and as seek bar values clamped between zero and the
 * length.
 */
package de.zalriza.fundamentals.timeline.viewmodels;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import de.zalriza.fundamentals.R;
import de.zalriza.fundamentals.timeline.IMediaPlaybackControl;
import de.zalriza.fundamentals.timeline.models.TamEntry;

import java.util.concurrent.TimeUnit;

import kotlin.text.StringsKt;

/**
 * This viewmodel is responsible for handling playback of tam.
 * <p/>
 * It uses an {@link IMediaPlaybackControl} to start and pause playback -> no players are instantiated here.
 */
public final class TamEntryViewModel extends TelephonyEntryViewModel<TamEntry> {

    public static final Companion Companion = new Companion();

    private IMediaPlaybackControl mediaPlaybackControl;
    private BroadcastReceiver playbackReceiver;
    private IMediaPlaybackControl.PlaybackState playbackState;

    /**
     * Duration in milliseconds; a negative value is treated as unknown by every getter below.
     */
    private int tamLength;
    private int currentPosition;
    private boolean hasPrimaryAction;
    private boolean isPrimaryActionEnabled;
    private int augmentationLayoutId;

    public final IMediaPlaybackControl.PlaybackState getPlaybackState() {
        return playbackState;
    }

    public final int getTamLength() {
        return tamLength;
    }

    public final int getCurrentPosition() {
        return currentPosition;
    }

    public final String getTotalPlaybackTime() {
        return getTamLength() < 0 ? "--:--" : getFormattedLength((long) getTamLength());
    }

    public final String getCurrentPlaybackTime() {
        return getCurrentPosition() < 0 ? "--:--" : getFormattedLength((long) getCurrentPosition());
    }

    public final int getPlaybackSeekBarLength() {
        // An unknown length yields an empty bar of 0 rather than a negative maximum.
        return getTamLength() < 0 ? 0 : getTamLength();
    }

    public final int getPlaybackSeekBarProgress() {
        // Clamps the position into 0..bar length, e.g. length 30000 and position 31000 give 30000;
        // with an unknown length the bar is 0, so progress is always 0.
        return getCurrentPosition() < 0 ? 0
                : getCurrentPosition() > getPlaybackSeekBarLength() ? getPlaybackSeekBarLength() : getCurrentPosition();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.timeline_event_tam_title);
    }

    @Override
    public TimelineEntryImage getLeftHandIcon(Context context) {
        TimelineEntryImage timelineEntryImage = new TimelineEntryImage();
        timelineEntryImage.setImageResource(R.drawable.ic_call_anrufbeantworter);
        return timelineEntryImage;
    }

    @Override
    public boolean getHasPrimaryAction() {
        return hasPrimaryAction;
    }

    @Override
    public boolean isPrimaryActionEnabled() {
        return isPrimaryActionEnabled;
    }

    @Override
    public String getPrimaryActionText(Context context) {
        return context.getString(R.string.call_button);
    }

    @Override
    public void onPrimaryActionClicked(View view) {
        onCallClicked();
    }

    @Override
    public int getAugmentationLayoutId() {
        return augmentationLayoutId;
    }

    @Override
    public String getDetailsText(Context context) {
        // isBlank treats a whitespace-only name as missing, so such entries show the own number
        // instead.
        String displayName = StringsKt.isBlank(getModel().getTamName())
                ? getModel().getOwnNumber()
                : getModel().getTamName();
        return context.getString(R.string.call_own_number, displayName);
    }

    public final View.OnClickListener onClickPlayButton() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is read at click time, not when the listener is built; with no control
                // set the click does nothing.
                IMediaPlaybackControl control = mediaPlaybackControl;
                if (control != null) {
                    // Registering before starting means state broadcasts sent as playback begins
                    // are received.
                    registerMediaPlayerReceiver(view.getContext(), control.getIntentFilter());
                    control.startPlayback(getModel().getMessagePath());
                }
            }
        };
    }

    public final View.OnClickListener onClickPauseButton() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IMediaPlaybackControl control = mediaPlaybackControl;
                if (control != null) {
                    control.pausePlayback();
                }
            }
        };
    }

    /**
     * The IntentFilter is provided by the IMediaPlaybackControl. After registering, a force update
     * broadcast is sent so the current playback state is delivered again.
     */
    private void registerMediaPlayerReceiver(Context context, IntentFilter intentFilter) {
        // Unregistering first keeps repeated play clicks from registering the same receiver twice.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(playbackReceiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(playbackReceiver, intentFilter);
        context.sendBroadcast(new Intent("de.zalriza.fundamentals.mediaplayback.broadcast.FORCE_UPDATE"));
    }

    /**
     * Formats a duration in milliseconds as mm:ss.
     */
    private String getFormattedLength(long time) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(time);
        // Subtracts the whole minutes to keep the remaining seconds, e.g. 125000 ms gives 2
        // minutes and 125 - 120 = 5 seconds, formatted "02:05"; minutes are not capped, so 6000000
        // ms gives "100:00".
        long seconds = TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(minutes);
        String formattedMinutes = (minutes < 10 ? "0" : "") + String.valueOf(minutes) + ":";
        return (seconds < 10 ? formattedMinutes + "0" : formattedMinutes) + seconds;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
