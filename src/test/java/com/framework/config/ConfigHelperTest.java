/*
 * Exercises ConfigHelper reads and writes against Robolectric's application and the
 * SharedPreferences behind it. Each test starts with ConfigManager's static instance cleared by
 * reflection and PreferenceCache emptied, so no value carries over from earlier tests. The default
 * startup config is also registered in SwapperManager before each test. The tests check four
 * things: written values read back and reach the XML file, each SysConfigKey reads as its declared
 * type, a default supplied by IStartupConfig is stored while an empty one is not, and UNIQUEID
 * becomes the device id once the phone permission is granted.
 */
package com.framework.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.framework.swapper.SwapperManager;
import com.framework.swapper.interfaces.IStartupConfig;
import com.framework.swapper.interfaces.defaults.DefaultStartupConfig;
import com.framework.utils.AppContext;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Config through ConfigHelper, which reaches ConfigManager through ServiceLocator. */
@RunWith(RobolectricTestRunner.class)
public class ConfigHelperTest {

    private Application app;

    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Set before forgetConfig and before any ConfigHelper call in the test.
        AppContext.setApplication(app);
        // forgetConfig also runs after each test; calling it here as well clears state left behind
        // by other test classes in the same JVM.
        forgetConfig();
        SwapperManager.getInstance().register(IStartupConfig.class, new DefaultStartupConfig());
    }

    /** Later tests in this JVM start from an empty config again. */
    @After
    public void forgetConfig() throws Exception {
        // The field is private and static, so it is reached by reflection and set to null with a
        // null target.
        Field instance = ConfigManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The preference cache is emptied too, so a test cannot pick up SharedPreferences held
        // from an earlier run.
        PreferenceCache.cache.clear();
    }

    private SharedPreferences prefs() {
        return PreferenceCache.getPreference(app);
    }

    @Test
    public void valuesAreReadBackAndWrittenToThePreferencesFile() throws Exception {
        // Two values are written with setValueImmediate and one with setValue; only the two
        // immediate ones are looked for in the XML below.
        ConfigHelper.setValueImmediate(SysConfigKey.USER_LAUNCHER_AREA, "TH");
        ConfigHelper.setValueImmediate(SysConfigKey.HTTPDNS_TTL, 60);
        ConfigHelper.setValue(SysConfigKey.IS_WIFI_LOAD_IMAGE, true);

        assertEquals("TH", ConfigHelper.getValue(SysConfigKey.USER_LAUNCHER_AREA));
        assertEquals(Integer.valueOf(60), ConfigHelper.getValue(SysConfigKey.HTTPDNS_TTL));
        assertEquals(Boolean.TRUE, ConfigHelper.getValue(SysConfigKey.IS_WIFI_LOAD_IMAGE));
        // the file the preferences load from when the process starts again
        Field fileField = prefs().getClass().getDeclaredField("mFile");
        fileField.setAccessible(true);
        File file = (File) fileField.get(prefs());
        String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // Android's preferences XML stores a string as element text (>TH<) and an int in a value
        // attribute, which is why the two checks differ.
        assertTrue(xml, xml.contains("\"" + SysConfigKey.USER_LAUNCHER_AREA.getKey() + "\">TH<"));
        assertTrue(xml, xml.contains("\"" + SysConfigKey.HTTPDNS_TTL.getKey() + "\" value=\"60\""));
    }

    @Test
    public void everyKeyReadsAsItsDeclaredTypeWithUsableDefaults() {
        for (SysConfigKey key : SysConfigKey.values()) {
            Object value = ConfigHelper.getValue(key);
            // Maps each declared ConfigValueType to the class its value must have; any type not
            // named here falls through to String.class.
            Class<?> expected = key.getValueType() == ConfigValueType.Array ? ArrayList.class
                    : key.getValueType() == ConfigValueType.Integer ? Integer.class
                    : key.getValueType() == ConfigValueType.Long ? Long.class
                    : key.getValueType() == ConfigValueType.Float ? Float.class
                    : key.getValueType() == ConfigValueType.Boolean ? Boolean.class : String.class;
            assertTrue(key + " read " + value, expected.isInstance(value));
        }
        // a zero timeout would mean no timeout; zero retries would never reach the standby host
        assertTrue((Integer) ConfigHelper.getValue(SysConfigKey.HTTPDNS_TIMEOUT) > 0);
        assertTrue((Integer) ConfigHelper.getValue(SysConfigKey.HTTP_RETRY_COUNT_HOST) > 0);
        // Preview mode must read false when nothing has been stored.
        assertEquals(Boolean.FALSE, ConfigHelper.getValue(SysConfigKey.IS_PREVIEW_MODE));
    }

    @Test
    public void aProvidedDefaultIsComputedOnFirstReadAndKeptWhileEmptyDefaultsAreNotStored() {
        // This subclass overrides getDefaultEnv so that the default for HTTP_ENVIRONMENT becomes
        // online.
        SwapperManager.getInstance().register(IStartupConfig.class, new DefaultStartupConfig() {
            @Override
            public String getDefaultEnv() {
                return "online";
            }
        });
        assertEquals("online", ConfigHelper.getValue(SysConfigKey.HTTP_ENVIRONMENT));
        // APP_UDID reads as empty, and the check below shows that nothing was written for it.
        assertEquals("", ConfigHelper.getValue(SysConfigKey.APP_UDID));

        SwapperManager.getInstance().register(IStartupConfig.class, new DefaultStartupConfig());
        // Once the plain default config is back, online still reads back, which shows that the
        // first computed default was stored.
        assertEquals("online", ConfigHelper.getValue(SysConfigKey.HTTP_ENVIRONMENT));
        assertTrue(prefs().contains(SysConfigKey.HTTP_ENVIRONMENT.getKey()));
        assertFalse(prefs().contains(SysConfigKey.APP_UDID.getKey()));
    }

    @Test
    public void theUniqueIdIsTheDeviceIdOnceThePhonePermissionIsGranted() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("866123456789012");
        // The device id is set, but without READ_PHONE_STATE it must not become UNIQUEID.
        assertFalse("866123456789012".equals(ConfigHelper.getValue(SysConfigKey.UNIQUEID)));
        assertEquals(Boolean.FALSE, ConfigHelper.getValue(SysConfigKey.IS_BEST_UNIQUEID));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // After the grant, the next read returns the device id, marks it as the best id and stores
        // it in the preferences.
        assertEquals("866123456789012", ConfigHelper.getValue(SysConfigKey.UNIQUEID));
        assertEquals(Boolean.TRUE, ConfigHelper.getValue(SysConfigKey.IS_BEST_UNIQUEID));
        assertEquals("866123456789012", prefs().getString(SysConfigKey.UNIQUEID.getKey(), null));
    }
}
