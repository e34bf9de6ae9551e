package com.fenvidex.phone2crm;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

import act.ActServer;

/**
 * Robolectric makes a new Application for every test, while the app's singletons are static:
 * forget them after each test so that the next Application.onCreate sets them up again.
 */
public abstract class TestSupport {
    static final String KEY = "api-key-1";
    /** The ACT! stand-in, known to the account as its CRM url. */
    ActServer act;

    @Before
    public void startAct() throws Exception {
        act = new ActServer(KEY);
        CrmData.saveCrmAccountInfo(act.url(), "", "", "", "", false);
    }

    /** AsyncTasks run their background part at once, on the test's thread. */
    @Before
    public void runAsyncTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Hosts a drawer fragment in content_frame, as MainActivity does. */
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(R.id.content_frame);
            setContentView(frame);
        }
    }

    public static Activity host(Fragment fragment) {
        Activity activity = Robolectric.buildActivity(Host.class).setup().get();
        activity.getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitNow();
        idle();
        return activity;
    }

    public static void idle() {
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void resetSingletons() throws Exception {
        act.stop();
        reset(DBManager.class, "instance");
        reset(CrmData.class, "instance");
        reset(Prefs.class, "instance");
        GlobalVariables.audioRec = null;
        WorkQueue.clear();
        ShadowPausedAsyncTask.reset();
    }

    private static void reset(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }
}
