/*
 * Launches the splash screen on a device where the first-open flag is already false, checks that
 * the splash image is shown with a drawable, then moves the simulated clock on and checks that the
 * login button has become visible.
 */
package com.lorlebex.lorlebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

public class LauncherTest extends AppTestBase {

    @Test
    public void launcherShowsSplashThenLoginButton() {
        // Terms already accepted on this device, so the splash image stays while it waits.
        app.getSharedPreferences(app.getString(R.string.PROPERTY_NAME), 0).edit()
                .putBoolean(app.getString(R.string.PROPERTY_FIRST_OPEN), false).commit();
        ActivitySplash splash = launch().get();
        ImageView image = splash.findViewById(R.id.img_splash);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());

        // The login button is checked only after 3000 ms of simulated time have passed through
        // elapse.
        elapse(3000);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btn_fbLogin).getVisibility());
    }
}
