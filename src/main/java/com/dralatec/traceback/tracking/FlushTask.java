/*
 * Runs one flush on the manager. If manager.flush succeeds, it removes each report item's storage
 * entry, keyed by keyPrefix plus the item key. It then calls onFlushFinished under the manager
 * lock, and calls afterFlush only after a successful flush.
 */
package com.dralatec.traceback.tracking;

import com.dralatec.traceback.SafeRunnable;

/**
 * This task is used for flushing events.
 */

final class FlushTask extends SafeRunnable {
	private ActivityProvider manager;

	FlushTask(ActivityProvider manager) {
		super();
		this.manager = manager;
	}

	@Override
	public void safeRun() {
		boolean flushSuccessful = manager.flush();

		if (flushSuccessful) {
			for (ReportItem r : manager.reportItems) {
                manager.storage.store.remove(manager.storage.keyPrefix + r.getKey());
			}
		}

		// Flush is done
		synchronized (manager) {
			manager.onFlushFinished();
		}

		if (flushSuccessful) {
			manager.afterFlush();
		}
	}
}
