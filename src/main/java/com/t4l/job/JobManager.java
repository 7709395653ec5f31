package com.t4l.job;

import com.t4l.error.ErrorHandler;
import com.t4l.error.ErrorManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is a classic producer/consumer model with
 * a thread pool to execute jobs on a prioritized 
 * stack.
 */
public class JobManager {


	/**
	 * A job manager that can be used for lightweight multi-threaded tasks.
	 */
	public static JobManager background = 
		new JobManager("Background");
	
	/**
	 * A job manager that can be used for configuring 
	 * or minimally modifying state.
	 */
	public static JobManager initializer = 
		new JobManager("Initializer");

	/* Instance *************************************************************************/
	
	/**
	 * The duration between polling 
	 * for status events and job timeouts.  
	 */
	public static long TIMEOUT_POLL_DURATION = 1000;
	   
	/**
	 * The jobs and their priorities. 
	 * Higher priorities are popped before lower priorities. 
	 * Each element is a vector of jobs for that priority.  
	 */
	final TreeMap queue = new TreeMap();
	/**
	 * Worker threads that currently hold a job. Read under the queue lock; a worker leaves when it
	 * finds the queue empty or when the monitor times out its job.
	 */
	final Vector workerThreads;
	
	boolean enabled = true;
	final String name;
	
	final Vector errorHandlers = new Vector();
	final Vector changeListeners = new Vector();
	
	/**
	 * The JobMonitorThread starts worker threads and dispatches events.
	 */
	JobMonitorThread monitorThread = null;
		
	
	/**
	 * The maximum number of worker threads.
	 */
	final int workerThreadLimit;
	
	/**
	 * Used only to number worker thread names, so numbers keep growing across monitor restarts.
	 */
	int workerCount = 0;
	
	/**
	 * Moves a queued job into the vector for its new priority when its "job.priority" property
	 * changes, so popJob sees the new priority. The vector for the new key is created on demand.
	 */
	PropertyChangeListener priorityListener = new PropertyChangeListener() {
		
		public void propertyChange(PropertyChangeEvent evt) {
			String name = evt.getPropertyName();
			if (name.equals("job.priority")) {
				Job job = ((Job)evt.getSource());
				Integer oldKey = ((Integer)evt.getOldValue());
				Integer newKey = ((Integer)evt.getNewValue());

				synchronized (queue) {
					Vector oldJobs = (Vector) queue.get(oldKey);
					Vector newJobs = (Vector) queue.get(newKey);
					
					if (newJobs == null) {
						newJobs = new Vector();
						queue.put(newKey, newJobs);
					}

					if (oldJobs != null && oldJobs.remove(job))
						newJobs.add(job);
				}
			}
		}
	};
	
	public JobManager(String name) {
		this(name, 1);
	}
	
	public JobManager(String name, int workerThreadCount) {
		super();
		this.name = name;
		this.workerThreadLimit = workerThreadCount;
		workerThreads = new Vector();
		// This listener starts a monitor thread whenever jobs are added and none is running.
		addChangeListener(changeListener);
	}
	
	public int getWorkerThreadLimit() {
		return workerThreadLimit;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public boolean isActive() {
		boolean active;
		synchronized (queue) {
			// Both counts are read under one lock. A job leaves the queue and its worker joins
			// workerThreads inside the same lock, so it is never missed in between.
			active = getPendingJobCount() + getActiveJobCount() > 0;
		}
		return active;
	}
	
	public void setEnabled(boolean b) {
		enabled = b;
	}
	
	/**
	 * Gets the number of worker threads that are 
	 * actively working on jobs.
	 * 
	 * Note that a worker thread is removed from the pool
	 * as soon as its job times out and is cancelled, so
	 * this count can decrease even though the cancelled
	 * job may still be processing.
	 */
	public int getActiveJobCount() {
		int size;
		synchronized (queue) {
			size = workerThreads.size();
		}
		return size;
	}
	
	/** 
	 * Counts the number of pending jobs.
	 */
	public int getPendingJobCount() {
		int sum = 0;
		synchronized (queue) {
			for (Iterator iter = queue.values().iterator(); iter.hasNext(); ) {
				Vector jobs = (Vector)iter.next();
				sum += jobs.size();
			}
		}
		return sum;
	}
	
	public synchronized void addChangeListener(ChangeListener l) {
		if (changeListeners.contains(l))
			return;
		changeListeners.add(l);
	}
	
	public synchronized void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}
	
	protected void fireChangeListeners() {
		// Called both from the adding thread and from the monitor thread. A listener that throws
		// is logged and the others still run.
		for (int index = 0; index < changeListeners.size(); index++) {
			ChangeListener l = (ChangeListener)changeListeners.get(index);
			try {
				l.stateChanged(new ChangeEvent(this));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Wraps the runnable in a job and adds it to the processing stack.
	 * 
	 * @param r the runnable to execute
	 */
	public void addJob(Runnable r) {
		addJob(new Job(r));
	}
	
	/**
	 * Adds a job to the processing stack.
	 * 
	 * @param job
	 */
	public void addJob(Job job) {
		synchronized (queue) {
			// Jobs of equal priority stay in insertion order, and popJob takes index 0, so they
			// run first in, first out.
			Object key = new Integer(job.getPriority());
			Vector jobs = (Vector) queue.get(key);
			if (jobs == null) {
				jobs = new Vector();
				queue.put(key, jobs);
			}
			jobs.add(job);
			
			job.addPropertyChangeListener(priorityListener);
		}
		
		// Fired outside the queue lock; changeListener then takes the lock itself to start a
		// monitor if needed.
		fireChangeListeners();
	}

	/**
	 * Waits until all jobs have completed.
	 * 
	 * This cannot be called from a WorkerThread.
	 */
	public void block() {
		Thread currentThread = Thread.currentThread();
		if (currentThread instanceof WorkerThread) {
			throw new RuntimeException("This method cannot be called from a worker thread.");
		}
		
		//The JobMonitorThread manages its own threads
		if (currentThread instanceof JobMonitorThread)
			return;
		
		// The monitor exits only when nothing is pending, running or waiting to be dispatched. The
		// loop rechecks because a new monitor may have been started meanwhile.
		while (isActive()) {
			try {
				synchronized (queue) {
					if (monitorThread == null || ! monitorThread.isAlive()) {
						break;
					}
				}
				
				monitorThread.join();
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			// Checking and starting under the queue lock keeps two concurrent addJob calls from
			// starting two monitors.
			synchronized (queue) {
				if (monitorThread != null && monitorThread.isAlive())
					return;
				if (getPendingJobCount() > 0) {
					monitorThread = new JobMonitorThread(JobManager.this);
					monitorThread.start();
				}
				
			}
		}
	};
	
	/**
	 * Pops a job off of the queue using 
	 * a highest priority first algorithm.
	 * 
	 * @return the job, or null if the queue is empty
	 */
	Job popJob() {
		synchronized (queue) {
			Vector highestNonemptyList = null;
			Integer highestKey = null;
			for (Iterator keys = queue.keySet().iterator(); keys.hasNext(); ) {
				Integer key = (Integer)keys.next();
				Vector list = (Vector)queue.get(key);
				// Emptied vectors stay in the map, so this keeps the largest key whose vector is
				// nonempty. Example: keys 10 (empty), 50 (two jobs), 90 (empty) pops the first job
				// at 50.
				if (list.size() > 0 && (highestKey == null || highestKey.intValue() < key.intValue())) {
					highestNonemptyList = list;
					highestKey = key;
				}
			}
			if (highestNonemptyList != null)
				return (Job)highestNonemptyList.remove(0);
			else
				return null;
		}
	}
	
	/**
	 * Adds the specified error handler to the list
	 * of error handlers associated with this JobManager.
	 * 
	 * @param e
	 */
	public synchronized void addErrorHandler(ErrorHandler e) {
		if (errorHandlers.contains(e))
			return;
		errorHandlers.add(e);
	}
	
	public synchronized void removeErrorhandler(ErrorHandler e) {
		errorHandlers.remove(e);
	}

	public void cancel() {
		synchronized (queue) {
			for (Iterator iter = queue.keySet().iterator(); iter.hasNext(); ) {
				Object key = iter.next();
				Vector jobs = (Vector)queue.get(key);
				for (int index = 0; index < jobs.size(); index++) {
					Job job = (Job) jobs.get(index);
					job.cancel();
				}
			}
			
			for (int index = 0; index < workerThreads.size(); index++) {
				WorkerThread w = (WorkerThread) workerThreads.get(index);
				w.currentJob.cancel();
			}
		}
	}
	
	
	/**
	 * Iterates through the set of error handlers
	 * to handle the exception/error.
	 * 
	 * @param source
	 * @param t
	 * @return true if an error handler handled the throwable
	 */
	boolean handleError(Job source, Throwable t) {
		// Handlers are asked in the order they were added; the first that returns true ends the
		// search. If none does, the error is printed to stderr.
		for (int index = 0; index < errorHandlers.size(); index++) {
			ErrorHandler handler = (ErrorHandler) errorHandlers.get(index);
			if (handler.handleThrowable(source, t))
				return true;
		}
		
		System.err.println("An error occurred while processing a "+t.getClass().getName()+":");
		ErrorManager.println(t);
		
		return false;
	}

}
