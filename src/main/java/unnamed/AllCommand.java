/*
 * Runs the combined build on the calling thread: a model build, then an application build, then
 * the Eclipse step, in that order. JCommander fills the six parameter groups from this command's
 * options. The same parameter objects, not copies, go to each step.
 */
package unnamed;

import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import ru.fentetec.platform.buildmanager.utils.ParameterList;

@Parameters(commandDescription = "Сборка бизнес-модели, бизнес-приложения и установка конфигурационных параметров для запуска СП.")
public class AllCommand implements BMCommand {

	@ParametersDelegate
	private ParameterList.PomParameters pomParams = new ParameterList.PomParameters();
	@ParametersDelegate
	private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();
	@ParametersDelegate
	private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();
	@ParametersDelegate
	private ParameterList.ModelParameters modelParams = new ParameterList.ModelParameters();
	@ParametersDelegate
	private ParameterList.ApplicationParameters appParams = new ParameterList.ApplicationParameters();
	@ParametersDelegate
	private ParameterList.MainfestParameters manifestParams = new ParameterList.MainfestParameters();

	@Override
	public void run() {
		// Model runs first. The later steps get the same parameter objects, so any value a step
		// rewrites is seen by the steps after it. For example, Application overwrites propsXml and
		// pom with the paths returned by Script.extractPropsXml.
		Model m = new Model(this.sParams, this.vParams, this.modelParams, this.manifestParams, this.pomParams);
		m.run();
		Application a = new Application(this.sParams, this.vParams, this.appParams, this.manifestParams, this.pomParams);
		a.run();
		Eclipse e = new Eclipse(this.sParams, this.vParams, this.pomParams);
		e.run();
	}

}
