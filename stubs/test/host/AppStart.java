/*
 * The start of the app in its host here, Robolectric: launches the manifest's launcher activity
 * (with -Dview=FILE, as another app's "open with" does: ACTION_VIEW, the file's uri, image/png),
 * prints the views on screen with their texts and writes a PNG of the screen. With
 * -Dclicks=step,... it then takes those steps in turn, on the device that Host.device() sets up,
 * through Android's activity stack as ActivityStack keeps it, and shows the screen after each step
 * the same way, with new toasts, new spoken texts and the apps outside that the app started. A
 * step is the id name of a view to click or "text:" and the text of one (views of an open dialog
 * come first); "back" or "menu", keys; "tap:x:y", "drag:x:y:x:y", "doubletap:x:y", "hold:x:y" in
 * screen pixels; "pinch:factor:shift" on the game board; "shake"; "link:href" on the page shown;
 * "menu:title", an item of the options menu; "prefs:key=value", the app's preferences changed from
 * outside while it is in the background; "scan:file", the scanner's answer with the code in a
 * picture. On the game screen, where the GPU stand-in draws nothing, the board is printed: its
 * quiz and where its cells and loose tiles are.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import angel.tantrix.openGL.HexGRIDView;
import app.game.gesture.HexGRIDRenderer;
import app.hex.Cell;
import app.hex.HexBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.start();
        Host.device();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String picture = System.getProperty("view", "");
        if (!picture.isEmpty()) {
            launch = new Intent(Intent.ACTION_VIEW).setComponent(launch.getComponent())
                    .setDataAndType(Uri.fromFile(new File(picture).getAbsoluteFile()), "image/png");
        }
        File[] old = new File("target/screens").listFiles();
        for (File png : old == null ? new File[0] : old) {
            png.delete();
        }
        ActivityStack screens = new ActivityStack();
        screens.launch(launch);
        show(screens, 0);
        int step = 0;
        for (String name : System.getProperty("clicks", "").split(",")) {
            if (name.trim().isEmpty()) {
                continue;
            }
            step++;
            System.out.println("Step " + name.trim());
            if (!take(screens, name.trim())) {
                break;
            }
            screens.follow();
            if (screens.isEmpty()) {
                System.out.println("The app has closed.");
                break;
            }
            show(screens, step);
        }
    }

    /** Takes a step on the top screen; false where there is nothing to take it on. */
    private static boolean take(ActivityStack screens, String step) throws Exception {
        String[] parts = step.split(":");
        String arg = step.substring(parts[0].length() + (parts.length > 1 ? 1 : 0));
        Activity activity = screens.top().activity();
        if (activity == null) {
            if (parts[0].equals("back")) {
                screens.answer(Activity.RESULT_CANCELED, null);
            } else if (parts[0].equals("scan") && "com.google.zxing.client.android.SCAN".equals(screens.top().intent.getAction())) {
                Intent scanned = Host.scan(new File(arg));
                System.out.println(scanned == null ? "No code in " + arg : "Scanned " + scanned.getStringExtra("SCAN_RESULT"));
                screens.answer(scanned == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, scanned);
            } else {
                System.out.println("An app outside is on top: only back (or scan: on the scanner) goes to it");
                return false;
            }
            return true;
        }
        View root = activity.getWindow().getDecorView();
        float[] p = new float[parts.length - 1];
        if (parts[0].matches("tap|drag|doubletap|hold|pinch")) {
            for (int i = 1; i < parts.length; i++) {
                p[i - 1] = Float.parseFloat(parts[i]);
            }
        }
        switch (parts[0]) {
            case "back":
            case "menu":
                if (parts.length > 1) {
                    return pickMenuItem(activity, arg);
                }
                Dialog dialog = dialog(activity);
                Window.Callback window = dialog != null ? dialog : activity;
                Host.key(window, parts[0].equals("back") ? KeyEvent.KEYCODE_BACK : KeyEvent.KEYCODE_MENU);
                return true;
            case "tap":
            case "drag":
                Host.touch(root, p);
                return true;
            case "doubletap":
                Host.doubleTap(root, p[0], p[1]);
                return true;
            case "hold":
                Host.hold(root, p[0], p[1]);
                return true;
            case "pinch":
                HexGRIDView board = find(root, HexGRIDView.class);
                if (board == null) {
                    System.out.println("No game board on " + activity.getClass().getSimpleName());
                    return false;
                }
                int[] at = new int[2];
                board.getLocationInWindow(at);
                Host.pinch(root, at[0] + board.getWidth() / 2f, at[1] + board.getHeight() / 2f, p[0], p[1]);
                return true;
            case "shake":
                Host.shake();
                return true;
            case "link":
                return followLink(find(root, WebView.class), arg);
            case "prefs":
                screens.changePreference(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
                return true;
            default:
                View view = find(activity, step);
                if (view == null) {
                    System.out.println("No view " + step + " on " + activity.getClass().getSimpleName());
                    return false;
                }
                // performClick calls the click listener straight away, even on a disabled view or
                // one covered by another view, where a tap on the device would not reach it.
                view.performClick();
                return true;
        }
    }

    /** Picks the item with a title from the options menu, as the menu panel does. */
    private static boolean pickMenuItem(Activity activity, String title) {
        RoboMenu menu = new RoboMenu(activity);
        if (activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
                && activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (title.contentEquals(item.getTitle())) {
                    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                    return true;
                }
            }
        }
        System.out.println("No menu item " + title + " on " + activity.getClass().getSimpleName());
        return false;
    }

    /**
     * A tap on a page's link: the address, resolved against the page's, goes to the page's
     * WebViewClient, and the page loads it where the client does not take it.
     */
    private static boolean followLink(WebView page, String href) {
        if (page == null) {
            System.out.println("No page on screen");
            return false;
        }
        // java.net.URI writes a file address with an empty host as "file:/path", a browser as "file:///path"
        final Uri url = Uri.parse(URI.create(page.getUrl()).resolve(href).toString().replaceFirst("^file:/(?!/)", "file:///"));
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() {
                return url;
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
        if (!shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request)) {
            page.loadUrl(url.toString());
        }
        return true;
    }

    /** The open dialog of an activity, or null. */
    private static Dialog dialog(Activity activity) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (owner != activity && owner instanceof ContextWrapper) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (shown.get(i).isShowing() && owner == activity) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The first view of a type in a hierarchy, or null. */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view named by a step, in the open dialog first: "text:Label" or an id name. */
    private static View find(Activity activity, String step) {
        Dialog dialog = dialog(activity);
        View[] roots = dialog != null
                ? new View[] {dialog.getWindow().getDecorView(), activity.getWindow().getDecorView()}
                : new View[] {activity.getWindow().getDecorView()};
        for (View root : roots) {
            View found;
            if (step.startsWith("text:")) {
                found = withText(root, step.substring(5));
                while (found != null && !found.isClickable() && found.getParent() instanceof View) {
                    found = (View) found.getParent();
                }
            } else {
                int id = activity.getResources().getIdentifier(step, "id", activity.getPackageName());
                found = id == 0 ? null : root.findViewById(id);
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Toast lastToast;
    private static TextToSpeech lastSpeech;
    private static int spoken;

    private static void show(ActivityStack screens, int step) throws Exception {
        Activity activity = screens.top().activity();
        Bitmap bitmap;
        if (activity == null) {
            Intent intent = screens.top().intent;
            System.out.println("== outside the app: " + intent.getAction() + (intent.getPackage() == null ? "" : " in " + intent.getPackage()));
            String code = "com.google.zxing.client.android.ENCODE".equals(intent.getAction()) ? intent.getStringExtra("ENCODE_DATA") : null;
            if (code != null) {
                System.out.println("  the scanner shows the QR code of " + code);
            }
            // the scanner shows the code it encodes; other apps are not drawn
            bitmap = Host.codeImage(code, 400);
        } else {
            System.out.println("== " + activity.getClass().getSimpleName());
            View root = activity.getWindow().getDecorView();
            print(root, "  ");
            Dialog dialog = dialog(activity);
            if (dialog != null) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView(), "  ");
            }
            // Only the activity's own window is drawn, so an open dialog or a toast is printed but
            // is not in the picture, as it would be in a screenshot of the device.
            bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast && toast.getView() != null) {
            lastToast = toast;
            System.out.println("== toast");
            print(toast.getView(), "  ");
        }
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (speech != lastSpeech) {
            lastSpeech = speech;
            spoken = 0;
        }
        List<String> texts = speech == null ? Collections.<String>emptyList() : shadowOf(speech).getSpokenTextList();
        for (; spoken < texts.size(); spoken++) {
            System.out.println("== spoken: " + texts.get(spoken));
        }
        File png = new File("target/screens/screen-" + step + ".png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
    }

    private static void printBoard(HexGRIDView view, String indent) {
        HexGRIDRenderer renderer = view.getRenderer();
        if (renderer.quizScene == null || renderer.quizScene.state.grid == null) {
            return;
        }
        System.out.println(indent + "quiz " + view.toQuizString(false));
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        HexBoard grid = renderer.quizScene.state.grid;
        for (int y = 1; y <= grid.getSize().y; y++) {
            for (int x = 1; x <= grid.getSize().x; x++) {
                Cell c = grid.cells[x][y];
                if (c.isFixed()) {
                    int n = c.getTile().getNumber();
                    System.out.println(indent + "cell " + x + "," + y + (n == 0 ? " free" : " tile " + n + ":" + c.getTile().getOffset())
                            + " at " + at(Host.screenOf(renderer, x, y), origin));
                }
            }
        }
        for (Cell c : renderer.quizScene.state.cells.values()) {
            System.out.println(indent + "loose tile " + c.getTile().getNumber() + ":" + c.getTile().getOffset()
                    + " at " + at(Host.screenOf(renderer, c.x, c.y), origin));
        }
    }

    private static String at(PointF p, int[] origin) {
        return Math.round(p.x + origin[0]) + ":" + Math.round(p.y + origin[1]);
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() > 0) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (!(view instanceof TextView) && view.getContentDescription() != null) {
            line.append(" [").append(view.getContentDescription()).append(']');
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            line.append(" (").append(list.getAdapter().getCount()).append(" items, item ")
                    .append(list.getSelectedItemPosition() + 1).append(" selected)");
        }
        if (view instanceof WebView) {
            line.append(" page ").append(((WebView) view).getUrl());
        }
        System.out.println(line);
        if (view instanceof HexGRIDView) {
            printBoard((HexGRIDView) view, indent + "  ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
