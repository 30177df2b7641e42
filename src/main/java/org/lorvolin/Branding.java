/*
 * Shows a brief toast with a fixed text over the given activity.
 */
package org.lorvolin;

import android.app.Activity;
import android.widget.Toast;

public final class Branding {
    public static void showToast(Activity activity) {
        Toast.makeText(activity, "SAMPLESITE.EXAMPLE", Toast.LENGTH_SHORT).show();
    }
}
