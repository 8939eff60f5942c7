package com.obsabex.asteamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.PluginResult;
import org.junit.Test;

import java.io.File;

public class MainActivityTest extends PluginTestCase {
	@Test
	public void startsWithThePluginAnsweringActions() throws Exception {
		File first = new File(activity.getFilesDir(), "one/two");
		File second = new File(activity.getFilesDir(), "three");

		PluginResult reply = call("ensureDirectories", "file://" + first.getPath(), second.getPath()).next();

		// getStatus answers an int, so the expected status is compared by its ordinal.
		assertEquals(PluginResult.Status.OK.ordinal(), reply.getStatus());
		assertEquals("true", reply.getMessage());
		assertTrue(first.isDirectory() && second.isDirectory());
	}
}
