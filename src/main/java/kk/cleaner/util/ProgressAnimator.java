package kk.cleaner.util;

/**
 * Counts from 0 up to the target on its own thread, one step every stepMillis, reporting each
 * value and then the end. It starts when created; the listener is called on that thread.
 */
public class ProgressAnimator {

	public interface Listener {
		void onProgress(int value);
		void onFinished();
	}

	public ProgressAnimator(final int target, final int stepMillis, final Listener listener) {
		new Thread() {
			@Override
			public void run() {
				for (int i = 0; i <= target; i++) {
					listener.onProgress(i);
					try {
						Thread.sleep(stepMillis);
					} catch (InterruptedException e) {
						break;
					}
				}
				listener.onFinished();
			}
		}.start();
	}
}
