/*
 * Runs a whitespace word-count MapReduce job whose driver and mappers also list Hive metastore
 * databases over Thrift under Kerberos and metastore delegation tokens. main logs in, builds the
 * job, writes metastore connection keys into the job's configuration, then fetches a delegation
 * token for a proxy user. It stores that token in the job credentials under a fixed service name
 * and lists databases as the proxy user before submitting. Each mapper's setup merges the job
 * credentials into its task user and lists databases again from the same keys. Helpers build
 * tokens from URL-safe strings and select one by signature from a user's credentials.
 */
package milerix.replicator.batch;

import milerix.replicator.common.HiveMetastoreException;
import milerix.replicator.common.ThriftHiveMetastoreClient;
import milerix.replicator.incremental.ReplicationUtils;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConf;
import milerix.tools.security.authentication.AuthenticationUtil;

import java.io.IOException;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.security.DelegationTokenIdentifier;
import org.apache.hadoop.hive.metastore.security.DelegationTokenSelector;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.security.token.TokenIdentifier;
import org.apache.log4j.BasicConfigurator;
import org.apache.thrift.TException;

public class SecurityMR {
    /**
     * Logs under the mapper's logger name, so driver and task messages share one category.
     */
    private static final Log LOG = LogFactory.getLog(SecurityMR.TokenizerMapper.class);

    /**
     * Emits (token, 1) for each whitespace-separated token, after setup has checked that the task
     * can reach the metastore.
     */
    public static class TokenizerMapper
            extends Mapper<Object, Text, Text, IntWritable> {
        private static final Log LOG = LogFactory.getLog(TokenizerMapper.class);
        /**
         * One shared constant count, reused for every emitted pair.
         */
        private final static IntWritable one = new IntWritable(1);
        /**
         * Reused across writes; its content is overwritten for each token.
         */
        private Text word = new Text();

        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
            // Merges the job credentials, including the metastore token the driver added before
            // submission, into the task user so the Thrift client below can authenticate with it.
            UserGroupInformation.getCurrentUser().addCredentials(context.getCredentials());
            Configuration conf = context.getConfiguration();
            try {
                // Host, port and name come from keys the driver's configure wrote; a missing port
                // falls back to 9083.
                ThriftHiveMetastoreClient client = new ThriftHiveMetastoreClient(conf.get("metastore.host"), conf.getInt("metastore.port", 9083), ReplicationUtils.getHiveConf(conf), conf.get("metastore.name"));
                try {
                    List<String> dbList = client.getAllDatabases();
                    for (String db : dbList) {
                        LOG.info("db"+db);
                    }
                } finally {
                    client.close();
                }
            } catch (Exception e) {
                // Any failure, including a metastore authentication error, becomes unchecked and
                // fails the task attempt before any record is mapped.
                throw new RuntimeException(e);
            }

        }

        @Override
        public void map(Object key, Text value, Context context
        ) throws IOException, InterruptedException {
            StringTokenizer itr = new StringTokenizer(value.toString());
            while (itr.hasMoreTokens()) {
                word.set(itr.nextToken());
                context.write(word, one);
            }
            System.out.println();
        }

        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
            System.out.println();
        }
    }

    /**
     * Serves as both combiner and reducer, which holds because summing is associative and input
     * and output types match: partial counts 2 and 3 combine to 5, and a further 1 from another
     * map gives 6.
     */
    public static class IntSumReducer
            extends Reducer<Text, IntWritable, Text, IntWritable> {
        private IntWritable result = new IntWritable();

        public void reduce(Text key, Iterable<IntWritable> values,
                           Context context
        ) throws IOException, InterruptedException {
            int sum = 0;
            for (IntWritable val : values) {
                sum += val.get();
            }
            result.set(sum);
            context.write(key, result);
        }
    }

    public static void main(String[] args) throws Exception {
        LOG.info("username at driver1 " + UserGroupInformation.getCurrentUser());
        // Login comes before the FileSystem and token calls so they run as the logged-in
        // principal; the two log lines show the user before and after.
        if (AuthenticationUtil.isKerberosEnabled()) {
            AuthenticationUtil.loginWithDefaultKerberosCredentials();
        }
        LOG.info("username at driver2 " + UserGroupInformation.getCurrentUser());
        FileSystem fs =  FileSystem.get(new Configuration());
        printJarLoc(fs);
        // Sets up a log4j console appender for the driver's output.
        BasicConfigurator.configure();

        Configuration conf = new Configuration();
        Job job = Job.getInstance(conf, "word count");
        job.setJarByClass(SecurityMR.class);
        job.setMapperClass(SecurityMR.TokenizerMapper.class);
        job.setCombinerClass(SecurityMR.IntSumReducer.class);
        job.setReducerClass(SecurityMR.IntSumReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(IntWritable.class);
        FileInputFormat.addInputPath(job, new Path(args[0]));
        Path outputPath = new Path(args[1]);
        // Written onto the job's own configuration, which listDb and the mappers read, rather than
        // onto conf.
        configure(job.getConfiguration());
        // Recursively removes earlier output, since FileOutputFormat rejects a job whose output
        // directory already exists.
        fs.delete(outputPath, true);
        job.setNumReduceTasks(1);
        FileOutputFormat.setOutputPath(job, outputPath);
        // Must run before waitForCompletion so the delegation token is in the job credentials when
        // the job is submitted.
        listDb(job);
        job.waitForCompletion(true);
        System.exit(job.isSuccessful() ? 0 : 1);
    }

    /**
     * Copies the job configuration into a HiveConf and points it at the metastore URI matching the
     * host and port that configure set, so the token comes from the metastore the tasks will
     * contact.
     */
    private static void listDb(Job job) throws Exception {
        HiveConf hiveConf = ReplicationUtils.getHiveConf(job.getConfiguration());
        String thriftUri = "thrift://metastore-host.example:9083";
        hiveConf.setVar(HiveConf.ConfVars.METASTOREURIS, thriftUri);
        configureDelegationTokenForMR(hiveConf, job);
    }

    /**
     * Same token flow as configureDelegationTokenForMR, but the token is requested with the
     * current user as owner and renewer, added only to that user and placed in no job credentials.
     */
    private static void configureDelegationTokenForMRNoProxy(HiveConf hiveConf, Configuration conf) throws Exception{
        try {
            final String tokenServicePrefix = "InfoworkRreplicatorToken";
            final String tokenService = tokenServicePrefix + "destination";

            HiveMetaStoreClient tokenFetchingClient = new HiveMetaStoreClient(hiveConf);
            String tok = tokenFetchingClient.getDelegationToken(UserGroupInformation.getCurrentUser().getUserName(), UserGroupInformation.getCurrentUser().getUserName());
            tokenFetchingClient.close();
            Token<DelegationTokenIdentifier> delegationToken = new Token<DelegationTokenIdentifier>();
            delegationToken.decodeFromUrlString(tok);
            delegationToken.setService(new Text(tokenService));
            UserGroupInformation ugi = UserGroupInformation.getCurrentUser();
            ugi.addToken(delegationToken);

            ugi.doAs(new PrivilegedExceptionAction<Void>() {
                public Void run() throws MetaException, HiveMetastoreException, IOException {
                    // Hive clients use this signature to pick the token whose service matches; it
                    // has to equal the service name set on the token.
                    hiveConf.set("hive.metastore.token.signature", tokenService);
                    LOG.info("username at driver " + UserGroupInformation.getCurrentUser());
                    ThriftHiveMetastoreClient client = new ThriftHiveMetastoreClient(conf.get("metastore.host"), conf.getInt("metastore.port", 9083), hiveConf, conf.get("metastore.name"));

                    List<String> dbList = client.getAllDatabases();
                    for (String db : dbList) {
                        LOG.info("db2 " + db);
                    }
                    return null;
                }
            });

        } catch (TException | IOException | InterruptedException e) {
            throw e;
        }
    }

    /**
     * Fetches a token as the logged-in user on behalf of the proxy user, acting as both owner and
     * renewer. It tags the token with the service name and puts it in a proxy user and in the job
     * credentials, which ship it to the tasks. It then lists databases inside doAs to confirm the
     * proxy user can connect.
     */
    private static void configureDelegationTokenForMR(HiveConf hiveConf, Job job) throws Exception {
        try {
            String proxyUser = "ec2-user";
            final String tokenServicePrefix = "InfoworkRreplicatorToken";
            final String tokenService = tokenServicePrefix + "destination";

            // Opened with the real user's Kerberos credentials before any proxy user exists, and
            // closed as soon as the token string is returned.
            HiveMetaStoreClient tokenFetchingClient = new HiveMetaStoreClient(hiveConf);
            String tok = tokenFetchingClient.getDelegationToken(proxyUser, proxyUser);
            tokenFetchingClient.close();

            Token<DelegationTokenIdentifier> delegationToken = new Token<DelegationTokenIdentifier>();
            // A malformed token string throws IOException here, which the catch rethrows.
            delegationToken.decodeFromUrlString(tok);
            delegationToken.setService(new Text(tokenService));

            // The proxy user carries no Kerberos credentials of its own, so the token added next
            // is what the connection inside doAs can authenticate with.
            UserGroupInformation ugi = UserGroupInformation.createProxyUser(proxyUser, UserGroupInformation.getCurrentUser());
            ugi.addToken(delegationToken);
            // Keyed by the same service name that the mappers' hive.metastore.token.signature
            // would match.
            job.getCredentials().addToken(new Text(tokenService), delegationToken);

            final Configuration conf = job.getConfiguration();

            ugi.doAs(new PrivilegedExceptionAction<Void>() {
                public Void run() throws MetaException, HiveMetastoreException, IOException {
                    // hiveConf is shared with the caller, so the signature stays set after doAs
                    // returns.
                    hiveConf.set("hive.metastore.token.signature", tokenService);
                    LOG.info("username at driver " + UserGroupInformation.getCurrentUser());
                    ThriftHiveMetastoreClient client = new ThriftHiveMetastoreClient(conf.get("metastore.host"), conf.getInt("metastore.port", 9083), hiveConf, conf.get("metastore.name"));

                    try {
                        List<String> dbList = client.getAllDatabases();

                        for (String db : dbList) {
                            LOG.info("db2 " + db);
                        }
                    } finally {
                        client.close();
                    }
                    return null;
                }
            });

        } catch (TException | IOException | InterruptedException e) {
            throw e;
        }
    }
    /**
     * Same proxy-user token flow without a job, listing databases through HiveMetaStoreClient
     * instead of the Thrift client.
     */
    private static void dzoneExample(HiveConf hiveConf) throws Exception {
        try {
            String proxyUser = "ec2-user";
            final String tokenServicePrefix = "InfoworkRreplicatorToken";
            final String tokenService = tokenServicePrefix + "destination";

            HiveMetaStoreClient tokenFetchingClient = new HiveMetaStoreClient(hiveConf);
            String tok = tokenFetchingClient.getDelegationToken(proxyUser, proxyUser);
            tokenFetchingClient.close();

            Token<DelegationTokenIdentifier> delegationToken = new Token<DelegationTokenIdentifier>();
            delegationToken.decodeFromUrlString(tok);
            delegationToken.setService(new Text(tokenService));

            UserGroupInformation ugi = UserGroupInformation.createProxyUser(proxyUser, UserGroupInformation.getCurrentUser());
            ugi.addToken(delegationToken);

            ugi.doAs(new PrivilegedExceptionAction<Void>() {
                public Void run() throws TException {

                    hiveConf.set("hive.metastore.token.signature", tokenService);
                    HiveMetaStoreClient client = new HiveMetaStoreClient(hiveConf);
                    List<String> dbList = client.getAllDatabases();

                    for (String db : dbList) {
                        LOG.info("db" + db);
                    }
                    return null;
                }
            });

        } catch (TException | IOException | InterruptedException e) {
            throw e;
        }
    }


    /**
     * Attaches a token built from a URL-safe string to the given user under the given service
     * name.
     */
    public static void setTokenStr(UserGroupInformation ugi, String tokenStr, String tokenService) throws IOException {
        ugi.addToken(createToken(tokenStr, tokenService));
    }

    /**
     * The same decode-and-tag steps the methods above perform inline; token selectors match on the
     * service name set here.
     */
    private static Token<DelegationTokenIdentifier> createToken(String tokenStr, String tokenService) throws IOException {
        Token<DelegationTokenIdentifier> delegationToken = new Token<DelegationTokenIdentifier>();
        delegationToken.decodeFromUrlString(tokenStr);
        delegationToken.setService(new Text(tokenService));
        return delegationToken;
    }

    /**
     * Supplies the keys read when ThriftHiveMetastoreClient is built in the driver and mappers;
     * secured_cluster_properties is a semicolon-separated list of key=value pairs, the same format
     * ThriftTest parses.
     */
    private static void configure(Configuration configuration) {

        configuration.set("metastore.host", "metastore-host.example");
        configuration.setInt("metastore.port", 9083);
        configuration.set("metastore.name", "dest");
        configuration.set("secured_cluster_properties", "hive.metastore.kerberos.principal=hive/metastore-host.example@REALM.EXAMPLE;hive.metastore.sasl.enabled=true;hadoop.rpc.protection=privacy;hive.server2.thrift.sasl.qop=auth");
        configuration.setBoolean("is.ssl.enabled", true);

    }

    /**
     * Looks up the class-file resource of the FileSystem implementation, whose URL shows the jar
     * that class was loaded from.
     */
    private static void printJarLoc(FileSystem fs) {
        Class klass = fs.getClass();
        System.out.println("Class name " + klass);
        // get the location
        URL location = klass.getResource('/' + klass.getName().replace('.', '/') + ".class");
        System.out.println("jar loc " + location.toString());

    }

    /**
     * Reads the default principal from IWConf, throwing IWException when Kerberos is disabled or
     * the value is null or empty.
     */
    private static String getIWKerberosPrincipal() {
        if (!AuthenticationUtil.isKerberosEnabled()) {
            //we shouldn't be here ideally...
            throw new IWException("Invalid call. Should not have reached");
        }
        String kerberosPrincipal = IWConf.getConfig().getString("iw_security_kerberos_default_principal");
        if (kerberosPrincipal == null || kerberosPrincipal.isEmpty()) {
            throw new IWException("Could not resolve default principal");
        }
        return kerberosPrincipal;
    }

    /**
     * A null signature becomes an empty Text, so it can only match a token with an empty service.
     * Returns the chosen metastore token in URL-safe form, or null when no token in the user's
     * credentials matches.
     */
    public static String getTokenStrForm(String tokenSignature, UserGroupInformation ugi) throws IOException {
            LOG.info("username at mapper " + ugi.getUserName());
            Token<? extends TokenIdentifier> token = new DelegationTokenSelector()
                    .selectToken(
                            tokenSignature == null ? new Text() : new Text(tokenSignature),
                            ugi.getTokens());
            return token != null ? token.encodeToUrlString() : null;

    }

}
