/*
 * A manual run rather than a check. It points external storage at the -Dcard folder, or the
 * current directory by default, starts MainActivity and the service it requested, and waits for
 * loading to finish. It then prints each tab's title and the visible text of every row. It makes
 * no assertions and fails only if something throws.
 */
package com.zendaren.mediaextract;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zendaren.mediaextract.loader.MediaFilesLoader;
import com.zendaren.mediaextract.service.TaskManagerService;
import com.zendaren.widget.ScrollLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Starts the app the way the launcher does, with the folder given as -Dcard for the storage card,
 * and prints what its three screens show. Run it with: mvn -B test -Dtest=Launch -Dcard=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		// getAbsoluteFile lets a relative -Dcard folder work.
		ShadowEnvironment.setExternalStorageDirectory(new File(System.getProperty("card", "."))
				.getAbsoluteFile().toPath());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Robolectric records the service MainActivity asks for; the host starts it here.
		Robolectric.buildService(TaskManagerService.class, shadowOf(main).getNextStartedService())
				.create().startCommand(0, 1);
		ScrollLayout root = (ScrollLayout) main.findViewById(R.id.root_container);
		View browseLoading = root.getChildAt(MainActivity.EXTRA_FILE_LIST_VIEW).findViewById(R.id.loading);
		// The loop sleeps before its first check and has no deadline. If loading never ends, the
		// run hangs.
		do {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		} while (MediaFilesLoader.getInstance().isLoading() || browseLoading.getVisibility() == View.VISIBLE);

		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.list_footer);
		// Assumes tab i of the RadioGroup matches screen i of the ScrollLayout, and that every
		// screen contains a ListView. If findList returns null, the loop throws.
		for (int i = 0; i < root.getChildCount(); i++) {
			System.out.println("== " + ((RadioButton) tabs.getChildAt(i)).getText());
			ListView list = findList(root.getChildAt(i));
			for (int p = 0; p < list.getAdapter().getCount(); p++) {
				System.out.println("  " + texts(list.getAdapter().getView(p, null, list)).trim());
			}
		}
	}

	/**
	 * Depth-first search that returns the first ListView in child order, or null if there is none.
	 */
	private static ListView findList(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView list = findList(((ViewGroup) v).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	/**
	 * Concatenates the text of visible TextViews in depth-first order, each followed by two
	 * spaces. Hidden TextViews are dropped, but a hidden ViewGroup is still walked into. The
	 * caller trims the trailing spaces.
	 */
	private static String texts(View v) {
		if (v instanceof TextView) {
			return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + "  " : "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}
}
