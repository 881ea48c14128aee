/*
 * Robolectric tests that store packages and circles through Helpers and read them back. They also
 * check the radius and manual-count summaries, the pixel hash, and AutoFitTextureView's aspect
 * measuring. The tests take row ids from the lists the add methods return. newPackage and newItem
 * build unsaved rows that ProcessResultActivityTest also uses.
 */
package com.qualadex.pipecounter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.qualadex.pipecounter.datastorage.Package;
import com.qualadex.pipecounter.datastorage.PackageItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The data layer through Helpers, the bitmap hash and AutoFitTextureView.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * Unsaved package with packageId 0, so the insert assigns a fresh id. modificationDate is one
     * minute after createDate, and the size is 320x240.
     */
    static Package newPackage(String code, long createTime) {
        Package pkg = new Package();
        pkg.code = code;
        pkg.createDate = new Date(createTime);
        pkg.modificationDate = new Date(createTime + 60000);
        pkg.width = 320;
        pkg.height = 240;
        pkg.imagePath = "/photos/" + code + ".png";
        pkg.isSended = false;
        return pkg;
    }

    static PackageItem newItem(int packageId, int x, int y, int radius, boolean manual) {
        PackageItem item = new PackageItem();
        item.packageId = packageId;
        item.positionX = x;
        item.positionY = y;
        item.radius = radius;
        item.isManual = manual;
        return item;
    }

    @Test
    public void packagesAndItemsAreStoredReadUpdatedAndDeleted() {
        // B-2 is inserted first but has the later date, so the order asserted below must come from
        // create_date, not from insertion order.
        int later = Helpers.addPackage(newPackage("B-2", 1700000100456L)).get(0).intValue();
        int id = Helpers.addPackage(newPackage("A-1", 1700000000789L)).get(0).intValue();
        int first = Helpers.addPackageItem(newItem(id, 60, 60, 30, false)).get(0).intValue();
        int second = Helpers.addPackageItem(newItem(id, 160, 60, 10, true)).get(0).intValue();

        Package pkg = Helpers.getPackage(id);
        assertEquals("A-1", pkg.code);
        assertEquals("/photos/A-1.png", pkg.imagePath);
        // Milliseconds do not survive storage: 1700000000789 goes in and 1700000000000 comes back,
        // and 1700000060789 returns as 1700000060000.
        assertEquals(1700000000000L, pkg.createDate.getTime());
        assertEquals(1700000060000L, pkg.modificationDate.getTime());
        assertFalse(pkg.isSended);
        // getAll orders by the stored date text: the earlier package first.
        List<Package> all = Helpers.getAllPackages();
        assertEquals(2, all.size());
        assertEquals(id, all.get(0).packageId);
        assertEquals(later, all.get(1).packageId);

        assertEquals(2, Helpers.getPackageItems(id).size());
        assertEquals(0, Helpers.getPackageItems(later).size());
        PackageItem item = Helpers.getPackageItem(second);
        assertEquals(160, item.positionX);
        assertTrue(item.isManual);
        // Id 999 has no row and is ignored, so three ids give two items.
        assertEquals(2, Helpers.getPackageItemsByIds(first, second, 999).size());

        pkg.code = "A-1b";
        pkg.isSended = true;
        Helpers.updatePackage(pkg);
        item.radius = 14;
        Helpers.updatePackageItem(item);
        assertEquals("A-1b", Helpers.getPackage(id).code);
        assertTrue(Helpers.getPackage(id).isSended);
        assertEquals(14, Helpers.getPackageItem(second).radius);

        // Items are deleted before their package. Afterwards the package and its items are gone,
        // while B-2 still counts.
        Helpers.deletePackageItems(Helpers.getPackageItems(id).toArray(new PackageItem[0]));
        Helpers.deletePackages(pkg);
        assertNull(Helpers.getPackage(id));
        assertNull(Helpers.getPackageItem(first));
        assertEquals(0, Helpers.getPackageItems(id).size());
        assertEquals(1, Helpers.getAllPackages().size());
    }

    @Test
    public void averageRadiusFallsBackTo50AndManualCountCountsOnlyManualItems() {
        int id = Helpers.addPackage(newPackage("C-3", 1700000000000L)).get(0).intValue();
        // A package with no items reports 50 as its average radius and 0 manual items.
        assertEquals(50, Helpers.getAvgRadius(id));
        assertEquals(0, Helpers.getManualCount(id));

        Helpers.addPackageItem(newItem(id, 60, 60, 30, false));
        Helpers.addPackageItem(newItem(id, 160, 60, 10, true));
        // Integer mean of radii 30 and 10: (30 + 10) / 2 = 20. Only the second item is manual, so
        // the count is 1.
        assertEquals(20, Helpers.getAvgRadius(id));
        assertEquals(1, Helpers.getManualCount(id));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bitmapHashFollowsThePixels() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        String hash = Helpers.getBitmapHash(bitmap);
        // A copy with the same pixels hashes the same, so the hash follows the pixel data, not the
        // Bitmap object.
        assertEquals(hash, Helpers.getBitmapHash(bitmap.copy(Bitmap.Config.ARGB_8888, false)));

        bitmap.setPixel(3, 4, Color.BLACK);
        assertNotEquals(hash, Helpers.getBitmapHash(bitmap));
    }

    @Test
    public void textureViewMeasuresToItsRatio() {
        AutoFitTextureView view = new AutoFitTextureView(RuntimeEnvironment.getApplication());
        // Before any ratio is set, the view takes the exact size it is offered.
        measure(view, 1080, 1920);
        assertEquals(1080, view.getMeasuredWidth());
        assertEquals(1920, view.getMeasuredHeight());

        view.setAspectRatio(4, 3);
        measure(view, 1080, 1920);
        assertEquals(1080, view.getMeasuredWidth());
        // Ratio 4:3 on 1080x1920: full width 1080 needs height 1080 * 3 / 4 = 810, which fits, so
        // only the height shrinks.
        assertEquals(810, view.getMeasuredHeight());
        measure(view, 1920, 1080);
        assertEquals(1440, view.getMeasuredWidth());
        // On 1920x1080, full width would need height 1440, which is too tall. So the height stays
        // 1080 and the width becomes 1080 * 4 / 3 = 1440.
        assertEquals(1080, view.getMeasuredHeight());

        try {
            // A negative width must raise IllegalArgumentException; any other outcome fails the
            // test.
            view.setAspectRatio(-4, 3);
            throw new AssertionError("a negative size was taken");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Offers the view an EXACTLY spec on each side, as a parent of fixed size would.
     */
    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }
}
