package de.syridex.dsb.plugin;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.print.PrintHelper;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class LivebookURLProtocol extends CordovaPlugin {
    private WebView webViewPrint;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The super call sets the cordova and webView fields that the other methods rely on.
        super.initialize(cordova, webView);
        Log.d("LIVEBOOK", "injected livebook protocol");
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("openDocumentInteractionController".equals(action)) {
            return handleOpenDocument(args, callbackContext);
        }
        else if ("openPrintInteractionController".equals(action)) {
            return handlePrint(args, callbackContext);
        }
        // Returning false makes Cordova report the action as unknown to the JavaScript caller.
        return false;
    }

    private boolean handlePrint(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String urlPageImage = args.getString(0);
        PrintHelper photoPrinter = new PrintHelper(cordova.getActivity());
        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        photoPrinter.printBitmap("Dokument", readPageImageFromZip(urlPageImage));
        // Success is reported once the print job has been handed over, not when printing finishes.
        callbackContext.success();
        return true;
    }

    private Bitmap readPageImageFromZip(String url) {
        String urlPath = url.replaceFirst("https://livebook/", "");
        String livebookId = urlPath.split("/")[0];
        String urlPathWithoutLivebookId = urlPath.replaceFirst(livebookId + "/", "");
        String filesDir = cordova.getActivity().getFilesDir().getPath();
        String zipFile = filesDir + File.separator + livebookId;
        if (new File(zipFile).exists()) {
            try (ZipFile zip = new ZipFile(zipFile)) {
                ZipEntry entry = zip.getEntry(encode(urlPathWithoutLivebookId));
                if (entry != null) {
                    // The bitmap is decoded completely before try-with-resources closes the
                    // archive.
                    return BitmapFactory.decodeStream(zip.getInputStream(entry));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // A missing archive, a missing entry or any exception leads to null.
        return null;
    }

    private boolean handleOpenDocument(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // App-Whitelists
        List<String> supportedAppsForViewing = new ArrayList<>();
        // Only these packages are offered for viewing; the send list below adds one more package
        // to the same set.
        supportedAppsForViewing.add("com.adobe.reader");
        supportedAppsForViewing.add("com.microsoft.office.word");
        supportedAppsForViewing.add("com.microsoft.office.powerpoint");
        supportedAppsForViewing.add("com.microsoft.office.excel");

        List<String> supportedAppsForSending = new ArrayList<>();
        supportedAppsForSending.addAll(supportedAppsForViewing);
        supportedAppsForSending.add("com.google.android.apps.docs");

        String urlExternal = args.getString(0);
        String contentUrl = LivebookContentProvider.CONTENT_URI + urlExternal.replaceFirst("https://livebook/", "");

        String mimetype = getMimeTypeFromPath(urlExternal);
        String documentType = urlExternal;
        // Example: "…/report.pdf" gives documentType "pdf", shown as "PDF"; without any dot the
        // whole URL is kept.
        int extensionIndex = documentType.lastIndexOf('.');
        if (extensionIndex != -1) {
            documentType = documentType.substring(extensionIndex + 1);
        }

        // App-Liste für View-Intent aufbauen
        PackageManager packageManager = cordova.getActivity().getPackageManager();
        Intent dummyIntent = new Intent();
        dummyIntent.setAction(Intent.ACTION_VIEW);
        dummyIntent.setDataAndType(Uri.parse(contentUrl), mimetype);
        dummyIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Only activities that answer a default VIEW intent for this URI and type are considered.
        List<ResolveInfo> flist = packageManager.queryIntentActivities(dummyIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // Intents für Unterstützte Apps
        final ArrayList<Intent> targetIntents = new ArrayList<>();
        for (ResolveInfo currentInfo : flist) {
            String packageName = currentInfo.activityInfo.packageName;
            // A whitelisted package with several matching activities contributes one intent per
            // activity.
            if (supportedAppsForViewing.contains(packageName)) {
                Intent targetIntent = new Intent(Intent.ACTION_VIEW);
                targetIntent.setDataAndType(Uri.parse(contentUrl), mimetype);
                targetIntent.setPackage(packageName);
                targetIntents.add(targetIntent);
            }
        }

        if (targetIntents.size() > 0) {
            // App-Auswahl für View-Intent anzeigen
            Intent chooser = Intent.createChooser(targetIntents.remove(targetIntents.size() - 1), documentType.toUpperCase() + "-Datei öffnen mit");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Parcelable[] {}));
            cordova.getActivity().startActivity(chooser);
        }
        else {
            // App-Liste für SEND-Intent nehmen
            dummyIntent = new Intent();
            // SEND is only tried when no whitelisted app can view the document.
            dummyIntent.setAction(Intent.ACTION_SEND);
            dummyIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(contentUrl));
            dummyIntent.setType(mimetype);
            dummyIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            flist = packageManager.queryIntentActivities(dummyIntent, PackageManager.MATCH_DEFAULT_ONLY);

            // Intents für Unterstützte Apps
            final ArrayList<Intent> sendTargetIntents = new ArrayList<>();
            for (ResolveInfo currentInfo : flist) {
                String packageName = currentInfo.activityInfo.packageName;
                if (supportedAppsForSending.contains(packageName)) {
                    Intent targetIntent = new Intent(Intent.ACTION_SEND);
                    targetIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(contentUrl));
                    targetIntent.setType(mimetype);
                    targetIntent.setPackage(packageName);
                    sendTargetIntents.add(targetIntent);
                }
            }

            if (sendTargetIntents.isEmpty()) {
                // Returns true because the action was handled; the JavaScript side receives the
                // error text instead of success.
                callbackContext.error("Keine App für die " + documentType.toUpperCase() + "-Datei");
                return true;
            }

            // App-Auswahl für Send-Intent anzeigen
            Intent chooser = Intent.createChooser(sendTargetIntents.remove(sendTargetIntents.size() - 1), documentType.toUpperCase() + "-Datei senden an");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, sendTargetIntents.toArray(new Parcelable[]{}));
            cordova.getActivity().startActivity(chooser);
        }

        // Reached after either chooser was started, whatever the user then picks.
        callbackContext.success();
        return true;
    }

    @Override
    public Uri remapUri(Uri uri) {
        if (uri.toString().startsWith("https://livebook/")) {
            // The plugin URI carries this plugin's identity, so Cordova later calls
            // handleOpenForRead here for it.
            return toPluginUri(uri);
        }
        return super.remapUri(uri);
    }

    @Override
    public CordovaResourceApi.OpenForReadResult handleOpenForRead(Uri uri) throws IOException {
        uri = super.fromPluginUri(uri);

        if (uri.toString().startsWith("https://livebook/cordovaapp/")) {
            // App-Dateien aus den Assets laden
            String newUri = uri.toString().replaceFirst("https://livebook/cordovaapp/", "file:///android_asset/www/");
            CordovaResourceApi resourceApi = webView.getResourceApi();
            return resourceApi.openForRead(Uri.parse(newUri));
        }

        try {
            // The encoded path is used, so percent escapes stay as they are and encode copies them
            // as literal non-letter characters.
            String urlPath = uri.getEncodedPath().replaceFirst("/", "");
            String livebookId = urlPath.split("/")[0];
            String urlPathWithoutLivebookId = urlPath.replaceFirst(livebookId + "/", "");
            String filesDir = cordova.getActivity().getFilesDir().getPath();
            String zipFile = filesDir + File.separator + livebookId;
            if (new File(zipFile).exists()) {
                ZipFile zip = new ZipFile(zipFile);
                ZipEntry entry = zip.getEntry(encode(urlPathWithoutLivebookId));
                if (entry != null) {
                    String mimetype = getMimeTypeFromPath(urlPathWithoutLivebookId);
                    // The stream closes the archive when Cordova closes it; ZipEntry.getSize gives
                    // -1 when the size is unknown.
                    return new CordovaResourceApi.OpenForReadResult(uri, openEntry(zip, entry), mimetype, entry.getSize(), null);
                }
                zip.close();
            }
            else {
                Log.d("LIVEBOOK", "zip file not found: " + zipFile);
            }
        } catch (Exception ex) {
            Log.d("LIVEBOOK", "error reading url " + uri + ": " + ex.getMessage());
        }

        // Every failure ends in a result with no stream, no MIME type and length 0.
        return new CordovaResourceApi.OpenForReadResult(uri, null, null, 0, null);
    }

    // Stream des Eintrags, dessen close() auch die ZIP-Datei schließt
    static InputStream openEntry(final ZipFile zip, ZipEntry entry) throws IOException {
        // The archive must stay open while the entry is read, so the wrapper closes the entry
        // stream first and the archive second.
        return new FilterInputStream(zip.getInputStream(entry)) {
            @Override
            public void close() throws IOException {
                super.close();
                zip.close();
            }
        };
    }

    public static String getMimeTypeFromPath(String urlPath) {
        String ext = urlPath;
        // Takes the text after the last dot, or the whole string when there is none; "dir.v2/file"
        // would yield "v2/file".
        int x = ext.lastIndexOf('.');
        if (x != -1) {
            ext = ext.substring(x + 1);
        }
        // Lowercasing lets "Doc.PDF" resolve the same as "doc.pdf".
        ext = ext.toLowerCase(Locale.getDefault());

        if (ext.equals("3ga")) {
            return "audio/3gpp";
        }
        else if (ext.equals("js")) {
            return "text/javascript";
        }

        // MimeTypeMap returns null for extensions it does not know.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    // Zeichenersatztabelle
    private static final String TARGET_CHARS = "SPmiRCHyOoYuhqrDpJWzFjKIAwBGLvnVUMfxQalgtdZbeNcksXET";

    // Pfad in den Namen des ZIP-Eintrags encoden (rückwärts, Buchstaben ersetzt)
    public static String encode(String origStr) {
        // Null and empty input are returned unchanged, without the two-character prefix.
        if (origStr == null || origStr.isEmpty()) {
            return origStr;
        }

        int strLength = origStr.length();
        // Each input character yields exactly two output characters, plus the two-character
        // prefix, so this capacity is the exact output length.
        StringBuilder buf = new StringBuilder(strLength * 2 + 2);
        char[] oStr = origStr.toCharArray();

        buf.append(TARGET_CHARS.charAt(12));
        buf.append(TARGET_CHARS.charAt(24));

        // The input is walked from its last character to its first, so the output order is
        // reversed.
        for (int i = strLength - 1; i >= 0; i--) {
            if (oStr[i] == '/') {
                // A slash becomes two table characters, while every other character is written as
                // '/' followed by one character.
                buf.append(TARGET_CHARS.charAt(16));
                buf.append(TARGET_CHARS.charAt(32));
            }
            else if ((oStr[i] >= 'a') && (oStr[i] <= 'z')) {
                buf.append('/');
                buf.append(TARGET_CHARS.charAt((oStr[i] - 'a')));
            } else if ((oStr[i] >= 'A') && (oStr[i] <= 'Z')) {
                buf.append('/');
                buf.append(TARGET_CHARS.charAt((oStr[i] - 'A' + 26)));
            } else {
                // Digits, dots and any other non-letters are copied literally after the '/'.
                buf.append('/').append(oStr[i]);
            }
        }
        // Example: "a/B" is read as 'B', '/', 'a' and gives prefix, "/" plus table[27], table[16]
        // plus table[32], "/" plus table[0]: 8 characters.
        return buf.toString();
    }
}
