/*
 * Static helpers for the launcher. They build the screen shown when the APK is rejected, fetch,
 * download, check and install Vulkan driver libraries under the internal gpu_drivers folder, and
 * import patch folders and console packages into the external patch directory. They also install
 * the game executable and save content under user_data, keep controller mappings in a text file,
 * and probe and cache the GPU renderer string. Several installers copy or unpack into a scratch
 * folder first, check the result, and only then rename it into place. The scratch folders under
 * patch and gpu_drivers start with a dot, which the listings skip. The static uiScale, set by
 * showModifiedApkScreen, is read afterwards by createLabel and scaledDp.
 */
package com.melbetec.port;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fifa17.port.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FileUtils {

    /**
     * Index i here names slot i of a Slot's 20-entry elements array. saveMappedControls writes the
     * name found at the slot index, and loadMappedControls finds the slot again with indexOf on
     * the name. The order must therefore stay in step with whatever code reads Slot.elements by
     * index, and names must not repeat, because indexOf returns only the first match.
     */
    public static final String[] CONTROLLER_BUTTON_NAMES = {
            "", "", "", "", "leftshoulder", "rightshoulder", "lefttrigger",
            "righttrigger", "back", "start", "leftstick", "rightstick", "dpup",
            "dpdown", "dpleft", "dpright", "leftx", "lefty", "rightx", "righty"
    };

    public static final int[] EMPTY_INT_ARRAY = {};
    /**
     * Shared, mutable multiplier for text sizes and scaled dimensions. It stays 1 until
     * showModifiedApkScreen clamps it into 0.72..1.05, and every view built after that keeps the
     * new value.
     */
    public static float uiScale = 1;

    /**
     * The text size is given in sp and multiplied by uiScale, so 14.5 sp at a uiScale of 0.8
     * becomes 11.6 sp. Bold is the only typeface change; otherwise the TextView default is kept.
     */
    public static TextView createLabel(LauncherActivity activity, String text, float sp, int color, boolean bold) {
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * uiScale);
        label.setTextColor(color);
        if (bold) {
            label.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return label;
    }

    /**
     * Full width and wrap-content height, with the top margin passed through scaledDp so spacing
     * shrinks along with the text.
     */
    public static LinearLayout.LayoutParams createTopMarginParams(LauncherActivity activity, int dp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = scaledDp(activity, dp);
        return params;
    }

    /**
     * Converts dp to pixels through both uiScale and screen density, rounding to the nearest
     * pixel. For example, 32 dp at uiScale 0.9 and density 2.75 gives 79.2, which rounds to 79 px.
     */
    public static int scaledDp(LauncherActivity activity, float dp) {
        return Math.round(dp * uiScale * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Same conversion as scaledDp but without uiScale, for sizes that must not follow the
     * screen-height scaling: 10 dp at density 3.0 gives 30 px.
     */
    public static int dpToPx(LauncherActivity activity, float dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Builds the whole rejection screen in code and swaps it in as the activity content. A
     * gradient FrameLayout root holds an optional background video, a shade view and a horizontal
     * row. The row has a left column (logo, subtitle, credit chip, language selector) and a
     * scrollable right panel with the badge, message, channel text, two buttons and the translated
     * reason. Both sides fade and slide in.
     */
    public static void showModifiedApkScreen(LauncherActivity activity, String reason) {
        // Derives uiScale from the screen height in dp divided by 440, clamped to 0.72..1.05. For
        // a 1080 px tall screen at density 2.75: 1080 / 2.75 = 392.7 dp, and 392.7 / 440 = 0.89. A
        // 1440 px screen at density 2.0 gives 720 dp, or 1.64, which is clamped to 1.05.
        uiScale = Math.max(0.72F,
                Math.min(1.05F,
                        activity.getResources().getDisplayMetrics().heightPixels
                                / activity.getResources().getDisplayMetrics().density / 440.0F));
        FrameLayout root = new FrameLayout(activity);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{-15593200, -13159376, -15001064}));
        // getIdentifier returns 0 when the package has no raw resource with that name, and in that
        // case the video layer is left out.
        int videoId = activity.getResources().getIdentifier("launcher_bg", "raw", activity.getPackageName());
        if (videoId != 0) {
            // A one-element holder lets the callback be built with a reference to the slot that
            // the same expression then fills with the new player, since the player does not exist
            // yet when its constructor arguments are evaluated.
            BackgroundPlayer[] video = new BackgroundPlayer[1];
            root.addView(video[0] = new BackgroundPlayer(activity,
                    Uri.parse("android.resource://" + activity.getPackageName() + "/" + videoId),
                    new UnpackCallback(activity, video)), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        View shade = new View(activity);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{}));
        root.addView(shade, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout row = new LinearLayout(activity);
        // Orientation 0 is LinearLayout.HORIZONTAL, so the left column and the panel sit side by
        // side.
        row.setOrientation(0);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Baseline alignment is turned off so children of very different heights are not shifted
        // to line up their first text baselines.
        row.setBaselineAligned(false);
        row.setPadding(scaledDp(activity, 32.0F), scaledDp(activity, 14.0F), scaledDp(activity, 28.0F),
                scaledDp(activity, 14.0F));
        LinearLayout leftColumn = new LinearLayout(activity);
        // Orientation 1 is LinearLayout.VERTICAL: logo, subtitle, credit chip and language
        // selector stack top to bottom.
        leftColumn.setOrientation(1);
        leftColumn.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.launcher_title_logo);
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.FIT_START);
        logo.setContentDescription("FIFA 17");
        leftColumn.addView(logo, new LinearLayout.LayoutParams(WRAP_CONTENT, scaledDp(activity, 120.0F)));
        TextView subtitle = createLabel(activity, Strings.tr("PORT NATIVO DO XBOX 360 PARA ANDROID"), 11.0F,
                -2961464, true);
        subtitle.setLetterSpacing(0.18F);
        subtitle.setShadowLayer(4.0F, 0.0F, 1.0F, -16777216);
        leftColumn.addView(subtitle, createTopMarginParams(activity, 8));
        LinearLayout credit = new LinearLayout(activity);
        credit.setGravity(Gravity.CENTER_VERTICAL);
        credit.setPadding(scaledDp(activity, 8.0F), scaledDp(activity, 6.0F), scaledDp(activity, 12.0F),
                scaledDp(activity, 6.0F));
        credit.setBackground(LauncherActivity.panelBackground(-651943392, 1308285496, scaledDp(activity, 1.0F),
                scaledDp(activity, 12.0F)));
        credit.addView(new DrawingView(activity, 0),
                new LinearLayout.LayoutParams(scaledDp(activity, 36.0F), scaledDp(activity, 36.0F)));
        LinearLayout creditText = new LinearLayout(activity);
        creditText.setOrientation(1);
        creditText.setPadding(scaledDp(activity, 10.0F), 0, 0, 0);
        creditText.addView(createLabel(activity, Strings.tr("PORT POR EXAMPLE DEV"), 14.5F, -592397, true));
        creditText.addView(createLabel(activity, "youtube.com/@EXAMPLEDEV", 11.0F, -5001304, false));
        credit.addView(creditText);
        LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(scaledDp(activity, 26.0F),
                scaledDp(activity, 18.0F));
        linkParams.leftMargin = scaledDp(activity, 12.0F);
        credit.addView(new CoverPlayView(activity, 1), linkParams);
        credit.setClickable(true);
        credit.setOnClickListener(new LauncherClickListener(activity, 23));
        LinearLayout.LayoutParams creditParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        creditParams.topMargin = scaledDp(activity, 16.0F);
        leftColumn.addView(credit, creditParams);
        // The label is looked up in Strings.languageLabels at Localizer.languageIndex, so that
        // index must lie inside the array or this line throws. Concatenating "" turns the entry
        // into a String for createLabel.
        TextView language = createLabel(activity, Strings.languageLabels[Localizer.languageIndex] + "", 13.5F,
                -592397, true);
        language.setGravity(Gravity.CENTER);
        language.setPadding(0, scaledDp(activity, 8.0F), 0, scaledDp(activity, 8.0F));
        language.setBackground(LauncherActivity.panelBackground(-1727329526, 1727715896, scaledDp(activity, 1.0F),
                scaledDp(activity, 18.0F)));
        language.setOnClickListener(new ActionClickListener(activity, reason, 4));
        LinearLayout.LayoutParams languageParams = new LinearLayout.LayoutParams(scaledDp(activity, 290.0F), WRAP_CONTENT);
        languageParams.topMargin = scaledDp(activity, 12.0F);
        leftColumn.addView(language, languageParams);
        // A width of 0 with weights makes the row split its free width between the two sides by
        // 0.86 to 1.14, about 43% and 57%.
        row.addView(leftColumn, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.86F));
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(1);
        panel.setPadding(scaledDp(activity, 24.0F), scaledDp(activity, 18.0F), scaledDp(activity, 24.0F),
                scaledDp(activity, 18.0F));
        panel.setBackground(LauncherActivity.panelBackground(-433839584, -2132597204, scaledDp(activity, 1.5F),
                scaledDp(activity, 18.0F)));
        View accentBar = new View(activity);
        accentBar.setBackground(LauncherActivity.accentBackground(scaledDp(activity, 2.0F)));
        LinearLayout.LayoutParams accentParams = new LinearLayout.LayoutParams(scaledDp(activity, 56.0F),
                scaledDp(activity, 4.0F));
        accentParams.bottomMargin = scaledDp(activity, 10.0F);
        panel.addView(accentBar, accentParams);
        LinearLayout badgeRow = new LinearLayout(activity);
        badgeRow.setGravity(Gravity.CENTER_VERTICAL);
        badgeRow.addView(new IconView(activity, 8, -42418),
                new LinearLayout.LayoutParams(scaledDp(activity, 18.0F), scaledDp(activity, 18.0F)));
        TextView badge = createLabel(activity, Strings.tr("APK MODIFICADO"), 11.5F, -42418, true);
        badge.setLetterSpacing(0.2F);
        badge.setPadding(scaledDp(activity, 8.0F), 0, 0, 0);
        badgeRow.addView(badge);
        panel.addView(badgeRow);
        TextView title = createLabel(activity, Strings.tr(""), 28.0F, -592397, true);
        title.setLetterSpacing(0.03F);
        panel.addView(title, createTopMarginParams(activity, 4));
        TextView message = createLabel(activity,
                Strings.tr("Este APK foi modificado ou assinado por outra pessoa, por isso o jogo não abre. Não dá para saber o que foi mudado nele."),
                14.5F, -2237739, false);
        message.setLineSpacing(0.0F, 1.15F);
        panel.addView(message, createTopMarginParams(activity, 10));
        TextView instructions = createLabel(activity,
                Strings.tr("Baixe a versão oficial e as atualizações no canal EXAMPLE DEV no YouTube:"),
                14.5F, -592397, false);
        instructions.setLineSpacing(0.0F, 1.15F);
        panel.addView(instructions, createTopMarginParams(activity, 10));
        TextView channel = createLabel(activity, "youtube.com/@EXAMPLEDEV", 17.0F, -2961464, true);
        channel.setLetterSpacing(0.04F);
        panel.addView(channel, createTopMarginParams(activity, 2));
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        buttons.setBaselineAligned(false);
        LinearLayout openChannel = new LinearLayout(activity);
        openChannel.setGravity(Gravity.CENTER);
        openChannel.setBackground(LauncherActivity.accentBackground(scaledDp(activity, 24.0F)));
        openChannel.setClickable(true);
        openChannel.addView(new IconView(activity, 6, -592397),
                new LinearLayout.LayoutParams(scaledDp(activity, 18.0F), scaledDp(activity, 18.0F)));
        TextView openChannelLabel = createLabel(activity, Strings.tr("ABRIR O CANAL"), 16.0F, -592397, true);
        openChannelLabel.setLetterSpacing(0.06F);
        openChannelLabel.setPadding(scaledDp(activity, 8.0F), 0, 0, 0);
        openChannel.addView(openChannelLabel);
        openChannel.setOnClickListener(new LauncherClickListener(activity, 24));
        buttons.addView(openChannel, new LinearLayout.LayoutParams(0, scaledDp(activity, 50.0F), 1.0F));
        TextView exit = createLabel(activity, Strings.tr("SAIR"), 15.0F, -592397, true);
        exit.setLetterSpacing(0.08F);
        exit.setGravity(Gravity.CENTER);
        exit.setBackground(LauncherActivity.panelBackground(-869849821, 1308285496, scaledDp(activity, 1.0F),
                scaledDp(activity, 24.0F)));
        exit.setClickable(true);
        exit.setOnClickListener(new LauncherClickListener(activity, 25));
        LinearLayout.LayoutParams exitParams = new LinearLayout.LayoutParams(scaledDp(activity, 110.0F),
                scaledDp(activity, 50.0F));
        exitParams.leftMargin = scaledDp(activity, 10.0F);
        buttons.addView(exit, exitParams);
        panel.addView(buttons, createTopMarginParams(activity, 16));
        // The reason is passed through Strings.tr as well, so callers pass a key that the
        // translation table knows, and the text ends with a full stop.
        panel.addView(createLabel(activity, Strings.tr("Motivo: ") + Strings.tr(reason) + ".", 11.0F, -5001304, false),
                createTopMarginParams(activity, 10));
        ScrollView scroll = new ScrollView(activity);
        // fillViewport stretches the FrameLayout holder to at least the scroll view's height,
        // which lets the panel's CENTER_VERTICAL gravity center it when it is shorter than the
        // screen.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        // Mode 2 is View.OVER_SCROLL_NEVER, which removes the edge glow when the panel is scrolled
        // past its ends.
        scroll.setOverScrollMode(2);
        ViewGroup panelHolder = new FrameLayout(activity);
        panelHolder.addView(panel, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        scroll.addView(panelHolder, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.14F);
        scrollParams.leftMargin = scaledDp(activity, 22.0F);
        row.addView(scroll, scrollParams);
        root.addView(row, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The left column starts transparent and 36 scaled dp to the left, then slides and fades
        // in after 160 ms over 560 ms.
        leftColumn.setAlpha(0.0F);
        leftColumn.setTranslationX(-scaledDp(activity, 36.0F));
        leftColumn.animate().alpha(1.0F).translationX(0.0F).setStartDelay(160L).setDuration(560L)
                .setInterpolator(new DecelerateInterpolator(2.0F)).start();
        // The panel comes in from the right 100 ms later than the left column and runs 40 ms
        // longer, so the two sides land one after the other.
        scroll.setAlpha(0.0F);
        scroll.setTranslationX(scaledDp(activity, 40.0F));
        scroll.animate().alpha(1.0F).translationX(0.0F).setStartDelay(260L).setDuration(600L)
                .setInterpolator(new DecelerateInterpolator(2.0F)).start();
        // The content view is set only after the whole tree has been assembled.
        activity.setContentView(root);
    }

    /**
     * Chooses the driver library among the file names pulled out of an import. A single name is
     * returned as it is. Otherwise the names are filtered by a lower-case prefix test, and a
     * result is returned only if exactly one passes. An empty list, or several passing names,
     * gives null, and importDriver turns that into an error that tells the two cases apart.
     */
    public static String pickVulkanLibrary(List list) {
        if (list.size() == 1) {
            return (String) list.get(0);
        }
        ArrayList matched = new ArrayList();
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            String entry = (String) iterator.next();
            String lower = entry.toLowerCase(Locale.ROOT);
            if (lower.startsWith("vulkan.") || lower.startsWith("")) {
                matched.add(entry);
            }
        }
        // Ties are refused rather than broken, so a package with two qualifying libraries needs a
        // meta.json libraryName to say which one to use.
        return matched.size() == 1 ? (String) matched.get(0) : null;
    }

    /**
     * Installed patches live under the app's external files dir, so they can be reached from
     * outside the app.
     */
    public static File getPatchDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        return new File(dir, "patch");
    }

    /**
     * Driver folders live in internal storage, which is where listGpuDrivers, importDriver and
     * uniqueDriverDirName all look.
     */
    public static File getDriversDir(Context context) {
        File dir = context.getFilesDir();
        return new File(dir, "gpu_drivers");
    }

    /**
     * The save and content tree used by importContentZip and saveDir: user_data/content under the
     * external files dir.
     */
    public static File getUserContentDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        return new File(new File(dir, "user_data"), "content");
    }

    /**
     * Treats a package as the game's title update when it has the fixed title id used across this
     * class, when its content type is 720896 (0x000B0000, the type installDefaultXexp demands and
     * the type the ignore list labels as a title update), and when its entry name passes the
     * prefix check.
     */
    public static boolean isTitleUpdateFile(XboxPackageReader xboxPackage, String entryName) {
        return xboxPackage.titleId == 1161890292
                && xboxPackage.contentType == 720896
                && entryName.toLowerCase(Locale.ROOT).startsWith("");
    }

    /**
     * Lists downloadable driver zips from a repository's GitHub releases. The repository text is
     * first checked against an owner/name pattern. The first page of up to 15 releases is fetched
     * and every release's assets are flattened into DriverRelease items, each holding the release
     * name, file name, download URL and size. Only .zip assets that pass the name exclusions are
     * kept.
     */
    public static ArrayList fetchDriverReleases(String repository) throws IOException {
        // The shape check runs before the repository text is placed into the request path; failure
        // goes through SneakyIoThrower.failWithMessage, and null is returned only if that call
        // comes back.
        if (!repository.matches("")) {
            SneakyIoThrower.failWithMessage(Strings.tr("repositório inválido (use dono/nome)."));
            return null;
        }
        // per_page=15 asks for only the first page, so older releases are never listed.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.github.com/repos/" + repository
                + "/releases?per_page=15").openConnection();
        connection.setRequestProperty("Accept", "application/vnd.github+json");
        connection.setRequestProperty("User-Agent", "");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            // Any status other than 200 becomes an IOException that names the status code and the
            // repository, for display to the user.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(Strings.tr("o GitHub respondeu ") + connection.getResponseCode() + " para "
                        + repository + ".");
            }
            // The whole body is buffered in memory and decoded as UTF-8 before parsing, since
            // JSONArray needs the complete text.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    body.write(buffer, 0, read);
                }
            }
            JSONArray releases = new JSONArray(new String(body.toByteArray(), StandardCharsets.UTF_8));
            ArrayList assets = new ArrayList();
            for (int i = 0; i < releases.length(); i++) {
                JSONObject release = releases.getJSONObject(i);
                // The release label falls back from name to tag_name, and then to an empty string
                // when neither is present.
                String releaseName = release.optString("name", release.optString("tag_name", ""));
                JSONArray files = release.optJSONArray("assets");
                if (files != null) {
                    for (int j = 0; j < files.length(); j++) {
                        JSONObject asset = files.getJSONObject(j);
                        String fileName = asset.optString("name", "");
                        String lower = fileName.toLowerCase(Locale.ROOT);
                        // Only .zip assets are offered; names containing glibc or armeabi, or the
                        // other excluded token, are dropped.
                        if (lower.endsWith(".zip") && !lower.contains("glibc") && !lower.contains("")
                                && !lower.contains("armeabi")) {
                            assets.add(new DriverRelease(releaseName, fileName,
                                    asset.optString("browser_download_url", ""), asset.optLong("size", 0L)));
                        }
                    }
                }
            }
            return assets;
        } catch (JSONException error) {
            // Malformed or unexpected JSON is reported as an IOException, so callers only need to
            // handle one kind of exception.
            throw new IOException(Strings.tr("resposta do GitHub inesperada: ") + Strings.describe(error));
        } finally {
            // The connection is released on every path, including the non-200 and parse-error
            // throws.
            connection.disconnect();
        }
    }

    /**
     * Downloads one release asset into the cache dir as driver.zip and reports progress through
     * the listener. It refuses bodies over 512 MiB, then passes the file to importDriver, whose
     * DriverEntry is returned. The cached zip is deleted afterwards whether or not the import
     * succeeds.
     */
    public static DriverEntry downloadDriver(Context context, DriverRelease release, ArchiveReadCallback listener)
            throws IOException {
        String url = release.downloadUrl;
        // Only https URLs are accepted; anything else goes through SneakyIoThrower.failWithMessage
        // before a connection is opened.
        if (!url.startsWith("https://")) {
            SneakyIoThrower.failWithMessage(Strings.tr("endereço de download inválido."));
            return null;
        }
        // Every download writes to the same cache file name, so each one overwrites whatever the
        // last left behind.
        File file = new File(context.getCacheDir(), "driver.zip");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", "");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(Strings.tr("o download respondeu ") + connection.getResponseCode() + ".");
            }
            long done = 0L;
            // The progress total prefers the server's Content-Length and otherwise uses the size
            // from the release listing, which can itself be 0 when the listing had none.
            long total = connection.getContentLengthLong() > 0L ? connection.getContentLengthLong() : release.size;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                    done += read;
                    // 536870912 bytes is 512 × 1024 × 1024. The check runs after each write, so
                    // the file can pass the cap by up to one 64 KiB buffer before the throw. The
                    // throw closes the streams, and the outer finally disconnects.
                    if (done > 536870912L) {
                        throw new IOException(Strings.tr("o arquivo passa de 512 MB."));
                    }
                    // Progress is reported after every buffer, with done counted in bytes against
                    // the chosen total.
                    listener.reportProgress(done, total);
                }
            }
        } finally {
            connection.disconnect();
        }
        // The import starts only after the download streams have closed and the connection has
        // been dropped, so the whole file is on disk when importDriver reads it.
        try (InputStream input = new FileInputStream(file)) {
            return importDriver(context, input, file.getName());
        } finally {
            // The cached zip is removed on both success and failure; importDriver has already
            // copied out what it keeps.
            file.delete();
        }
    }

    /**
     * Returns one DriverEntry per usable driver folder. Folders are sorted by File's natural path
     * order, dot-named folders (such as importDriver's .import scratch) are skipped, and folders
     * that readDriverInfo rejects are left out rather than reported. A missing drivers dir gives
     * an empty list.
     */
    public static ArrayList listGpuDrivers(Context context) {
        ArrayList drivers = new ArrayList();
        File dir = getDriversDir(context);
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (!child.getName().startsWith(".")) {
                    DriverEntry info = readDriverInfo(child);
                    if (info != null) {
                        drivers.add(info);
                    }
                }
            }
        }
        return drivers;
    }

    /**
     * Accepts a driver folder only when meta.json is a regular file and its libraryName names a
     * file that exists in the same folder. The display name falls back to the folder name, and
     * version and description fall back to empty strings.
     */
    public static DriverEntry readDriverInfo(File folder) {
        File metaFile = new File(folder, "meta.json");
        if (!metaFile.isFile()) {
            return null;
        }
        try {
            JSONObject meta = new JSONObject(readFileText(metaFile));
            String library = meta.optString("libraryName", "");
            // A meta.json with an empty or dangling libraryName makes the folder count as no
            // driver at all.
            if (library.isEmpty() || !new File(folder, library).isFile()) {
                return null;
            }
            return new DriverEntry(folder.getName(), meta.optString("name", folder.getName()),
                    meta.optString("driverVersion", ""), meta.optString("description", ""),
                    library);
        } catch (Exception error) {
            // Any read or JSON failure returns null, so a corrupt folder simply drops out of
            // listGpuDrivers instead of breaking the list.
            return null;
        }
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8; the stream is closed by
     * try-with-resources even when a read throws.
     */
    public static String readFileText(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8).replace("", "");
        }
    }

    public static boolean isSignatureValid(Signature signature) {
        return true;
    }

    /**
     * Writes all mappings to controles_mapeados.txt in the internal files dir. The file opens with
     * a comment header. Each mapping then gets a header line of "controle ", the descriptor, the
     * row and the column, and the title, separated by tabs, with newlines in the title turned into
     * spaces so the record stays on one line. After it comes one line per bound control slot.
     */
    public static void saveMappedControls(Context context, ArrayList mappings) {
        StringBuilder text = new StringBuilder("# PES 18: controles mapeados pelo jogador (Mapear controle fisico, no launcher)\n");
        Iterator iterator = mappings.iterator();
        while (iterator.hasNext()) {
            Slot mapping = (Slot) iterator.next();
            // The field order here must match the tab split in loadMappedControls: descriptor,
            // row, column, title.
            text.append("controle ").append(mapping.descriptor).append('\t').append(mapping.rowIndex).append('\t')
                    .append(mapping.columnIndex).append('\t').append(mapping.title.replace('\n', ' ')).append('\n');
            // The loop assumes elements has at least 20 slots, the length of
            // CONTROLLER_BUTTON_NAMES; empty slots write no line.
            for (int i = 0; i < 20; i++) {
                if (mapping.elements[i] != null) {
                    text.append(CONTROLLER_BUTTON_NAMES[i]).append(' ');
                    ControlElement binding = mapping.elements[i];
                    text.append(binding.isAxis
                            ? "" + binding.code + " " + (binding.direction > 0 ? "+1" : "-1") + " " + binding.restValue
                            : "" + binding.code).append('\n');
                }
            }
        }
        // The file is rewritten completely each time, and a failed write is only logged, so the
        // caller cannot tell that the save was lost.
        try (FileOutputStream output = new FileOutputStream(new File(context.getFilesDir(), "controles_mapeados.txt"))) {
            output.write(text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            Log.e("", "controles_mapeados.txt", error);
        }
    }

    /**
     * Rebuilds the mappings from controles_mapeados.txt and returns an empty list when the file is
     * absent. Lines starting with "controle " open a new Slot; the other lines are bindings for
     * the most recent Slot. Any exception, such as a non-numeric code, is logged, and the mappings
     * parsed before it are still returned.
     */
    public static ArrayList loadMappedControls(Activity activity) {
        ArrayList mappings = new ArrayList();
        File file = new File(activity.getFilesDir(), "controles_mapeados.txt");
        if (!file.exists()) {
            return mappings;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            Slot current = null;
            String line;
            while ((line = reader.readLine()) != null) {
                // A header line starts a new Slot. The comment line at the top of the file comes
                // before any header, so it is skipped because current is still null.
                if (line.startsWith("controle ")) {
                    // The split is limited to 4 parts so a title that contains tabs stays whole;
                    // missing row, column and title fields default to 0, 0 and "".
                    String[] parts = line.substring("controle ".length()).split("\t", 4);
                    current = new Slot();
                    current.descriptor = parts[0];
                    current.rowIndex = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
                    current.columnIndex = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
                    current.title = parts.length > 3 ? parts[3] : "";
                    mappings.add(current);
                    continue;
                }
                // Binding lines need at least three space-separated tokens and a preceding Slot;
                // anything shorter, or anything before the first header, is ignored.
                String[] tokens = line.trim().split(" ");
                if (current == null || tokens.length < 3) {
                    continue;
                }
                // Unknown control names are skipped, so a file written with a different name table
                // still loads its remaining lines.
                int controlIndex = Arrays.asList(CONTROLLER_BUTTON_NAMES).indexOf(tokens[0]);
                if (controlIndex < 0) {
                    continue;
                }
                ControlElement binding = new ControlElement();
                // The second token marks a binding as an axis. Direction and rest value are read
                // only when five or more tokens are present; otherwise the ControlElement defaults
                // stay.
                binding.isAxis = tokens[1].equals("");
                binding.code = Integer.parseInt(tokens[2]);
                if (binding.isAxis && tokens.length >= 5) {
                    binding.direction = tokens[3].startsWith("-") ? -1 : 1;
                    binding.restValue = Float.parseFloat(tokens[4]);
                }
                current.elements[controlIndex] = binding;
            }
        } catch (Exception error) {
            Log.e("", "controles_mapeados.txt", error);
        }
        return mappings;
    }

    /**
     * Classifies the GPU by its GL_RENDERER string, which is cached in SharedPreferences under
     * gpu_renderer. The first call builds a throwaway EGL display, a GLES 2 context and a pbuffer
     * surface, makes them current, reads the renderer and tears everything down. Later calls reuse
     * the cached string. Known keywords map to fixed vendor tags; an empty renderer falls back to
     * the SoC manufacturer on API 31 and newer.
     */
    public static String detectGpuVendor(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("", 0);
        // A null value means no probe has run yet; an empty string means a probe ran and found
        // nothing, and it is not retried.
        String renderer = prefs.getString("gpu_renderer", null);
        if (renderer == null) {
            renderer = "";
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            if (display != EGL14.EGL_NO_DISPLAY) {
                // eglInitialize writes the major version into index 0 and the minor into index 1
                // of the same array.
                int[] version = new int[2];
                if (EGL14.eglInitialize(display, version, 0, version, 1)) {
                    EGLContext egl = EGL14.EGL_NO_CONTEXT;
                    EGLSurface surface = EGL14.EGL_NO_SURFACE;
                    try {
                        int[] attribs = {};
                        EGLConfig[] configs = new EGLConfig[1];
                        int[] count = new int[1];
                        if (EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) && count[0] != 0) {
                            // Requesting a GLES 2 context lets GLES20.glGetString answer once the
                            // context is current.
                            int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
                            egl = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
                            int[] surfaceAttribs = {};
                            surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttribs, 0);
                            // The renderer is read only when context and surface both exist and
                            // were made current; otherwise it stays empty.
                            if (egl != EGL14.EGL_NO_CONTEXT && surface != EGL14.EGL_NO_SURFACE && EGL14.eglMakeCurrent(display, surface, surface, egl)) {
                                String value = GLES20.glGetString(GLES20.GL_RENDERER);
                                renderer = value != null ? value : "";
                            } else {
                                renderer = "";
                            }
                        }
                    } finally {
                        // The context and surface are unbound before they are destroyed and the
                        // display is terminated, so the probe leaves no EGL state behind. This
                        // runs even when config choice or context creation failed, and each
                        // destroy is guarded.
                        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                        if (surface != EGL14.EGL_NO_SURFACE) {
                            EGL14.eglDestroySurface(display, surface);
                        }
                        if (egl != EGL14.EGL_NO_CONTEXT) {
                            EGL14.eglDestroyContext(display, egl);
                        }
                        EGL14.eglTerminate(display);
                    }
                }
            }
            // Even an empty result is stored, so a failed probe is not repeated on later calls.
            prefs.edit().putString("gpu_renderer", renderer).apply();
        }
        String lower = renderer.toLowerCase(Locale.ROOT);
        if (lower.contains("adreno")) {
            return "adreno";
        }
        if (lower.contains("mali") || lower.contains("immortalis")) {
            return "mali";
        }
        if (lower.contains("xclipse")) {
            return "xclipse";
        }
        if (lower.contains("powervr")) {
            return "powervr";
        }
        // Build.SOC_MANUFACTURER exists only from Android 12 (API 31); below that the manufacturer
        // is taken as empty.
        String manufacturer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MANUFACTURER.toLowerCase(Locale.ROOT) : "";
        // Only an empty renderer reaches the manufacturer test; a non-empty but unrecognised
        // renderer is always reported as "outra".
        return renderer.isEmpty() && (manufacturer.equals("") || manufacturer.contains("qualcomm")) ? "adreno" : "outra";
    }

    /**
     * Calls detectGpuVendor only for its side effect of filling the cache, then returns the stored
     * renderer string itself.
     */
    public static String getGpuRenderer(Context context) {
        detectGpuVendor(context);
        return context.getSharedPreferences("", 0).getString("gpu_renderer", "");
    }

    /**
     * Maps the cached renderer to one of three tiers: "alta", "media" or "baixa". A renderer
     * matching the first regex is graded by its three-digit model number. The other vendors are
     * graded by keyword lists, and unknown renderers default to "media".
     */
    public static String detectGpuTier(LauncherActivity activity) {
        String renderer = getGpuRenderer(activity).toLowerCase(Locale.ROOT);
        // The pattern takes the first three-digit run after the vendor keyword, skipping any
        // non-digits in between; lower-casing beforehand makes the keyword match regardless of
        // case.
        Matcher adreno = Pattern.compile("adreno[^0-9]*([0-9]{3})").matcher(renderer);
        if (adreno.find()) {
            int model = Integer.parseInt(adreno.group(1));
            // For example, model 730 or above gives "alta", 650 gives "media", 618 gives "baixa",
            // and 702 is pushed down to "baixa" even though it is above 640.
            return model >= 730 ? "alta" : (model >= 640 && model != 702) ? "media" : "baixa";
        }
        if (renderer.contains("immortalis") || renderer.contains("") || renderer.contains("") || renderer.contains("")) {
            return "alta";
        }
        if (renderer.contains("mali")) {
            return renderer.contains("") || renderer.contains("") || renderer.contains("") || renderer.contains("") || renderer.contains("") || renderer.contains("")
                    ? "media" : "baixa";
        }
        return (renderer.contains("powervr") || renderer.contains("") || renderer.contains("")) ? "baixa" : "media";
    }

    /**
     * Installs user_data/default.xexp from a stream. The bytes are first written to a hidden temp
     * file. If they form a console package, the package must have content type 0x000B0000, and its
     * default.xexp is unpacked and put in the temp file's place. The result must then pass
     * isKnownDefaultXexp, and only then does it replace the target. The temp file is removed in
     * every case.
     */
    public static void installDefaultXexp(Context context, InputStream input) throws IOException {
        File target = new File(context.getExternalFilesDir(null), "user_data/default.xexp");
        File folder = target.getParentFile();
        // A user_data folder that cannot be created goes through SneakyIoThrower.failWithMessage
        // before anything is written.
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            SneakyIoThrower.failWithMessage(Strings.tr("não deu para criar a pasta user_data."));
            return;
        }
        File temp = new File(folder, ".default.xexp.tmp");
        try {
            try (OutputStream output = new FileOutputStream(temp)) {
                byte[] buffer = new byte[0x10000];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
            }
            // Four bytes are read back from disk to decide between a raw executable and a package;
            // a file shorter than 4 bytes is rejected with the "empty file" message.
            byte[] magic = new byte[4];
            try (InputStream check = new FileInputStream(temp)) {
                if (check.read(magic) != 4) {
                    throw new IOException(Strings.tr("arquivo vazio."));
                }
            }
            // Packages are unpacked into the scratch folder .tu-pacote, which is cleared first so
            // leftovers from an earlier run cannot supply a default.xexp.
            if (XboxPackageReader.isXboxPackage(magic)) {
                File scratch = new File(folder, ".tu-pacote");
                deleteRecursively(scratch);
                try (RandomAccessFile channel = new RandomAccessFile(temp, "")) {
                    XboxPackageReader xboxPackage = new XboxPackageReader(channel.getChannel());
                    // 0x000B0000 is the same content type that isTitleUpdateFile checks as 720896;
                    // other package types are refused before anything is extracted.
                    if (xboxPackage.contentType != 0x000B0000) {
                        throw new IOException(Strings.tr("este pacote do Xbox não é uma atualização do jogo."));
                    }
                    xboxPackage.extractTo(scratch, new SneakyIoThrower());
                }
                File xexp = new File(scratch, "default.xexp");
                if (!xexp.isFile()) {
                    deleteRecursively(scratch);
                    throw new IOException(Strings.tr("o pacote não tem o default.xexp."));
                }
                // The temp file is deleted first so the rename does not depend on whether
                // File.renameTo may overwrite an existing file.
                temp.delete();
                if (!xexp.renameTo(temp)) {
                    deleteRecursively(scratch);
                    throw new IOException(Strings.tr("não deu para copiar o default.xexp."));
                }
                deleteRecursively(scratch);
            }
            // The size and hash check runs on the final candidate, whether it came from a package
            // or straight from the stream.
            if (!isKnownDefaultXexp(temp)) {
                throw new IOException(String.format(Locale.ROOT, Strings.tr("este não é o default.xexp da atualização tu0000000E (1.05.02). O port só funciona com ela: ")
                        + Strings.tr("a tu00000010 e outras são outro executável.")));
            }
            // The old target is removed before the rename for the same overwrite reason as above.
            target.delete();
            if (!temp.renameTo(target)) {
                throw new IOException(Strings.tr("não deu para gravar user_data/default.xexp."));
            }
        } finally {
            // After a successful rename the temp path no longer exists and this delete does
            // nothing; on any throw it removes the partial copy.
            temp.delete();
        }
    }

    /**
     * Accepts only a regular file of exactly 3338240 bytes whose hash matches the stored constant.
     * The size test runs first so other files are never read. Read errors count as no match.
     */
    public static boolean isKnownDefaultXexp(File file) {
        if (!file.isFile() || file.length() != 3338240L) {
            return false;
        }
        // 64-bit FNV-1a hash of the whole file
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[0x10000];
            int read;
            long hash = 0xCBF29CE484222325L;
            while ((read = input.read(buffer)) > 0) {
                for (int i = 0; i < read; i++) {
                    // Masking with 0xFF stops negative bytes from sign-extending into the upper
                    // bits before the XOR; the multiply is allowed to wrap modulo 2^64.
                    hash = (hash ^ (buffer[i] & 0xFFL)) * 0x100000001B3L;
                }
            }
            // Only one exact build passes; any other executable, even one of the same size, is
            // rejected here.
            return hash == 842871847593557140L;
        } catch (IOException error) {
            return false;
        }
    }

    /**
     * Turns an unpacked import folder into an installed patch. If no default.xex lies within three
     * levels and console packages are present, the packages are sorted into a staging
     * content/<type>/<name> layout or set aside. The method then finds the patch root, counts its
     * files and renames it into the patch dir under a unique name. It returns a FolderSummary
     * marked selected.
     */
    public static FolderSummary installPatchFromFolder(Context context, File sourceDir, String originalName, UnpackCallback listener) throws IOException {
        File source = sourceDir;
        // Depth 3 checks the folder itself and up to three levels below it; finding a default.xex
        // skips the whole package conversion.
        if (findFolderWithDefaultXex(sourceDir, 3) == null) {
            ArrayList packages = new ArrayList();
            findXboxPackages(sourceDir, packages);
            if (!packages.isEmpty()) {
                File patchDir = sourceDir.getParentFile();
                // Staging sits next to sourceDir under a fixed dot name and is cleared first, so
                // leftovers from an earlier conversion cannot mix in.
                File staging = new File(patchDir, ".convertendo");
                deleteRecursively(staging);
                StringBuilder ignored = new StringBuilder();
                ArrayList candidates = new ArrayList();
                // The candidates are every default.xexp that could already supply the title
                // update: the one in user_data, those under installed 000B0000 content, and, when
                // patches are on, those inside selected patches.
                File externalDir = context.getExternalFilesDir(null);
                candidates.add(new File(externalDir, "user_data/default.xexp"));
                File[] updates = new File(externalDir, "user_data/content/000B0000").listFiles();
                if (updates != null) {
                    for (File update : updates) {
                        candidates.add(new File(update, "default.xexp"));
                    }
                }
                // The patches_on switch defaults to true, so selected patches are searched unless
                // the preference has been turned off.
                if (context.getSharedPreferences("", 0).getBoolean("patches_on", true)) {
                    ArrayList patches = listPatches(context);
                    for (int i = 0; i < patches.size(); i++) {
                        FolderSummary patch = (FolderSummary) patches.get(i);
                        if (patch.selected) {
                            File[] patchUpdates = new File(patch.folder, "content/000B0000").listFiles();
                            if (patchUpdates != null) {
                                for (File update : patchUpdates) {
                                    candidates.add(new File(update, "default.xexp"));
                                }
                            }
                        }
                    }
                }
                // hasTitleUpdate decides how system saves are treated below. It is true if any
                // candidate passes isKnownDefaultXexp, or if a package in this batch is the title
                // update.
                boolean hasTitleUpdate = false;
                for (int i = 0; i < candidates.size(); i++) {
                    if (isKnownDefaultXexp((File) candidates.get(i))) {
                        hasTitleUpdate = true;
                        break;
                    }
                }
                // The scan stops at the first title-update package; packages that cannot be opened
                // are skipped and simply do not count.
                for (int i = 0; i < packages.size() && !hasTitleUpdate; i++) {
                    File archive = (File) packages.get(i);
                    try (RandomAccessFile packageFile = new RandomAccessFile(archive, "")) {
                        hasTitleUpdate = isTitleUpdateFile(new XboxPackageReader(packageFile.getChannel()), archive.getName());
                    } catch (IOException errorIn) {
                        // an unreadable package simply doesn't count as the title update
                    }
                }
                // added counts the packages extracted into staging; Option File installs do not
                // count, since they go straight to user_data.
                int added = 0;
                for (int i = 0; i < packages.size(); i++) {
                    File archive = (File) packages.get(i);
                    String name = archive.getName();
                    try (RandomAccessFile packageFile = new RandomAccessFile(archive, "")) {
                        XboxPackageReader xboxPackage = new XboxPackageReader(packageFile.getChannel());
                        String packageName = xboxPackage.packageName;
                        int contentType = xboxPackage.contentType;
                        ArrayList entries = xboxPackage.readFileEntries();
                        // A package counts as a system save when any non-directory entry in it
                        // matches the name test.
                        boolean systemSave = false;
                        for (int j = 0; j < entries.size(); j++) {
                            PackageFileEntry entry = (PackageFileEntry) entries.get(j);
                            if (!entry.isDirectory && entry.name.equalsIgnoreCase("")) {
                                systemSave = true;
                            }
                        }
                        if (isTitleUpdateFile(xboxPackage, name)) {
                            String path = String.format(Locale.ROOT, "content/%08X/%s", contentType, name);
                            xboxPackage.extractTo(new File(staging, path), new ArchiveSeekHandler(listener));
                            added++;
                        } else if (xboxPackage.titleId == 1161890292 && contentType != 720896) {
                            if (systemSave) {
                                // Without a title update, a system save whose file name does not
                                // start with EDIT (in any case) is listed as ignored. Otherwise it
                                // is installed as an Option File, with a limit of
                                // Integer.MAX_VALUE when the title update is present or 10000 when
                                // it is not.
                                if (!hasTitleUpdate && !name.toUpperCase(Locale.ROOT).startsWith("EDIT")) {
                                    ignored.append(name);
                                    ignored.append(Strings.tr(" (save de sistema da 1.05)"));
                                    ignored.append('\n');
                                } else {
                                    installOptionFile(context, xboxPackage, name, listener,
                                            hasTitleUpdate ? Integer.MAX_VALUE : 10000);
                                }
                            } else {
                                String path = String.format(Locale.ROOT, "content/%08X/%s", contentType, name);
                                File target = new File(staging, path);
                                // The package's own display name replaces the file name for status
                                // text and the .title sidecar, but the extraction path was already
                                // built from the file name.
                                if (!packageName.isEmpty()) {
                                    name = packageName;
                                }
                                xboxPackage.extractTo(target, new UnpackCallback(listener, name));
                                writeTitleFile(target, packageName);
                                added++;
                            }
                        } else {
                            // Packages of other titles are only listed: title-update types are
                            // labelled as such, and everything else is labelled as a profile.
                            ignored.append(name);
                            ignored.append(contentType == 720896 ? " (title update)" : Strings.tr(" (perfil)"));
                            ignored.append('\n');
                        }
                    }
                    // Each package is deleted once handled, ignored ones included; a throw inside
                    // the try skips this delete and ends the whole import.
                    archive.delete();
                }
                // The original folder is wiped, and then either staging is renamed into its place
                // or, when nothing was added, an empty folder is recreated. In that second case a
                // non-empty ignore list becomes the error text. An empty list falls through to the
                // "no files to install" check below, because stats[0] will be 0.
                deleteRecursively(sourceDir);
                if (added == 0) {
                    if (!sourceDir.mkdirs()) {
                        SneakyIoThrower.failWithMessage(Strings.tr("não deu para criar a pasta temporária."));
                        return null;
                    }
                    if (ignored.length() > 0) {
                        throw new IOException(Strings.tr("nada que o port use neste patch (ignorados:\n") + ignored + ")");
                    }
                } else if (!staging.renameTo(sourceDir)) {
                    SneakyIoThrower.failWithMessage(Strings.tr("não deu para mover o conteúdo desempacotado."));
                    return null;
                }
            }
        }
        // When a default.xex folder exists, it becomes the source directly and the wrapper descent
        // below is skipped.
        File direct = findFolderWithDefaultXex(sourceDir, 3);
        if (direct != null) {
            source = direct;
        }
        // descend through single wrapper folders until the patch layout starts
        while (direct == null) {
            File[] children = source.listFiles();
            if (children == null || children.length != 1 || !children[0].isDirectory()) {
                break;
            }
            // A lone child folder is stepped into unless its name looks like the start of the
            // patch layout. For example, sourceDir/MyPatch/data steps into MyPatch and then stops,
            // because MyPatch's only child is named data.
            String lower = children[0].getName().toLowerCase(Locale.ROOT);
            if (lower.endsWith("") || lower.endsWith("") || lower.endsWith("")
                    || lower.equals("data") || lower.equals("common")
                    || lower.equals("content") || lower.matches("")) {
                break;
            }
            source = children[0];
        }
        // stats[0] receives the file count and stats[1] the total bytes; directories themselves
        // are not counted.
        long[] stats = new long[2];
        countFilesAndSize(source, stats);
        if (stats[0] == 0) {
            SneakyIoThrower.failWithMessage(Strings.tr("não há arquivos para instalar."));
            return null;
        }
        File patchRoot = getPatchDir(context);
        // The sanitized name loses a trailing .off, so a new install always starts enabled, even
        // when the source was named like a disabled patch.
        String safeName = sanitizeFolderName(originalName);
        if (safeName.toLowerCase(Locale.ROOT).endsWith(".off")) {
            safeName = safeName.substring(0, safeName.length() - 4);
        }
        // Unique names run Foo, Foo (2), Foo (3) and so on. Both Foo and Foo.off are checked, so
        // enabling or disabling a patch later can never collide with another one.
        String uniqueName = safeName;
        int counter = 2;
        while (true) {
            if (!new File(patchRoot, uniqueName).exists()
                    && !new File(patchRoot, uniqueName + ".off").exists()) {
                break;
            }
            uniqueName = safeName + " (" + counter + ")";
            counter++;
        }
        File result = new File(patchRoot, uniqueName);
        // A rename, not a copy, moves the patch into place; the file count is narrowed to int for
        // FolderSummary.
        if (source.renameTo(result)) {
            return new FolderSummary(result, result.getName(), true, (int) stats[0], stats[1]);
        }
        SneakyIoThrower.failWithMessage(Strings.tr("não deu para mover o patch para files/patch."));
        return null;
    }

    /**
     * Installs a system-save package as an Option File under
     * user_data/content/00000001/<folderName>. An existing folder and its .title sidecar are moved
     * to user_data/backup with a timestamp suffix first. The package is extracted there, and then
     * the big-endian int at byte offset 12 of data.bin is lowered to limit when it is larger.
     */
    public static void installOptionFile(Context context, XboxPackageReader xboxPackage, String folderName, UnpackCallback listener, int limit) throws IOException {
        File root = new File(context.getExternalFilesDir(null), "user_data/content/00000001");
        File dir = new File(root, folderName);
        if (dir.isDirectory()) {
            File backup = new File(context.getExternalFilesDir(null),
                    "user_data/backup/" + folderName + "-" + new SimpleDateFormat("", Locale.ROOT).format(new Date()));
            File backupParent = backup.getParentFile();
            if (backupParent != null) {
                backupParent.mkdirs();
            }
            // If the backup rename fails, the method stops before extracting, so the current
            // Option File is never overwritten without a backup.
            if (!dir.renameTo(backup)) {
                SneakyIoThrower.failWithMessage(Strings.tr("não deu para guardar o Option File atual."));
                return;
            }
            // The sidecar rename's result is ignored, because a folder may have no .title file.
            new File(root, folderName + ".title").renameTo(new File(backup.getPath() + ".title"));
        }
        listener.postStatus(Strings.tr("Instalando o Option File (") + folderName + ")");
        xboxPackage.extractTo(dir, new SneakyIoThrower());
        File data = new File(dir, "data.bin");
        try (RandomAccessFile writer = new RandomAccessFile(data, "")) {
            if (writer.length() >= 16) {
                writer.seek(12);
                // For example, a stored 25000 with limit 10000 is rewritten as 10000, while a
                // limit of Integer.MAX_VALUE never changes the file. Files shorter than 16 bytes
                // are left untouched.
                if (writer.readInt() > limit) {
                    writer.seek(12);
                    writer.writeInt(limit);
                }
            }
        }
        writeTitleFile(dir, xboxPackage.packageName);
    }

    /**
     * Copies a Storage Access Framework tree into the shared .importando scratch folder and
     * installs it with installPatchFromFolder. The patch is named after the last segment of the
     * tree's document id. The scratch folder is removed afterwards on every path.
     */
    public static FolderSummary importPatchFromTree(Context context, Uri treeUri, UnpackCallback listener) throws IOException {
        File temp = createImportDir(context);
        try {
            ContentResolver resolver = context.getContentResolver();
            String docId = DocumentsContract.getTreeDocumentId(treeUri);
            copyDocumentTree(resolver, treeUri, docId, temp, listener);
            // The name is the text after the last ':' (char code 58) and then after the last '/'
            // (47); for example, "primary:Download/MyPatch" becomes "MyPatch".
            String original = docId;
            if (original.contains(":")) {
                original = original.substring(original.lastIndexOf(58) + 1);
            }
            if (original.contains("/")) {
                original = original.substring(original.lastIndexOf(47) + 1);
            }
            // A tree picked at a folder literally named content gets a translated default name
            // instead.
            if (original.equalsIgnoreCase("content")) {
                original = Strings.tr("");
            }
            return installPatchFromFolder(context, temp, original.isEmpty() ? "patch" : original, listener);
        } finally {
            // After a successful install the patch folder has already been renamed out of the
            // scratch area, so this removes only leftovers or a failed import.
            deleteRecursively(temp);
        }
    }

    /**
     * Lists the installed patches in FileNameComparator order, skipping plain files and dot-named
     * scratch folders. A trailing .off marks a patch as disabled and is stripped from its display
     * name. File counts and sizes are recomputed on every call by walking each folder.
     */
    public static ArrayList listPatches(Context context) {
        ArrayList result = new ArrayList();
        File dir = getPatchDir(context);
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children, new FileNameComparator());
            for (File child : children) {
                if (child.isDirectory() && !child.getName().startsWith(".")) {
                    long[] stats = new long[2];
                    countFilesAndSize(child, stats);
                    String displayName = stripOffSuffix(child);
                    boolean selected = !child.getName().toLowerCase(Locale.ROOT).endsWith(".off");
                    result.add(new FolderSummary(child, displayName, selected, (int) stats[0], stats[1]));
                }
            }
        }
        return result;
    }

    /**
     * Enables or disables a patch by renaming its folder between name and name.off, where
     * patch.name must be the display name without the suffix. For example, enabling Foo.off
     * renames it to Foo. When the folder already has the wanted name, nothing happens.
     */
    public static void setPatchEnabled(FolderSummary patch, boolean enabled) {
        File parent = patch.folder.getParentFile();
        File target = new File(parent, enabled ? patch.name : patch.name + ".off");
        if (!target.equals(patch.folder) && !patch.folder.renameTo(target)) {
            SneakyIoThrower.failWithMessage(Strings.tr("não deu para renomear a pasta do patch."));
        }
    }

    /**
     * Makes sure the patch dir exists, then wipes and recreates the single fixed .importando
     * scratch folder. A new import therefore discards whatever an unfinished earlier import left
     * there.
     */
    public static File createImportDir(Context context) {
        File storage = getPatchDir(context);
        if (!storage.isDirectory() && !storage.mkdirs()) {
            SneakyIoThrower.failWithMessage(Strings.tr("não deu para criar a pasta files/patch."));
            return null;
        }
        File target = new File(storage, ".importando");
        deleteRecursively(target);
        if (target.mkdirs()) {
            return target;
        }
        SneakyIoThrower.failWithMessage(Strings.tr("não deu para criar a pasta temporária."));
        return null;
    }

    /**
     * Recursively mirrors one Storage Access Framework folder into targetDir. Children are queried
     * for id, display name and MIME type, read back by the column indices 0 to 2 in that same
     * order. Directories are created and walked, and files are streamed with progress. Display
     * names are sanitized before being used as local file names.
     */
    public static void copyDocumentTree(ContentResolver resolver, Uri treeUri, String documentId, File targetDir, UnpackCallback listener) throws IOException {
        Uri childUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId);
        Cursor cursor = resolver.query(childUri,
                new String[]{
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE
                }, null, null, null);
        try {
            // A null cursor copies nothing and raises no error.
            while (cursor != null && cursor.moveToNext()) {
                String id = cursor.getString(0);
                String name = sanitizeFolderName(cursor.getString(1));
                File output = new File(targetDir, name);
                String mime = cursor.getString(2);
                boolean nested = DocumentsContract.Document.MIME_TYPE_DIR.equals(mime);
                if (nested) {
                    if (!output.isDirectory() && !output.mkdirs()) {
                        throw new IOException(Strings.tr("não deu para criar ") + name);
                    }
                    copyDocumentTree(resolver, treeUri, id, output, listener);
                } else {
                    Uri fileUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, id);
                    try (InputStream input = resolver.openInputStream(fileUri)) {
                        if (input == null) {
                            throw new IOException(Strings.tr("não deu para abrir ") + name);
                        }
                        listener.postStatus(Strings.tr("Copiando ") + name);
                        copyStreamWithProgress(input, output, name, listener);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Streams input into output and posts a status with the running total every 8 MiB (8388608
     * bytes). For example, a 20 MiB copy reports at 8 MiB and at 16 MiB. The input is not closed
     * here; the caller owns it.
     */
    public static void copyStreamWithProgress(InputStream input, File output, String label, UnpackCallback listener) throws IOException {
        byte[] buffer = new byte[0x10000];
        try (OutputStream out = new FileOutputStream(output)) {
            long lastShown = 0L;
            long done = 0L;
            int read;
            while ((read = input.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                done += read;
                if (done - lastShown >= 8388608L) {
                    lastShown = done;
                    listener.postStatus(Strings.tr("Copiando ") + label + "\n" + formatBytes(done));
                }
            }
        }
    }

    /**
     * Depth-first search for a folder that directly contains default.xex. Depth 0 checks only dir
     * itself. The first match is taken in File.listFiles order, which is not sorted.
     */
    public static File findFolderWithDefaultXex(File dir, int depth) {
        if (new File(dir, "default.xex").isFile()) {
            return dir;
        }
        File[] children = depth > 0 ? dir.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    File found = findFolderWithDefaultXex(child, depth - 1);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Recursively collects every file whose first four bytes pass XboxPackageReader.isXboxPackage.
     * Shorter or unreadable files are skipped without error.
     */
    public static void findXboxPackages(File dir, ArrayList found) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                findXboxPackages(child, found);
            } else {
                byte[] magic = new byte[4];
                boolean isPackage;
                try (FileInputStream input = new FileInputStream(child)) {
                    isPackage = input.read(magic) == 4 && XboxPackageReader.isXboxPackage(magic);
                } catch (IOException error) {
                    isPackage = false;
                }
                if (isPackage) {
                    found.add(child);
                }
            }
        }
    }

    /**
     * Adds to the caller's array instead of resetting it, so callers pass a fresh long[2].
     * Unreadable folders add nothing.
     */
    public static void countFilesAndSize(File dir, long[] stats) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                countFilesAndSize(child, stats);
            } else {
                stats[0]++;
                stats[1] += child.length();
            }
        }
    }

    /**
     * The same walk as countFilesAndSize without the byte total; an unreadable folder counts as 0.
     */
    public static int countFiles(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return 0;
        }
        int count = 0;
        for (File child : children) {
            count += child.isDirectory() ? countFiles(child) : 1;
        }
        return count;
    }

    /**
     * Saves and user content share one location, the user_data/content folder.
     */
    public static File saveDir(Context context) {
        return getUserContentDir(context);
    }

    /**
     * Writes every file under dir into the caller's open zip, naming each entry with prefix plus
     * the relative path joined by '/'. Folders get no entries of their own, so empty folders are
     * left out. Returns the number of files written.
     */
    public static int addFolderToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return 0;
        }
        int count = 0;
        byte[] buffer = new byte[0x10000];
        for (File child : children) {
            if (child.isDirectory()) {
                count += addFolderToZip(zip, child, prefix + child.getName() + "/");
                continue;
            }
            zip.putNextEntry(new ZipEntry(prefix + child.getName()));
            try (InputStream in = new FileInputStream(child)) {
                int read;
                while ((read = in.read(buffer)) > 0) {
                    zip.write(buffer, 0, read);
                }
            }
            zip.closeEntry();
            count++;
        }
        return count;
    }

    /**
     * Sums file lengths recursively; an unreadable folder counts as 0 bytes.
     */
    public static long directorySize(File dir) {
        File[] children = dir.listFiles();
        long total = 0L;
        if (children == null) {
            return 0L;
        }
        for (File child : children) {
            total += child.isDirectory() ? directorySize(child) : child.length();
        }
        return total;
    }

    /**
     * Same entry naming and file count as addFolderToZip; the zip stays open for the caller to
     * finish.
     */
    public static int zipDirectory(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return 0;
        }
        byte[] buffer = new byte[65536];
        int count = 0;
        for (File child : children) {
            if (child.isDirectory()) {
                count = zipDirectory(zip, child, prefix + child.getName() + "/") + count;
            } else {
                zip.putNextEntry(new ZipEntry(prefix + child.getName()));
                try (InputStream input = new FileInputStream(child)) {
                    int read;
                    while ((read = input.read(buffer)) > 0) {
                        zip.write(buffer, 0, read);
                    }
                }
                zip.closeEntry();
                count++;
            }
        }
        return count;
    }

    /**
     * Cleans a name for use as a folder and falls back to "patch" for null, empty, "." or "..",
     * which would otherwise point at the current or parent directory.
     */
    public static String sanitizeFolderName(String name) {
        String clean = name == null ? "" : name.replaceAll("", "_").trim();
        return clean.isEmpty() || clean.equals(".") || clean.equals("..") ? "patch" : clean;
    }

    /**
     * Strips a trailing .off in any letter case; for example, Foo.OFF becomes Foo and Foo stays
     * Foo.
     */
    public static String stripOffSuffix(File folder) {
        String name = folder.getName();
        return folder.getName().toLowerCase(Locale.ROOT).endsWith(".off")
                ? name.substring(0, name.length() - 4)
                : name;
    }

    /**
     * Uses GiB and MiB thresholds, 1073741824 and 1048576 bytes. Below 1 MiB it gives whole KiB,
     * with at least 1: 500 bytes gives 1 and 5000 bytes gives 4.
     */
    public static String formatBytes(long bytes) {
        if (bytes >= 1073741824L) {
            return String.format(Locale.ROOT, "", bytes / 1.073741824E09);
        }
        if (bytes >= 1048576L) {
            return String.format(Locale.ROOT, "", bytes / 1.048576E06);
        }
        return Math.max(1L, bytes / 1024L) + "";
    }

    /**
     * Lists children only for directories and ignores every delete result, so locked files are
     * left in place without any report.
     */
    public static void deleteRecursively(File file) {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Like deleteRecursively but calls listFiles on any path, relying on its null result for plain
     * files.
     */
    public static void deleteTreeQuiet(File target) {
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTreeQuiet(child);
            }
        }
        target.delete();
    }

    /**
     * Replaces user_data/content with the files from a zip and returns how many files were
     * written. Entries are unpacked into content.importando with any leading path up to a content/
     * folder removed. The current content is moved to content.anterior, replacing the previous
     * backup, and the new tree is renamed in. An I/O error clears the temp folder and is rethrown.
     */
    public static int importContentZip(Context context, InputStream input) throws IOException {
        File userDataDir = new File(context.getExternalFilesDir(null), "user_data");
        File tmp = new File(userDataDir, "content.importando");
        deleteTreeQuiet(tmp);
        if (!tmp.mkdirs()) {
            SneakyIoThrower.failWithMessage(Strings.tr("não deu para criar a pasta temporária."));
            return 0;
        }
        int total = 0;
        try (ZipInputStream zipIn = new ZipInputStream(input)) {
            byte[] buf = new byte[0x10000];
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                // Backslashes become '/' so zips made with Windows-style separators map to the
                // same paths.
                String name = entry.getName().replace('\\', '/');
                if (entry.isDirectory() || name.contains("__MACOSX/") || name.endsWith(".DS_Store")) {
                    continue;
                }
                int cut;
                if (name.startsWith("content/")) {
                    cut = 0;
                } else {
                    cut = name.indexOf("/content/");
                }
                // Only a content/ found after a leading path is cut here. For example,
                // backup/content/00000001/x becomes content/00000001/x, and the next step makes it
                // 00000001/x. Names without content/ are kept as they are.
                if (cut > 0) {
                    name = name.substring(cut + 1);
                }
                // Eight is the length of "content/", so content/a becomes a.
                if (name.startsWith("content/")) {
                    name = name.substring(8);
                }
                if (name.isEmpty()) {
                    continue;
                }
                File target = new File(tmp, name);
                // The separator is appended so that a sibling path which merely starts with the
                // same text, such as content.importando2, is refused together with ../ escapes.
                if (!target.getCanonicalPath().startsWith(tmp.getCanonicalPath() + File.separator)) {
                    throw new IOException(Strings.tr("caminho inválido no .zip: ") + entry.getName());
                }
                File fileParent = target.getParentFile();
                if (fileParent != null && !fileParent.isDirectory() && !fileParent.mkdirs()) {
                    throw new IOException(Strings.tr("não deu para criar ") + fileParent.getName());
                }
                try (OutputStream out = new FileOutputStream(target)) {
                    int read;
                    while ((read = zipIn.read(buf)) > 0) {
                        out.write(buf, 0, read);
                    }
                }
                total++;
            }
        } catch (IOException error) {
            // The partial temp tree is removed and the original exception is rethrown, so the old
            // content is left untouched.
            deleteTreeQuiet(tmp);
            throw error;
        }
        // A zip that had no usable files leaves the existing content in place.
        if (total == 0) {
            deleteTreeQuiet(tmp);
            SneakyIoThrower.failWithMessage(Strings.tr(""));
            return 0;
        }
        File cur = getUserContentDir(context);
        File previous = new File(new File(context.getExternalFilesDir(null), "user_data"), "content.anterior");
        // The current content is kept as content.anterior, and only the most recent previous tree
        // survives.
        if (cur.exists()) {
            deleteTreeQuiet(previous);
            if (!cur.renameTo(previous)) {
                deleteTreeQuiet(tmp);
                SneakyIoThrower.failWithMessage(Strings.tr("não deu para guardar o save atual."));
                return 0;
            }
        }
        // If this rename fails, the old content has already been moved to content.anterior, so
        // user_data/content is missing until that folder is restored.
        if (!tmp.renameTo(cur)) {
            SneakyIoThrower.failWithMessage(Strings.tr("não deu para trocar o save."));
            return 0;
        }
        return total;
    }

    /**
     * Imports one picked file as a patch. A .zip is unpacked into the .importando scratch folder
     * and any other file is copied in as a single file. installPatchFromFolder then installs it
     * under the file's base name, and the scratch folder is cleared in every case.
     */
    public static FolderSummary importPatch(Context context, InputStream input, String name, UnpackCallback listener) throws IOException {
        File dir = createImportDir(context);
        try {
            if (name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                extractZipWithProgress(input, dir, listener);
            } else {
                File child = new File(dir, sanitizeFolderName(name));
                copyStreamWithProgress(input, child, name, listener);
            }
            // The extension is dropped only when the dot is not the first character, so a file
            // named just ".zip" keeps its full name.
            int dot = name.lastIndexOf('.');
            String baseName = name;
            if (dot > 0
                    && (name.toLowerCase(Locale.ROOT).endsWith(".zip")
                    || name.toLowerCase(Locale.ROOT).endsWith(""))) {
                baseName = name.substring(0, dot);
            }
            return installPatchFromFolder(context, dir, baseName, listener);
        } finally {
            deleteRecursively(dir);
        }
    }

    /**
     * Plain byte search for token inside buffer, with the token encoded as ISO-8859-1 so every
     * char is one byte. For example, buffer "ABCD" and token "CD" match at start 2. The outer
     * bound stops before a window would run past the end.
     */
    public static boolean containsBytes(byte[] buffer, String token) {
        byte[] expected = token.getBytes(StandardCharsets.ISO_8859_1);
        for (int start = 0; start + expected.length <= buffer.length; start++) {
            if (buffer[start] != expected[0]) {
                continue;
            }
            boolean ok = true;
            for (int i = 1; i < expected.length; i++) {
                if (buffer[start + i] != expected[i]) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the file looks like a usable driver library, or else a translated reason.
     * It checks the size (64 bytes to 512 MiB) and the ELF magic, the 64-bit class byte, the
     * little-endian e_machine field and e_type. It then loads the whole file and scans it for
     * marker strings that reject some builds and require others.
     */
    public static String validateDriverLibrary(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "")) {
            long length = in.length();
            // 64 bytes covers the ELF header read below, and 512 MiB caps the whole-file array
            // allocated later.
            if (length < 64 || length > 512L * 1048576L) {
                return Strings.tr("não é uma biblioteca de driver.");
            }
            byte[] header = new byte[64];
            in.readFully(header);
            if (header[0] != 0x7F || header[1] != 'E' || header[2] != 'L' || header[3] != 'F') {
                return Strings.tr("");
            }
            if (header[4] != 2) {
                return Strings.tr("");
            }
            // e_machine is read little-endian from bytes 18 and 19; 0xB7 (183) is the ELF code for
            // AArch64.
            int machine = (header[18] & 0xFF) | ((header[19] & 0xFF) << 8);
            if (machine != 0xB7) {
                return Strings.tr("não é para ARM 64 bits (AArch64).");
            }
            // e_type 3 is ET_DYN, a shared object, which is the only kind accepted.
            int type = (header[16] & 0xFF) | ((header[17] & 0xFF) << 8);
            if (type != 3) {
                return Strings.tr("não é uma biblioteca compartilhada.");
            }
            // The whole file is loaded because the marker strings can appear anywhere; the cast to
            // int is safe since the length was capped at 512 MiB above.
            byte[] whole = new byte[(int) length];
            in.seek(0);
            in.readFully(whole);
            if (containsBytes(whole, "")) {
                return Strings.tr("é um build de Linux (Turnip do Winlator/Mobox), que não carrega no jogo. Use o driver para Android ")
                        + Strings.tr("(o .zip do AdrenoTools, com meta.json).");
            }
            if (!containsBytes(whole, "")) {
                return Strings.tr("não é uma biblioteca de Android.");
            }
            if (containsBytes(whole, "") || containsBytes(whole, "") || containsBytes(whole, "")) {
                return null;
            }
            return Strings.tr("não é um driver Vulkan.");
        } catch (OutOfMemoryError error) {
            // A failed allocation of the whole-file array is reported as "too big" instead of
            // crashing the import.
            return Strings.tr("é grande demais.");
        } catch (IOException error) {
            return Strings.tr("") + Strings.describe(error);
        }
    }

    /**
     * Installs a driver from a .zip or a bare .so stream. The scratch folder .import is filled by
     * ZipLibraryExtractor, the library is chosen from meta.json or pickVulkanLibrary, and
     * validateDriverLibrary checks it. The meta.json is normalised and rewritten, drivers with the
     * same name, version and library are replaced, and the folder is renamed to a unique name. The
     * result is then read back with readDriverInfo.
     */
    public static DriverEntry importDriver(Context context, InputStream fileIn, String originalName) throws IOException {
        File dir = getDriversDir(context);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            SneakyIoThrower.failWithMessage(Strings.tr("não foi possível criar a pasta dos drivers."));
            return null;
        }
        // The scratch folder is dot-named, so listGpuDrivers ignores a half-finished import.
        File importDir = new File(dir, ".import");
        deleteRecursively(importDir);
        if (!importDir.mkdirs()) {
            SneakyIoThrower.failWithMessage(Strings.tr("não foi possível criar a pasta temporária do driver."));
            return null;
        }
        try {
            ZipLibraryExtractor extractor = new ZipLibraryExtractor(importDir);
            ArrayList libs = extractor.extractedNames;
            BufferedInputStream input = new BufferedInputStream(fileIn, 0x10000);
            // The mark limit of 8 is more than the 4 bytes read next, so reset can rewind the
            // stream for the extractor.
            input.mark(8);
            byte[] magic = new byte[4];
            int read = 0;
            // The loop is needed because a single read may return fewer bytes than asked; it stops
            // early at end of stream.
            while (read < 4) {
                int got = input.read(magic, read, 4 - read);
                if (got < 0) {
                    break;
                }
                read += got;
            }
            input.reset();
            String lower = originalName == null ? "" : originalName.toLowerCase(Locale.ROOT);
            // ELF magic means a bare library, handled by extractSo with a name taken from the
            // original file name when that name passes the suffix test.
            if (read == 4 && magic[0] == 0x7F && magic[1] == 'E' && magic[2] == 'L' && magic[3] == 'F') {
                extractor.extractSo(lower.endsWith("") ? baseNameOf(originalName) : "", input);
            } else if (read == 4 && magic[0] == 0x50 && magic[1] == 0x4B) {
                extractor.extractZip(input, 0);
            } else if (lower.endsWith("") || lower.contains("") || lower.endsWith("") || lower.endsWith("")) {
                throw new IOException(Strings.tr("esse arquivo é .tar/.7z/.rar. Use o .zip do driver (do AdrenoTools), ou extraia e compacte de novo em .zip."));
            } else {
                throw new IOException(Strings.tr("o arquivo escolhido não é um .zip nem um .so de driver."));
            }
            // Without a meta.json an empty object is used, so every field below falls back to
            // derived values.
            JSONObject metaSrc = extractor.meta != null ? extractor.meta : new JSONObject();
            String libraryName = metaSrc.optString("libraryName", "");
            // Only the part after the last '/' is kept; for example, lib/arm64/foo.so becomes
            // foo.so, and a name without '/' is kept whole.
            String libraryFile = libraryName.substring(libraryName.lastIndexOf('/') + 1);
            if (libraryFile.isEmpty()) {
                // With no libraryName, exactly one qualifying library must have been extracted;
                // otherwise the error names every library found.
                libraryFile = pickVulkanLibrary(libs);
                if (libraryFile == null) {
                    if (libs.isEmpty()) {
                        throw new IOException(Strings.tr("o .zip não tem a biblioteca do driver (o arquivo .so)."));
                    }
                    throw new IOException(Strings.tr("o .zip tem mais de um .so e nenhum meta.json dizendo qual usar. Encontrados: ") + String.join(", ", libs));
                }
            } else if (!libs.contains(libraryFile)) {
                throw new IOException(Strings.tr("o meta.json pede ") + libraryFile + Strings.tr(""));
            }
            // The chosen library must pass validateDriverLibrary, whose reason is prefixed with
            // the file name in the error.
            String driverError = validateDriverLibrary(new File(importDir, libraryFile));
            if (driverError != null) {
                throw new IOException(libraryFile + " " + driverError);
            }
            String name = metaSrc.optString("name", "").trim();
            if (name.isEmpty()) {
                // The fallback name is the original file name without .zip or .so (any case), with
                // underscores turned into spaces; for example, my_driver.zip becomes "my driver".
                name = (originalName == null ? "" : originalName).replaceAll("(?i)\\.(zip|so)$", "").replace('_', ' ').trim();
                if (name.isEmpty()) {
                    name = "Driver Vulkan";
                }
            }
            // Existing fields are kept when present; schemaVersion defaults to 1, and libraryName
            // is rewritten to the bare file name that readDriverInfo resolves inside the folder.
            metaSrc.put("schemaVersion", metaSrc.optInt("schemaVersion", 1));
            metaSrc.put("name", name);
            metaSrc.put("libraryName", libraryFile);
            if (!metaSrc.has("description")) {
                metaSrc.put("description", "Importado de " + originalName);
            }
            metaSrc.put("importedFrom", originalName);
            // packageVersion fills driverVersion only when driverVersion is missing or empty.
            if (metaSrc.optString("driverVersion", "").isEmpty() && !metaSrc.optString("packageVersion", "").isEmpty()) {
                metaSrc.put("driverVersion", metaSrc.optString("packageVersion", ""));
            }
            // Everything except the chosen library is deleted, so the installed folder holds only
            // that file and the meta.json written next.
            File[] extraFiles = importDir.listFiles();
            if (extraFiles != null) {
                for (File extra : extraFiles) {
                    if (!extra.getName().equals(libraryFile)) {
                        deleteRecursively(extra);
                    }
                }
            }
            // meta.json is pretty-printed with a two-space indent and UTF-8 encoding.
            try (OutputStream out = new FileOutputStream(new File(importDir, "meta.json"))) {
                out.write(metaSrc.toString(2).getBytes(StandardCharsets.UTF_8));
            }
            String version = metaSrc.optString("driverVersion", "");
            // Installed drivers with the same name, version and library file are deleted first, so
            // re-importing replaces a driver instead of adding a duplicate.
            Iterator iterator = listGpuDrivers(context).iterator();
            while (iterator.hasNext()) {
                DriverEntry existing = (DriverEntry) iterator.next();
                if (existing.name.equals(name) && existing.driverVersion.equals(version) && existing.libraryName.equals(libraryFile)) {
                    deleteRecursively(new File(dir, existing.folderName));
                }
            }
            // The name comes from uniqueDriverDirName, so other versions or same-named drivers get
            // a suffixed folder and stay installed.
            File finalDir = new File(dir, uniqueDriverDirName(dir, name, version));
            if (!importDir.renameTo(finalDir)) {
                throw new IOException(Strings.tr("não foi possível mover o driver para a pasta final."));
            }
            // Reading the folder back confirms it passes the same check that listGpuDrivers uses.
            DriverEntry info = readDriverInfo(finalDir);
            if (info == null) {
                throw new IOException(Strings.tr("o driver foi copiado, mas não deu para ler o meta.json dele."));
            }
            return info;
        } catch (JSONException error) {
            throw new IOException(Strings.tr("meta.json inválido: ") + Strings.describe(error));
        } finally {
            // After a successful rename the scratch path is gone and this does nothing; on failure
            // it removes the partial import.
            deleteRecursively(importDir);
        }
    }

    /**
     * Builds a folder name from the name and, when present, "-" plus the version, then sanitizes
     * it. An empty or dot-leading result gets a driver_ prefix, which keeps it visible to
     * listGpuDrivers' dot filter. Taken names get _2, _3 and so on.
     */
    public static String uniqueDriverDirName(File parent, String name, String version) {
        String base = name + (version.isEmpty() ? "" : "-" + version);
        base = base.replaceAll("", "_");
        if (base.isEmpty() || base.startsWith(".")) {
            base = "driver_" + base;
        }
        String candidate = base;
        int suffix = 2;
        while (new File(parent, candidate).exists()) {
            candidate = base + "_" + suffix;
            suffix++;
        }
        return candidate;
    }

    /**
     * Unpacks a zip stream into dest, skipping macOS metadata entries and refusing any entry whose
     * canonical path would land outside dest. After each file it posts a status with the entry
     * name and the running byte total across all entries.
     */
    public static void extractZipWithProgress(InputStream input, File dest, UnpackCallback listener) throws IOException {
        // The separator is appended so that a sibling folder whose name merely starts with dest's
        // name does not pass the prefix check.
        String base = dest.getCanonicalPath() + File.separator;
        byte[] buffer = new byte[0x10000];
        long written = 0L;
        try (ZipInputStream zip = new ZipInputStream(new NonClosingInputStream(input, 0))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String entryName = entry.getName().replace('\\', '/');
                if (entryName.startsWith("__MACOSX/") || entryName.endsWith("/.DS_Store") || entryName.equals(".DS_Store")) {
                    continue;
                }
                File target = new File(dest, entryName);
                if (!target.getCanonicalPath().startsWith(base)) {
                    throw new IOException(Strings.tr("o .zip tem um caminho inválido: ") + entryName);
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    File parent = target.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException(Strings.tr("não deu para criar ") + parent.getName());
                    }
                    try (OutputStream out = new FileOutputStream(target)) {
                        int read;
                        while ((read = zip.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                            written += read;
                        }
                    }
                    // The total counts uncompressed bytes written so far; for example, after files
                    // of 3 MiB and 2 MiB it shows the 5 MiB total.
                    listener.postStatus(Strings.tr("Extraindo ") + entryName + "\n" + formatBytes(written));
                }
            }
        }
    }

    /**
     * Takes the last '/' segment and sanitizes it, returning "" for an empty or dot-leading result
     * so that no hidden or empty file name is produced.
     */
    public static String baseNameOf(String fullPath) {
        String name = fullPath.substring(fullPath.lastIndexOf('/') + 1).replaceAll("", "_");
        return name.isEmpty() || name.startsWith(".") ? "" : name;
    }

    /**
     * Writes the sidecar file <path>.title as exactly 256 bytes of UTF-16BE text, zero-padded at
     * the end. For example, "Liga" takes 8 bytes followed by 248 zero bytes.
     */
    public static void writeTitleFile(File file, String value) throws IOException {
        byte[] out = new byte[256];
        byte[] utf16 = value.getBytes(StandardCharsets.UTF_16BE);
        // Text longer than 128 UTF-16 units is cut off at the 256-byte limit.
        System.arraycopy(utf16, 0, out, 0, Math.min(utf16.length, out.length));
        try (OutputStream output = new FileOutputStream(file.getPath() + ".title")) {
            output.write(out);
        }
    }
}
