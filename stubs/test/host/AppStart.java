/*
 * The start of the app in its host here, Robolectric: launches the manifest's launcher activity,
 * prints the views on screen with their texts and writes a PNG of the screen. With
 * -Dclicks=step,... it then takes those steps in turn, following the activities they start, and
 * shows the screen after each step the same way; a screen that finishes gives way to the one
 * below it. A step is the id name of a view to click, "text:" and the text of one, "back",
 * "tap:x:y" or "drag:x:y:x:y" in screen pixels; views of an open dialog come first. On the game
 * screen, where the GPU stand-in draws nothing, the board is printed: its quiz and where its cells
 * and loose tiles are.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Deque<Activity> screens = new ArrayDeque<>();
        Activity activity = open(launch);
        screens.push(activity);
        show(activity, 0);
        String clicks = System.getProperty("clicks", "");
        int step = 0;
        for (String idName : clicks.split(",")) {
            if (idName.trim().isEmpty()) {
                continue;
            }
            step++;
            String[] parts = idName.trim().split(":");
            System.out.println("Step " + idName.trim());
            if (parts[0].equals("back")) {
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else if (parts[0].equals("tap") || parts[0].equals("drag")) {
                float[] p = new float[parts.length - 1];
                for (int i = 1; i < parts.length; i++) {
                    p[i - 1] = Float.parseFloat(parts[i]);
                }
                Host.touch(activity.getWindow().getDecorView(), p);
            } else {
                View view = find(activity, idName.trim());
                if (view == null) {
                    System.out.println("No view " + idName + " on " + activity.getClass().getSimpleName());
                    break;
                }
                view.performClick();
            }
            Host.settle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (activity.isFinishing()) {
                screens.pop();
            }
            if (next != null && next.getComponent() != null) {
                screens.push(open(next));
            } else if (next != null) {
                System.out.println("Started outside the app: " + next);
                if (next.getExtras() != null) {
                    for (String key : next.getExtras().keySet()) {
                        System.out.println("  " + key + " = " + next.getExtras().get(key));
                    }
                }
            }
            if (screens.isEmpty()) {
                System.out.println("The app has closed.");
                break;
            }
            activity = screens.peek();
            show(activity, step);
        }
    }

    /** The view named by a step, in the open dialog first: "text:Label" or an id name. */
    private static View find(Activity activity, String step) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View[] roots = dialog != null && dialog.isShowing()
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

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.settle();
        return activity;
    }

    private static Toast lastToast;

    private static void show(Activity activity, int step) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast && toast.getView() != null) {
            lastToast = toast;
            System.out.println("== toast");
            print(toast.getView(), "  ");
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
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
        System.out.println(indent + "quiz " + view.describeRenderer(false));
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
