/*
 * Imitates a running hot package by setting the two properties a start publishes, the version and
 * desktop 2's APK path. It then checks that CodeShell.attachResources adds exactly one
 * ResourcesLoader to a fresh configuration context. The finally block clears both properties, so
 * later tests in the same JVM do not see a running package.
 */
package com.sydaria.codeshell;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 跑着热包时把它的资源接到 Context 上（API 30 起用 ResourcesLoader）。 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void attachResourcesLoadsRunningPackage() {
        // 启动公布的就是这两个属性
        System.setProperty(CodeShell.PROP_VERSION, "2");
        System.setProperty(CodeShell.PROP_APK, Host.DESKTOP_2.getAbsolutePath());
        try {
            Context context = Host.app().createConfigurationContext(Host.app().getResources().getConfiguration());
            CodeShell.attachResources(context);
            assertEquals(1, context.getResources().getLoaders().size());
        } finally {
            System.clearProperty(CodeShell.PROP_VERSION);
            System.clearProperty(CodeShell.PROP_APK);
        }
    }
}
