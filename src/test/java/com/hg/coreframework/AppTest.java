/*
 * Base class for the framework's Robolectric tests. Before each test it empties the native call
 * record and uses reflection to reset the static fields of Platform, the managers and any classes
 * a subclass names. It also offers a helper that launches the app.
 */
package com.hg.coreframework;

import android.app.Application;
import android.util.SparseArray;

import engine.NativeRecord;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Robolectric keeps static fields between tests, and the managers and stand-ins live in them: each
 * test starts from cleared ones and an empty native record.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    /** Classes whose static state a test changes, besides the managers; subclasses add theirs. */
    protected Class<?>[] statefulClasses()
    {
        // Empty by default, so only the fixed list of classes is reset.
        return new Class<?>[0];
    }

    @Before
    public void clearStaticState() throws Exception
    {
        NativeRecord.clear();
        clear(Platform.class);
        clear(PlayGamesManager.class);
        clear(CloudSaveManager.class);
        clear(com.hg.coreframework.moregames.MoregamesManager.class);
        for(Class<?> type : statefulClasses())
            clear(type);
    }

    /**
     * Empties collections and resets other non-final static fields, leaving listeners in place,
     * and the application, which Robolectric creates before each test as Android does in each process.
     */
    protected static void clear(Class<?> type) throws Exception
    {
        for(Field field : type.getDeclaredFields())
        {
            int modifiers = field.getModifiers();
            // Instance fields belong to objects that are rebuilt for each test, so only static
            // fields are touched.
            if(!Modifier.isStatic(modifiers))
                continue;
            // Needed because most of these fields are private.
            field.setAccessible(true);
            Object value = field.get(null);
            // Containers are emptied in place rather than replaced, so final collection fields are
            // reset as well and keep the same object.
            if(value instanceof Collection)
                ((Collection<?>) value).clear();
            else if(value instanceof Map)
                ((Map<?, ?>) value).clear();
            else if(value instanceof SparseArray)
                ((SparseArray<?>) value).clear();
            else if(Modifier.isFinal(modifiers) || field.getType().isInterface() || field.isSynthetic() || field.getType() == Application.class)
                continue;
            else if(field.getType() == boolean.class)
                field.set(null, false);
            else if(field.getType().isPrimitive())
                field.set(null, (byte) 0);
            else
                field.set(null, null);
        }
    }

    /** The app as Android starts it: the launcher created, started and resumed. */
    protected static ActivityController<MainActivity> startApp()
    {
        // setup runs create, start, postCreate, resume and visible in that order.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }
}
