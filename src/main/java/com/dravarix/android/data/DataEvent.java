/*
 * Wraps a single change flag and a non-null payload in an event posted on EventBus's default bus.
 * A receiver can pass the event to invokeOnDataEvent. That method calls each of the receiver's
 * methods annotated with OnDataEvent whose dataClass fits the payload and whose flags include the
 * event's flag.
 */
package com.dravarix.android.data;

import androidx.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.greenrobot.eventbus.EventBus;

public class DataEvent {
    /**
     * The values are distinct bits (1, 2, 4, 16), so an annotation can OR several of them into one
     * mask.
     */
    public static final int FLAG_CREATE = 1;
    public static final int FLAG_DELETE = 4;
    public static final int FLAG_ERROR = 16;
    public static final int FLAG_UPDATE = 2;
    private final Object mData;
    private final int mFlag;

    /**
     * Exactly one flag is accepted, so a combined value such as FLAG_CREATE | FLAG_UPDATE (3) is
     * rejected.
     */
    public DataEvent(int flag, @NonNull Object data) {
        if (flag != FLAG_CREATE && flag != FLAG_UPDATE && flag != FLAG_DELETE && flag != FLAG_ERROR) {
            throw new IllegalArgumentException("flag must be one of FLAG_CREATE, FLAG_UPDATE or FLAG_DELETE");
        }
        if (data == null) {
            throw new IllegalArgumentException("data cannot be null");
        }
        this.mFlag = flag;
        this.mData = data;
    }

    /**
     * True when the payload is an instance of cls or of a subtype of it.
     */
    public boolean isForClass(Class<?> cls) {
        return cls.isAssignableFrom(this.mData.getClass());
    }

    /**
     * An event holds a single bit, so this amounts to asking whether the mask contains it. With
     * flag 2 and mask 3, 2 & 3 is 2, which equals FLAG_UPDATE, so the result is true. With mask 1
     * the result is 0, which gives false.
     */
    public boolean isForFlags(int flags) {
        return (this.mFlag & flags) == FLAG_CREATE || (this.mFlag & flags) == FLAG_UPDATE || (this.mFlag & flags) == FLAG_DELETE || (this.mFlag & flags) == FLAG_ERROR;
    }

    @NonNull
    public <T> T getData() {
        // The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
        // assignment.
        return (T) this.mData;
    }

    public static void send(int flag, @NonNull Object data) {
        EventBus.getDefault().post(new DataEvent(flag, data));
    }

    /**
     * getDeclaredMethods lists only the methods of the receiver's own class, not inherited ones.
     * Every matching method is invoked, so several handlers can run for one event.
     */
    public static void invokeOnDataEvent(Object context, DataEvent event) {
        for (Method method : context.getClass().getDeclaredMethods()) {
            OnDataEvent ann = (OnDataEvent) method.getAnnotation(OnDataEvent.class);
            if (ann != null && event.isForClass(ann.dataClass()) && event.isForFlags(ann.flags())) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                // A handler must take exactly one parameter, and its type must accept the payload.
                if (parameterTypes.length < 1 || parameterTypes.length > 1) {
                    throw new RuntimeException("Method annotated with @OnDataEvent must have only 1 argument");
                }
                if (!event.isForClass(parameterTypes[0])) {
                    throw new RuntimeException("Method annotated with @OnDataEvent must have argument class matching dataClass parameter of @OnDataEvent annotation");
                }
                try {
                    boolean accessible = method.isAccessible();
                    // Making the method accessible lets private handlers be called; the previous
                    // flag is restored afterwards.
                    method.setAccessible(true);
                    method.invoke(context, new Object[]{event.getData()});
                    method.setAccessible(accessible);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Method annotated with @OnDataEvent could not be accessed.", e);
                } catch (InvocationTargetException e2) {
                    // An exception thrown inside the handler arrives wrapped as the cause of this
                    // RuntimeException.
                    throw new RuntimeException("Method annotated with @OnDataEvent could not be invoked.", e2);
                }
            }
        }
    }
}
