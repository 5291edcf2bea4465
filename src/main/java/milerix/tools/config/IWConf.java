package milerix.tools.config;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.utils.IWPathUtil;

import java.io.File;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;

/**
 * The platform settings in $IW_HOME/conf/conf.properties, read once per process. A missing key
 * gives null from getString and getList, and the default where one is passed.
 */
public class IWConf {

    public static class Conf extends PropertiesConfiguration {
        /** The value of key, else the value of fallbackKey. */
        public String getStringDefaultKey(String key, String fallbackKey) {
            return containsKey(key) ? getString(key) : getString(fallbackKey);
        }
    }

    private static class Holder {
        static final Conf CONF = load();
    }

    private static Conf load() {
        String path = IWPathUtil.getIWConfHome() + "conf.properties";
        Conf conf = new Conf();
        try {
            new FileHandler(conf).load(new File(path));
        } catch (ConfigurationException e) {
            throw new IWException("Could not read " + path, e);
        }
        return conf;
    }

    public static Conf getConfig() {
        return Holder.CONF;
    }

    public static Conf getStaticConf() {
        return Holder.CONF;
    }
}
