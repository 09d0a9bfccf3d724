/*
 * Shared saver for settings files. It builds a Properties set from tagged parameter values and
 * stores it as UTF-8 properties XML at the path, replacing any file already there.
 */
package ru.fentetec.platform.configuration.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import ru.fentetec.platform.buildmanager.Messages;

/**
 * Запись файла настроек Сервера Приложений в формате Java properties XML.
 * В файл попадают параметры схемы, отнесённые к нему (file#value), и общие (all#value).
 */
public abstract class PropertiesConfigurator {

	private static final String ALL = "all";

	protected void save(Map<String, String> params, String path, String... emptyKeys) {
		// Base file name without .xml: conf/jaas-settings.xml gives jaas-settings. Only '/' is
		// treated as a separator.
		String fileName = path.substring(path.lastIndexOf('/') + 1).replace(".xml", "");
		Properties props = new Properties();
		for (String key : emptyKeys) {
			props.setProperty(key, "");
		}
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Values are split at the first #. jaas-settings#x or all#x store x for that file,
				// and values with no # are skipped.
				String[] value = param.getValue().split("#", 2);
				if (value.length == 2 && (fileName.equals(value[0]) || ALL.equals(value[0]))) {
					props.setProperty(param.getKey(), value[1]);
				}
			}
		}
		System.out.println(Messages.getString("PropertiesConfigurator.Writing") + path); //$NON-NLS-1$
		try (OutputStream out = new FileOutputStream(path)) {
			props.storeToXML(out, null, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(Messages.getString("FileDoc.CanNotSaveFile") + path, e); //$NON-NLS-1$
		}
	}
}
