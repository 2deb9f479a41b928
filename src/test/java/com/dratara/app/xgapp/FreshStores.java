/*
 * Clears the static instance field of each store class by reflection, both before and after every
 * test that uses the rule.
 */
package com.dratara.app.xgapp;

import com.dratara.app.xgapp.storage.CacheDao;
import com.dratara.app.xgapp.storage.WellComDao;
import com.dratara.app.xgapp.update.AppCoreManager;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;

/**
 * The stores are process-wide singletons that keep the first context they were given, so under
 * Robolectric one test's stored values would reach the next. This rule drops them before and after
 * each test, so every test starts as a fresh install.
 */
public class FreshStores extends ExternalResource {

    @Override
    protected void before() {
        drop();
    }

    @Override
    protected void after() {
        drop();
    }

    private static void drop() {
        for (Class<?> store : new Class<?>[] {PropertyStore.class, CacheDao.class, WellComDao.class, AppCoreManager.class}) {
            try {
                // Each listed class must declare a static field named exactly instance. If one is
                // missing, the test fails with an AssertionError instead of running on stale
                // state.
                Field instance = store.getDeclaredField("instance");
                instance.setAccessible(true);
                // A null target is what Field.set takes for a static field; this sets the field
                // itself to null.
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}
