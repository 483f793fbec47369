/*
 * Contract for a database table definition: its name and the SQL that creates or upgrades it.
 */
package com.ibm.mobile.services.push.db;

public interface Entity{
	
	String getCreateQuery();
	String getTableName();
	String getUpgradeQuery();
}
