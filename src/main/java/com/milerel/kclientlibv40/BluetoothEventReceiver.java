package com.milerel.kclientlibv40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the Bluetooth broadcasts to a BluetoothHelper: each found device to reportDevice, the end
 * of discovery to notifyDiscoveryFinished, and the end of a bond procedure to bondResult, 1 when
 * bonded and -1 when it fell back to no bond. The app registers it for ACTION_FOUND,
 * ACTION_DISCOVERY_FINISHED and ACTION_BOND_STATE_CHANGED.
 */
public class BluetoothEventReceiver extends BroadcastReceiver
{
	BluetoothHelper helper;

	public BluetoothEventReceiver(BluetoothHelper helper)
	{
		this.helper = helper;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (BluetoothDevice.ACTION_FOUND.equals(action))
		{
			helper.reportDevice(intent.<BluetoothDevice>getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		}
		else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
		{
			helper.notifyDiscoveryFinished();
		}
		else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action) && (helper.bondResult != null))
		{
			int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
			if (state == BluetoothDevice.BOND_BONDED)
			{
				helper.bondResult.set(1);
			}
			else if (state == BluetoothDevice.BOND_NONE)
			{
				helper.bondResult.set(-1);
			}
		}
	}
}
