/*
 * Reports to native code which thread is blocked on which object, adding the thread that owns the
 * object when one can be found, and marks tracked sleeps. The owner comes from a Thread-typed
 * field named owner or exclusiveOwnerThread. That field is searched by reflection in the object's
 * class and its superclasses, and the result is cached per class in ownerFields.
 * registerSynchronizers fills this cache ahead of time for JDK lock classes. It maps synchronizers
 * without a single owner to one shared empty holder, so their lookups need no reflection.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.reflect.ReflectionHelper;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.ConcurrentHashMap;

public class ThreadOwnerTracker {

    /**
     * Per-class cache of owner field lookups. A holder whose field is null records that no owner
     * field exists. The holder wrapper is needed because ConcurrentHashMap cannot store null
     * values.
     */
    private static ConcurrentHashMap<Class, OwnerField> ownerFields = new ConcurrentHashMap<Class, OwnerField>();

    private static native void a(Thread self, Thread ownerIfAny, Object obj);

    public static native void a(Thread self, Object obj);

    private static native void a(Thread self);

    public static native void a(Thread thread, boolean abort);

    /**
     * The finally block makes the second native call follow the first even when the sleep is
     * interrupted.
     */
    public static void sleepTracked(long mSec) throws InterruptedException {
        Thread thisThread = Thread.currentThread();
        try {
            a(thisThread, true);
            Thread.sleep(mSec);
        } finally {
            a(thisThread, false);
        }
    }

    public static void markBlocked(Object obj) {
        // A null object, or one whose class has no usable owner field, is reported without an
        // owner. Otherwise the owner read from the field is passed along; it may be null when
        // nobody holds the lock.
        Field ownerField = findOwnerField(obj);
        if (ownerField != null) {
            a(Thread.currentThread(), getOwnerThread(obj, ownerField), obj);
        } else {
            a(Thread.currentThread(), obj);
        }
    }

    public static void unmarkBlocked(Object obj) {
        a(Thread.currentThread());
    }

    /**
     * The four lock classes have their owner fields resolved now. Registration stops at the first
     * class that cannot be loaded, which leaves all later entries unregistered.
     */
    static void registerSynchronizers() {
        try {
            getOwnerFieldHolder(Class.forName("java.util.concurrent.locks.ReentrantLock$FairSync"));
            getOwnerFieldHolder(Class.forName("java.util.concurrent.locks.ReentrantLock$NonfairSync"));
            getOwnerFieldHolder(Class.forName("java.util.concurrent.locks.ReentrantReadWriteLock$FairSync"));
            getOwnerFieldHolder(Class.forName("java.util.concurrent.locks.ReentrantReadWriteLock$NonfairSync"));

            // One empty holder shared by every synchronizer that has no single owning thread; it
            // is only read and never given a field.
            OwnerField shared = new OwnerField();

            // Can not be described with an owner field

            ownerFields.put(Class.forName("java.util.concurrent.CountDownLatch$Sync"), shared);
            ownerFields.put(Class.forName("java.util.concurrent.Semaphore$FairSync"), shared);
            ownerFields.put(Class.forName("java.util.concurrent.Semaphore$NonfairSync"), shared);


            ownerFields.put(Class.forName("java.util.concurrent.locks.AbstractQueuedSynchronizer"), shared);
            ownerFields.put(
                    Class.forName("java.util.concurrent.locks.AbstractQueuedSynchronizer$ConditionObject"),
                    shared);

            ownerFields.put(
                    Class.forName("java.util.concurrent.locks.AbstractQueuedLongSynchronizer"),
                    shared);
            ownerFields.put(
                    Class.forName("java.util.concurrent.locks.AbstractQueuedLongSynchronizer$ConditionObject"),
                    shared);

            ownerFields
                    .put(Class.forName("java.util.concurrent.SynchronousQueue$TransferStack"), shared);
            ownerFields
                    .put(Class.forName("java.util.concurrent.SynchronousQueue$TransferQueue"), shared);

            ownerFields.put(Class.forName("java.util.concurrent.Exchanger$Node"), shared);
        } catch (ClassNotFoundException e) {
            // Ignore if not available
        }
    }

    private static Thread getOwnerThread(Object obj, Field ownerField) {
        if (ownerField != null) {
            try {
                // An IllegalAccessException counts as no owner.
                return (Thread) ownerField.get(obj);
            } catch (IllegalAccessException ignore) {
                return null;
            }
        } else {
            return null;
        }
    }

    private static Field findOwnerField(Object obj) {
        if (obj == null) {
            return null;
        }
        Class cl = obj.getClass();
        return getOwnerFieldHolder(cl).ownerField;
    }

    private static OwnerField getOwnerFieldHolder(final Class cl) {
        // Two threads that miss at the same time may both search and store. Their results are
        // equal, and the later put replaces the earlier one. The reflective search runs inside
        // doPrivileged, with this code's own privileges.
        OwnerField ownerField = ownerFields.get(cl);
        if (ownerField == null) {
            ownerField = AccessController.doPrivileged(new PrivilegedAction<OwnerField>() {
                public OwnerField run() {
                    return findOwnerFieldHolder(cl);
                }
            });

            ownerFields.put(cl, ownerField);
        }
        return ownerField;
    }

    private static OwnerField findOwnerFieldHolder(Class cl) {
        OwnerField ownerFieldHolder = new OwnerField();

        // Each round tries owner, then exclusiveOwnerThread, on the current class, and moves to
        // the superclass only when neither is declared. Example: for a lock class whose superclass
        // declares exclusiveOwnerThread as a Thread, round one fails both names and moves up, and
        // round two finds and stores the field. The loop ends with a field, or with none once it
        // passes Object or a found field is rejected.
        while (ownerFieldHolder.ownerField == null && cl != null) {
            try {
                cl = tryOwnerField(cl, ownerFieldHolder, "owner");
            } catch (NoSuchFieldException e) {
                try {
                    cl = tryOwnerField(cl, ownerFieldHolder, "exclusiveOwnerThread");
                } catch (NoSuchFieldException ex) {
                    cl = cl.getSuperclass();
                }
            }
        }

        return ownerFieldHolder;
    }

    private static Class tryOwnerField(Class cl, OwnerField ownerFieldHolder, String fieldName)
            throws NoSuchFieldException {
        // getDeclaredField sees only this class's own fields and throws NoSuchFieldException when
        // the name is absent, which drives the caller's fallback.
        ownerFieldHolder.ownerField = cl.getDeclaredField(fieldName);
        // A field with the right name but another type ends the whole search with no field,
        // without trying the other name or any superclass. A RuntimeException from making the
        // field accessible does the same.
        if (ownerFieldHolder.ownerField.getType() != Thread.class) {
            // Not a thread field, stop searching
            cl = null;
            ownerFieldHolder.ownerField = null;
        } else {
            try {
                ReflectionHelper.setAccessible(ownerFieldHolder.ownerField, true);
            } catch (RuntimeException e) {
                cl = null;
                ownerFieldHolder.ownerField = null;
            }
        }

        return cl;
    }

    private static class OwnerField {
        Field ownerField;
    }
}
