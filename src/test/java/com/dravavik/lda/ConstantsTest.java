/*
 * Checks the default data folder by loading a second copy of Constants with the PATH_DATA property
 * cleared.
 */
package com.dravavik.lda;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

/**
 * The data folder every program reads when no PATH_DATA is given.
 */
public class ConstantsTest {

	@Test
	public void dataFolderDefaultsBesideTheWorkingFolder() throws Exception {
		String given = System.clearProperty("PATH_DATA");
		URL classes = Constants.class.getProtectionDomain().getCodeSource().getLocation();
		// A null parent makes this loader define Constants again, so its static fields start over
		// without the property instead of keeping values other tests assigned.
		try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, null)) {
			Object data = loader.loadClass(Constants.class.getName()).getField("PATH_DATA").get(null);
			// The expected folder is "data" inside the parent of the working folder.
			assertEquals(new File(new File(System.getProperty("user.dir")).getParentFile(), "data"), data);
		} finally {
			System.setProperty("PATH_DATA", given);
		}
	}
}
