/*
 * Runs the home screen under Robolectric with native graphics and dumps it two ways from the same
 * decor view: a depth-first text walk and a full-size PNG render. setup() takes MainActivity
 * through its start lifecycle, so the views are laid out and have a size before either dump. The
 * wait for the parser server list returns without an assertion, so the dump still runs when the
 * list stays empty.
 */
package com.github.prirodor.bilisound;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.github.prirodor.bilisound.server.ServerManager;
import com.github.prirodor.bilisound.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: App and MainActivity against the server replacement. Prints what the home
 * screen shows and saves a picture of it to target/home.png. Not part of the test run (its name
 * does not end in Test); run it with -Dtest=Start.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

    @Test
    public void home() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Stops waiting after 10 s either way; an empty list then shows up as [] in the printout
        // below.
        waitFor(() -> !ServerManager.getServers().isEmpty(), 10000);
        System.out.println("Server replacement: " + System.getProperty("bilisound.server"));
        System.out.println("Parser servers: " + ServerManager.getServers());
        System.out.println("Home screen:");
        View root = activity.getWindow().getDecorView();
        print(root);
        // The bitmap uses the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * Prints one line per visible view and then recurses into children; a view that is not VISIBLE
     * returns before its children, so a hidden group hides its whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        // EditText is checked before TextView because it is a TextView too; this way a field shows
        // its hint in brackets, even when it is empty.
        if (view instanceof EditText) {
            System.out.println("  [" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("  (" + view.getContentDescription() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
