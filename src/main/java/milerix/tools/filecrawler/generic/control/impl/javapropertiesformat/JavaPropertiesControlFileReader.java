/*
 * Reads a control file in Java properties format and builds one ControlFileVariable for each
 * recognized key. The keys count, checksum and size each get their matching validator, and other
 * keys are only logged. The table object is not used.
 */
package milerix.tools.filecrawler.generic.control.impl.javapropertiesformat;

import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.filecrawler.generic.control.api.ControlFileReader;
import milerix.tools.filecrawler.generic.control.api.ControlFileVariable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class JavaPropertiesControlFileReader extends ControlFileReader{
	
	public static final Logger LOG = Logger.getLogger(JavaPropertiesControlFileReader.class);

	@Override
	public List<ControlFileVariable> read(InputStream controlFileStream,DBObject tableObj) {
		List<ControlFileVariable> variables = new ArrayList<>();
		Properties prop = new Properties();
		try {
			// A read failure is wrapped in the unchecked IWException, so callers get an exception
			// rather than an empty list.
			prop.load(controlFileStream);
		} catch (IOException e) {
			throw new IWException(e);
		}
		// Properties iteration order is unspecified, so the list order may differ from the file.
		// The entry "count=100" yields a variable named count with the string value "100", checked
		// by CountValidator.
		for(Map.Entry<Object,Object> props : prop.entrySet()){
			if("count".equals(props.getKey()))
				variables.add(new ControlFileVariable((String)props.getKey(), props.getValue(), new CountValidator()));
			else if ("checksum".equals(props.getKey()))
				variables.add(new ControlFileVariable((String)props.getKey(), props.getValue(), new CksumValidator()));
			else if ("size".equals(props.getKey()))
				variables.add(new ControlFileVariable((String)props.getKey(), props.getValue(), new FilesizeValidator()));
			else
				LOG.info(props.getKey().toString() + " validation not supported");
		}
		return variables;
	}

}
