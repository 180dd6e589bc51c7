/*
 * Exercises the lag screens. LagListActivity lists recorded lags from LagStore, and
 * LagDetailActivity draws a lag's stack as a tree of text blocks. Both finish at once unless
 * analyzeLagForeground is set. The main test records one lag by driving the main Looper's printer
 * and stops the kit. It then walks the list, opens the detail both by tap and by file name, and
 * clears the list. The last test calls layoutTree directly to check how widths pass from parent to
 * child.
 */
package com.galravan.radar.memory.leak.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Printer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galravan.radar.TestHost;
import com.galravan.radar.core.R;
import com.galravan.radar.core.util.RadarFileConfig;
import com.galravan.radar.lag.lag.LagKit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LagScreensTest {

    /**
     * Lets the main looper run until done holds (bounded).
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    /**
     * The detail hides its progress bar once the tree is laid out, so GONE marks a finished load;
     * a null view means the layout is not there yet.
     */
    private static Callable<Boolean> treeShown(final LagDetailActivity detail) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View progress = detail.findViewById(R.id.progressbar);
                return progress != null && progress.getVisibility() == View.GONE;
            }
        };
    }

    /**
     * Checks the detail screen: one block per frame of the chain tree, and the instruction line.
     */
    private static void assertDetail(LagDetailActivity detail, LagInfo info) throws Exception {
        // Follows the first entry at each level down to the leaf, counting frames. The view's
        // child count matches that count only if every level of the recorded tree has a single
        // entry.
        await(treeShown(detail));
        ViewGroup tree = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.content_layout)).getChildAt(0);
        int frames = 0;
        JSONObject leaf = null;
        for (JSONArray level = info.getTreeArray(); level != null; level = leaf.optJSONArray("childArray")) {
            leaf = level.getJSONObject(0);
            frames++;
        }
        assertTrue(tree instanceof LagTreeView);
        assertEquals(frames, tree.getChildCount());
        // The first block is the outermost frame, Thread.run, and the leaf is the sleep the test
        // made, so the tree runs from outermost to innermost call.
        assertTrue(((TextView) tree.getChildAt(0)).getText().toString().contains("java.lang.Thread.run("));
        assertTrue(leaf.getString("name").contains("java.lang.Thread.sleep"));
        String instr = ((TextView) detail.findViewById(R.id.lag_detail_instr)).getText().toString();
        // The instruction line starts with labels for duration, page and time of occurrence,
        // filled from the stored lag, and ends that part with a newline.
        assertTrue(instr, instr.startsWith("卡顿时长：" + info.getLagTime() + ", 页面：Activity, 发生时间：" + info.getTime() + "\n"));
    }

    @Test
    public void recordedLagIsListedOpenedAndCleared() throws Exception {
        LagKit kit = new LagKit();
        // analyzeLagForeground(true) keeps both lag screens open; the second test shows they
        // finish without it.
        TestHost.start(TestHost.config(kit).forceTurnOn(true).analyzeLagForeground(true).build());
        Robolectric.buildActivity(Activity.class).setup();
        // The host's part: Looper.loop calls the installed printer around a slow message.
        Printer printer = ReflectionHelpers.getField(Looper.getMainLooper(), "mLogging");
        // A 400 ms message, which must end up as exactly one file in the lag directory.
        printer.println(">>>>> Dispatching to slow");
        Thread.sleep(400);
        printer.println("<<<<< Finished to slow");
        final File dir = RadarFileConfig.getLagDir();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dir.list().length == 1;
            }
        });
        kit.stop();

        final LagListActivity list = Robolectric.buildActivity(LagListActivity.class).setup().get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter is set only after the list has loaded the stored lags.
                return list.adapter != null;
            }
        });
        assertEquals(1, list.adapter.getCount());
        LagInfo info = list.adapter.getItem(0);
        // The measured time must cover the 400 ms sleep, with 1 ms allowed for rounding, and stay
        // under 2 s.
        assertTrue(info.getLagTime() >= 399 && info.getLagTime() < 2000);
        View row = list.adapter.getView(0, null, list.listView);
        // A row shows the page name with the lag time in parentheses, for example "Activity(401)",
        // and the time text exactly as stored.
        assertEquals("Activity(" + info.getLagTime() + ")", ((TextView) row.findViewById(R.id.page_name)).getText().toString());
        assertEquals(info.getTime(), ((TextView) row.findViewById(R.id.time)).getText().toString());

        // A tap opens the detail with the lag under "info".
        shadowOf(list.listView).performItemClick(0);
        // The tap must have started the detail screen, and that intent is reused to build it.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(LagDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertDetail(Robolectric.buildActivity(LagDetailActivity.class, intent).setup().get(), info);

        // The "file" extra opens a record by its name.
        Intent byFile = new Intent().putExtra("file", dir.list()[0]);
        // The single file in the lag directory, opened by name, must give the same tree and text
        // as the tap did.
        assertDetail(Robolectric.buildActivity(LagDetailActivity.class, byFile).setup().get(), info);

        // Clearing shows the empty tip and hides the button. It also leaves LagStore with nothing,
        // and the test accepts either null or an empty array.
        list.clearButton.performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.emptyTip.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(0, list.adapter.getCount());
        assertEquals(View.INVISIBLE, list.clearButton.getVisibility());
        LagInfo[] left = LagStore.getInstance().getLags();
        assertTrue(left == null || left.length == 0);
    }

    @Test
    public void screensFinishWithoutAnalyzeLagForeground() {
        TestHost.start(TestHost.config(new LagKit()).forceTurnOn(true).build());
        // Without analyzeLagForeground each screen is already finishing right after setup.
        assertTrue(Robolectric.buildActivity(LagListActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(LagDetailActivity.class).setup().get().isFinishing());
    }

    @Test
    public void layoutTreeGivesEachChildItsParentsWidthTimesPercent() throws Exception {
        TestHost.start(TestHost.config().analyzeLagForeground(true).build());
        LagDetailActivity detail = Robolectric.buildActivity(LagDetailActivity.class).setup().get();
        // Root at percent 1 with children at 0.75 and 0.25; the 0.25 child has one child at 0.5.
        JSONArray tree = new JSONArray("[{name:'a.B.run(B.java:1)', percent:1, childArray:["
                + "{name:'a.B.doSomethingRatherLong(B.java:2)', percent:0.75},"
                + "{name:'a.C.x(C.java:3)', percent:0.25, childArray:[{name:'a.D.y(D.java:4)', percent:0.5}]}]}]");
        LagTreeView view = new LagTreeView(detail);
        // layoutTree returns the root width, and each child is laid out at its parent's width
        // times its percent. With a width of 800, the long child gets 600, the short one 200 and
        // the grandchild 100.
        int width = detail.layoutTree(view, tree, null, 0);

        // Four blocks, one per node, in the order root, long child, short child, grandchild.
        assertEquals(4, view.getChildCount());
        View root = view.getChildAt(0);
        View longChild = view.getChildAt(1);
        View shortChild = view.getChildAt(2);
        assertEquals(width, root.getLayoutParams().width);
        // The widest need wins: the long child's text must fit in its 0.75 share.
        assertTrue(width >= longChild.getMeasuredWidth() / 0.75 - 1);
        assertEquals((int) (width * 0.75), longChild.getLayoutParams().width);
        assertEquals((int) (width * 0.25), shortChild.getLayoutParams().width);
        // Widths are truncated by the int cast at each level, so the grandchild's width comes from
        // the short child's already rounded width.
        assertEquals((int) (shortChild.getLayoutParams().width * 0.5), view.getChildAt(3).getLayoutParams().width);
        assertFalse(width == 0);
    }
}
