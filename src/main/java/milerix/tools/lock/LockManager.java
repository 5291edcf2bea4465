/*
 * Defines the lock and unlock contract, plus a helper that runs an HDFS move while holding two
 * locks.
 */
package milerix.tools.lock;

import milerix.tools.hadoop.hdfs.HDFSUtils;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public abstract class LockManager {

	public abstract void lock();

	public abstract void unlock();

	/**
	 * Locks input before output and unlocks both in finally, so they are released even when the
	 * move throws. An IOException is rethrown unchecked.
	 */
	public static void move(String tableName, String partition, Path input, LockManager inputLockManager, Path output,
			LockManager outputLockManager, boolean deleteSource, FileSystem fs) {
		inputLockManager.lock();
		outputLockManager.lock();
		try {
			HDFSUtils.move(input, output, fs);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			inputLockManager.unlock();
			outputLockManager.unlock();
		}
	}

}
