/*
 * Tests a Bluetooth helper against Robolectric's shadow adapter: starting, restarting and
 * cancelling discovery; found-device and discovery-finished broadcasts arriving at the main form
 * as logged events; bonding that completes on a bond-state broadcast; and bond-state queries.
 * setUp stores the shadow adapter and a form with id 1 in CDadosCarregados' static fields, where
 * the helper reads them. It also registers a BluetoothEventReceiver that wraps this same helper,
 * so broadcasts sent through the activity reach the helper under test. Each broadcast is delivered
 * only when broadcast() idles the main looper.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BluetoothHelperTest
{
	Activity activity;
	BluetoothAdapter adapter;
	/**
	 * The receiver registered in setUp wraps this instance, so state that a broadcast changes is
	 * the state the tests assert on.
	 */
	BluetoothHelper helper = new BluetoothHelper();
	CMyFormDlg mainForm;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Starts enabled so that startDiscovery and bondDevice get past their adapter check; the
		// tests switch it off to reach the error codes.
		shadowOf(adapter).setEnabled(true);
		CDadosCarregados.bluetoothAdapter = adapter;
		mainForm = new CMyFormDlg(activity, 1);
		CDadosCarregados.mainApp = mainForm;

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// The filter lists the three actions the tests send; a broadcast whose action is not
		// listed never reaches the receiver.
		activity.registerReceiver(new BluetoothEventReceiver(helper), filter, Context.RECEIVER_EXPORTED);
	}

	void broadcast(Intent intent)
	{
		activity.sendBroadcast(intent);
		// sendBroadcast only queues the intent; idling the main looper runs onReceive before this
		// returns, so the next assertion sees its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void found(BluetoothDevice device)
	{
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	@Test
	public void startsRestartsAndCancelsDiscovery()
	{
		assertEquals(0, helper.startDiscovery("addr", "name", "bonded"));
		assertTrue(adapter.isDiscovering());
		// A second start while discovery is already running still returns 0 and leaves discovery
		// on.
		assertEquals(0, helper.startDiscovery("addr", "name", "bonded"));
		assertTrue(adapter.isDiscovering());
		assertEquals(0, helper.cancelDiscovery());
		assertFalse(adapter.isDiscovering());

		shadowOf(adapter).setEnabled(false);
		assertEquals(-13, helper.startDiscovery("addr", "name", "bonded"));
		assertEquals("Bluetooth Adapter is disabled!", helper.errorMessage);
	}

	@Test
	public void foundDevicesAndTheEndOfDiscoveryReachTheMainForm()
	{
		BluetoothDevice bonded = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(bonded).setName("Printer");
		shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
		BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(other).setBondState(BluetoothDevice.BOND_BONDING);
		helper.startDiscovery("addr", "name", "bonded");

		// This first found arrives while btDeviceFoundEnabled still has its default value; the
		// final count of 3 shows that it raised no event, and neither did the first finished
		// broadcast sent with its flag false.
		found(bonded);
		mainForm.btDeviceFoundEnabled = true;
		mainForm.btDiscoveryFinishedEnabled = false;
		found(bonded);
		found(other);
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		mainForm.btDiscoveryFinishedEnabled = true;
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

		assertEquals(3, mainForm.events.size());
		FormEventLogger.Event first = mainForm.events.get(0);
		assertEquals("S_(15)", first.code);
		assertEquals(1, first.formId);
		assertArrayEquals(new String[] { "addr", "name", "bonded" }, first.propNames);
		// The property names are the three arguments given to startDiscovery, paired with the
		// device's address, name, and "1" for BOND_BONDED.
		assertArrayEquals(new String[] { "00:11:22:33:44:55", "Printer", "1" }, first.propValues);
		// BOND_BONDING counts as not bonded and is reported as "0".
		assertEquals("0", mainForm.events.get(1).propValues[2]);
		assertEquals("S_(16)", mainForm.events.get(2).code);
	}

	@Test
	public void bondsADeviceOnceTheBondBroadcastArrives() throws Exception
	{
		BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:00:11:22");
		// This makes createBond succeed on the shadow, so bondDevice goes on to wait for the
		// bond-state broadcast instead of failing early.
		shadowOf(device).setCreatedBond(true);
		ExecutorService background = Executors.newSingleThreadExecutor();

		// Addresses written with dashes or in lower case are both accepted; the outcome comes from
		// the broadcast's EXTRA_BOND_STATE: BONDED gives 0, NONE gives -1 with an error message.
		assertEquals(0, bondWith(background, "aa-bb-cc-00-11-22", BluetoothDevice.BOND_BONDED));
		assertEquals(-1, bondWith(background, "aa:bb:cc:00:11:22", BluetoothDevice.BOND_NONE));
		assertEquals("Bond procedure failed!", helper.errorMessage);
		background.shutdown();

		// A malformed address and a disabled adapter both give -703; a null adapter gives -702.
		assertEquals(-703, helper.bondDevice("not an address"));
		shadowOf(adapter).setEnabled(false);
		assertEquals(-703, helper.bondDevice("AA:BB:CC:00:11:22"));
		CDadosCarregados.bluetoothAdapter = null;
		assertEquals(-702, helper.bondDevice("AA:BB:CC:00:11:22"));
	}

	/**
	 * bondDevice blocks until the bond broadcast arrives, so it runs on the background thread
	 * while this thread sends the broadcast.
	 */
	int bondWith(ExecutorService background, String address, int state) throws Exception
	{
		AtomicInteger before = helper.bondResult;
		Future<Integer> result = background.submit(() -> helper.bondDevice(address));
		// The check compares references: the loop waits until bondDevice has put a new
		// AtomicInteger in bondResult, so the broadcast is not sent before bondDevice is waiting
		// for it.
		while (helper.bondResult == before)
			Thread.sleep(10);
		broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
		// The broadcast was handled when this thread idled the main looper; get() then waits for
		// bondDevice to return its code on the background thread.
		return result.get();
	}

	@Test
	public void queryBondStateIsTrueOnlyForABondedDevice()
	{
		BooleanRef bonded = new BooleanRef();
		shadowOf(adapter.getRemoteDevice("00:00:00:00:00:01")).setBondState(BluetoothDevice.BOND_BONDED);
		assertEquals(0, helper.queryBondState("00-00-00-00-00-01", bonded));
		assertTrue(bonded.value);
		// The call still returns 0 for a device whose bond state was never set; only the flag
		// turns false.
		assertEquals(0, helper.queryBondState("00:00:00:00:00:02", bonded));
		assertFalse(bonded.value);
	}
}
