package quararix.freequery.export;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The progress of an export, kept in the session (attribute "ExportStatus") so that the client
 * can ask for it while the export runs, and stop it: interrupting cancels the statement that is
 * running for it.
 */
public class ExportStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Volatile: written by the exporting request's thread and read by status requests on other
	 * threads.
	 */
	private volatile String message;

	private volatile double progress;

	private volatile boolean interrupted;

	/**
	 * Not serialized with the session; after that, interrupt only sets the flag.
	 */
	private transient volatile Statement runningStat;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * From 0 to 1.
	 */
	public double getProgress() {
		return progress;
	}

	public void setProgress(double progress) {
		this.progress = progress;
	}

	public boolean isInterrupted() {
		return interrupted;
	}

	/**
	 * Stops the export: it ends at its next row, and the statement running for it is cancelled.
	 */
	public void interrupt() {
		// Set before cancelling, so the export sees the flag when the cancelled statement fails.
		interrupted = true;
		Statement stat = runningStat;
		if (stat != null) {
			try {
				stat.cancel();
			} catch (SQLException e) {
				// the statement ended, or the driver cannot cancel
			}
		}
	}

	/**
	 * The statement now running for the export (set by the result store as it runs one).
	 */
	public void _setRunningStat(Statement stat) {
		this.runningStat = stat;
	}
}
