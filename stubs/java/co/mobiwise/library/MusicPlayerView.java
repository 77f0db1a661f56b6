// Replacement for the MusicPlayerView library view (not served): a plain view that keeps its rotating state,
// grey when stopped and green while rotating. It draws no cover and no progress.
package co.mobiwise.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class MusicPlayerView extends View {

    private boolean rotating;
    private String coverURL;
    private int max;

    public MusicPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        stop();
    }

    public boolean isRotating() {
        return rotating;
    }

    public void start() {
        rotating = true;
        setBackgroundColor(Color.rgb(46, 125, 50));
    }

    public void stop() {
        rotating = false;
        setBackgroundColor(Color.GRAY);
    }

    public void setCoverURL(String coverURL) {
        this.coverURL = coverURL;
    }

    public void setMax(int max) {
        this.max = max;
    }
}
