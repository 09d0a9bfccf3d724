package ru.fentetec.platform.buildmanager.utils;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Внешние DTD разбираемых файлов подставляются локально, без обращения к сети
 */
public class CustomEntityResolver implements EntityResolver {

	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		// Every external entity resolves to empty input, so the parser never opens the referenced
		// DTD.
		InputSource source = new InputSource(new StringReader(""));
		source.setPublicId(publicId);
		source.setSystemId(systemId);
		return source;
	}
}
