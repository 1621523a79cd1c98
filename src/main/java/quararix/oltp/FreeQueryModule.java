/*
 * A single shared instance hands out the server's modules: each getter passes on what the named
 * class's getInstance() returns, so callers reach every module through this one object instead of
 * naming each class.
 */
package quararix.oltp;

import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.config.ISystemConfigService;
import quararix.config.SystemConfigService;
import quararix.framework.Framework;
import quararix.framework.FrameworkConfiguration;
import quararix.metadata.IMetadataModule;
import quararix.metadata.MetadataModule;
import quararix.repository.DAOModule;
import quararix.state.IStateModule;
import quararix.state.StateModule;
import quararix.usermanager.IUserManagerModule;
import quararix.usermanager.UserManagerModule;

/**
 * Hands out the modules of the server.
 */
public class FreeQueryModule {

	private static final FreeQueryModule instance = new FreeQueryModule();

	public static FreeQueryModule getInstance() {
		return instance;
	}

	public Framework getFramework() {
		return Framework.getInstance();
	}

	public FrameworkConfiguration getConfiguration() {
		return FrameworkConfiguration.getInstance();
	}

	/**
	 * BaseQuararixObjectPool reads the current request and its attributes through this state
	 * module to find the objects that request has borrowed.
	 */
	public IStateModule getStateModule() {
		return StateModule.getInstance();
	}

	public DAOModule getDaoModule() {
		return DAOModule.getInstance();
	}

	public ICatalogTreeModule getCatalogTreeModule() {
		return CatalogTreeModule.getInstance();
	}

	public IUserManagerModule getUserManagerModule() {
		return UserManagerModule.getInstance();
	}

	public IMetadataModule getMetadataModule() {
		return MetadataModule.getInstance();
	}

	/**
	 * PrestoHttpUtil reads the PRESTO_ADDRESS setting from this service when it looks up the
	 * coordinator's address.
	 */
	public ISystemConfigService getSystemConfigService() {
		return SystemConfigService.getInstance();
	}
}
