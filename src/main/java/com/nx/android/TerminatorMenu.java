/*
 * Builds the launcher screen into the given root, styles the caller's status label and Play
 * button, and sets the result inside a scroll view as the activity's content. A second button
 * opens a dialog that lists the installed graphics drivers after a System Default entry. The
 * chosen driver's id is stored in private shared preferences, and applyDriver later turns it into
 * a library path just before launch. Importing a driver ZIP goes through the system document
 * picker, so the host activity must pass its results to onActivityResult. That method installs the
 * archive on a single background thread and disables both buttons until the install finishes. Both
 * buttons are looked up again by fixed view ids, so decorate must run before either the dialog or
 * an import.
 */
package com.nx.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nx.android.data.Driver;
import com.nx.android.data.Drivers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TerminatorMenu {
    /**
     * Fixed ids let showDrivers and onActivityResult find the buttons again through findViewById
     * without keeping references to them.
     */
    private static final int PLAY_BUTTON_ID = 0x00410202;
    private static final int SELECT_BUTTON_ID = 0x00410201;
    /**
     * Preference key for the selected driver's id. An empty string, which is also the default,
     * means System Default.
     */
    private static final String DRIVER_KEY = "selected_driver";
    private static final int GRAPHITE = 0xff14171d;
    private static final int RED = 0xffff625a;
    private static final int STEEL = 0xffaeb6c2;
    private static final int WHITE = 0xfff4f5f8;
    /**
     * Request code for the document picker. onActivityResult ignores results that carry any other
     * code.
     */
    private static final int PICK_DRIVER = 0x1006;
    /**
     * A single shared worker thread, so imports run one after another and off the UI thread. It is
     * never shut down, so it lasts for the whole process.
     */
    private static final ExecutorService INSTALLER = Executors.newSingleThreadExecutor();

    private TerminatorMenu() {
    }

    /**
     * Clears root first, so calling this again rebuilds the screen instead of adding duplicate
     * views. Root becomes the scroll view's child below, so it must not already have a parent.
     */
    static void decorate(final Activity activity, final LinearLayout root,
            final TextView status, final Button play) {
        root.removeAllViews();
        root.setPadding(dp(activity, 24), dp(activity, 16), dp(activity, 24), dp(activity, 16));
        root.setGravity(Gravity.CENTER);
        root.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xff101319, 0xff08090c, 0xff280e13}));

        final TextView title = label(activity, "TERMINATOR 2D", 36, WHITE);
        final TextView subtitle = label(activity, "N O   F A T E", 17, RED);
        root.addView(title);
        root.addView(subtitle);

        final View accent = new View(activity);
        accent.setBackgroundColor(RED);
        final LinearLayout.LayoutParams accentParams = new LinearLayout.LayoutParams(dp(activity, 72),
                dp(activity, 2));
        accentParams.setMargins(0, dp(activity, 9), 0, dp(activity, 9));
        root.addView(accent, accentParams);

        status.setTextColor(STEEL);
        status.setTextSize(13);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, 0, 0, dp(activity, 8));
        root.addView(status);

        play.setId(PLAY_BUTTON_ID);
        styleButton(play, "Play", true);
        addButton(root, play);

        final Button select = new Button(activity);
        select.setId(SELECT_BUTTON_ID);
        styleButton(select, "Graphics drivers", false);
        select.setOnClickListener(view -> showDrivers(activity));
        addButton(root, select);

        // Fill-viewport lets the centred column stretch to the full screen height when the content
        // is short, while still scrolling on small screens.
        final ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.addView(root);
        activity.setContentView(scroll);
    }

    private static TextView label(final Context context, final String text, final int size, final int color) {
        final TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        view.setTextSize(size);
        view.setTextColor(color);
        view.setText(text);
        return view;
    }

    private static void addButton(final LinearLayout root, final Button button) {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(root.getContext(), 256),
                dp(root.getContext(), 46));
        params.setMargins(0, dp(root.getContext(), 7), 0, 0);
        root.addView(button, params);
    }

    private static void styleButton(final Button button, final String text, final boolean primary) {
        button.setText(text);
        button.setTextSize(15);
        button.setTextColor(primary ? 0xff12090b : WHITE);
        button.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        final GradientDrawable background = new GradientDrawable();
        background.setColor(primary ? RED : GRAPHITE);
        background.setStroke(dp(button.getContext(), 1), primary ? RED : 0xff56606d);
        background.setCornerRadius(dp(button.getContext(), 4));
        button.setBackgroundDrawable(background);
    }

    /**
     * Converts density-independent units to pixels, rounded to the nearest whole pixel. For
     * example, 24 at a density of 2.75 gives 66.
     */
    private static int dp(final Context context, final int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static SharedPreferences prefs(final Context context) {
        return context.getSharedPreferences("terminator_graphics", Context.MODE_PRIVATE);
    }

    private static void showDrivers(final Activity activity) {
        // The Play button's enabled state doubles as a busy flag: while it is disabled, the dialog
        // is refused. This call assumes decorate has already set the id, since a missing view
        // would be null here.
        final View play = activity.findViewById(PLAY_BUTTON_ID);
        if (!play.isEnabled()) {
            toast(activity, "Wait for the game to finish preparing.");
            return;
        }

        // Index 0 is reserved for System Default, so driver i sits at index i + 1. checked stays 0
        // when the saved id is empty or matches no listed driver.
        final List<Driver> drivers = Drivers.INSTANCE.list(activity);
        final CharSequence[] items = new CharSequence[drivers.size() + 1];
        items[0] = "System Default";
        int checked = 0;
        final String selectedId = prefs(activity).getString(DRIVER_KEY, "");
        for (int i = 0; i < drivers.size(); ++i) {
            final Driver driver = drivers.get(i);
            final String version = driver.getVersion();
            // A driver named "A" with version "1.0" is shown as "A · 1.0". A driver with an empty
            // version shows only its name.
            items[i + 1] = version.isEmpty() ? driver.getName()
                    : driver.getName() + " · " + version;
            if (driver.getId().equals(selectedId)) {
                checked = i + 1;
            }
        }
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Graphics drivers")
                .setSingleChoiceItems(items, checked, (dialogInterface, which) -> {
                    // Undoes the same offset: which 0 stores the empty id, and which 3 stores the
                    // id of drivers.get(2). The saved value only matters when applyDriver reads it
                    // at the next launch.
                    final String id = which == 0 ? "" : drivers.get(which - 1).getId();
                    prefs(activity).edit().putString(DRIVER_KEY, id).apply();
                    dialogInterface.dismiss();
                    toast(activity, items[which] + " selected for the next launch.");
                })
                .setNeutralButton("Import driver ZIP", (dialogInterface, which) -> pickDriver(activity))
                .setNegativeButton("Close", null)
                .show();
        // The dialog's buttons exist only once show() has built it, so they can only be recoloured
        // after that call.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(RED);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(WHITE);
    }

    private static void pickDriver(final Activity activity) {
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The picker does not filter by type, so any file the user chooses comes back to
        // onActivityResult.
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, PICK_DRIVER);
        } catch (ActivityNotFoundException ignored) {
            toast(activity, "Android's file picker is unavailable.");
        }
    }

    static void onActivityResult(final Activity activity, final int request, final int result, final Intent data) {
        // A cancelled pick, another request code, or a result without a uri returns without
        // touching the UI.
        if (request != PICK_DRIVER || result != Activity.RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        final View play = activity.findViewById(PLAY_BUTTON_ID);
        final View select = activity.findViewById(SELECT_BUTTON_ID);
        // Either button is null when decorate has not built this activity's screen, and in that
        // case nothing is imported.
        if (play == null || select == null) {
            return;
        }
        // Both buttons stay disabled until the UI-thread callback below runs, which blocks a
        // second import or a driver change while an install is in progress.
        play.setEnabled(false);
        select.setEnabled(false);
        toast(activity, "Importing driver ZIP…");
        INSTALLER.execute(() -> {
            String message = "Could not import this driver ZIP.";
            boolean imported = false;
            // Try-with-resources closes the stream even when install throws. Any exception,
            // including the one thrown for a null stream, leaves the generic failure message in
            // place.
            try (InputStream stream = activity.getContentResolver().openInputStream(data.getData())) {
                if (stream == null) {
                    throw new IOException("The file could not be opened.");
                }
                message = "Imported " + TerminatorBridge.install(activity, stream).getName() + ".";
                imported = true;
            } catch (Exception error) {
                message = "Could not import this driver ZIP.";
            }
            final String finalMessage = message;
            final boolean success = imported;
            // View changes and toasts have to run on the UI thread. If the activity is finishing,
            // the callback returns early and the buttons stay disabled.
            activity.runOnUiThread(() -> {
                if (activity.isFinishing()) {
                    return;
                }
                play.setEnabled(true);
                select.setEnabled(true);
                toast(activity, finalMessage);
                // Reopening the list after a successful import shows the new driver straight away,
                // but it is not selected automatically.
                if (success) {
                    showDrivers(activity);
                }
            });
        });
    }

    /**
     * Turns the saved id into an absolute library path. It passes null when nothing is selected,
     * when the id is no longer listed, or when that driver's library file is missing. In each of
     * those cases the value is the same as for the System Default choice.
     */
    static void applyDriver(final Activity activity, final File pack) {
        final String selected = prefs(activity).getString(DRIVER_KEY, "");
        String library = null;
        if (!selected.isEmpty()) {
            for (final Driver driver : Drivers.INSTANCE.list(activity)) {
                if (selected.equals(driver.getId()) && driver.getLibrary().isFile()) {
                    library = driver.getLibrary().getAbsolutePath();
                    break;
                }
            }
        }
        TerminatorBridge.setDriver(pack, library);
    }

    /**
     * Builds a new mutable set on every call, so a caller can change its copy without affecting
     * later calls.
     */
    public static Set<String> hiddenControls() {
        return new HashSet<>(Arrays.asList(
                "minus", "l", "r", "zr", "ls", "rs", "stick_r", "dpad"));
    }

    private static void toast(final Context context, final CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
