package quararix.freequery.client.simplereport;

/**
 * What the client gets of a new simple report: the client id it is kept under in the session.
 */
public class ClientReportView {

	/**
	 * The session attribute the report is kept under; exports look it up by this.
	 */
	private final String clientId;

	public ClientReportView(String clientId) {
		this.clientId = clientId;
	}

	public String getClientId() {
		return clientId;
	}
}
