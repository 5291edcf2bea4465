/*
 * Checks metastore connectivity from the command line: it reads host:port, a database, a table and
 * optional key=value;… properties. It then fetches and prints that table twice, first through
 * Hive's HiveMetaStoreClient and then through ThriftHiveMetastoreClient. Both paths parse the
 * properties into a HiveConf in the same way and turn off useSubjectCredsOnly before connecting.
 */
package milerix.replicator.batch;

import milerix.replicator.common.HiveMetastoreException;
import milerix.replicator.common.ThriftHiveMetastoreClient;
import milerix.tools.security.authentication.AuthenticationUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.thrift.TException;

public class ThriftTest {

    public static void main(String args[]) throws HiveMetastoreException, NoSuchObjectException, TException {
        String thriftURI = args[0];
        String dbName = args[1];
        String tableName = args[2];
        // "host1:9083" gives host "host1" and port 9083; an argument without a colon fails on the
        // [1] index.
        String host = thriftURI.split(":")[0];
        int port = Integer.parseInt(thriftURI.split(":")[1]);
        // An empty value skips property parsing in both connection paths.
        String secureClusterProps = "";
        if (args.length > 3) {
            secureClusterProps = args[3];
        }
        // If connectWithHiveMetaStoreClient throws, connect never runs.
        ThriftTest.connectWithHiveMetaStoreClient(host, port, secureClusterProps, dbName, tableName);
        ThriftTest.connect(host, port, secureClusterProps, dbName, tableName);
    }

    private static void connectWithHiveMetaStoreClient(String host, int port, String secureClusterProps, String dbname, String tableName) throws NoSuchObjectException, TException {

        HiveConf hiveConf = new HiveConf();
        String thriftURI = "thrift://" + host + ":" + port;
        hiveConf.setVar(HiveConf.ConfVars.METASTOREURIS, thriftURI);

        if (AuthenticationUtil.isSSLEnabled()) {
            hiveConf.setVar(HiveConf.ConfVars.HIVE_SERVER2_USE_SSL, "true");
        }
        System.out.println("properties : " + secureClusterProps);
        if (StringUtils.isNotEmpty(secureClusterProps)) {
            // "a=1; b = 2;c" sets a=1 and b=2 after trimming and skips "c"; "x=y=z" splits into
            // three parts and is skipped too.
            String[] extraParams = secureClusterProps.split(";");
            for (String extraParam : extraParams) {
                String[] keyValuePair = extraParam.split("=");
                if (keyValuePair.length == 2) {
                    String key = keyValuePair[0];
                    String value = keyValuePair[1];
                    if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                        hiveConf.set(key.trim(), value.trim());
                    }
                }
            }
        }
        System.out.println(hiveConf);
        // Lets GSS-API obtain Kerberos credentials, such as those in the ticket cache, without
        // them being in the current JAAS Subject.
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
        HiveMetaStoreClient metaStoreClient = new HiveMetaStoreClient(hiveConf);
        try {
            Table table = metaStoreClient.getTable(dbname, tableName);
            System.out.println(table);
        } finally {
            // Closed in finally so the connection is released even when getTable throws.
            metaStoreClient.close();
        }

    }

    /**
     * Unlike connectWithHiveMetaStoreClient, this does not set the metastore URIs and does not check SSL. Host and port
     * go straight to the client.
     */
    private static void connect(String host, int port, String secureClusterProps, String dbname, String tableName) throws HiveMetastoreException {
        HiveConf hiveConf = new HiveConf();

        System.out.println("properties : " + secureClusterProps);
        if (StringUtils.isNotEmpty(secureClusterProps)) {
            String[] extraParams = secureClusterProps.split(";");
            for (String extraParam : extraParams) {
                String[] keyValuePair = extraParam.split("=");
                if (keyValuePair.length == 2) {
                    String key = keyValuePair[0];
                    String value = keyValuePair[1];
                    if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                        hiveConf.set(key.trim(), value.trim());
                    }
                }
            }
        }
        System.out.println(hiveConf);
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
        // Host and port go straight to the client, with "source" as the metastore name and the
        // parsed HiveConf as its settings.
        ThriftHiveMetastoreClient client = new ThriftHiveMetastoreClient(host, port, hiveConf, "source");
        List<String> dbs = client.getAllDatabases();
        for (String db : dbs) {
            System.out.println(db);
        }
        Table table = client.getTable(dbname, tableName);
        System.out.println(table);
    }

}
