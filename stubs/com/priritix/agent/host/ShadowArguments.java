// Part of the host stand-in (see HostMain.kt): React Native's Arguments builds its maps and arrays
// in the native bridge library, which cannot load on the JVM. Under the host these calls give the
// bridge's plain Java maps and arrays instead.
package com.priritix.agent.host;

import android.os.Bundle;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import java.lang.reflect.Array;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
    @Implementation
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    @Implementation
    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    @Implementation
    public static WritableMap fromBundle(Bundle bundle) {
        WritableMap map = createMap();
        for (String key : bundle.keySet()) {
            put(map, key, bundle.get(key));
        }
        return map;
    }

    @Implementation
    public static WritableArray fromList(List list) {
        WritableArray array = createArray();
        for (Object value : list) {
            push(array, value);
        }
        return array;
    }

    private static void put(WritableMap map, String key, Object value) {
        if (value == null) {
            map.putNull(key);
        } else if (value instanceof Boolean) {
            map.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            map.putInt(key, (Integer) value);
        } else if (value instanceof Number) {
            map.putDouble(key, ((Number) value).doubleValue());
        } else if (value instanceof String) {
            map.putString(key, (String) value);
        } else if (value instanceof Bundle) {
            map.putMap(key, fromBundle((Bundle) value));
        } else if (value instanceof List) {
            map.putArray(key, fromList((List) value));
        } else if (value.getClass().isArray()) {
            map.putArray(key, fromArray(value));
        } else {
            throw new IllegalArgumentException("Could not convert " + value.getClass());
        }
    }

    private static void push(WritableArray array, Object value) {
        if (value == null) {
            array.pushNull();
        } else if (value instanceof Boolean) {
            array.pushBoolean((Boolean) value);
        } else if (value instanceof Integer) {
            array.pushInt((Integer) value);
        } else if (value instanceof Number) {
            array.pushDouble(((Number) value).doubleValue());
        } else if (value instanceof String) {
            array.pushString((String) value);
        } else if (value instanceof Bundle) {
            array.pushMap(fromBundle((Bundle) value));
        } else if (value instanceof List) {
            array.pushArray(fromList((List) value));
        } else if (value.getClass().isArray()) {
            array.pushArray(fromArray(value));
        } else {
            throw new IllegalArgumentException("Could not convert " + value.getClass());
        }
    }

    /**
     * Any array is read element by element through reflection, object arrays included. React
     * Native's Arguments.fromArray accepts only certain typed arrays and throws on others.
     */
    private static WritableArray fromArray(Object values) {
        WritableArray array = createArray();
        for (int index = 0; index < Array.getLength(values); index++) {
            push(array, Array.get(values, index));
        }
        return array;
    }
}
