/*
 * Selects between the two variants that the format utilities and the audit column types switch on.
 */
package milerix.tools.format;

public enum FormatConfig {
	IMPALA_SUPPORT, DEFAULT;
}
