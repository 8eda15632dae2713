/*
 * Camera preview callback that turns each raw frame into ARGB pixels in the shared mIntBuffer and
 * then calls doPainting, dropping frames while mIsPainting is set. With mChoosenColorIndex 3 it
 * decodes full colour from the YUV data. Otherwise it samples luma bytes and passes each clamped
 * level through calcColor. When mShutterTime is above 1 it sums several frames into one image, and
 * after each image it can adjust mGain from the average output brightness.
 */
package landavik.com.android.NightVisionCam;

import static landavik.com.android.NightVisionCam.NightVisionCam.*;

import android.hardware.Camera;

public class NVCPreviewGetter implements Camera.PreviewCallback {

    /**
     * Running sum of output levels for the current image. It is divided by mBitsize only when auto
     * gain is on, and reset to 0 after every image.
     */
    long mMediumBrightness = 0;

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // A frame that arrives while this flag is set is dropped. The painter thread clears
        // mIsPainting only after it has built its bitmap from mIntBuffer.
        if (mIsPainting) {
            return;
        }

        if (mChoosenColorIndex == 3) {
            if (mShutterTime <= 1) {
                convertAndCalcYUV420(mIntBuffer, data, mWidth, mHeight);
                mBufferCounter = 0;
                doPainting();
            } else if (mShutterTime > 1) {
                // Counting starts at 0, so mShutterTime n merges n+1 frames. For 3, frame one sets
                // the sums, frames two and three add to them, and frame four goes through
                // addLastFrameAndCalcYUV420, which also writes the pixels.
                if (mBufferCounter == 0) {
                    setSingleFrameYUV420(data, mWidth, mHeight);
                    mBufferCounter++;
                } else if (mBufferCounter < mShutterTime) {
                    addSingleFrameYUV420(data, mWidth, mHeight);
                    mBufferCounter++;
                } else {
                    addLastFrameAndCalcYUV420(mIntBuffer, data, mWidth, mHeight);
                    mBufferCounter = 0;
                    doPainting();
                }
            }
        } else {

            if (mShutterTime <= 1) {
                for (int n = 0; n < mBitsize; n++) {
                    // Only luma bytes are read, stepping by mHorizontalQuality; with a step of 2,
                    // pixel n comes from byte 2n.
                    int col = (data[n * mHorizontalQuality] & 0xFF);
                    // Gain is applied first, then brightness, and the result is clamped to 0..255.
                    // With gain 2 and brightness 10, level 100 gives 210, and level 150 gives 310,
                    // which clamps to 255.
                    col *= mGain;
                    col += mBrightness;
                    if (col < 0) {
                        col = 0;
                    } else if (col > 255) {
                        col = 255;
                    }
                    mMediumBrightness += col;
                    mIntBuffer[n] = calcColor(col);
                }

                // Auto gain moves mGain one step per image toward a mean of 64..192 and keeps it
                // within 1..mMaxGain. A mean of 50 raises the gain by 1, and a mean of 200 lowers
                // it by 1.
                if (mAutoGain) {
                    mMediumBrightness /= mBitsize;
                    if (mMediumBrightness < 64) {
                        mGain++;
                    } else if (mMediumBrightness > 192) {
                        mGain--;
                    }
                    if (mGain < 1) {
                        mGain = 1;
                    } else if (mGain > mMaxGain) {
                        mGain = mMaxGain;
                    }
                    // Keeps the gain slider in step when it is the selected and visible one.
                    // Progress is gain minus 1, so gain 1 sits at 0.
                    if (mSelectedSeekBar == 1 && mSeekBarLayout.isShown()) {
                        mSeekBar.setProgress(mGain - 1);
                    }
                }
                mMediumBrightness = 0;
                mBufferCounter = 0;
                doPainting();

            } else if (mShutterTime > 1) {

                if (mBufferCounter == 0) {
                    // The first frame of an exposure stores raw luma levels, so mIntBuffer holds
                    // sums rather than colours until the last frame.
                    for (int n = 0; n < mBitsize; n++) {
                        int colin = (data[n * mHorizontalQuality] & 0xFF);
                        mIntBuffer[n] = colin;
                    }

                    mBufferCounter++;

                } else {
                    if (mBufferCounter < mShutterTime) {
                        for (int n = 0; n < mBitsize; n++) {
                            int colin = (data[n * mHorizontalQuality] & 0xFF);
                            mIntBuffer[n] += colin;
                        }

                        mBufferCounter++;

                    } else {

                        for (int n = 0; n < mBitsize; n++) {
                            int colin = (data[n * mHorizontalQuality] & 0xFF);
                            mIntBuffer[n] += colin;
                            // The summed level is scaled and clamped like a single frame. With
                            // gain 1 and brightness 0, four frames of level 80 sum to 320 and
                            // clamp to 255.
                            int col = mIntBuffer[n];
                            col *= mGain;
                            col += mBrightness;
                            if (col < 0) {
                                col = 0;
                            } else if (col > 255) {
                                col = 255;
                            }
                            mMediumBrightness += col;

                            mIntBuffer[n] = calcColor(col);
                        }

                        if (mAutoGain) {
                            mMediumBrightness /= mBitsize;

                            if (mMediumBrightness < 64) {
                                mGain++;
                            } else if (mMediumBrightness > 192) {
                                mGain--;
                            }
                            if (mGain < 1) {
                                mGain = 1;
                            } else if (mGain > mMaxGain) {
                                mGain = mMaxGain;
                            }
                            if (mSelectedSeekBar == 1 && mSeekBarLayout.isShown()) {
                                mSeekBar.setProgress(mGain - 1);
                            }
                        }
                        mMediumBrightness = 0;

                        mBufferCounter = 0;

                        doPainting();

                    }

                }

            }
        }
    }

    /**
     * Starts a colour exposure by writing each pixel's red, green and blue values into the three
     * channel buffers; addSingleFrameYUV420 adds later frames with the same decoding.
     */
    private void setSingleFrameYUV420(byte[] yuv420sp, int width, int height) {
        int frameSize = width * height;
        int y, uvp, u = 0, v = 0;

        int yp = 0;
        for (int j = 0; j < height; j++) {
            // Chroma follows the width*height luma bytes as interleaved V,U pairs, with one row of
            // pairs for every two luma rows. With width 4, rows 0 and 1 both start at byte
            // frameSize, and pixels 0 and 1 share bytes frameSize and frameSize+1.
            uvp = frameSize + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                // Get Y, U, V components
                y = (0xff & yuv420sp[yp]) - 16;
                // Luma below 16 is floored at 0, so the luma term is never negative.
                if (y < 0) {
                    y = 0;
                }
                if ((i & 1) == 0) {
                    v = (0xff & yuv420sp[uvp++]) - 128;
                    u = (0xff & yuv420sp[uvp++]) - 128;
                }

                // YUV Conversion
                int y1192 = y * 1192;
                // Channels are fixed point with 1024 as one level, so a clamped value of 262143
                // shifts down to 255.
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);

                mRedIntBuffer[yp] = r;
                mGreenIntBuffer[yp] = g;
                mBlueIntBuffer[yp] = b;

                yp++;
            }
        }
    }

    private void addSingleFrameYUV420(byte[] yuv420sp, int width, int height) {
        int frameSize = width * height;
        int y, uvp, u = 0, v = 0;

        int yp = 0;
        for (int j = 0; j < height; j++) {
            uvp = frameSize + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                // Get Y, U, V components
                y = (0xff & yuv420sp[yp]) - 16;
                if (y < 0) {
                    y = 0;
                }
                if ((i & 1) == 0) {
                    v = (0xff & yuv420sp[uvp++]) - 128;
                    u = (0xff & yuv420sp[uvp++]) - 128;
                }

                // YUV Conversion
                int y1192 = y * 1192;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);

                mRedIntBuffer[yp] += r;
                mGreenIntBuffer[yp] += g;
                mBlueIntBuffer[yp] += b;

                yp++;
            }
        }
    }

    private void addLastFrameAndCalcYUV420(int[] rgb, byte[] yuv420sp, int width, int height) {
        int frameSize = width * height;
        int y, uvp, u = 0, v = 0;

        int yp = 0;
        for (int j = 0; j < height; j++) {
            uvp = frameSize + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                // Get Y, U, V components
                y = (0xff & yuv420sp[yp]) - 16;
                if (y < 0) {
                    y = 0;
                }
                if ((i & 1) == 0) {
                    v = (0xff & yuv420sp[uvp++]) - 128;
                    u = (0xff & yuv420sp[uvp++]) - 128;
                }

                // YUV Conversion
                int y1192 = y * 1192;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);

                r += mRedIntBuffer[yp];
                g += mGreenIntBuffer[yp];
                b += mBlueIntBuffer[yp];

                // The gain multiplies the summed channel, then brightness is added in the same
                // fixed point; 2550 units are about 2.5 levels per brightness step.
                r = mBrightness * 2550 + mGain * r;
                g = mBrightness * 2550 + mGain * g;
                b = mBrightness * 2550 + mGain * b;

                // Dividing the sum of the three channels by 3000 gives roughly their mean on a
                // 0..255 scale. It is taken before clamping, so very dark or bright pixels can
                // push it below 0 or above 255.
                int mediumcolorvalue = (r + g + b) / 3000;
                mMediumBrightness += mediumcolorvalue;

                // Each channel is clamped to 0..262143, the largest 18-bit value, so the shifts
                // below always give 0..255.
                if (r < 0) {
                    r = 0;
                } else if (r > 262143) {
                    r = 262143;
                }
                if (g < 0) {
                    g = 0;
                } else if (g > 262143) {
                    g = 262143;
                }
                if (b < 0) {
                    b = 0;
                } else if (b > 262143) {
                    b = 262143;
                }

                // The shifts move the top 8 of each channel's 18 bits into its byte: r shifted
                // left 6 puts bits 10..17 in bits 16..23, g shifted right 2 puts them in 8..15,
                // and b shifted right 10 puts them in 0..7. Alpha is opaque.
                rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);

                yp++;
            }
        }

        if (mAutoGain) {
            mMediumBrightness /= mBitsize;

            if (mMediumBrightness < 64) {
                mGain++;
            } else if (mMediumBrightness > 192) {
                mGain--;
            }
            if (mGain < 1) {
                mGain = 1;
            } else if (mGain > mMaxGain) {
                mGain = mMaxGain;
            }
            if (mSelectedSeekBar == 1 && mSeekBarLayout.isShown()) {
                mSeekBar.setProgress(mGain - 1);
            }
        }

        mMediumBrightness = 0;
    }

    /**
     * Decodes a single colour frame into rgb with the same gain, brightness, clamping, packing and
     * auto gain as addLastFrameAndCalcYUV420, but without the stored sums.
     */
    private void convertAndCalcYUV420(int[] rgb, byte[] yuv420sp, int width, int height) {
        final int frameSize = width * height;
        int y, uvp, u = 0, v = 0;

        int yp = 0;
        for (int j = 0; j < height; j++) {
            uvp = frameSize + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                // Get Y, U, V components
                y = (0xff & yuv420sp[yp]) - 16;
                if (y < 0) {
                    y = 0;
                }
                if ((i & 1) == 0) {
                    v = (0xff & yuv420sp[uvp++]) - 128;
                    u = (0xff & yuv420sp[uvp++]) - 128;
                }

                // YUV Conversion
                int y1192 = y * 1192;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);

                r = mBrightness * 2550 + mGain * r;
                g = mBrightness * 2550 + mGain * g;
                b = mBrightness * 2550 + mGain * b;

                int mediumcolorvalue = (r + g + b) / 3000;
                mMediumBrightness += mediumcolorvalue;

                if (r < 0) {
                    r = 0;
                } else if (r > 262143) {
                    r = 262143;
                }
                if (g < 0) {
                    g = 0;
                } else if (g > 262143) {
                    g = 262143;
                }
                if (b < 0) {
                    b = 0;
                } else if (b > 262143) {
                    b = 262143;
                }

                rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);

                yp++;
            }
        }

        if (mAutoGain) {
            mMediumBrightness /= mBitsize;

            if (mMediumBrightness < 64) {
                mGain++;
            } else if (mMediumBrightness > 192) {
                mGain--;
            }
            if (mGain < 1) {
                mGain = 1;
            } else if (mGain > mMaxGain) {
                mGain = mMaxGain;
            }
            if (mSelectedSeekBar == 1 && mSeekBarLayout.isShown()) {
                mSeekBar.setProgress(mGain - 1);
            }
        }

        mMediumBrightness = 0;
    }

}
