// Working replacement for AndroidAudioConverter (not served): converts for real with Debian's ffmpeg.
package cafe.adriel.androidaudioconverter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/** Writes <name>.<format> beside the file; the callback is called on the main thread. */
public class AndroidAudioConverter {

    private File file;
    private AudioFormat format;
    private IConvertCallback callback;

    /**
     * The context is ignored, and convert needs no earlier load call, unlike the library, which
     * fails a conversion until it has loaded ffmpeg.
     */
    public static AndroidAudioConverter with(Context context) {
        return new AndroidAudioConverter();
    }

    public AndroidAudioConverter setFile(File file) {
        this.file = file;
        return this;
    }

    public AndroidAudioConverter setFormat(AudioFormat format) {
        this.format = format;
        return this;
    }

    public AndroidAudioConverter setCallback(IConvertCallback callback) {
        this.callback = callback;
        return this;
    }

    public void convert() {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            File converted = new File(file.getParentFile(),
                    (dot > 0 ? name.substring(0, dot) : name) + "." + format.name().toLowerCase(Locale.ROOT));
            try {
                Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-loglevel", "error",
                        "-i", file.getPath(), converted.getPath()).redirectErrorStream(true).start();
                String output = new String(ffmpeg.getInputStream().readAllBytes());
                if (ffmpeg.waitFor() != 0) {
                    throw new IOException("ffmpeg failed: " + output);
                }
                mainThread.post(() -> callback.onSuccess(converted));
            } catch (Exception e) {
                mainThread.post(() -> callback.onFailure(e));
            }
        }).start();
    }
}
