package com.quaviza;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the stub server: the server starts once per JVM (on -Dserver.port, 0 = a free
 * port) before any application is created, and the app is pointed at it through the "server.url" setting. Each test
 * begins as a fresh start of the app: the server's data is reloaded and the app's static singletons are dropped.
 */
public class AppRunner extends RobolectricTestRunner {
    private static StubServer server;

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        synchronized (AppRunner.class) {
            if (server == null) {
                server = StubServer.start(Integer.getInteger("server.port", 0),
                        new File(System.getProperty("stubs.dir", "stubs"), "server/data.json"));
                System.setProperty("server.url", "http://127.0.0.1:" + server.port());
            }
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver").doNotAcquireClass(AppRunner.class.getName()).build();
    }

    /** The running stub server, for a test that serves other data (StubServer.load) before the app asks. */
    public static StubServer server() {
        return server;
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        server.reset();
        Class<?> networkUtils = sandbox.bootstrappedClass(Class.forName("com.quaviza.utils.NetworkUtils"));
        Object queue = clear(networkUtils, "mRequestQueue");
        if (queue != null) {
            queue.getClass().getMethod("stop").invoke(queue);
        }
        clear(networkUtils, "instance");
        clear(sandbox.bootstrappedClass(Class.forName("com.quaviza.utils.RequestHelper")), "instance");
        clear(sandbox.bootstrappedClass(Class.forName("com.quaviza.model.User")), "instance");
        Field relogged = sandbox.bootstrappedClass(Class.forName("com.quaviza.utils.LoginUtils")).getDeclaredField("login");
        relogged.setAccessible(true);
        relogged.setBoolean(null, false);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    private static Object clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, null);
        return old;
    }
}
