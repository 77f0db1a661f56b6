// Working replacement for AndroidAudioConverter (not served): converts for real with Debian's ffmpeg.
package cafe.adriel.androidaudioconverter.callback;

import java.io.File;

public interface IConvertCallback {
    void onSuccess(File convertedFile);
    void onFailure(Exception error);
}
