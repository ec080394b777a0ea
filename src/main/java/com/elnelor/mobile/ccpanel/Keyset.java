/*
 * Base class for a panel key set, identified by a global key, whose state lives in the native
 * client reached through myApp.jniIClient. A static list holds the known keysets for lookup and
 * bulk reset, while subclasses override the no-op hooks to read indicators and send key events.
 * Changes are reported to one listener, always delivered later on the main thread.
 */
package com.elnelor.mobile.ccpanel;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class Keyset {

	public class KeysetType
	{
		public static final int EKSTYPE_NONE    = 0x00;
		public static final int EKSTYPE_EHX     = 0x01;
		public static final int EKSTYPE_CHANNEL = 0x02;
		public static final int EKSTYPE_ALL     = 0x03;
	};

	public static final int KP_PRI_LEFT		= 1;
	public static final int KP_PRI_RIGHT	= 0;
	public static final int KP_SEC_LEFT		= 3;
	public static final int KP_SEC_RIGHT	= 2;
	public static final int KP_KEYNUMBER	= 4;

	public static final int channelReplyGlobalKey = 0x1001000C;
	public static final int defaultReplyGlobalKey = 0x1000C;
	public static int currentReplyGlobalKey = defaultReplyGlobalKey;

	public static ArrayList<Keyset> keySets = new ArrayList<Keyset>();
	public static int maxKeysets = -1;

	/**
	 * Linear search returning the first keyset with the given global key, or null when none
	 * matches.
	 */
	public static Keyset GetKeySet(int gkey) {
		for (Keyset p : keySets) {
			if (p.getGlobalKey() == gkey) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Matches type by equality, not by bits: EKSTYPE_ALL resets ChannelKeyset and EHXKeyset
	 * instances, EKSTYPE_CHANNEL or EKSTYPE_EHX resets only that kind, and EKSTYPE_NONE resets
	 * nothing.
	 */
	public static void ResetAll(int type) {
		XLog.v("Keyset", "ResetAll " + type);
		for(Keyset p : keySets) {
			if ((type == KeysetType.EKSTYPE_ALL || type == KeysetType.EKSTYPE_CHANNEL) && ( p instanceof ChannelKeyset)) {
				p.reset();
			}
			if ((type == KeysetType.EKSTYPE_ALL || type == KeysetType.EKSTYPE_EHX) && ( p instanceof EHXKeyset)) {
				p.reset();
			}

		}
	}

	public class KeyMask {
		/**
		 * Each mask is one bit at the key's position: primary right 1, primary left 2, both 3;
		 * secondary right 4, secondary left 8, both 12.
		 */
		public static final int KM_PRIMARYRIGHT_MASK	= 1<<KP_PRI_RIGHT;
		public static final int KM_PRIMARYLEFT_MASK		= 1<<KP_PRI_LEFT;
		public static final int KM_PRIMARYKEY_MASK		= (KM_PRIMARYRIGHT_MASK|KM_PRIMARYLEFT_MASK);

		public static final int KM_SECONDARYRIGHT_MASK	= 1<<KP_SEC_RIGHT;
		public static final int KM_SECONDARYLEFT_MASK	= 1<<KP_SEC_LEFT;
		public static final int KM_SECONDARYKEY_MASK	= (KM_SECONDARYRIGHT_MASK|KM_SECONDARYLEFT_MASK);
	};

	public class UniversalKey
	{
		public static final int TALK			= 0;
		public static final int LISTEN	= 1;
		public static final int TALKnLISTEN		= 2;
		public static final int CALL	= 3;
		public static final int VOLUP		= 4;
		public static final int VOLDOWN	= 5;
		public static final int REPLYLEFT		= 6;
		public static final int REPLYRIGHT		= 7;
		public static final int REPLYCLEAR		= 8;
		/**
		 * UKEYNUMBER is the count of universal keys (indices 0 to 8), and UKBASENUMBER equals the
		 * CALL index.
		 */
		public static final int UKEYNUMBER	= 9;

		public static final int UKBASENUMBER	= 3;
	};

	public class ChannelKey
	{
		public static final int NONE			= 0x00;
		public static final int TALK			= 0x01;
		public static final int LISTEN			= 0x02;
		public static final int TALKnLISTEN		= 0x03;
		public static final int CALL			= 0x04;
		public static final int EVENT1			= 0x05;
		public static final int EVENT2			= 0x06;
		public static final int RMK				= 0x07;
		public static final int REPLYLEFT		= 0x08;
		public static final int REPLYRIGHT		= 0x09;
		public static final int REPLYCLEAR		= 0x0A;
		public static final int NUMBER			= 0x0B;
	};

	public class KeyAction
	{
		public static final int RELEASE			= 0x00;
		public static final int SAFERELEASE		= 0x01;
		public static final int ACTIVATE		= 0x02;
		public static final int CLICK			= 0x03;
		public static final int TOGGLEDOWN		= 0x04;
		public static final int TOGGLEUP		= 0x05;
	};

	public class ChannelIndicator
	{
		public static final int TALK = 0x01;
		public static final int LISTEN = 0x02;
		public static final int CALL = 0x04;
		public static final int EVENT1 = 0x05;
		public static final int EVENT2 = 0x06;
		public static final int RMK = 0x07;
		public static final int VOX = 0x0B;
		public static final int PARTY = 0x0C;
	};

	public class EclIndicator
	{
		/**
		 * The *_LED and other plain values are indices passed to getintercomstate; RED_MASK is 1
		 * and GREEN_MASK is 2.
		 */
		public static final int RED_LED = 0;
		public static final int RED_MASK = 1 << RED_LED;
		public static final int GREEN_LED = 1;
		public static final int GREEN_MASK = 1 << GREEN_LED;
		public static final int MUTE_RELAY_AUX_RELAY = 2;
		public static final int SELECTION = 3;
		public static final int ENTITY_ICON = 4;
		public static final int UP_DOWN_ARROW = 6;
		public static final int LEVEL_BAR = 8;
		public static final int EAR_ICON = 9;
	};

	protected int globalKey;
	protected int keyType;
	protected boolean isEnabled;
	public boolean isAudio = true;

	/**
	 * Three selection flags; EHXKeyset fills indices 0 and 1 from the native selection bits.
	 */
	public boolean[] isSelected = new boolean[3];

	protected String label = "";
	/**
	 * Latch and dirty flags take positions 0 to 3; other positions throw
	 * ArrayIndexOutOfBoundsException.
	 */
	protected boolean[] isLatched = { false, false, false, false };
	protected boolean[] isDirty = { false, false, false, false };

	public void setLatched(int position, boolean value) { isLatched[position] = value; }
	public boolean isLatched(int position) { return isLatched[position]; }


	protected volatile KeysetListener myListener = null;

    protected CCPanelApp myApp = null;

    public Keyset(int globalKey, boolean isAudio, String label, boolean isEnabled)
	{
		this.globalKey = globalKey;
		this.label = label;
		this.isEnabled = isEnabled;
		// Depends on CCPanelApp.instance being set before any keyset is built, since every
		// native-call method goes through myApp.
		myApp = (CCPanelApp) CCPanelApp.instance;
	}

	public int getIntercomState(int index) { return myApp.jniIClient.getintercomstate(globalKey,index); }
	public int getFlashRate(int index) { return myApp.jniIClient.getintercomflashrate(globalKey,index); }
	public int getFlashingState() { return myApp.jniIClient.getintercomflashing(globalKey); }
	public int getIntercomType() { return myApp.jniIClient.getintercomtype(globalKey); }
	public int getCurrentVolume() { return myApp.jniIClient.getcurrentvolume(globalKey); }
	public int getGlobalKey() { return globalKey; }
	public String getLabel() { return label; }

	/**
	 * Clears the native key, all three selections and the label, which also disables the keyset
	 * and queues a listener call; the dirty flags are cleared after, but the posted callback runs
	 * only later, so it sees them cleared.
	 */
	public void reset()
	{
		myApp.jniIClient.resetkey(globalKey);
		isSelected[1] = false;
		isSelected[0] = false;
		isSelected[2] = false;

		setText("");

		isDirty[0] = false;
		isDirty[1] = false;
		isDirty[2] = false;
		isDirty[3] = false;
	}

	public void setText(String labelText) {
		// A label of only spaces trims to empty and so disables the keyset; a null label throws.
		label = labelText.trim();
		isEnabled = !label.isEmpty();
		if (getGlobalKey()==0x10004) {
			XLog.v("keyset", String.format("setText keyset: %x : %s", getGlobalKey(), label));
		}
		notifyListener();
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	/**
	 * No-op defaults; subclasses such as EHXKeyset override the ones they need.
	 */
	public void setLatchIfDirty(int index) { ;}
	public void updateIndicator() { ;}
	public void updateKey(int key, boolean isDown) { ;}
	public void updateUKeyByAction(int index, int action) { ;}
	public boolean isReplyKey() { return false; }
	public void enableTalk(boolean mode) { ; }

	public void setKeysetListener (KeysetListener listener) {
		myListener = listener;
	}

	protected void notifyListener() {
		// Copying the volatile field once means a listener replaced or cleared on another thread
		// cannot become null between the check and the call.
		final KeysetListener listener = myListener;
		if (listener != null) {
			// Posting even when already on the main thread defers the callback, so listeners never
			// run inside the caller's own update.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
		 			listener.onKeysetChanged(Keyset.this);
				}
			});
		}
	}
}
