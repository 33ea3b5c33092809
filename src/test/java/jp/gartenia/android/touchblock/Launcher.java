/*
 * Builds the activity chosen by the -Dactivity property through Robolectric's full setup, lays its
 * window out at a fixed 1080×1920 size and draws it into a bitmap saved as a PNG. It then walks
 * the view tree and prints every visible, non-empty text, so one run gives both an image and a
 * text listing of the screen.
 */
package jp.gartenia.android.touchblock;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: builds the activity named by -Dactivity (MainActivity by default) with the real
 * manifest and resources, takes it to resumed, renders its window into target/screens/NAME.png
 * and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		String name = System.getProperty("activity", "");
		if (name.isEmpty() || name.startsWith("$")) name = "MainActivity";
		// A bare name gets the app package, so -Dactivity=AppListActivity becomes
		// jp.gartenia.android.touchblock.AppListActivity; any name with a dot is used unchanged.
		if (!name.contains(".")) name = "jp.gartenia.android.touchblock." + name;
		// An unknown class name, or a class that is not an Activity, throws here and fails the run
		// before anything is drawn.
		Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type).setup().get();
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		// The decor view is measured and laid out by hand at the bitmap's exact size; without this
		// step draw() would paint a view that has no size.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/screens/" + type.getSimpleName() + ".png");
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Screen: " + out.getAbsolutePath());
		printTexts(root);
	}

	/**
	 * Pre-order walk, so a parent's text prints before its children's. isShown also checks the
	 * ancestors, which means texts inside hidden containers are skipped along with empty ones.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
