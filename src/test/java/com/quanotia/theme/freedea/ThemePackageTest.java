/*
 * Robolectric tests that R, the packaged resources and the manifest agree. The first checks each R
 * constant's type, entry name and package against the resource table. The second reads the theme
 * element through ThemeEngineExample.theme, compares each attribute with its R constant and loads
 * the name string, wallpaper and style. It then checks the application's label and icon through
 * PackageManager.
 */
package com.quanotia.theme.freedea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import java.lang.reflect.Field;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemePackageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    @Test
    public void everyFieldOfRNamesItsResourceInTheLinkedPackage() throws Exception {
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                int id = field.getInt(null);
                // The nested class name must equal the resource type, e.g. R.drawable must hold
                // ids of type "drawable".
                assertEquals(field.getName(), type.getSimpleName(), res.getResourceTypeName(id));
                // Dots in entry names become underscores in R, the same rule RedirectionsTest
                // relies on for map names.
                assertEquals(field.getName(), res.getResourceEntryName(id).replace('.', '_'));
                assertEquals(context.getPackageName(), res.getResourcePackageName(id));
            }
        }
    }

    @Test
    public void manifestThemeResolvesAndApplicationLoads() throws Exception {
        Map<String, Integer> theme = ThemeEngineExample.theme(context);
        // Casting to int unboxes, so a missing attribute makes the test error instead of failing
        // an assertion.
        assertEquals(R.style.DEA, (int) theme.get("styleId"));
        assertEquals(R.string.theme_name, (int) theme.get("name"));
        assertEquals(R.string.author, (int) theme.get("author"));
        assertEquals(R.string.copyright, (int) theme.get("copyright"));
        assertEquals(R.string.style_appearance_name, (int) theme.get("styleName"));
        assertEquals(R.drawable.preview, (int) theme.get("preview"));
        assertEquals(R.drawable.wallpaper, (int) theme.get("wallpaperImage"));
        assertEquals(R.xml.redirections, (int) theme.get(ThemeEngineExample.REDIRECTIONS));
        assertEquals("DEA", res.getString(theme.get("name")));
        assertNotNull(res.getDrawable(theme.get("wallpaperImage"), null));
        // No assertion follows; the style only has to apply without throwing.
        res.newTheme().applyStyle(theme.get("styleId"), true);

        PackageManager pm = context.getPackageManager();
        ApplicationInfo app = context.getApplicationInfo();
        assertEquals(R.string.app_name, app.labelRes);
        assertEquals(R.drawable.icon, app.icon);
        // The label resolves through labelRes, so it must read the app_name string's value.
        assertEquals("DEA", pm.getApplicationLabel(app).toString());
        assertNotNull(pm.getApplicationIcon(app));
    }
}
