/*
 * Robolectric tests that store one package with a real PNG and four circles, open
 * ProcessResultActivity on it, and drive it with synthetic touches, menu items and buttons. They
 * then check the counts shown, the pixels drawn into the displayed bitmap, the view matrix and the
 * stored rows. A (60,60 r20), B (160,60 r20) and C (260,160 r30) are detected circles, and D
 * (40,200 r10) is manual. The @Before method stores and opens a fresh package for every test, and
 * items lists the circles as A, B, C, D.
 */
package com.qualadex.pipecounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualadex.pipecounter.datastorage.Package;
import com.qualadex.pipecounter.datastorage.PackageItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The result screen, driven as a user drives it. The photo is 320x240; until the first
 * touch the view's matrix is the identity, so view points are bitmap points.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProcessResultActivityTest {
    private ProcessResultActivity activity;
    private ImageView image;
    private int packageId;
    private List<PackageItem> items;

    /**
     * Stores a package as the detection screen would: its photo, three detected circles (A, B, C)
     * and one manual circle (D).
     */
    static int storePackage() throws IOException {
        // The photo is plain white, so any coloured pixel read later was drawn by the activity.
        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        // A real PNG file, because imagePath must point at a readable photo; one test deletes it
        // to open the package without a photo.
        File file = File.createTempFile("package", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Package pkg = new Package();
        pkg.code = "П-17";
        pkg.createDate = new Date();
        pkg.width = 320;
        pkg.height = 240;
        pkg.hash = Helpers.getBitmapHash(photo);
        pkg.imagePath = file.getAbsolutePath();
        pkg.isSended = false;
        int id = Helpers.addPackage(pkg).get(0).intValue();
        // Rows of x, y, radius and a flag where 1 means manual.
        int[][] circles = {{60, 60, 20, 0}, {160, 60, 20, 0}, {260, 160, 30, 0}, {40, 200, 10, 1}};
        for (int[] circle : circles) {
            Helpers.addPackageItem(HelpersTest.newItem(id, circle[0], circle[1], circle[2], circle[3] == 1));
        }
        return id;
    }

    static ProcessResultActivity open(int packageId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProcessResultActivity.class);
        intent.putExtra("com.qualadex.pipecounter.MESSAGE", packageId);
        return Robolectric.buildActivity(ProcessResultActivity.class, intent).setup().get();
    }

    static void touch(ImageView view, int action, float... xy) {
        // xy holds one x, y pair per pointer, so four floats make a two-finger event with pointer
        // ids 0 and 1.
        int pointers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Every event carries down and event time 0, so the events themselves never tell the view
        // how long a finger stayed down; lift sleeps real time for that.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static void tap(ImageView view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** Lifts the finger 200 ms of real time or more after the press, so it is no tap. */
    static void lift(ImageView view, float x, float y) throws InterruptedException {
        Thread.sleep(250);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    static void longPress(ImageView view, float x, float y) throws InterruptedException {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // Advances the main looper's clock past the long-press timeout, so the posted long-press
        // callback runs while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        lift(view, x, y);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void confirm() {
        // Presses the positive button of the latest dialog, then runs the posted main-thread work
        // so its effect is visible to the asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int pixel(int x, int y) {
        // Circles are drawn into the bitmap the ImageView shows, so colours are read from it at
        // bitmap coordinates.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(x, y);
    }

    private float[] matrix() {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values;
    }

    @Before
    public void openStoredPackage() throws IOException {
        packageId = storePackage();
        items = Helpers.getPackageItems(packageId);
        activity = open(packageId);
        image = activity.findViewById(R.id.resultImageView);
    }

    @Test
    public void opensWithThePhotoItsCirclesAndCounts() {
        assertEquals("4", text(activity, R.id.pipesCountTextView));
        assertEquals("(1 ручн.)", text(activity, R.id.touchPipesCount));
        assertEquals("", text(activity, R.id.selectedPipesCount));
        // (80,60) lies on A's rim (60 + 20), in the detected colour. (50,200) is on D's rim (40 +
        // 10), drawn blue for manual. B's centre stays white because only the outline is painted.
        assertEquals(Color.rgb(225, 0, 225), pixel(80, 60));
        assertEquals(Color.BLUE, pixel(50, 200));
        assertEquals(Color.WHITE, pixel(160, 60));
        assertFalse(activity.findViewById(R.id.undoButton).isEnabled());
        assertFalse(activity.findViewById(R.id.redoButton).isEnabled());
    }

    @Test
    public void fabOpensProcessingHelpAndUpReturnsOk() {
        activity.findViewById(R.id.fab).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // 403 is the message that HelpActivityTest maps to the processing help page.
        assertEquals(403, help.getIntExtra("com.qualadex.pipecounter.MESSAGE", 0));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapAddsAManualPipeThatUndoAndRedoTakeAndGiveBack() throws InterruptedException {
        // A tap on empty space adds a manual circle whose radius is the average of the four stored
        // ones: (20 + 20 + 30 + 10) / 4 = 20.
        tap(image, 200, 210);
        assertEquals("5", text(activity, R.id.pipesCountTextView));
        PackageItem added = Helpers.getPackageItems(packageId).get(4);
        assertEquals(200, added.positionX);
        assertEquals(210, added.positionY);
        assertEquals(20, added.radius);
        assertTrue(added.isManual);
        // Its rim at 200 + 20 = 220 is drawn blue, the manual colour.
        assertEquals(Color.BLUE, pixel(220, 210));
        assertEquals("(2 ручн.)", text(activity, R.id.touchPipesCount));
        assertTrue(activity.findViewById(R.id.undoButton).isEnabled());

        // Selecting the new circle before the undo checks that undo also drops it from the
        // selection label.
        longPress(image, 200, 210);
        activity.findViewById(R.id.undoButton).performClick();
        assertEquals("4", text(activity, R.id.pipesCountTextView));
        assertEquals("", text(activity, R.id.selectedPipesCount));
        // Undo removes the row from the database, not only from the screen. It also empties the
        // history, which held just this one step.
        assertNull(Helpers.getPackageItem(added.packageItemId));
        assertFalse(activity.findViewById(R.id.undoButton).isEnabled());
        assertTrue(activity.findViewById(R.id.redoButton).isEnabled());

        activity.findViewById(R.id.redoButton).performClick();
        assertEquals("5", text(activity, R.id.pipesCountTextView));
        // Redo stores the circle again at the same place, as the fifth item.
        assertEquals(200, Helpers.getPackageItems(packageId).get(4).positionX);
        assertFalse(activity.findViewById(R.id.redoButton).isEnabled());

        tap(image, 100, 150);
        assertEquals("6", text(activity, R.id.pipesCountTextView));
    }

    @Test
    public void longPressAndTheMenuSelectCircles() throws InterruptedException {
        // A long press on A's centre selects it without adding anything, so the count stays 4
        // while A's rim turns to the selection colour.
        longPress(image, 60, 60);
        assertEquals("Выбрано: 1", text(activity, R.id.selectedPipesCount));
        assertEquals(Color.rgb(250, 200, 0), pixel(80, 60));
        assertEquals("4", text(activity, R.id.pipesCountTextView));
        longPress(image, 60, 60);
        assertEquals("", text(activity, R.id.selectedPipesCount));

        RoboMenuItem selectAll = new RoboMenuItem(R.id.action_select_all);
        // The same menu item toggles: it selects all four and retitles itself to select-none, and
        // the next call clears the selection and restores the title.
        activity.onOptionsItemSelected(selectAll);
        assertEquals("Выбрано: 4", text(activity, R.id.selectedPipesCount));
        assertEquals(activity.getString(R.string.action_select_none), selectAll.getTitle());
        activity.onOptionsItemSelected(selectAll);
        assertEquals("", text(activity, R.id.selectedPipesCount));
        assertEquals(activity.getString(R.string.action_select_all), selectAll.getTitle());

        longPress(image, 160, 60);
        // With only B selected, inverting selects A, C and D, and B's rim at (180,60) goes back to
        // the detected colour.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_invert_selection));
        assertEquals("Выбрано: 3", text(activity, R.id.selectedPipesCount));
        assertEquals(Color.rgb(225, 0, 225), pixel(180, 60));
    }

    @Test
    public void deletingTheSelectionIsOneUndoStep() throws InterruptedException {
        longPress(image, 60, 60);
        longPress(image, 160, 60);
        // The rows go only after the dialog's positive button is pressed; both A and B then leave
        // the database.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_package_items));
        confirm();
        assertEquals("2", text(activity, R.id.pipesCountTextView));
        assertEquals("", text(activity, R.id.selectedPipesCount));
        assertNull(Helpers.getPackageItem(items.get(0).packageItemId));
        assertNull(Helpers.getPackageItem(items.get(1).packageItemId));

        // One undo brings both circles back and leaves no history behind, so the two deletions
        // form a single step.
        activity.findViewById(R.id.undoButton).performClick();
        assertEquals("4", text(activity, R.id.pipesCountTextView));
        assertFalse(activity.findViewById(R.id.undoButton).isEnabled());

        activity.findViewById(R.id.redoButton).performClick();
        assertEquals("2", text(activity, R.id.pipesCountTextView));
        assertFalse(activity.findViewById(R.id.redoButton).isEnabled());
        assertTrue(activity.findViewById(R.id.undoButton).isEnabled());
    }

    @Test
    public void rectangleModeSelectsWhatTheRectangleOverlaps() throws InterruptedException {
        ImageView mode = activity.findViewById(R.id.modeButton);
        // Switches from picking single circles to rectangle selection, shown by the ic_pick_many
        // icon.
        mode.performClick();
        assertEquals(R.drawable.ic_pick_many, shadowOf(mode.getDrawable()).getCreatedFromResId());

        // The tap puts a 200x200 rectangle's top left corner at (120, 20): B and C.
        tap(image, 120, 20);
        // The rectangle spans x 120..320 and y 20..220, so it overlaps B and C. A reaches only x
        // 80 and D only x 50, so both stay out, and in this mode the tap adds no circle.
        assertEquals("Выбрано: 2", text(activity, R.id.selectedPipesCount));
        assertEquals(4, Helpers.getPackageItems(packageId).size());

        // Its top left corner dragged to (50, 30) takes in A too.
        touch(image, MotionEvent.ACTION_DOWN, 125, 25);
        touch(image, MotionEvent.ACTION_MOVE, 50, 30);
        lift(image, 50, 30);
        assertEquals("Выбрано: 3", text(activity, R.id.selectedPipesCount));

        // The whole rectangle moved to centre on (200, 230) takes in C alone (A, B: no; D: no).
        touch(image, MotionEvent.ACTION_DOWN, 185, 125);
        touch(image, MotionEvent.ACTION_MOVE, 200, 230);
        lift(image, 200, 230);
        assertEquals("Выбрано: 1", text(activity, R.id.selectedPipesCount));

        // A long press removes it, so the next tap makes a new one, over D alone.
        longPress(image, 200, 230);
        // The new rectangle from (0, 180) covers D and stops at x 200, short of C's left edge at
        // 230. The count of 1 shows the selection was replaced, not added to.
        tap(image, 0, 180);
        assertEquals("Выбрано: 1", text(activity, R.id.selectedPipesCount));
        assertEquals(Color.rgb(250, 200, 0), pixel(50, 200));

        mode.performClick();
        assertEquals(R.drawable.ic_pick_one, shadowOf(mode.getDrawable()).getCreatedFromResId());
        // Back in single-pick mode, a tap on empty space adds a circle again.
        tap(image, 300, 20);
        assertEquals(5, Helpers.getPackageItems(packageId).size());
    }

    @Test
    public void aSingleSelectedCircleIsMovedAndResized() throws InterruptedException {
        // With exactly one circle selected, drags and pinches act on that circle instead of on the
        // view.
        longPress(image, 160, 60);
        touch(image, MotionEvent.ACTION_DOWN, 160, 60);
        touch(image, MotionEvent.ACTION_MOVE, 180, 100);
        lift(image, 180, 100);
        PackageItem moved = Helpers.getPackageItem(items.get(1).packageItemId);
        // Dragging from B's centre by (20, 40) moves its stored centre to (180, 100).
        assertEquals(180, moved.positionX);
        assertEquals(100, moved.positionY);

        touch(image, MotionEvent.ACTION_DOWN, 130, 100);
        // The second finger (pointer index 1) goes down 100 px from the first, around the moved
        // centre.
        touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 130, 100, 230, 100);
        touch(image, MotionEvent.ACTION_MOVE, 80, 100, 280, 100);
        // Spreading the fingers from 100 to 200 px apart doubles the radius, 20 * 2 = 40, while
        // the view matrix stays the identity.
        assertEquals(40, Helpers.getPackageItem(items.get(1).packageItemId).radius);
        assertTrue(new Matrix().equals(image.getImageMatrix()));
    }

    @Test
    public void withoutOneSelectedCircleDragPansAndPinchZoomsBetween1And3() throws InterruptedException {
        // With nothing selected, a one-finger drag of (30, 20) moves the view by exactly that and
        // leaves stored positions alone.
        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        touch(image, MotionEvent.ACTION_MOVE, 130, 120);
        lift(image, 130, 120);
        assertEquals(30, matrix()[Matrix.MTRANS_X], 0.01);
        assertEquals(20, matrix()[Matrix.MTRANS_Y], 0.01);
        assertEquals(60, Helpers.getPackageItem(items.get(0).packageItemId).positionX);

        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        touch(image, MotionEvent.ACTION_DOWN, 150, 100);
        // Fingers 20 px apart spread to 120 px, a factor of 6 that the view caps at scale 3.
        touch(image, pointerDown, 150, 100, 170, 100);
        touch(image, MotionEvent.ACTION_MOVE, 100, 100, 220, 100);
        assertEquals(3, matrix()[Matrix.MSCALE_X], 0.01);
        // A fresh pinch from 120 px back to 20 px would give 3 / 6 = 0.5, which is held at the
        // minimum scale 1. Zooming never touches stored radii.
        touch(image, pointerDown, 100, 100, 220, 100);
        touch(image, MotionEvent.ACTION_MOVE, 150, 100, 170, 100);
        assertEquals(1, matrix()[Matrix.MSCALE_X], 0.01);
        assertEquals(20, Helpers.getPackageItem(items.get(0).packageItemId).radius);
    }

    @Test
    public void withItsPhotoGoneAPackageOpensWithNoMenuAndStillTakesTheSentResult() {
        new File(Helpers.getPackage(packageId).imagePath).delete();
        ProcessResultActivity gone = open(packageId);
        assertFalse(gone.onCreateOptionsMenu(new RoboMenu(gone)));

        // Feeds in the data the login screen returns on success; the extra key matches
        // ServerLogin's SENT.
        gone.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("com.qualadex.pipecounter.SENT", true));
        // The package is stored as sent and the send button is disabled, even though the photo is
        // missing.
        assertTrue(Helpers.getPackage(packageId).isSended);
        assertFalse(gone.findViewById(R.id.sendToBaseButton).isEnabled());
    }

    @Test
    public void clearDeletesThePackageAndItsItems() {
        tap(image, 200, 210);
        activity.findViewById(R.id.clearButton).performClick();
        // After confirmation the package row and all five of its items, the tapped one included,
        // are gone, and the screen finishes with RESULT_OK.
        confirm();
        assertNull(Helpers.getPackage(packageId));
        assertEquals(0, Helpers.getPackageItems(packageId).size());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
