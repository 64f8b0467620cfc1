/*
 * Checks the span count that ColumnGridLayoutManager settles on under Robolectric. The helper
 * builds a fresh activity and attaches a RecyclerView one and a half screen widths wide, starting
 * at two columns. After the main looper lays it out, the helper reads the span count. On a large
 * 1000dp-wide configuration the count becomes three and stays three after repeated attachment;
 * under the default configuration it stays at the given two.
 */
package com.prinemex.tumi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Lays out a grid one and a half screens wide, starting from two columns, attached that often. */
    private static int spanCountOfAWideGrid(int attachments) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView view = new RecyclerView(activity);
        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        for (int i = 0; i < attachments; i++) {
            // Each pass sets the same view again and idles the looper so layout runs; three passes
            // show the count does not keep growing.
            activity.setContentView(view, new ViewGroup.LayoutParams(DisplayUtils.getScreenWidth(activity) * 3 / 2, 100));
            shadowOf(Looper.getMainLooper()).idle();
        }
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1000dp-h700dp-large-mdpi")
    public void onALargeScreenTheColumnsComeClosestToTheScreenWidthOverTheGivenCount() {
        assertEquals(3, spanCountOfAWideGrid(1));
        assertEquals(3, spanCountOfAWideGrid(3));
    }

    @Test
    public void elsewhereTheGivenCountStays() {
        assertEquals(2, spanCountOfAWideGrid(1));
    }
}
