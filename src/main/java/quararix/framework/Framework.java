/*
 * Runs start-up at most once, guarded by a synchronized started flag. It parses the configuration
 * and hands the upgrade tasks to DAOModule before any service is built. Each service is then
 * created and registered in RMIModule inside the repository session, which is committed only when
 * all succeed and rolled back otherwise.
 */
package quararix.framework;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.framework.rmi.RMIModule;
import quararix.oltp.FreeQueryModule;
import quararix.repository.DAOModule;
import quararix.repository.HibernateUtil;
import quararix.repository.UpgradeTask;

/**
 * Starts the server once: reads the configuration, opens and upgrades the repository, creates the
 * services named in framework.xml, hands them the modules they take by setter, activates them and
 * registers them for remote calls.
 */
public class Framework {

	private static final Logger log = Logger.getLogger(Framework.class);

	private static final Framework instance = new Framework();

	private boolean started;

	public static Framework getInstance() {
		return instance;
	}

	public FrameworkConfiguration getFrameworkConfiguraion() {
		return FrameworkConfiguration.getInstance();
	}

	public synchronized void start(InputStream config) throws Exception {
		// A call after a successful start returns at once.
		if (started)
			return;
		FrameworkConfiguration configuration = FrameworkConfiguration.getInstance();
		configuration.load(config);
		List<UpgradeTask> tasks = new ArrayList<UpgradeTask>();
		// Tasks keep document order, each built through its no-argument constructor, and must be
		// UpgradeTask instances.
		for (Element e : elements("task"))
			tasks.add((UpgradeTask) Class.forName(e.getAttribute("class")).getDeclaredConstructor().newInstance());
		DAOModule.getInstance().start(configuration.getHome(), tasks);
		try {
			for (Element e : elements("service")) {
				Class<?> clazz = Class.forName(e.getAttribute("class"));
				String name = e.getAttribute("name");
				Object service = createService(clazz);
				// A missing name attribute reads as an empty string, so the simple class name is
				// used; e.g. class a.b.FooService with no name registers as FooService.
				RMIModule.getInstance().register(name.length() > 0 ? name : clazz.getSimpleName(), service);
			}
			HibernateUtil.commitSession();
		} catch (Exception e) {
			HibernateUtil.rollbackSession();
			throw e;
		}
		// Set only after the commit, so a start that threw leaves started false and can be
		// attempted again.
		started = true;
		log.info("Server started, data folder " + configuration.getHome().getAbsolutePath());
	}

	public synchronized void stop() {
		if (started) {
			DAOModule.getInstance().stop();
			started = false;
		}
	}

	private List<Element> elements(String tag) {
		NodeList list = FrameworkConfiguration.getInstance().getDocument().getElementsByTagName(tag);
		List<Element> ret = new ArrayList<Element>();
		for (int i = 0; i < list.getLength(); i++)
			ret.add((Element) list.item(i));
		return ret;
	}

	/**
	 * The service's getInstance() where it has one, else a new instance; the modules it takes by
	 * setter are handed to it before activate().
	 */
	private Object createService(Class<?> clazz) throws Exception {
		Object service;
		try {
			// getInstance is invoked statically; a class without a public one falls back to its
			// no-argument constructor.
			service = clazz.getMethod("getInstance").invoke(null);
		} catch (NoSuchMethodException e) {
			service = clazz.getDeclaredConstructor().newInstance();
		}
		FreeQueryModule modules = FreeQueryModule.getInstance();
		for (Method m : clazz.getMethods()) {
			// Only one-parameter methods named setStateModule or setCatalogTreeModule are called;
			// any other setter is left alone.
			if (m.getParameterTypes().length != 1)
				continue;
			if (m.getName().equals("setStateModule"))
				m.invoke(service, modules.getStateModule());
			else if (m.getName().equals("setCatalogTreeModule"))
				m.invoke(service, modules.getCatalogTreeModule());
		}
		// activate() comes after both setters, so the modules are in place when it runs.
		if (service instanceof IModule)
			((IModule) service).activate();
		return service;
	}
}
