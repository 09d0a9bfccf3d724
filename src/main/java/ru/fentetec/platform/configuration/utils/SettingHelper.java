/*
 * Helpers around GlobalSettings.xml in the working directory. They read a scheme's url, user and
 * password, fill config_orm.xml through Script, and copy a file into a directory; failures are
 * raised as unchecked exceptions carrying bundle texts.
 */
package ru.fentetec.platform.configuration.utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.fentetec.platform.buildmanager.Messages;
import ru.fentetec.platform.buildmanager.utils.Script;
import ru.fentetec.platform.configuration.Configuration;

/**
 * Параметры схемы из GlobalSettings.xml
 */
public class SettingHelper {

	private static final String GLOBAL_SETTINGS = "GlobalSettings.xml";

	private static final String CONFIG_ORM = "config_orm.xml";

	/**
	 * Заполнение config_orm.xml в каталоге значениями схемы
	 * 
	 * @param args
	 *            0:[схема] 1:[каталог с config_orm.xml]
	 */
	public static void main(String[] args) {
		// args[1] is joined without a separator, so it must end with a slash: conf/ gives
		// conf/config_orm.xml.
		String config = args[1] + CONFIG_ORM;
		Script script = new Script();
		script.init(new String[] { args[0], args[1], "pom_model.xml", config });
		script.configReplacer();
	}

	/**
	 * @return {url, user, psw} схемы
	 */
	public static String[] parseConfig(String schema) {
		Document doc = FileDoc.getParseDoc(GLOBAL_SETTINGS, false);
		if (doc == null) {
			throw new RuntimeException(Messages.getString("PropertiesXML.CanNotOpenGlobalSettingsIn") + new File(GLOBAL_SETTINGS).getAbsolutePath()); //$NON-NLS-1$
		}
		// Takes the scheme's url parameter from Configuration.listParams and drops a leading all#
		// tag, so all#jdbc:x gives jdbc:x.
		String url = Configuration.listParams(GLOBAL_SETTINGS, schema).get("url").replaceFirst("^all#", "");
		String user = "";
		String psw = "";
		NodeList schemas = doc.getElementsByTagName("schema");
		// Every schema element whose name attribute equals the scheme is scanned. If several
		// match, the last user and psw found win, and values that are absent stay empty strings.
		for (int i = 0; i < schemas.getLength(); i++) {
			Element element = (Element) schemas.item(i);
			if (!schema.equals(element.getAttribute("name"))) {
				continue;
			}
			// Only direct children are read, so user or psw elements nested deeper are ignored.
			for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
				if ("user".equals(node.getNodeName())) {
					user = node.getTextContent();
				} else if ("psw".equals(node.getNodeName())) {
					psw = node.getTextContent();
				}
			}
		}
		return new String[] { url, user, psw };
	}

	/**
	 * Копирование файла в каталог
	 */
	public static void insertRecord(File file, String dir) {
		try {
			FileUtils.copyFileToDirectory(file, new File(dir));
		} catch (IOException e) {
			throw new RuntimeException(Messages.getString("SettingHelper.CanNotCopy") + file + " -> " + dir, e); //$NON-NLS-1$
		}
	}
}
