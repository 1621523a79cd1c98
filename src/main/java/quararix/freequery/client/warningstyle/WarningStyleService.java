/*
 * Creates, updates and lists warning styles, keeping the warning style DAO and the catalog tree in
 * step through one shared instance. Creating a style gives it an id and a number, saves it, adds a
 * catalog node of type "OLAP_WARNING_STYLE" under the given parent, and writes an operation log
 * entry. Listing walks the catalog from the "AP_WARNING_STYLE_SETTTING" folder, loads each style
 * node and sorts the result by number. setCatalogTreeModule must be called before create, update
 * or list, because each of them uses the catalog module directly.
 */
package quararix.freequery.client.warningstyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.OperationLog;
import quararix.catalogtree.OperationType;
import quararix.framework.IModule;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.WarningStyle;
import quararix.oltp.FreeQueryModule;
import quararix.usermanager.IUserManagerModule;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

public class WarningStyleService implements IModule
{
	protected WarningStyleService()
	{
	}

	/**
	 * Built eagerly when the class loads; getInstance returns this object on every call.
	 */
	private static WarningStyleService instance = new WarningStyleService();

	public static WarningStyleService getInstance()
	{
		return instance;
	}

	@Override
	public void activate()
	{
	}

	/**
	 * Stays null until setCatalogTreeModule is called.
	 */
	private ICatalogTreeModule catalogTreeModule = null;

	public ICatalogTreeModule getCatalogTreeModule()
	{
		return catalogTreeModule;
	}

	public void setCatalogTreeModule(ICatalogTreeModule catalogTreeModule)
	{
		this.catalogTreeModule = catalogTreeModule;
	}

	public WarningStyle createWarningStyle(String parentId, WarningStyle clientWarningStyle)
	{
		// A client-supplied id is kept; only a null or empty id is replaced by a generated one,
		// and it is set on the object before saving so the catalog node and the log use the same
		// id.
		String id = clientWarningStyle.getId();
		if (StringUtil.isNullOrEmpty(id))
		{
			id = UUIDGenerator.generate();
			clientWarningStyle.setId(id);
		}
		// The number comes from the DAO on every create and overwrites any number sent by the
		// client; getAllWarningStyle sorts on it.
		clientWarningStyle
				.setNumber(FreeQueryDAOFactory.getWarningStyleDAO().getStyleNo());
		FreeQueryDAOFactory.getWarningStyleDAO().save(clientWarningStyle);
		catalogTreeModule.createResourceNode(parentId, clientWarningStyle,
				"OLAP_WARNING_STYLE");

		// The path is read after the node is created, so it includes the new style's own node.
		String path = catalogTreeModule.getCatalogElementFullPath(id);
		String logDetail = StringUtil.getLanguageValue("Alarmformat") + "ID:" + id + ";"
				+ StringUtil.getLanguageValue("Alarmformat") + StringUtil.getLanguageValue("Name") + ":"
				+ clientWarningStyle.getName() + ";"
				+ StringUtil.getLanguageValue("Alarmformat") + StringUtil.getLanguageValue("Path") + ":" + path;
		OperationLog.getInstance().addOperationLog(
				OperationType.OLAP_WARNING_STYLE_CREATE, logDetail);
		return clientWarningStyle;
	}

	/**
	 * Copies only type, font colour, background colour, image URL and description onto the stored
	 * record; id, name and number keep their stored values, and the catalog entry is refreshed
	 * with the stored alias and the new description.
	 */
	public WarningStyle updateWarningStyle(WarningStyle clientWarningStyle)
	{
		WarningStyle style = FreeQueryDAOFactory.getWarningStyleDAO()
				.load(clientWarningStyle.getId());
		style.setType(clientWarningStyle.getType());
		style.setFontColor(clientWarningStyle.getFontColor());
		style.setBackgroundColor(clientWarningStyle.getBackgroundColor());
		style.setImageURL(clientWarningStyle.getImageURL());
		style.setDesc(clientWarningStyle.getDesc());
		FreeQueryDAOFactory.getWarningStyleDAO().update(style);
		catalogTreeModule.updateCatalogElement(style.getId(), style.getAlias(),
				style.getDesc());
		return style;
	}

	public WarningStyle getWarningStyle(String id)
	{
		return FreeQueryDAOFactory.getWarningStyleDAO().load(id);
	}

	public List<WarningStyle> getAllWarningStyle()
	{
		// The root folder id is also the type string that marks nested folders in
		// getWarningStyleByFolderId.
		List<WarningStyle> styles = getWarningStyleByFolderId("AP_WARNING_STYLE_SETTTING");

		// Sorts ascending by number, so styles numbered 3, 1, 2 come back as 1, 2, 3.
		Collections.sort(styles, new Comparator<WarningStyle>()
		{
			public int compare(WarningStyle o1, WarningStyle o2)
			{
				int i1 = o1.getNumber();
				int i2 = o2.getNumber();
				return i1 - i2;
			}
		});
		return styles;
	}

	/**
	 * Depth-first, so a nested folder's styles sit where that folder appears among its siblings;
	 * the license check runs again on every recursive call and returns an empty list if both
	 * licenses are missing.
	 */
	private List<WarningStyle> getWarningStyleByFolderId(String folderId)
	{
		List<WarningStyle> children = new ArrayList<WarningStyle>();
		IUserManagerModule userModule = FreeQueryModule.getInstance().getUserManagerModule();
		// warning styles are only available with an analysis license
		if (!userModule.getLicenses().contains("Analysis")
				&& !userModule.getLicenses().contains("EnterpriseInsight"))
		{
			return children;
		}
		// Children whose type is neither the folder type nor "OLAP_WARNING_STYLE" are skipped.
		for (ICatalogElement child : catalogTreeModule.getChildElements(folderId))
		{
			if (StringUtil.equals(child.getType(), "AP_WARNING_STYLE_SETTTING"))
				children.addAll(getWarningStyleByFolderId(child.getId()));
			else if (StringUtil.equals(child.getType(), "OLAP_WARNING_STYLE"))
				children.add(this.getWarningStyle(child.getId()));
		}
		return children;
	}
}
