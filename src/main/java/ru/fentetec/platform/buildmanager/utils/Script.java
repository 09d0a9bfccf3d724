/*
 * Rewrites build inputs in place: it sets dependency versions in a pom from build.properties,
 * copies one schema's settings from GlobalSettings.xml into a config XML, stamps a test-build code
 * into a config entry, and raises the Bundle-Version of a manifest. init must run first, because
 * it opens the pom, config and GlobalSettings streams that the replacer methods parse, and each
 * stream is read to its end by the first parse that uses it. Versions go from props into the
 * artifacts map, and tryReplaceTag reads that map during a recursive walk of the pom. Two static
 * helpers read the ORM output directory from a config file and map a properties-XML name to a
 * parent pom type.
 */
package ru.fentetec.platform.buildmanager.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Manifest;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.DOMReader;
import org.dom4j.io.DOMWriter;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.fentetec.platform.buildmanager.Messages;
import ru.fentetec.platform.configuration.utils.Utils;

/**
 * Операции со скриптом <br>
 * Заменяет версии символьных зависимостей в файле pom.xml на указанные в файле
 * build.properties
 * 
 */
public class Script {

	/**
	 * Opened by init and consumed by openSourceFile; sourceFile is the pom, schemasFile is
	 * GlobalSettings.xml and configFile is the configuration XML.
	 */
	private InputStream sourceFile = null;
	private InputStream schemasFile = null;
	private InputStream configFile = null;
	/**
	 * Selects the schema element in GlobalSettings.xml and replaces ${schema} in matched artifact
	 * ids.
	 */
	private String schema = null;
	/**
	 * Target folder for the rewritten pom.xml and MANIFEST.MF.
	 */
	private String folderName = null;
	private String pomPath = null;
	/**
	 * Path the config is read from and later overwritten at; the value config_orm.xml also changes
	 * how replaceConf handles threadscount.
	 */
	private String configName = null;
	/**
	 * Optional fifth argument; it is the artifacts key for the parent pom version and the text
	 * that replaces ${platform-parent-type}.
	 */
	private String platformParentPom = null;

	private Properties props = new Properties();

	/**
	 * Artifact id mapped to version, filled by parseProperties; a key such as foo-version is
	 * stored under foo.
	 */
	private Map<String, String> artifacts = new HashMap<String, String>();
	/**
	 * Cache filled by configReplacer, or on demand by getSchemaParameters while it is still empty.
	 */
	private Map<String, String> schemaParameters = new HashMap<String, String>();

	private static final String PROPERTIES_FILE = "build.properties";
	private static final String MANIFEST_FILE = "MANIFEST.MF";

	private static final String BUSINESS_APPLICATION_API = "business-application-api";
	private static final String BUSINESS_APPLICATION = "business-application";
	private static final String BUSINESS_MODEL = "business-model";
	private static final String METAMODEL = "metamodel";
	private static final String VERSION_POSTFIX = "-version";
	private static final String ARTIFACT_ID = "artifactId";
	private static final String VERSION = "version";
	private static final String TEST_BUILD_ATTR = "test.build";
	private static final String TEST_BUILD_TAG = "entry";
	private static final String TEST_BUILD_KEY_ATTR = "key";
	private static final String BUNDLE_VERSION = "Bundle-Version";

	private static final String VERSIONS_FOLDER_PATH = "versions/";
	private static final String PLATFORM_PARENT_TYPE = "${platform-parent-type}";

	/**
	 * Инициализирует исходные данные<br>
	 * Название схемы, папка, файл pom, файл конфигурации и, опционально, тип
	 * родительского pom платформы
	 * 
	 * @param args
	 */
	public void init(String[] args) {
		// args needs at least four elements, otherwise an ArrayIndexOutOfBoundsException is
		// thrown; the fifth is optional.
		schema = args[0];
		folderName = args[1];
		pomPath = args[2];
		configName = args[3];

		// Short-circuit order: if the path exists on disk, the classpath is not consulted and the
		// file is opened. Otherwise the classpath stream assigned inside the condition is kept
		// unless it is null, in which case opening the file fails and is wrapped in a
		// RuntimeException.
		if (new File(pomPath).exists()
				|| (sourceFile = Thread.currentThread().getContextClassLoader()
						.getResourceAsStream(pomPath)) == null) {
			try {
				sourceFile = new FileInputStream(new File(pomPath));
			} catch (FileNotFoundException e1) {
				throw new RuntimeException(Messages.getString("Script.FileNotFound") + pomPath, e1);//$NON-NLS-1$
			}
		}
		// Same disk-first, then classpath rule as for the pom.
		if (new File(configName).exists()
				|| (configFile = Thread.currentThread().getContextClassLoader()
						.getResourceAsStream(configName)) == null) {
			try {
				configFile = new FileInputStream(new File(configName));
			} catch (FileNotFoundException e1) {
				throw new RuntimeException(Messages.getString("Script.FileNotFound") + configName, e1);//$NON-NLS-1$
			}
		}
		try {
			// GlobalSettings.xml is opened from the working directory only; there is no classpath
			// fallback.
			schemasFile = new FileInputStream(new File("GlobalSettings.xml"));
		} catch (FileNotFoundException e) {
			throw new RuntimeException(Messages.getString("Script.GlobalSettingsNotFound"), e);//$NON-NLS-1$
		}

		if (args.length > 4) {
			platformParentPom = args[4];

		}
	}

	/**
	 * Чтение файла с символьными ссылками на зависимости
	 * 
	 * @return
	 */
	private boolean readPropertiesFile() {
		File f = new File(PROPERTIES_FILE);
		// A fresh Properties object is created so keys from an earlier call do not survive.
		props = new Properties();
		try (FileInputStream in = new FileInputStream(f)) {
			props.load(in);
		} catch (IOException e) {
			e.printStackTrace();
			// A missing or unreadable build.properties gives false, and pomVersionReplacer then
			// stops without writing anything.
			return false;
		}
		return true;
	}

	/**
	 * Получение из файла зависимости по символьным ссылкам
	 * 
	 * @return
	 */
	private boolean parseProperties() {
		System.out.println(Messages.getString("Script.ParseProperties"));//$NON-NLS-1$
		// Example: the entry business-application-version=1.2.3 stores
		// artifacts[business-application]=1.2.3, and keys without the -version suffix are ignored.
		// The map is not cleared, so later calls only overwrite equal keys.
		for (Map.Entry<Object, Object> entry : props.entrySet())
			if (entry.getKey().toString().endsWith(VERSION_POSTFIX)) {
				String artifactId = entry.getKey().toString();
				artifactId = artifactId.substring(0, artifactId.length()
						- VERSION_POSTFIX.length());
				artifacts.put(artifactId, entry.getValue().toString());
			}
		return true;
	}

	/**
	 * Открытие файла для скрипта
	 * 
	 * @param source
	 * @return
	 */

	private Document openSourceFile(InputStream source) {
		SAXReader saxReader = new SAXReader();
		saxReader.setEntityResolver(new CustomEntityResolver());
		Document requestDocument = null;
		try {
			// Validation and loading of external DTDs and entities are switched off, so a document
			// with a DOCTYPE is parsed from its own content alone.
			saxReader.setFeature("http://xml.org/sax/features/validation",
					false);
			saxReader.setFeature(
					"http://apache.org/xml/features/validation/schema", false);
			saxReader
					.setFeature(
							"http://apache.org/xml/features/nonvalidating/load-dtd-grammar",
							false);
			saxReader
					.setFeature(
							"http://apache.org/xml/features/nonvalidating/load-external-dtd",
							false);
			saxReader.setFeature(
					"http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature(
					"http://xml.org/sax/features/external-parameter-entities", false);
			requestDocument = saxReader.read(source);
		} catch (DocumentException e1) {
			throw new RuntimeException(Messages.getString("Script.CanNotOpenXmlFile") + e1.getMessage(), e1);//$NON-NLS-1$
		} catch (SAXException e) {
			// A SAXException can only come from setFeature, before read runs; null is then
			// returned and callers return without writing.
			e.printStackTrace();
		}
		return requestDocument;
	}

	/**
	 * Сохранение исходного файла.
	 * 
	 * @param source
	 *            Объект <org.dom4j.Document>, загруженный из исходного файла
	 */
	private void saveSourceFile(Document source, String file) {
		File f = new File(file);
		System.out.println(Messages.getString("Script.WritingSourceFile")//$NON-NLS-1$
				+ f.getAbsolutePath());

		try {
			// createNewFile has no effect on an existing file; FileOutputStream then truncates it
			// before the pretty-printed document is written.
			f.createNewFile();
			FileOutputStream fos = new FileOutputStream(f);
			OutputFormat format = OutputFormat.createPrettyPrint();
			XMLWriter writer = new XMLWriter(fos, format);
			writer.write(source);
			writer.flush();
			writer.close();
		} catch (Exception e) {
			throw new RuntimeException(Messages.getString("Script.CanNotSaveFile") + file, e);//$NON-NLS-1$
		}
	}

	/**
	 * Замена параметров в файле конфигурации
	 * 
	 */
	public void configReplacer() {
		System.out.println(Messages.getString("Script.PropertiesReplacementIn")//$NON-NLS-1$
				+ configName + ":"); //$NON-NLS-1$
		// If either parse yields null, nothing is written and schemaParameters stays unchanged.
		Document schemas = openSourceFile(schemasFile);
		if (schemas == null) {
			return;
		}
		Document config = openSourceFile(configFile);
		if (config == null) {
			return;
		}
		config = replaceConf(schemas.getRootElement(), config, schema);

		// Overwrites the same config path that was read.
		saveSourceFile(config, configName);

		schemaParameters = parseSchemaConf(schemas.getRootElement(), schema);
	}

	public Map<String, String> getSchemaParameters() {
		// An empty map means it has not been built yet; if the GlobalSettings parse yields null,
		// null is returned instead of a map.
		if (schemaParameters.isEmpty()) {
			Document schemas = openSourceFile(schemasFile);
			if (schemas == null) {
				return null;
			}
			schemaParameters = parseSchemaConf(schemas.getRootElement(),
					schema);
		}
		return schemaParameters;
	}

	private Document replaceConf(Element schemaRoot, Document config,
			String schema) {
		// The tags are the child elements of every schema element whose name equals the selected
		// schema.
		List<Element> tags = collectTags(schemaRoot, schema);
		org.w3c.dom.Document w3cDoc = null;
		try {
			// Converted to a W3C DOM so that getElementsByTagName can search the whole document by
			// name.
			w3cDoc = new DOMWriter().write(config);
		} catch (DocumentException e) {
			throw new RuntimeException(Messages.getString("Script.CanNotOpenXmlFile") + config, e);//$NON-NLS-1$
		}
		for (Element line : tags) {
			// For config_orm.xml, the threadscount value in the schema settings is never applied.
			if (line.getName().equals("threadscount")
					&& (configName.equals("config_orm.xml"))) {
				continue;
			}
			// Only the first element with that name, in document order, is updated: its attributes
			// are added or overwritten, other attributes stay, and its content becomes the tag
			// text. Tags with no matching element are skipped.
			NodeList elem = w3cDoc.getElementsByTagName(line.getName());
			if (elem.getLength() > 0) {
				List<Attribute> attrs = line.attributes();
				for (Attribute attr : attrs)
					((org.w3c.dom.Element) elem.item(0)).setAttribute(
							attr.getName(), attr.getValue());
				((org.w3c.dom.Element) elem.item(0)).setTextContent(line
						.getText());
			}
		}
		DOMReader xmlReader = new DOMReader();
		// Converted back to dom4j so the result can be written by saveSourceFile.
		return xmlReader.read(w3cDoc);
	}

	private boolean isHostOrPortOrDatabase(String name) {
		// Connection parts that are left out of the map when the schema gives a url.
		return (name.equals("server") || name.equals("port") || name
				.equals("database"));
	}

	private Map<String, String> parseSchemaConf(Element schemaRoot,
			String schema) {
		List<Element> tags = collectTags(schemaRoot, schema);
		// Example: for schema X with children url, server and user, the result is database=X, url
		// and user, and server is dropped. Without a url every child is copied. A repeated tag
		// name keeps its last text.
		boolean isURL = tags.stream().anyMatch(
				line -> line.getName().equals("url"));
		Map<String, String> result = new HashMap<String, String>();
		if (isURL) {
			result.put("database", schema);
		}
		for (Element line : tags) {
			if (!isURL || (isURL && !isHostOrPortOrDatabase(line.getName()))) {
				result.put(line.getName(), line.getText());
			}
		}
		return result;
	}

	private List<Element> collectTags(Element schemaRoot, String schema) {
		List<Element> tags = new ArrayList<Element>();
		// Expects the root to have a schemas child whose schema elements each carry a name
		// attribute; if either is missing, a NullPointerException is thrown.
		List<Object> schemaBranches = schemaRoot.element("schemas").elements(
				"schema");
		for (Object branch : schemaBranches) {
			if (branch instanceof Element) {
				Element root = (Element) branch;
				if (schema.equals(root.attribute("name").getText())) {
					List<Object> elements = root.elements();
					for (Object element : elements) {
						if (element instanceof Element) {
							Element tag = (Element) element;
							tags.add(tag);
						}
					}
				}
			}
		}
		return tags;
	}

	/**
	 * Замена кода тестовой сборки
	 */
	public void testBuildTagReplacer(String runner) {
		// Parses configFile, so it needs an instance whose config stream has not yet been
		// consumed.
		System.out
				.println(Messages.getString("Script.SettingTestsCodeInSettingsXml"));//$NON-NLS-1$

		// Открываем исходный xml файл для поиска и замены тега
		Document source = this.openSourceFile(configFile);

		// Nothing is written when the parse fails or when no test.build entry exists.
		if (source == null)
			return;

		// Поиск и замена
		if (!replaceTag(source.getRootElement(), 2, runner))
			// Ничего не найдено
			return;

		// Сохранение xml
		saveSourceFile(source, configName);
	}

	/**
	 * Рекурсивный поиск в xml и замена тега
	 * 
	 * @param root
	 *            - текущий элемент
	 * @param mode
	 *            - 1 - поиск artifactId, версии и замена значений на props; 2 -
	 *            поиск и замена тега test.build
	 * @return - true, если тег test.build найден и заменён среди вложенных
	 *         элементов root
	 */
	private boolean replaceTag(Element root, int mode, String runner) {
		// Элементы branches текущий элемент, который смотрим
		List<Object> branches = root.content();

		// Временные сохраняемые данные в рамках одного блока (для проверок)
		Element artifactId = null;
		Element version = null;

		// Ищем артефакт и прочее в текущем блоке
		for (Object branch : branches) {

			// Спускаемся по xml только по элементам
			if (branch instanceof Element) {

				// Depth-first: each element is checked and then searched below before its next
				// sibling. Mode 2 therefore changes only the first matching entry and unwinds
				// through the true result, while mode 1 never returns true and walks the whole
				// tree. Because artifactId and version are locals of one call, only siblings pair
				// up, in either order.
				Element element = (Element) branch;

				// Просто сохраним и дождемся второго для сравнения
				if (mode == 1 && ARTIFACT_ID.equals(element.getName()))
					artifactId = element;
				else if (mode == 1 && VERSION.equals(element.getName()))
					version = element;

				// Замена test.build
				else if (mode == 2 && TEST_BUILD_TAG.equals(element.getName())
						&& element.attributes().size() > 0
						&& element.attribute(TEST_BUILD_KEY_ATTR) != null) {

					Attribute attrib = element
							.attribute(TEST_BUILD_KEY_ATTR);

					if (TEST_BUILD_ATTR.equals(attrib.getText())) {
						// Format is year, two-digit month and day, an underscore, then two-digit
						// hour, minute and second; the runner is appended after a second
						// underscore.
						String s = getStringDate(null) + "_" + getStringTime();
						// ========
						System.out
								.println(Messages.getString("Script.Setting")//$NON-NLS-1$
										+ TEST_BUILD_ATTR
										+ Messages
												.getString("Script.Value")//$NON-NLS-1$
										+ s + "]");//$NON-NLS-1$
						// ========
						element.setText(s + "_" + runner);
						return true;
					}
				}

				// Рекурсивно идем дальше
				if (replaceTag(element, mode, runner))
					return true;
			}

			// Нашли пару для замены, заменим
			if (mode == 1 && artifactId != null && version != null) {
				// Заменяем version для proops["artifactId-version"]
				tryReplaceTag(artifactId, version);
				// Сбрасываем варианты, чтобы начать поиск заново
				artifactId = null;
				version = null;
			}
		}

		return false;

	}

	/**
	 * Замена версии в текущем теге version.
	 * 
	 * @param artifactId
	 * @param version
	 * @param propertyValue
	 */
	private void replaceTag(Element artifactId, Element version,
			String propertyValue) {
		// ========
		System.out
				.println(Messages.getString("Script.ArtifactIdReplacement")//$NON-NLS-1$
						+ artifactId.getText()
						+ Messages
								.getString("Script.CurrentVersion")
						+ version.getText()
						+ Messages
								.getString("Script.NewVersion")
						+ propertyValue
						+ "]");
		// ========

		version.setText(propertyValue);
	}

	/**
	 * Попытка понять, нужно ли выполнить замену в паре и заменить
	 * 
	 * @param artifactId
	 * @param version
	 */
	private void tryReplaceTag(Element artifactId, Element version) {
		// Elements with no text are left untouched.
		if (artifactId.getText() == null) {
			return;
		}
		// Because && binds tighter than ||, this reads as: (starts with business-application and
		// is not business-application-api) or starts with business-model or (starts with metamodel
		// and is not metamodel-local). So business-application-api-x still matches. Every such id
		// takes the business-application version.
		if (artifactId.getText().startsWith(BUSINESS_APPLICATION)
				&& !artifactId.getText().equalsIgnoreCase(
						BUSINESS_APPLICATION_API)
				|| artifactId.getText().startsWith(BUSINESS_MODEL)
				|| (artifactId.getText().startsWith(METAMODEL)) && !artifactId.getText().equalsIgnoreCase("metamodel-local")) {
			replaceTag(artifactId, version,
					artifacts.get(BUSINESS_APPLICATION));
			// The version is set first, then ${schema} in the id is replaced with the schema name.
			artifactId.setText(artifactId.getText().replace("${schema}", schema));
		} else if (artifactId.getText().startsWith(PLATFORM_PARENT_TYPE)) {
			// Requires platformParentPom to be set; with null, String.replace throws a
			// NullPointerException.
			replaceTag(artifactId, version, artifacts.get(this.platformParentPom));
			artifactId.setText(artifactId.getText().replace(PLATFORM_PARENT_TYPE, this.platformParentPom));
		} else {
			// The comparison ignores case and the first match in HashMap order wins; ids with no
			// entry keep their version.
			for (Map.Entry<String, String> entry : artifacts.entrySet())
				if (entry.getKey().equalsIgnoreCase(artifactId.getText())) {
					replaceTag(artifactId, version, entry.getValue());
					return;
				}
		}
	}

	/**
	 * Замена версий: читаем файл build.properties и меняем версии
	 */
	public void pomVersionReplacer() {
		// Order: read build.properties, build the artifacts map, parse the pom, walk it in mode 1,
		// then write folderName/pom.xml rather than pomPath.
		System.out.println(Messages.getString("Script.VersionsReplacementInPomFile"));//$NON-NLS-1$

		// Читаем файл build.properties
		if (!readPropertiesFile())
			return;

		// Разбиваем файл на пары artifactId - version, сохраняем в artifacts
		if (!parseProperties())
			return;

		// Открываем исходный xml файл для поиска и замены тегов version
		Document source = this.openSourceFile(sourceFile);

		if (source == null)
			return;

		// Поиск и замена
		replaceTag(source.getRootElement(), 1, "");

		// Сохранение xml
		saveSourceFile(source, folderName + "/pom.xml");
	}

	/**
	 * Получение строки даты по календарю
	 * @param calendar - java.util.Calendar. null - текущая дата
	 * @return
	 */
	private String getStringDate(Calendar calendar) {
		if (calendar == null) {
			calendar = Calendar.getInstance();
			calendar.setTime(new Date());
		}
		Integer year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, hence the +1; month 3 and day 7 become 0307 after the
		// year.
		Integer month = calendar.get(Calendar.MONTH) + 1;
		Integer day = calendar.get(Calendar.DAY_OF_MONTH);

		return year.toString() + (month < 10 ? "0" : "") + month.toString()
				+ (day < 10 ? "0" : "") + day.toString();
	}

	/**
	 * Получение строки текущего времени
	 * @return
	 */
	private String getStringTime() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		Integer hour = calendar.get(Calendar.HOUR_OF_DAY);
		Integer minute = calendar.get(Calendar.MINUTE);
		Integer second = calendar.get(Calendar.SECOND);

		// Uses the 24-hour field, and each part is padded to two digits.
		return (hour < 10 ? "0" : "") + hour.toString()
				+ (minute < 10 ? "0" : "") + minute.toString()
				+ (second < 10 ? "0" : "") + second.toString();

	}

	public void manifestVersionReplacer() {
		System.out.println(Messages.getString("Script.VersionsReplacementInManifestMfFile"));//$NON-NLS-1$
		Manifest manifest;
		// MANIFEST.MF is read from the classpath root.
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(MANIFEST_FILE)) {
			manifest = new Manifest(in);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		String bVersion = manifest.getMainAttributes().getValue(BUNDLE_VERSION);
		if (bVersion == null) {
			bVersion = "1.0.0";
		}
		// Example: 1.0.0 becomes 1.0, then 1.0. plus the current seconds since the epoch. A
		// version with no dot makes substring throw a StringIndexOutOfBoundsException.
		bVersion = bVersion.substring(0, bVersion.lastIndexOf("."));
		bVersion = bVersion + "." + String.valueOf(System.currentTimeMillis() / 1000);
		System.out.println(Messages.getString("Script.SettingBundleVersion") + bVersion); //$NON-NLS-1$
		manifest.getMainAttributes().putValue(BUNDLE_VERSION, bVersion);
		saveManifestToFile(manifest);
	}
	
	private void saveManifestToFile(Manifest manifest) {
		// Written into folderName, not back to the classpath resource.
		File file = new File(this.folderName + "/" + MANIFEST_FILE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			manifest.write(out);
		} catch (Exception e) {
			throw new RuntimeException(Messages.getString("Script.CanNotSaveFile") + file, e);//$NON-NLS-1$
		}
	}

	/**
	 * Получение пути к исходному файлу
	 * 
	 * @param configFile
	 * @return
	 */
	public static String getJavaPath(String configFile) {

		SAXReader builder = new SAXReader();
		Document document = null;
		try {
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Reads root, then orm, then common, then outputdir; if any of these is missing, a
			// NullPointerException is thrown.
			document = builder.read(new File(configFile));
		} catch (DocumentException | SAXException e) {
			throw new RuntimeException(Messages.getString("Script.CanNotReadFile") + configFile, e);//$NON-NLS-1$
		}
		Element el = document.getRootElement();
		el = el.element("orm");
		Element common = el.element("common");
		el = common.element("outputdir");
		// On Windows the path is wrapped in double quotes.
		return Utils.isWindows() ? "\"" + el.getText() + "\"" : el.getText();
	}

	public static String[] extractPropsXml(String propsXml, String pom) {
		// PROD.xml and DBI_PROD.xml become PROD-SNAPSHOT.xml, and the second chain then matches
		// nothing, so their pom choice stands. DEV.xml and DBI.xml become DEV-SNAPSHOT.xml. Names
		// starting with 2. or 3. keep their name and choose the oracle or dbi parent pom. Any
		// other name keeps the caller's pom.
		if (propsXml.equals("PROD.xml")) {
			pom = "platform-parent-pom-oracle";
			propsXml = "PROD-SNAPSHOT.xml";
		} else if (propsXml.equals("DBI_PROD.xml")) {
			pom = "platform-parent-pom-dbi";
			propsXml = "PROD-SNAPSHOT.xml";
		}
		
		if (propsXml.equals("DEV.xml")) {
			pom = "platform-parent-pom-oracle";
			propsXml = "DEV-SNAPSHOT.xml";
		} else if (propsXml.equals("DBI.xml")) {
			pom = "platform-parent-pom-dbi";
			propsXml = "DEV-SNAPSHOT.xml";
		} else if (propsXml.startsWith("2.")){
			pom = "platform-parent-pom-oracle";
		} else if (propsXml.startsWith("3.")){
			pom = "platform-parent-pom-dbi";
		}
		
		// Only when no pom was chosen is the named file copied from the classpath folder versions/
		// into the working directory, and only if it is not already there.
		if (pom == null) {
			File props = new File(propsXml);
			if (!props.exists()){
				Utils.extractResources(propsXml, Thread
						.currentThread()
						.getContextClassLoader().getResourceAsStream(VERSIONS_FOLDER_PATH + propsXml));
			}
		}
		// The result is the possibly renamed properties XML, then the pom type, which may be null.
		return new String[] { propsXml, pom };
	}
}
