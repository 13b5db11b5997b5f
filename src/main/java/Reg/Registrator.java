package Reg;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Registration state of the MIDlet: the security check of its
 * attributes and the demo starts kept in the record store "rg".
 * */
public final class Registrator
{
	/** Record store holding the demo starts and the registered flag */
	private static final String STORE = "rg";

	private int demoElapsed;
	private boolean registered;

	/**
	 * Reads the demo state and counts this start.
	 * 
	 * @param MIDlet midlet
	 * */
	public Registrator(MIDlet midlet)
	{
		byte[] data = read();
		// Only a record of exactly 5 bytes is read. A missing store, an empty store or any other
		// length starts from zero demo starts and unregistered.
		if(data != null && data.length == 5)
		{
			// Big-endian count, so bytes 00 00 00 03 give 3 starts.
			demoElapsed = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
			registered = data[4] == 1;
		}
		// Every construction counts one start and stores it at once, so the very first start reads
		// 1.
		demoElapsed++;
		save();
	}

	/**
	 * Check that the MIDlet-1 attribute is one of the given values
	 * 
	 * @return String "" when it matches, else the reason
	 * */
	public static String CheckMidletsSecutiry(MIDlet midlet, String[] allowed)
	{
		String value = midlet.getAppProperty("MIDlet-1");
		// A null attribute skips the loop, and the reason then ends in "null".
		for(int i = 0; value != null && i < allowed.length; i++)
		{
			if(allowed[i].equals(value.trim()))
				return "";
		}
		return "MIDlet-1 is not valid: " + value;
	}

	/** @return int the demo starts so far, this one counted */
	public final int getDemoModeElapsed()
	{
		return demoElapsed;
	}

	public final boolean isRegistered()
	{
		return registered;
	}

	/** Marks the MIDlet registered once the licence server accepted it */
	public final void setRegistered()
	{
		registered = true;
		save();
	}

	private static byte[] read()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(STORE, false);
			// Record id 1 is the one record that save() adds first.
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch(Exception e)
		{
			return null;
		}
	}

	private void save()
	{
		// This is the 5-byte layout the constructor decodes: the count high byte first, then the
		// flag as 1 or 0.
		byte[] data = { (byte) (demoElapsed >> 24), (byte) (demoElapsed >> 16), (byte) (demoElapsed >> 8), (byte) demoElapsed, (byte) (registered ? 1 : 0) };
		try
		{
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			// The store keeps a single record. The first save adds it as id 1, and later saves
			// overwrite it.
			if(store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch(Exception e)
		{
		}
	}
}
