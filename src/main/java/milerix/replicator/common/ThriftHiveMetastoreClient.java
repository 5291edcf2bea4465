/*
 * Wraps one HiveMetaStoreClient pointed at a single host and port, and turns each Thrift failure
 * into HiveMetastoreException. Lookups of databases, tables and partitions return null on
 * NoSuchObjectException, so callers test for null to choose between create and alter; list and
 * write calls pass every error on. Every call except toString holds this object's lock, so threads
 * sharing one instance take turns on its single connection.
 */
package milerix.replicator.common;

import java.util.List;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.thrift.TException;

/**
 * Thrift client of one metastore, given by host and port. Lookups of objects that do not exist
 * return null.
 */
public class ThriftHiveMetastoreClient {
    /**
     * Label used only in the connect error and in toString.
     */
    private final String name;
    private final HiveMetaStoreClient client;

    public ThriftHiveMetastoreClient(String host, int port, HiveConf hiveConf, String name)
            throws HiveMetastoreException {
        this.name = name;
        // The setting is made on a copy, so the caller's HiveConf keeps its own metastore URIs and
        // can serve other clients.
        HiveConf conf = new HiveConf(hiveConf);
        conf.setVar(HiveConf.ConfVars.METASTOREURIS, "thrift://" + host + ":" + port);
        try {
            // The connection is opened here; a failure names the metastore, host and port.
            client = new HiveMetaStoreClient(conf);
        } catch (TException e) {
            throw new HiveMetastoreException("Unable to connect to metastore " + name + " at " + host + ":" + port, e);
        }
    }

    public synchronized List<String> getAllDatabases() throws HiveMetastoreException {
        try {
            return client.getAllDatabases();
        } catch (TException e) {
            throw new HiveMetastoreException(e);
        }
    }

    public synchronized Database getDatabase(String dbName) throws HiveMetastoreException {
        try {
            return client.getDatabase(dbName);
        } catch (NoSuchObjectException e) {
            return null;
        } catch (TException e) {
            throw new HiveMetastoreException(e);
        }
    }

    public synchronized void createDatabase(Database database) throws HiveMetastoreException {
        try {
            client.createDatabase(database);
        } catch (TException e) {
            throw new HiveMetastoreException(e);
        }
    }

    public synchronized Table getTable(String dbName, String tableName) throws HiveMetastoreException {
        try {
            return client.getTable(dbName, tableName);
        } catch (NoSuchObjectException e) {
            return null;
        } catch (TException e) {
            throw new HiveMetastoreException(e);
        }
    }

    public synchronized void createTable(Table table) throws HiveMetastoreException {
        try {
            client.createTable(table);
        } catch (TException e) {
            throw new HiveMetastoreException(e);
        }
    }

    public synchronized void alterTable(String dbName, String tableName, Table table) throws HiveMetastoreException {
        try {
            client.alter_table(dbName, tableName, table);
        } catch (TException e) {
            throw new HiveMetastoreException(e);
        }
    }

    public synchronized void dropTable(String dbName, String tableName, boolean deleteData) throws HiveMetastoreException {
        try {
            // The last argument tells the metastore not to fail when the table is already gone;
            // deleteData decides whether its files go too.
            client.dropTable(dbName, tableName, deleteData, true);
        } catch (TException e) {
            throw new HiveMetastoreException(e);
        }
    }

    public synchronized List<String> getPartitionNames(String dbName, String tableName) throws HiveMetastoreException {
        try {
            // A limit of -1 asks for all partition names rather than a capped count.
            return client.listPartitionNames(dbName, tableName, (short) -1);
        } catch (TException e) {
            throw new HiveMetastoreException(e);
        }
    }

    public synchronized Partition getPartition(String dbName, String tableName, String partitionName)
            throws HiveMetastoreException {
        try {
            // Looks the partition up by its name string, the same form getPartitionNames returns.
            return client.getPartition(dbName, tableName, partitionName);
        } catch (NoSuchObjectException e) {
            return null;
        } catch (TException e) {
            throw new HiveMetastoreException(e);
        }
    }

    public synchronized void addPartition(Partition partition) throws HiveMetastoreException {
        try {
            client.add_partition(partition);
        } catch (TException e) {
            throw new HiveMetastoreException(e);
        }
    }

    public synchronized void alterPartition(String dbName, String tableName, Partition partition) throws HiveMetastoreException {
        try {
            client.alter_partition(dbName, tableName, partition);
        } catch (TException e) {
            throw new HiveMetastoreException(e);
        }
    }

    public synchronized void dropPartition(String dbName, String tableName, String partitionName, boolean deleteData)
            throws HiveMetastoreException {
        try {
            client.dropPartition(dbName, tableName, partitionName, deleteData);
        } catch (TException e) {
            throw new HiveMetastoreException(e);
        }
    }

    public synchronized void close() {
        // Closes the underlying connection; the lock keeps it from closing during another thread's
        // call.
        client.close();
    }

    @Override
    public String toString() {
        // Only the label is shown, not the host or port.
        return "ThriftHiveMetastoreClient[" + name + "]";
    }
}
