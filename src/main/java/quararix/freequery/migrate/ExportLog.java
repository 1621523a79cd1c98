package quararix.freequery.migrate;

import java.io.File;
import java.lang.management.ManagementFactory;

import org.apache.log4j.Logger;

import com.sun.management.HotSpotDiagnosticMXBean;

import quararix.framework.FrameworkConfiguration;

/**
 * Writes what the server holds in memory to the log folder of the data folder when it runs out of
 * memory.
 */
public class ExportLog {

	private static final Logger log = Logger.getLogger(ExportLog.class);

	public void heapDumpToLog() {
		File dir = new File(FrameworkConfiguration.getInstance().getHome(), "log");
		// If the folder cannot be made, dumpHeap throws below and the failure is logged.
		dir.mkdirs();
		// The millisecond stamp keeps dumps apart; dumpHeap refuses a file that already exists.
		File file = new File(dir, "heapdump-" + System.currentTimeMillis() + ".hprof");
		try {
			// true dumps only objects that are still reachable.
			ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.getAbsolutePath(), true);
			log.error("Out of memory: heap dumped to " + file.getAbsolutePath());
		} catch (Exception e) {
			log.error("Heap dump failed", e);
		}
	}
}
