// Robolectric shadow: LSPosed's HiddenApiBypass reaches into ART's method tables, which the JVM
// under Robolectric doesn't have (its class initializer fails). Here every hidden API is already
// reachable, so exemptions are granted and calls go through plain reflection.
package com.priritix.agent.host;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import org.lsposed.hiddenapibypass.HiddenApiBypass;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HiddenApiBypass.class)
public class ShadowHiddenApiBypass {
  /**
   * The library's static initializer, which reads ART's runtime layout, is replaced by an empty
   * body, so none of that setup happens.
   */
  @Implementation
  protected static void __staticInitializer__() {}

  @Implementation
  protected static boolean addHiddenApiExemptions(String... signaturePrefixes) {
    // The prefixes are ignored and success is reported, where the library hands them to the
    // runtime's exemption list.
    return true;
  }

  @Implementation
  protected static Object invoke(Class<?> clazz, Object thiz, String methodName, Object... args)
      throws ReflectiveOperationException {
    for (Class<?> type = clazz; type != null; type = type.getSuperclass()) {
      for (Method method : type.getDeclaredMethods()) {
        if (method.getName().equals(methodName) && fits(method.getParameterTypes(), args)) {
          method.setAccessible(true);
          return method.invoke(thiz, args);
        }
      }
    }
    throw new NoSuchMethodException(clazz.getName() + "." + methodName);
  }

  @Implementation
  protected static Object newInstance(Class<?> clazz, Object... args)
      throws ReflectiveOperationException {
    for (Constructor<?> constructor : clazz.getDeclaredConstructors()) {
      if (fits(constructor.getParameterTypes(), args)) {
        constructor.setAccessible(true);
        return constructor.newInstance(args);
      }
    }
    throw new NoSuchMethodException(clazz.getName() + ".<init>");
  }

  private static boolean fits(Class<?>[] types, Object[] args) {
    if (types.length != args.length) return false;
    for (int i = 0; i < types.length; i++) {
      Class<?> type = types[i].isPrimitive() ? boxed(types[i]) : types[i];
      if (args[i] != null && !type.isInstance(args[i])) return false;
    }
    return true;
  }

  private static Class<?> boxed(Class<?> type) {
    if (type == int.class) return Integer.class;
    if (type == long.class) return Long.class;
    if (type == boolean.class) return Boolean.class;
    if (type == float.class) return Float.class;
    if (type == double.class) return Double.class;
    return Object.class;
  }
}
