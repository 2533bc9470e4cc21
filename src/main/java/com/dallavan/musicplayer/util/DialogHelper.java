/*
 * Shows the app's dialogs in one shared theme and window animation: a sleep-timer dialog, a
 * text-input dialog, a message dialog and a confirm dialog. The sleep timer keeps its state in
 * three preferences, an enabled flag, countdown minutes and a start time. The switch writes them,
 * and the dialog reads them back each time it opens to work out the minutes left. The other three
 * dialogs report only a positive-button press, through ActionCallback or TextInputListener. Every
 * method returns at once when the context is null.
 */
package com.dallavan.musicplayer.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.playback.PlaybackControls;
import com.dallavan.musicplayer.view.MySwitch;

public class DialogHelper {

    /**
     * Opens with the seek bar at 5 minutes unless a running timer still has minutes left; while
     * the switch is on, the seek bar and the plus and minus buttons leave the countdown unchanged.
     */
    public static void showSleepTimerDialog(final Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = AppUtils.getPreferences(context);
        boolean enableTimer = prefs.getBoolean("pref_enable_timer", false);
        int timeCountdown = prefs.getInt("pref_time_countdown", 0);

        View contentView = LayoutInflater.from(context).inflate(2131427383, null);
        final AppCompatSeekBar seekBar = contentView.findViewById(R.id.seekbar);
        seekBar.setMax(AppConstants.MAX_COUNTDOWN_MINUTES);
        // Default of 5 minutes, kept unless a running timer replaces it below.
        seekBar.setProgress(5);
        final TextView timeText = contentView.findViewById(R.id.text_time);
        final MySwitch switchView = contentView.findViewById(R.id.switch_sleep_timer);

        // Check enable timer
        if (enableTimer) {
            // The switch is restored before any listener is attached, so setting it here neither
            // rewrites the preferences nor shows a toast.
            switchView.setChecked(true);
            seekBar.setEnabled(false);
            // Get time spare when using
            long startTime = prefs.getLong("pref_start_time", 0);
            if (startTime > 0) {
                // Takes off the whole minutes passed since the switch was turned on: 30 minutes
                // stored and 12 minutes 40 seconds elapsed leaves 18.
                timeCountdown -= (int) (System.currentTimeMillis() - startTime) / (60 * 1000);
            }

            // If spare time exists -> running
            if (timeCountdown > 0) {
                seekBar.setProgress(timeCountdown);
                timeText.setText(context.getString(2131689814, timeCountdown));
            } else {
                // Default
                timeText.setText(context.getString(2131689814, 5));
                // A stored timer whose time has run out unlocks the seek bar, whose progress is
                // still the 5 set above, matching the text.
                seekBar.setEnabled(true);
            }
        } else {
            timeText.setText(context.getString(2131689814, 5));
            seekBar.setEnabled(true);
        }

        // Progress here is 5 or the minutes left, clamped to the 180 maximum, so the switch starts
        // enabled; the listeners below disable it whenever progress reaches 0.
        if (seekBar.getProgress() > 0) {
            switchView.setEnabled(true);
        } else {
            switchView.setEnabled(false);
        }

        // On change switch sleep
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Turning the timer on freezes the seek bar and records the chosen minutes with
                // the current time as start; turning it off resets all three preferences, so the
                // next opening treats the timer as off.
                seekBar.setEnabled(!isChecked);

                int time = seekBar.getProgress();
                SharedPreferences.Editor editor = prefs.edit();
                if (isChecked) {
                    editor.putBoolean("pref_enable_timer", true);
                    editor.putInt("pref_time_countdown", time);
                    editor.putLong("pref_start_time", System.currentTimeMillis());
                    editor.apply();
                    ToastUtils.show(context, context.getString(2131689733, time), Toast.LENGTH_SHORT);

                } else {
                    editor.putBoolean("pref_enable_timer", false);
                    editor.putLong("pref_start_time", 0);
                    editor.putInt("pref_time_countdown", 0);
                    editor.apply();
                    ToastUtils.show(context, 2131689695, Toast.LENGTH_SHORT);
                }

                // update countdown view timer
                PlaybackControls.updateCountdown(context);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Zero minutes disables the switch so a timer can't be started with no time, and
                // the text changes to a separate string for that case.
                if (progress > 0) {
                    switchView.setEnabled(true);
                    timeText.setText(context.getString(2131689814, progress));
                } else {
                    switchView.setEnabled(false);
                    timeText.setText(2131689732);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        View btnAdd = contentView.findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int progress = seekBar.getProgress();
                // Steps one minute at a time and only while the timer is off, capped at
                // MAX_COUNTDOWN_MINUTES; setProgress also fires onProgressChanged, so going from 0
                // to 1 re-enables the switch.
                if (!switchView.isChecked() && progress < AppConstants.MAX_COUNTDOWN_MINUTES) {
                    progress = progress + 1;
                    seekBar.setProgress(progress);
                    timeText.setText(context.getString(2131689814, progress));
                }
            }
        });

        View btnMinus = contentView.findViewById(R.id.btn_minus);
        btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int progress = seekBar.getProgress();
                // Stops at 0; reaching 0 through setProgress lets onProgressChanged disable the
                // switch.
                if (!switchView.isChecked() && progress > 0) {
                    progress = progress - 1;
                    seekBar.setProgress(progress);
                    timeText.setText(context.getString(2131689814, progress));
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context, 2131755014);
        builder.setView(contentView);

        // Only a dismiss button: the timer takes effect through the switch alone, not on closing
        // the dialog.
        builder.setNegativeButton(context.getString(2131689577), null);
        Dialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = 2131755176;
        }
        dialog.show();
    }

    /**
     * The message argument is not shown in the dialog; it is the toast text used when the trimmed
     * input is empty.
     */
    public static void showInputDialog(final Context context, String title, final String message,
                                       final TextInputListener listener) {
        if (context == null) {
            return;
        }

        View contentView = LayoutInflater.from(context).inflate(2131427382, null);
        final AppCompatEditText editText = contentView.findViewById(R.id.edit_input_text);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, 2131755014);
        builder.setTitle(title);
        builder.setView(contentView);
        builder.setPositiveButton(2131689579, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Input is trimmed, so whitespace-only entries count as empty and never reach the
                // listener; the keyboard is hidden in both cases.
                String input = editText.getText().toString().trim();
                if ("".equals(input)) {
                    ToastUtils.show(context, message, Toast.LENGTH_SHORT);
                } else {
                    if (listener != null) {
                        listener.onTextEntered(input);
                    }
                }
                AppUtils.hideKeyboard(context);
            }
        });
        builder.setNegativeButton(2131689578, null);
        Dialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            // Asks for the soft keyboard to be visible when the dialog opens, so typing can start
            // at once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.getWindow().getAttributes().windowAnimations = 2131755176;
        }
        dialog.show();
    }

    /**
     * Single-button notice: the callback runs only when the positive button is pressed, not when
     * the dialog is dismissed some other way.
     */
    public static void showMessageDialog(Context context, String title, String message,
                                         final ActionCallback callback) {
        if (context == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, 2131755014);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(2131689579, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (callback != null) {
                    callback.onAction();
                }
            }
        });
        Dialog alertDialog = builder.create();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().getAttributes().windowAnimations = 2131755176;
        }
        alertDialog.show();
    }

    /**
     * Same as showMessageDialog with an added negative button that closes without calling the
     * callback.
     */
    public static void showConfirmDialog(Context context, String title, String message,
                                         final ActionCallback callback) {
        if (context == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, 2131755014);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(2131689579, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (callback != null) {
                    callback.onAction();
                }
            }
        });
        builder.setNegativeButton(2131689578, null);
        Dialog alertDialog = builder.create();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().getAttributes().windowAnimations = 2131755176;
        }
        alertDialog.show();
    }

    /**
     * Positive-button hook for showMessageDialog and showConfirmDialog.
     */
    public interface ActionCallback {
        void onAction();
    }

    /**
     * Receives the trimmed, non-empty text from showInputDialog.
     */
    public interface TextInputListener {
        void onTextEntered(String input);
    }
}
