package com.t4l.job;

import java.util.Arrays;
import java.util.Vector;

/**
 * The JobMonitorThread maintains all of the processing.
 */
class JobMonitorThread extends Thread {

	/**
	 * The owner job manager.
	 */
	final JobManager jobManager;

	/**
	 * The number of worker threads allowed.
	 */
	final int threadLimit;
	
	/**
	 * A list of events to be fired.
	 * A Job element is a job status notification, which
	 * fires the JobManager's change listeners in this thread.
	 * An Object[] element holds a job and the Throwable it
	 * produced, which is passed to the JobManager's error handling.
	 */
	Vector events = new Vector();

	/**
	 * Reused every pass as a snapshot of workerThreads, so a timed-out worker can be removed from
	 * the Vector while this array is scanned.
	 */
	private final Thread[] threadArray;

	public JobMonitorThread(JobManager manager) {
		super();
		this.jobManager = manager;
		this.threadLimit = jobManager.getWorkerThreadLimit();
		threadArray = new Thread[manager.getWorkerThreadLimit()];
	}


	public void run() {
		while (true) {
			synchronized (jobManager.queue) {
				int pendingJobs = jobManager.getPendingJobCount();
				int activeThreads = jobManager.workerThreads.size();
				// The monitor stops only when no job is pending, no worker is running and no event
				// is left to dispatch.
				if (pendingJobs == 0 && activeThreads == 0 && events.size() == 0)
					break;
				// At most one worker is started per pass.
				if (pendingJobs > 0 && activeThreads < threadLimit) {
					Thread workerThread = new WorkerThread(jobManager, this);
					jobManager.workerThreads.add(workerThread);
					workerThread.start();
				}
			}

			//Self managed errors/statuses
			Object[] currentEvents = null;
			synchronized (events) {
				if (events.size() > 0) {
					currentEvents = events.toArray();
					events.removeAllElements();
				}
			}
			if (currentEvents != null) {
				// Several status events in one pass fire the change listeners only once; every
				// error event still goes to handleError.
				boolean firedChangeListeners = false;
				for (int index = 0; index < currentEvents.length; index++) {
					if (currentEvents[index] instanceof Job) {
						if (! firedChangeListeners) {
							firedChangeListeners = true;
							jobManager.fireChangeListeners();
						}
					} else if (currentEvents[index] instanceof Object[]) {
						Object[] array = (Object[])currentEvents[index];
						jobManager.handleError((Job)array[0], (Throwable)array[1]);
					}
				}
			}

			// Cleared first so entries left over from a larger earlier snapshot are not scanned
			// again.
			Arrays.fill(threadArray, null);
			jobManager.workerThreads.toArray(threadArray);
			long t = System.currentTimeMillis();
			for (int index = 0; index < threadArray.length; index++) {
				if (threadArray[index] != null) {
					WorkerThread w = (WorkerThread) threadArray[index];
					Job j = w.currentJob;
					// A worker that found the queue empty has no job while it leaves workerThreads.
					if (j == null) continue;
					long timeOut = j.getTimeOut();
					// A timeout of zero or less means no limit. Example: timeOut 5000, started
					// 10000, checked at 15500 ms, so the job is cancelled.
					if (timeOut > 0 && t - w.started > timeOut) {
						//The job exceeded its time limit
						j.cancel();
						events.add(new Object[]{j, new TimeOutException()});
						events.add(j);
						// Removing the worker lets it exit once its job returns and frees a slot
						// for a new worker.
						jobManager.workerThreads.remove(w);
					}
				}
			}

			// Workers interrupt the monitor after each job, ending this sleep early.
			try {Thread.sleep(JobManager.TIMEOUT_POLL_DURATION);} catch (InterruptedException e) {}
		}
	}


}
