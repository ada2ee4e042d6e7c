/*
 * Stand-in for the Toasty library (es.dmoral:toasty), which is not served here. It has only the
 * members the app calls: custom(...) builds a plain android.widget.Toast around a TextView, and
 * Config.getInstance().allowQueue(boolean).apply() decides whether a new toast cancels the last.
 */
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.TextView;
import android.widget.Toast;

public class Toasty {
    private static boolean allowQueue = true;
    private static Toast lastToast;

    /**
     * The text is drawn in textColor on a tintColor background when shouldTint is set (the app
     * shows no icon). duration is Toast.LENGTH_SHORT (0) or LENGTH_LONG.
     */
    public static Toast custom(Context context, CharSequence text, Drawable icon, int tintColor,
                               int textColor, int duration, boolean withIcon, boolean shouldTint) {
        Toast toast = new Toast(context);
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(textColor);
        if (shouldTint) {
            view.setBackgroundColor(tintColor);
        }
        toast.setView(view);
        toast.setDuration(duration);
        if (!allowQueue) {
            if (lastToast != null) {
                lastToast.cancel();
            }
            lastToast = toast;
        }
        return toast;
    }

    public static class Config {
        private boolean allowQueue = Toasty.allowQueue;

        public static Config getInstance() {
            return new Config();
        }

        public Config allowQueue(boolean allowQueue) {
            this.allowQueue = allowQueue;
            return this;
        }

        public void apply() {
            Toasty.allowQueue = allowQueue;
        }
    }
}
