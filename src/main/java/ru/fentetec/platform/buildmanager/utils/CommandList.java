package ru.fentetec.platform.buildmanager.utils;

import java.util.Arrays;
import java.util.List;

/**
 * Имена команд с псевдонимами
 */
public class CommandList {

	/**
	 * Команда помощи и два её псевдонима
	 */
	public static final List<String> HELP = Arrays.asList("-help", "-h", "-?");
}
