/*
 * Callbacks invoked on the polling thread for each status and reading.
 */
package fr.dorlalix.marina.serial;

import fr.dorlalix.marina.model.Values;

public interface IModbusListener {

	void statusChanged(DaemonReader.STATUS status);

	void statusReadedValues(Values value);
}
