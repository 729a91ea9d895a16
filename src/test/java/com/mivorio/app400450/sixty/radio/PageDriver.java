/*
 * Opens one page the way a user reaches it and performs user actions on it inside a Robolectric
 * test. The constructor starts the launcher through Device, finds the list row whose text equals
 * the page's title resource and opens the page from that row. Each action then calls device.run(),
 * so the work it posted finishes before the caller asserts. Page fields are read and written by
 * name through reflection, searching up the class chain. close() must end every test: it closes
 * the device and nulls the static Playlist fields of the page's manager class.
 */
package com.mivorio.app400450.sixty.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A page as a user reaches it: opened from the launcher, with the device's part from Device. The
 * pages name their fields and constants each in their own way, so those are read by name.
 */
final class PageDriver {
    /** The ids every page gives its track-info dialog and its progress dialog. */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    final Device device;
    final Activity page;

    /** Opens the launcher, taps the row with the page's title and lets the page load. */
    PageDriver(Device device, String pageName) throws Exception {
        this.device = device;
        Activity launcher = device.openLauncher();
        // The page list is taken as the first child of the launcher's content view; a different
        // layout makes the cast fail.
        ListView pages = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The title resource is named after the page plus _activity_title; an unknown name gives
        // id 0, and getString then throws.
        String title = device.app.getString(device.app.getResources().getIdentifier(
                pageName + "_activity_title", "string", device.app.getPackageName()));
        int position = 0;

        // Rows are compared by their toString, so the first row whose text equals the title is the
        // one opened.
        while (!title.equals(pages.getItemAtPosition(position).toString())) {
            position++;
        }
        page = device.openPage(launcher, position);
    }

    View row(int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so only rows
        // on screen can be reached here.
        return ((RecyclerView) page.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    int rowCount() {
        // Counts every adapter item, including rows that row() cannot reach.
        return ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    String text(int viewId) {
        return ((TextView) page.findViewById(viewId)).getText().toString();
    }

    void click(int viewId) throws Exception {
        page.findViewById(viewId).performClick();
        device.run();
    }

    void menu(int itemId) throws Exception {
        shadowOf(page).clickMenuItem(itemId);
        device.run();
    }

    /** Long-presses a row and picks an entry of its context menu, as a user does. */
    void contextMenu(int position, String entry) throws Exception {
        row(position).performLongClick();
        // The long press shows the context menu as an AlertDialog, which is taken here as the
        // latest dialog.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();

        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(entries.getItemAtPosition(i).toString())) {
                shadowOf(entries).performItemClick(i);
                device.run();
                return;
            }
        }
        throw new AssertionError("no " + entry);
    }

    /** A context menu entry the page handles but never offers itself. */
    void contextGroup(int group, int position) throws Exception {
        // A bare item with the group id and the row position as its item id goes straight to the
        // page's handler.
        page.onContextItemSelected(new RoboMenu(page).add(group, position, 0, ""));
        device.run();
    }

    /** The track-info dialog, once the lookup the page started has ended and shows it. */
    Dialog trackInfoDialog() throws Exception {
        // The dialog shows only after the lookup ends, so the wait polls until it exists and
        // shows.
        device.until(() -> {
            Dialog dialog = shadowOf(page).getDialogById(DIALOG_TRACK_INFO);
            return (dialog != null) && dialog.isShowing();
        });
        return shadowOf(page).getDialogById(DIALOG_TRACK_INFO);
    }

    static String text(Dialog dialog, int viewId) {
        TextView view = (TextView) dialog.findViewById(viewId);
        // Hidden rows, INVISIBLE or GONE, give null, so callers compare a hidden row with null.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    String sharedText() {
        // The next recorded activity start must be a send; its EXTRA_TEXT is what was shared.
        Intent send = shadowOf(device.app).getNextStartedActivity();

        if (!Intent.ACTION_SEND.equals(send.getAction())) {
            throw new AssertionError("no ACTION_SEND but " + send);
        }
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @SuppressWarnings("unchecked")
    <T> T field(String name) throws Exception {
        return (T) declared(page.getClass(), name).get(page);
    }

    void field(String name, Object value) throws Exception {
        declared(page.getClass(), name).set(page, value);
    }

    private static Field declared(Class<?> type, String name) throws NoSuchFieldException {
        // Walks from the page's class up through its superclasses, so the nearest declaration of
        // the name wins.
        for (Class<?> at = type; at != null; at = at.getSuperclass()) {
            try {
                Field field = at.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // the field is declared higher up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Ends the device's part; the page's manager keeps its playlist for the process, so that goes too. */
    void close() throws Exception {
        device.close();
        // Class.forName throws for a page without a manager class; only static, non-final fields
        // of type Playlist are cleared.
        for (Field field : Class.forName(page.getClass().getName() + "_PlaylistManager").getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                    && (field.getType() == Playlist.class)) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }
}
