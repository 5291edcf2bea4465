/*
 * Checks a data file's checksum at the LOCAL stage. It runs the system cksum command and compares
 * the first output field with the expected value. Other stages pass without a check.
 */
package milerix.tools.filecrawler.generic.control.impl.javapropertiesformat;

import com.mongodb.DBObject;

import milerix.tools.filecrawler.generic.control.api.ControlVariableValidator;
import milerix.tools.filecrawler.generic.control.api.HostType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.log4j.Logger;

public class CksumValidator implements ControlVariableValidator {
	
	public static final Logger LOG = Logger.getLogger(CksumValidator.class);
	@Override
	public boolean validate(Object value, String dataFile, DBObject tableJson, HostType stage, Map<String, Object> fileInfo) {
		if(HostType.LOCAL.equals(stage)){
			LOG.info("validating checksum for " + dataFile + " at "+stage + ".");
			// The expected value must parse as a long, or NumberFormatException is thrown.
			long expectedCksum = Long.parseLong(value.toString());
			long cksum = getCksum(dataFile);
			if(expectedCksum != cksum){
				LOG.error("Error while validating file cksum for file " + dataFile +  ". The actual file cksum["+cksum+"] is not equal to the expected file cksum["+expectedCksum+"]");
				return false;
			}
		}
		//Stages against uncovered hosttype values also fallthrough to success;
		return true;
	}
	
	private long getCksum(String path) {

			StringBuffer output = new StringBuffer();
			try {
				ProcessBuilder pb = new ProcessBuilder("cksum", path);
				Process p = pb.start();
				try {
					p.waitFor();

					BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
					try {
						String line = "";
						while((line=reader.readLine())!=null) {
							output.append(line + "\n");
						}
					} finally {
						reader.close();
					}
				} finally {
					// All three streams are closed and the process is destroyed even when reading
					// throws, so its handles are released.
					p.getInputStream().close();
					p.getOutputStream().close();
					p.getErrorStream().close();
					p.destroy();
				}
			}catch(Exception e){
				LOG.error("Error while computing cksum for file " + path, e);
			}
			
			// cksum prints the checksum, byte count and file name separated by spaces, so the
			// output "1234 56 f.txt" yields 1234. If the command fails, the error is logged,
			// output stays empty and this parse throws NumberFormatException.
			return Long.parseLong(output.toString().split(" ")[0]);
	}
	
}
