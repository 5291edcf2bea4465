/*
 * A batch-id merge reducer that differs only in building each in-memory record from the map
 * value's payload through the output serde.
 */
package milerix.discovery.incremental;

import milerix.discovery.schemachange.mapreduce.MapValue;

import java.io.IOException;

import org.apache.hadoop.hive.serde2.SerDeException;

public class FileBatchIdBasedMergeReducer extends BatchidBasedMergeReducer {
  
  @Override
  protected Object getInMemObj(final MapValue mapValue) throws ClassNotFoundException, IOException, SerDeException {
    return formatUtils.toHiveObjFromDecompressed(mapValue.getRecord(), recordOip, helper.outSerde,
        null);
  }
}
