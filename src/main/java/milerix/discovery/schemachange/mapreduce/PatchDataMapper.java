/*
 * Specializes the shared join mapper for patch rows: each emitted value is flagged as a patch, and
 * the row schema is parsed from hive.schema.patch.
 */
package milerix.discovery.schemachange.mapreduce;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;

public class PatchDataMapper extends PatchJoinMapper {

	@Override
	public void setPatch() {
		value.isPatch(true);
	}

	@Override
	public TypeInfo getTypeInfo(Configuration conf) {
		return TypeInfoUtils.getTypeInfoFromTypeString(conf.get("hive.schema.patch"));
	}

}
