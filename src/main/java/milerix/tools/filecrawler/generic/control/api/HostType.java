/*
 * Validation stages at which a control variable validator is called.
 */
package milerix.tools.filecrawler.generic.control.api;

public enum HostType {
	LOCAL,HDFS,HIVE
}
