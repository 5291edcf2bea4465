/*
 * Resolves a FormatUtils implementation from a format name and a FormatConfig. The overloads
 * differ only in where they get the format and the Impala flag: a fixed false flag, the global
 * config manager plus the table's storage format, or keys of a Hadoop Configuration. All of them
 * funnel into getFormatUtil(String, FormatConfig), which matches ORC, PARQUET, TEXT or TEXTFILE
 * case-insensitively.
 */
package milerix.tools.format;

import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.SerializationFormat;
import milerix.tools.config.IWConfigManager;
import milerix.tools.utils.IWUtil;

import java.lang.reflect.Constructor;

import org.apache.hadoop.conf.Configuration;

public class FormatUtilsFactory {

    public static FormatUtils getFormatUtil(String format) {

        // The flag is fixed at false, so this overload always uses DEFAULT.
        Boolean impalaSupport = false;
        FormatConfig formatConfig = impalaSupport ? FormatConfig.IMPALA_SUPPORT
                : FormatConfig.DEFAULT;
        return getFormatUtil(format, formatConfig);
    }

    public static FormatUtils getFormatUtil(DBObject tableObject) {

        Boolean impalaSupport = IWConfigManager.isClouderaImpalaSupportEnabled();
        FormatConfig formatConfig = impalaSupport ? FormatConfig.IMPALA_SUPPORT
                : FormatConfig.DEFAULT;

        // valueOf is case-sensitive and throws IllegalArgumentException for a stored format that
        // is not a constant name; name() then returns that same text.
        return getFormatUtil(SerializationFormat.valueOf(IWUtil.getStorageFormat(tableObject)).name(), formatConfig);
    }

    public static FormatUtils getFormatUtil(Configuration configuration) {

        // If milerix.serial.format is unset, the format is null and ends in the
        // unsupported-format exception.
        return getFormatUtil(configuration,
                configuration.get("milerix.serial.format"));
    }

    public static FormatUtils getFormatUtil(Configuration configuration,
                                            String format) {

        // The key defaults to false when absent, giving DEFAULT.
        Boolean impalaSupport = configuration.getBoolean(
                "cdh_impala_support", false);
        FormatConfig formatConfig = impalaSupport ? FormatConfig.IMPALA_SUPPORT
                : FormatConfig.DEFAULT;
        return getFormatUtil(format, formatConfig);
    }

    /**
     * A null or unknown format matches none of the comparisons and ends in the IWException below.
     */
    public static FormatUtils getFormatUtil(String format, FormatConfig formatConfig) {

        if (SerializationFormat.ORC.name().equalsIgnoreCase(format))
            return new OrcUtils();
        else if (SerializationFormat.PARQUET.name().equalsIgnoreCase(format)) {

            try {
                // The Parquet classes are loaded by name. The Impala path calls the constructor
                // that takes a FormatConfig. Otherwise the no-arg constructor is used, and the
                // Hdp3 class is chosen when either Hive's TimestampWritableV2 or Parquet's
                // ReadSupport is on the classpath.
                if (FormatConfig.IMPALA_SUPPORT.equals(formatConfig)) {
                    Class<?> clazz = Class.forName("milerix.tools.format.ParquetUtils");
                    Constructor<?> consWithArg = clazz
                            .getConstructor(new Class[]{FormatConfig.class});
                    return (FormatUtils) consWithArg
                            .newInstance(new Object[]{FormatConfig.IMPALA_SUPPORT});
                } else {
                    if (Hdp3WritableUtils.isHdp3() || Hdp3WritableUtils.isNewParquetSupported()) {
                        return (FormatUtils) Class.forName("milerix.tools.format.ParquetUtilsHdp3").newInstance();
                    }else{
                        return (FormatUtils) Class.forName("milerix.tools.format.ParquetUtils").newInstance();
                    }
                }
            } catch (Exception e) {
                // Every reflection failure is rethrown as a plain RuntimeException, not
                // IWException.
                throw new RuntimeException(e);
            }
        } else if (SerializationFormat.TEXT.name().equalsIgnoreCase(format))
            return new TextUtils();
        else if (SerializationFormat.TEXTFILE.name().equalsIgnoreCase(format))
            return new TextUtils();
        throw new IWException("Unsupported format " + format);
    }
}
