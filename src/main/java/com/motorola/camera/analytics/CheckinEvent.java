/*
 * Publishes checkin analytics events through a platform API that may not exist on the device,
 * reaching it only by reflection. A static initializer runs once per class load and resolves three
 * things: the checkin class constructor, its publish method, and five typed setValue methods of
 * the event class. Callers then construct an instance, set named values on it and publish it with
 * a ContentResolver. If resolution failed, or a reflective call fails, the methods throw
 * UnsupportedException instead of letting reflection errors escape.
 */
package com.motorola.camera.analytics;

import android.content.ContentResolver;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection-based wrapper around the platform checkin event API. Every operation throws
 * {@link UnsupportedException} when the platform classes are not available.
 */
public class CheckinEvent {
    /**
     * Fully qualified names looked up at class load; if a name does not match a class present on
     * the device, the wrapper stays unsupported.
     */
    private static final String CHECKINEVENT_CLS = "com.motorola.android.provider.CheckinEvent";
    private static final String EVENT_CLS = "com.motorola.data.event.api.Event";
    private static final String PUBLISH = "publish";
    private static final String SETVALUE = "setValue";

    /**
     * Handles resolved once and shared by all instances; they are only relied on while sOk is
     * true.
     */
    private static Constructor<?> sConstructorMtd = null;
    private static Method sPublishMtd = null;
    private static Method sSetValueStringMtd = null;
    private static Method sSetValueDoubleMtd = null;
    private static Method sSetValueLongMtd = null;
    private static Method sSetValueIntMtd = null;
    private static Method sSetValueBooleanMtd = null;
    /**
     * Set true only after every lookup in the static block succeeds, so a partial resolution still
     * counts as unsupported and every method throws.
     */
    private static boolean sOk = false;

    static {
        try {
            final Class<?> clz = Class.forName(CHECKINEVENT_CLS);
            // getDeclaredConstructor needs exact parameter types: three strings and a primitive
            // long. The boxed Long that the constructor passes is unboxed by reflection.
            sConstructorMtd = clz.getDeclaredConstructor(String.class, String.class, String.class, Long.TYPE);
            sPublishMtd = clz.getDeclaredMethod(PUBLISH, Object.class);

            final Class<?> eventClz = Class.forName(EVENT_CLS);
            // setValue is resolved once per value type because reflection matches the primitive
            // signature exactly; each wrapper overload below calls the matching handle.
            sSetValueStringMtd = eventClz.getDeclaredMethod(SETVALUE, String.class, String.class);
            sSetValueDoubleMtd = eventClz.getDeclaredMethod(SETVALUE, String.class, Double.TYPE);
            sSetValueLongMtd = eventClz.getDeclaredMethod(SETVALUE, String.class, Long.TYPE);
            sSetValueIntMtd = eventClz.getDeclaredMethod(SETVALUE, String.class, Integer.TYPE);
            sSetValueBooleanMtd = eventClz.getDeclaredMethod(SETVALUE, String.class, Boolean.TYPE);
            sOk = true;
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            sOk = false;
        }
    }

    private Object mInstance;

    /**
     * Creates the platform object with the given name, category, type and value. An exception
     * thrown inside the platform constructor also surfaces as UnsupportedException, without its
     * cause.
     */
    public CheckinEvent(String name, String category, String type, Long value) throws UnsupportedException {
        if (!sOk) {
            throw new UnsupportedException();
        } else {
            try {
                mInstance = sConstructorMtd.newInstance(name, category, type, value);
            } catch (InstantiationException e) {
                throw new UnsupportedException();
            } catch (IllegalAccessException e) {
                throw new UnsupportedException();
            } catch (InvocationTargetException e) {
                throw new UnsupportedException();
            }
        }
    }

    /**
     * Hands the event to the platform publish method with the caller's ContentResolver; any
     * exception thrown inside publish is reported as UnsupportedException.
     */
    public void publish(ContentResolver contentResolver) throws UnsupportedException {
        if (!sOk) {
            throw new UnsupportedException();
        } else {
            if (mInstance == null) {
                return;
            }
            try {
                sPublishMtd.invoke(mInstance, contentResolver);
            } catch (IllegalAccessException e) {
                throw new UnsupportedException();
            } catch (InvocationTargetException e) {
                throw new UnsupportedException();
            }
        }
    }

    public void setValue(String valueName, String value) throws UnsupportedException {
        if (!sOk) {
            throw new UnsupportedException();
        } else {
            if (mInstance == null) {
                return;
            }
            try {
                // The setValue handles belong to the event class but are invoked on the checkin
                // object, so that object must be an instance of the event class for the call to go
                // through.
                sSetValueStringMtd.invoke(mInstance, valueName, value);
            } catch (IllegalAccessException e) {
                throw new UnsupportedException();
            } catch (InvocationTargetException e) {
                throw new UnsupportedException();
            }
        }
    }

    public void setValue(String valueName, Long value) throws UnsupportedException {
        if (!sOk) {
            throw new UnsupportedException();
        } else {
            if (mInstance == null) {
                return;
            }
            try {
                sSetValueLongMtd.invoke(mInstance, valueName, value);
            } catch (IllegalAccessException e) {
                throw new UnsupportedException();
            } catch (InvocationTargetException e) {
                throw new UnsupportedException();
            }
        }

    }

    public void setValue(String valueName, Double value) throws UnsupportedException {
        if (!sOk) {
            throw new UnsupportedException();
        } else {
            if (mInstance == null) {
                return;
            }
            try {
                sSetValueDoubleMtd.invoke(mInstance, valueName, value);
            } catch (IllegalAccessException e) {
                throw new UnsupportedException();
            } catch (InvocationTargetException e) {
                throw new UnsupportedException();
            }
        }

    }

    /**
     * Java picks the overload by the argument's static type. setValue(name, 5) boxes to Integer
     * and calls the int variant, while setValue(name, 5L) reaches the long variant.
     */
    public void setValue(String valueName, Integer value) throws UnsupportedException {
        if (!sOk) {
            throw new UnsupportedException();
        } else {
            if (mInstance == null) {
                return;
            }
            try {
                sSetValueIntMtd.invoke(mInstance, valueName, value);
            } catch (IllegalAccessException e) {
                throw new UnsupportedException();
            } catch (InvocationTargetException e) {
                throw new UnsupportedException();
            }
        }

    }

    public void setValue(String valueName, Boolean value) throws UnsupportedException {
        if (!sOk) {
            throw new UnsupportedException();
        } else {
            if (mInstance == null) {
                return;
            }
            try {
                sSetValueBooleanMtd.invoke(mInstance, valueName, value);
            } catch (IllegalAccessException e) {
                throw new UnsupportedException();
            } catch (InvocationTargetException e) {
                throw new UnsupportedException();
            }
        }

    }
}
