package com.quanotia.theme.freedea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.xmlpull.v1.XmlPullParser.END_DOCUMENT;
import static org.xmlpull.v1.XmlPullParser.START_TAG;
import static org.xmlpull.v1.XmlPullParser.TEXT;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.TypedValue;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RedirectionsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    @Test
    public void everyMapIsListedUnderItsPackage() throws Exception {
        Set<String> listed = new HashSet<>();
        for (Map.Entry<String, Integer> pkg : ThemeEngineExample.packages(res, R.xml.redirections).entrySet()) {
            // A package name maps to the map whose entry name swaps dots for underscores, so a
            // package "a.b" must point at R.xml.a_b.
            assertEquals(pkg.getKey().replace('.', '_'), res.getResourceEntryName(pkg.getValue()));
            listed.add(pkg.getKey().replace('.', '_'));
        }
        Set<String> maps = new HashSet<>();
        for (Field field : R.xml.class.getFields()) {
            maps.add(field.getName());
        }
        // The index is not itself a map, so it is dropped; any other xml file that no package
        // lists makes the sets differ.
        maps.remove("redirections");
        assertEquals(maps, listed);
    }

    @Test
    public void everyItemResolvesToAThemeResourceOfItsType() throws Exception {
        List<String> unresolved = new ArrayList<>();
        for (Map.Entry<String, Integer> pkg : ThemeEngineExample.packages(res, R.xml.redirections).entrySet()) {
            List<String[]> items = ThemeEngineExample.items(res, pkg.getValue());
            // A package with an empty map fails, and the package name is the failure message.
            assertFalse(pkg.getKey(), items.isEmpty());
            for (String[] item : items) {
                if (ThemeEngineExample.apply(context, item) == 0) {
                    unresolved.add(pkg.getKey() + " " + item[0] + " -> " + item[1]);
                }
            }
        }
        // Gathering every failure first and comparing with an empty list shows all unresolved
        // items in one message, not just the first.
        assertEquals(List.of(), unresolved);
        // These items must fail. The first names a resource that does not exist, so getIdentifier
        // gives 0. The other two point a target at a resource of another type, so the prefix check
        // rejects them.
        assertEquals(0, ThemeEngineExample.apply(context, new String[] {"drawable/glow", "@drawable/glwo"}));
        assertEquals(0, ThemeEngineExample.apply(context, new String[] {"drawable/glow", "@color/theme_color"}));
        assertEquals(0, ThemeEngineExample.apply(context, new String[] {"color/glow", "@drawable/glow"}));
    }

    @Test
    public void everyResourceOfRIsReachedFromTheManifest() throws Exception {
        // Only these attributes are followed out of styles; a resource reachable only through
        // another style attribute counts as unreached.
        int[] attrs = {android.R.attr.textColor, android.R.attr.background,
            android.R.attr.textAppearance, android.R.attr.actionBarStyle};
        // obtainStyledAttributes expects its attribute array in ascending order, and index i below
        // relies on that same order.
        Arrays.sort(attrs);
        Set<Integer> reached = new HashSet<>();
        Deque<Integer> todo = new ArrayDeque<>();
        refs(context.getAssets().openXmlResourceParser("AndroidManifest.xml"), todo);
        while (!todo.isEmpty()) {
            int id = todo.pop();
            // The top byte 0x7f marks this package's ids, e.g. 0x7f020001 >>> 24 is 0x7f. This
            // skips the 0 pushed for plain values and framework ids. A failed add means the id was
            // already visited, so reference cycles end.
            if (id >>> 24 != 0x7f || !reached.add(id)) {
                continue;
            }
            String type = res.getResourceTypeName(id);
            TypedValue value = new TypedValue();
            // A drawable's value gives its file path; a path ending in .xml is parsed for further
            // references, while a bitmap ends the walk there.
            if (type.equals("drawable")) {
                res.getValue(id, value, true);
            }
            if (type.equals("xml") || value.string != null && value.string.toString().endsWith(".xml")) {
                refs(res.getXml(id), todo);
            } else if (type.equals("style")) {
                TypedArray style = res.newTheme().obtainStyledAttributes(id, attrs);
                for (int i = 0; i < attrs.length; i++) {
                    // An attribute the style leaves unset yields 0, which the 0x7f check then
                    // drops.
                    todo.push(style.getResourceId(i, 0));
                }
                style.recycle();
            }
        }
        List<String> unreached = new ArrayList<>();
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                // Every field is read as a static int id.
                if (!reached.contains(field.getInt(null))) {
                    unreached.add(type.getSimpleName() + "/" + field.getName());
                }
            }
        }
        assertEquals(List.of(), unreached);
    }

    /** Queues each resource that an XML file refers to: by an attribute, or as the text of a redirection item. */
    private void refs(XmlResourceParser parser, Deque<Integer> todo) throws Exception {
        for (int event = parser.next(); event != END_DOCUMENT; event = parser.next()) {
            if (event == START_TAG) {
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    // An attribute without a resource reference pushes 0, which the caller's 0x7f
                    // check discards.
                    todo.push(parser.getAttributeResourceValue(i, 0));
                }
            } else if (event == TEXT && parser.getText().trim().startsWith("@")) {
                // Text such as "@drawable/x" is looked up as "drawable/x" in this package; an
                // unknown name gives 0 and is dropped the same way.
                todo.push(res.getIdentifier(parser.getText().trim().substring(1), null, context.getPackageName()));
            }
        }
    }
}
