/*
 * Records one voice note per call to a 3GP file in the records folder and plays it back, reporting
 * each state change as a broadcast. A non-null recorder or player field is the only recording or
 * playing state, and each start method returns early if that state is already on. Recording is
 * capped by both setMaxDuration and a countdown timer whose ticks broadcast the seconds left and
 * whose finish calls stopRecord. audioFileName is set only after a recording starts, and playback,
 * size lookup and deletion all use it.
 */
package com.fenvidex.phone2crm.tools;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.CountDownTimer;

import com.fenvidex.phone2crm.FileHelper;

import java.io.File;
import java.util.Locale;

/**
 * Запись и воспроизведение голосовой заметки к звонку.
 * Состояние сообщается широковещательным "aa.audiorec.broadcast" (status, rest_sec).
 */
public class AudioRec {
    private static final String LOG_TAG = "AudioRec";
    /**
     * The status extra carries an audioRecEvent ordinal and rest_sec carries the seconds left.
     */
    public static final String BROADCAST_ACTION = "aa.audiorec.broadcast";
    private static final int MAX_RECORD_SEC = 120;

    /**
     * Sent by ordinal, so reordering these constants changes what receivers decode.
     */
    public enum audioRecEvent {START_RECORD, STOP_RECORD, START_PLAY, STOP_PLAY, TICK, ERROR, CLEAR}

    public enum audioRecFileProp {FULLNAME, SIZE}

    private final Context context;
    private final String fileName;
    private String audioFileName = "";
    private MediaRecorder recorder;
    private MediaPlayer player;
    private CountDownTimer timer;
    private String strError = "";

    public AudioRec(Context context, String prefix, String callId) {
        // The application context is kept so this object does not hold on to an Activity.
        this.context = context.getApplicationContext();
        // The name is fixed per object, so every recording reuses one path; prefix "call" and id
        // "42" give call_42.3gp.
        this.fileName = prefix + "_" + callId + ".3gp";
    }

    private File getDir() {
        File dir = new File(FileHelper.getFilePath() + FileHelper.RECORDS_PATH);
        if (!dir.exists() && !dir.mkdirs())
            Log.e(LOG_TAG, "getDir; not created: " + dir.getPath());
        return dir;
    }

    private void sendStatus(audioRecEvent event, int restSec) {
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra("status", event.ordinal());
        intent.putExtra("rest_sec", restSec);
        context.sendBroadcast(intent);
    }

    private void error(String msg) {
        strError = msg == null ? "" : msg;
        Log.e(LOG_TAG, strError);
        sendStatus(audioRecEvent.ERROR, 0);
    }

    public void startRecord() {
        if (isRecording())
            return;
        String path = new File(getDir(), fileName).getPath();
        try {
            recorder = new MediaRecorder();
            // MediaRecorder needs these calls in this order (source, format, encoder, output file)
            // before prepare.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(path);
            recorder.setMaxDuration(MAX_RECORD_SEC * 1000);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            // A recorder that failed during setup is released and the field cleared, so
            // isRecording stays false.
            if (recorder != null)
                recorder.release();
            recorder = null;
            error("startRecord E: " + e.getMessage());
            return;
        }
        // Only a recording that started updates the name, so a failed start keeps any earlier
        // note.
        audioFileName = path;
        // Ticks come about once a second, and 119500 ms left broadcasts 119; at 120 s onFinish
        // stops and releases the recorder.
        timer = new CountDownTimer(MAX_RECORD_SEC * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sendStatus(audioRecEvent.TICK, (int) (millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                stopRecord();
            }
        }.start();
        sendStatus(audioRecEvent.START_RECORD, MAX_RECORD_SEC);
    }

    public void stopRecord() {
        if (!isRecording())
            return;
        timer.cancel();
        try {
            // stop can throw, for example if no audio was captured yet, so release still runs
            // afterwards and frees the recorder.
            recorder.stop();
        } catch (Exception e) {
            Log.e(LOG_TAG, "stopRecord E: " + e.getMessage());
        }
        recorder.release();
        recorder = null;
        sendStatus(audioRecEvent.STOP_RECORD, 0);
    }

    public boolean isRecording() {
        return recorder != null;
    }

    public void startPlaying() {
        // Nothing plays while recording or when no note file exists.
        if (isPlaying() || !isAudioFileExist())
            return;
        try {
            player = new MediaPlayer();
            player.setDataSource(audioFileName);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // When playback ends on its own, the player is released and STOP_PLAY is
                    // broadcast.
                    stopPlaying();
                }
            });
            player.prepare();
            player.start();
        } catch (Exception e) {
            if (player != null)
                player.release();
            player = null;
            error("startPlaying E: " + e.getMessage());
            return;
        }
        sendStatus(audioRecEvent.START_PLAY, 0);
    }

    public void stopPlaying() {
        if (!isPlaying())
            return;
        player.release();
        player = null;
        sendStatus(audioRecEvent.STOP_PLAY, 0);
    }

    public boolean isPlaying() {
        return player != null;
    }

    public boolean isAudioFileExist() {
        // False while recording, so a file that is still being written is never reported as ready.
        return !isRecording() && audioFileName.length() > 0 && new File(audioFileName).exists();
    }

    // удаляет файл заметки (deleteFile) и забывает его имя
    public void clearAudioFile(boolean deleteFile) {
        // Playback stops first, so the file is not held open while it is deleted.
        stopPlaying();
        if (deleteFile && audioFileName.length() > 0 && !new File(audioFileName).delete())
            Log.e(LOG_TAG, "clearAudioFile; not deleted: " + audioFileName);
        clearaudioFileName();
        sendStatus(audioRecEvent.CLEAR, 0);
    }

    // забывает имя файла, не удаляя его: файл загружается позже
    public void clearaudioFileName() {
        audioFileName = "";
    }

    public String getAudioFileName(audioRecFileProp prop) {
        if (audioFileName.length() == 0)
            return "";
        File f = new File(audioFileName);
        switch (prop) {
            case SIZE:
                // One decimal place: 51200 bytes gives "50.0 KB", and a missing file has length 0,
                // giving "0.0 KB".
                return String.format(Locale.US, "%.1f KB", f.length() / 1024.0);
            default:
                return audioFileName;
        }
    }

    public String getStrError() {
        return strError;
    }
}
