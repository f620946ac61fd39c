/*
 * Interface with a single method that receives a theme's colour settings as a map.
 */
package com.obtevio.cadrebible;

import java.util.Map;

interface ThemeApplier {
	void applyTheme(Map<String, Object> colours);
}
