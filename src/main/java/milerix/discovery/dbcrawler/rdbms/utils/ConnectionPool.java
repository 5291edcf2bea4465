/*
 * Tracks one count of free connections: grantConnections takes a requested number only if that
 * many remain, and releaseConnections adds a number back.
 */
package milerix.discovery.dbcrawler.rdbms.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionPool 
{
	private final Logger LOGGER = LoggerFactory.getLogger(ConnectionPool.class.getName());
	private int numAvailableConnections;

	public ConnectionPool(int numConnections)
	{
		this.numAvailableConnections = numConnections;
	}
	
	public boolean grantConnections(int numGrantConnections)
	{
		// A grant is all-or-nothing. With 3 available, a request for 4 returns false and leaves 3;
		// a request for 3 returns true and leaves 0.
		if(numGrantConnections <= this.numAvailableConnections)
		{
			this.numAvailableConnections -= numGrantConnections;
			return true;
		}
		return false;
	}
	
	public void releaseConnections(int numReleaseConnections)
	{
		LOGGER.info("Releasing " + numReleaseConnections + " connections to pool");
		this.numAvailableConnections += numReleaseConnections;
	}
}
