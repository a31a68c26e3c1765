package com.torronex.tube.video.downloader.view.webview;

import java.lang.reflect.Field;

/**
 * Reads a declared field, private or not, of a class; obj is null for a static field.
 */
public class ReflectionHelper {

    @SuppressWarnings("unchecked")
    public static <T> T getFieldValue(Class<?> cls, Object obj, String fieldName)
            throws NoSuchFieldException, IllegalAccessException {
        Field field = cls.getDeclaredField(fieldName);
        // setAccessible lets a private field be read. The cast is unchecked, so a wrong T fails
        // with ClassCastException where the caller uses the value.
        field.setAccessible(true);
        return (T) field.get(obj);
    }
}
