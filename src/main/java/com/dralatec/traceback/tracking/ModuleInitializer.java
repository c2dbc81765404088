package com.dralatec.traceback.tracking;

import android.app.Activity;

import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.DralatecTraceback;

final class ModuleInitializer extends SafeRunnable {
    private ActivityProvider manager;
    private Activity activity;
    private static char[] alphabet = {};
    private static char base = '\u0004';
    private static int seed = 0;
    private static int shift = 1;

    private static String decodeValue(int k, byte value, String input) {
        seed = (shift + 13) % 128;
        char[] bytes = input.toCharArray();
        char[] alph = alphabet;
        char base_ = base;
        char[] adjusted = new char[k];
        // An odd length leaves the last char outside the pairs
        if (k % 2 != 0) {
            k--;
            adjusted[k] = (char) (bytes[k] - value);
        }
        if (k > 1) {
            for (int i = 0; i < k; i += 2) {
                char c1 = bytes[i];
                char c2 = bytes[i + 1];
                if (c1 == c2) {
                    shift = (seed + 25) % 128;
                    adjusted[i] = (char) (c1 - value);
                    adjusted[i + 1] = (char) (c2 - value);
                } else {
                    int l1 = c1 / base_;
                    int c1_ = c1 % base_;
                    int l2 = c2 / base_;
                    int c2_ = c2 % base_;
                    if (c1_ == c2_) {
                        shift = (seed + 17) % 128;
                        int c1OneUp = (l1 + base_ - 1) % base_;
                        int c2OneUp = (l2 + base_ - 1) % base_;
                        adjusted[i] = alph[c1OneUp * base_ + c1_];
                        adjusted[i + 1] = alph[c2OneUp * base_ + c2_];
                    } else if (l1 != l2) {
                        adjusted[i] = alph[l1 * base_ + c2_];
                        adjusted[i + 1] = alph[c1_ + l2 * base_];
                    } else {
                        int c1_OneUp = (c1_ + base_ - 1) % base_;
                        int c2_OneUp = (c2_ + base_ - 1) % base_;
                        adjusted[i] = alph[c1_OneUp + l1 * base_];
                        adjusted[i + 1] = alph[c2_OneUp + l2 * base_];
                    }
                }
            }
        }
        return new String(adjusted);
    }

    ModuleInitializer(ActivityProvider manager, Activity activity) {
        super();
        this.manager = manager;
        this.activity = activity;
    }

    @Override
	public void safeRun() {
        String[] modules = ActivityProvider.moduleNames;

		// Initialize the modules
        for (int i = 0, n = modules.length; i < n; i++) {
            seed = (shift + 123) % 128;
			String name = modules[i];
			String listenerClassName = DralatecTraceback.class.getPackage().getName() + decodeValue(14, (byte) 59, "").intern() + name.toLowerCase() + decodeValue(10, (byte) 53, "").intern() + name;
			manager.loadModule(listenerClassName, activity);
        }
	}
}
