package com.alviLia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alviLia.activity.HomeActivity;
import com.alviLia.activity.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/**
 * The start (not a test, kept out of the default run): the host's part only. It starts the server
 * stand-in, launches SplashScreen under Robolectric as Android would and prints the texts of the
 * screen that shows. With -Dusername=demo -Dpassword=demo123 it logs in through that form and
 * prints the screen that follows. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = TestSupport.startServer();
        try {
            Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
            print(screen);
            String username = System.getProperty("username");
            if (username != null) {
                ((EditText) screen.findViewById(R.id.username)).setText(username);
                ((EditText) screen.findViewById(R.id.password)).setText(System.getProperty("password", ""));
                screen.findViewById(R.id.login).performClick();
                TestSupport.waitUntil(screen::isFinishing);
                if (shadowOf(screen).getNextStartedActivity() != null) {
                    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
                    TestSupport.waitUntil(() -> home.findViewById(R.id.rb_normal) != null);
                    print(home);
                }
            }
        } finally {
            server.stop();
        }
    }

    private static void print(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            if (!shown.equals("[null]"))
                System.out.println(view.getClass().getSimpleName() + ": " + shown);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
