package com.melvetra.psx4droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/* Its own sandbox, since ACRA keeps the first application it is started with */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.acra")
public class CrashReportTest
{
	@Rule
	public PlayGame game = new PlayGame();

	@Test
	public void nativeCrashLeavesAReportWithTheLog() throws IOException
	{
		File disc = File.createTempFile("game", ".bin");
		disc.deleteOnExit();
		game.open(disc.getPath());
		game.step("crash");

		File[] reports = game.activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
		assertEquals(1, reports.length);
		assertTrue(new String(Files.readAllBytes(reports[0].toPath())).contains("CUSTOM_DATA=JNI StackTrace"));
	}

	@Test
	public void mailToTheAuthorCarriesVersionAndModel()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		assertTrue(EmulatorActivity.tryEmailAuthor(activity, true, "trace"));

		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("author@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Crash report: version 1.0, model " + Build.MODEL + ", mod original, build " + Build.FINGERPRINT,
				mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("trace", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
