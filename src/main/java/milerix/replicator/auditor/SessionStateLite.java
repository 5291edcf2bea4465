/*
 * Snapshots what auditing needs from a command: its text, a command type, an optional query id, a
 * copy of the Hive configuration and, for planned queries, a copy of the MapRedStats map. The
 * copies are taken at construction, so later changes to the session's configuration or map do not
 * show through, though the MapRedStats values themselves are shared.
 */
package milerix.replicator.auditor;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.MapRedStats;
import org.apache.hadoop.hive.ql.QueryPlan;
import org.apache.hadoop.hive.ql.session.SessionState;

/**
 Lightweight copy of the session information needed for auditing a command.
 */
class SessionStateLite {
    private String cmd;
    private String commandType;
    private String queryId;

    private HiveConf conf;
    private Map<String, MapRedStats> mapRedStats;

    /**
     * Used for commands without a QueryPlan, so queryId and mapRedStats stay null and readers must
     * allow for that.
     */
    public SessionStateLite(String cmd, HiveOperation hiveOperation, HiveConf conf) {
        this.cmd = cmd;
        this.commandType = hiveOperation.name();
        this.conf = new HiveConf(conf);
        this.queryId=null;
        this.mapRedStats = null;
    }

    /**
     * Reads the current thread's SessionState, so it must run on a thread that has a session set.
     */
    public SessionStateLite(QueryPlan queryPlan) {
        SessionState sessionState = SessionState.get();

        this.conf = new HiveConf(sessionState.getConf());
        this.cmd = queryPlan.getQueryStr();
        this.commandType = queryPlan.getOperationName();
        this.queryId=queryPlan.getQueryId();
        this.mapRedStats = new HashMap<String, MapRedStats>(sessionState.getMapRedStats());
    }

    String getCmd() {
        return cmd;
    }

    String getCommandType() {
        return commandType;
    }

    String getQueryId(){return queryId;}

    HiveConf getConf() {
        return conf;
    }

    Map<String, MapRedStats> getMapRedStats() {
        return mapRedStats;
    }
}
