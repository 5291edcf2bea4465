package milerix.tools.lock;

/**
 * No-op lock, so callers can lock and unlock without checking whether locking is on.
 */
public class DummyLockManager extends LockManager {

	@Override
	public void lock() {
		/**
		 * do nothing
		 */
	}

	@Override
	public void unlock() {
		/**
		 * do nothing
		 */
	}

}
