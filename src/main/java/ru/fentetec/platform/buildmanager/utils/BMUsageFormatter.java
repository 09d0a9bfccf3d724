/*
 * Help formatter for JCommander whose constructor only hands the commander to
 * DefaultUsageFormatter, so output matches the default.
 */
package ru.fentetec.platform.buildmanager.utils;

import com.beust.jcommander.DefaultUsageFormatter;
import com.beust.jcommander.JCommander;

/**
 * Форматирование помощи BuildManager
 */
public class BMUsageFormatter extends DefaultUsageFormatter {

	public BMUsageFormatter(JCommander commander) {
		super(commander);
	}
}
