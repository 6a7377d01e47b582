/*
 * Runs the app under Robolectric for a wall-clock span while playing the host around it, printing
 * each new screen, toast and notification. It reads start.* system properties to set up the test
 * server, the sign-in account, a GPS fix and a script of steps. It then loops, advancing the app
 * clock 250 ms per round. Each round it answers a pending LoginActivity request with the account,
 * or opens an activity the app started, or closes a finishing one and hands its result to the one
 * below. Otherwise it answers a new GPS request, prints the screen and runs the next step once
 * that step's wait has passed. The controller stack, the last printed screen, the toast count and
 * the printed notification lines carry state from round to round.
 */
package com.lorlebex.lorlebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The start command: the server stand-in plus the app from the manifest's launcher, run for some
 * seconds, printing what the screen shows. It plays the host: it starts the activities the app
 * starts, answers the sign-in with the account given, gives the GPS fix given, and runs the steps
 * given as a user's taps. Not a test (surefire does not pick it up by name); run it with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.*=...]
 */
public class StartApp extends AppTestBase {

    /**
     * Controllers of the app's activities, with the top one on screen; open pushes, close pops and
     * resumes the one beneath.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Text of the last printed screen; print writes a screen only when it differs, so a screen
     * that does not change is printed once.
     */
    private String lastScreen = "";
    /**
     * How many of the shown toasts have already been printed; used as the index of the next toast
     * to report.
     */
    private int toastsSeen;
    /**
     * Notification lines already printed; the set lets each distinct line print once although the
     * shade is read every round.
     */
    private final java.util.Set<String> notificationsSeen = new java.util.HashSet<>();

    @Test
    public void run() throws Exception {
        // An unset start.version keeps the server's own version; Boolean.getBoolean is true only
        // for the text "true", in any case.
        server.version = Integer.getInteger("start.version", server.version);
        server.maintenance = Boolean.getBoolean("start.maintenance");
        // "".split(",") yields one empty entry, and trailing commas can yield more, so empty ids
        // are skipped.
        for (String banned : System.getProperty("start.ban", "").split(",")) {
            if (!banned.isEmpty()) server.bannedFbIds.add(banned);
        }
        // Unset or empty gives no friends rather than one empty id.
        String[] friends = System.getProperty("start.friends", "").isEmpty() ? new String[0]
                : System.getProperty("start.friends").split(",");
        String login = account(System.getProperty("start.fbId", "1001"), System.getProperty("start.gender", "male"),
                Integer.getInteger("start.ageMin", 21), Integer.getInteger("start.ageMax", 0), friends);
        // Written as "lat,lng"; the value "none" leaves every GPS request unanswered.
        String gps = System.getProperty("start.gps", "43.65,-79.38");
        // Steps are separated by ';' and trimmed, with blanks dropped: "tap:login; wait:5;" gives
        // ["tap:login", "wait:5"].
        List<String> steps = new ArrayList<>();
        for (String step : System.getProperty("start.steps", "").split(";")) {
            if (!step.trim().isEmpty()) steps.add(step.trim());
        }

        // Frames follow the app's clock (elapse below): an endless animation, like the banners'
        // bounce, would otherwise run the clock on by itself and hide the banner at once.
        ShadowChoreographer.setPaused(true);
        stack.push(launch());
        // Both times are wall-clock: the run lasts start.seconds (15 by default), and the first
        // step waits 2 s so the first screen can show.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 15);
        long nextStep = System.currentTimeMillis() + 2000;
        int gpsAnswered = 0;
        while (System.currentTimeMillis() < end) {
            elapse(250);
            if (stack.isEmpty()) {
                // The app has ended, but its manifest receiver still turns pushes into notifications.
                printNotifications();
                // With no activity left, act gets a null top, so only steps that touch no screen,
                // such as wait or notification, can run here.
                if (!steps.isEmpty() && System.currentTimeMillis() >= nextStep) {
                    String step = steps.remove(0);
                    System.out.println("> step: " + step);
                    // act answers a delay in seconds; the next step is due that long from now.
                    nextStep = System.currentTimeMillis() + 1000L * act(null, step);
                }
                continue;
            }
            // Each round handles at most one event before continuing, in this order: sign-in
            // request, started activity, finishing top, then GPS, printing and the next step.
            Activity top = stack.peek().get();
            ShadowActivity shadow = shadowOf(top);
            ShadowActivity.IntentForResult forResult = shadow.peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent.getComponent() != null
                    && LoginActivity.class.getName().equals(forResult.intent.getComponent().getClassName())) {
                // The request is drained from both the for-result and the plain started queue;
                // left in the plain one, the next round would treat it as an activity to open.
                shadow.getNextStartedActivityForResult();
                shadow.getNextStartedActivity();
                System.out.println("> host: the sign-in answers with " + login);
                // The top activity gets RESULT_OK with the account extra in its onActivityResult,
                // as if the sign-in had run.
                shadow.receiveResult(forResult.intent, Activity.RESULT_OK, new Intent().putExtra(
                        com.facebook.Session.EXTRA_ACCOUNT, login));
                continue;
            }
            Intent started = shadow.getNextStartedActivity();
            if (started != null) {
                open(top, started);
                continue;
            }
            if (top.isFinishing()) {
                close();
                continue;
            }
            // A fix is given only when the count of GPS requests has grown since the last round.
            // gpsAnswered then takes the new count even when gps is "none", so each request is
            // considered once.
            int gpsRequests = shadowOf((android.location.LocationManager) app.getSystemService(LOCATION_SERVICE))
                    .getLocationRequests(android.location.LocationManager.GPS_PROVIDER).size();
            if (gpsRequests > gpsAnswered && !"none".equals(gps)) {
                // "43.65,-79.38" gives latitude 43.65 and longitude -79.38.
                String[] latLng = gps.split(",");
                System.out.println("> host: GPS fix " + gps);
                gpsFix(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
            }
            gpsAnswered = gpsRequests;
            print(top);
            if (!steps.isEmpty() && System.currentTimeMillis() >= nextStep) {
                String step = steps.remove(0);
                System.out.println("> step: " + step);
                nextStep = System.currentTimeMillis() + 1000L * act(top, step);
            }
        }
    }

    private static final String LOCATION_SERVICE = android.content.Context.LOCATION_SERVICE;

    private void open(Activity from, Intent intent) throws Exception {
        // An intent with no component, or one naming a class outside the app's package, is only
        // reported and not run.
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (name == null || !name.startsWith(app.getPackageName())) {
            System.out.println("= the app opens outside itself: " + intent);
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // A starter that is already finishing is destroyed and dropped from the stack. Otherwise
        // it is paused and stopped, and close later restarts it.
        if (from.isFinishing()) {
            stack.pop().pause().stop().destroy();
        } else {
            stack.peek().pause().stop();
        }
        // setup() creates, starts and resumes the new activity with the intent it was started
        // with.
        stack.push(Robolectric.buildActivity(type, intent).setup());
        System.out.println("= opened " + type.getSimpleName());
    }

    private void close() {
        ActivityController<? extends Activity> done = stack.pop();
        Activity finished = done.get();
        done.pause().stop().destroy();
        System.out.println("= closed " + finished.getClass().getSimpleName());
        if (stack.isEmpty()) System.out.println("= the app has ended");
        // The activity below gets the finished one's result code and intent only if it has a
        // for-result entry pending. open leaves such an entry, since it drains only the plain
        // started queue.
        if (!stack.isEmpty()) {
            Activity previous = stack.peek().get();
            ShadowActivity result = shadowOf(finished);
            Intent request = shadowOf(previous).peekNextStartedActivityForResult() == null ? null
                    : shadowOf(previous).getNextStartedActivityForResult().intent;
            if (request != null) {
                shadowOf(previous).receiveResult(request, result.getResultCode(), result.getResultIntent());
            }
            stack.peek().restart().resume();
        }
    }

    /** One user step; answers how many seconds to wait before the next. */
    private int act(Activity top, String step) {
        // Steps read "verb:argument", split at the first colon only; a step with no colon gets an
        // empty argument.
        String[] parts = step.split(":", 2);
        String what = parts.length > 1 ? parts[1].trim() : "";
        switch (parts[0].trim()) {
            case "wait":
                // wait:N delays the next step N seconds; every other step allows 1 second.
                return Integer.parseInt(what);
            case "back":
                top.onBackPressed();
                return 1;
            case "tap":
                find(top, what).performClick();
                return 1;
            case "longtap":
                find(top, what).performLongClick();
                return 1;
            case "type": {
                // type:name=Bob sets the EditText found by "name" to "Bob"; the limit of 2 keeps
                // any further '=' in the text.
                String[] field = what.split("=", 2);
                ((EditText) find(top, field[0])).setText(field[1]);
                return 1;
            }
            case "notification": {
                // The user taps notification N in the shade: its intent opens the splash.
                Notification tapped = shadowOf(app.getSystemService(NotificationManager.class))
                        .getNotification(Integer.parseInt(what));
                stack.push(Robolectric.buildActivity(ActivitySplash.class, shadowOf(tapped.contentIntent).getSavedIntent()).setup());
                System.out.println("= opened ActivitySplash");
                return 1;
            }
            case "item": {
                // item:friends,2 clicks position 2 with a view the adapter builds afresh, so the
                // row need not be attached.
                String[] list = what.split(",");
                AdapterView<?> view = (AdapterView<?>) find(top, list[0]);
                int position = Integer.parseInt(list[1]);
                view.performItemClick(view.getAdapter().getView(position, null, view), position,
                        view.getAdapter().getItemId(position));
                return 1;
            }
            case "longitem": {
                String[] list = what.split(",");
                AdapterView<?> view = (AdapterView<?>) find(top, list[0]);
                int position = Integer.parseInt(list[1]);
                // The long-click listener is called directly, with the attached child at the
                // position's offset from the first visible one. For example, position 5 with 3
                // first visible gives child 2.
                view.getOnItemLongClickListener().onItemLongClick(view,
                        view.getChildAt(position - view.getFirstVisiblePosition()), position, view.getItemIdAtPosition(position));
                return 1;
            }
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** A view by its id name or its text, in the showing dialog first, then in the screen. */
    private View find(Activity top, String key) {
        List<View> roots = new ArrayList<>();
        // Showing dialogs are inserted at the front, so the last one in the list is searched first
        // and the screen last.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) roots.add(0, dialog.getWindow().getDecorView());
        }
        roots.add(top.getWindow().getDecorView());
        // getIdentifier answers 0 when no id has that name; then only text is matched.
        int id = app.getResources().getIdentifier(key, "id", app.getPackageName());
        for (View root : roots) {
            // Within one root the id match wins over a text match, and the first root with either
            // wins.
            View found = id != 0 ? root.findViewById(id) : null;
            if (found == null) found = byText(root, key);
            if (found != null) return found;
        }
        throw new IllegalArgumentException("nothing on the screen is " + key);
    }

    private static View byText(View view, String text) {
        // Depth-first, in child order, with exact text equality; the first match is taken.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void print(Activity top) {
        StringBuilder screen = new StringBuilder("--- " + top.getClass().getSimpleName() + "\n");
        describe(top.getWindow().getDecorView(), screen, "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                screen.append("  [dialog]\n");
                describe(dialog.getWindow().getDecorView(), screen, "    ");
            }
        }
        if (!screen.toString().equals(lastScreen)) {
            lastScreen = screen.toString();
            System.out.print(screen);
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // Each toast not yet counted prints one line, with the text of the latest toast.
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
        }
        printNotifications();
    }

    private void printNotifications() {
        List<Notification> shade = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        for (Notification n : shade) {
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            String line = "  [notification] " + shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText() + " (opens "
                    + open.getComponent().getShortClassName() + " with " + open.getExtras() + ")";
            // add is false for a line already printed, so an unchanged notification stays quiet.
            if (notificationsSeen.add(line)) System.out.println(line);
        }
    }

    private void describe(View view, StringBuilder out, String indent) {
        // A view that is INVISIBLE or GONE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only positive ids from the app's own package are named, so framework ids do not appear.
        String id = view.getId() > 0 && app.getResources().getResourcePackageName(view.getId()).equals(app.getPackageName())
                ? app.getResources().getResourceEntryName(view.getId()) : null;
        // CompoundButton is tested before Button, and Button before TextView, because each is a
        // subclass of the next. A checked "Agree" box with id agree prints "[x] Agree (agree)".
        if (view instanceof CompoundButton) {
            out.append(indent).append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ")
                    .append(((TextView) view).getText()).append(id == null ? "" : " (" + id + ")").append('\n');
        } else if (view instanceof Button || view instanceof ImageButton) {
            // An ImageButton shows its content description, which prints "null" when none is set.
            String label = view instanceof Button ? ((Button) view).getText().toString()
                    : String.valueOf(view.getContentDescription());
            out.append(indent).append("<").append(label).append(">").append(id == null ? "" : " (" + id + ")")
                    .append(view.isEnabled() ? "" : " disabled").append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // An EditText with text shows it in brackets, for example "[Bob] (name)".
            out.append(indent).append(view instanceof EditText ? "[" + ((TextView) view).getText() + "]"
                    : ((TextView) view).getText().toString()).append(id == null ? "" : " (" + id + ")").append('\n');
        } else if (view instanceof EditText) {
            // An empty EditText shows its hint; with no app id, "(null)" is printed.
            out.append(indent).append("[").append(((EditText) view).getHint()).append("] (").append(id).append(")\n");
        }
        // Children keep the same indent, so the listing is flat in view order, not nested.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out, indent);
            }
        }
    }
}
