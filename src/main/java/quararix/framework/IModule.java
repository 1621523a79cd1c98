package quararix.framework;

/**
 * A module the framework creates at start-up; activate() is called once its setters have been
 * called.
 */
public interface IModule {
	/**
	 * Called once per start, after setStateModule and setCatalogTreeModule where the module has
	 * them.
	 */
	void activate();
}
