/*
 * A warning style: how a cell that raises a warning is shown, through its font color, background
 * color and image URL. Each style also carries a number, which WarningStyleDAO.getStyleNo hands
 * out as one more than the highest number already stored.
 */
package quararix.freequery.repository;

import quararix.repository.IResource;

/**
 * A warning style: how a cell that raises a warning is shown.
 */
public class WarningStyle implements IResource {

	private String id;

	private String name;

	private String alias;

	private String desc;

	/**
	 * Set from WarningStyleDAO.getStyleNo. If the stored numbers are 1, 2 and 5, the next style
	 * gets 6, and the first style ever gets 1. It is 0 until it is set.
	 */
	private int number;

	/**
	 * Free text; no values are checked here.
	 */
	private String type;

	private String fontColor;

	private String backgroundColor;

	/**
	 * Stored as given; nothing here checks that it is a valid URL.
	 */
	private String imageURL;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFontColor() {
		return fontColor;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}
}
