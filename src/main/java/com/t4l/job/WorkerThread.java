package com.t4l.job;

/**
 * Executes jobs from a JobManager queue.
 */
class WorkerThread extends Thread {

	/**
	 * A link to the owning {@link JobMonitorThread}.
	 * The {@link WorkerThread} is started by
	 * this {@link JobMonitorThread}.
	 */
	final JobMonitorThread monitor;

	/**
	 * A link to the owner {@link JobManager}.
	 */
	final JobManager jobManager;

	/**
	 * The time the current job was started, used to detect timeouts.
	 */
	long started;
	
	/**
	 * The current job being executed. This is set to null
	 * when the queue has no more jobs.
	 */
	Job currentJob;

	WorkerThread(JobManager jobManager, JobMonitorThread monitor) {
		super("\"" + jobManager.name + "\" Worker Thread #" + jobManager.workerCount++);
		this.jobManager = jobManager;
		this.monitor = monitor;
		// Runs inside the monitor's queue lock, so the job leaves the queue in the same step in
		// which this worker joins workerThreads.
		prepNewJob();
	}

	private void prepNewJob() {
		synchronized (jobManager.queue) {
			currentJob = jobManager.popJob();
			started = System.currentTimeMillis();
		}
	}

	public void run() {
		while (true) {
			try {
				if (! currentJob.isCancelled())
					currentJob.run();
			} catch (Throwable t) {
				monitor.events.add(new Object[] { currentJob, t });
			} finally {
				// A status event is queued for every job, after its error event if there was one.
				// Interrupting the monitor makes it dispatch them without waiting for its poll.
				monitor.events.add(currentJob);
			}
			monitor.interrupt();

			// The monitor removes a timed-out worker from workerThreads, so that worker stops
			// here. A cancelled job whose worker is still listed lets the worker continue.
			if (currentJob.isCancelled() && !jobManager.workerThreads.contains(this))
				break;

			synchronized (jobManager.queue) {
				prepNewJob();
				if (currentJob == null) {
					// Done under the queue lock so isActive never sees both an empty queue and
					// this worker still counted.
					jobManager.workerThreads.remove(this);
					break;
				}
			}
		}
	}
}
