/*
 * Drives MainActivity under Robolectric from system properties in a fixed order. First it stores
 * settings, starts the adapter if replies is given and sets the private activated flag, all before
 * the activity is created. It then creates the activity and afterwards performs the Accept, view,
 * menu and Back actions. The looper is paused, so every step is followed by run, which advances
 * the main looper in 5 ms slices while real time passes too. Output is gathered last: print walks
 * the visible views, shot renders them to a PNG, and the settings list, the open dialog and the
 * spoken text are dumped when present.
 */
package com.zaltavan.zaltavan;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import elm327.Elm327StandIn;

/**
 * The start: runs the app under Robolectric, prints the texts on screen and writes PNGs of the window
 * (target/start.png) and of a dialog on top (target/start-dialog.png).
 * Options (-D): replies=FILE starts the ELM327 stand-in on loopback and points the app's Wi-Fi setting
 * at it; accept=true presses the disclaimer's Accept; activate=true sets the app activated and has the
 * stand-in keep echo off after ATZ (a try's own calls, behind the licence gate and the signature
 * check); set=KEY=VALUE,... stores settings first (true/false as boolean, whole numbers as int, other
 * numbers and numbers ending in f (2f) as float, items joined by + (a+b, a+) as a string set, else
 * text); press=ID clicks that view (e.g. button_cvtparams), longpress=ID long-clicks one, type=TEXT sends
 * that command line from the monitor's input (custom command mode), menu=ID selects that
 * options-menu item, tap=ID clicks a view after them; back=true presses Back after all of them; seconds=N runs the looper N seconds (default 3).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Start {
    @Test
    public void start() throws Exception {
        // Stays null unless replies is given; later steps check for null before using it.
        Elm327StandIn adapter = null;
        // buildActivity only constructs the activity without calling onCreate, so settings and
        // fields changed before setup below are what the activity sees when it starts.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.get();
        SharedPreferences.Editor settings = activity.getApplicationContext()
                .getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE).edit();
        // Pairs are split on commas; a value may itself contain '=' because the split below stops
        // at the first one. An empty property yields one empty pair, which is skipped.
        for (String pair : System.getProperty("set", "").split(",")) {
            String[] kv = pair.split("=", 2);
            // A pair without '=' gives a single element and is ignored.
            if (kv.length < 2) {
                continue;
            }
            // The order of tests decides the type. For example,
            // set=a=true,b=5,c=2f,d=.5,e=x+y,g=on stores a boolean, an int, two floats, a string
            // set {x, y} and the string "on". A value like 5 never reaches the float branch.
            if (kv[1].equals("true") || kv[1].equals("false")) {
                settings.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
            } else if (kv[1].matches("-?\\d+")) {
                settings.putInt(kv[0], Integer.parseInt(kv[1]));
            } else if (kv[1].matches("-?\\d*\\.\\d+") || kv[1].matches("-?\\d*\\.?\\d+f")) {
                settings.putFloat(kv[0], Float.parseFloat(kv[1]));
            } else if (kv[1].contains("+")) {
                settings.putStringSet(kv[0], new java.util.HashSet<>(java.util.Arrays.asList(kv[1].split("\\+"))));
            } else {
                settings.putString(kv[0], kv[1]);
            }
        }
        String replies = System.getProperty("replies");
        if (replies != null) {
            adapter = new Elm327StandIn(replies, 0);
            adapter.start();
            // Stores connection type 4 and a loopback address whose port comes from the started
            // adapter. The 0 passed to its constructor is kept as given.
            settings.putInt("cvtz50ConnectionType", 4)
                    .putString("cvtz50WifiIpAddressPort", "127.0.0.1:" + adapter.getPort());
        }
        // commit writes synchronously, so the values are in place before setup reads them.
        settings.commit();
        if (Boolean.getBoolean("activate")) {
            if (adapter != null) {
                // Only affects a started adapter; without replies the flag is still set.
                adapter.keepEchoOffAfterReset();
            }
            // The private field is set by reflection on the constructed but not yet created
            // instance.
            java.lang.reflect.Field activated = MainActivity.class.getDeclaredField("activated");
            activated.setAccessible(true);
            activated.setBoolean(activity, true);
        }
        // setup runs the create, start, resume and visible lifecycle; the dialogs and menus used
        // below exist only after it.
        controller.setup();
        run(1);
        if (Boolean.getBoolean("accept")) {
            // Only the newest dialog is checked. If it is not an AlertDialog, nothing is pressed.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof android.app.AlertDialog) {
                ((android.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            }
            run(1);
        }
        // Actions run in this fixed order whatever order the properties were given in, and each is
        // followed by its own run of the looper.
        for (String key : new String[] {"press", "longpress", "type", "menu", "tap"}) {
            String id = System.getProperty(key);
            if (id != null) {
                // A name that is not a resource ID gives 0; findViewById then returns null, and
                // the click below throws. For type the value is command text, so this lookup is
                // not used.
                int resId = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
                if (key.equals("type")) {
                    android.widget.EditText input = activity.findViewById(com.zaltavan.cvtz50demo.R.id.monitor_input);
                    // Sending IME_ACTION_SEND through onEditorAction triggers the input's
                    // editor-action handling as if the keyboard's Send key were pressed.
                    input.setText(id);
                    input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
                } else if (key.equals("menu")) {
                    Shadows.shadowOf(activity).clickMenuItem(resId);
                } else if (key.equals("longpress")) {
                    activity.findViewById(resId).performLongClick();
                } else {
                    activity.findViewById(resId).performClick();
                }
                run(Integer.getInteger("seconds", 3));
                // switch_theme recreates the activity
                activity = controller.get();
            }
        }
        if (Boolean.getBoolean("back")) {
            // Uses the activity current after any recreation, so Back reaches the activity that is
            // showing.
            activity.onBackPressed();
        }
        run(Integer.getInteger("seconds", 3));
        System.out.println("=== screen ===");
        // Printed and captured after the final run, so the screen reflects all queued work up to
        // that point.
        print(activity.getWindow().getDecorView());
        shot(activity.getWindow().getDecorView(), "target/start.png");
        // The settings screen is checked by the fragment in the content container, not by the
        // views printed above.
        android.app.Fragment content = activity.getFragmentManager().findFragmentById(android.R.id.content);
        if (content instanceof android.preference.PreferenceFragment) {
            // the whole list, also the rows scrolled off the window, each with its stored value
            android.preference.PreferenceScreen screen = ((android.preference.PreferenceFragment) content).getPreferenceScreen();
            System.out.println("=== settings ===");
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                android.preference.Preference preference = screen.getPreference(i);
                // getAll().get returns null for a key that has no stored value, so unset rows
                // print null.
                System.out.println(preference.getTitle() + ": " + preference.getSharedPreferences().getAll().get(preference.getKey()));
            }
        }
        // The latest dialog is printed and captured only if it is still showing; a dismissed one
        // is skipped.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog ===");
            print(dialog.getWindow().getDecorView());
            shot(dialog.getWindow().getDecorView(), "target/start-dialog.png");
        }
        // Null when the app never created a TextToSpeech, in which case no spoken section is
        // printed.
        android.speech.tts.TextToSpeech voice = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (voice != null) {
            System.out.println("=== spoken ===\n" + String.join("\n", Shadows.shadowOf(voice).getSpokenTextList()));
        }
        if (adapter != null) {
            // Releases the adapter's loopback port once all output is written.
            adapter.close();
        }
    }

    /**
     * Each of the seconds*200 slices advances the paused main looper's clock by 5 ms and then
     * sleeps 5 ms of real time. For example, run(3) makes 600 slices, giving 3 s of looper time
     * and about 3 s of real time, so work on other threads can progress alongside posted tasks.
     */
    private static void run(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 200; i++) {
            ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    /**
     * Depth-first over the tree. An invisible or gone view hides its whole subtree. Buttons and
     * edit fields are TextViews, so their labels and contents print too.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Sizes are clamped to at least 1 because Bitmap.createBitmap rejects a zero width or height,
     * as with a view that was never laid out. Real pixels depend on the native graphics mode set
     * on the class.
     */
    private static void shot(View view, String file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
