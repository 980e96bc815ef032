/*
 * Checks through Robolectric's package manager that the app offers exactly one wallpaper service
 * and that Android's WallpaperInfo, built from it, gives the service class, label, description and
 * a thumbnail.
 */
package com.ea.wallpaper.scrabble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperListedTest
{
	@Test
	public void thePickerFindsTheServiceWithItsLabelDescriptionAndThumbnail() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		PackageManager pm = context.getPackageManager();
		// GET_META_DATA is needed, since WallpaperInfo reads the wallpaper's description from the
		// service's metadata.
		List<ResolveInfo> found = pm.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(1, found.size());

		// The constructor parses that metadata and throws if it is missing or malformed.
		WallpaperInfo info = new WallpaperInfo(context, found.get(0));
		assertEquals(Scrabble.class.getName(), info.getServiceName());
		assertEquals(context.getString(R.string.wallpaper_scrabble), info.loadLabel(pm));
		assertEquals(context.getString(R.string.wallpaper_description), info.loadDescription(pm));
		assertNotNull(info.loadThumbnail(pm));
	}
}
