/*
 * Checks which of four fixed db.table names RegexReplicationFilter accepts under given whitelist
 * and blacklist regexes.
 */
package milerix.replicator.incremental.filter;

import static org.junit.Assert.assertEquals;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

/** Which tables the launcher replicates: the UI's whitelist of "db.table" names and its blacklist regexes. */
public class RegexReplicationFilterTest {
    /**
     * Configuration(false) loads no default resources, so only the keys set here exist, and a null
     * argument leaves its key unset. Accepted names are returned space-separated in the array's
     * order.
     */
    private static String accepted(String white, String black) {
        Configuration conf = new Configuration(false);
        if (white != null) conf.set("milerix.replicator.whitelist.regex", white);
        if (black != null) conf.set("milerix.replicator.blacklist.regex", black);
        RegexReplicationFilter filter = new RegexReplicationFilter();
        filter.setConf(conf);
        StringBuilder result = new StringBuilder();
        for (String name : new String[] {"sales.orders", "sales.tmp_orders", "hr.people", "xsales.orders"}) {
            if (filter.accept(name.split("\\.")[0], name.split("\\.")[1])) result.append(name).append(' ');
        }
        return result.toString().trim();
    }

    @Test
    public void whitelistMatchesWholeNamesAndBlacklistMatchesTheTableNameToo() {
        assertEquals("sales.orders sales.tmp_orders hr.people xsales.orders", accepted(null, null));
        assertEquals("sales.orders sales.tmp_orders", accepted("sales.orders|sales.tmp_orders", null));
        // xsales.orders is rejected, so the whitelist must match the whole db.table name.
        assertEquals("sales.orders sales.tmp_orders", accepted("sales\\..*", null));
        // sales.tmp_orders is rejected although tmp_.* doesn't match the whole name, so the
        // blacklist is also tried on the table name alone.
        assertEquals("sales.orders hr.people xsales.orders", accepted(null, "tmp_.*"));
        assertEquals("sales.orders xsales.orders", accepted(null, "tmp_.*|hr\\..*"));
        // A blacklist match wins over a whitelist match.
        assertEquals("sales.orders", accepted("sales\\..*", "tmp_.*"));
    }
}
