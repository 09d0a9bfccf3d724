/*
 * Prints a startup line with the business application version once a factory has been set, so
 * setFactory must be called before start or start fails with a NullPointerException.
 */
package ru.fentetec.platform.business.impl;

import java.io.IOException;

/**
 * Запуск фабрики бизнес-приложения в OSGi-контейнере (OSGI-INF/blueprint/blueprint.xml)
 */
public class BusinessApplicationFactoryActivator {

	private BusinessApplicationFactoryImpl factory;

	public void setFactory(BusinessApplicationFactoryImpl factory) {
		this.factory = factory;
	}

	/**
	 * Propagates the IOException that the factory throws while reading its version resource.
	 */
	public void start() throws IOException {
		System.out.println("Business application " + factory.getVersion() + " started");
	}
}
