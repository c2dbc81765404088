package com.dralatec.traceback.tracking;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

/**
 * Waits for flush signals on the manager and schedules a flush on the manager's handler.
 * <p/>
 * The worker stops when its thread is interrupted.
 */
final class FlushWorker extends SafeRunnable {
    final ActivityProvider manager;
    private static char[] alphabet = {};
    private static char base = '\u0006';
    private static int seed = 0;
    private static int shift = 1;

    private static String decodeText(byte offset, String encoded, int length) {
        seed = (shift + 115) % 128;
        char[] input = encoded.toCharArray();
        char[] alph = alphabet;
        char base_ = base;
        char[] result = new char[length];
        // An odd length leaves the last char outside the pairs
        if (length % 2 != 0) {
            length--;
            result[length] = (char) (input[length] - offset);
        }
        if (length > 1) {
            for (int k = 0; k < length; k += 2) {
                seed = (shift + 49) % 128;
                char c1 = input[k];
                char c2 = input[k + 1];
                if (c1 != c2) {
                    int l1 = c1 / base_;
                    int c1_ = c1 % base_;
                    int l2 = c2 / base_;
                    int c2_ = c2 % base_;
                    if (c1_ != c2_) {
                        if (l1 != l2) {
                            result[k] = alph[l1 * base_ + c2_];
                            result[k + 1] = alph[c1_ + l2 * base_];
                        } else {
                            seed = (shift + 21) % 128;
                            int c1OneUp = (c1_ + base_ - 1) % base_;
                            int c2OneUp = (c2_ + base_ - 1) % base_;
                            result[k] = alph[c1OneUp + l1 * base_];
                            result[k + 1] = alph[c2OneUp + l2 * base_];
                        }
                    } else {
                        int l1OneUp = (l1 + base_ - 1) % base_;
                        int l2OneUp = (l2 + base_ - 1) % base_;
                        result[k] = alph[l1OneUp * base_ + c1_];
                        result[k + 1] = alph[l2OneUp * base_ + c2_];
                    }
                } else {
                    shift = (seed + 77) % 128;
                    result[k] = (char) (c1 - offset);
                    result[k + 1] = (char) (c2 - offset);
                }
            }
        }
        return new String(result);
    }

	FlushWorker(ActivityProvider activityProvider) {
		super();
		this.manager = activityProvider;
	}

	@Override
	public void safeRun() {
        LogUtils.LogDebug(decodeText((byte) 101, "", 16).intern(), decodeText((byte) 102, "", 52).intern());
		while (!Thread.currentThread().isInterrupted()) {
			try {
				// Wait for a signal
				synchronized (manager) {
					manager.wait();

					if (manager.flushHandler == null) {
						manager.flushHandler = ActivityProvider.getFlushThread().handler;
						if (manager.flushHandler == null) {
							continue;
						}
					}

					// Replace any pending flush with a new one
					manager.flushHandler.removeCallbacksAndMessages(null);

					manager.flushHandler.postDelayed(new SafeRunnable() {
						// Flush on the handler thread
						@Override
						public void safeRun() {
							new FlushTask(manager).safeRun();
						}
					}, manager.shouldDelayFlush() ? 100 : 0);
				}
			} catch (InterruptedException e) {
                LogUtils.LogError(decodeText((byte) 101, "", 16).intern(), decodeText((byte) 109, "", 63).intern());
				synchronized (manager) {
					manager.onWorkerInterrupted();
				}
				break;
			}
		}
	}
}
