// Stand-in for Sqoop 1.4.7's org.apache.sqoop.Sqoop (the platform's patched Sqoop): holds the configuration and the
// options a tool parses into.
package org.apache.sqoop;

import com.cloudera.sqoop.SqoopOptions;
import com.cloudera.sqoop.tool.SqoopTool;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.conf.Configuration;

public class Sqoop extends Configured {
	private final SqoopOptions options = new SqoopOptions();

	public Sqoop(SqoopTool tool, Configuration conf) {
		super(conf);
	}

	public SqoopOptions getOptions() {
		return options;
	}
}
