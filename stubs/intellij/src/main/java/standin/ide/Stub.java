// Stand-in IDE helper: answers a large platform interface (Editor, EditorColorsScheme, ...) with a
// java.lang.reflect.Proxy that hands each call to the method of the same name and parameter types on
// a small implementation object; the interface's default methods run as written; anything else fails.
package standin.ide;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

final class Stub {
    private Stub() {
    }

    @SuppressWarnings("unchecked")
    static <T> T of(Class<T> type, Object impl, Class<?>... more) {
        Class<?>[] types = new Class<?>[more.length + 1];
        types[0] = type;
        System.arraycopy(more, 0, types, 1, more.length);
        return (T) Proxy.newProxyInstance(type.getClassLoader(), types, (proxy, m, args) -> {
            Method target = find(impl.getClass(), m);
            if (target != null) {
                try {
                    target.setAccessible(true);
                    return target.invoke(impl, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            if (m.getName().equals("equals")) return proxy == args[0];
            if (m.getName().equals("hashCode")) return System.identityHashCode(proxy);
            if (m.getName().equals("toString")) return impl.toString();
            if (m.isDefault()) return InvocationHandler.invokeDefault(proxy, m, args);
            throw new UnsupportedOperationException("stand-in IDE: " + type.getSimpleName() + "." + m.getName());
        });
    }

    private static Method find(Class<?> c, Method m) {
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(m.getName(), m.getParameterTypes());
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }
}
