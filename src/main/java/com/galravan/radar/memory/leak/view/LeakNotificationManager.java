/*
 * Persists each detected leak as a JSON record file in the leak directory, then announces it with
 * a notification and a toast that lead to the detail screen. onLeakDetected serialises the trace,
 * the tag's path array, the page name and a timestamp off the main thread. It writes the file
 * while holding mLock, then posts sendNotification to the main looper with the file's name.
 * deleteRecords and getLeakInfo take the same lock around their directory work, so it does not
 * interleave with a record write. parse and buildPath turn one record back into a LeakInfo and
 * format its times with the shared sdf.
 */
package com.galravan.radar.memory.leak.view;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.galravan.radar.core.R;
import com.galravan.radar.core.Radar;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.core.util.RadarFileConfig;
import com.galravan.radar.core.util.RadarIOUtils;
import com.galravan.radar.core.util.RadarThreadUtil;
import com.galravan.radar.memory.leak.ILeakDetector;
import com.galravan.radar.memory.leak.LeakUtil;
import com.galravan.radar.memory.leakcanary.LeakTrace;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeakNotificationManager implements ILeakDetector.LeakCallback {

    /**
     * Shared by record writes, directory listing and deletion, so these three steps run one at a
     * time.
     */
    private Lock mLock = new ReentrantLock();

    /**
     * Bound to the main looper, so notification and toast code runs on the UI thread whichever
     * thread wrote the record.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts at 1 and rises after each notification, serving as both the PendingIntent request
     * code and the badge number: the first leak uses 1, the second 2.
     */
    private int count = 1;

    // 静态内部类单例模式
    private static final class Holder {
        /**
         * Created on the first getInstance call, when Holder is first loaded; class initialisation
         * makes it a single instance.
         */
        static final LeakNotificationManager instance = new LeakNotificationManager();
    }

    private LeakNotificationManager() {

    }

    public static LeakNotificationManager getInstance() {
        return Holder.instance;
    }


    @Override
    public void onLeakDetected(final LeakTrace leaks, final Serializable tag) {
        // Building and writing the record happens on a thread from RadarThreadUtil rather than on
        // the caller's thread. tag is cast to String and parsed as JSON array text; only
        // JSONException is caught, so an unparsable tag drops the record without a notification.
        RadarThreadUtil.run(new Runnable() {
            @Override
            public void run() {
                final File leakDir = RadarFileConfig.getLeakDir();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("leakList", LeakUtil.buildJsonInfo(leaks));
                    jsonObject.put("paths", new JSONArray((String) tag));
                    jsonObject.put("pageName", LeakUtil.getLeakPageName(leaks));
                    jsonObject.put("time", System.currentTimeMillis());
                    // A random UUID name keeps records from overwriting each other, and the same
                    // name is the key the detail activity receives.
                    final File file = new File(leakDir, buildRecordName());
                    try {
                        mLock.lock();
                        RadarIOUtils.writeStr(file, jsonObject.toString(), false);
                    } finally {
                        mLock.unlock();
                    }
                    // Posting only after the write returns means the record exists on disk before
                    // a tap can open it.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendNotification(file.getName());
                        }
                    });
                } catch (JSONException e) {
                    RadarDebugger.printStackTraces(e);
                }

            }
        });

    }


    /**
     * The intent carries the record's file name under "file" so that LeakDetailActivity can locate
     * it.
     */
    private void sendNotification(String name) {
        Context context = Radar.getContext();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent();
        intent.putExtra("file", name);
        intent.setClass(context, LeakDetailActivity.class);
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with the same request code and
        // builds a new one with this intent's extras.
        PendingIntent pi = PendingIntent.getActivity(context, count, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification.Builder builder;
        // Notification channels exist only from Android O. On O and later, channel "1" is
        // registered before the builder is bound to it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context);
        } else {
            NotificationChannel channel = new NotificationChannel("1", "Channel1", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.setShowBadge(true);
            nm.createNotificationChannel(channel);
            builder = new Notification.Builder(context, "1");
        }
        builder.setSmallIcon(R.drawable.icon)
                .setContentIntent(pi)
                .setContentText("点击查看详情")
                .setContentTitle("发现内存泄露")
                .setTicker("发现内存泄露")
                .setNumber(count);

        Notification notification = builder.getNotification();
        count++;
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The fixed id 101 makes each new leak replace the previous notification rather than add
        // another, while setNumber shows the running count.
        nm.notify(101, notification);
        Toast.makeText(Radar.getContext(), "发生内存泄露，具体请看通知栏", Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the leak list from outside an activity, so in a new task.
     */
    public void onLeakCountClick() {
        Context context = Radar.getContext();
        Intent intent = new Intent(context, LeakListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private String buildRecordName() {
        return UUID.randomUUID().toString();
    }

    /**
     * Deletes every file in the leak directory under the lock. It returns early when listFiles
     * gives null or an empty array.
     */
    public void deleteRecords() {
        File leakDir = RadarFileConfig.getLeakDir();
        try {
            mLock.lock();
            File[] files = leakDir.listFiles();
            if (files == null || files.length == 0) {
                return;
            }
            for (File file : files) {
                file.delete();
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Only the listing happens under the lock; parsing runs after it is released. Returns null
     * rather than an empty array when no files exist. Records that fail to parse are skipped, so
     * the result can be shorter than the file count.
     */
    public LeakInfo[] getLeakInfo() {
        File leakDir = RadarFileConfig.getLeakDir();
        File[] recordFiles;
        try {
            mLock.lock();
            recordFiles = leakDir.listFiles();
        } finally {
            mLock.unlock();
        }

        if (recordFiles == null || recordFiles.length == 0) {
            return null;
        }
        List<LeakInfo> list = new ArrayList<>(recordFiles.length);
        for (File recordFile : recordFiles) {
            LeakInfo leakInfo = parse(recordFile);
            if (leakInfo != null) {
                list.add(leakInfo);
            }
        }
        return list.toArray(new LeakInfo[0]);

    }

    /**
     * Returns null when reading or JSON parsing fails. Missing keys fall back to opt defaults; for
     * example, an absent "time" is formatted as epoch 0.
     */
    static LeakInfo parse(File recordFile) {
        try {
            String text = RadarIOUtils.readStr(recordFile);
            JSONObject jsonObject = new JSONObject(text);
            return new LeakInfo().setPageName(jsonObject.optString("pageName"))
                    .setTime(sdf.format(new Date(jsonObject.optLong("time"))))
                    .setPaths(buildPath(jsonObject.optJSONArray("paths")))
                    .setLeakTrace(LeakUtil.buildTrace(jsonObject.optJSONArray("leakList")));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Walks the array from its last element to its first. Each element is an object whose first
     * key is a name and whose value is a millisecond timestamp. [{"A":0},{"B":1000}] yields a "B:
     * <date>" line, then an "A: <date>" line.
     */
    private static String buildPath(JSONArray paths) {
        StringBuilder sb = new StringBuilder();
        for (int index = paths.length() - 1; index >= 0; index--) {
            JSONObject path = paths.optJSONObject(index);
            String key = path.keys().next();
            sb.append(key);
            sb.append(": ").append(sdf.format(new Date(path.optLong(key)))).append("\n");
        }
        return sb.toString();
    }

    /**
     * One formatter shared by parse and buildPath; static initialisation sets it before any static
     * method of the class can run.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


}
