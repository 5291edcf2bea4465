/*
 * Holds one audit log row: its id, its command type, and the objects its command wrote.
 * AuditLogReader builds the entry and then feeds rows through addOutput. addOutput keeps only
 * tables, partitions and directories, and ChangedObject checks each name's '@'-separated shape
 * before it is stored. The outputs list is mutable and is returned directly, so the reader and
 * callers share it.
 */
package milerix.replicator.incremental.auditlog;

import java.util.ArrayList;
import java.util.List;

/**
 * One audit log row with the objects its command wrote.
 */
public class AuditLogEntry {
    /**
     * PATH covers both DFS_DIR and LOCAL_DIR rows, so the two kinds of directory cannot be told
     * apart afterwards.
     */
    public enum ObjectType { TABLE, PARTITION, PATH }

    /**
     * A written object; name is "db@table", "db@table@partition" or a path.
     */
    public static class ChangedObject {
        private final ObjectType type;
        private final String name;

        public ChangedObject(ObjectType type, String name) throws AuditLogEntryException {
            // The limit of -1 keeps trailing empty parts, so "db@" counts as 2 parts and "db@t@"
            // as 3. PATH names are not checked.
            int parts = name.split("@", -1).length;
            // For example "db@t" passes as a TABLE, while "db@t@ds=1" as a TABLE fails with 3
            // parts.
            if ((type == ObjectType.TABLE && parts != 2) || (type == ObjectType.PARTITION && parts != 3)) {
                throw new AuditLogEntryException("Malformed " + type + " name: " + name);
            }
            this.type = type;
            this.name = name;
        }

        public ObjectType getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getDbName() {
            // For a PATH name with no '@', this returns the whole path.
            return name.split("@")[0];
        }

        public String getTableName() {
            return name.split("@")[1];
        }

        public String getPartitionName() {
            // This is meaningful only for PARTITION names, since a two-part table name has no
            // third element.
            return name.split("@")[2];
        }
    }

    private final long id;
    private final String commandType;
    /**
     * Outputs keep the order in which addOutput receives them.
     */
    private final List<ChangedObject> outputs = new ArrayList<>();

    public AuditLogEntry(long id, String commandType) {
        this.id = id;
        this.commandType = commandType;
    }

    public long getId() {
        return id;
    }

    public String getCommandType() {
        return commandType;
    }

    public List<ChangedObject> getOutputs() {
        return outputs;
    }

    /**
     * Adds an object row of the given Hive entity type; types that are not tables, partitions or
     * directories (databases, functions, dummy partitions) are left out.
     */
    public void addOutput(String entityType, String name) throws AuditLogEntryException {
        // A malformed table or partition name throws from the ChangedObject constructor, and
        // nothing is added for that row.
        switch (entityType) {
            case "TABLE":
                outputs.add(new ChangedObject(ObjectType.TABLE, name));
                break;
            case "PARTITION":
                outputs.add(new ChangedObject(ObjectType.PARTITION, name));
                break;
            case "DFS_DIR":
            case "LOCAL_DIR":
                outputs.add(new ChangedObject(ObjectType.PATH, name));
                break;
            // Any other entity type is silently ignored rather than rejected.
            default:
                break;
        }
    }
}
