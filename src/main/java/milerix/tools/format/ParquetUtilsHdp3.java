package milerix.tools.format;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * The Parquet FormatUtils chosen by name where Hive 3 (TimestampWritableV2) and org.apache.parquet
 * are present. hasData and getFormatConfig are declared here because callers look them up with
 * getDeclaredMethod.
 */
public class ParquetUtilsHdp3 extends ParquetUtils {

	@Override
	public FormatConfig getFormatConfig() {
		return super.getFormatConfig();
	}

	@Override
	public boolean hasData(Path path, FileSystem fs) throws IOException {
		return super.hasData(path, fs);
	}
}
