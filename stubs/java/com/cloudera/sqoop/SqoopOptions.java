// Stand-in for Sqoop 1.4.7's com.cloudera.sqoop.SqoopOptions (the platform's patched Sqoop): the parsed options of one
// import or export run, as option name -> value ("" for a flag).
package com.cloudera.sqoop;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

public class SqoopOptions {
	private Configuration conf;
	private final Map<String, String> values = new LinkedHashMap<>();

	public Configuration getConf() {
		return conf;
	}

	public void setConf(Configuration conf) {
		this.conf = conf;
	}

	public Map<String, String> getValues() {
		return values;
	}

	public String get(String option) {
		return values.get(option);
	}

	public boolean has(String option) {
		return values.containsKey(option);
	}
}
