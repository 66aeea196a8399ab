/*
 * Records the delegate callbacks of ICDeviceManager for tests without taking them away from the
 * app. A java.lang.reflect.Proxy for ICDeviceManagerDelegate routes every call into invoke. invoke
 * logs the call under the method's name and then forwards it to the plugin. Tests read these logs
 * back with get after running their calls.
 */
package cn.galvilio.icdevicemanager.manager.worker;

import cn.galvilio.icdevicemanager.ICDeviceManager;
import cn.galvilio.icdevicemanager.ICDeviceManagerDelegate;
import cn.galvilio.icdevicemanager.model.device.ICDevice;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Page;

/**
 * Stands between ICDeviceManager and its delegate, the app's plugin, which still gets every call;
 * keeps, per delegate method, the value each call passed after the device.
 */
public class DelegateRecorder implements InvocationHandler {
    private final Object plugin;
    /**
     * Keyed by method name only, so overloads share one list. Each list keeps call order. The map
     * is not synchronised.
     */
    private final Map<String, List<Object>> calls = new HashMap<>();

    private DelegateRecorder(Object plugin) {
        this.plugin = plugin;
    }

    /**
     * Inits the page's plugin, which makes itself the delegate, then takes the delegate's place; a
     * later init (as in a calls file) leaves it there.
     */
    public static DelegateRecorder install(Page page) throws Exception {
        page.call("PrecisionFit", "init", "{}");
        // Init is pumped to completion before the proxy is installed. Otherwise the plugin could
        // set itself as delegate afterwards and replace the proxy.
        page.pump(300);
        DelegateRecorder recorder = new DelegateRecorder(page.activity.getBridge().getPlugin("PrecisionFit").getInstance());
        ICDeviceManager.shared().setDelegate((ICDeviceManagerDelegate) Proxy.newProxyInstance(
                ICDeviceManagerDelegate.class.getClassLoader(), new Class<?>[] {ICDeviceManagerDelegate.class}, recorder));
        return recorder;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Only calls whose first argument is a device and that have at least one more argument are
        // logged, and of those only the second argument is kept.
        if (args != null && args.length > 1 && args[0] instanceof ICDevice) {
            calls.computeIfAbsent(method.getName(), k -> new ArrayList<>()).add(args[1]);
        }
        // Every call is forwarded, logged or not. An exception thrown by the plugin comes back
        // wrapped in InvocationTargetException.
        return method.invoke(plugin, args);
    }

    /** The values of the calls of this delegate method so far. */
    @SuppressWarnings("unchecked")
    public <T> List<T> get(String method) {
        // A method never called gives a fresh empty list that is not stored. The cast is
        // unchecked, so asking for the wrong T fails only when an element is used.
        return (List<T>) calls.getOrDefault(method, new ArrayList<>());
    }
}
