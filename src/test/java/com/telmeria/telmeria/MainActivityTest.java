/*
 * Robolectric tests of the main activity, each starting it fresh through its launch intent with
 * demarrer and then driving the shadow WebView and DownloadManager. A download starts when the
 * test calls the WebView's download listener, and its state changes when the test edits the shadow
 * request. The activity's polling thread posts updates to the main looper, so attendre idles that
 * looper until the popup, notification or toast shows the expected state. Notifications are read
 * under the download id, so each download's progress and result share one slot. The popup buttons
 * and the reopening intent from the progress notification cover hiding, cancelling and reopening.
 */
package com.telmeria.telmeria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String URL_FICHIER = "https://telmeria.com/fichiers/rapport.pdf";

    /**
     * Every test calls demarrer first; the fields below stay null until it runs.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private View errorLayout;

    /** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER intent. */
    private Intent demarrer(boolean notificationsAutorisees) {
        // Granting before launch stops the activity's start-up notification request from being the
        // last requested permission, except in the test that checks that request.
        if (notificationsAutorisees) {
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        Intent lanceur = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, lanceur).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        errorLayout = activity.findViewById(R.id.errorLayout);
        return lanceur;
    }

    private void telecharger(String url) {
        // Stands in for the WebView handing over a download: the content disposition names the
        // file, with a PDF MIME type and a length of 2000 bytes.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, webView.getSettings().getUserAgentString(),
                "attachment; filename=\"rapport.pdf\"", "application/pdf", 2000);
    }

    /** The intent of a tap on the progress notification. */
    private void rouvrir(long id) {
        // newIntent delivers these extras to the running activity rather than starting a second
        // one, as a tap on the progress notification does.
        controller.newIntent(new Intent(activity, MainActivity.class)
                .putExtra("SHOW_DOWNLOAD_POPUP", true).putExtra("DOWNLOAD_ID", id));
    }

    private DownloadManager dm() {
        return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private ShadowRequest requete(long id) {
        return shadowOf(shadowOf(dm()).getRequest(id));
    }

    private Notification notification(long id) {
        // The cast follows the activity's use of the download id as the notification id; the
        // download ids in these tests are 0 and 1.
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification((int) id);
    }

    private static AlertDialog popup() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void inactif() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a popup button; the dialog runs its listener and dismisses itself through the main looper. */
    private static void cliquer(int bouton) {
        popup().getButton(bouton).performClick();
        // Without idling, the click listener's queued work and the dismiss would not have run when
        // the caller checks the popup.
        inactif();
    }

    /** The polling thread posts to the main looper once a second: idles it until the condition holds. */
    private static void attendre(BooleanSupplier condition) throws InterruptedException {
        // A ten-second wall-clock limit, since the polling thread runs on real time and not on the
        // paused looper.
        long limite = System.currentTimeMillis() + 10_000;
        // The looper is idled before the first check and after every wait, so a condition already
        // met costs no sleep; when time runs out the assertTrue fails the test.
        for (inactif(); !condition.getAsBoolean(); inactif()) {
            assertTrue("délai dépassé", System.currentTimeMillis() < limite);
            Thread.sleep(50);
        }
    }

    private static <T extends View> List<T> vues(View vue, Class<T> type) {
        List<T> trouvees = new ArrayList<>();
        if (type.isInstance(vue)) trouvees.add(type.cast(vue));
        // Depth-first walk that adds a parent before its children; a view that is not a ViewGroup
        // ends the loop at once.
        for (int i = 0; vue instanceof ViewGroup && i < ((ViewGroup) vue).getChildCount(); i++) {
            trouvees.addAll(vues(((ViewGroup) vue).getChildAt(i), type));
        }
        return trouvees;
    }

    private static String textePopup() {
        StringBuilder texte = new StringBuilder();
        // Joins every TextView in the dialog, including title, message and buttons, one per line,
        // so checks can match any part of the popup.
        vues(popup().getWindow().getDecorView(), TextView.class).forEach(t -> texte.append(t.getText()).append('\n'));
        return texte.toString();
    }

    /**
     * Only the main-frame flag varies; the other fields are fixed values that the error handling
     * under test is not expected to read.
     */
    private static WebResourceRequest requeteWeb(boolean pagePrincipale) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://telmeria.com"); }
            public boolean isForMainFrame() { return pagePrincipale; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * One fixed host-lookup failure shared by the error tests.
     */
    private static final WebResourceError ERREUR = new WebResourceError() {
        public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    @Test
    public void demarrageChargeLeSiteEtCreeLesCanaux() {
        Intent lanceur = demarrer(false);

        assertEquals(MainActivity.class.getName(), lanceur.getComponent().getClassName());
        assertEquals("https://telmeria.com", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getUserAgentString().contains("Chrome/124.0.0.0 Mobile"));
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                nm.getNotificationChannel("download_progress_channel").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                nm.getNotificationChannel("download_complete_channel").getImportance());
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void erreurDeLaPagePrincipaleSeuleAfficheLaVueErreur() {
        demarrer(true);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A subresource failure must leave the page visible; only a main-frame failure below swaps
        // in the error layout.
        client.onReceivedError(webView, requeteWeb(false), ERREUR);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, errorLayout.getVisibility());

        client.onReceivedError(webView, requeteWeb(true), ERREUR);
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, errorLayout.getVisibility());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void reessayerRecharge() {
        demarrer(true);
        // The legacy four-argument callback carries no main-frame flag, yet it is expected to show
        // the error view as well.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "hors ligne", "https://telmeria.com");
        assertEquals(View.VISIBLE, errorLayout.getVisibility());

        activity.findViewById(R.id.btnRetry).performClick();

        assertEquals(View.GONE, errorLayout.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void retourReessaieReculeOuFerme() {
        demarrer(true);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, requeteWeb(true), ERREUR);
        // While the error layout shows, Back reloads and hides it instead of navigating or
        // closing.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, errorLayout.getVisibility());
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // With WebView history, Back goes back in the page and the activity stays open.
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());

        // From Android 12 the root activity is only moved to the background: on return, Back still goes back.
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // A second goBack shows the back callback still handles presses after finish was
        // requested.
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void telechargementEnvoieLaRequeteEtOuvreLePopup() {
        demarrer(true);
        // Pretends the device runs Android 9 so the download reaches the storage-permission branch
        // checked below; the level is then set to Android 15 so later downloads skip it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        telecharger(URL_FICHIER);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        assertEquals("Autorisez le stockage puis réessayez", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A non-HTTP address is expected to end in an error toast before any popup opens.
        telecharger("ftp://telmeria.com/rapport.pdf");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Erreur : "));
        assertNull(ShadowDialog.getLatestDialog());

        CookieManager.getInstance().setCookie(URL_FICHIER, "session=abc");
        telecharger(URL_FICHIER);

        // Neither rejected attempt queued a request, so the first accepted download gets id 0 in
        // the shadow DownloadManager's numbering.
        ShadowRequest requete = requete(0);
        assertEquals("rapport.pdf", requete.getTitle().toString());
        // The system notification is hidden because the activity posts its own progress and result
        // notifications.
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, requete.getNotificationVisibility());
        List<Pair<String, String>> entetes = requete.getRequestHeaders();
        assertTrue(entetes.contains(Pair.create("Cookie", "session=abc")));
        assertTrue(entetes.contains(Pair.create("User-Agent", webView.getSettings().getUserAgentString())));
        // The Referer is expected to be the start page that was loaded, not the file's address.
        assertTrue(entetes.contains(Pair.create("Referer", "https://telmeria.com")));
        assertTrue(popup().isShowing());
        String texte = textePopup();
        assertTrue(texte, texte.contains("Téléchargement en cours") && texte.contains("Fichier : rapport.pdf"));

        cliquer(DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void progressionDansLePopupEtLaNotification() throws InterruptedException {
        demarrer(true);
        telecharger(URL_FICHIER);
        ShadowRequest requete = requete(0);
        requete.setStatus(DownloadManager.STATUS_RUNNING);
        requete.setTotalSize(2000);
        // 500 of 2000 bytes gives 500 * 100 / 2000 = 25, the percentage the bar, popup text and
        // notification should all show.
        requete.setBytesSoFar(500);

        ProgressBar barre = vues(popup().getWindow().getDecorView(), ProgressBar.class).get(0);
        // The bar is updated only by the polling thread's posts, so it is waited for instead of
        // read at once.
        attendre(() -> barre.getProgress() == 25);
        assertTrue(textePopup().contains("Progression : 25%"));
        Notification enCours = notification(0);
        assertEquals(25, enCours.extras.getInt(Notification.EXTRA_PROGRESS));
        assertFalse(enCours.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));

        // A total size of -1 means an unknown size, and the notification is expected to switch to
        // an indeterminate bar.
        requete.setTotalSize(-1);
        attendre(() -> notification(0).extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));

        cliquer(DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void finReussieOuEchoueeFermeLePopupEtNotifie() throws InterruptedException {
        demarrer(true);
        telecharger(URL_FICHIER);
        // Success is expected to close the popup, show a toast and replace the progress
        // notification with one that opens the file.
        requete(0).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        attendre(() -> "Téléchargement terminé : rapport.pdf".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(popup().isShowing());
        Notification terminee = notification(0);
        assertEquals("Téléchargement terminé !", terminee.extras.getString(Notification.EXTRA_TITLE));
        Intent ouvrir = shadowOf(terminee.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, ouvrir.getAction());
        assertEquals("application/pdf", ouvrir.getType());
        // The open intent points at the DownloadManager's URI for download 0 and carries the PDF
        // MIME type given by the download listener.
        assertEquals(dm().getUriForDownloadedFile(0), ouvrir.getData());

        telecharger(URL_FICHIER);
        // This is the second request, so it gets id 1 and its own notification slot.
        requete(1).setStatus(DownloadManager.STATUS_FAILED);
        attendre(() -> "Échec du téléchargement : rapport.pdf".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(popup().isShowing());
        assertEquals("Échec du téléchargement", notification(1).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void masquerLaisseContinuerEtAnnulerSupprime() throws InterruptedException {
        demarrer(true);
        telecharger(URL_FICHIER);
        // Waits for the first progress notification so the later check shows that cancelling
        // removes it.
        attendre(() -> notification(0) != null);

        cliquer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(popup().isShowing());
        // Hiding only closes the dialog; the request stays queued.
        assertEquals(1, shadowOf(dm()).getRequestCount());

        rouvrir(0);
        cliquer(DialogInterface.BUTTON_NEGATIVE);

        assertFalse(popup().isShowing());
        // Cancelling removes the request from the DownloadManager and clears its notification.
        assertEquals(0, shadowOf(dm()).getRequestCount());
        assertNull(notification(0));
        assertEquals("Téléchargement annulé", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationRouvreLePopupDUnTelechargementActifSeulement() throws InterruptedException {
        demarrer(true);
        telecharger(URL_FICHIER);
        cliquer(DialogInterface.BUTTON_POSITIVE);

        rouvrir(0);
        // Reopening a hidden download shows a popup again; the checks below show it is the same
        // dialog object.
        AlertDialog rouvert = popup();
        assertTrue(rouvert.isShowing());

        requete(0).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        attendre(() -> !rouvert.isShowing());
        rouvrir(0);
        // For a finished download the reopening intent shows nothing: the latest dialog is still
        // the one closed on success.
        assertTrue(popup() == rouvert && !rouvert.isShowing());

        // Removed outside the app, from the system downloads list: its tracking and notification end.
        telecharger(URL_FICHIER);
        cliquer(DialogInterface.BUTTON_POSITIVE);
        attendre(() -> notification(1) != null);
        // Removing the request from outside the activity must end its tracking, which the cleared
        // notification shows.
        dm().remove(1);
        attendre(() -> notification(1) == null);
        AlertDialog masque = popup();
        rouvrir(1);
        // Once the download is gone, reopening it shows no popup, and the hidden dialog stays
        // closed.
        assertTrue(popup() == masque && !masque.isShowing());
    }
}
