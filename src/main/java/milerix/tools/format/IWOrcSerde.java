/*
 * A Hive SerDe that forwards every call to one OrcSerde owned by this object. Whatever initialize
 * sets on the delegate is what the later serialize, deserialize and inspector calls see.
 */
package milerix.tools.format;

import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.ql.io.orc.OrcSerde;
import org.apache.hadoop.hive.serde2.AbstractSerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.SerDeStats;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.io.Writable;

public class IWOrcSerde extends AbstractSerDe{

	/**
	 * Created with the wrapper and used for its whole life, so this wrapper keeps the same
	 * per-instance state as the OrcSerde it delegates to.
	 */
	OrcSerde orcSerde = new OrcSerde();
	@Override
	public Object deserialize(Writable writable) throws SerDeException{
		return orcSerde.deserialize(writable);
	}

	@Override
	public ObjectInspector getObjectInspector() throws SerDeException{
		return orcSerde.getObjectInspector();
	}

	@Override
	public SerDeStats getSerDeStats(){
		return orcSerde.getSerDeStats();
	}

	@Override
	public Class<? extends Writable> getSerializedClass() {
		return orcSerde.getSerializedClass();
	}

	@Override
	public void initialize(Configuration configuration, Properties properties) throws SerDeException{
		orcSerde.initialize(configuration, properties);
	}

	@Override
	public Writable serialize(Object obj, ObjectInspector inspector) throws SerDeException {
		return orcSerde.serialize(obj, inspector);
	}

}
