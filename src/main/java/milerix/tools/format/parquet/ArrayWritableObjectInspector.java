package milerix.tools.format.parquet;

import java.util.Collections;

import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.StructTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;

/**
 * Inspector over the ArrayWritable rows Hive's Parquet support reads and writes.
 */
public class ArrayWritableObjectInspector extends org.apache.hadoop.hive.ql.io.parquet.serde.ArrayWritableObjectInspector {

	public ArrayWritableObjectInspector(StructTypeInfo rowTypeInfo) {
		super(rowTypeInfo);
	}

	public static ObjectInspector getObjectInspector(TypeInfo typeInfo) {
		if (typeInfo instanceof StructTypeInfo) {
			return new ArrayWritableObjectInspector((StructTypeInfo) typeInfo);
		}
		// Hive builds the inspector of any other type as the field inspector of a struct
		StructTypeInfo wrapper = (StructTypeInfo) TypeInfoFactory.getStructTypeInfo(
				Collections.singletonList("f"), Collections.singletonList(typeInfo));
		return new ArrayWritableObjectInspector(wrapper).getAllStructFieldRefs().get(0).getFieldObjectInspector();
	}
}
