/*
 * Writes cda-settings at the path with no parameters, so the stored properties set is empty.
 */
package ru.fentetec.platform.configuration.cda;

import ru.fentetec.platform.configuration.utils.PropertiesConfigurator;

/**
 * cda-settings.xml со значениями по умолчанию
 */
public class CdaConfigurator extends PropertiesConfigurator {

	public void createDefaultXml(String path) {
		save(null, path);
	}
}
