/*
 * Spring configuration defining two JPA setups, one for the source database (persistence unit
 * src_pu) and one for the target (dst_pu), each an entity manager factory plus a transaction
 * manager built on it. It scans the dao and service packages, whose beans use these units.
 * Connection settings come from PropertiesReader and are captured into static fields when the
 * class is first loaded.
 */
package milerix.sentry.migration.config;

import milerix.sentry.migration.utils.PropertiesReader;

import java.util.Properties;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ComponentScans;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalEntityManagerFactoryBean;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
@ComponentScans({
        @ComponentScan("milerix.sentry.migration.dao"),
        @ComponentScan("milerix.sentry.migration.service")
})
public class AppConfig {

    static Properties sourceProperties = PropertiesReader.getSourceProperties();

    static Properties targetProperties = PropertiesReader.getTargetProperties();

    @Bean(name = "forSrc")
    public LocalEntityManagerFactoryBean getEntityManagerFactoryBeanSrc() {

        LocalEntityManagerFactoryBean factoryBean = new LocalEntityManagerFactoryBean();
        // Passed as JPA properties for the src_pu unit; the unit name must match the one the DAO
        // injects with @PersistenceContext.
        factoryBean.setJpaProperties(sourceProperties);
        factoryBean.setPersistenceUnitName("src_pu");

        return factoryBean;
    }

    @Bean(name = "forSrcTx")
    public JpaTransactionManager getJpaTransactionManagerSrc() {
        JpaTransactionManager transactionManager = new JpaTransactionManager();
        // Inside a @Configuration class this call returns the container's forSrc bean rather than
        // building a new factory.
        transactionManager.setEntityManagerFactory(getEntityManagerFactoryBeanSrc().getObject());
        return transactionManager;
    }

    @Bean(name = "forDst")
    public LocalEntityManagerFactoryBean getEntityManagerFactoryBeanDst() {

        LocalEntityManagerFactoryBean factoryBean = new LocalEntityManagerFactoryBean();
        factoryBean.setJpaProperties(targetProperties);
        factoryBean.setPersistenceUnitName("dst_pu");

        return factoryBean;
    }


    @Bean(name = "forDstTx")
    public JpaTransactionManager getJpaTransactionManagerDst() {
        JpaTransactionManager transactionManager = new JpaTransactionManager();
        transactionManager.setEntityManagerFactory(getEntityManagerFactoryBeanDst().getObject());
        return transactionManager;
    }


}
