package com.fenvadex.android.inJobber;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.models.User;
import com.fenvadex.android.inJobber.utils.MyApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a fresh stand-in server for each test and forgets the user the app holds in memory.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected StubServer server;

    /** The app's AsyncTasks, one at a time as on a device, on an executor of this test's own. */
    private ExecutorService tasks;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(8089);
        tasks = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        for (String name : new String[]{"user", "userController"}) {
            Field field = UserController.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // A fresh Volley queue: a request left unanswered by an earlier test would hold back later ones with its URL.
        Field queue = MyApp.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        if (queue.get(null) != null) ((RequestQueue) queue.get(null)).stop();
        queue.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
        tasks.shutdownNow();
    }

    /** One call to the stand-in server, as the app makes it: the reply's body. */
    public static String api(String query) throws Exception {
        try (InputStream in = new URL("http://localhost:8089/api.php?" + query).openStream()) {
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    /** Registers a user on the stand-in server (action 11): the new id. */
    public static int register(String name, String email, String password) throws Exception {
        String data = "{\"name\":\"" + name + "\",\"email\":\"" + email + "\",\"country\":81,\"city\":165,"
                + "\"password\":\"" + password + "\",\"imei_code\":\"\",\"phone\":\"+77000000000\",\"device_model\":\"test\"}";
        return Integer.parseInt(api("action=11&data=" + URLEncoder.encode(data, "utf-8")).trim());
    }

    /** Registers a user and logs the app in as that user, as the log-in screen does with action 14's answer. */
    public static User logIn(String name, String email) throws Exception {
        register(name, email, "secret1");
        User user = new User(new org.json.JSONObject(api("action=14&email=" + email + "&password=secret1")));
        UserController.getInstance().setUser(user);
        return user;
    }

    /** Posts an advert of the given user in category 10 (action 10): the new id. */
    public static int postAdvert(int userId, String title, long price) throws Exception {
        return Integer.parseInt(api("action=10&page_id=10&user_id=" + userId + "&type=1&title="
                + URLEncoder.encode(title, "utf-8") + "&text=text&price=" + price
                + "&city=165&country=81&items_array=[]&lat=0&lng=0&location_name=").trim());
    }

    /** The requests that the app's Volley queue finishes from now on. */
    public static List<Request<?>> finishedRequests() {
        List<Request<?>> finished = Collections.synchronizedList(new ArrayList<>());
        MyApp.getRequestQueue().addRequestFinishedListener(finished::add);
        return finished;
    }

    /** Fails if a URL of these requests holds the text. */
    public static void notInAnyUrl(List<Request<?>> requests, String text) {
        for (Request<?> request : requests)
            if (request.getUrl().contains(text)) fail(request.getUrl());
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Runs the main looper until the condition holds: the app's requests answer on it. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached in time");
    }

    /** The activity that the given one started last. */
    public static Intent nextStarted(Activity activity) {
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }
}
