/*
 * Checks through the package manager that the C2D_MESSAGE permission named in the app's generated
 * Manifest class is declared by the app's own package.
 */
package com.meltetro.snakesmash;

import static org.junit.Assert.assertEquals;

import android.content.pm.PermissionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
	@Test
	public void manifestDeclaresTheC2dPermission() throws Exception {
		// getPermissionInfo throws NameNotFoundException when the permission is not declared,
		// which fails the test before the assertion runs.
		PermissionInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
		assertEquals("com.meltetro.snakesmash", info.packageName);
	}
}
