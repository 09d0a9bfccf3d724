package unnamed;

/**
 * Команда BuildManager
 */
public interface BMCommand {

	/**
	 * Точка входа в команду
	 */
	void run();
}
