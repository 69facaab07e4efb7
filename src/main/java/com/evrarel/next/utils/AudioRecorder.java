/*
 * Records the microphone into an AMR-NB file at 8000 Hz through MediaRecorder. The constructor
 * fixes the output path under the voice directory. startRecording sets up and starts the recorder
 * and returns whether it runs, and mode decides what a failed start does. stopRecording stops and
 * releases it.
 */
package com.evrarel.next.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;

import java.io.IOException;

public class AudioRecorder {

    /**
     * 8000 Hz is the rate AMR narrowband audio is coded at.
     */
    private static int sampleRate = 8000;

    /**
     * On a failed start, PERMISSION mode broadcasts a permission request, while STANDARD mode
     * releases and drops the recorder.
     */
    public static int MODE_PERMISSION = 1; // Android 6 权限管理模式
    public static int MODE_STANDARD = 2;   // 兼容模式
    /**
     * Holds MODE_PERMISSION or MODE_STANDARD, read only when a start fails.
     */
    private int mode = 0;

    private Context context;
    public final String outputPath;

    /**
     * For example, "note1" becomes "/note1", then "/note1.amr", appended to the voice directory. A
     * name containing any dot keeps its own extension. A null path throws.
     */
    public String resolvePath(String path) {
        if (!path.startsWith("/")) {
            path = CommonUtils.concat("/", path);
        }
        if (!path.contains(".")) {
            path += ".amr";
        }
        return CommonUtils.concat(CommonUtils.getVoiceDir(context), path);
    }

    public AudioRecorder(Context context, int mode, String path) {
        this.context = context;
        this.outputPath = resolvePath(path);
        this.mode = mode;
    }

    MediaRecorder mediaRecorder = null;

    public boolean startRecording() {
        boolean result = false;
        try {
            String storageState = android.os.Environment.getExternalStorageState();
            if (!storageState.equals(android.os.Environment.MEDIA_MOUNTED)) {
                // Throwing sends an unmounted storage case through the same failure handling as
                // other errors.
                throw new IOException("SD Card is not mounted,It is  " + storageState + ".");
            }

            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // The output format must be set after the audio source and before the encoder, and
            // prepare must come last. MediaRecorder refuses any other order.
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            mediaRecorder.setAudioSamplingRate(sampleRate);
            mediaRecorder.setOutputFile(outputPath);
            mediaRecorder.prepare();
            mediaRecorder.start();

            // 6.0以下被拒绝录音时不会抛出异常，需检查文件是否生成
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || CommonUtils.fileExists(outputPath)) {
                return true;
            }

        } catch (Exception e) {
            if (mode == MODE_PERMISSION) {
                // The start failure is turned into a broadcast asking for the recording
                // permission, and false is returned.
                context.sendBroadcast(new Intent("com.evrarel.notes.recorder.REQUES_PERMISSION"));
            } else {
                if (mediaRecorder != null) mediaRecorder.release();
                mediaRecorder = null;
            }
        }
        return false;

    }



    public void stopRecording() {
        if (mediaRecorder != null) {
            // The error listener and preview are cleared before stopping.
            mediaRecorder.setOnErrorListener(null);
            mediaRecorder.setPreviewDisplay(null);
            try {
                // stop throws if nothing valid was recorded, for example right after start. The
                // exception is ignored so release still runs.
                mediaRecorder.stop();
            } catch (Exception e) {
            }
            mediaRecorder.release();
        }
    }
}
