/*
 * Keeps the "color" preference and a Context in static fields. From them it picks one of several
 * background drawables and recreates an activity when the stored choice has changed. init must run
 * before the other methods, because both read the static fields it sets.
 */
package imaging;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;

import com.melnerex.reshapeme.R;

public class BackgroundController {

    /**
     * Last seen value of the "color" preference; it defaults to "1" when the preference is unset.
     */
    private static String colorKey;

    private static Context context;

    public static void init(Context ctx) {
        context = ctx;
        colorKey = PreferenceManager.getDefaultSharedPreferences(ctx).getString("color", "1");
    }

    private static boolean hasColorChanged() {
        String newKey = PreferenceManager.getDefaultSharedPreferences(context).getString("color", "1");
        // The stored key is updated before returning true, so the recreated activity's
        // applyBackground sees the new value and the next check returns false.
        if (!colorKey.equals(newKey)) {
            colorKey = newKey;
            return true;
        }
        return false;
    }

    public static void recreateIfChanged(Activity activity) {
        if (hasColorChanged()) {
            activity.recreate();
        }
    }

    public static void applyBackground(View rootView) {
        Drawable bg;
        switch (colorKey) {
            case "2":
                bg = context.getResources().getDrawable(R.drawable.bg2);
                break;
            case "3":
                bg = context.getResources().getDrawable(R.drawable.bg3);
                break;
            case "4":
                bg = context.getResources().getDrawable(R.drawable.bg4);
                break;
            case "5":
                // Key "5" maps to bg1, not to a bg5 resource.
                bg = context.getResources().getDrawable(R.drawable.bg1);
                break;
            // Key "1", and any unrecognised key, fall through to the default bg drawable.
            case "1":
            default:
                bg = context.getResources().getDrawable(R.drawable.bg);
                break;
        }
        rootView.setBackground(bg);
    }
}
