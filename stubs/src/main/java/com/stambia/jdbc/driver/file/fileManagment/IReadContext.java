// Stands in for the host designer's file driver: what a filter set may ask of the read in progress.
package com.stambia.jdbc.driver.file.fileManagment;

public interface IReadContext {

	int position();

	long startTimeStamp();
}
