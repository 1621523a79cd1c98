package quararix.freequery.client.simplereport;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import quararix.repository.HibernateUtil;
import quararix.state.StateModule;
import quararix.user.IUser;

/**
 * Runs jobs on a pool of background threads. A job runs as the user who submitted it, and its
 * repository work is committed when it ends (rolled back when it fails).
 */
public class JobService {

	private static final JobService instance = new JobService();

	private final ExecutorService executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "quararix_job");
			t.setDaemon(true);
			return t;
		}
	});

	public static JobService getInstance() {
		return instance;
	}

	public <T> Future<T> submit(final Callable<T> job) {
		// Read on the submitting thread and set again inside the job, which runs on a pool thread.
		final IUser user = StateModule.getInstance().getCurrentUser();
		return executor.submit(new Callable<T>() {
			public T call() throws Exception {
				StateModule.getInstance().setCurrentUser(user);
				try {
					T result = job.call();
					// A commit that throws is caught below and rolled back too.
					HibernateUtil.commitSession();
					return result;
				} catch (Exception e) {
					HibernateUtil.rollbackSession();
					throw e;
				} finally {
					// Runs after success and failure alike, so no finished job leaves its user set
					// on the pool thread.
					StateModule.getInstance().unbind();
				}
			}
		});
	}
}
