package com.fenvadex.android.inJobber;

import android.app.Activity;
import android.content.Intent;

import com.fenvadex.android.inJobber.view.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the stand-in server, then the launcher activity under Robolectric, which
 * is the app's host here; the screen that it opens is drawn into target/screens/start.png.
 * Not a test: run it with `mvn -q test -Dtest=StartApp`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ServerTestBase {

    @Test
    public void start() throws Exception {
        Activity launcher = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextStarted(launcher);
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        long end = System.currentTimeMillis() + 2000;
        waitUntil(() -> System.currentTimeMillis() > end);
        System.out.println("App started: " + screen.getClass().getSimpleName() + ", screen in "
                + screenshot(screen, "start").getAbsolutePath());
    }
}
