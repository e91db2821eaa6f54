package net.opentrends.openframe.services.configuration.springframework.beans.factory.config;

import java.util.Properties;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * Stand-in for openFrame's configurer: Spring's placeholder configurer that also answers getProperty
 */
public class HostPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {

	private Properties propietats;

	@Override
	protected void processProperties(ConfigurableListableBeanFactory beanFactory, Properties propietats) {
		this.propietats = propietats;
		super.processProperties(beanFactory, propietats);
	}

	public String getProperty(String clau) {
		return System.getProperty(clau, this.propietats.getProperty(clau));
	}
}
