package com.dravarix.android.data;

import androidx.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.greenrobot.eventbus.EventBus;

/**
 * Posted on the default EventBus. FLAG_SWITCH is the only flag accepted.
 */
public class TabEvent {
    public static final int FLAG_SWITCH = 0x01;


    final private Object mData;
    final private int mFlag;

    public TabEvent(int flag, @NonNull Object data) {
        // Any other flag, or null data, fails at construction, so a posted event always has
        // non-null data.
        if (flag != FLAG_SWITCH) {
            throw new IllegalArgumentException("flag must be one of FLAG_SWITCH");
        }

        if (data == null) {
            throw new IllegalArgumentException("data cannot be null");
        }

        mFlag = flag;
        mData = data;
    }

    public boolean isForClass(Class<?> clazz) {
        // True when the data is an instance of clazz or of a subclass, so dataClass = Object.class
        // matches every event.
        return clazz.isAssignableFrom(mData.getClass());
    }

    public boolean isForFlags(int flags) {
        // Tests the FLAG_SWITCH bit of the handler's flags: 0x03 matches, 0x02 does not.
        return (flags & mFlag) == FLAG_SWITCH;
    }

    @NonNull
    public <T> T getData() {
        // Unchecked cast. A wrong T shows up as a ClassCastException where the caller assigns the
        // result.
        return (T) mData;
    }

    public static void send(int flag, @NonNull Object data) {
        EventBus.getDefault().post(new TabEvent(flag, data));
    }

    /***
     * Invokes any method within the target object with the {@code @OnTabEvent} annotation which
     * matches the TabEvent being delivered
     *
     * @param target object containing the methods to be invoked
     * @param event  Event being "delivered"
     */
    public static void invokeOnDataEvent(Object target, TabEvent event) {
        final Class<?> clazz = target.getClass();

        // Iterate over all methods that have been declared within the target
        for (Method method : clazz.getDeclaredMethods()) {
            OnTabEvent annotation = method.getAnnotation(OnTabEvent.class);
            if (annotation != null) {
                // Check if annotation applies to our TabEvent
                if (!event.isForClass(annotation.dataClass())) {
                    continue;
                }

                if (!event.isForFlags(annotation.flags())) {
                    continue;
                }

                // Check if the parameter count of this method is 1
                Class<?>[] parameterTypes = method.getParameterTypes();
                // A matching handler with a parameter count other than one throws rather than
                // being skipped.
                if (parameterTypes.length < 1 || parameterTypes.length > 1) {
                    throw new RuntimeException("Method annotated with @OnDataEvent must have only " +
                            "1 argument");
                }

                // Check if the parameter class of this method accepts the data of the TabEvent
                if (!event.isForClass(parameterTypes[0])) {
                    throw new RuntimeException("Method annotated with @OnDataEvent must have " +
                            "argument class matching dataClass parameter of @OnDataEvent annotation");
                }

                // At this point the TabEvent has reached a point where this method can be
                // invoked:
                //  1. The dataClass in the OnTabEvent annotation matches the data in the
                //     TabEvent
                //  2. The flags in the OnTabEvent annotation match the flag of the TabEvent

                // Invoke the event by passing the data within the TabEvent
                try {
                    boolean accessible = method.isAccessible();
                    // Lets private handlers be invoked. The earlier accessibility flag is restored
                    // after invoke returns.
                    method.setAccessible(true);
                    method.invoke(target, new Object[]{event.getData()});
                    method.setAccessible(accessible);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Method annotated with @OnDataEvent could not be " +
                            "accessed.", e);
                } catch (InvocationTargetException e) {
                    // An exception thrown inside the handler arrives as the cause of the
                    // InvocationTargetException wrapped here.
                    throw new RuntimeException("Method annotated with @OnDataEvent could not be " +
                            "invoked.", e);
                }
            }
        }
    }
}
