/*
 * Runs the app once inside Robolectric with native graphics and asserts nothing. After
 * TestHost.startHost, RadioActivity goes through its full setup and about three seconds pass in
 * thirty rounds. The visible view tree is then printed as an indented outline, and the decor view
 * is drawn into a PNG. printTexts walks the tree depth first, indenting two more spaces per level.
 */
package fm.webradio.mobile.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fm.webradio.mobile.android.activity.RadioActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Robolectric as the app's host: starts the station stand-in, opens RadioActivity as Android
 * would, lets it run for a few seconds, prints the texts on screen and writes target/screen.png.
 * Run with: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        TestHost.startHost();
        RadioActivity activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        // Each round advances the paused main looper by 100 ms of virtual time and runs the tasks
        // now due. It then sleeps 100 ms of wall time so work on other threads can progress and
        // post results. Both steps are needed because neither clock moves the other.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root, "");
        // createBitmap throws on a zero width or height, so this depends on setup() having laid
        // out the decor view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 is ignored. The path is relative to the
            // working directory, which must already contain a target folder.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static void printTexts(View view, String indent) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        // Text views print with their text, and buttons count because they extend TextView. Other
        // views print only when they carry an id, but their children are visited either way. A
        // visible TextView with id radioName two levels below the root prints four spaces, its
        // simple class name, then "radioName: " and its text.
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": " + ((TextView) view).getText());
        } else if (!id.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
