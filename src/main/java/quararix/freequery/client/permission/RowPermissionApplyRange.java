/*
 * Converts an apply range to and from the XML text it is stored as, using the JDK DOM parser and
 * an identity Transformer. toXmlString writes the applicable attribute and then user, role and
 * group children, in that order. fromXmlString reads them back by tag name into a fresh range. Ids
 * and descend flags round-trip as attribute text.
 */
package quararix.freequery.client.permission;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The users, roles and groups a permission or a rule applies to, and how (applicable: 0 means to
 * everyone outside the range, any other value to everyone inside it). It is stored as the XML of
 * toXmlString(), for example {@code <applyRange applicable="1"><user id="u1"/><role id="r1"/>
 * <group id="g1" descend="true"/></applyRange>}.
 */
public class RowPermissionApplyRange {

	/**
	 * Starts at 0, the same value fromXmlString uses when the attribute is absent.
	 */
	private int applicable;

	/**
	 * The lists start empty so fromXmlString can add to them directly; a setter may replace one
	 * with null, which toXmlString skips.
	 */
	private List<UserElement> users = new ArrayList<UserElement>();

	private List<RoleElement> roles = new ArrayList<RoleElement>();

	private List<GroupElement> groups = new ArrayList<GroupElement>();

	public int getApplicable() {
		return applicable;
	}

	public void setApplicable(int applicable) {
		this.applicable = applicable;
	}

	public List<UserElement> getUsers() {
		return users;
	}

	/**
	 * The caller's list is stored as given, so later changes to it show up in the range.
	 */
	public void setUsers(List<UserElement> users) {
		this.users = users;
	}

	public List<RoleElement> getRoles() {
		return roles;
	}

	public void setRoles(List<RoleElement> roles) {
		this.roles = roles;
	}

	public List<GroupElement> getGroups() {
		return groups;
	}

	public void setGroups(List<GroupElement> groups) {
		this.groups = groups;
	}

	public String toXmlString() {
		try {
			Document doc = newBuilder().newDocument();
			Element root = doc.createElement("applyRange");
			// Written as decimal text, for example 1 becomes "1", and read back with
			// Integer.parseInt.
			root.setAttribute("applicable", Integer.toString(applicable));
			doc.appendChild(root);
			if (users != null) {
				for (UserElement user : users)
					addElement(root, "user", user.getId());
			}
			if (roles != null) {
				for (RoleElement role : roles)
					addElement(root, "role", role.getId());
			}
			if (groups != null) {
				for (GroupElement group : groups)
					addElement(root, "group", group.getId()).setAttribute("descend",
							Boolean.toString(group.isDescend()));
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// With no declaration, the text starts directly with the applyRange element.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			// Any DOM or transform failure surfaces as an unchecked exception carrying the cause.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The range stored as toXmlString() gave it; null for null or empty text.
	 */
	public static RowPermissionApplyRange fromXmlString(String xml) {
		// Whitespace-only text such as "  " also gives null, not an empty range.
		if (xml == null || xml.trim().length() == 0)
			return null;
		Element root;
		try {
			root = newBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			// Text that does not parse raises IllegalArgumentException, with the text in the
			// message.
			throw new IllegalArgumentException("Not an apply range: " + xml, e);
		}
		RowPermissionApplyRange range = new RowPermissionApplyRange();
		String applicable = root.getAttribute("applicable");
		// getAttribute returns "" for a missing attribute, so that case gives 0; a non-numeric
		// value throws NumberFormatException.
		range.setApplicable(applicable.length() == 0 ? 0 : Integer.parseInt(applicable));
		// getElementsByTagName searches all descendants, not only the root's direct children.
		NodeList list = root.getElementsByTagName("user");
		for (int i = 0; i < list.getLength(); i++) {
			UserElement user = new UserElement();
			// A missing id attribute reads as "", the same text addElement writes for a null id.
			user.setId(((Element) list.item(i)).getAttribute("id"));
			range.getUsers().add(user);
		}
		list = root.getElementsByTagName("role");
		for (int i = 0; i < list.getLength(); i++) {
			RoleElement role = new RoleElement();
			role.setId(((Element) list.item(i)).getAttribute("id"));
			range.getRoles().add(role);
		}
		list = root.getElementsByTagName("group");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			GroupElement group = new GroupElement();
			group.setId(e.getAttribute("id"));
			// parseBoolean is true only for "true" in any case, so an absent or other value gives
			// false.
			group.setDescend(Boolean.parseBoolean(e.getAttribute("descend")));
			range.getGroups().add(group);
		}
		return range;
	}

	private static DocumentBuilder newBuilder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Any document with a DOCTYPE is refused with a parse error, so no DTD or external entity
		// is read.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder();
	}

	private static Element addElement(Element parent, String name, String id) {
		Element e = parent.getOwnerDocument().createElement(name);
		// A null id is written as an empty attribute.
		e.setAttribute("id", id == null ? "" : id);
		parent.appendChild(e);
		// The element is returned so the caller can add further attributes, as the group loop does
		// with descend.
		return e;
	}
}
