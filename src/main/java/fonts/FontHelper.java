package fonts;

import android.content.Context;
import android.graphics.Typeface;

/** The app's font, loaded once from assets and shared by every screen. */
public class FontHelper {
    private static Typeface typeface;

    public static Typeface getTypeface(Context context) {
        // Only the first caller's context is used to load the font; later contexts are ignored.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DejaVuSans.ttf");
        }
        return typeface;
    }
}
