/*
 * Wraps the default Bluetooth adapter for discovery, bonding and bond-state checks, returning int
 * status codes and leaving the text of any failure in errorMessage. startDiscovery stores the
 * three labels that reportDevice later uses as property names when it raises an asynchronous form
 * event for each device; notifyDiscoveryFinished raises a second event type. bondDevice resets the
 * shared bondResult to 0 and blocks the calling thread, polling every 250 ms until another thread
 * sets the field nonzero.
 */
package com.milerel.kclientlibv40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.util.concurrent.atomic.AtomicInteger;

public class BluetoothHelper
{
	public String errorMessage = "";

	String addressLabel = "";
	String nameLabel = "";
	String bondedLabel = "";
	
	/**
	 * Null until the first bondDevice call. After that, 0 means bonding is pending, -1 means it
	 * failed, and any other value is taken as success.
	 */
	AtomicInteger bondResult = null;
	
	/**
	 * Returns 0 on success, or -13 if the adapter is disabled or discovery throws. The labels are
	 * stored only after the enabled check, so a call on a disabled adapter keeps the earlier
	 * labels.
	 */
	public int startDiscovery(String addressLabel, String nameLabel, String bondedLabel)
	{
    	BluetoothAdapter bluetoothAdapter;

    	bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    if (bluetoothAdapter.isEnabled() == false)
	    {
            errorMessage = "Bluetooth Adapter is disabled!";
            return -13;
	    }

	    this.addressLabel = addressLabel;
	    this.nameLabel = nameLabel;
	    this.bondedLabel = bondedLabel;
	    
	    try
	    {
	    	// Cancelling a scan that is already running makes this call restart discovery instead
	    	// of joining it.
	    	if (bluetoothAdapter.isDiscovering())
	    	{
	    		bluetoothAdapter.cancelDiscovery();
	    	}
	    	
	    	bluetoothAdapter.startDiscovery();
	    }
	    catch (Exception e)
	    {
            errorMessage = CUtil.exceptionText(e);
            return -13;
	    }

	    return 0;
	}
	
	public int cancelDiscovery()
	{
    	BluetoothAdapter bluetoothAdapter;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	
	    try
	    {
	    	bluetoothAdapter.cancelDiscovery();
	    }
	    catch (Exception e)
	    {
            errorMessage = CUtil.exceptionText(e);
            return -13;
	    }
	    
	    return 0;
	}
		
	public void reportDevice(BluetoothDevice device)
	{
		// Devices are dropped without an event unless the main app has enabled the device-found
		// event.
		if (CDadosCarregados.mainApp.btDeviceFoundEnabled)
		{
			String [] propNames = new String [3]; 
			String [] propValues = new String [3];
			boolean [] propFiltered = new boolean [3];
			
			propNames[0] = addressLabel;
			propValues[0] = device.getAddress();
			propFiltered[0] = true;
			
			propNames[1] = nameLabel;
			propValues[1] = device.getName();
			propFiltered[1] = true;
			
			propNames[2] = bondedLabel;
			// Only BOND_BONDED gives "1"; a device still in the middle of bonding reports "0".
			propValues[2] = (device.getBondState() == BluetoothDevice.BOND_BONDED) ? "1" : "0";
			propFiltered[2] = false;
			
			FormEventLogger eventRecord = new FormEventLogger(CDadosCarregados.mainApp.handler, CDadosCarregados.mainApp);
			eventRecord.synchronous = false;
			eventRecord.raiseEvent(CDadosCarregados.mainApp.formId, -2, "S_(15)", propNames, propValues, propFiltered, null);
		}		
	}
	
	public void notifyDiscoveryFinished()
	{
		if (CDadosCarregados.mainApp.btDiscoveryFinishedEnabled)
		{
			FormEventLogger eventRecord = new FormEventLogger(CDadosCarregados.mainApp.handler, CDadosCarregados.mainApp);
			eventRecord.synchronous = false;
			eventRecord.raiseEvent(CDadosCarregados.mainApp.formId, -2, "S_(16)");
		}
	}
	
	
	/**
	 * Returns 0 when bonded. Returns -702 with no shared adapter, -703 for a disabled adapter, bad
	 * address, API below 19 or failed createBond, and -1 for bond failure or any exception. The
	 * wait has no timeout.
	 */
	public int bondDevice(String address)
	{
        try
        {
        	//	Get the shared bluetooth adapter
        	BluetoothAdapter adapter = CDadosCarregados.bluetoothAdapter;
        	if (adapter == null)
        	{
                errorMessage = "Error retrieving Bluetooth Adapter instance!";
                return -702;
        	}

        	if (adapter.isEnabled() == false)
        	{
                errorMessage = "Bluetooth Adapter is disabled!";
                return -703;
            }

        	// For example, " aa-bb-cc-dd-ee-ff" becomes "AA:BB:CC:DD:EE:FF", the upper-case colon
        	// form that checkBluetoothAddress accepts.
        	address = address.replace('-', ':').toUpperCase().trim();
        	if (BluetoothAdapter.checkBluetoothAddress(address) == false)
        	{
                errorMessage = "Invalid Bluetooth MAC address!";
                return -703;
        	}
        	
        	BluetoothDevice device = adapter.getRemoteDevice(address);
        	if (device == null)
        	{
        		errorMessage = "Error connecting to Bluetooth device!";
        		return -703;
        	}
        	
        	// The counter is reset before the later checks, so a result left over from an earlier
        	// call cannot end this wait.
        	bondResult = new AtomicInteger(0);
        	
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        	{
				errorMessage = "This function requires Android V4.4 or higher (API level 19 - KITKAT)!";
				return -703;
        	}
        	
        	if (device.createBond() == false)
        	{
        		errorMessage = "Error initializing bond procedure!";
        		return -703;
        	}

        	//	Wait for bond procedure to complete (callback will set the result)
        	while (bondResult.get() == 0)
        	{
        		CUtil.sleepMillis(250);
        	}
        	// Any nonzero value other than -1 falls through as success.
        	if (bondResult.get() == -1)
        	{
        		errorMessage = "Bond procedure failed!";
        		return -1;
        	}
        	
        	return 0;
        }
        catch (Exception e)
        {
            errorMessage = CUtil.exceptionText(e);
            return -1;
        }	
	}
	
	/**
	 * Returns 0 with r_bonded set, or -702, -703 or -1 with r_bonded left untouched. Unlike
	 * bondDevice, it does not check that the adapter is enabled.
	 */
	public int queryBondState(String address, BooleanRef r_bonded)
	{
        try
        {
        	//	Get the shared bluetooth adapter
        	BluetoothAdapter adapter = CDadosCarregados.bluetoothAdapter;
        	if (adapter == null)
        	{
                errorMessage = "Error retrieving Bluetooth Adapter instance!";
                return -702;
        	}

        	address = address.replace('-', ':').toUpperCase().trim();
        	if (BluetoothAdapter.checkBluetoothAddress(address) == false)
        	{
                errorMessage = "Invalid Bluetooth MAC address!";
                return -703;
        	}
        	
        	//	If no device found for address, then is not paired
        	BluetoothDevice device = adapter.getRemoteDevice(address);
        	if (device == null)
        	{
        		r_bonded.value = false;
        	}
        	else
        	{
        		r_bonded.value = (device.getBondState() == BluetoothDevice.BOND_BONDED);
        	}
        	
        	return 0;
        }
        catch (Exception e)
        {
            errorMessage = CUtil.exceptionText(e);
            return -1;
        }	
	}
}
