package com.ixvevel.mobile;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Starts the app as Android starts its process: the content providers that the manifest declares
 * (Firebase's init provider among them) are made before Application.onCreate, which Robolectric
 * otherwise leaves out of tests.
 */
public class AppStartRunner extends RobolectricTestRunner {
    public AppStartRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // The setter is found by reflection on the environment's runtime class, so a missing
        // method fails every test.
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        Method install = environment.getClass().getMethod("setInstallContentProviders", boolean.class);
        install.invoke(environment, true);
        // Reset in finally so the flag never stays on, even when setup throws.
        try {
            super.beforeTest(sandbox, method, bootstrappedMethod);
        } finally {
            install.invoke(environment, false);
        }
    }
}
