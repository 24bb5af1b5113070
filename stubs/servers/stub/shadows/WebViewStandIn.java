package stub.shadows;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView's web engine, which renders nothing here: Robolectric's WebView shadow (it records what is
 * loaded), with a capturePicture() that gives a Picture of the view's measured size (the engine sets its frame, so it
 * stays 0 here) showing the address it loaded, black on white, where the engine would give the rendered page. Listed
 * in the app package's robolectric.properties.
 */
@Implements(WebView.class)
public class WebViewStandIn extends ShadowWebView {

    /**
     * Draws only the loaded address, where WebView draws the rendered page.
     */
    @Implementation
    protected Picture capturePicture() {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(realView.getMeasuredWidth(), realView.getMeasuredHeight());
        canvas.drawColor(Color.WHITE);
        Paint text = new Paint();
        text.setTextSize(24);
        canvas.drawText(String.valueOf(getLastLoadedUrl()), 16, 40, text);
        picture.endRecording();
        return picture;
    }
}
