/*
 * Specializes the shared join mapper for current-table rows: each emitted value is flagged as not
 * a patch, and the row schema is parsed from hive.schema.current.
 */
package milerix.discovery.schemachange.mapreduce;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;

public class CurrentDataMapper extends PatchJoinMapper {

	@Override
	public void setPatch() {
		value.isPatch(false);
	}

	@Override
	public TypeInfo getTypeInfo(Configuration conf) {
		return TypeInfoUtils.getTypeInfoFromTypeString(conf.get("hive.schema.current"));
	}

}
