/*
 * Captures microphone audio on its own thread and hands it to native code in 20 ms chunks through
 * writeNativeData. run() first feeds filler data while the AudioDeviceManager asks it to wait,
 * then either runs a loop driven by native OpenSL methods or builds an android AudioRecord and
 * reads it until stopRecord clears the running flag. In the AudioRecord loop it rebuilds the
 * recorder when the manager requests a reset or the recorder's real parameters differ from the
 * manager's. It also watches for long stretches of all-zero input and retries or gives up on read
 * errors. Progress and failures are reported to the shared manager singleton as numeric status
 * codes.
 */
package com.lorlator.mobile.audio.cap;

import android.annotation.TargetApi;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import com.lorlator.mobile.audio.AudioDeviceManager;
import com.lorlator.mobile.audio.ModelAudioProfiles;
import com.lorlator.mobile.audio.mictest.MicTestReport;
import com.lorlator.mobile.media.utils.SdkConfig;
import com.lorlator.mobile.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class AudioRecordThread extends Thread {
    private static final String TAG = "AudioRecordThread";
    // buffer size to read audio data from microphone
    private byte[] buffer;

    /**
     * These hold the source, sample rate, channel config and format the live AudioRecord actually
     * reports, copied by fileCurrentRecordParams. isParamsChanged compares them with the manager's
     * settings. They stay zero until the first recorder is created.
     */
    private int filedMicType = 0;
    private int filedMicChannel = 0;
    private int filedMicSampleRate = 0;
    private int filedMicSampleBit = 0;

    private AudioDeviceManager mADM = null;

    /**
     * Volatile because stopRecord clears it from another thread while run() loops on it.
     */
    private volatile boolean running = true;

    private int timeInterval = 20;
    // data length that should be passed to native side in 20ms
    // and this is necessary for jni writeData(byte[], int) function
    private int bufferLength = 0;
    /**
     * micBuff20msLength is the byte count requested by each read. outBuff20msLength is 20 ms of
     * 16-bit mono output at 16 kHz (640 bytes). buffer is sized to the larger of the two.
     */
    private int micBuff20msLength = 0;
    private int outBuff20msLength = 0;

    // the threshold for read() retry times while 'read<=0' occurs
    private static final int READ_FAIL_THRESHOLD = 100;

    /**
     * Counts consecutive reads that returned zero or less; each successful read resets it.
     */
    private int failReadTimes = 0;

    /**
     * allZeroDataLen adds up the bytes of consecutive all-zero reads. attemptTimes counts how
     * often the threshold was reached: the first time switches mode and resets the recorder, the
     * second reports status 914.
     */
    private static final int ALL_ZERO_DATA_LEN_THRESHOLD = 150; // no more than 150*20ms check
    private int allZeroDataLen = 0;
    private int attemptTimes = 0;

    /**
     * Set only at the start of run(), and cleared once a reported all-zero state has ended, so
     * after that the scan is skipped for the rest of the thread.
     */
    private boolean needDetectAllZero = true;

    /**
     * True when the native side accepted fewer bytes than were read; it is passed to AudioParams
     * with the next read timestamp.
     */
    private boolean bufferOverflow = false;

    AudioRecord recorder = null;

    /**
     * Limits restarts triggered by ERROR_INVALID_OPERATION or ERROR_BAD_VALUE to 20 per thread.
     */
    private int readErrorTimes = 0;
    private int totalLength = 0;

    /**
     * Counts successful reads between Bluetooth headset checks.
     */
    private int bound = 0;

    public AudioRecordThread() {
        this.running = true;
    }

    /**
     * The microphoneSource argument is ignored.
     */
    public AudioRecordThread(int microphoneSource) {
        this.running = true;
    }

    /**
     * Sleeps about one second and returns 0, so the OpenSL loop checks running and the restart
     * condition roughly once a second. The interrupt from stopRecord ends the sleep early.
     */
    private int readOpenslDataAndWriteToCaptureBuffer() {
        try {
            Thread.sleep(1000);
        } catch (Exception e) {

        }

        return 0;
    }

    /**
     * Always false, so OpenSL restarts depend only on the manager's reset flag.
     */
    private boolean isOpenslParamsChanged() {
        return false;
    }

    private boolean shouldRestartOpenslRecording() {
        return mADM != null && (mADM.shouldResetRecorder() || isOpenslParamsChanged());
    }

    /**
     * Sets the native sample rate and period, then creates and starts the native recorder,
     * reporting 912 on either failure and 919 on success. It loops until running is cleared and
     * stops and destroys the native recorder afterwards. openslParams[0] is published as the
     * record sample rate.
     */
    private void openslRecordRunloop() {
        int[] openslParams = ModelAudioProfiles.getOpenslRecordParams();

        AudioParams audioParams = AudioParams.inst();
        if (audioParams != null) {
            int sampleRate = audioParams.getNativeSampleRate();
            int periodInFrame = audioParams.getNativeMinBufSizeInFrame(sampleRate);
            setPropertySampleRateAndBufferSize(sampleRate, periodInFrame);
        }

        if (!newOpenslRecord(openslParams)) {
            Log.e(TAG, "new Opensl record failed");
            mADM.notifyAudioRecorderStatus(912);
            return;
        }
        Log.d(TAG, "new Opensl Record success");

        if (!startOpenslRecording()) {
            Log.e(TAG, "start Opensl record failed");
            mADM.notifyAudioRecorderStatus(912);
            return;
        }

        mADM.notifyAudioRecorderStatus(919);
        if (audioParams != null) {
            // OpenSL recording is mono
            audioParams.setRecordSampleRateAndChannelCount(openslParams[0], 1);
        }

        Log.d(TAG, "Opensl Record started");
        while (running) {
            if (shouldRestartOpenslRecording() && !restartOpenslRecording()) {
                Log.e(TAG, "restart Opensl record failed");
                mADM.notifyAudioRecorderStatus(912);
                return;
            }

            readOpenslDataAndWriteToCaptureBuffer();
        }

        mADM.setRecorderLooping(false);

        stopOpenslRecording();
        destroyOpenslRecord();
    }

    /**
     * Computes chunk sizes, allocates buffer and picks a driver buffer size, then tries to create
     * an AudioRecord, moving to the manager's next audio source after each failure. Returns false
     * if no attempt initialized. On success it reports 919, publishes rate and channels to
     * AudioParams and snapshots the recorder's real parameters.
     */
    private boolean newAudioRecorder() {
        Log.i(TAG, "About to new AudioRecord:"
                + mADM.getRecordDeviceInformation());
        int ret = AudioRecord.getMinBufferSize(mADM.getRecordSampleRate(),
                mADM.getRecordChannelConfig(), mADM.getRecordSampleBitConfig());
        if (ret <= 0) {
            Log.w(TAG, "AudioRecord.getMinBufferSize() failed: bufferSize="
                    + ret);
        }

        int micBuffer = 0;
        int bufferSize = 0;

        // Multiplying before dividing keeps precision. Example: 44100 Hz stereo 16-bit gives
        // 44100*20*2*2/1000 = 3528 bytes per read.
        micBuff20msLength = mADM.getRecordSampleRate() * timeInterval /* ms */
                * mADM.getRecordChannelCount()
                * mADM.getRecordSampleByteCount() / 1000;

        outBuff20msLength = (16000 * timeInterval * outChannelCount
                * outByteCount / 1000);

        bufferLength = micBuff20msLength > outBuff20msLength ? micBuff20msLength
                : outBuff20msLength;

        buffer = new byte[bufferLength];
        AudioParams audioParams = AudioParams.inst();
        // The driver buffer starts as a multiple of the chunk. Example: a factor of 4 with a
        // 640-byte chunk gives 2560 bytes.
        int factor = audioParams.getParamsFromIndex(23);
        bufferSize = bufferLength * factor;

        // round the minimum buffer size up to a multiple of one 20ms mic buffer
        if (ret > bufferSize) {
            micBuffer = (mADM.getRecordSampleRate() *
                    mADM.getRecordChannelCount() *
                    mADM.getRecordSampleByteCount() * timeInterval) / 1000;
            // Example: a minimum of 4000 with 640-byte chunks gives times 6 and remainder 160, so
            // bufferSize = 7*640 = 4480. A minimum of exactly 3840 is used as is.
            int times = ret / micBuffer;
            int remender = ret % micBuffer;

            if (remender != 0) {
                bufferSize = (times + 1) * micBuffer;
            } else {
                bufferSize = ret;
            }
        }

        // retryTimes equals the number of attempts made when one succeeds. The loop makes at most
        // audioSourceNumber attempts and leaves retryTimes one higher after total failure; it is
        // reported to the mic test map.
        int retryTimes = 1;
        do {
            try {
                recorder = new AudioRecord(mADM.getRecordSource(),
                        mADM.getRecordSampleRate(),
                        mADM.getRecordChannelConfig(),
                        mADM.getRecordSampleBitConfig(), bufferSize);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Log.e(TAG,
                        "new audio record failed due to illegal argument: "
                                + e.getMessage());
                recorder = null;
            } catch (Exception e) {
                e.printStackTrace();
                Log.wtf(TAG, "New AudioRecord catched an unknown exception!");
                recorder = null;
            }

            // The constructor can return an object that never initialized. Releasing it before
            // retrying frees the hardware. A null recorder caused by an exception skips the pause
            // but still moves to the next source.
            if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                if (recorder != null) {
                    Log.e(TAG, "audio record init failed using source:"
                            + mADM.getRecordSource() + ", state="
                            + recorder.getState() + ", retrying " + retryTimes);

                    recorder.release();
                    recorder = null;
                    System.gc();

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        // 这个异常一般在:由于之前执行了Thread.interrupt()方法
                        // 这时，这个接收并不是真正的异常，而sleep另有他用了，所以应当忽略，不应打印
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.wtf(TAG, "sleep interrupted by an unknown exception");
                    }
                }

                retryTimes++;
                // The next attempt uses whatever source the manager switches to, including after
                // the final failed attempt.
                mADM.switchNextAudioSource();
            }
        } while (recorder == null // new failed
                && retryTimes <= mADM.audioSourceNumber());

        // Mic test mode records the chosen config, the buffer size, whether creation succeeded and
        // the attempt count. Key 8 is reset to 0 here and set to 1 later when all-zero input is
        // reported.
        if (SdkConfig.instance().isMicTest()) {
            MicTestReport.mMap.put(0, mADM.getRecordSource());
            MicTestReport.mMap.put(1, mADM.getRecordSampleRate());
            MicTestReport.mMap.put(2, mADM.getRecordChannelConfig());
            MicTestReport.mMap.put(3, mADM.getRecordSampleBitConfig());
            MicTestReport.mMap.put(4, bufferSize);
            MicTestReport.mMap.put(5, recorder != null ? 1 : 0);
            MicTestReport.mMap.put(7, retryTimes);
            MicTestReport.mMap.put(8, 0);
        }

        if (recorder == null) {
            return false;
        }

        mADM.notifyAudioRecorderStatus(919);
        if (audioParams != null) {
            audioParams.setRecordSampleRateAndChannelCount(
                    mADM.getRecordSampleRate(),
                    mADM.getRecordChannelCount());
        }

        Log.i(TAG, "AudioRecord created: bufferSize=" + bufferSize
                + ", minBufferSize=" + ret);
        Log.v(TAG, "AudioRecord created, "
                + AudioDeviceManager.audioRecordParameterToString(recorder));

        // Snapshotting the new recorder's parameters stops isParamsChanged from firing again right
        // after a rebuild.
        fileCurrentRecordParams(recorder);

        return true;
    }

    /**
     * stop() is called only on an initialized recorder, and an IllegalStateException from it is
     * swallowed. release() always follows.
     */
    private void stopAudioRecorder() {
        if (recorder == null)
            return;

        if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
            try {
                recorder.stop();
            } catch (IllegalStateException e) {
            } catch (Exception e) {
                Log.wtf(TAG, "stop recorder encountered an unexpected exception");
                e.printStackTrace();
            }
        }

        recorder.release();
        recorder = null;
    }

    /**
     * Reports 919, then writes 640 bytes of value 127 every 20 ms while the manager still asks to
     * wait, for at most 10000 passes (about 200 s) or until running is cleared. 640 matches one 20
     * ms output chunk.
     */
    private void waitOrder() {
        mADM.notifyAudioRecorderStatus(919);
        byte[] silenceData = new byte[640];
        Arrays.fill(silenceData, (byte)127);
        int i = 0;
        while (i < 10000 && running) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
            writeNativeData(silenceData, 640);
            if (!mADM.shouldWaitOrder(1)) {
                Log.d(TAG, "AudioRecord waited " + (i * 20) + "ms to start");
                break;
            }
            i++;
        }
    }

    /**
     * Runs at audio priority. Order: optional wait, the OpenSL branch or AudioRecord creation and
     * start, the read loop, then release.
     */
    @Override
    public void run() {
        int ret;

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        mADM = AudioDeviceManager.instance();

        if (mADM.shouldWaitOrder(1)) {
            waitOrder();
            // A stopRecord during the wait exits before any recorder is opened.
            if (!running) return;
        }

        if (ModelAudioProfiles.useOpenslRecord()) {
            Log.w(TAG, "AudioRecordThread use OpenSLES record!");
            openslRecordRunloop();

            return;
        }

        if (!newAudioRecorder()) {
            mADM.notifyAudioRecorderStatus(912);
            Log.e(TAG, "audio recorder create fail");
            return;
        }

        try {
            recorder.startRecording();
        } catch (IllegalStateException ise) {
            mADM.notifyAudioRecorderStatus(912);
            Log.e(TAG,
                    "recorder.startRecording(): IllegalStateException: "
                            + ise.getMessage());
            return;
        } catch (Exception e) {
            e.printStackTrace();
            Log.wtf(TAG, "start recording encountered an unexpected exception");
        }

        mADM.setRecorderLooping(true);
        needDetectAllZero = true;

        while (running) {
            // A rebuild stops and releases the recorder, pauses 100 ms and creates a new one. It
            // clears the manager's reset flag only after creation succeeds, restarts recording,
            // then calls the native clearFarQueue. A failed creation or start reports 912 and ends
            // the loop.
            if (mADM.shouldResetRecorder() || isParamsChanged()) {
                Log.w(TAG, "recorder restart flag detected, preparing to restart");
                stopAudioRecorder();

                System.gc();
                try {
                    // The interrupt from stopRecord lands here, since InterruptedException is
                    // caught as Exception. The loop breaks only if running is already false.
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();

                    if (!running)
                        break;
                }

                if (!newAudioRecorder()) {
                    mADM.notifyAudioRecorderStatus(912);
                    Log.e(TAG, "audio recorder reset fail");
                    break;
                }

                mADM.setResetRecorderDone();

                try {
                    recorder.startRecording();
                } catch (IllegalStateException ise) {
                    mADM.notifyAudioRecorderStatus(912);
                    Log.e(TAG, "recorder.startRecording() when restarting: "
                            + "IllegalStateException: " + ise.getMessage());
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.wtf(TAG, "recorder startRecording encountered an unexpected exception!");
                }
                clearFarQueue();
                Log.w(TAG, "recorder restart completed.");
            }

            // Blocking read of one 20 ms chunk; ret is a byte count or a negative AudioRecord
            // error code.
            ret = recorder.read(buffer, 0, micBuff20msLength);

            AudioParams audioParams = AudioParams.inst();
            // The read time is stamped on every pass, including failed reads, together with the
            // overflow flag from the previous write.
            audioParams.updateRecorderReadTime(SystemClock.elapsedRealtime(), bufferOverflow);

            if (ret > 0) {
                failReadTimes = 0;

                if (ret < micBuff20msLength) {
                    Log.i(TAG, "recorder: read " + ret + " bytes");
                }

                // The threshold is 150 chunks, about 3 s. The first time it is reached, the
                // manager switches mode and marks a reset; attemptTimes survives the rebuild, so
                // counting resumes on the new recorder. The second time reports 914 and native
                // state 2. Non-zero data before that clears the counters and sends native state 0.
                // After state 2, the first non-zero chunk reports 921 and ends detection.
                if (needDetectAllZero) {
                    boolean allZeroData = true;
                    // Only the ret bytes actually read are checked, so a short read is judged on
                    // its own data.
                    for (int i = 0; i < ret; ++i) {
                        if (buffer[i] != 0) {
                            allZeroData = false;
                            break;
                        }
                    }

                    if (attemptTimes < 2) {
                        if (allZeroData) {
                            allZeroDataLen += ret;
                            if (allZeroDataLen >= ALL_ZERO_DATA_LEN_THRESHOLD * micBuff20msLength) {
                                attemptTimes++;
                                if (attemptTimes == 1) {
                                    mADM.switchModeOnRecordAllZero();
                                    mADM.markRecorderForReset();
                                } else {
                                    Log.d(TAG, "notify allzero");
                                    mADM.notifyAudioRecorderStatus(914);
                                    updateAudioRecordAllZeroState(attemptTimes);

                                    MicTestReport.mMap.put(8, 1);
                                }

                                allZeroDataLen = 0;
                            }
                        } else {
                            if (attemptTimes != 0) {
                                updateAudioRecordAllZeroState(attemptTimes);
                            }

                            attemptTimes = 0;
                            allZeroDataLen = 0;
                        }
                    } else if (!allZeroData) {
                        // 全0情况消失
                        Log.d(TAG, "notify reset allzero flag");
                        mADM.notifyAudioRecorderStatus(921);
                        updateAudioRecordAllZeroState(0);

                        MicTestReport.mMap.put(8, 0);
                        needDetectAllZero = false;
                    }
                }

                // When a replay stream is open, its bytes overwrite the captured chunk. On a short
                // read the file is reopened and its 44-byte WAV header skipped so playback loops,
                // while the current chunk keeps whatever was read.
                if (mRecordFile != null) {
                    int readLen;
                    try {
                        readLen = mRecordFile.read(buffer, 0, ret);
                    } catch (IOException ioe) {
                        readLen = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.wtf(TAG, "mRecordFile.read encountered an unexpected exception!");
                        readLen = 0;
                    }

                    if (readLen != ret) {
                        try {
                            mRecordFile.close();
                            mRecordFile = null;
                            mRecordFile = new FileInputStream(sRecordFileName);
                            mRecordFile.skip(sWavHeader);
                        } catch (IOException ioe) {

                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.wtf(TAG, "mRecordFile.read encountered an unexpected exception!");
                        }
                    }
                }

                // The native side may accept fewer bytes than offered. The shortfall sets
                // bufferOverflow, and only accepted bytes count toward totalLength.
                int writeLength = writeNativeData(buffer, ret);
                bufferOverflow = writeLength < ret;
                totalLength += writeLength;

                // Post-increment means the check runs when bound was 101, i.e. every 102
                // successful reads, about 2 s of audio.
                if (bound++ > 100) {
                    mADM.checkBluetoothHeadsetStatusAndChangeSpeakerType();
                    bound = 0;
                }
            } else if (ret == AudioRecord.ERROR_INVALID_OPERATION
                    || ret == AudioRecord.ERROR_BAD_VALUE) {

                // 20*320 = 6400 bytes, ten 640-byte chunks. After that much accepted data, and
                // while fewer than 20 retries have been made, the error marks a reset for the next
                // pass; otherwise it reports 912 and stops. Either way the error also counts
                // toward failReadTimes.
                if (totalLength > 20 * 320
                        && readErrorTimes < 20) {
                    readErrorTimes++;
                    Log.w(TAG, "Mic may be rapped by another app, restart "
                            + "recorder to get it back, retrying " + readErrorTimes);
                    mADM.markRecorderForReset();
                } else {
                    mADM.notifyAudioRecorderStatus(912);
                    Log.e(TAG, "audio record read error:" + ret);
                    break;
                }
            }

            // Any non-positive result counts; 100 in a row reports 912 and ends the loop.
            if (ret <= 0) {
                failReadTimes++;
                if (failReadTimes >= READ_FAIL_THRESHOLD) {
                    // audio record read error
                    mADM.notifyAudioRecorderStatus(912);
                    Log.e(TAG, "audio record read error, readTimes="
                            + failReadTimes + ", threshold="
                            + READ_FAIL_THRESHOLD);
                    break;
                }
            }
        }

        // Clears the looping flag, then stops and releases the recorder if one remains.
        mADM.setRecorderLooping(false);

        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
            } catch (IllegalStateException ise) {
            } catch (Exception e) {
                e.printStackTrace();
                Log.wtf(TAG, "stop recorder encountered an unexpected exception!");
            }
            recorder = null;
        }

        Log.i(TAG, "Record ended, totalLength=" + totalLength);
    }

    /**
     * Attaches the platform acoustic echo canceler to the recorder's audio session when the API
     * level and device support it.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void enableNativeAECifAvailable(AudioRecord ar) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (AcousticEchoCanceler.isAvailable()) {
                Log.i(TAG, "Enabling native AEC");
                AcousticEchoCanceler.create(ar.getAudioSessionId());
            }
        }
    }

    /**
     * Clears the flag, interrupts pending sleeps and waits at most 2 s for the thread to end, so
     * it can return while the thread is still finishing.
     */
    public void stopRecord() {
        running = false;
        interrupt();
        try {
            join(2000);
        } catch (InterruptedException e) {
            Log.e("yy-audio-record", "Stop recorder record thread was interrupted.");
        } catch (Exception e) {
            e.printStackTrace();
            Log.wtf(TAG, "joint thread encountered an unexpected exception!");
        }
    }

    private void fileCurrentRecordParams(AudioRecord ar) {
        filedMicType = ar.getAudioSource();
        filedMicSampleRate = ar.getSampleRate();
        filedMicChannel = ar.getChannelConfiguration();
        filedMicSampleBit = ar.getAudioFormat();
    }

    /**
     * Any mismatch with the manager forces a rebuild at the top of the next loop pass.
     */
    private boolean isParamsChanged() {
        return mADM != null &&
                (mADM.getRecordChannelConfig() != filedMicChannel ||
                        mADM.getRecordSource() != filedMicType
                        || mADM.getRecordSampleRate() != filedMicSampleRate
                        || mADM.getRecordSampleBitConfig() != filedMicSampleBit);
    }

    /**
     * outBuff20msLength uses outByteCount and outChannelCount with a literal 16000 equal to
     * outSampleRate.
     */
    private static final int outByteCount = 2;
    private static final int outChannelCount = 1;
    private static final int outSampleRate = 16000;

    /**
     * The file replayed when mRecordFile is open; sWavHeader is the number of bytes skipped on
     * each reopen.
     */
    private static final String sRecordFileName = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/audioorg.wav";
    private FileInputStream mRecordFile = null;
    private static final boolean sRecordFromFile = false;
    private static final int sWavHeader = 44;

    /**
     * Returns how many bytes native code accepted, which run() compares with len.
     */
    private native int writeNativeData(byte[] data, int len);

    private native int write8Kto16KNativeData(byte[] data, int len);

    /**
     * run() passes 1 or 2 for the all-zero attempt count and 0 when the state clears.
     */
    private native void updateAudioRecordAllZeroState(int recordAllZeroState);

    private native void clearFarQueue();

    private native boolean newOpenslRecord(int[] params);

    private native boolean destroyOpenslRecord();

    private native boolean startOpenslRecording();

    private native boolean restartOpenslRecording();

    private native boolean stopOpenslRecording();

    private native boolean setPropertySampleRateAndBufferSize(int sampleRate, int bufferSize);

    private native boolean loadRecordSourceFile(String filePath);
}
