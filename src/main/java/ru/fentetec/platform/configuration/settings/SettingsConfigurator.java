/*
 * Writes the settings file at the path, keeping parameters tagged with its file name or all.
 */
package ru.fentetec.platform.configuration.settings;

import java.util.HashMap;

import ru.fentetec.platform.configuration.utils.PropertiesConfigurator;

/**
 * settings.xml
 */
public class SettingsConfigurator extends PropertiesConfigurator {

	public void createDefaultXml(String path, HashMap<String, String> params) {
		save(params, path);
	}
}
