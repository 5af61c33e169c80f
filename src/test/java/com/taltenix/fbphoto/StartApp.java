/*
 * Starts the app as a launcher would: it starts the Graph server, then resolves the package's
 * launch intent to an activity class and runs it through setup. It then prints the text of every
 * visible TextView in the window as the screen's content. Nothing is asserted, and the run fails
 * only if startup throws.
 */
package com.taltenix.fbphoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import graph.GraphServer;

/**
 * Starts the app as its host would: the Graph stand-in, then the manifest's launcher activity
 * under Robolectric, and prints what the screen shows.
 */
@RunWith(AppTestRunner.class)
public class StartApp {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		GraphServer.start();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launch intent names the activity only as a string, so the class is loaded by name
		// and cast without a check.
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Started " + launcher.getSimpleName() + ", the screen shows:");
		print(activity.getWindow().getDecorView());
	}

	/**
	 * Walks the view tree depth first. A view that is not VISIBLE returns at once, so none of its
	 * children are printed either. TextViews with empty text are skipped.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}
