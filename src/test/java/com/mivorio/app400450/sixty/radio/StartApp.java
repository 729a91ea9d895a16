/*
 * Runs the app under Robolectric as a scripted walk-through with no assertions. It opens the
 * launcher and then the first page, lets it play, and opens a track's info dialog. It then plays
 * the second row. For every screen it writes a PNG and prints the title and visible text. Device
 * supplies opening, waiting and the clock through openLauncher, openPage, pass, until and run, and
 * is closed by try-with-resources. A missing view or a failed cast is the only way it fails.
 */
package com.mivorio.app400450.sixty.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: runs the app under Robolectric with the stand-in server up and Device's part of the
 * device, opens the launcher through the manifest's LAUNCHER intent and from it the page, lets the
 * page load and play, saves screenshots under target/start/ and prints what each screen shows. Not
 * a test (surefire's default pattern skips the name); the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * The class qualifiers give a 360×640 dp screen at xhdpi, twice mdpi, so screenshots are
     * 720×1280 pixels. Native graphics mode makes draw produce real pixels.
     */
    @Test
    public void start() throws Exception {
        try (Device device = new Device()) {
            Activity launcher = device.openLauncher();
            // The launcher's content view is expected to have the page list as its first child.
            ListView pages = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);

            show("launcher", launcher.getWindow().getDecorView(), launcher.getTitle());
            for (int i = 0; i < pages.getCount(); i++) {
                System.out.println("  Page: " + pages.getItemAtPosition(i));
            }

            Activity page = device.openPage(launcher, 0);
            // Five seconds of device time for the page to load and start playing.
            device.pass(5000);
            showPage("page", page);

            RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
            list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
            // A long click opens a list dialog; item 0 is the choice that opens track info, and
            // until waits for that.
            shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
            device.until(() -> ((Shoutcastradio_1594224091_a261cf6f3a) page).showingTrackInfo);
            Dialog trackInfo = shadowOf(page).getDialogById(Shoutcastradio_1594224091_a261cf6f3a.DIALOG_TRACK_INFO);
            show("track-info", trackInfo.getWindow().getDecorView(), "Track info");
            // Blank lines in the title become " / " and newlines in the stream text become commas,
            // so each prints on one line.
            System.out.println("  " + ((TextView) trackInfo.findViewById(R.id.title_text)).getText().toString().replace("\n\n", " / ")
                    + " / " + ((TextView) trackInfo.findViewById(R.id.shoutcast_text)).getText().toString().replace('\n', ','));
            // Dismissed before the next click so it does not cover the page in the next
            // screenshot.
            trackInfo.dismiss();

            list.findViewHolderForAdapterPosition(1).itemView.performClick();
            // run processes pending work from the click, then three more seconds pass for the song
            // to play.
            device.run();
            device.pass(3000);
            showPage("song", page);
        }
    }

    private static void showPage(String name, Activity page) throws Exception {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);

        show(name, page.getWindow().getDecorView(), page.getTitle());
        // getChildCount counts only rows currently laid out, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  Row: " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
        System.out.println("  Now playing: " + ((TextView) page.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) page.findViewById(R.id.time_current)).getText());
    }

    /** Draws the view into target/start/<name>.png and prints the screen's title. */
    private static void show(String name, View screen, CharSequence title) throws Exception {
        // Sized from the view's laid-out dimensions. createBitmap throws if either one is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        File file = new File("target/start/" + name + ".png");

        screen.draw(new Canvas(bitmap));
        // target/start is resolved against the working directory and created if absent.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(name + " (" + file + "): " + title);
    }
}
