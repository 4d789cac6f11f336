/*
 * Binds three settings to ReverseTalkPrefs: the normalize and share-forward checkboxes, and a
 * max-time seek bar that counts whole seconds while the pref holds milliseconds. Each control is
 * first set from the stored value and only then given a listener that writes every change back.
 */
package de.teamfunk.android.reversetalk.view;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ads.ReverseTalkPrefs;
import de.teamfunk.android.reversetalk.R;

/**
 * Shows the app's info text and its settings, each written through ReverseTalkPrefs.
 */
public class InfoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        CheckBox normalizeCheck = findViewById(R.id.normalizeCheck);
        // Set before the listener is attached, so loading the stored value does not write it back.
        normalizeCheck.setChecked(ReverseTalkPrefs.getNormalize(this));
        normalizeCheck.setOnCheckedChangeListener((view, checked) -> ReverseTalkPrefs.setNormalize(this, checked));

        CheckBox shareForwardCheck = findViewById(R.id.shareForwardCheck);
        shareForwardCheck.setChecked(ReverseTalkPrefs.getShareAlsoForward(this));
        shareForwardCheck.setOnCheckedChangeListener((view, checked) -> ReverseTalkPrefs.setShareAlsoForward(this, checked));

        TextView maxTimeLabel = findViewById(R.id.maxTimeLabel);
        SeekBar maxTimeBar = findViewById(R.id.maxTimeBar);
        // Integer division drops a partial second: a stored 1500 ms shows as 1.
        int seconds = ReverseTalkPrefs.getMaxTime(this) / 1000;
        maxTimeLabel.setText(getString(R.string.label_max_time, seconds));
        maxTimeBar.setProgress(seconds);
        maxTimeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Written on every change, whether or not fromUser is set; progress 1 is stored as
                // 1000 ms.
                ReverseTalkPrefs.setMaxTime(InfoActivity.this, progress * 1000);
                maxTimeLabel.setText(getString(R.string.label_max_time, progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
