/*
 * Shows the web site in a WebView and handles its file downloads itself: each one is passed to the
 * system DownloadManager and watched by a polling thread that checks it once a second. A download
 * starts in the WebView's download listener. It is stored in activeTasks under its DownloadManager
 * id, opens a progress dialog, and gets a worker thread that writes progress into its DownloadTask
 * and posts dialog and notification updates to the main looper. activeTasks is shared between
 * threads and locked on itself, while the worker reaches the dialog fields only through those
 * posts. Tapping the progress notification brings the activity back through onNewIntent and
 * reopens the dialog if the task is still in activeTasks.
 */
package com.telmeria.telmeria;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    private LinearLayout errorLayout;
    private Button btnRetry;

    // Constantes permissions
    private static final int STORAGE_PERMISSION_CODE = 101;
    private static final int NOTIFICATION_PERMISSION_CODE = 102;

    // Canaux de notification
    private static final String PROGRESS_CHANNEL_ID = "download_progress_channel";
    /**
     * Used by both the completion and the failure notifications, so those can alert loudly while
     * progress updates stay on the quiet channel.
     */
    private static final String COMPLETE_CHANNEL_ID = "download_complete_channel";

    // Téléchargements
    private static class DownloadTask {
        /**
         * Each task is shared between the polling thread, which writes progress and detailText,
         * and the main thread, which reads them for the dialog. The main thread also clears
         * isDownloading on cancel, so these three fields are volatile.
         */
        long downloadId;
        String filename;
        /**
         * The type reported by the WebView, kept only as a fallback for when the download database
         * has no media type for the finished file.
         */
        String mimeType;
        volatile boolean isDownloading = true;
        volatile int progress = 0;
        /**
         * Shown as is if the dialog opens before the first poll has written real figures.
         */
        volatile String detailText = "Initialisation...";
    }

    /**
     * Keyed by DownloadManager id; an entry exists from enqueue until the download succeeds,
     * fails, is cancelled or disappears, and notification taps only reopen the dialog for ids
     * still present.
     */
    private final Map<Long, DownloadTask> activeTasks = new HashMap<>();
    private AlertDialog activeDialog;
    private ProgressBar activeProgressBar;
    private TextView activeTvStatus;
    /**
     * -1 means the dialog, if any, is not bound to a download, so posted progress refreshes leave
     * it alone; every refresh and close checks this id against the task's id.
     */
    private long activeDialogDownloadId = -1;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, or the findViewById calls below return null.
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        errorLayout = findViewById(R.id.errorLayout);
        btnRetry = findViewById(R.id.btnRetry);

        // Demander les permissions de notification au démarrage
        verifierPermissionNotification();

        // Créer les canaux de notification
        createNotificationChannels();

        // Configuration WebView
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        // Lets page media start playing without a tap inside the WebView.
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // Cookies
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled per WebView, in addition to the global setting above.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // User Agent Chrome mobile
        String customUA = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36";
        webSettings.setUserAgentString(customUA);

        // Gestion des erreurs de chargement
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failure of the page itself switches to the error view; a failed image or
                // script inside a loaded page leaves the page shown.
                if (request.isForMainFrame()) {
                    afficherVueErreur();
                }
            }

            // Older callback form with no request object, so frames cannot be told apart and any
            // error it reports shows the error view.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                afficherVueErreur();
            }
        });

        // Bouton Réessayer
        btnRetry.setOnClickListener(v -> {
            // The error view is hidden before reloading so the page is visible again; if the
            // reload fails, onReceivedError brings the error view back.
            masquerVueErreur();
            webView.reload();
        });

        // Charger le site
        webView.loadUrl("https://telmeria.com");

        // Téléchargements lancés depuis la WebView
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // On Android 9 and below, writing to the public Downloads folder needs the storage
            // permission. Without it, this path only asks for it and starts nothing, so the user
            // has to start the download again once it is granted.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        STORAGE_PERMISSION_CODE);
                Toast.makeText(this, "Autorisez le stockage puis réessayez", Toast.LENGTH_SHORT).show();
            } else {
                lancerTelechargementDirect(url, userAgent, contentDisposition, mimetype);
            }
        });

        // Gestion du bouton Retour
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // While the error view is shown, Back acts as the Retry button instead of
                // navigating.
                if (errorLayout.getVisibility() == View.VISIBLE) {
                    masquerVueErreur();
                    webView.reload();
                } else if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // The callback is disabled before re-dispatching so the default back action
                    // runs. While it stays enabled, the dispatch would call this same handler
                    // again. It is enabled again afterwards: from Android 12 the default action
                    // only moves the task to the background, and the user can come back.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });

        // Traiter l'intent si l'application a été ouverte depuis une notification
        traiterIntentNotification(getIntent());
    }

    /**
     * Swaps the WebView for the retry screen; masquerVueErreur does the reverse, so exactly one of
     * the two is visible.
     */
    private void afficherVueErreur() {
        webView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    private void masquerVueErreur() {
        errorLayout.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With SINGLE_TOP the running instance gets the notification's intent here instead of
        // through onCreate, and setIntent keeps getIntent in step with it.
        setIntent(intent);
        traiterIntentNotification(intent);
    }

    private void traiterIntentNotification(Intent intent) {
        // Only intents built in suivreProgression carry this flag. A missing id reads as -1, and
        // an id whose task has ended or been cancelled opens nothing; the map lookup is locked
        // because polling threads remove tasks.
        if (intent != null && intent.getBooleanExtra("SHOW_DOWNLOAD_POPUP", false)) {
            long downloadId = intent.getLongExtra("DOWNLOAD_ID", -1L);
            boolean isActive;
            synchronized (activeTasks) {
                isActive = activeTasks.containsKey(downloadId);
            }
            if (downloadId != -1L && isActive) {
                afficherPopupTelechargement(downloadId);
            }
        }
    }

    private void verifierPermissionNotification() {
        // From Android 13, posting notifications needs a runtime grant, while earlier versions
        // need none. A refusal is not acted on here, because envoyerNotificationSiAutorisee checks
        // the grant again before every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        NOTIFICATION_PERMISSION_CODE);
            }
        }
    }

    private void createNotificationChannels() {
        // Channels exist only from Android 8; on older versions NotificationCompat ignores the
        // channel ids given to its builders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                // Channel progression
                NotificationChannel progressChannel = new NotificationChannel(
                        PROGRESS_CHANNEL_ID,
                        "Suivi du téléchargement",
                        NotificationManager.IMPORTANCE_LOW);
                // Low importance keeps the once-a-second progress updates silent.
                progressChannel.setDescription("Affiche l'avancement et la vitesse du téléchargement");

                // Channel fin de téléchargement
                NotificationChannel completeChannel = new NotificationChannel(
                        COMPLETE_CHANNEL_ID,
                        "Fin de téléchargement",
                        NotificationManager.IMPORTANCE_HIGH);
                completeChannel.setDescription("Alerte lorsque le fichier est prêt");
                // High importance with vibration makes the end of a download alert the user.
                completeChannel.enableVibration(true);

                // Creating a channel that already exists does not reset the settings the user
                // changed, so this can safely run on every onCreate.
                notificationManager.createNotificationChannel(progressChannel);
                notificationManager.createNotificationChannel(completeChannel);
            }
        }
    }

    /**
     * Builds a DownloadManager request that looks like the WebView's own request, enqueues it,
     * stores its task, opens the dialog and starts polling, in that order.
     */
    private void lancerTelechargementDirect(String url, String userAgent, String contentDisposition, String mimetype) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            // Nom du fichier
            String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

            // Headers cookies
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.flush();
            // The WebView session's cookies for this URL are copied into the request so the server
            // sees the same signed-in session as the page that started the download.
            String cookies = cookieManager.getCookie(url);
            if (cookies != null) {
                request.addRequestHeader("Cookie", cookies);
            }
            request.addRequestHeader("User-Agent", userAgent);
            // User-Agent and Referer also copy the page, for servers that check where a download
            // request comes from.
            request.addRequestHeader("Referer", webView.getUrl());

            request.setTitle(filename);
            request.setDescription("Téléchargement en cours...");
            // The system's own download notification is hidden; suivreProgression posts this app's
            // progress, completion and failure notifications instead.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm != null) {
                // The returned id keys activeTasks and the dialog, and its int cast is the
                // notification id.
                long downloadId = dm.enqueue(request);

                // Créer et stocker la tâche
                DownloadTask task = new DownloadTask();
                task.downloadId = downloadId;
                task.filename = filename;
                task.mimeType = mimetype;
                // The task is stored before the dialog opens, because afficherPopupTelechargement
                // looks it up and returns without a dialog when it is absent.
                synchronized (activeTasks) {
                    activeTasks.put(downloadId, task);
                }

                // Afficher automatiquement le pop-up
                afficherPopupTelechargement(downloadId);

                // Lancer le suivi du téléchargement
                suivreProgression(dm, task);
            }
        } catch (Exception e) {
            // Any exception while building or enqueuing the request ends here with a toast, and no
            // task is created.
            Toast.makeText(this, "Erreur : " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the progress dialog for one active download and makes it the target of polling
     * refreshes. Only one such dialog exists at a time: asking again for the download already
     * shown does nothing, and asking for another download closes the current dialog and opens a
     * new one.
     */
    private void afficherPopupTelechargement(long downloadId) {
        DownloadTask task;
        synchronized (activeTasks) {
            task = activeTasks.get(downloadId);
        }
        if (task == null) return;

        // Éviter les doublons de pop-up
        if (activeDialog != null && activeDialog.isShowing() && activeDialogDownloadId == downloadId) {
            return;
        }

        // Fermer l'ancien dialog s'il existe
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }

        // Set before the dialog is built, so the next posted refresh already targets this
        // download.
        activeDialogDownloadId = downloadId;

        // Créer l'interface du dialog
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 10);

        TextView tvFileName = new TextView(this);
        tvFileName.setText("Fichier : " + task.filename);
        tvFileName.setTextSize(14);

        // The horizontal style gives a determinate bar; with max 100 it takes task.progress
        // directly as a percent.
        activeProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        activeProgressBar.setIndeterminate(false);
        activeProgressBar.setMax(100);
        // Starts from the task's last polled values, so a dialog reopened from the notification
        // shows the current state right away instead of after the next poll.
        activeProgressBar.setProgress(task.progress);
        activeProgressBar.setPadding(0, 30, 0, 20);

        activeTvStatus = new TextView(this);
        activeTvStatus.setText(task.detailText);
        activeTvStatus.setTextSize(13);

        layout.addView(tvFileName);
        layout.addView(activeProgressBar);
        layout.addView(activeTvStatus);

        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        // Not cancelable, so the user can close it only with Masquer or Annuler; otherwise it
        // closes when the download ends. Each of these paths resets activeDialogDownloadId.
        activeDialog = new AlertDialog.Builder(this)
                .setTitle("Téléchargement en cours")
                .setView(layout)
                .setPositiveButton("Masquer", (dialog, which) -> {
                    // Hiding only stops refreshes of this dialog; the download and its
                    // notification go on, and tapping the notification reopens the dialog.
                    activeDialogDownloadId = -1;
                    dialog.dismiss();
                })
                .setNegativeButton("Annuler", (dialog, which) -> {
                    annulerTelechargement(downloadId, dm);
                    dialog.dismiss();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Removing the task and clearing its flag makes its polling thread leave the loop at the next
     * check. It also makes already queued posts return before they bring the notification back.
     */
    private void annulerTelechargement(long downloadId, DownloadManager dm) {
        DownloadTask task;
        synchronized (activeTasks) {
            task = activeTasks.remove(downloadId);
        }
        if (task != null) {
            task.isDownloading = false;
        }

        if (dm != null) {
            // DownloadManager.remove stops the transfer and deletes any partly written file.
            dm.remove(downloadId);
        }

        // Annuler la notification
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Uses the same int cast as notifId in suivreProgression, so it removes this
            // download's progress notification.
            nm.cancel((int) downloadId);
        }

        // Checked so that cancelling a download whose dialog was replaced by another does not
        // unbind that other dialog.
        if (activeDialogDownloadId == downloadId) {
            activeDialogDownloadId = -1;
        }
        Toast.makeText(this, "Téléchargement annulé", Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts one background thread per download that queries DownloadManager once a second. It
     * writes progress and detailText into the task and posts dialog and notification updates to
     * the main looper. It stops when the download succeeds, fails or disappears, when it is
     * cancelled, or when the thread is interrupted.
     */
    private void suivreProgression(DownloadManager dm, DownloadTask task) {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Créer un Intent pour le clic sur la notification de progression
        Intent intent = new Intent(this, MainActivity.class);
        // Together these flags bring back the existing activity and deliver the intent to
        // onNewIntent instead of stacking a new instance on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("SHOW_DOWNLOAD_POPUP", true);
        intent.putExtra("DOWNLOAD_ID", task.downloadId);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The request code is the download id, because PendingIntent identity ignores extras; with
        // one shared code, FLAG_UPDATE_CURRENT would make every download's notification carry the
        // last download's id.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) task.downloadId, intent, flags);

        // Ongoing keeps it from being swiped away during the download; alerting only once stops
        // each per-second update from interrupting the user.
        final NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this, PROGRESS_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(task.filename)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        // Shared by the progress, completion and failure notifications of one download, so each
        // later notification replaces the earlier one.
        final int notifId = (int) task.downloadId;

        new Thread(() -> {
            long lastDownloadedBytes = 0;
            // Speed baseline: zero bytes at the moment the thread starts.
            long lastTimeMillis = System.currentTimeMillis();

            // S'arrête aussi quand le téléchargement est annulé depuis le pop-up
            while (task.isDownloading) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(task.downloadId);
                // Filtered by one id, the cursor holds at most one row; an empty or null cursor
                // means the download no longer exists.
                Cursor cursor = dm.query(query);

                if (cursor != null && cursor.moveToFirst()) {
                    int bytesDownloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    int bytesTotalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

                    long downloadedBytes = cursor.getLong(bytesDownloadedIndex);
                    long totalBytes = cursor.getLong(bytesTotalIndex);
                    int status = cursor.getInt(statusIndex);

                    // Calcul de la vitesse et de l'ETA
                    long currentTimeMillis = System.currentTimeMillis();
                    long timeDiffMillis = currentTimeMillis - lastTimeMillis;
                    double bytesPerSecond = 0;

                    // Speed is sampled only after at least one second has passed, otherwise it
                    // stays 0 and shows as 0.0 KB/s with ETA Calcul.... For example, 2,097,152 new
                    // bytes over 1,000 ms gives 2,097,152 B/s.
                    if (timeDiffMillis >= 1000) {
                        long bytesDiff = downloadedBytes - lastDownloadedBytes;
                        bytesPerSecond = bytesDiff / (timeDiffMillis / 1000.0);
                        lastDownloadedBytes = downloadedBytes;
                        lastTimeMillis = currentTimeMillis;
                    }

                    // Integer percent: 3,000,000 of 8,000,000 bytes gives 300,000,000 / 8,000,000
                    // = 37. An unknown size (zero or negative) gives 0.
                    task.progress = totalBytes > 0 ? (int) ((downloadedBytes * 100) / totalBytes) : 0;

                    String speedStr;
                    double speedKb = bytesPerSecond / 1024.0;
                    // Switches to MB/s above 1024 KB/s: 2,097,152 B/s is 2048 KB/s, shown as 2.00
                    // MB/s, while 512,000 B/s shows as 500.0 KB/s.
                    if (speedKb > 1024) {
                        speedStr = String.format(Locale.US, "%.2f MB/s", speedKb / 1024.0);
                    } else {
                        speedStr = String.format(Locale.US, "%.1f KB/s", speedKb);
                    }

                    String etaStr = "Calcul...";
                    // An ETA needs a measured speed and a known total above the bytes received so
                    // far; otherwise it stays Calcul....
                    if (bytesPerSecond > 0 && totalBytes > downloadedBytes) {
                        long remainingBytes = totalBytes - downloadedBytes;
                        // Example: 15,728,640 remaining bytes at 104,857.6 B/s gives 150 s, shown
                        // as 2 min 30 sec; 45 s would show as 45 sec.
                        long etaSeconds = (long) (remainingBytes / bytesPerSecond);
                        long etaMin = etaSeconds / 60;
                        long etaSec = etaSeconds % 60;
                        if (etaMin > 0) {
                            etaStr = String.format(Locale.US, "%d min %02d sec", etaMin, etaSec);
                        } else {
                            etaStr = String.format(Locale.US, "%d sec", etaSec);
                        }
                    }

                    double downloadedMB = downloadedBytes / (1024.0 * 1024.0);
                    double totalMB = totalBytes / (1024.0 * 1024.0);

                    task.detailText = String.format(Locale.US,
                            "Progression : %d%% (%.2f / %.2f MB)\nVitesse : %s\nTemps restant : %s",
                            task.progress, downloadedMB, totalMB, speedStr, etaStr);

                    // The strings are built on this thread so the posted block below shows values
                    // fixed for this poll.
                    String summaryText = String.format(Locale.US, "%d%% • %s • Restant: %s", task.progress, speedStr, etaStr);
                    String bigTextStr = String.format(Locale.US, "Taille : %.2f MB / %.2f MB\nVitesse : %s\nTemps restant : %s\n(Cliquer pour rouvrir le détail)",
                            downloadedMB, totalMB, speedStr, etaStr);

                    // One post per poll. On the final poll the success or failure branch below
                    // clears isDownloading, so this post may return early and leave the
                    // end-of-download notification to replace the progress one.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // A download cancelled or ended since this post must not get its ongoing
                        // notification back.
                        if (!task.isDownloading) return;

                        // Rafraîchir la pop-up si ouverte
                        if (activeDialog != null && activeDialog.isShowing() && activeDialogDownloadId == task.downloadId) {
                            if (activeProgressBar != null) {
                                activeProgressBar.setProgress(task.progress);
                            }
                            if (activeTvStatus != null) {
                                activeTvStatus.setText(task.detailText);
                            }
                        }

                        // Rafraîchir la notification de progression
                        if (totalBytes > 0) {
                            notifBuilder.setProgress(100, task.progress, false)
                                    .setContentText(summaryText)
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(bigTextStr));
                        } else {
                            notifBuilder.setProgress(0, 0, true)
                                    .setContentText("Téléchargement... " + speedStr);
                        }
                        envoyerNotificationSiAutorisee(notificationManager, notifId, notifBuilder);
                    });

                    // Only success and failure end polling; pending, paused and running keep the
                    // loop going.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // Clearing the flag ends the loop after this poll's sleep, and removing
                        // the task stops notification taps from reopening the dialog.
                        task.isDownloading = false;
                        synchronized (activeTasks) {
                            activeTasks.remove(task.downloadId);
                        }

                        // Content URI of the saved file, which may be null; the open intent below
                        // falls back to the downloads list then.
                        Uri fileUri = dm.getUriForDownloadedFile(task.downloadId);

                        // Récupérer le MimeType réel de DownloadManager (retourne null ou un String)
                        int mimeTypeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE);
                        final String dbMimeType = (mimeTypeIndex != -1) ? cursor.getString(mimeTypeIndex) : null;
                        final String finalMimeType = (dbMimeType != null && !dbMimeType.isEmpty()) ? dbMimeType : task.mimeType;

                        new Handler(Looper.getMainLooper()).post(() -> {
                            // Fermer la pop-up
                            if (activeDialog != null && activeDialog.isShowing() && activeDialogDownloadId == task.downloadId) {
                                activeDialog.dismiss();
                                activeDialogDownloadId = -1;
                            }

                            Toast.makeText(this, "Téléchargement terminé : " + task.filename, Toast.LENGTH_SHORT).show();

                            // Intent to open the file
                            Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
                            // Opens the file in a viewer, with read access granted on the URI;
                            // NEW_TASK is set because the intent starts from a notification.
                            if (fileUri != null) {
                                openFileIntent.setDataAndType(fileUri, finalMimeType);
                                openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                openFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            } else {
                                openFileIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                                openFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }

                            int openFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                            // Same request code as the progress PendingIntent, but a different
                            // intent, so the two stay separate PendingIntents.
                            PendingIntent openFilePendingIntent = PendingIntent.getActivity(this, (int) task.downloadId, openFileIntent, openFlags);

                            // Créer et envoyer la notification de téléchargement terminé
                            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            NotificationCompat.Builder completeBuilder = new NotificationCompat.Builder(this, COMPLETE_CHANNEL_ID)
                                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                    .setContentTitle("Téléchargement terminé !")
                                    .setContentText(task.filename)
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText("Le fichier " + task.filename + " a été téléchargé avec succès. Appuyez pour l'ouvrir."))
                                    .setContentIntent(openFilePendingIntent)
                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                                    .setSound(soundUri)
                                    .setAutoCancel(true);

                            // Posted under notifId, so it replaces the ongoing progress
                            // notification with a dismissible one that opens the file.
                            envoyerNotificationSiAutorisee(notificationManager, notifId, completeBuilder);
                        });
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        // Failure clears the task the same way as success, so the loop ends and
                        // notification taps stop reopening the dialog.
                        task.isDownloading = false;
                        synchronized (activeTasks) {
                            activeTasks.remove(task.downloadId);
                        }

                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (activeDialog != null && activeDialog.isShowing() && activeDialogDownloadId == task.downloadId) {
                                activeDialog.dismiss();
                                activeDialogDownloadId = -1;
                            }

                            Toast.makeText(this, "Échec du téléchargement : " + task.filename, Toast.LENGTH_SHORT).show();

                            // Notification d'échec
                            NotificationCompat.Builder failBuilder = new NotificationCompat.Builder(this, COMPLETE_CHANNEL_ID)
                                    .setSmallIcon(android.R.drawable.ic_dialog_alert)
                                    .setContentTitle("Échec du téléchargement")
                                    .setContentText("Le téléchargement de " + task.filename + " a échoué.")
                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                    .setAutoCancel(true);
                            // Same id again, so the failure notice takes the place of the progress
                            // notification.
                            envoyerNotificationSiAutorisee(notificationManager, notifId, failBuilder);
                        });
                    }
                    // Closed only after the success branch has read the media type from this row.
                    cursor.close();
                } else {
                    // The download was removed outside the app, for example from the system
                    // downloads list: its tracking and progress notification end.
                    if (cursor != null) {
                        cursor.close();
                    }
                    // Without this cleanup the thread would keep polling an id that no longer
                    // exists.
                    task.isDownloading = false;
                    synchronized (activeTasks) {
                        activeTasks.remove(task.downloadId);
                    }
                    if (notificationManager != null) {
                        notificationManager.cancel(notifId);
                    }
                }

                try {
                    // One query per second; an interrupt during the sleep also ends the loop.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    task.isDownloading = false;
                }
            }
        }).start();
    }

    /**
     * Posts only if notifications may be shown: from Android 13 that needs the POST_NOTIFICATIONS
     * grant, while earlier versions need no check. Without a grant the notification is silently
     * skipped, and a null manager does nothing.
     */
    private void envoyerNotificationSiAutorisee(NotificationManager manager, int notifId, NotificationCompat.Builder builder) {
        if (manager == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                manager.notify(notifId, builder.build());
            }
        } else {
            manager.notify(notifId, builder.build());
        }
    }
}
