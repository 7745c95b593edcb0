/*
 * Looks up the app's launcher activity in the package manager and starts it under Robolectric
 * through create, start, resume and visible. It then prints the activity's title, its class, the
 * last URL its WebView loaded and which view is on screen.
 */
package com.telmeria.telmeria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android's launcher does, under Robolectric, and prints what the screen holds.
 * Not a test: it asserts nothing and only runs when named (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class Demarrage {

    @Test
    public void demarrer() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent lanceur = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent's component, not from a fixed name, so this
        // follows whatever the manifest marks as launcher; with no launcher entry the intent is
        // null and this line throws.
        Class<? extends Activity> classe =
                Class.forName(lanceur.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activite = Robolectric.buildActivity(classe, lanceur).setup().get();

        WebView webView = activite.findViewById(R.id.webView);
        // Only VISIBLE counts as the error view; INVISIBLE and GONE are both reported as the
        // WebView.
        boolean erreur = activite.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE;
        System.out.println("Titre : " + activite.getTitle());
        System.out.println("Activité : " + classe.getName());
        System.out.println("URL chargée : " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Vue affichée : " + (erreur ? "vue d'erreur" : "WebView"));
    }
}
