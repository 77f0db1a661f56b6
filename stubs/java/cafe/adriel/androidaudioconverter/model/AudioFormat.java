// Working replacement for AndroidAudioConverter (not served): converts for real with Debian's ffmpeg.
package cafe.adriel.androidaudioconverter.model;

public enum AudioFormat {
    MP3
}
