/*
 * Filters tables with two optional regular expressions read in setConf, which must run before
 * accept. Full matches are required, so a whitelist of "sales\..*" accepts "sales.orders" but not
 * "sales2.orders".
 */
package milerix.replicator.incremental.filter;

import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;

/**
 * Accepts a table when "db.table" matches milerix.replicator.whitelist.regex (all tables when
 * unset) and neither "db.table" nor the table name matches milerix.replicator.blacklist.regex.
 */
public class RegexReplicationFilter implements ReplicationFilter {
    private Pattern whitelist;
    private Pattern blacklist;

    @Override
    public void setConf(Configuration conf) {
        String white = conf.get("milerix.replicator.whitelist.regex");
        String black = conf.get("milerix.replicator.blacklist.regex");
        // An invalid pattern throws PatternSyntaxException here, at configuration time.
        whitelist = white == null ? null : Pattern.compile(white);
        blacklist = black == null ? null : Pattern.compile(black);
    }

    @Override
    public boolean accept(String dbName, String tableName) {
        String name = dbName + "." + tableName;
        // The whitelist is tested only against "db.table", so a bare table-name pattern matches
        // nothing.
        if (whitelist != null && !whitelist.matcher(name).matches()) {
            return false;
        }
        // A blacklist hit on either form rejects the table. For example "tmp_.*" rejects
        // "db.tmp_x" through the table name alone.
        return blacklist == null
                || !(blacklist.matcher(name).matches() || blacklist.matcher(tableName).matches());
    }
}
