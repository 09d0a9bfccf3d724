/*
 * JCommander command that validates the version and scheme options. It then runs the model
 * optimization and afterwards the application optimization, passing both the same parameter
 * objects.
 */
package unnamed;

import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import ru.fentetec.platform.buildmanager.utils.ParameterList;

@Parameters(commandDescription = "Сборка дифференциальной модели и бизнес-приложения по изменениям с момента сборки модели.")
public class OptimizeCommand implements BMCommand {

	/**
	 * The delegated groups' options merge into this command's own option set.
	 */
	@ParametersDelegate
	private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();
	@ParametersDelegate
	private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();
	@ParametersDelegate
	private ParameterList.OptimizeParameters optimizeParams = new ParameterList.OptimizeParameters();

	@Override
	public void run() {
		vParams.validateCommonParameters();
		sParams.validateCommonParameters();
		// ModelOptimize заменяет имя файла версий на имя из parent pom, приложению нужно исходное
		String propsXml = vParams.propsXml;
		new ModelOptimize(sParams, vParams, optimizeParams).start();
		vParams.propsXml = propsXml;
		// Starts only after ModelOptimize.start has returned.
		new ApplicationOptimize(sParams, vParams, optimizeParams).start();
	}
}
