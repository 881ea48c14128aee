/*
 * Shows a stored package photo with its circle marks, read through Helpers, and lets the user
 * select, add, move, resize and delete those circles, pan and zoom the photo, and undo or redo
 * adds and deletes. mCanonicalBitmap keeps the photo as decoded, and each redraw copies it and
 * paints the circles, the selection rings and any rectangle again from database state. The touch
 * listener turns screen points into bitmap points using the translation and scale of matrix. It
 * then hands short taps to the click listener and held presses to the mLongPressed runnable, and
 * treats moves as a pan, a rectangle drag or a circle drag. Adds and deletes are recorded as
 * numbered EditStep entries, which the undo and redo buttons replay against the database. Once a
 * package is marked as sent, the edit paths stop at isEditEnabled.
 */
package com.qualadex.pipecounter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.qualadex.pipecounter.datastorage.PackageItem;
import com.qualadex.pipecounter.ui.server.ServerLogin;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Expects the package id as the "com.qualadex.pipecounter.MESSAGE" int extra. It finishes with
 * RESULT_OK and an empty intent when the home item is chosen or the whole package is deleted.
 */
public class ProcessResultActivity extends AppCompatActivity {

    /**
     * The bitmap on screen. Each redraw replaces it with a fresh mutable copy of mCanonicalBitmap,
     * so no drawing is kept from one redraw to the next.
     */
    private Bitmap mBitmap;
    private Canvas mCanvas;
    /**
     * An immutable copy of the photo, taken right after decoding and before any circle is drawn.
     * It is the clean background for every redraw.
     */
    private Bitmap mCanonicalBitmap;
    private ImageView mImageView;
    /**
     * The last touch point. After the conversion on ACTION_DOWN and on a short ACTION_UP it is in
     * bitmap pixels, and the click listener reads it there to place a circle or a rectangle.
     */
    int coordX = 0;
    int coordY = 0;
    /**
     * The radius given to addManualPackageItem; each caller sets it just before the call.
     */
    int radius = 0;
    List<PackageItem> packageItemList;
    com.qualadex.pipecounter.datastorage.Package pkg;
    ImageButton undoButton;
    ImageButton redoButton;
    ImageButton clearButton;
    ImageButton modeButton;
    ImageButton sendToDatabase;
    Runnable mLongPressed;
    private long startClickTime;
    /**
     * A press released within 200 ms counts as a tap and is passed to the click listener.
     */
    private static final int MAX_CLICK_DURATION = 200;
    /**
     * The bitmap position of the last ACTION_DOWN, kept for the long-press runnable because coordX
     * and coordY are rewritten by every later touch event.
     */
    int scaledCoordX = 0;
    int scaledCoordY = 0;
    TextView manualPipes;
    TextView pipesCountTextView;
    TextView selectedPipesCount;
    /**
     * The selection rectangle in bitmap pixels. The code treats all four being null as "no
     * rectangle".
     */
    Float left, top, right, bottom;

    /**
     * matrix is the live translate-and-scale transform of the image view. savedMatrix is its
     * snapshot at the start of a gesture, so each move or pinch is applied to that snapshot rather
     * than added on top of the last event.
     */
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();

    /**
     * Toggled by the mode button between PICK (tap adds a circle, long press toggles one) and
     * SQUARE (rectangle selection).
     */
    int modeButtonState = PICK;
    /**
     * Records which part of the rectangle the current press grabbed. It is chosen on ACTION_DOWN
     * in SQUARE mode and reset to DRAG_NONE on ACTION_UP.
     */
    int modeSquareDrag = DRAG_NONE;
    static final int NONE = 0;
    static final int PICK = 1;
    static final int SQUARE = 2;
    static final int DRAG_NONE = -1;
    static final int DRAG_WHOLE = 0;
    static final int DRAG_TOP_LEFT = 1;
    static final int DRAG_TOP_RIGHT = 2;
    static final int DRAG_BOTTOM_RIGHT = 3;
    static final int DRAG_BOTTOM_LEFT = 4;
    /**
     * The gesture state of the touch listener: NONE, DRAG for one finger, or ZOOM for a pinch.
     */
    int mode = NONE;

    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * Runs mLongPressed after the system long-press timeout. The post is cancelled on release, on
     * a second finger, on a pinch, or once a drag passes the 10 px threshold.
     */
    final Handler handler = new Handler();

    PointF start = new PointF();
    PointF mid = new PointF();
    /**
     * The finger spacing at the start of a pinch, or at the last circle-resize step.
     */
    float oldDist = 1f;

    private Context context;

    /**
     * Cleared when the package is already sent on open, or after a successful send. While false,
     * long-press selection, tap-to-add, deleting, dragging, resizing, undo and redo are all
     * refused.
     */
    private boolean isEditEnabled = true;

    /**
     * The one selected circle grabbed by the current press. While it is non-null, a one-finger
     * move drags that circle instead of panning the image.
     */
    private PackageItem dragCircle = null;

    /**
     * The packageItemIds of the selected circles. putCirclesOnCanvas draws each of these with an
     * extra thicker amber ring.
     */
    List<Integer> selectedItems = new ArrayList<>();

    /**
     * The undo history. Each entry adds or removes one circle, and entries with the same
     * stepNumber make up one user action, so deleting five selected circles records five "remove"
     * entries under one number.
     */
    List<EditStep> editSteps = new ArrayList<>();

    /**
     * The number of the last applied action. Undo replays the entries with this number and
     * decrements it, redo increments it and replays. Entries numbered above it are the redo
     * branch, which is dropped whenever a new action is recorded.
     */
    int currentEditStep = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_process_result);

        manualPipes = findViewById(R.id.touchPipesCount);
        pipesCountTextView = findViewById(R.id.pipesCountTextView);
        selectedPipesCount = findViewById(R.id.selectedPipesCount);
        undoButton = findViewById(R.id.undoButton);
        redoButton = findViewById(R.id.redoButton);
        clearButton = findViewById(R.id.clearButton);
        modeButton = findViewById(R.id.modeButton);
        sendToDatabase = findViewById(R.id.sendToBaseButton);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.Tuna));

        Intent intent = getIntent();
        // The extra defaults to 0 when it is missing, and that id is passed to Helpers.getPackage
        // unchanged.
        pkg = Helpers.getPackage(intent.getIntExtra("com.qualadex.pipecounter.MESSAGE", 0));

        packageItemList = Helpers.getPackageItems(pkg.packageId);

        File file = new File(pkg.imagePath);

        int pipesCount = packageItemList.size();

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), HelpActivity.class);
                intent.putExtra("com.qualadex.pipecounter.MESSAGE", 403);
                startActivity(intent);

            }
        });

        // Without the photo file nothing below runs: mImageView stays null, so onCreateOptionsMenu
        // offers no menu and no edit listeners are attached.
        if (file.exists()) {

            pipesCountTextView.setText(String.valueOf(pipesCount));

            int manualCount = Helpers.getManualCount(pkg.packageId);

            if (manualCount > 0) {
                manualPipes.setText("(" + manualCount + " ручн.)");
            }

            // A mutable decode lets the bitmap back a Canvas.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;

            mBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            // The copy is taken before drawCirclesOnCanvas paints anything, so redraws start from
            // the bare photo.
            mCanonicalBitmap = mBitmap.copy(mBitmap.getConfig(), false);

            mImageView = findViewById(R.id.resultImageView);
            mImageView.setImageBitmap(mBitmap);

            mCanvas = new Canvas(mBitmap);

            mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // This replaces mBitmap and mCanvas with a fresh copy that carries the circles.
            drawCirclesOnCanvas(packageItemList);

            mImageView.setOnClickListener(onImageViewClickListener);
            mImageView.setOnTouchListener(onImageViewTouchListener);

            // For an already-sent package the send button is greyed out and given no listener.
            // Otherwise it starts ServerLogin.auth, and onActivityResult treats a returned intent
            // that ServerLogin.result accepts as a successful send.
            if (pkg.isSended != null && pkg.isSended == true) {
                setButtonState(sendToDatabase, false);
                isEditEnabled = false;
            } else {
                sendToDatabase.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ServerLogin.auth(ProcessResultActivity.this);
                    }
                });
            }

            // The history starts empty each time the screen opens, so neither undo nor redo has
            // anything to replay yet.
            setButtonState(undoButton, false);
            setButtonState(redoButton, false);

            undoButton.setOnClickListener(onUndoButtonClickListener);
            redoButton.setOnClickListener(onRedoButtonClickListener);
            clearButton.setOnClickListener(onClearButtonClickListener);
            modeButton.setOnClickListener(onModeButtonClickListener);

            // Runs when a press is held for the long-press timeout without moving 10 px and
            // without a second finger. In SQUARE mode it drops the rectangle but keeps the
            // selection. In PICK mode it toggles every circle under the press.
            mLongPressed = new Runnable() {
                public void run() {
                    if (!isEditEnabled) {
                        Toast.makeText(context, "Запись отправлена в КИС, редактирование запрещено", Toast.LENGTH_LONG).show();
                    } else {
                        if (modeButtonState == SQUARE) {
                            left = null;
                            top = null;
                            right = null;
                            bottom = null;
                            drawRectangleOnCanvas();
                        } else {
                            // Setting mode to NONE makes the rest of this held press neither pan
                            // nor zoom.
                            mode = NONE;
                            List<PackageItem> packageItems = Helpers.getPackageItems(pkg.packageId);

                            for (PackageItem packageItem : packageItems) {

                                // The hit test uses the circle's bounding square, with strict
                                // bounds. For a circle at (100,100) with radius 20, x must be from
                                // 81 to 119. Every overlapping circle under the point is toggled.
                                if ((scaledCoordX > packageItem.positionX - packageItem.radius) &&
                                        (scaledCoordX < packageItem.positionX + packageItem.radius) &&
                                        (scaledCoordY > packageItem.positionY - packageItem.radius) &&
                                        (scaledCoordY < packageItem.positionY + packageItem.radius)) {

                                    if (selectedItems.contains(packageItem.packageItemId)) {
                                        // Removes by index found with indexOf, so the int id is
                                        // not taken as a position.
                                        selectedItems.remove(selectedItems.indexOf(packageItem.packageItemId));
                                    } else {
                                        selectedItems.add(packageItem.packageItemId);
                                    }
                                }
                            }
                            updateSelectedPipesCount();
                            drawCirclesOnCanvas(Helpers.getPackageItems(pkg.packageId));
                        }
                    }
                }
            };
        }
    }

    /**
     * Shows the selection count, or clears the label when nothing is selected.
     */
    private void updateSelectedPipesCount() {
        if (selectedItems.size() > 0) {
            selectedPipesCount.setText("Выбрано: " + selectedItems.size());
        } else {
            selectedPipesCount.setText("");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without its photo the screen shows no circles, so it offers no menu to act on them.
        if (mImageView == null) {
            return false;
        }
        getMenuInflater().inflate(R.menu.process_result_menu, menu);
        return true;
    }

    /**
     * Returns the distance between the first two pointers, so the event must hold at least two.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Writes the midpoint of the first two pointers into point. It serves as the pivot for pinch
     * scaling.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Returns early when no intent comes back or ServerLogin.result rejects it. Otherwise it
     * stamps the package as sent with the current time, saves it, greys out the send, undo and
     * redo buttons, and locks editing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data == null) {
            return;
        }
        if (!ServerLogin.result(data)) {
            return;
        }

        pkg.isSended = true;
        pkg.modificationDate = new Date();

        Helpers.updatePackage(pkg);

        setButtonState(sendToDatabase, false);
        setButtonState(undoButton, false);
        setButtonState(redoButton, false);

        editSteps = null;

        isEditEnabled = false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        getFragmentManager().popBackStack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result of super is ignored, and this method reports every item as handled.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            // Works as a toggle. If the selection is as large as the package's circle list, for
            // example 12 of 12, it is cleared and the title goes back to "select all". Otherwise
            // every circle is selected and the title changes to "select none".
            case R.id.action_select_all:
                List<PackageItem> packageItems = Helpers.getPackageItems(pkg.packageId);
                if (packageItems.size() == selectedItems.size()) {
                    selectedItems.clear();
                    item.setTitle(R.string.action_select_all);
                } else {
                    selectedItems.clear();
                    for (PackageItem packageItem : packageItems) {
                        selectedItems.add(packageItem.packageItemId);
                    }
                    item.setTitle(R.string.action_select_none);
                }
                updateSelectedPipesCount();
                drawCirclesOnCanvas(packageItems);
                break;
            // When everything is selected, inverting would empty the selection anyway, so it is
            // cleared directly. Otherwise each circle's membership is flipped.
            case R.id.action_invert_selection:
                List<PackageItem> packageItemList = Helpers.getPackageItems(pkg.packageId);

                if (packageItemList.size() == selectedItems.size()) {
                    selectedItems.clear();
                } else {
                    for (PackageItem packageItem : packageItemList) {
                        if (selectedItems.contains(packageItem.packageItemId)) {
                            // Integer.valueOf makes this remove the id as a value rather than as a
                            // list index.
                            selectedItems.remove(Integer.valueOf(packageItem.packageItemId));
                        } else {
                            selectedItems.add(packageItem.packageItemId);
                        }
                    }
                }

                // The rectangle no longer matches the new selection, so it is dropped, and the
                // redraw below paints no rectangle.
                left = null;
                top = null;
                right = null;
                bottom = null;

                updateSelectedPipesCount();
                drawCirclesOnCanvas(packageItemList);
                break;
            // Asks for confirmation, then deletes every selected circle as a single undoable
            // action.
            case R.id.action_delete_package_items:
                if (!isEditEnabled) {
                    Toast.makeText(context, "Запись отправлена в КИС, редактирование запрещено", Toast.LENGTH_LONG).show();
                    break;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Удаление записи");
                builder.setMessage("Удалить данную отметку?");

                builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The selected ids are reloaded as full rows so their position and radius
                        // can be stored for undo.
                        Integer[] ids = new Integer[selectedItems.size()];
                        selectedItems.toArray(ids);
                        List<PackageItem> packageItems = Helpers.getPackageItemsByIds(ids);
                        PackageItem[] itemsToDelete = new PackageItem[packageItems.size()];
                        packageItems.toArray(itemsToDelete);

                        // Finds the redo branch (numbers above the current step) before this new
                        // action takes its number.
                        List<EditStep> stepsToDelete = new ArrayList<>();

                        for (EditStep step : editSteps) {
                            if (step.stepNumber > currentEditStep) {
                                stepsToDelete.add(step);
                            }
                        }

                        Helpers.deletePackageItems(itemsToDelete);
                        selectedItems.clear();

                        editSteps.removeAll(stepsToDelete);

                        // Every circle deleted here shares the new step number, so one undo brings
                        // them all back together.
                        currentEditStep++;

                        for (PackageItem i : itemsToDelete) {
                            EditStep diff = new EditStep();
                            diff.stepType = "remove";
                            diff.packageItemId = (long) i.packageItemId;
                            diff.prevRadius = i.radius;
                            diff.prevX = i.positionX;
                            diff.prevY = i.positionY;
                            diff.stepNumber = currentEditStep;
                            editSteps.add(diff);
                        }

                        // After a new action, undo has something to replay, and the redo branch
                        // has just been dropped.
                        setButtonState(undoButton, true);
                        setButtonState(redoButton, false);

                        drawCirclesOnCanvas(Helpers.getPackageItems(pkg.packageId));
                        int manualCount = Helpers.getManualCount(pkg.packageId);
                        if (manualCount > 0) {
                            manualPipes.setText("(" + manualCount + " ручн.)");
                        } else {
                            manualPipes.setText("");
                        }
                        updateSelectedPipesCount();
                        pipesCountTextView.setText(String.valueOf(Helpers.getPackageItems(pkg.packageId).size()));
                    }
                });
                builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
                break;
            // Returns RESULT_OK with an empty intent and closes the screen.
            case android.R.id.home:
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
                break;
        }
        return true;
    }

    /**
     * Rebuilds the display from the clean photo, so removed or moved circles and any old rectangle
     * disappear. It then draws the given circles and rings.
     */
    private void drawCirclesOnCanvas(List<PackageItem> packageItems) {

        // The config comes from the current display bitmap, and true gives a mutable copy a Canvas
        // can draw on.
        mBitmap = mCanonicalBitmap.copy(mBitmap.getConfig(), true);
        mImageView.setImageBitmap(mBitmap);

        mCanvas = new Canvas(mBitmap);
        putCirclesOnCanvas(packageItems);
        mCanvas.drawBitmap(mBitmap, 0, 0, null);
    }

    /**
     * Draws manual circles in blue and detected ones in magenta, with a 3 px stroke. A selected
     * circle gets a second, 4 px amber ring over the same outline.
     */
    private void putCirclesOnCanvas(List<PackageItem> packageItems) {

        Paint paint = new Paint();

        for (PackageItem packageItem : packageItems) {

            if (packageItem.isManual) {
                paint.setColor(Color.BLUE);
            } else {
                paint.setColor(Color.rgb(225, 0, 225));
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);

            mCanvas.drawCircle(packageItem.positionX, packageItem.positionY, packageItem.radius, paint);

            if (selectedItems.contains(packageItem.packageItemId)) {
                paint.setColor(Color.rgb(250, 200, 0));
                paint.setStrokeWidth(4);
                mCanvas.drawCircle(packageItem.positionX, packageItem.positionY, packageItem.radius, paint);
            }
        }
    }

    /**
     * Redraws from the clean photo. When all four sides are set, it rebuilds the selection from
     * scratch and draws the rectangle under the circles. When they are null, the selection is left
     * as it is.
     */
    private void drawRectangleOnCanvas() {
        Paint paint = new Paint();

        mBitmap = mCanonicalBitmap.copy(mBitmap.getConfig(), true);
        mImageView.setImageBitmap(mBitmap);

        mCanvas = new Canvas(mBitmap);
        paint.setColor(Color.rgb(250, 200, 0));
        paint.setStrokeWidth(4);
        paint.setStyle(Paint.Style.STROKE);

        if (left != null && top != null && right != null && bottom != null) {
            List<PackageItem> packageItems = Helpers.getPackageItems(pkg.packageId);
            selectedItems.clear();
            for (PackageItem packageItem : packageItems) {
                // A circle is selected when its bounding square overlaps the rectangle, even
                // partly. With right=300 and a circle at x=310, radius 15, 310-15=295 is under
                // 300, so the circle counts.
                if (
                        right > packageItem.positionX - packageItem.radius &&
                                left < packageItem.positionX + packageItem.radius &&
                                bottom > packageItem.positionY - packageItem.radius &&
                                top < packageItem.positionY + packageItem.radius
                ) {
                    selectedItems.add(packageItem.packageItemId);
                }
            }
            updateSelectedPipesCount();
            mCanvas.drawRect(left, top, right, bottom, paint);
        }

        putCirclesOnCanvas(Helpers.getPackageItems(pkg.packageId));
        mCanvas.drawBitmap(mBitmap, 0, 0, null);
    }

    /**
     * Reads its inputs from the coordX, coordY and radius fields, which the caller must set first.
     * It stores a manual circle, takes the first id Helpers returns, refreshes the picture and
     * both counters, and returns the item carrying its new id.
     */
    private PackageItem addManualPackageItem() {
        PackageItem packageItem = new PackageItem();

        packageItem.positionX = coordX;
        packageItem.positionY = coordY;
        packageItem.isManual = true;
        packageItem.packageId = pkg.packageId;
        packageItem.radius = radius;

        List<Long> packageItemIds = Helpers.addPackageItem(packageItem);

        packageItem.packageItemId = packageItemIds.get(0).intValue();

        drawCirclesOnCanvas(Helpers.getPackageItems(pkg.packageId));
        int manualCount = Helpers.getManualCount(pkg.packageId);
        if (manualCount > 0) {
            manualPipes.setText("(" + manualCount + " ручн.)");
        } else {
            manualPipes.setText("");
        }
        pipesCountTextView.setText(String.valueOf(Helpers.getPackageItems(pkg.packageId).size()));

        return packageItem;
    }

    /**
     * An enabled button gets the Tuna background; a disabled one turns grey.
     */
    private void setButtonState(ImageButton button, boolean state) {
        if (state) {
            button.setEnabled(true);
            button.setBackground(getDrawable(R.color.Tuna));
        } else {
            button.setEnabled(false);
            button.setBackgroundColor(Color.GRAY);
        }
    }

    /**
     * After confirmation, deletes every circle of the package, then the package, and closes the
     * screen.
     */
    View.OnClickListener onClearButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setTitle("Удаление записи");
            builder.setMessage("Действительно хотите удалить запись и все отметки?");

            builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Deletes the package's items as they are now and then the package itself,
                    // and returns RESULT_OK to the caller.
                    Helpers.deletePackageItems(Helpers.getPackageItems(pkg.packageId).toArray(new PackageItem[0]));
                    Helpers.deletePackages(pkg);
                    Intent data = new Intent();
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
            builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    };
    /**
     * Replays in reverse each entry whose number equals currentEditStep. An "add" is undone by
     * deleting that row. A "remove" is undone by re-creating the circle at its saved position and
     * radius, and the new id is written into the entry so a later redo deletes the right row.
     */
    View.OnClickListener onUndoButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (isEditEnabled) {
                for (EditStep step : editSteps) {
                    if (step.stepNumber == currentEditStep) {
                        switch (step.stepType) {
                            case "add":
                                PackageItem itemToDelete = Helpers.getPackageItem(step.packageItemId.intValue());
                                Helpers.deletePackageItems(itemToDelete);
                                selectedItems.remove(Integer.valueOf(step.packageItemId.intValue()));
                                drawCirclesOnCanvas(Helpers.getPackageItems(pkg.packageId));
                                int manualCount = Helpers.getManualCount(pkg.packageId);
                                if (manualCount > 0) {
                                    manualPipes.setText("(" + manualCount + " ручн.)");
                                } else {
                                    manualPipes.setText("");
                                }
                                updateSelectedPipesCount();
                                pipesCountTextView.setText(String.valueOf(Helpers.getPackageItems(pkg.packageId).size()));
                                break;
                            case "remove":
                                coordX = step.prevX;
                                coordY = step.prevY;
                                radius = step.prevRadius;
                                // addManualPackageItem always stores isManual as true, so a
                                // detected circle brought back this way is drawn blue and counted
                                // as manual.
                                PackageItem item = addManualPackageItem();
                                step.packageItemId = (long) item.packageItemId;
                                break;
                            default:
                                return;
                        }
                    }
                }
                // Undo stays enabled while an action numbered above zero remains. Redo becomes
                // available because the action just undone is now the redo branch.
                currentEditStep--;
                if (currentEditStep > 0) {
                    setButtonState(undoButton, true);
                } else {
                    setButtonState(undoButton, false);
                }
                setButtonState(redoButton, true);
            }
        }
    };
    /**
     * Moves currentEditStep forward by one and replays that action's entries: "remove" deletes the
     * stored row, and "add" re-creates the circle and saves its new id.
     */
    View.OnClickListener onRedoButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isEditEnabled) {
                // For example, with actions numbered 1 to 3 and two undos done, currentEditStep is
                // 1. Redo makes it 2, and since the last entry's number is 3, redo stays enabled.
                currentEditStep++;
                for (EditStep step : editSteps) {
                    if (step.stepNumber == currentEditStep) {
                        switch (step.stepType) {
                            case "remove":
                                PackageItem itemToDelete = Helpers.getPackageItem(step.packageItemId.intValue());
                                Helpers.deletePackageItems(itemToDelete);
                                selectedItems.remove(Integer.valueOf(step.packageItemId.intValue()));
                                drawCirclesOnCanvas(Helpers.getPackageItems(pkg.packageId));
                                int manualCount = Helpers.getManualCount(pkg.packageId);
                                if (manualCount > 0) {
                                    manualPipes.setText("(" + manualCount + " ручн.)");
                                } else {
                                    manualPipes.setText("");
                                }
                                updateSelectedPipesCount();
                                pipesCountTextView.setText(String.valueOf(Helpers.getPackageItems(pkg.packageId).size()));
                                break;
                            case "add":
                                coordX = step.prevX;
                                coordY = step.prevY;
                                radius = step.prevRadius;
                                PackageItem item = addManualPackageItem();
                                step.packageItemId = (long) item.packageItemId;
                                break;
                            default:
                                return;
                        }

                        // Redo stays enabled while the step counter is below the last recorded
                        // step's number.
                        if (currentEditStep < editSteps.get(editSteps.size() - 1).stepNumber) {
                            setButtonState(redoButton, true);
                        } else {
                            setButtonState(redoButton, false);
                        }
                        setButtonState(undoButton, true);
                    }
                }
            }
        }
    };
    /**
     * Going from PICK to SQUARE only changes the state and icon. Going back drops the rectangle
     * and redraws without it, but keeps the current selection.
     */
    View.OnClickListener onModeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (modeButtonState == PICK) {
                modeButtonState = SQUARE;
                modeButton.setImageDrawable(getDrawable(R.drawable.ic_pick_many));
            } else {
                left = null;
                top = null;
                right = null;
                bottom = null;
                drawRectangleOnCanvas();
                modeButtonState = PICK;
                modeButton.setImageDrawable(getDrawable(R.drawable.ic_pick_one));
            }
        }
    };
    /**
     * Called through callOnClick from the touch listener on taps under 200 ms, with coordX and
     * coordY already in bitmap pixels.
     */
    View.OnClickListener onImageViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isEditEnabled) {
                Toast.makeText(v.getContext(), "Запись отправлена в КИС, редактирование запрещено", Toast.LENGTH_LONG).show();
            } else {
                // In SQUARE mode, a tap with no rectangle places a 200 by 200 rectangle whose
                // top-left corner is the tap point, and that selects the circles it overlaps. A
                // tap while a rectangle exists does nothing.
                if (modeButtonState == SQUARE) {
                    if (left == null && top == null && right == null && bottom == null) {
                        left = (float) coordX;
                        top = (float) coordY;
                        right = (float) coordX + 200;
                        bottom = (float) coordY + 200;
                        drawRectangleOnCanvas();
                    }
                } else {
                    // In PICK mode a tap adds a manual circle at the package's average radius and
                    // records it as a one-entry "add" action.
                    EditStep touch = new EditStep();
                    touch.stepType = "add";

                    // The redo branch is found before the new entry takes its number, and is
                    // removed only after the add succeeds.
                    List<EditStep> stepsToDelete = new ArrayList<>();

                    for (EditStep step : editSteps) {
                        if (step.stepNumber > currentEditStep) {
                            stepsToDelete.add(step);
                        }
                    }

                    radius = Helpers.getAvgRadius(pkg.packageId);
                    PackageItem item = addManualPackageItem();

                    touch.packageItemId = (long) item.packageItemId;
                    touch.prevRadius = item.radius;
                    touch.prevX = item.positionX;
                    touch.prevY = item.positionY;

                    editSteps.removeAll(stepsToDelete);
                    currentEditStep++;
                    touch.stepNumber = currentEditStep;

                    editSteps.add(touch);


                    setButtonState(undoButton, true);
                    setButtonState(redoButton, false);
                }
            }
        }
    };
    /**
     * Turns raw touches into pan, pinch zoom, rectangle edits, circle drag and resize, taps and
     * long presses. Every path through it returns true, so the view itself never sees the gesture.
     */
    View.OnTouchListener onImageViewTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Receives the nine values of matrix; only the translation and scale entries are read.
            float[] f = new float[9];

            coordX = (int) event.getX();
            coordY = (int) event.getY();

            // From the first touch on, matrix alone places the image instead of FIT_CENTER.
            mImageView.setScaleType(ImageView.ScaleType.MATRIX);

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    savedMatrix.set(matrix);
                    start.set(event.getX(), event.getY());
                    mode = DRAG;
                    startClickTime = Calendar.getInstance().getTimeInMillis();
                    matrix.getValues(f);
                    float transX = f[Matrix.MTRANS_X];
                    float transY = f[Matrix.MTRANS_Y];
                    float scaleX = f[Matrix.MSCALE_X];
                    float scaleY = f[Matrix.MSCALE_Y];

                    // Maps a screen point to bitmap pixels by removing the translation and then
                    // the scale. With transX=50 and scale 2, a touch at x=250 maps to (250-50)/2 =
                    // 100. This works because the matrix only ever gets translations and scales.
                    coordX = (int) (coordX - transX);
                    coordY = (int) (coordY - transY);

                    coordX = (int) (coordX / scaleX);
                    coordY = (int) (coordY / scaleY);

                    scaledCoordX = coordX;
                    scaledCoordY = coordY;

                    // A corner is grabbed when the press is within 50 bitmap pixels of it on both
                    // axes. Corners are tested in the order top-left, top-right, bottom-right,
                    // bottom-left, then the inside of the rectangle as a whole-rectangle drag.
                    if (modeButtonState == SQUARE && left != null && top != null && right != null && bottom != null) {
                        if ((Math.abs(coordX - left) < 50) && (Math.abs(coordY - top) < 50)) {
                            modeSquareDrag = DRAG_TOP_LEFT;
                        } else if ((Math.abs(coordX - right) < 50) && (Math.abs(coordY - top) < 50)) {
                            modeSquareDrag = DRAG_TOP_RIGHT;
                        } else if ((Math.abs(coordX - right) < 50) && (Math.abs(coordY - bottom) < 50)) {
                            modeSquareDrag = DRAG_BOTTOM_RIGHT;
                        } else if ((Math.abs(coordX - left) < 50) && (Math.abs(coordY - bottom) < 50)) {
                            modeSquareDrag = DRAG_BOTTOM_LEFT;
                        } else if ((coordX > left) && (coordX < right) && (coordY > top) && (coordY < bottom)) {
                            modeSquareDrag = DRAG_WHOLE;
                        } else {
                            modeSquareDrag = DRAG_NONE;
                        }
                    }
                    // Only a single selected circle of an editable package can be dragged, and only
                    // when the press starts inside its bounding square. Dragging then moves that
                    // circle instead of panning the image.
                    if (isEditEnabled && selectedItems.size() == 1) {
                        PackageItem packageItem = Helpers.getPackageItem(selectedItems.get(0));

                        if (packageItem.packageItemId == selectedItems.get(0) &&
                                (coordX > packageItem.positionX - packageItem.radius) &&
                                (coordX < packageItem.positionX + packageItem.radius) &&
                                (coordY > packageItem.positionY - packageItem.radius) &&
                                (coordY < packageItem.positionY + packageItem.radius)) {
                            dragCircle = packageItem;
                        }
                    }

                    // If neither release nor movement cancels it first, mLongPressed runs after
                    // the system timeout.
                    handler.postDelayed(mLongPressed, ViewConfiguration.getLongPressTimeout());
                    break;

                // Ends the gesture and cancels the long press. Only a release under 200 ms counts
                // as a tap, so a press held longer but short of the long-press timeout does
                // nothing.
                case MotionEvent.ACTION_UP:
                    long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                    mode = NONE;
                    modeSquareDrag = DRAG_NONE;
                    dragCircle = null;
                    handler.removeCallbacks(mLongPressed);
                    if (clickDuration < MAX_CLICK_DURATION) {
                        // coordX and coordY were reset to raw screen values at the top of this
                        // call, so the release point is mapped to bitmap pixels again before the
                        // click listener reads it.
                        matrix.getValues(f);
                        transX = f[Matrix.MTRANS_X];
                        transY = f[Matrix.MTRANS_Y];
                        scaleX = f[Matrix.MSCALE_X];
                        scaleY = f[Matrix.MSCALE_Y];

                        coordX = (int) (coordX - transX);
                        coordY = (int) (coordY - transY);

                        coordX = (int) (coordX / scaleX);
                        coordY = (int) (coordY / scaleY);

                        v.callOnClick();
                        return true;
                    }

                    break;
                // Lifting one finger of a pinch ends the gesture, and the remaining finger does
                // not pan until a new press.
                case MotionEvent.ACTION_POINTER_UP:
                    dragCircle = null;
                    mode = NONE;
                    break;
                // A pinch starts only when the fingers are over 5 px apart. The matrix is saved
                // and the midpoint becomes the pivot.
                case MotionEvent.ACTION_POINTER_DOWN:
                    dragCircle = null;
                    oldDist = spacing(event);
                    if (oldDist > 5f) {
                        savedMatrix.set(matrix);
                        midPoint(mid, event);
                        mode = ZOOM;
                    }
                    handler.removeCallbacks(mLongPressed);
                    break;
                case MotionEvent.ACTION_MOVE:

                    if (mode == DRAG) {
                        // Restoring the saved matrix makes dx and dy the total shift since the
                        // press, not the shift since the last event.
                        matrix.set(savedMatrix);
                        matrix.getValues(f);
                        transX = f[Matrix.MTRANS_X];
                        transY = f[Matrix.MTRANS_Y];
                        // From here on, scaleX and scaleY hold the displayed image size in screen
                        // pixels (scale times intrinsic size) and serve the pan limits below.
                        scaleX = f[Matrix.MSCALE_X] * mImageView.getDrawable().getIntrinsicWidth();
                        scaleY = f[Matrix.MSCALE_Y] * mImageView.getDrawable().getIntrinsicHeight();
                        float dx = event.getX() - start.x;
                        float dy = event.getY() - start.y;

                        // Moves under 10 px from the press are ignored, so small jitter neither
                        // pans nor cancels a tap or a long press.
                        double deltaThreshold = 10;
                        double difference = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));

                        if (difference < deltaThreshold) {
                            return true;
                        }

                        handler.removeCallbacks(mLongPressed);

                        // When a rectangle part is grabbed, the finger's bitmap position moves the
                        // grabbed corner's two sides. A whole-rectangle drag centres the rectangle
                        // on the finger: with left=100, right=300 and the finger at x=250, both
                        // sides shift by 50, to 150 and 350.
                        if ((modeButtonState == SQUARE) && left != null && top != null && right != null && bottom != null) {
                            float mScaleX = f[Matrix.MSCALE_X];
                            float mScaleY = f[Matrix.MSCALE_Y];

                            float posX = (event.getX() - transX) / mScaleX;
                            float posY = (event.getY() - transY) / mScaleY;

                            if (modeSquareDrag == DRAG_TOP_LEFT) {
                                left = posX;
                                top = posY;
                            } else if (modeSquareDrag == DRAG_TOP_RIGHT) {
                                right = posX;
                                top = posY;
                            } else if (modeSquareDrag == DRAG_BOTTOM_RIGHT) {
                                right = posX;
                                bottom = posY;
                            } else if (modeSquareDrag == DRAG_BOTTOM_LEFT) {
                                left = posX;
                                bottom = posY;
                            } else if (modeSquareDrag == DRAG_WHOLE) {
                                float centerX = left + ((right - left) / 2);
                                float centerY = top + ((bottom - top) / 2);
                                left = left + (posX - centerX);
                                top = top + (posY - centerY);
                                right = right + (posX - centerX);
                                bottom = bottom + (posY - centerY);
                            }

                            // Each redraw rebuilds the selection from the new rectangle, and the
                            // early return keeps the image from panning at the same time.
                            if (modeSquareDrag != DRAG_NONE) {
                                drawRectangleOnCanvas();
                                return true;
                            }
                        }

                        // The grabbed circle is centred on the finger and saved on each move, and
                        // the whole picture is redrawn.
                        if (dragCircle != null) {
                            float mScaleX = f[Matrix.MSCALE_X];
                            float mScaleY = f[Matrix.MSCALE_Y];

                            float posX = (event.getX() - transX) / mScaleX;
                            float posY = (event.getY() - transY) / mScaleY;

                            dragCircle.positionX = (int) posX;
                            dragCircle.positionY = (int) posY;
                            Helpers.updatePackageItem(dragCircle);
                            drawCirclesOnCanvas(Helpers.getPackageItems(pkg.packageId));
                        } else {
                            // Keep the image from being panned too far past the view edges
                            if (transX + dx < -scaleX / 2 - (f[Matrix.MSCALE_X] * 100))
                                dx = -transX - scaleX / 2 - (f[Matrix.MSCALE_X] * 100);
                            // The allowed overshoot is half the displayed image plus a margin of
                            // 100 scaled pixels across and 150 down. A shift past that is cut back
                            // to the limit.
                            if (transX + dx + scaleX > mImageView.getWidth() + scaleX / 2 + (f[Matrix.MSCALE_X] * 100))
                                dx = mImageView.getWidth() - transX - scaleX / 2 + (f[Matrix.MSCALE_X] * 100);
                            if (transY + dy < -scaleY / 2 - (f[Matrix.MSCALE_Y] * 150))
                                dy = -transY - scaleY / 2 - (f[Matrix.MSCALE_Y] * 150);
                            if (transY + dy + scaleY > mImageView.getHeight() + scaleY / 2 + (f[Matrix.MSCALE_Y] * 150))
                                dy = mImageView.getHeight() - transY - scaleY / 2 + (f[Matrix.MSCALE_Y] * 150);
                            // Applied on top of the restored savedMatrix, so the image follows the
                            // finger's total shift since the press.
                            matrix.postTranslate(dx, dy);
                        }

                    } else if (mode == ZOOM) {
                        handler.removeCallbacks(mLongPressed);
                        dragCircle = null;
                        float newDist = spacing(event);
                        // n is the spacing ratio; for example, fingers moving from 100 px to 150
                        // px apart give 1.5.
                        float n = newDist / oldDist;

                        // With one selected circle, editing on and no SQUARE mode, a pinch resizes
                        // that circle instead of zooming the image. The ratio is applied to the
                        // stored radius, and then oldDist is moved forward so each move scales by
                        // its own step. The radius never goes below 1.
                        if (isEditEnabled && selectedItems.size() == 1 && modeButtonState != SQUARE) {
                            PackageItem packageItem = Helpers.getPackageItem(selectedItems.get(0));
                            float newRadius = packageItem.radius * n;
                            packageItem.radius = (int) ((newRadius < 1) ? 1 : newRadius);
                            Helpers.updatePackageItem(packageItem);
                            drawCirclesOnCanvas(Helpers.getPackageItems(pkg.packageId));
                            oldDist = newDist;
                        } else {
                            // The zoom is applied to the saved matrix about the pinch midpoint, so
                            // each event sets the total zoom of the gesture.
                            if (newDist > 5f) {
                                matrix.set(savedMatrix);
                                matrix.postScale(n, n, mid.x, mid.y);
                            }
                            // Limits the scale to between 1 and 3 by rescaling about the midpoint.
                            // A scale of 0.8 gets a factor of 1.25, back to 1.0, and 3.6 gets
                            // 3/3.6, back to 3.
                            matrix.getValues(f);
                            float x = f[Matrix.MSCALE_X];
                            float y = f[Matrix.MSCALE_Y];
                            if (x <= 1) {
                                matrix.postScale(1 / x, 1 / y, mid.x, mid.y);
                            } else if (x >= 3) {
                                matrix.postScale(3 / x, 3 / y, mid.x, mid.y);
                            }
                        }
                    }
                    break;
            }

            // Each path that reaches here puts the current matrix on the view, including paths
            // that left it unchanged.
            mImageView.setImageMatrix(matrix);

            return true;
        }
    };

    /**
     * One recorded change to a circle. stepNumber groups entries into one action. stepType is
     * "add" or "remove", and any other value makes undo and redo return at once. packageItemId
     * names the row to delete when undoing an add or redoing a remove, and is rewritten whenever
     * that row is re-created. prevRadius, prevX and prevY hold the geometry used to re-create it.
     */
    public class EditStep {
        public Long packageItemId;
        public int stepNumber;
        public String stepType;
        public List<EditStep> nestedChanges;
        public int prevRadius;
        public int prevX;
        public int prevY;
    }
}
