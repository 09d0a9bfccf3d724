/*
 * Prints JCommander usage on request. run does nothing, so the caller must invoke printHelp with
 * the configured JCommander. With no command names given it prints the general usage; otherwise it
 * prints each named command's usage under a "name:" line. Any failure is rethrown as a
 * RuntimeException carrying a localised message.
 */
package unnamed;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import ru.fentetec.platform.buildmanager.Messages;
import ru.fentetec.platform.buildmanager.utils.ParameterList;

/**
 * Класс вывода помощи в jcommander-е
 */

@Parameters(commandDescription = "Вызов информации о доступных командах.")
public class HelpCommand implements BMCommand {

    @ParametersDelegate
    private ParameterList.HelpParameters helpParams = new ParameterList.HelpParameters();

    public HelpCommand() {
    }

    /**
     * Точка входа в команду; вывод помощи выполняется в printHelp.
     */
    @Override
    public void run() {
    }

    public void printHelp(JCommander jc) {
        // An empty name list means general help; an unknown command name makes the formatter
        // throw, which is wrapped below.
        if (helpParams.name.isEmpty()) {
            jc.usage();
            return;
        }
        for (String name : helpParams.name) {
            try {
                jc.getConsole().println(name + ":");
                jc.getUsageFormatter().usage(name);
            } catch (Exception e) {
                // Only the localised message prefix and the cause's message are kept; the original
                // exception is not attached.
                throw new RuntimeException(Messages.getString("HelpCommand.ParametersError") + e.getLocalizedMessage());
            }
        }
    }

}
