/*
 * Kinds of configuration entry, chosen from the path prefix in ConfigurationInfo.
 */
package com.beltavia.i4j.tm;

public enum ConfigurationType {
	LOCAL,
	RMI,
	REST
}
