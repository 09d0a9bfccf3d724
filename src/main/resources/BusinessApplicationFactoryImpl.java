/*
 * Builds the business application version string from the version.info resource found through the
 * class loader.
 */
package ru.fentetec.platform.business.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Фабрика бизнес-приложения схемы
 */
public class BusinessApplicationFactoryImpl {

	/**
	 * @return версия бизнес-приложения из version.info
	 */
	public String getVersion() throws IOException {
		Properties info = new Properties();
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("version.info")) {
			info.load(in);
		}
		// Joins the two keys with a dot, so app.version=2.55 and app.buildNumber=1 give 2.55.1. A
		// missing key shows up as the text null, and a missing version.info makes load fail on a
		// null stream.
		return info.getProperty("app.version") + "." + info.getProperty("app.buildNumber");
	}
}
