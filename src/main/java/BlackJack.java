import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Starts with the license from the app property; startApp replaces it with the stored copy once
 * one exists, so the stored license wins on later runs.
 */
public class BlackJack extends MIDlet {
	public String appName;

	private boolean firstStart;
	BlackjackCanvas screen;
	private String license; //From DRM


	public BlackJack() {
		appName = "BlackJack";
		firstStart = true;
		screen = null;  //Only created at first start
		license = getAppProperty("Mserver-DRM-License");
	}

	protected void startApp() {
		// Only the first start loads the license and builds the canvas. Later resumes just clear
		// the pause flag and repaint.
		if (firstStart) {
			try {
				String old = loadLicense();
				// No stored record means a first run, so the property license is persisted and
				// later play decrements survive restarts.
				if (old == null) {
					//save new license
					saveLicense(license);
				} else {
					//use old license
					license = old;
				}
			} catch (MIDletStateChangeException e) {
				System.out.println("MIDletStateChangeException: " + e.getMessage());
				// showError has already put the license form on screen. Returning skips setCurrent
				// so that form stays visible, and firstStart stays true.
				return;
			}
			//Start game
			if (screen == null) {
				screen = new BlackjackCanvas(this);
			}
			screen.start();
			firstStart = false;
		} else {
			screen.paused = false;
			screen.repaint();
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	public void pauseApp() {
		// Without a licence no canvas was built, so there is nothing to pause.
		if (screen != null) {
			screen.paused = true;
		}
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// Without a licence no canvas was built, so there is nothing to save.
		if (screen == null) {
			return;
		}
		screen.saveStats();
		// When a purchase is pending, exiting opens the DRM server from the app property. Any
		// failure there is ignored so shutdown still completes.
		if (screen.buyPending) {
			//need to kick off license aquisition
	        try {
	            platformRequest("http://" + getAppProperty("Mserver-DRM-Server"));
	        } catch (Exception ex) {
	            //for the purposes of this application ignore this exception
	        }
		}
		screen = null;
	}
	public void exitApp() {
		try {
			destroyApp(true);
			notifyDestroyed();
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
	}


    /**
     * Look for previously stored license.
     * @return null if no previous license is found, the contents of the existing
     * license otherwise.
     */
    private String loadLicense() throws MIDletStateChangeException {
        RecordStore recordStore = null;
        try
        {
            String recordName = appName + ".license";
            // MIDP limits record store names to 32 characters. loadLicense and saveLicense
            // truncate the same way so both use one name.
            if (recordName.length() > 32) {
                recordName = recordName.substring(0, 32);
            }
            recordStore = RecordStore.openRecordStore(recordName, false);
            // The license always lives in record 1, the first record saveLicense adds.
            byte[] value = recordStore.getRecord(1);
            return decodeUtf8(value);
        }
        catch (RecordStoreNotFoundException e) {
            // A missing store is the normal first-run case, not an error.
            return null;
        }
        catch (Exception e)
        {
            // showError always throws MIDletStateChangeException, so startApp gets the error
            // rather than this null.
            showError("Exception reading license -- " + e.toString());
            return null;
        }
		finally
		{
			if (recordStore != null)
			{
				try
				{
					// Close failures are swallowed so they do not replace the returned value or an
					// exception already in flight.
					recordStore.closeRecordStore();
				}
				catch (RecordStoreException e)
				{
					//We're already bailing out in the error case
				}
			}
		}
    }

    /**
     * Utility method to convert utf-8 to Java String
     */
    static String decodeUtf8(byte[] src)
    {
        if (src == null)
        {
            return null;
        }

        int length = 0;

        for (int i = 0; i < src.length; ++i)
        {
            int b = (int)(src[i] & 0xFF);
            // Only bytes whose top two bits are 10 are continuation bytes, so every other byte
            // starts one char.
            if ((((b & 0xF0) >>> 4) & 0xC) != 8) // Not a continuation byte (10xxxxxx)?
            {
                ++length;
            }
        }

        // Expects complete 1-, 2- or 3-byte sequences. A sequence cut off at the end reads past
        // src and throws ArrayIndexOutOfBoundsException.
        char [] dst = new char[length];
        int srcIdx = 0;

        for (int i = 0; i < length; ++i)
        {
            int jc = (int)(src[srcIdx++] & 0xFF);
            int jcHi = (int)((jc >>> 4) & 0xF);

            if (jcHi < 8)
            {
                dst[i] = (char)jc;
            }
            else if (jcHi == 14)
            {
                dst[i] = (char)(((jc & 0xF) << 12) |
                                (((int)(src[srcIdx++] & 0xFF) & 0x3F) << 6) |
                                (((int)(src[srcIdx++] & 0xFF) & 0x3F) << 0));
            }
            else
            {
                // For example, C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                dst[i] = (char)(((jc & 0x1F) <<  6) |
                                (((int)(src[srcIdx++] & 0xFF) & 0x3F) << 0));
            }
        }
        return new String(dst);
    }
    /**
     * Utility method to convert java UNICODE string to utf-8 bytes
     */
    static byte[] encodeUtf8(String srcStr)
    {
        if (srcStr == null)
        {
            return null;            // null input
        }

        //Do one pass over the string to determine how wide to make it
        int len = srcStr.length();
        // The first pass sizes result exactly, so the second pass fills it with no slack. Example:
        // 'é' (0xE9) needs 2 bytes, C3 A9.
        int sum = 0;
        for(int i=0; i<len; i++) {
            char c = srcStr.charAt(i);
            if(c>=0 && c<128) {
                sum++;
            } else if(c<2048) {
                sum+=2;
            } else {
                sum+=3;
            }
        }

        //Make array of the size calculated above
        byte[] result = new byte[sum];

        int bpos = 0;

        //Now do the actual unicode conversion
        for(int i=0; i<len; i++) {
            char c = srcStr.charAt(i);
            if(c>=0 && c<128) {
                //Encoding to 1 byte
                result[bpos++] = (byte)c;
            } else if(c<2048){
                //Encoding into 2 bytes
                result[bpos++] = (byte)(0xc0 | ((c>>>6) & 0x1f));
                result[bpos++] = (byte)(0x80 | (c & 0x3f));
            } else {
                //Encoding into 3 bytes
                result[bpos++] = (byte)(0xe0 | ((c>>>12) & 0x0f));
                result[bpos++] = (byte)(0x80 | ((c>>>6) & 0x3f));
                result[bpos++] = (byte)(0x80 | (c & 0x3f));
            }
        }
        return result;
    }
    /**
     * Shows a form whose only command exits, then always throws so the caller aborts.
     */
    private void showError(String errorString) throws MIDletStateChangeException {
        Display display = Display.getDisplay(this);
        Form form = new LicenseForm(this, errorString);
        display.setCurrent(form);
        throw new MIDletStateChangeException(errorString);
    }

    public void exitSilently() {
        try{
            destroyApp(true);
            notifyDestroyed();
        }catch(MIDletStateChangeException mscex){
            //do nothing
        }
    }

    /**
     * Record new license to persistent storage.
     * @param licenseData String containing the license.
     */
    private void saveLicense(String licenseData) throws MIDletStateChangeException {
        RecordStore settings = null;
        try
        {
            // Serialize the license to a byte array.
			byte[] data = encodeUtf8(licenseData);

            // Check to see if the record store exists.
            String recordName = appName + ".license";
            if (recordName.length() > 32) {
                recordName = recordName.substring(0, 32);
            }
            settings = RecordStore.openRecordStore(recordName, true);
            // An empty store gets addRecord, which yields ID 1, matching getRecord(1). Later saves
            // overwrite record 1.
            if (settings.getNumRecords() == 0)
            {
                // It doesn't exist, so create it.
                settings.addRecord(data, 0, data.length);
            }
            else
            {
                // It exists, so update it.
                settings.setRecord(1, data, 0, data.length);
            }
        }
        catch (Exception e)
        {
            showError("Exception storing license information -- " + e.toString());
            return;
        }
        finally
        {
            if (settings != null)
            {
                try
                {
                    settings.closeRecordStore();
                }
                catch (RecordStoreException ex)
                {
                    // ignore
                }
            }
        }
    }
    /**
     * Get license status
     * @return true if license parameters indicate that the app is licensed now.
     */
    public boolean isLicensed() {
        // Needs at least 5 chars with 'N' at index 1. Chars 2-4 hold a three-digit play count.
        return (license != null && license.length() >= 5 && license.charAt(1) == 'N');
    }

    /**
     * Get remaining plays under this license
     * @return number of additional plays remaining under this license
     */
    public int getPlayCount() {
        int count = 0;
        if (license != null && license.length() >= 5) {
            try {
                // For example, "xN042" gives 42. Non-numeric digits give 0.
                count = Integer.parseInt(license.substring(2, 5));
            } catch (Exception e) {
                count = 0;
            }
        }
        return count;
    }

    /**
     * Remove one play from this license
     */
    public void consumePlay() throws MIDletStateChangeException {
        if (isLicensed()) {
            int old = getPlayCount();
            if (old > 0) {
                int next = old - 1;
                // Keeps the first two chars and any tail, and zero-pads the count to three digits:
                // "xN010ab" becomes "xN009ab". A count of 0 is never decremented.
                saveLicense(license.substring(0, 2) + (next < 10 ? "00" : next < 100 ? "0" : "") + next + (license.length() > 5 ? license.substring(5) : ""));
            }
        }
    }

}
