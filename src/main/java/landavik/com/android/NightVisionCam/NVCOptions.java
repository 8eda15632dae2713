/*
 * Settings screen that copies the current camera options from NightVisionCam's static fields into
 * its controls, lets the user edit them, and returns them as intent extras. onCreate binds the
 * views, fills them through updateValues, then loads a banner ad that is paused, resumed and
 * destroyed with the activity. The resolution slider picks an index into
 * NightVisionCam.mPreviewsSupported and shows that entry's width and height. Apply sends the
 * edited values back with RESULT_OK, and Cancel returns RESULT_CANCELED without adding any extras.
 */
package landavik.com.android.NightVisionCam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class NVCOptions extends Activity implements View.OnClickListener {

    Button mButtonApply, mButtonCancel;
    EditText mEditTextTimerIntervalSeconds;
    SeekBar mResolutionSeekBar;
    CheckBox mCheckBoxShowText, mCheckBoxPictureSound;
    /**
     * Static copies of the chosen preview size and index, first read when the class loads and
     * refreshed from NightVisionCam on every updateValues call, so a reopened screen starts from
     * the current values.
     */
    static int mPreviewSizeChoosenWidth = NightVisionCam.mPreviewSizeChoosenWidth;
    static int mPreviewSizeChoosenHeight = NightVisionCam.mPreviewSizeChoosenHeight;
    TextView mResolution;
    static int mPreviewsSupportedChoosenIndex = NightVisionCam.mPreviewsSupportedChoosenIndex;
    AdView mAdView;

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options);
        // The views must be bound before updateValues runs, because it writes straight into them.
        initControls();
        updateValues();
        mAdView = findViewById(R.id.ad);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    private void initControls() {
        mCheckBoxShowText = findViewById(R.id.checkBox1);
        mCheckBoxPictureSound = findViewById(R.id.checkBox2);
        mEditTextTimerIntervalSeconds = findViewById(R.id.editText1);
        mButtonApply = findViewById(R.id.Button03);
        mButtonApply.setOnClickListener(this);
        mButtonCancel = findViewById(R.id.Button04);
        mButtonCancel.setOnClickListener(this);
        mResolution = findViewById(R.id.textView4);
        mResolutionSeekBar = findViewById(R.id.seekBar1);
    }

    private void updateValues() {
        mCheckBoxShowText.setChecked(NightVisionCam.mShowNightVisionText);
        mCheckBoxPictureSound.setChecked(NightVisionCam.mTakePictureSound);
        mEditTextTimerIntervalSeconds.setText(String
                .valueOf(NightVisionCam.mTimerIntervalSeconds));
        mPreviewsSupportedChoosenIndex = NightVisionCam.mPreviewsSupportedChoosenIndex;
        mPreviewSizeChoosenWidth = NightVisionCam.mPreviewSizeChoosenWidth;
        mPreviewSizeChoosenHeight = NightVisionCam.mPreviewSizeChoosenHeight;
        mResolution.setText(String.valueOf(mPreviewSizeChoosenWidth) + "x"
                + String.valueOf(mPreviewSizeChoosenHeight));
        // A slider needs at least two sizes. With a null list or a single entry the bar is pinned
        // at 0 and gets no listener, so Apply sends back the index read from NightVisionCam.
        if (NightVisionCam.mPreviewsSupported != null && NightVisionCam.mPreviewsSupported.size() > 1) {
            // The max is the last list index, so each progress value maps to exactly one list
            // entry; with five sizes the range is 0 to 4.
            mResolutionSeekBar.setMax(NightVisionCam.mPreviewsSupported.size() - 1);
            mResolutionSeekBar.setProgress(mPreviewsSupportedChoosenIndex);

            SeekBar.OnSeekBarChangeListener l = new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (seekBar.getId() == R.id.seekBar1) {
                        // This runs on every progress change, programmatic ones included. For
                        // example, progress 2 reads list entry 2, and the label shows its width x
                        // height.
                        mPreviewsSupportedChoosenIndex = progress;
                        mPreviewSizeChoosenWidth = NightVisionCam.mPreviewsSupported
                                .get(mPreviewsSupportedChoosenIndex).width;
                        mPreviewSizeChoosenHeight = NightVisionCam.mPreviewsSupported
                                .get(mPreviewsSupportedChoosenIndex).height;
                        mResolution.setText(String
                                .valueOf(mPreviewSizeChoosenWidth)
                                + "x"
                                + String.valueOf(mPreviewSizeChoosenHeight));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

            };

            mResolutionSeekBar.setOnSeekBarChangeListener(l);
        } else {
            mResolutionSeekBar.setMax(0);
            mResolutionSeekBar.setProgress(0);
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.Button03) {
            // The launching intent is reused to carry the result, so the caller gets back its own
            // extras plus the ones added here.
            Intent i = getIntent();
            i.putExtra("mShowNightVisionText", mCheckBoxShowText.isChecked());
            i.putExtra("mTakePictureSound", mCheckBoxPictureSound.isChecked());
            // If the text is empty or not a number, parsing throws and the interval falls back to
            // 1. Any value that does parse, including zero or a negative number, is passed on
            // unchanged.
            int oInterval = 1;
            try {
                oInterval = Integer.parseInt(mEditTextTimerIntervalSeconds.getText().toString());
            } catch (Exception e) {

            }
            i.putExtra("mTimerIntervalSeconds", oInterval);
            i.putExtra("mPreviewsSupportedChoosenIndex", mPreviewsSupportedChoosenIndex);
            setResult(RESULT_OK, i);
            finish();
        } else if (v.getId() == R.id.Button04) {
            Intent i = getIntent();
            setResult(RESULT_CANCELED, i);
            finish();
        }
    }

}
