package com.melrerix.snake;

import java.util.function.Supplier;

/** Waits for what the updater's own threads bring about. */
public class Poll {
	/** The probe's first answer that is neither null nor false, within ten seconds. */
	public static <T> T until(Supplier<T> probe) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			T value = probe.get();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
