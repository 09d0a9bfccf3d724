/*
 * Writes the file at the path from scheme parameters, keeping those tagged with its file name or
 * all.
 */
package ru.fentetec.platform.configuration.jaas;

import java.util.HashMap;

import ru.fentetec.platform.configuration.utils.PropertiesConfigurator;

/**
 * jaas-settings.xml
 */
public class JaasConfigurator extends PropertiesConfigurator {

	public void createDefaultXml(String path, HashMap<String, String> params) {
		save(params, path);
	}
}
