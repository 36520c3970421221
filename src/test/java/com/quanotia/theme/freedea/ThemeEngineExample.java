/*
 * Loads this theme the way a theme engine would, for printing and for other tests. theme reads the
 * manifest's theme attributes and the redirections index id; packages turns that index into
 * package-to-map ids; items turns each map into target/replacement pairs; apply checks and loads
 * one pair. run chains them in that order and prints each item, marking failures instead of
 * asserting.
 */
package com.quanotia.theme.freedea;

import static org.xmlpull.v1.XmlPullParser.END_DOCUMENT;
import static org.xmlpull.v1.XmlPullParser.START_TAG;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the theme engine that lists and applies this theme on a phone: it reads the compiled
 * manifest's theme element, follows its redirections and loads each theme resource as the engine would.
 * Run it with: mvn -B test -Dtest=ThemeEngineExample
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeEngineExample {
    /**
     * Namespace URI for looking up android: attributes by name.
     */
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * Meta-data name that marks the redirections index; it is also the key under which theme
     * stores that index's id.
     */
    static final String REDIRECTIONS = "com.tmobile.theme.redirections";

    /** The theme element's attributes as resource ids (0 for plain text), its redirections under REDIRECTIONS. */
    static Map<String, Integer> theme(Context context) throws Exception {
        Map<String, Integer> theme = new LinkedHashMap<>();
        XmlResourceParser parser = context.getAssets().openXmlResourceParser("AndroidManifest.xml");
        for (int event = parser.next(); event != END_DOCUMENT; event = parser.next()) {
            if (event != START_TAG) {
                continue;
            }
            if (parser.getName().equals("theme")) {
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    // Attribute names are stored without namespace, and a repeated name keeps the
                    // last value.
                    theme.put(parser.getAttributeName(i), parser.getAttributeResourceValue(i, 0));
                }
            } else if (parser.getName().equals("meta-data") && parser.getDepth() == 3
                    && REDIRECTIONS.equals(parser.getAttributeValue(ANDROID, "name"))) {
                // Depth 3 is manifest, then application, then meta-data, so meta-data nested
                // deeper, as inside an activity, is skipped. A missing resource attribute stores
                // 0.
                theme.put(REDIRECTIONS, parser.getAttributeResourceValue(ANDROID, "resource", 0));
            }
        }
        return theme;
    }

    /** Each package that the redirections name, with the id of its map. */
    static Map<String, Integer> packages(Resources res, int redirections) throws Exception {
        Map<String, Integer> packages = new LinkedHashMap<>();
        XmlResourceParser parser = res.getXml(redirections);
        for (int event = parser.next(); event != END_DOCUMENT; event = parser.next()) {
            if (event == START_TAG && parser.getName().equals("package-redirections")) {
                // A repeated package name keeps its first position but takes the later map id; a
                // missing name attribute gives a null key.
                packages.put(parser.getAttributeValue(ANDROID, "name"),
                        parser.getAttributeResourceValue(ANDROID, "resource", 0));
            }
        }
        return packages;
    }

    /** A package's items: the target's TYPE/NAME and the theme resource that replaces it. */
    static List<String[]> items(Resources res, int map) throws Exception {
        List<String[]> items = new ArrayList<>();
        XmlResourceParser parser = res.getXml(map);
        for (int event = parser.next(); event != END_DOCUMENT; event = parser.next()) {
            if (event == START_TAG && parser.getName().equals("item")) {
                // The name attribute is read without namespace. nextText leaves the parser on the
                // item's end tag, and trim strips the whitespace around the "@type/name" text.
                items.add(new String[] {parser.getAttributeValue(null, "name"), parser.nextText().trim()});
            }
        }
        return items;
    }

    /** Loads an item's theme side as the engine would: its id, or 0 where it is no theme resource of the item's type. */
    static int apply(Context context, String[] item) {
        // The type keeps its slash: "drawable/glow" gives "drawable/". With no slash, indexOf
        // gives -1 and the type is empty, so any "@" text passes the prefix check, but the switch
        // below then returns 0.
        String type = item[0].substring(0, item[0].indexOf('/') + 1);
        if (!item[1].startsWith("@" + type)) {
            return 0;
        }
        Resources res = context.getResources();
        // Dropping "@" leaves "type/name", which getIdentifier resolves in this package.
        int id = res.getIdentifier(item[1].substring(1), null, context.getPackageName());
        if (id == 0) {
            return 0;
        }
        switch (type) {
            case "drawable/", "mipmap/" -> {
                Drawable drawable = res.getDrawable(id, context.getTheme());
                // Drawing into a 1x1 bitmap makes the drawable actually render, so a broken one
                // throws instead of returning an id.
                drawable.setBounds(0, 0, 1, 1);
                drawable.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            }
            // The color and the style are loaded only for the exception a bad resource would
            // raise; the results are discarded.
            case "color/" -> res.getColor(id, context.getTheme());
            case "style/" -> res.newTheme().applyStyle(id, true);
            default -> {
                // Any other type counts as unresolved, even if the resource exists.
                return 0;
            }
        }
        return id;
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        Map<String, Integer> theme = theme(context);
        // A theme attribute missing from the manifest gives a null id, and unboxing it throws.
        System.out.printf("Theme %s by %s (%s), style %s%n", res.getString(theme.get("name")),
                res.getString(theme.get("author")), res.getString(theme.get("copyright")),
                res.getString(theme.get("styleName")));
        for (Map.Entry<String, Integer> pkg : packages(res, theme.get(REDIRECTIONS)).entrySet()) {
            List<String[]> items = items(res, pkg.getValue());
            System.out.printf("%s: %d redirections%n", pkg.getKey(), items.size());
            for (String[] item : items) {
                // An unresolved item is only printed, so run fails only when a lookup throws.
                System.out.printf(apply(context, item) == 0 ? "  UNRESOLVED %s -> %s%n" : "  %s -> %s%n", item[0], item[1]);
            }
        }
    }
}
