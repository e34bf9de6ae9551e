package com.fenvidex.phone2crm;

import org.junit.After;

import java.lang.reflect.Field;

/**
 * Robolectric makes a new Application for every test, while the app's singletons are static:
 * forget them after each test so that the next Application.onCreate sets them up again.
 */
public abstract class TestSupport {
    @After
    public void resetSingletons() throws Exception {
        reset(DBManager.class, "instance");
        reset(CrmData.class, "instance");
        reset(Prefs.class, "instance");
        GlobalVariables.audioRec = null;
        WorkQueue.clear();
    }

    private static void reset(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }
}
