/*
 * Keeps one instance per class, created by reflection on the first request and returned again on
 * later ones.
 */
package kd.fi.cas.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 简单的实例工厂：每个类一个实例，用无参构造创建后缓存。
 */
public class SimpleBeanFactory {

    private static final Map<Class<?>, Object> BEANS = new ConcurrentHashMap<>(16);

    public static Object getBean(Class<?> clazz) {
        // computeIfAbsent maps each class to at most one instance even under concurrent calls. A
        // class without a usable no-arg constructor fails with IllegalStateException and nothing
        // is cached for it.
        return BEANS.computeIfAbsent(clazz, c -> {
            try {
                return c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create bean " + c.getName(), e);
            }
        });
    }
}
