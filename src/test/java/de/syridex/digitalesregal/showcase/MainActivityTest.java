/*
 * Drives the app under Robolectric the way a WebView and cordova.js would, so the tests reach the
 * livebook plugin through its real entry points. Each test gets a freshly created activity whose
 * content provider has already been forced into existence. Book content is written as a zip named
 * book1 in the files directory. It is then read back three ways: through the WebView client's
 * shouldInterceptRequest, through the content resolver, or through the plugin's exec actions.
 * Plugin replies are checked as Cordova's encoded callback strings, and started choosers are read
 * from the shadow activity.
 */
package de.syridex.digitalesregal.showcase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.print.PrintAttributes;
import android.webkit.JsPromptResult;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import de.syridex.dsb.plugin.LivebookURLProtocol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The activity must load this URL on start, and it is also passed as the page URL of the
     * gap_init prompt.
     */
    private static final String LAUNCH_PAGE = "https://livebook/cordovaapp/index.html";
    private static final String DOC_URI = "content://de.syridex.digitalesregal.showcase/book1/doc.pdf";
    // Cordova's encoding of a callback: S/F, keepCallback, status (1 OK, 7 INVALID_ACTION, 9 ERROR), callback id
    private static final String SUCCESS = "S01 cb1 ";
    private static final String INVALID_ACTION = "F07 cb1 ";
    private static final String ERROR = "F09 cb1 ";
    /**
     * Only compared byte for byte; the PDF MIME type in these tests follows from the .pdf
     * extension, not from these bytes.
     */
    private static final byte[] PDF = "%PDF-1.4 Arbeitsblatt".getBytes(StandardCharsets.US_ASCII);

    private MainActivity activity;
    private WebView webView;

    @Before
    public void startApp() {
        // setupActivity runs create, start and resume, so onCreate has already loaded the launch
        // URL when each test begins.
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = activity.findViewById(100);
        // Android creates the manifest's provider at process start, Robolectric on the first resolver call
        activity.getContentResolver().getType(Uri.parse(DOC_URI));
    }

    @Test
    public void start() {
        // Looking the resource up by name and matching R.xml.config shows that the config resource
        // Cordova reads is packaged in the app.
        assertEquals(R.xml.config, activity.getResources().getIdentifier("config", "xml", activity.getPackageName()));
        assertTrue(ShadowLog.getLogsForTag("LIVEBOOK").stream().anyMatch(log -> log.msg.equals("injected livebook protocol")));
        assertEquals(LAUNCH_PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void appFilesComeFromTheAssets() throws Exception {
        // The page under cordovaapp/ is expected to be served from the www folder of the assets.
        WebResourceResponse page = request(LAUNCH_PAGE);
        assertEquals("text/html", page.getMimeType());
        assertArrayEquals(activity.getAssets().open("www/index.html").readAllBytes(), page.getData().readAllBytes());
    }

    @Test
    public void bookContentComesFromItsZip() throws Exception {
        // A real PNG, so its bytes and MIME type differ from the PDF entry.
        byte[] png = png(2, 3);
        writeBook(Map.of("doc.pdf", PDF, "pages/p1.png", png));

        // The first path segment names the zip in the files directory, and the rest names the
        // entry inside it.
        WebResourceResponse doc = request("https://livebook/book1/doc.pdf");
        assertEquals("application/pdf", doc.getMimeType());
        assertArrayEquals(PDF, doc.getData().readAllBytes());
        WebResourceResponse page = request("https://livebook/book1/pages/p1.png");
        assertEquals("image/png", page.getMimeType());
        assertArrayEquals(png, page.getData().readAllBytes());

        // A missing entry and a missing book both yield a response with null data, not a null
        // response.
        assertNull(request("https://livebook/book1/missing.pdf").getData());
        assertNull(request("https://livebook/book2/doc.pdf").getData());

        // The WebView closes each response's stream; that closes the zip too
        doc.getData().close();
        page.getData().close();
        assertFalse(isOpen(new File(activity.getFilesDir(), "book1")));
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        // An action the plugin does not know yields status 7 rather than an error reply.
        assertTrue(exec("openSomething", "https://livebook/book1/doc.pdf").contains(INVALID_ACTION));
    }

    @Test
    public void contentProviderStreamsBookEntries() throws Exception {
        writeBook(Map.of("doc.pdf", PDF));
        ContentResolver resolver = activity.getContentResolver();
        try (InputStream in = resolver.openInputStream(Uri.parse(DOC_URI))) {
            assertArrayEquals(PDF, in.readAllBytes());
        }
        assertEquals("application/pdf", resolver.getType(Uri.parse(DOC_URI)));
        // A book with no zip gives a null stream instead of throwing.
        assertNull(resolver.openInputStream(Uri.parse("content://de.syridex.digitalesregal.showcase/book2/doc.pdf")));
    }

    @Test
    public void openDocumentOffersTheWhitelistedViewers() throws Exception {
        // Three apps can view PDFs, but only the first two are expected in the chooser.
        installApp("com.adobe.reader", Intent.ACTION_VIEW);
        installApp("com.microsoft.office.word", Intent.ACTION_VIEW);
        installApp("org.example.viewer", Intent.ACTION_VIEW);

        assertTrue(exec("openDocumentInteractionController", "https://livebook/book1/doc.pdf").contains(SUCCESS));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("PDF-Datei öffnen mit", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Set<String> packages = new HashSet<>();
        // The chooser's main intent and its initial intents are collected together, so every
        // offered viewer is checked for the same action, URI and type.
        for (Intent view : offered(chooser)) {
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(DOC_URI), view.getData());
            assertEquals("application/pdf", view.getType());
            packages.add(view.getPackage());
        }
        assertEquals(Set.of("com.adobe.reader", "com.microsoft.office.word"), packages);
    }

    @Test
    public void openDocumentSendsWhenNoViewerIsInstalled() throws Exception {
        String failed = exec("openDocumentInteractionController", "https://livebook/book1/doc.pdf");
        // The message follows the callback id, prefixed with s for a string payload; the failing
        // intent is passed as the assertion message.
        assertTrue(failed, failed.contains(ERROR + "sKeine App für die PDF-Datei"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // This app accepts only ACTION_SEND, so opening now falls back to a send chooser.
        installApp("com.google.android.apps.docs", Intent.ACTION_SEND);

        assertTrue(exec("openDocumentInteractionController", "https://livebook/book1/doc.pdf").contains(SUCCESS));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("PDF-Datei senden an", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse(DOC_URI), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("com.google.android.apps.docs", send.getPackage());
    }

    @Test
    @Config(shadows = PrintServiceStandIn.class)
    public void printHandsThePageImageToPrintHelper() throws Exception {
        // 40 by 20 pixels, wider than tall, which is why a landscape media size is expected.
        writeBook(Map.of("pages/p1.png", png(40, 20)));

        assertTrue(exec("openPrintInteractionController", "https://livebook/book1/pages/p1.png").contains(SUCCESS));

        assertEquals("Dokument", PrintServiceStandIn.jobName);
        // Checked by class-name suffix rather than by type.
        assertTrue(PrintServiceStandIn.adapter.getClass().getName().endsWith("PrintBitmapAdapter"));
        assertEquals(PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE, PrintServiceStandIn.attributes.getMediaSize());
    }

    /**
     * Overwrites book1 on each call. Entry names are stored encoded, so a lookup only finds an
     * entry whose requested path encodes to the same name; entry order does not matter.
     */
    private void writeBook(Map<String, byte[]> entries) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(activity.getFilesDir(), "book1")))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(LivebookURLProtocol.encode(entry.getKey())));
                zip.write(entry.getValue());
            }
        }
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap is enough; PNG is lossless, so the quality value has no effect.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    // Linux lists the files that a process holds open under /proc/self/fd
    private static boolean isOpen(File file) throws Exception {
        // toRealPath resolves symlinks so the path matches the fd link targets, and it throws if
        // the file does not exist.
        Path path = file.toPath().toRealPath();
        // The directory stream holds a descriptor of its own, so it is closed by
        // try-with-resources.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(path);
                } catch (IOException e) {
                    // A descriptor that closes between listing and reading, such as the listing's
                    // own, throws; it is counted as no match.
                    return false;
                }
            });
        }
    }

    // As a WebView does, off the main thread
    private WebResourceResponse request(String url) throws Exception {
        // get blocks until the callback returns, and an exception inside it surfaces as an
        // ExecutionException.
        return Executors.newSingleThreadExecutor()
                .submit(() -> shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, url)).get();
    }

    // As cordova.js does: the bridge secret from a gap_init prompt, then exec through the JavaScript interface
    private String exec(String action, String url) throws Exception {
        // The confirm handler does nothing; only the string result set on the prompt is needed.
        JsPromptResult secret = new JsPromptResult(result -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, LAUNCH_PAGE, "", "gap_init:0", secret);
        ExposedJsApi bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        // The secret comes back as a decimal string. The callback id cb1 is the one the expected
        // SUCCESS, INVALID_ACTION and ERROR strings contain, and the URL is the single argument in
        // the JSON array.
        return bridge.exec(Integer.parseInt(secret.getStringResult()), "LivebookURLProtocol", action, "cb1",
                new JSONArray().put(url).toString());
    }

    private void installApp(String packageName, String action) throws Exception {
        // The activity component pkg.Main is registered first, so the intent filter can be
        // attached to it.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action, "application/pdf");
        // Without the DEFAULT category, a filter does not match implicit intents that are resolved
        // for startActivity.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * A set, so the packages compare without regard to order.
     */
    private static Set<Intent> offered(Intent chooser) {
        Set<Intent> intents = new HashSet<>();
        intents.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        for (Parcelable initial : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            intents.add((Intent) initial);
        }
        return intents;
    }
}
