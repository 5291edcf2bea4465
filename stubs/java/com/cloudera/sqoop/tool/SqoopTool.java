// Stand-in for Sqoop 1.4.7's com.cloudera.sqoop.tool.SqoopTool as the platform's patched Sqoop had it: the tools by
// name, and option parsing that accepts exactly the options a tool declares (with their --iw-* ones).
package com.cloudera.sqoop.tool;

import com.cloudera.sqoop.SqoopOptions;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.sqoop.tool.ImportTool;

public abstract class SqoopTool {

	public static Configuration loadPlugins(Configuration conf) {
		return conf;
	}

	/** The import tool; null for any other name (the export side is not part of this stand-in). */
	public static SqoopTool getTool(String name) {
		return "import".equals(name) ? new ImportTool() : null;
	}

	/** Option name to number of values it takes (0 for a flag). */
	protected abstract Map<String, Integer> getOptionArity();

	public abstract int run(SqoopOptions options);

	public SqoopOptions parseArguments(String[] args, Configuration conf, SqoopOptions in, boolean useGenericOptions) {
		Map<String, Integer> arity = getOptionArity();
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("-D") && args[i].contains("=")) {
				String kv = args[i].substring(2);
				in.getConf().set(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
				continue;
			}
			Integer n = arity.get(args[i]);
			if (n == null)
				throw new IllegalArgumentException("Unrecognized argument: " + args[i]);
			if (i + n >= args.length)
				throw new IllegalArgumentException("Missing value for " + args[i]);
			in.getValues().put(args[i], n == 0 ? "" : args[++i]);
		}
		return in;
	}
}
