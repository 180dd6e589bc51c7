/*
 * Shows one recorded lag as a tree of boxes labelled with node names, each node's children stacked
 * above it and each box's width set by its percent share of its parent. The record comes either as
 * a parcelable extra or from a file read by FileLagLoader, which calls back into loadLagTree on
 * the UI thread. loadLagTree inflates the layout, then inside a RadarThreadUtil runnable builds a
 * class loader over the app APK, flags every node with isInnerClass, and sizes all boxes through
 * layoutTree and resizeChildren. Last, it posts the finished LagTreeView and a summary line to the
 * UI thread.
 */
package com.galravan.radar.memory.leak.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galravan.radar.core.R;
import com.galravan.radar.core.Radar;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.core.util.RadarFileConfig;
import com.galravan.radar.core.util.RadarThreadUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LagDetailActivity extends Activity {

    /**
     * View tag keys: infoTagKey holds a box's JSON node, and childrenTagKey holds the list of
     * boxes laid out for that node's childArray. resizeChildren reads both.
     */
    public final int infoTagKey = R.integer.radar_tag_info;
    public final int childrenTagKey = R.integer.radar_tag_children;

    /**
     * Set either in onCreate from the extra or by FileLagLoader before it posts ReloadLagTreeTask;
     * loadLagTree requires it to be non-null.
     */
    public LagInfo lagInfo;

    /**
     * Next id handed out by assignViewId. Each box needs its own id because the RelativeLayout
     * rules in layoutTree point at the previous sibling and the parent box by id.
     */
    public int nextViewId = 0x10001;

    /**
     * Created in loadLagTree's runnable before markInnerClasses, which reaches it through
     * isInnerClass; it is null until then.
     */
    public PluginClassLoader pluginLoader;
    public Method findClassMethod;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen opens only when the Radar config exists and enables foreground lag analysis;
        // otherwise it finishes at once.
        if (Radar.getConfig() == null || !Radar.getConfig().isAnalyzeLagForeground()) {
            RadarDebugger.d("not debuggable, can not create LagDetailActivity");
            finish();
            return;
        }
        RadarDebugger.d("create LagDetailActivity");

        Intent intent = getIntent();

        // A parcelled LagInfo is laid out right away. Otherwise the file extra is loaded first and
        // loadLagTree runs later via ReloadLagTreeTask. With neither extra, no content view is
        // ever set.
        lagInfo = intent.getParcelableExtra("info");
        if (lagInfo == null) {
            String fileName = intent.getStringExtra("file");
            if (fileName != null) {
                RadarThreadUtil.run(new FileLagLoader(this, fileName));
            }
        } else {
            loadLagTree();
        }
    }

    /**
     * Must run on the UI thread, since it calls setContentView and findViewById, and only once
     * lagInfo is set. Only the progress bar shows until the posted runnable adds the tree.
     */
    public final void loadLagTree() {
        RadarDebugger.d("lag info: " + lagInfo.toString());
        setContentView(R.layout.radar_layout_lag_detail);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);

        RadarThreadUtil.run(new Runnable() {
            @Override
            public void run() {
                final String apkPath = getApplicationContext().getPackageResourcePath();
                // Reads the app's own APK, with dex output in the Radar dex-opt directory and the
                // app loader's parent as its parent; isInnerClass asks it whether a node's class
                // is found locally.
                pluginLoader = new PluginClassLoader(
                    apkPath,
                    RadarFileConfig.getDexOptDir().getAbsolutePath(),
                    null,
                    getClassLoader().getParent()
                );
                try {
                    findClassMethod = ClassLoader.class.getDeclaredMethod("findClass", String.class);
                    findClassMethod.setAccessible(true);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                // markInnerClasses must finish before layoutTree, which picks each box's
                // background from the isInnerClass flag written here.
                JSONArray treeArray = lagInfo.getTreeArray();
                markInnerClasses(treeArray);

                // Built with the application context; layoutTree adds every box directly to this
                // one view.
                final LagTreeView lagTreeView = new LagTreeView(getApplicationContext());
                lagTreeView.setAutoAdjustSize(true);

                // 首次从头布局，后面分层布局
                layoutTree(lagTreeView, treeArray, null, 0);

                // 最后清空资源
                clearViewRootQueues();

                // Attaching the tree and writing the summary are the only steps done on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        ViewGroup contentLayout = (ViewGroup) findViewById(R.id.content_layout);
                        // Index 0 puts the tree first among content_layout's children.
                        contentLayout.addView(lagTreeView, 0);
                        TextView instrText = (TextView) findViewById(R.id.lag_detail_instr);
                        // A negative CPU usage leaves the CPU part out; otherwise the value is
                        // truncated by the int cast, so 37.8 shows as 37%.
                        instrText.setText("卡顿时长："
                            + lagInfo.getLagTime()
                            + ", 页面："
                            + lagInfo.getPageName()
                            + ", 发生时间："
                            + lagInfo.getTime()
                            + (lagInfo.getCpuUsage() < 0
                            ? ""
                            : ", CPU使用率：" + (int) lagInfo.getCpuUsage() + "%")
                            + "\n友情提示：视图可拖拽与放大，类似Android Studio的cpu trace，方块越宽代表方法越耗时"
                        );
                    }
                });
            }
        });
    }

    /**
     * 非主线程时，通过反射将 ViewRootImpl.sRunQueues 置空
     */
    public final void clearViewRootQueues() {
        // Returns on the main thread. Elsewhere, because sRunQueues is a ThreadLocal, set(null)
        // clears only the calling thread's entry, so the call must come from the runnable that
        // built the views, as it does in loadLagTree.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            return;
        }
        try {
            Class<?> viewRootImplClazz = Class.forName("android.view.ViewRootImpl");
            Field sRunQueuesField = viewRootImplClazz.getDeclaredField("sRunQueues");
            if (null != sRunQueuesField) {
                sRunQueuesField.setAccessible(true);
                // The field is static, so the object passed to get is ignored.
                ThreadLocal<?> sRunQueues = (ThreadLocal<?>) sRunQueuesField.get(viewRootImplClazz);
                if (null != sRunQueues) {
                    sRunQueues.set(null);
                }
            }
        } catch (NoSuchFieldException e) {
            RadarDebugger.e(e);
        } catch (IllegalAccessException e) {
            RadarDebugger.e(e);
        } catch (ClassNotFoundException e) {
            RadarDebugger.e(e);
        } catch (Throwable e) {
            RadarDebugger.e(e);
        }
    }

    /**
     * 递归地为每个结点标记 isInnerClass
     */
    public final void markInnerClasses(JSONArray treeArray) {
        if (null == treeArray) {
            return;
        }
        for (int i = 0; i < treeArray.length(); i++) {
            JSONObject element = treeArray.optJSONObject(i);
            String methodName = element.optString("name");
            try {
                // If put fails, the node stays without the key, and layoutTree's optBoolean
                // defaults it to false, giving the system background.
                element.put("isInnerClass", isInnerClass(methodName));
            } catch (JSONException e) {
                // ignore
            }
            // Recursion ends at nodes without a childArray, where optJSONArray returns null.
            markInnerClasses(element.optJSONArray("childArray"));
        }
    }

    /**
     * 为视图分配唯一ID
     */
    public final void assignViewId(View view) {
        // Post-increment: the first box gets 0x10001, the next 0x10002, and the counter is never
        // reset.
        view.setId(nextViewId++);
    }

    /**
     * Layout TreeView
     *
     * @param parent     新增的子视图容器
     * @param childArray lagInfo中一个树结点的子结点数组
     * @param parentView lagInfo中一个树结点的子结点数组对应的父view
     * @param pWidth     lagInfo中一个树结点对应的view宽度
     * @return 父结点应有的宽度
     */
    public final int layoutTree(ViewGroup parent, JSONArray childArray, View parentView, int pWidth) {
        // Lays out one level: each node becomes a box, and its own children are laid out
        // recursively before the next sibling. The level's width is chosen so that every box gets
        // at least its text width at its percent share. With pWidth 200, child A needing 120 at
        // percent 0.3 asks for 400; child B needing 50 at 0.5 asks for 100, so the width stays
        // 400, and A gets 120 and B gets 200.
        int childCount = childArray.length();
        View preChild = null;
        Map<View, JSONObject> children = new HashMap<>();
        // sameWidth carries the widest requirement seen so far, starting at the caller's width
        // pWidth, so width never falls below it.
        int childWidth = 0, sameWidth = pWidth, width = pWidth;
        boolean tooNarrow = false;

        for (int i = 0; i < childCount; i++) {
            JSONObject childInfo = childArray.optJSONObject(i);

            // Measures the text at its natural width, then widens to layoutParams.width when that
            // is larger. An assigned width can grow a box but never shrink it below its text, and
            // negative sizes such as WRAP_CONTENT never win.
            final TextView view = new TextView(getApplicationContext()) {
                @Override
                public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    int measuredWidth = getMeasuredWidth();
                    int realWidth = getLayoutParams().width;
                    if (realWidth > measuredWidth) {
                        setMeasuredDimension(realWidth, getMeasuredHeight());
                    }
                }
            };

            String text = childInfo.optString("name");
            boolean isInner = childInfo.optBoolean("isInnerClass", false);
            if (isInner) {
                view.setBackgroundResource(R.drawable.inner);
            } else {
                view.setBackgroundResource(R.drawable.system);
            }

            view.setGravity(Gravity.CENTER);
            // Registering the box in its parent box's child list is what lets resizeChildren walk
            // the tree later.
            if (null != parentView) {
                List<View> innerChildren = (List<View>) parentView.getTag(childrenTagKey);
                if (null == innerChildren) {
                    innerChildren = new ArrayList<>();
                    parentView.setTag(childrenTagKey, innerChildren);
                }
                innerChildren.add(view);
            }
            view.setText(text);
            view.setTextColor(0xff000000);
            assignViewId(view);
            // Boxes at every depth go into the same parent; nesting exists only through the
            // relative rules below and the children tag.
            parent.addView(view);
            view.setSingleLine();
            view.setTag(infoTagKey, childInfo);
            view.setEllipsize(TextUtils.TruncateAt.END);
            // The cast requires parent to hand out RelativeLayout.LayoutParams as the default
            // params from addView.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            // A later sibling sits to the right of the previous one, bottom-aligned with it. A
            // node's first child sits directly above that node, starting at its left edge. A
            // root-level first box sits at the bottom of parent, so the tree grows upward from the
            // root row.
            if (null != preChild) {
                layoutParams.addRule(RelativeLayout.RIGHT_OF, preChild.getId());
                layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, preChild.getId());
            } else if (null != parentView) {
                layoutParams.addRule(RelativeLayout.ALIGN_LEFT, parentView.getId());
                layoutParams.addRule(RelativeLayout.ABOVE, parentView.getId());
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            // Measured while layoutParams.width is still the default, so the result is the text's
            // natural width.
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            childWidth = view.getMeasuredWidth();
            JSONArray children2Layout = childInfo.optJSONArray("childArray");
            if (null != children2Layout) {
                // This box's text width is passed down as the provisional parent width for its
                // children.
                int innerWidth = layoutTree(parent, children2Layout, view, childWidth);
                // 让父结点至少宽度至少和子结点一样宽
                childWidth = Math.max(childWidth, innerWidth);
            }
            // 按照比例得出父结点应有宽度
            width = (int) (childWidth / childInfo.optDouble("percent"));
            // When a child asks for less than earlier siblings or the caller (say 100 against
            // 400), the larger width is kept and tooNarrow marks that boxes sized inside the
            // recursion need rescaling.
            if (width < sameWidth) {
                tooNarrow = true;
                width = sameWidth;
            }
            children.put(view, childInfo);
            preChild = view;
            sameWidth = width;
        }
        for (Map.Entry<View, JSONObject> viewEntry : children.entrySet()) {
            // Each box gets its share of the final width, so 400 at percent 0.3 gives 120. A share
            // wider than the box's text also sets tooNarrow. The HashMap order does not matter
            // because each entry is set on its own.
            viewEntry.getKey().getLayoutParams().width = (int) (width * viewEntry.getValue().optDouble("percent"));
            if (viewEntry.getKey().getLayoutParams().width > viewEntry.getKey().getMeasuredWidth()) {
                tooNarrow = true;
            }
        }
        // Descendant boxes were sized against the provisional widths passed down during recursion,
        // so they are rescaled from these final widths.
        if (tooNarrow) {
            for (Map.Entry<View, JSONObject> entry : children.entrySet()) {
                resizeChildren(entry.getKey());
            }
        }
        // Becomes the caller's innerWidth; the root call's result is ignored.
        return width;
    }

    /**
     * Sets each child box to its percent of this box's layoutParams.width and recurses. A box of
     * 400 with children at 0.25 and 0.75 gives 100 and 300, and their own children scale from
     * those. Recursion stops at boxes with no children tag.
     */
    public final void resizeChildren(View parentView) {
        int parentWidth = parentView.getLayoutParams().width;
        List<View> children = (List<View>) parentView.getTag(childrenTagKey);
        if (null == children) {
            return;
        }
        for (View child : children) {
            child.getLayoutParams().width = (int) (parentWidth * ((JSONObject) child.getTag(infoTagKey)).optDouble("percent"));
            resizeChildren(child);
        }
    }

    /**
     * 判断方法所属的类能否从应用 APK 中加载
     */
    public final boolean isInnerClass(String text) {
        // Drops the parameter list, then everything from the last dot, so a.b.C.run(int) becomes
        // a.b.C.
        int index = text.indexOf("(");
        if (index >= 0) {
            text = text.substring(0, index);
        }
        String className = text.substring(0, text.lastIndexOf("."));
        try {
            // Needs pluginLoader from loadLagTree. A null result or any exception from the lookup
            // counts as not inner.
            Class<?> clazz = pluginLoader.findLocalClass(className);
            return null != clazz;
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

}
