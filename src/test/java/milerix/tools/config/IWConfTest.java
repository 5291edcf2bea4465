package milerix.tools.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import milerix.testsupport.TestEnv;

import org.junit.BeforeClass;
import org.junit.Test;

/** The lookups the jobs rest on: a missing key is null, a default stands in, a job-specific key falls back. */
public class IWConfTest {

    @BeforeClass
    public static void start() throws Exception {
        TestEnv.start("td_export_mr_map_mem_mb=2048");
    }

    @Test
    public void lookupsAndFallbackKey() {
        IWConf.Conf conf = IWConf.getConfig();
        assertNull(conf.getString("no_such_key"));
        assertEquals("0.3", conf.getString("iw_jobs_default_mr_io_sort_ratio", "0.3"));
        assertEquals(1024, conf.getInt("iw_jobs_default_mr_map_mem_mb"));
        assertEquals("2048", conf.getStringDefaultKey("td_export_mr_map_mem_mb", "iw_jobs_default_mr_map_mem_mb"));
        assertEquals("1024", conf.getStringDefaultKey("phoenix_export_mr_map_mem_mb", "iw_jobs_default_mr_map_mem_mb"));
        assertEquals(conf, IWConf.getStaticConf());
    }
}
