/*
 * Static file helpers for configuration: parsing XML into a DOM, copying a file and writing bytes
 * to a file. Parsing swallows every failure and returns null, so callers must test for null. Copy
 * and write failures become unchecked exceptions whose message is the bundle text followed by the
 * path.
 */
package ru.fentetec.platform.configuration.utils;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;

import ru.fentetec.platform.buildmanager.Messages;
import ru.fentetec.platform.buildmanager.utils.CustomEntityResolver;

/**
 * Чтение и запись файлов конфигурации
 */
public class FileDoc {

	/**
	 * @param path
	 *            - путь к xml
	 * @param namespaceAware
	 *            - учитывать пространства имён
	 * @return разобранный документ или null, если файл не читается
	 */
	public static Document getParseDoc(String path, boolean namespaceAware) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(namespaceAware);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// External DTDs resolve to empty input, so parsing does not fetch them from the
			// network.
			builder.setEntityResolver(new CustomEntityResolver());
			return builder.parse(new File(path));
		} catch (Exception e) {
			return null;
		}
	}

	public static void copyFile(String from, String to) {
		try {
			FileUtils.copyFile(new File(from), new File(to));
		} catch (IOException e) {
			throw new RuntimeException(Messages.getString("FileDoc.CanNotCopyFile") + from, e); //$NON-NLS-1$
		}
	}

	public static void SaveISfile(byte[] bytes, String path) {
		try {
			// Commons IO creates missing parent directories of the target.
			FileUtils.writeByteArrayToFile(new File(path), bytes);
		} catch (IOException e) {
			throw new RuntimeException(Messages.getString("FileDoc.CanNotSaveFile") + path, e); //$NON-NLS-1$
		}
	}
}
