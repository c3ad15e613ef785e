package de.eq3.cbcs.devicedescription;

/**
 * The logical data type of a parameter, as the backends see its value. The
 * constant names are the dataType values of the parameter catalogue.
 */
public enum LogicalType {
	ACTION,
	BOOLEAN,
	ENUM,
	FLOAT,
	INTEGER,
	LONG,
	STRING
}
