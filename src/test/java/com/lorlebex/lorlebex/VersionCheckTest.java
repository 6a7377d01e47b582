/*
 * Checks how the splash screen reacts to the version and maintenance answers of the test server. A
 * current version goes on to the terms fragment with no alert. A newer one shows an update alert
 * whose positive button opens the market page and finishes the splash without the terms.
 * Maintenance shows its notice, whose OK finishes the app without starting anything.
 */
package com.lorlebex.lorlebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

public class VersionCheckTest extends AppTestBase {

    /**
     * Polls through waitFor until some alert dialog has been shown, then returns the latest one.
     */
    private static AlertDialog waitForAlert() {
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void currentVersionGoesOnToTheTerms() {
        ActivitySplash splash = launch().get();
        dialogView(splash, "terms");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void newerVersionPromptsTheUpdateThroughTheMarket() {
        server.version = StubServer.DEFAULT_VERSION + 1;
        ActivitySplash splash = launch().get();
        AlertDialog dialog = waitForAlert();
        // The argument the app puts in the message is not known here, so the expected text is
        // formatted with an empty one and compared only as a prefix.
        String withoutId = splash.getString(R.string.version_update_message, "");
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(withoutId));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        Intent market = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.lorlebex.lorlebex", market.getDataString());
        assertTrue(splash.isFinishing());
        assertNull(splash.getSupportFragmentManager().findFragmentByTag("terms"));
    }

    @Test
    public void maintenanceShowsTheNoticeWhoseOkEndsTheApp() {
        server.maintenance = true;
        // Both are set so that the test shows maintenance winning over a newer version: the notice
        // appears, not the update prompt.
        server.version = StubServer.DEFAULT_VERSION + 1;
        ActivitySplash splash = launch().get();
        AlertDialog dialog = waitForAlert();
        assertEquals(splash.getString(R.string.server_maintenance), shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
