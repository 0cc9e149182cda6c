/*
 * Overlays a sequence of tablo PNG frames onto a recorded video with FFmpegKit and copies the
 * encoded MP4 to a device media folder. Callers first write frames with makePhoto and
 * makeLastPhoto into the recording's folder, then call the two-argument generate(). It takes a
 * full wake lock, starts an encoding notification and launches a worker thread that queues an
 * asynchronous ffmpeg session. ffmpeg log lines feed the encoding time to the notification, and
 * the outcome is posted to the main thread. On success the output is copied out and the recording
 * deleted; the folder is then cleared and the wake lock released, except when the copy fails,
 * which keeps the folder. The constructor path m_videoPath fixes the folder used for frames,
 * output and cleanup, and m_busy makes generate() refuse to start while an encode runs.
 */
package com.jalsatec.camera.generators;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.Level;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;
import com.jalsatec.Constants;
import com.jalsatec.camera.managers.MediaManager;
import com.jalsatec.camera.managers.NotificationManager;
import com.jalsatec.main.SPLApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * @class Генератор видео <br>
 */

public class VideoGenerator {
    private static final String TAG = "VideoGenerator";
    // Handler завершения операции
    public interface ResponseCompletionHandle {
        /**
         * Runs on the main thread; error is null on success, otherwise it is the exception thrown
         * on the worker thread or the one built from a non-zero ffmpeg return code.
         */
        void done(Context context, Exception error);
    }
    ResponseCompletionHandle m_completion = null; // объект завершения операции построения видео
    Bundle m_info = null;

    /**
     * Set true from the start of the two-argument generate() until its completion handler runs, so
     * a second call in that window returns false and does nothing.
     */
    public Boolean m_busy = false;
    FFmpegKit m_ffmpeg = null;
    /**
     * Path of the source recording given to the constructor; its parent folder holds the PNG
     * frames and the encoded video.mp4, and deleteAllTmpFiles removes that whole folder.
     */
    String m_videoPath;

    /**
     * Created anew by each two-argument generate() call before encoding starts, because the ffmpeg
     * log callback reads it on every progress line.
     */
    NotificationManager m_notify = null;
    public VideoGenerator(String path) {
        m_videoPath = path;
    }

    /**
     * Held from lockCPU() in generate() until unlockCPU() in the completion handler; null whenever
     * no lock is held.
     */
    PowerManager.WakeLock wakeLock = null;
    /**
     * Генератор видео из фото с текстом поверх<br>
     * @param videoPath - путь к видео файлу<br>
     * @param parameters - параметры построения видео файла<br>
     */
    public Boolean generate(String videoPath, Bundle parameters){
        if (m_busy)
            return false;
        // The duration is read before the wake lock is taken and before m_busy is set, so a file
        // with no duration metadata throws here without blocking later calls.
        float duration = durationOfFile(videoPath);
        m_busy = true;
        lockCPU();

        m_notify = new NotificationManager();
        m_notify.startVideoEncoding(duration);

        // The completion below runs on the main thread after ffmpeg finishes or the worker thread
        // throws; each of its paths ends in unlockCPU, so the full wake lock is released either
        // way.
        generate(videoPath, parameters, new ResponseCompletionHandle() {
            @Override
            public void done(Context context, Exception error) {
                // The busy flag is reset whatever the outcome, so generate() can run again.
                m_busy = false;
                if (error == null) {
                    // Видео успешно создано. Фиксируем в библиотеке устройства
                    String dst = saveVideo();
                    // A video that could not be copied out is kept in its folder, with the recording.
                    if (dst == null) {
                        // This early return also skips deleteAllTmpFiles and stopVideoEncoding.
                        unlockCPU();
                        return;
                    }
                    // удаляем исходное видео
                    File src = new File(videoPath);
                    // The recording is removed only after the copy succeeded; this is the
                    // videoPath argument, which may differ from m_videoPath, whose folder
                    // deleteAllTmpFiles clears next.
                    if (src.exists()) {
                        src.delete();
                    }

                    File f = new File(dst);

                    ContentValues values = new ContentValues(2);
                    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                    values.put(MediaStore.Video.Media.DATA, f.getAbsolutePath());
                    Uri uri = Uri.fromFile(f);
                    // Asks the media scanner to index the copied file so that it appears in the
                    // device gallery.
                    SPLApplication.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

                    m_notify.stopVideoEncoding(dst);
                }
                // Reached on both success and failure, so frames and any partial output are
                // removed together with the folder.
                deleteAllTmpFiles();
                unlockCPU();
            }
        });

        return true;
    }
    /**
     * Генератор видео из фото с текстом поверх<br>
     * @param videoPath - путь к видео файлу<br>
     * @param parameters - параметры построения видео файла<br>
     * @param completion - объект завершения операции<br>
     */
    public void generate(String videoPath, Bundle parameters, ResponseCompletionHandle completion) {
        // The same handler goes to m_completion for done(Exception), which the ffmpeg callback
        // uses, and to RunnableHelper, which uses it when the worker throws before ffmpeg is
        // queued.
        m_completion = completion;

        m_info = parameters;

        // runnable объект для построения видео в фоновом потоке
        RunnableHelper helper = new RunnableHelper(SPLApplication.getAppContext(), completion) {
            public void run() {
                try {
                    // The worker thread lives only until ffmpeg is queued; an exception before
                    // that point, such as a missing recording, is stored and reported through the
                    // helper's done().
                    generate(videoPath);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    m_exception = ex;
                    done();
                }
            }
        };
        // Returns at once; the caller learns the outcome only through the completion.
        new Thread(helper).start();
    }

    /**
     * Завершение генератора видео<br>
     */
    void done(final Exception error) {
        // Signals that the processor has stopped running
        Handler handler = new Handler(SPLApplication.getAppContext().getMainLooper());
        // Posting to the main looper moves the completion off the FFmpegKit callback thread onto
        // the same thread the helper's done() uses.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The error is null only when ffmpeg finished successfully.
                m_completion.done(SPLApplication.getAppContext(), error);
            }
        });
    }

    /**
     * Построение видео по фото файлам и кадрам текста<br>
     * @param videoPath - путь к видеофайлу<br>
     * Процессинг видеофайла идет асинхронно через execFFmpegBinary()
     */
    void generate(String videoPath) throws Exception {
        loadFFMpegBinary();

        MediaManager.getThumbPath(SPLApplication.getAppContext());

        // видео с текстом
        File fileToPlay = new File(m_videoPath);
        // The input is always m_videoPath from the constructor; the videoPath argument is not read
        // in this method.
        if (!fileToPlay.exists()){
            throw new Exception("Video file does not exist!");
        }

        // имя срдактированного файла сохраняем в той же папке
        String fileEdited = fileToPlay.getParent() + File.separator + "video.mp4";
        // The %04d pattern matches the names makePhoto writes, so frame index 12 is read from
        // file0012.png.
        String filePattern = fileToPlay.getParent() + File.separator + "file%04d.png";

        // With -r 2 placed before it, the PNG sequence is read at two frames per second, so frame
        // n covers the half second starting at n/2 seconds. Audio is copied and video re-encoded
        // with libx264. The overlay is centred across and set at the bottom: on a 1920x1080 video
        // with a 1920x200 tablo, x = 960 - 960 = 0 and y = 1080 - 200 + 1 = 881, so its last row
        // falls one pixel past the frame.
        List<String> commands = Arrays.asList("-threads","8",
                                                        "-i", m_videoPath,
                                                        "-r", "2",
                                                        "-threads", "8",
                                                        "-f", "image2",
                                                        "-i", filePattern,
                                                        "-codec:v", "libx264",
                                                            "-threads", "8",
                                                            "-preset", "ultrafast",
                                                            "-codec:a", "copy",
                                                            "-filter_complex",
                                                                "overlay=main_w/2-overlay_w/2:main_h-overlay_h+1",
                                                        fileEdited);
        // Returns as soon as the session is queued; the result arrives later through
        // done(Exception) from the session callback.
        execFFmpegBinary(commands.toArray(new String[0]));

    }

    /**
     * Генератор текста для наложения на видео<br>
     * @param points - массив строк текста с интервалами для вставки поверх видео на фотографиях<br>
     * @param condText - условие смены текста<br>
     * @param color - параметры цвета текста<br>
     * @return список параметров вызовов fmpeg функции<br>
     */
    String generateTexts(ArrayList<Bundle> points, String condText, String color) {
        // Every fragment starts with ", " so the whole string can be appended straight after
        // another filter in a filter chain.
        String texts = "";

        String fontname = MediaManager.getFontPath(SPLApplication.getAppContext());
        MediaManager.getFontBoldPath(SPLApplication.getAppContext());

        String s = "";
        float duration = 0;

        // The first point's time, in milliseconds, becomes the end of the leading placeholder
        // text: a first point at 1500 gives 1.5 seconds.
        if (points.size() > 0) {
            Bundle a = points.get(0);
            duration = (float) a.getLong("time") / 1000.0f;
        }
        // до первой точки выводим 0.00
        if (duration > 0) {
            // %.1f follows the default locale, which may write 1,5; the comma becomes a dot
            // because ffmpeg expressions need a dot and a comma would split the filter chain.
            s = String.format("%.1f", duration);
            s = s.replace(",", ".");
            texts += ", " + String.format("drawtext=\'enable=between(t, %s, %s):" +
                            " fontfile=%s: text=\'%s\': boxcolor=black@0.0: %s %s\'",
                    "0",
                    s,
                    fontname,
                    "00.00",
                    color,
                    condText);
        } else {
            // With no points, or a first point at time zero, the placeholder has no enable window
            // and is drawn for the whole video.
            texts += ", " + String.format("drawtext=\'fontfile=%s: text=\'%s\': boxcolor=black@0.0: %s %s\'",
                    fontname,
                    "00.00",
                    color,
                    condText);
        }

        // Each point is shown from its own time until the next point's time. With points at 1500
        // ms "A" and 4000 ms "B", the result is the placeholder for 0 to 1.5, A for 1.5 to 4.0 and
        // B for 4.0 to 100004.0.
        int i = 0;
        while (i<points.size()) {
            Bundle a = points.get(i);

            String atext = a.getString("text");
            // Colons separate filter options and commas separate filters in ffmpeg, so both become
            // dots in the text; 1:30 is drawn as 1.30.
            atext = atext.replace(":",".");
            atext = atext.replace(",",".");

            float startTime = (float) a.getLong("time") / 1000.0f;

            // i is advanced before the lookahead, so points.get(i) below reads the following
            // point.
            i++;

            long endTime = 0;
            float endTimef = 0;
            if (i < points.size()) {
                a = points.get(i);
                endTime = a.getLong("time");
                endTimef = (float) endTime / 1000.0f;
            }

            String s1;
            String s2;
            // endTime stays 0 for the last point, which is then shown until 100000 seconds past
            // its start; a following point whose time is itself 0 takes this path too.
            if (endTime == 0) {
                s1 = String.format("%.1f", startTime);
                s2 = String.format("%.1f", startTime + 100000);
            } else {
                s1 = String.format("%.1f", startTime);
                s2 = String.format("%.1f", endTimef);
            }

            s1 = s1.replace(",", ".");
            s2 = s2.replace(",", ".");

            // color and condText are inserted verbatim after the box colour option, so any
            // escaping they need is up to the caller.
            texts += ", " + String.format("drawtext=\'enable=between(t, %s, %s):" +
                            " fontfile=%s: text=\'%s\': boxcolor=black@0.0: %s %s\'",
                    s1,
                    s2,
                    fontname,
                    atext,
                    color,
                    condText);
        }

        return texts;
    }

    /**
     * Copies the regular and bold fonts from the app assets to the paths MediaManager gives,
     * leaving an existing file as it is. The two copies sit in separate try blocks, so a failure
     * with the first still lets the second run; errors are only printed.
     */
    void saveFont(Context context) {
        try {
            String fname = MediaManager.getFontPath(SPLApplication.getAppContext());
            File file = new File(fname);
            if (!file.exists()) {
                InputStream inputStreamRead = context.getAssets().open("font.ttf");
                FileOutputStream fileOutputStream = new FileOutputStream(fname);
                copyStream(inputStreamRead, fileOutputStream);
                fileOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            String fname = MediaManager.getFontBoldPath(SPLApplication.getAppContext());
            File file = new File(fname);
            if (!file.exists()) {
                InputStream inputStreamRead = context.getAssets().open("font_bold.ttf");
                FileOutputStream fileOutputStream = new FileOutputStream(fname);
                copyStream(inputStreamRead, fileOutputStream);
                fileOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies until read returns -1 at end of stream; neither stream is closed here, which is left
     * to the caller.
     */
    private static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[5 * 1024];
        int len = input.read(buffer);
        while (len > 0) {
            output.write(buffer, 0, len);
            len = input.read(buffer);
        }
    }

    private void loadFFMpegBinary() {
    }

    private void execFFmpegBinary(final String[] command) throws InterruptedException {
        FFmpegKitConfig.setLogLevel(Level.AV_LOG_INFO);

        FFmpegKit.executeWithArgumentsAsync(command, new FFmpegSessionCompleteCallback() {
            @Override
            public void apply(FFmpegSession session) {
                // A failed or cancelled session reaches the outer handler as an error, so its
                // missing output is not saved.
                done(session.getReturnCode() == 0 ? null : new Exception("ffmpeg failed with code " + session.getReturnCode()));
            }
        }, new LogCallback() {
            @Override
            public void apply(Log log) {

                // ffmpeg progress lines contain tokens such as time=00:00:04.52; each
                // whitespace-separated token is split on "=", and the value of any time token goes
                // to the notification unchanged.
                String string = log.getMessage();
                String[] tokens = string.split("\\s+");
                for (int i=0; i<tokens.length; i++) {

                    String videoseconds[] = tokens[i].split("=");
                    if (videoseconds.length == 2) {
                        if (videoseconds[0].equalsIgnoreCase("time")) {
                            String sduration = videoseconds[1];
                            m_notify.setVideoEncodingTime(sduration);
                            android.util.Log.d(TAG, "Notify channel: "+m_notify.getChannelNumber());
                        }
                    }
                }
            }
        }, new StatisticsCallback() {
            @Override
            public void apply(Statistics statistics) {

                android.util.Log.d(TAG, statistics.toString());
            }
        });
    }

    /** Длительность видео в секундах */
    float durationOfFile(String path) {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        media.setDataSource(path);
        String duration = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // MediaMetadataRetriever reports the duration as a string of milliseconds, so "12345"
        // becomes 12.345 seconds; a missing value makes Long.parseLong throw
        // NumberFormatException.
        return ((float)Long.parseLong(duration))/1000.0f;
    }

    /** Масштаб табло по ширине кадра видео */
    float currentScale(String path) {
        // The tablo is drawn at full size on frames at least MIN_TABLO_WIDTH wide and scaled down
        // in proportion on narrower ones: a frame half that width gives 0.5. The width comes from
        // the frame getFrameAtTime returns.
        float ratio = 1;

        MediaMetadataRetriever media = new MediaMetadataRetriever();
        media.setDataSource(path);

        Bitmap bitmap = media.getFrameAtTime();
        int width = bitmap.getWidth();

        if (width < Constants.MIN_TABLO_WIDTH){
             ratio = (float)width / (float) Constants.MIN_TABLO_WIDTH;
        }
        return ratio;
    }

    /**
     * Draws the tablo with no info bundle and the false flag, at the video's width and
     * TABLO_HEIGHT, scaled by the same width rule as currentScale, and writes it as a PNG to
     * filePath. The bitmap is recycled whether or not the write succeeds, and a write error is
     * otherwise ignored. Returns the frame width.
     */
    int createLogo(String videoPath, String filePath){
        float ratio = 1.0f;
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        media.setDataSource(videoPath);
        Bitmap bitmap = media.getFrameAtTime();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int table_height = Constants.TABLO_HEIGHT;

        if (width < Constants.MIN_TABLO_WIDTH){
            ratio = (float)width / (float) Constants.MIN_TABLO_WIDTH;
        }

        Bitmap tablo = Bitmap.createBitmap(width, table_height, Bitmap.Config.ARGB_8888);
        Drawing.drawTabloIntoBitmap(SPLApplication.getAppContext(), null, tablo, false, table_height, ratio);

        try {
            File f = new File(filePath);

            FileOutputStream out = new FileOutputStream(f);
            tablo.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

            tablo.recycle();
        } catch (IOException e) {
            tablo.recycle();
        }
        return width;
    }

    /**
     * Replaces the file at MediaManager's text path with a fixed list of timed drawtext reinit
     * commands; a FileNotFoundException is printed and other write errors are dropped.
     */
    void writeText(Context context) {
        String fname = MediaManager.getTextFilePath(context);
        File file = new File(fname);
        if (file.exists())
            file.delete();
        try {
            String fcontent = "2.0 drawtext reinit 'text=2.0 dB';\n\r 10.0 drawtext reinit 'text=4.0 dB';\n\r 20.0 drawtext reinit 'text=';";

            FileOutputStream outputStream = new FileOutputStream(fname);
            outputStream.write(fcontent.getBytes());
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
        }
    }

    /** Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts as writable; a read-only mount reports a different state and
        // returns false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    String saveVideo(){
        Boolean success = true;

        File src = new File(m_videoPath);
        // The copy source is the ffmpeg output video.mp4 beside the recording, not the recording
        // itself.
        String fname_src = src.getParent() + File.separator + "video.mp4";

        // путь для сохранения видеофайла
        Date today = new Date();
        // The title carries the current time to the second in the pattern yyyy_MM_dd_HH_mm_ss, so
        // two saves within the same second get the same name, and the later copy replaces the
        // earlier file.
        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(today);
        String title = "spl-lab_" + timeStamp + ".mp4";
        String fname_dst = "";

        // Save locations are tried in order: DCIM/Camera on external storage, then DCIM/Camera
        // under the system root, then the public Movies folder. Each later location is used only
        // if external storage is not writable or creating the folder before it failed.
        if (isExternalStorageWritable()) {
            File file = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + File.separator + "Camera");
            if (!file.exists()) {
                success = file.mkdir();
            }
            if (success) {
                fname_dst = file.getPath() + File.separator + title;
            }
        }else{
            android.util.Log.e(TAG, "External Storage not writable!");
            success = false;
        }

        if (!success){
            File file = new File(Environment.getRootDirectory(), Environment.DIRECTORY_DCIM + File.separator + "Camera");
            if (!file.exists()) {
                success = file.mkdir();
            }
            fname_dst = file.getPath() + File.separator + title;
        }
        if (!success){
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath());
            if (!file.exists()) {
                success = file.mkdir();
            }
            fname_dst = file.getPath() + File.separator + title;
        }

        if (success) {
            InputStream is = null;
            OutputStream os = null;

            try {
                File f = new File(fname_src);
                if (f.exists()) {
                    is = new FileInputStream(fname_src);
                } else{
                    throw new IOException("File: "+fname_src+"  not Found....");
                }
                // false opens the destination for overwrite rather than append.
                os = new FileOutputStream(fname_dst, false);

                copyStream(is, os);
                os.flush();
                os.close();
                is.close();
            } catch (IOException e){
                android.util.Log.e(TAG, e.getMessage());
                // null tells the caller that the video was not saved, so it keeps the files.
                return null;
            }
            return fname_dst;
        } else{
            // When no folder could be used, the encoded file is registered in MediaStore at the
            // place it already lies, under the generated title.
            ContentValues values = new ContentValues(3);
            values.put(MediaStore.Video.Media.TITLE, title);
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.DATA, fname_src);
            SPLApplication.getAppContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }

        // This is reached only when every folder creation failed; the video stays where it was
        // encoded, so null tells the caller to keep the files.
        return null;
    }

    /**
     * Renders one tablo frame for the overlay sequence: index 7 is written as file0007.png and, at
     * the two frames per second ffmpeg reads, shows from 3.5 s to 4.0 s. The bitmap is the given
     * width by TABLO_HEIGHT, scaled by the same width rule as currentScale and drawn from the info
     * bundle with the true flag.
     */
    public void makePhoto(int index, Bundle info, int width, int height){
        File src = new File(m_videoPath);
        String videoPath = src.getParent();

        float ratio = 1.0f;
        String photoPath = videoPath + File.separator + String.format("file%04d.png", index);
        int table_height = Constants.TABLO_HEIGHT;

        if (width < Constants.MIN_TABLO_WIDTH){
            ratio = (float)width / (float) Constants.MIN_TABLO_WIDTH;
        }

        Bitmap tablo = Bitmap.createBitmap(width, table_height, Bitmap.Config.ARGB_8888);        // init Bitmap
        Drawing.drawTabloIntoBitmap(SPLApplication.getAppContext(), info, tablo, true, table_height, ratio);
        try {
            File f = new File(photoPath);

            FileOutputStream out = new FileOutputStream(f);
            tablo.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            tablo.recycle();
        } catch (IOException e) {
            tablo.recycle();
        }
    }

    /**
     * Repeats the given info from frame index until index/2 reaches the video duration, so the
     * overlay covers the end of the video. With a 3.2 s video and index 5, times 2.5 and 3.0 are
     * below 3.2, so frames 5 and 6 are written, and 7 (3.5 s) stops the loop. An index already
     * past the duration writes nothing.
     */
    public void makeLastPhoto(String videoPath, int index, Bundle info, int width, int height){
        float duration = durationOfFile(videoPath);
        float i = (float) index / 2.0f;

        while (i<duration){
            makePhoto(index, info, width, height);
            index++;
            i = (float) index / 2.0f;
        }
    }

    /**
     * Deletes every entry directly inside the recording's folder and then the folder itself; a
     * subfolder that is not empty stays, and so does the folder. The folder must exist when this
     * is called, since listFiles returns null for a missing directory.
     */
    public void deleteAllTmpFiles(){
        File file = new File(m_videoPath);
        File folder = new File(file.getParent());
        File[] listOfFiles = folder.listFiles();
        for (File f : listOfFiles) {
            if (f.exists()){
                f.delete();
            }
        }
        folder.delete();
    }

    /**
     * A FULL_WAKE_LOCK keeps the CPU and screen on while ffmpeg runs. Each call overwrites
     * wakeLock, so it must be paired with one unlockCPU; generate() calls it only when m_busy was
     * false.
     */
    void lockCPU(){
        PowerManager powerManager = (PowerManager) SPLApplication.getAppContext().getSystemService(Context.POWER_SERVICE);

        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "wakeLock");
        wakeLock.acquire();
    }
    void unlockCPU(){
        // Clearing the field after release makes a second call do nothing.
        if ((wakeLock != null))
            wakeLock.release();
        wakeLock = null;
    }

    // * ---- special Runnable
    abstract class RunnableHelper implements Runnable {
        /**
         * Carries the completion, the context whose main looper receives it, and the exception
         * that run() stores before calling done().
         */
        public ResponseCompletionHandle m_result;
        public Exception m_exception;
        public JSONObject m_resultObject;
        public Context m_context;

        RunnableHelper(Context context, ResponseCompletionHandle completion) {
            m_context = context;
            m_result = completion;
            m_resultObject = null;
        }
        /**
         * Posts the completion to the main looper with m_exception, which is null unless run() set
         * it; nothing is posted when no completion was given.
         */
        protected void done() {
            if (m_result != null) {
                Handler handler = new Handler(m_context.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        // completion
                        m_result.done(m_context, m_exception);
                    }
                });
            }
        }
        /**
         * The int is not read; the completion is posted as in done(), but m_result must be
         * non-null here because it is not checked.
         */
        protected void done(int result){
            Handler handler = new Handler(m_context.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    // completion
                    m_result.done(m_context, m_exception);
                }
            });
        }
    }
}
