/*
 * Writes the test settings file from scheme parameters. test.build is always present and stays
 * empty unless a parameter tagged for this file or all supplies it.
 */
package ru.fentetec.platform.configuration.junit;

import java.util.HashMap;

import ru.fentetec.platform.configuration.utils.PropertiesConfigurator;

/**
 * junit-settings.xml, с кодом тестовой сборки test.build
 */
public class JUnitConfigurator extends PropertiesConfigurator {

	private static final String TEST_BUILD = "test.build";

	public void createDefaultXml(String path, HashMap<String, String> params) {
		save(params, path, TEST_BUILD);
	}
}
