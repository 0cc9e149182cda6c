/*
 * Builds the refactor package's ActivityMain and lays its decor view out at a fixed 480×800. It
 * draws the view into a bitmap saved as target/screen.png; NATIVE graphics mode makes the drawing
 * produce real pixels. It then walks the view tree and prints each visible text, marking the ones
 * that are disabled.
 */
package com.jalsatec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalsatec.refactor.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: runs the launcher in Robolectric, writes its window to
 * target/screen.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out by hand is what gives the views a size; without it they would
        // draw nothing into the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(root, true);
    }

    private static void printTexts(View view, boolean enabled) {
        // The flag is ANDed down the tree, so a text under a disabled parent prints as disabled
        // even when it is itself enabled.
        enabled &= view.isEnabled();
        // isShown leaves out views hidden by themselves or by an ancestor, yet groups are still
        // walked.
        if (view instanceof TextView && view.isShown())
            System.out.println(((TextView) view).getText() + (enabled ? "" : " (disabled)"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                printTexts(group.getChildAt(i), enabled);
        }
    }
}
