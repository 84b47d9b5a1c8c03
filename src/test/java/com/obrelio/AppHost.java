/*
 * Drives the app's real MainActivity and service inside Robolectric from plain Java calls. start()
 * prepares the device through device(), registers the service's binder before the activity is set
 * up, then creates, starts and binds the service. The static activity and service it stores are
 * what every other helper, and JobsTest, read. Input helpers inject touches, fixes and menu
 * choices, screen() and shot() read back text and pixels, and run() must follow any step whose
 * effect arrives through the main looper or another thread. script() maps each line of a text file
 * onto these helpers.
 */
package com.obrelio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowResultReceiver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The host's part of starting the app under Robolectric, which has no screen or fingers: it
 * grants the manifest's permissions, turns automatic time and the GPS provider on, gives media
 * a length, the camera two lenses and a JPEG frame, the recorder a file, creates and binds the
 * service as Android would, and launches MainActivity. Run with -Dtest=AppHost
 * -Dapp.script=FILE, it then plays the script's commands (see README) and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Set by each start() call and read by view, menu, screen, shot and JobsTest; a later start
     * replaces it, so helpers act on the newest activity.
     */
    static MainActivity activity;
    static ServiceController<PrimeroDeOctubreService> service;

    /** A landscape camera frame, as sensors give it: Robolectric's camera hands over an empty picture. */
    @Implements(Camera.class)
    public static class CameraWithFrame extends ShadowCamera {
        @RealObject
        Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The frame is 640 x 480, filled with rgb(200, 150, 100) and compressed at JPEG
            // quality 90; its red value of 200 is what the photo test compares with its threshold
            // of 150. The shutter callback runs first when given, the raw callback is never
            // called, and the jpeg callback is called unconditionally, so it must be non-null.
            Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.rgb(200, 150, 100));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            if (shutter != null) shutter.onShutter();
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    /** A recording: Robolectric's recorder writes no file. */
    @Implements(MediaRecorder.class)
    public static class RecorderWithFile extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            // The parent stop runs first, then eight bytes are written to the output path: the AMR
            // magic text and two zero bytes, so a non-empty file exists after stop. Any I/O
            // failure, including an unset path, is rethrown unchecked because stop() declares no
            // checked exceptions.
            super.stop();
            try {
                Files.write(Path.of(getOutputPath()), new byte[]{'#', '!', 'A', 'M', 'R', '\n', 0, 0});
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A result goes through the receiver's handler, as on Android; Robolectric's calls it at once. */
    @Implements(ResultReceiver.class)
    public static class ResultReceiverAsAndroid extends ShadowResultReceiver {
        @RealObject
        ResultReceiver receiver;

        @Implementation
        protected void send(int resultCode, Bundle resultData) {
            // The handler is read from a private field by reflection. With one, onReceiveResult is
            // posted and runs only when the main looper is next idled, for example by run();
            // without one it runs at once on the calling thread.
            Handler handler = ReflectionHelpers.getField(receiver, "mHandler");
            Runnable deliver = () -> ReflectionHelpers.callInstanceMethod(receiver, "onReceiveResult",
                    ReflectionHelpers.ClassParameter.from(int.class, resultCode), ReflectionHelpers.ClassParameter.from(Bundle.class, resultData));
            if (handler != null) handler.post(deliver);
            else deliver.run();
        }
    }

    /** The device: permissions, automatic time, GPS, phone id, media, camera. */
    static void device() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants exactly the permissions the package's manifest requests, as read back from its
        // own package info.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // Every data source is reported as 1000 ms long with a 100 ms preparation delay, so any
        // source the app sets is accepted and finishes playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 100));
        // Camera id 0 faces back and id 1 front; the photo test expects id 1 to be opened, and
        // calls device() again after clearing camera info to bring both back.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    static MainActivity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        device();
        // Android creates the service for the activity's startService and bindService, then
        // hands the binder to its connection.
        service = Robolectric.buildService(PrimeroDeOctubreService.class);
        // Registered before setup() because the activity binds while it is set up; registered
        // later, its connection would not receive this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PrimeroDeOctubreService.class), service.get().myBinder);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // startCommand passes flags 0 and start id 1; run(500) then lets half a second of real and
        // looper time pass before the caller continues.
        service.withIntent(MainActivity.intent).create().startCommand(0, 1).bind();
        run(500);
        return activity;
    }

    /** Lets real time and the main looper run together, so sockets and threads work. */
    static void run(long millis) throws InterruptedException {
        // Each pass sleeps at most 20 ms and then advances the main looper by exactly the real
        // time that passed, so delayed messages fire in step with the wall clock while socket and
        // worker threads run during the sleeps. For run(50) that is about three passes; the
        // do-while makes even run(0) idle the looper once, and Math.max keeps the sleep at zero
        // after an overshoot.
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        do {
            Thread.sleep(Math.min(20, Math.max(0, end - System.currentTimeMillis())));
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last));
            last = now;
        } while (last < end);
    }

    static View view(String idName) {
        // The activity is searched first and the latest dialog only if it is showing, so an id
        // present in both resolves to the activity's view.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View v = activity.findViewById(id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (v == null && dialog != null && dialog.isShowing()) v = dialog.findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + idName);
        return v;
    }

    static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Press, hold (past the long-press timeout the long press fires), release. */
    static void hold(View v, long millis) throws InterruptedException {
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
        run(millis);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
        // The extra 100 ms after release lets handlers posted by the release, such as the click,
        // run on the looper.
        run(100);
    }

    static void gps(double lat, double lng) {
        // Accuracy of 5 m plus wall-clock and elapsed-realtime stamps of now make the fix precise
        // and current; simulateLocation hands it to listeners of the GPS provider.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    static void drag(View v, float dx, float dy) {
        // Starts at the view's centre and moves in ten equal steps with no looper time between
        // events: drag(v, 100, 50) passes (cx+10, cy+5) through (cx+100, cy+50) and releases
        // there.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) touch(v, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
        touch(v, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    static void menu(String title) {
        // A fresh menu is built on every call, so its items reflect the activity's current state;
        // the first item whose title equals the text exactly is selected.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                activity.onOptionsItemSelected(item);
                return;
            }
        }
        throw new IllegalArgumentException("no menu item " + title);
    }

    /** Visible texts by id name, the last toast and the notifications. */
    static String screen() {
        // With no toast yet, the toast line reads "toast: null", because appending a null String
        // writes that word.
        StringBuilder sb = new StringBuilder();
        texts(activity.getWindow().getDecorView(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("  [dialog]\n");
            texts(dialog.getWindow().getDecorView(), sb);
        }
        sb.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            sb.append("  notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        // A view that is not VISIBLE ends the walk for its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && v.getId() != View.NO_ID && ((TextView) v).getText().length() > 0) {
            sb.append("  ").append(v.getResources().getResourceEntryName(v.getId())).append(": ")
                    .append(((TextView) v).getText().toString().replace("\n", " | ")).append('\n');
        }
        // A ListView's attached children are not walked; its rows come from the adapter below
        // instead, so rows off screen are listed too.
        if (v instanceof ViewGroup && !(v instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                // Each row is built with getView(i, null, list) into its own builder and flattened
                // to one line: a row with texts a: x and b: y prints as "name[0]:  a: x b: y".
                sb.append("  ").append(v.getResources().getResourceEntryName(v.getId())).append('[').append(i).append("]:");
                StringBuilder row = new StringBuilder();
                texts(list.getAdapter().getView(i, null, list), row);
                sb.append(row.toString().replaceAll("\n\\s*", " ")).append('\n');
            }
        }
    }

    static void shot(String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's size; a showing dialog is drawn over it, centred by
        // half the size difference, so a 400 x 300 dialog on a 480 x 800 screen is shifted by (40,
        // 250).
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void script() throws Exception {
        String script = System.getProperty("app.script", "");
        if (script.isEmpty()) throw new IllegalArgumentException("give the script: -Dapp.script=FILE");
        start();
        for (String line : Files.readAllLines(Path.of(script))) {
            // Each trimmed line splits into at most three parts, so c[2] keeps the rest with its
            // spaces: "drag maptarifa 100 50" gives [drag, maptarifa, "100 50"], which drag and
            // tap split again. A blank line gives one empty part and is skipped like a comment.
            String[] c = line.trim().split("\\s+", 3);
            if (c[0].isEmpty() || c[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            switch (c[0]) {
                case "wait":
                    run(Long.parseLong(c[1]));
                    break;
                case "gps":
                    gps(Double.parseDouble(c[1]), Double.parseDouble(c[2]));
                    break;
                case "type":
                    ((TextView) view(c[1])).setText(c.length > 2 ? c[2] : "");
                    break;
                case "click":
                    view(c[1]).performClick();
                    break;
                case "longclick":
                    hold(view(c[1]), 600);
                    break;
                case "hold":
                    hold(view(c[1]), Long.parseLong(c[2]));
                    break;
                case "item": {
                    ListView list = (ListView) view(c[1]);
                    int n = Integer.parseInt(c[2]);
                    list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
                    break;
                }
                case "menu":
                    // The title is everything after the first five characters, "menu" and a
                    // separator, of the trimmed line, so titles with spaces pass whole.
                    menu(line.trim().substring(5).trim());
                    break;
                case "drag": {
                    String[] d = c[2].split("\\s+");
                    drag(view(c[1]), Float.parseFloat(d[0]), Float.parseFloat(d[1]));
                    break;
                }
                case "tap": {
                    String[] d = c[2].split("\\s+");
                    tap(view(c[1]), Float.parseFloat(d[0]), Float.parseFloat(d[1]));
                    break;
                }
                case "back": {
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    if (dialog != null && dialog.isShowing()) dialog.onBackPressed();
                    else activity.onBackPressed();
                    break;
                }
                case "show":
                    System.out.print(screen());
                    break;
                case "shot":
                    shot(c[1]);
                    System.out.println("  written " + c[1]);
                    break;
                default:
                    throw new IllegalArgumentException("unknown command " + line);
            }
            // Every command, even show or shot, is followed by 50 ms so its effects settle before
            // the next line.
            run(50);
        }
    }
}
