package quararix.user;

/**
 * A user of the server.
 */
public interface IUser {
	String getId();

	String getName();

	String getAlias();
}
