/*
 * A test used as a launcher. It serves stubs/site through ReplacementServer and routes https
 * requests to it with Loopback. It then builds the activity named by the "start" property and
 * prints the texts on screen and in any open dialog. For each ";"-separated text in "click", it
 * finds that view in the open dialog or else on the screen, clicks it, lets the app settle and
 * prints again. The server is closed when the test ends.
 */
package com.melbetec.port;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melbetec.port.stub.ReplacementServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: mvn -q test -Dtest=Start -Dstart=com.melbetec.port.LauncherActivity
 * [-Dclick="text;text"]. Starts the activity as Android would, with the outside servers replaced by
 * the loopback server on stubs/site, clicks the views (or the open dialog's list rows) whose text is
 * given, in turn, and prints the texts on the screen (and in the open dialog) after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The folder is relative to the working directory, so the command must run from the
        // project root.
        try (ReplacementServer server = new ReplacementServer(new File("stubs/site"))) {
            // Routing is set before the activity is built, so its first requests already reach the
            // loopback server.
            Loopback.route(server);
            // The in-game HUD reposts a frame callback every frame: let frames follow the clock.
            org.robolectric.shadows.ShadowChoreographer.setPaused(true);
            // Defaults to LauncherActivity; asSubclass throws when the named class is not an
            // Activity.
            Class<? extends Activity> type = Class.forName(System.getProperty("start",
                    LauncherActivity.class.getName())).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            settle();
            print("started " + type.getSimpleName(), controller.get());
            String clicks = System.getProperty("click", "");
            // An empty property means no clicks; otherwise each ";"-separated text is one step, in
            // order.
            for (String text : clicks.isEmpty() ? new String[0] : clicks.split(";")) {
                View target = find(Views.root(controller.get()), text);
                if (target == null) {
                    throw new AssertionError("nothing on the screen reads \"" + text + "\"");
                }
                Views.click(target);
                settle();
                print("clicked \"" + text + "\"", controller.get());
            }
        }
    }

    private static void settle() throws InterruptedException {
        // 20 rounds, each advancing the main looper's clock by 100 ms and sleeping 100 ms of real
        // time, give about 2 s of each for background work and the UI work it posts.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    private static View find(View view, String text) {
        // Text is compared after trim, so labels with surrounding spaces still match.
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
            // A label that is not clickable stands for its parent view, unless it has no View
            // parent or sits directly in a list, where Views.click clicks the row through the
            // list.
            return view.isClickable() || !(view.getParent() instanceof View) || view.getParent() instanceof AdapterView
                    ? view : (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(String step, Activity activity) {
        // Each step prints a "== step" header, then every visible non-empty text, indented two
        // spaces.
        StringBuilder out = new StringBuilder("== " + step + "\n");
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("-- dialog\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        System.out.print(out);
    }

    private static void texts(View view, StringBuilder out) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
