package quararix.framework.rmi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import quararix.QuararixException;
import quararix.util.CommonErrorCode;

/**
 * The registry of the services that the web client and other modules call by name.
 */
public class RMIModule {

	private static final RMIModule instance = new RMIModule();

	/**
	 * A concurrent map, because services are registered at start and looked up by request threads.
	 */
	private final Map<String, RMIService> services = new ConcurrentHashMap<String, RMIService>();

	public static RMIModule getInstance() {
		return instance;
	}

	public void register(String name, Object service) {
		// Registering under a name already in use replaces the earlier service.
		services.put(name, new RMIService(service));
	}

	/**
	 * The service registered under the name; an unknown name is refused.
	 */
	public RMIService getService(String name) {
		// ConcurrentHashMap refuses null keys, so a null name is checked here and refused like an
		// unknown one.
		RMIService service = name == null ? null : services.get(name);
		if (service == null)
			throw new QuararixException(CommonErrorCode.SERVICE_NOT_FOUND).setDetail(name);
		return service;
	}
}
