package com.dallavan.ringdroid;

import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.musicplayer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

/**
 * Cuts a ringtone out of a song. Opened with the song's path in the extra "file_name"; the user
 * picks a start and an end on two bars over the song's duration, and Save writes that part as a
 * new file in the ringtones folder, registers it in the media store as a ringtone and finishes
 * with RESULT_OK. With "was_get_content_intent" set, the result carries the new file's uri.
 */
public class RingdroidEditActivity extends AppCompatActivity {
    private String filePath;
    private boolean wasGetContentIntent;
    /**
     * Length of the song in milliseconds; the bars count in milliseconds too.
     */
    private int duration;

    private SeekBar startBar;
    private SeekBar endBar;
    private TextView startText;
    private TextView endText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringdroid_edit);

        filePath = getIntent().getStringExtra("file_name");
        wasGetContentIntent = getIntent().getBooleanExtra("was_get_content_intent", false);

        duration = readDuration(filePath);
        if (duration <= 0) {
            Toast.makeText(this, R.string.ringdroid_cannot_read, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        ((TextView) findViewById(R.id.file_name)).setText(new File(filePath).getName());
        startText = findViewById(R.id.start_text);
        endText = findViewById(R.id.end_text);
        startBar = findViewById(R.id.start_bar);
        endBar = findViewById(R.id.end_bar);

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showTimes();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        startBar.setMax(duration);
        endBar.setMax(duration);
        startBar.setProgress(0);
        endBar.setProgress(duration);
        startBar.setOnSeekBarChangeListener(listener);
        endBar.setOnSeekBarChangeListener(listener);
        showTimes();

        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * The song's duration in milliseconds, or 0 when the file cannot be read as audio.
     */
    private static int readDuration(String path) {
        if (path == null || !new File(path).canRead()) {
            return 0;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            return player.getDuration();
        } catch (Exception e) {
            return 0;
        } finally {
            player.release();
        }
    }

    private void showTimes() {
        startText.setText(getString(R.string.ringdroid_start, formatTime(startBar.getProgress())));
        endText.setText(getString(R.string.ringdroid_end, formatTime(endBar.getProgress())));
    }

    private static String formatTime(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    private void save() {
        int start = startBar.getProgress();
        int end = endBar.getProgress();
        if (start >= end) {
            Toast.makeText(this, R.string.ringdroid_empty_range, Toast.LENGTH_SHORT).show();
            return;
        }

        File source = new File(filePath);
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        String baseName = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";

        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        folder.mkdirs();
        // A new name each time, so an earlier ringtone of the same song is kept.
        String title = baseName + " ringtone";
        File target = new File(folder, title + extension);
        for (int i = 2; target.exists(); i++) {
            title = baseName + " ringtone " + i;
            target = new File(folder, title + extension);
        }

        // The part is the byte range of the file proportional to the chosen times. For
        // constant-bitrate audio such as most MP3s this is the chosen time span, and it plays:
        // decoders find the next frame from wherever the cut begins.
        long length = source.length();
        long from = length * start / duration;
        long to = length * end / duration;
        try {
            copyRange(source, target, from, (int) (to - from));
        } catch (IOException e) {
            target.delete();
            Toast.makeText(this, R.string.ringdroid_save_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.SIZE, target.length());
        values.put(MediaStore.Audio.Media.DURATION, end - start);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

        Toast.makeText(this, R.string.ringdroid_saved, Toast.LENGTH_SHORT).show();
        Intent result = new Intent();
        if (wasGetContentIntent) {
            result.setData(uri);
        }
        setResult(RESULT_OK, result);
        finish();
    }

    private static void copyRange(File source, File target, long offset, int count) throws IOException {
        byte[] part = new byte[count];
        RandomAccessFile in = new RandomAccessFile(source, "r");
        try {
            in.seek(offset);
            in.readFully(part);
        } finally {
            in.close();
        }
        FileOutputStream out = new FileOutputStream(target);
        try {
            out.write(part);
        } finally {
            out.close();
        }
    }
}
