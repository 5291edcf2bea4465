/*
 * Builds, for each instance, a map from lower-cased audit column names to Hive TypeInfo. The
 * constructor fills the map once from the given FormatConfig, and getMapping exposes it read-only.
 * The row, flag and timestamp columns always get the same types. The four date columns are
 * timestamp under IMPALA_SUPPORT and date under DEFAULT.
 */
package milerix.tools.format;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import milerix.tools.ExceptionHandling.IWException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;

public class AuditColHiveTypeMapping {

	/**
	 * Read by the switch in initAuditColumnMapping, so it must be assigned before that method
	 * runs, as the constructor does.
	 */
	private FormatConfig formatConfig;
	/**
	 * Held per instance and filled from this instance's FormatConfig.
	 */
	private final HashMap<String, TypeInfo> auditCols = new HashMap<>();

	public AuditColHiveTypeMapping(FormatConfig formatConfig) {
		// Rejecting null here also keeps the enum switch below from throwing NullPointerException.
		Preconditions.checkNotNull(formatConfig);
		this.formatConfig = formatConfig;
		// The field initializer has just created an empty map, so this test always passes and the
		// mapping is built exactly once per instance.
		if (MapUtils.isEmpty(auditCols)) {
			initAuditColumnMapping();
		}
	}

	/**
	 * Get mapping from audit column name to hive type.
	 */
	public Map<String, TypeInfo> getMapping() {
		// Read-only view of this instance's map, not a copy.
		return Collections.unmodifiableMap(auditCols);
	}

	/**
	 * Create instance with required format config.
	 */
	public static AuditColHiveTypeMapping instance(FormatConfig formatConfig) {
		// Each call builds a new instance with its own map; nothing is cached across calls.
		return new AuditColHiveTypeMapping(formatConfig);
	}

	/**
	 * Initialize mapping from audit column name to hive type.
	 */
	@VisibleForTesting
	void initAuditColumnMapping() {
		// Keys are stored lower-cased, so callers must look up lower-case names, for example
		// "ziw_row_id".
		auditCols.put("ZIW_ROW_ID".toLowerCase(),
				TypeInfoFactory.getPrimitiveTypeInfo("string"));
		auditCols.put("ZIW_ACTIVE".toLowerCase(),
				TypeInfoFactory.getPrimitiveTypeInfo("string"));
		auditCols.put("ZIW_IS_DELETED".toLowerCase(),
				TypeInfoFactory.getPrimitiveTypeInfo("string"));
		auditCols.put("ZIW_STATUS_FLAG".toLowerCase(),
				TypeInfoFactory.getPrimitiveTypeInfo("string"));
		auditCols.put("ZIW_SOURCE_START_TIMESTAMP".toLowerCase(),
				TypeInfoFactory.getPrimitiveTypeInfo("timestamp"));
		auditCols.put("ZIW_TARGET_START_TIMESTAMP".toLowerCase(),
				TypeInfoFactory.getPrimitiveTypeInfo("timestamp"));
		auditCols.put("ZIW_SOURCE_END_TIMESTAMP".toLowerCase(),
				TypeInfoFactory.getPrimitiveTypeInfo("timestamp"));
		auditCols.put("ZIW_TARGET_END_TIMESTAMP".toLowerCase(),
				TypeInfoFactory.getPrimitiveTypeInfo("timestamp"));

		// This switch decides only the four date columns; the eight entries above are the same
		// under both configs.
		switch (formatConfig) {
		case IMPALA_SUPPORT:
			auditCols.put("ZIW_SOURCE_START_DATE".toLowerCase(),
					TypeInfoFactory.getPrimitiveTypeInfo("timestamp"));
			auditCols.put("ZIW_TARGET_START_DATE".toLowerCase(),
					TypeInfoFactory.getPrimitiveTypeInfo("timestamp"));
			auditCols.put("ZIW_SOURCE_END_DATE".toLowerCase(),
					TypeInfoFactory.getPrimitiveTypeInfo("timestamp"));
			auditCols.put("ZIW_TARGET_END_DATE".toLowerCase(),
					TypeInfoFactory.getPrimitiveTypeInfo("timestamp"));
			break;
		case DEFAULT:
			auditCols.put("ZIW_SOURCE_START_DATE".toLowerCase(),
					TypeInfoFactory.getPrimitiveTypeInfo("date"));
			auditCols.put("ZIW_TARGET_START_DATE".toLowerCase(),
					TypeInfoFactory.getPrimitiveTypeInfo("date"));
			auditCols.put("ZIW_SOURCE_END_DATE".toLowerCase(),
					TypeInfoFactory.getPrimitiveTypeInfo("date"));
			auditCols.put("ZIW_TARGET_END_DATE".toLowerCase(),
					TypeInfoFactory.getPrimitiveTypeInfo("date"));
			break;
		// Only reached if FormatConfig gains a constant that has no case here.
		default:
			throw new IWException("Unsupported Format config : " + formatConfig);
		}

	}
}
