/*
 * Keeps the parameters given to CreatedefaultConfigurator and writes them in createXmlDocument.
 * Without that earlier call the saved file holds no properties.
 */
package ru.fentetec.platform.configuration.pool;

import java.util.HashMap;

import ru.fentetec.platform.configuration.utils.PropertiesConfigurator;

/**
 * pool-settings.xml
 */
public class PoolConfigurator extends PropertiesConfigurator {

	private HashMap<String, String> params;

	public void CreatedefaultConfigurator(HashMap<String, String> params) {
		this.params = params;
	}

	public void createXmlDocument(String path) {
		save(params, path);
	}
}
