/*
 * findLauncher reads the manifest from the source tree with the JDK's DOM parser, so the working
 * directory must be the module directory. The class it names is loaded, then built and brought to
 * resumed by Robolectric. The decor view is measured and laid out at its current size, walked by
 * printTexts and drawn into a bitmap that is written as PNG. NATIVE graphics mode makes the
 * drawing produce real pixels, and the qualifiers fix a 360 × 640 dp screen at xhdpi.
 */
package com.evrarel.next;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Starts the app as a launcher would: resolves the manifest's MAIN/LAUNCHER activity, runs it to resumed
 * under Robolectric, prints the texts on screen and saves a screenshot to target/start-screen.png.
 * Not part of the normal test run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String launcher = findLauncher(new File("src/main/AndroidManifest.xml"));
        Class<?> cls;
        try {
            // Throws ClassNotFoundException when the named class is not on the test classpath; it
            // is rethrown with the name so the run reports which activity is missing.
            cls = Class.forName(launcher);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("The launcher activity " + launcher + " is not built yet", e);
        }
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class)).setup().get();
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs at the view's own current size, followed by layout, give the drawing an
        // up-to-date layout at that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        System.out.println("Started " + launcher + ", texts on screen:");
        printTexts(root);
        // createBitmap throws if the root has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start-screen.png");
        // Creates target when it is absent; the result is not checked.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static String findLauncher(File manifest) throws Exception {
        // The default factory is not namespace aware, so attributes are found by their literal
        // qualified name "android:name".
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest).getDocumentElement();
        String pkg = root.getAttribute("package");
        // Activities come in document order, so the first one with both MAIN and LAUNCHER wins.
        NodeList activities = root.getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            // Searches every descendant, so a MAIN action in one intent filter and a LAUNCHER
            // category in another also count.
            NodeList actions = activity.getElementsByTagName("action");
            NodeList categories = activity.getElementsByTagName("category");
            boolean main = false, launcher = false;
            for (int j = 0; j < actions.getLength(); j++) {
                // Once any action matches, the flag stays true.
                main |= "android.intent.action.MAIN".equals(((Element) actions.item(j)).getAttribute("android:name"));
            }
            for (int j = 0; j < categories.getLength(); j++) {
                launcher |= "android.intent.category.LAUNCHER".equals(((Element) categories.item(j)).getAttribute("android:name"));
            }
            if (main && launcher) {
                String name = activity.getAttribute("android:name");
                // A relative name such as ".Home" with package "a.b" becomes "a.b.Home"; other
                // names are returned as written.
                return name.startsWith(".") ? pkg + name : name;
            }
        }
        throw new AssertionError("No MAIN/LAUNCHER activity in " + manifest);
    }

    private static void printTexts(View view) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are not printed; others are indented by two spaces.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first, in child order, so texts print in view-tree order.
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
