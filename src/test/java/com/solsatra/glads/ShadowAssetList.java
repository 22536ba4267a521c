/*
 * Robolectric shadow for AssetManager on API 34 and up that trims each listed asset name to its
 * first path segment.
 */
package com.solsatra.glads;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Test-only: Robolectric lists the files of nested asset folders with their sub-path
 * ("default/default_en.html"), where Android lists the folder ("default"). This gives each
 * listed name's first segment once, as Android does.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class ShadowAssetList extends ShadowArscAssetManager14 {
	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		// A LinkedHashSet drops repeats but keeps first-seen order; for example,
		// "default/default_en.html" and "default/default_ja.html" give just "default".
		Set<String> names = new LinkedHashSet<String>();
		for (String name : ShadowArscAssetManager14.nativeList(ptr, path)) {
			names.add(name.split("/")[0]);
		}
		return names.toArray(new String[0]);
	}
}
