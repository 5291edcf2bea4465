/*
 * Drops HBase tables by name through an Admin obtained from a connection built on the default
 * HBase configuration. remove looks the name up in a list of table descriptors that is fetched
 * once and cached. It then disables and deletes the table, since HBase deletes only disabled
 * tables; a name that is absent is just logged.
 */
package milerix.tools.purge;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PurgeHBase {

	private static final Logger LOGGER = LoggerFactory.getLogger (PurgeHBase.class.getName ());

	private Admin _hbaseAdmin;
	/**
	 * Null until the first lookup; because remove passes force false, later lookups reuse this
	 * list, so tables created afterwards are not seen.
	 */
	private HTableDescriptor[] remoteTables = null;
	
	public PurgeHBase () throws IOException {
		_hbaseAdmin = ConnectionFactory.createConnection (getConfiguration ()).getAdmin ();
	}
	
	public void remove(String jobId, String tableName) throws IOException {
		if (tableExists(tableName, false)) {
			LOGGER.info ("Disabling table: " + tableName);
			_hbaseAdmin.disableTable (TableName.valueOf (tableName));
			LOGGER.info (tableName + " disabled. Deteting table: " + tableName);
			_hbaseAdmin.deleteTable (TableName.valueOf (tableName));
			LOGGER.info (tableName + " detected.");
		}
		else {
			LOGGER.info (tableName + " does not exist.");
		}
	}
	
	private Configuration getConfiguration () {
		return HBaseConfiguration.create();
	}
	
	private boolean tableExists(String name, boolean force) throws IOException {
		getTables(force);
		// The match is exact on the full table name string.
		for (HTableDescriptor d: remoteTables)
			if (d.getNameAsString().equals(name))
				return true;
		return false;
	}
	
	private void getTables(boolean force) throws IOException {
		if (remoteTables == null || force)
			remoteTables = _hbaseAdmin.listTables();
	}
}
