/*
 * Covers getting and installing the game: GameDownloadService follows a links file to a MediaFire
 * page, then to a direct link, downloads through a loopback ReplacementServer that serves files
 * from a temporary site folder by host and path, extracts into the game folder and reports through
 * notification 19. RAR 4, 7z and split zip archives are built in memory, alongside tests for
 * MediaFireActivity catching the direct link, resuming a cut download, refusing bad archives and
 * pausing from the launcher's install page. GameDownloadService keeps state, cancelled,
 * downloadThread and directUrl in static fields that outlive a test, so setUp and tearDown reset
 * them.
 */
package com.melbetec.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.melbetec.port.stub.ReplacementServer;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GameDownloadTest {
    /**
     * This one URL serves a RAR, a 7z or a zip depending on the test, so its extension says
     * nothing about the content.
     */
    private static final String DIRECT = "https://download1234.mediafire.com/xyz/ptbr.zip";
    private static final byte[] XEX = "XEX2 jogo de teste".getBytes(StandardCharsets.UTF_8);
    private static final byte[] DATA = new byte[30000];

    static {
        // Each byte is i * 7 cut to a byte; for example index 40 gives 280, stored as 24.
        for (int i = 0; i < DATA.length; i++) DATA[i] = (byte) (i * 7);
    }

    private File site;
    private ReplacementServer server;
    private Context context;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        site = Files.createTempDirectory("site").toFile();
        server = new ReplacementServer(site);
        Loopback.route(server);
        // The static state left by an earlier test would otherwise change how the service starts.
        GameDownloadService.state = 0;
        GameDownloadService.cancelled = false;
    }

    @After
    public void tearDown() {
        // extract() run on its own leaves the busy state 4, which a launcher started later would show.
        GameDownloadService.state = 0;
        server.close();
        // site is made outside JUnit's temporary folder, so it is removed by hand.
        MediaFireDownloader.deleteRecursively(site);
    }

    /** A zip holding the game folder: FIFA17/default.xex plus a data file. */
    private static byte[] gameZip(String... extraNames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // A directory entry comes first, then the files under it.
            zip.putNextEntry(new ZipEntry("FIFA17/"));
            zip.putNextEntry(new ZipEntry("FIFA17/default.xex"));
            zip.write(XEX);
            zip.putNextEntry(new ZipEntry("FIFA17/data/estadio.bin"));
            zip.write(DATA);
            // Each extra name becomes a one-byte entry, which lets a test slip in a path such as
            // "../../fora.txt".
            for (String name : extraNames) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(1);
            }
        }
        return bytes.toByteArray();
    }

    /** The same game folder in the RAR 4 layout, with stored entries and Windows paths. */
    private static byte[] gameRar() {
        ByteArrayOutputStream rar = new ByteArrayOutputStream();
        // The seven-byte RAR 4 signature.
        rar.writeBytes(new byte[] {'R', 'a', 'r', '!', 0x1a, 7, 0});
        // The archive header block, with six zero bytes of fields.
        rarBlock(rar, 0x73, 0, ByteBuffer.allocate(6), null);
        // The folder entry, with the Windows directory attribute 0x10 and no data.
        rarBlock(rar, 0x74, 0x80e0, rarFile("FIFA17", new byte[0], 0x10), null);
        rarBlock(rar, 0x74, 0x8000, rarFile("FIFA17\\default.xex", XEX, 0x20), XEX);
        rarBlock(rar, 0x74, 0x8000, rarFile("FIFA17\\data\\estadio.bin", DATA, 0x20), DATA);
        // The end-of-archive block closes the archive.
        rarBlock(rar, 0x7b, 0x4000, ByteBuffer.allocate(0), null);
        return rar.toByteArray();
    }

    /** A file header's fields after the common head: sizes, host (Win32), CRC, time, version 2.0, stored. */
    private static ByteBuffer rarFile(String name, byte[] data, int attributes) {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(data);
        // 25 fixed bytes: packed size 4, unpacked size 4, host 1, CRC 4, time 4, version 1, method
        // 1, name length 2, attributes 4; both sizes equal data.length because entries are stored,
        // so the 18-byte name "FIFA17\\default.xex" gives 43.
        return ByteBuffer.allocate(25 + bytes.length).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length)
                .putInt(data.length).put((byte) 2).putInt((int) crc.getValue()).putInt(0x5a210000)
                .put((byte) 20).put((byte) 0x30).putShort((short) bytes.length).putInt(attributes).put(bytes);
    }

    /** A block: low half of the CRC32 of the rest of the head, type, flags, head size, fields; then the data. */
    private static void rarBlock(ByteArrayOutputStream rar, int type, int flags, ByteBuffer fields, byte[] data) {
        // The stored head size covers the seven common bytes plus the fields; the default.xex
        // header is 7 + 43 = 50.
        ByteBuffer head = ByteBuffer.allocate(7 + fields.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        head.putShort((short) 0).put((byte) type).putShort((short) flags).putShort((short) head.capacity())
                .put(fields.array());
        CRC32 crc = new CRC32();
        // The CRC covers everything after its own two bytes and is filled in last; the short cast
        // keeps only its low 16 bits.
        crc.update(head.array(), 2, head.capacity() - 2);
        head.putShort(0, (short) crc.getValue());
        rar.writeBytes(head.array());
        if (data != null) rar.writeBytes(data);
    }

    /** The same game folder as a 7z: default.xex stored, the data file packed with LZMA2. */
    private byte[] game7z() throws IOException {
        // SevenZOutputFile writes to a file, so the archive goes into site, is read back as bytes
        // and is removed with site in tearDown.
        File file = new File(site, "jogo.7z");
        try (SevenZOutputFile out = new SevenZOutputFile(file)) {
            for (String name : new String[] {"FIFA17/default.xex", "FIFA17/data/estadio.bin"}) {
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName(name);
                boolean xex = name.endsWith(".xex");
                // default.xex uses COPY and the data file LZMA2, so one archive carries both a
                // stored and a compressed entry.
                entry.setContentMethods(new SevenZMethodConfiguration(xex ? SevenZMethod.COPY : SevenZMethod.LZMA2));
                out.putArchiveEntry(entry);
                out.write(xex ? XEX : DATA);
                out.closeArchiveEntry();
            }
        }
        return Files.readAllBytes(file.toPath());
    }

    private void serve(String hostPath, byte[] body) throws IOException {
        // hostPath is the URL's host followed by its path, matching how DIRECT maps to a file
        // under site.
        File file = new File(site, hostPath);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
    }

    private GameDownloadService startService(Intent intent) throws InterruptedException {
        GameDownloadService service = Robolectric.buildService(GameDownloadService.class, intent)
                .create().startCommand(0, 1).get();
        // The work runs on downloadThread; joining it for up to 60 seconds and asserting it ended
        // makes the checks see the finished run.
        Thread worker = GameDownloadService.downloadThread;
        worker.join(60000);
        assertFalse(worker.isAlive());
        return service;
    }

    private String resultText() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(19);
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private File gameDir() {
        // The game is installed into "game" under the external files directory.
        return new File(context.getExternalFilesDir(null), "game");
    }

    /** Links file → MediaFire page → direct link → download → extract into game: the game's own RAR. */
    @Test
    public void serviceDownloadsRarFromLinksFilePageAndInstallsGame() throws Exception {
        installsFromLinksFile(gameRar());
    }

    @Test
    public void serviceInstallsStoredAndLzma2SevenZip() throws Exception {
        installsFromLinksFile(game7z());
    }

    private void installsFromLinksFile(byte[] archive) throws Exception {
        // The archive sits at DIRECT and the page's download anchor points there, while the links
        // file lists the page after a comment line with CRLF endings, so the run only succeeds if
        // the comment is skipped and the CR is dropped.
        serve("download1234.mediafire.com/xyz/ptbr.zip", archive);
        serve("www.mediafire.com/file/xyz/ptbr.html", ("<html><a aria-label=\"Download file\" href=\""
                + DIRECT + "\">Download</a></html>").getBytes(StandardCharsets.UTF_8));
        File links = new File(context.getExternalFilesDir(null), "baixar_jogo_ptbr.txt");
        Files.write(links.toPath(), "# link do jogo\r\nhttps://www.mediafire.com/file/xyz/ptbr.html\r\n"
                .getBytes(StandardCharsets.UTF_8));

        // The links file above carries this version's name, ptbr.
        startService(new Intent(context, GameDownloadService.class).putExtra("versao", "ptbr"));

        // directUrl is the failure message, so a failed run shows which link was tried.
        assertEquals(GameDownloadService.directUrl, 5, GameDownloadService.state);
        assertArrayEquals(XEX, Files.readAllBytes(new File(gameDir(), "default.xex").toPath()));
        assertEquals(30000, new File(gameDir(), "data/estadio.bin").length());
        // The download folder is gone after installing, and the launcher's source preference now
        // names the game.
        assertFalse(GameDownloadService.downloadDir(context).exists());
        assertEquals("game", context.getSharedPreferences("pes2018", 0).getString("source", ""));
        assertEquals(Localizer.localize("Jogo baixado e conferido. Toque em JOGAR."), resultText());
    }

    /** The link MediaFireActivity hands back is used as the direct link. */
    @Test
    public void serviceUsesDirectLinkFromIntent() throws Exception {
        serve("download1234.mediafire.com/xyz/ptbr.zip", gameZip());
        // With "direto" given, neither the links file nor the page is needed; the user agent and
        // cookie extras go along with it.
        startService(new Intent(context, GameDownloadService.class).putExtra("versao", "ptbr")
                .putExtra("direto", DIRECT).putExtra("ua", "Teste/1.0").putExtra("cookie", "a=b"));
        assertEquals(GameDownloadService.directUrl, 5, GameDownloadService.state);
        assertArrayEquals(XEX, Files.readAllBytes(new File(gameDir(), "default.xex").toPath()));
    }

    private WebResourceRequest request(String url) {
        // Just enough of a request to call shouldOverrideUrlLoading directly.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    @Test
    public void mediaFirePageHandsBackCaughtDownloadLink() {
        Intent intent = new Intent(context, MediaFireActivity.class)
                .putExtra("pagina", "https://www.mediafire.com/file/xyz/ptbr.html").putExtra("titulo", "Versão PT-BR");
        ActivityController<MediaFireActivity> controller = Robolectric.buildActivity(MediaFireActivity.class, intent).setup();
        MediaFireActivity activity = controller.get();
        WebView web = activity.webView;
        assertEquals("https://www.mediafire.com/file/xyz/ptbr.html", shadowOf(web).getLastLoadedUrl());
        // A page on MediaFire loads; a direct link is caught instead of loaded.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                request("https://www.mediafire.com/file/xyz/ptbr.html?x=1")));
        assertFalse(activity.isFinishing());
        // A host that only ends in the same letters is another site and does not load.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                request("https://notmediafire.com/file/xyz/ptbr.html")));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(DIRECT)));
        assertTrue(activity.isFinishing());
        // Catching the link ends the activity with RESULT_OK and the link in the "direto" extra.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(DIRECT, shadowOf(activity).getResultIntent().getStringExtra("direto"));
    }

    /** The parts are read back to back as one archive by the libarchive stand-in. */
    @Test
    public void extractReadsSplitArchiveAsOneStream() throws Exception {
        byte[] archive = gameZip();
        File dir = GameDownloadService.downloadDir(context);
        dir.mkdirs();
        List<File> parts = new ArrayList<>();
        // step rounds up so three slices cover every byte; a 30100-byte archive gives step 10034
        // and slices of 10034, 10034 and 10032 bytes.
        int step = archive.length / 3 + 1;
        for (int i = 0, start = 0; start < archive.length; i++, start += step) {
            File part = new File(dir, "ptbr.rar.00" + (i + 1));
            Files.write(part.toPath(), Arrays.copyOfRange(archive, start, Math.min(archive.length, start + step)));
            parts.add(part);
        }
        assertEquals(3, parts.size());
        GameDownloadService service = Robolectric.buildService(GameDownloadService.class).create().get();
        // extract is called directly, with no worker thread and no download.
        service.extract(parts);
        assertArrayEquals(XEX, Files.readAllBytes(new File(gameDir(), "default.xex").toPath()));
        assertEquals(30000, new File(gameDir(), "data/estadio.bin").length());
        // The extraction folder game.extraindo is gone afterwards.
        assertFalse(new File(context.getExternalFilesDir(null), "game.extraindo").exists());
        assertFalse(dir.exists());
    }

    private void assertExtractFails(byte[] archive, String message) throws IOException {
        // The archive is put in the cache directory, so its deletion by extract does not matter to
        // the check.
        File file = new File(context.getCacheDir(), "ptbr.rar");
        Files.write(file.toPath(), archive);
        GameDownloadService service = Robolectric.buildService(GameDownloadService.class).create().get();
        try {
            service.extract(List.of(file));
            fail("extract should fail");
        } catch (IOException e) {
            // Only the localized prefix is fixed; the rest of the message varies by case.
            assertTrue(e.getMessage(), e.getMessage().startsWith(Localizer.localize(message)));
        }
        // A failed extraction leaves no game folder behind.
        assertFalse(gameDir().exists());
    }

    @Test
    public void entryOutsideTheFolderIsRefused() throws Exception {
        assertExtractFails(gameZip("../../fora.txt"), "caminho inválido dentro do arquivo: ");
        assertFalse(new File(context.getExternalFilesDir(null), "fora.txt").exists());
    }

    @Test
    public void corruptArchiveIsReported() throws Exception {
        byte[] junk = new byte[4096];
        // Filler bytes that make no archive.
        Arrays.fill(junk, (byte) 0x5a);
        assertExtractFails(junk, "o arquivo baixado está corrompido ou incompleto (");
    }

    @Test
    public void entryShorterThanItsRecordedSizeFails() throws Exception {
        byte[] zip = gameZip();
        // Raise the uncompressed size that the central directory records for default.xex.
        for (int i = zip.length - 46; i >= 0; i--) {
            // Offset 46 of a central directory header is where the name starts, and offset 24
            // holds the low byte of the uncompressed size.
            if (zip[i] == 'P' && zip[i + 1] == 'K' && zip[i + 2] == 1 && zip[i + 3] == 2
                    && new String(zip, i + 46, 18, StandardCharsets.UTF_8).equals("FIFA17/default.xex")) {
                // The recorded size of default.xex goes from 18 to 23, five bytes more than the
                // entry holds.
                zip[i + 24] += 5;
            }
        }
        assertExtractFails(zip, "arquivo extraído com tamanho errado: ");
    }

    /** A cut connection leaves .part/.info behind; the next downloadFile continues from there. */
    @Test
    public void downloadResumesAfterCut() throws Exception {
        byte[] first = new byte[200000];
        for (int i = 0; i < first.length; i++) first[i] = (byte) i;
        serve("download1234.mediafire.com/xyz/parte.bin", first);
        File dir = Files.createTempDirectory("dl").toFile();
        MediaFireDownloader downloader = new MediaFireDownloader(new UpdateCallback());
        // The server drops the connection after 50000 bytes, so resumeDownload returns false and
        // leaves a 50000-byte .part.
        server.cutAfter(50000);
        assertFalse(downloader.resumeDownload(DIRECT.replace("ptbr.zip", "parte.bin"),
                new File(dir, "parte.bin.part"), new File(dir, "parte.bin.info"), "etag\n"));
        assertEquals(50000, new File(dir, "parte.bin.part").length());
        // The server's copy changes after the cut point only if the part is kept: the result keeps
        // the first bytes already on disk and takes the rest from the server.
        byte[] second = first.clone();
        Arrays.fill(second, 0, 100, (byte) 9);
        serve("download1234.mediafire.com/xyz/parte.bin", second);
        File done = downloader.downloadFile(DIRECT.replace("ptbr.zip", "parte.bin"), dir, "parte.bin", "etag");
        // The result equals the first copy, so the bytes already on disk were kept and not fetched
        // again.
        assertArrayEquals(first, Files.readAllBytes(done.toPath()));
        assertFalse(new File(dir, "parte.bin.part").exists());
        // This temporary folder is outside site, so it is deleted here.
        MediaFireDownloader.deleteRecursively(dir);
    }

    /**
     * Pausar on the install page while the worker waits to retry a missing file: the run ends paused
     * (state 7), and the page, hidden meanwhile with Voltar, goes on to offer CONTINUAR.
     */
    @Test
    public void pauseOnTheInstallPagePausesTheDownload() throws Exception {
        GameDownloadService service = Robolectric.buildService(GameDownloadService.class,
                new Intent(context, GameDownloadService.class).putExtra("versao", "ptbr").putExtra("direto", DIRECT))
                .create().startCommand(0, 1).get();
        Thread worker = GameDownloadService.downloadThread;
        long until = System.currentTimeMillis() + 20000;
        while (GameDownloadService.state != 3 && System.currentTimeMillis() < until) Thread.sleep(20);
        assertEquals(3, GameDownloadService.state);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Views.tap(launcher, Localizer.localize("Pausar"));
        Views.tap(launcher, Localizer.localize("Voltar"));
        // Voltar hides the install page while the download stays paused.
        assertEquals(View.GONE, launcher.setupOverlay.getVisibility());
        worker.join(10000);
        assertFalse(worker.isAlive());
        assertEquals(7, GameDownloadService.state);
        assertEquals(Localizer.localize("Download pausado. Toque em Baixar o jogo para continuar."), resultText());
        // Moves the main looper 500 ms ahead, so delayed UI updates run before the button label is
        // read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(Localizer.localize("CONTINUAR"), launcher.primaryButton.getText().toString());
    }
}
