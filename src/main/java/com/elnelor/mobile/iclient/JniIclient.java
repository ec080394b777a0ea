/*
 * Connects a native client library to the Java side of a panel app. Native code calls the static
 * authCallback and eventCallback with text messages that start with a prefix, and Java calls the
 * native methods declared at the end. eventCallback picks a callback type from the prefix, parses
 * the fields into a Bundle and posts it to the static Handler. handleMessage reads that Bundle
 * back and updates the static maps and lists of contacts, conferences, invites and chats, which
 * every instance and the nested session classes share. The constructor runs init, which loads and
 * starts the native library, and JNI needs that loaded before any native method is called.
 */
package com.elnelor.mobile.iclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnelor.mobile.MobileApp;
import com.elnelor.mobile.ccpanel.CCPanelApp;
import com.elnelor.mobile.ccpanel.CCPanelSettings;
import com.elnelor.mobile.ccpanel.IVPUser;
import com.elnelor.mobile.ccpanel.Role;
import com.elnelor.mobile.ccpanel.XLog;
import com.elnelor.mobile.ccpanel.model.EncryptionModeData;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;

public class JniIclient
{
	/**
	 * The app given to the constructor; init and the data-ready handling cast it to CCPanelApp,
	 * and the invite paths call its removePendingInvite.
	 */
	private MobileApp myApp;

	/**
	 * Invite commands. eventCallback reads a single digit after "Invite:", so only the values 0 to
	 * 9 can reach handleMessage, which switches on these constants.
	 */
	public final static int INVITE_INITIATE = 0;
	public final static int INVITE_CANCEL = 1;
	public final static int INVITE_ACCEPT = 2;
	public final static int INVITE_REJECT = 3;
	public final static int INVITE_UNKNOWN = 4;
	public final static int INVITE_TIMED_OUT = 5;
	public final static int INVITE_ABORT_INCOMING = 6;
	public final static int INVITE_ABORT_OUTGOING = 7;
	public final static int INVITE_INITIATE_FORCED = 8;

	/**
	 * Stored in SessionData.type by each subclass constructor: invites, active conferences and
	 * chats.
	 */
	public final static int SESSION_TYPE_INVITE = 0;
	public final static int SESSION_TYPE_CONFERENCE = 1;
	public final static int SESSION_TYPE_CHAT = 2;

	public final static int APP_EHX_CONNECTION = 0;
	public final static int APP_IVR_CONNECTION = 1;

	/**
	 * Permission levels passed to updateconference. ConferenceData.setPermission treats any
	 * nonzero value as joined, which creates an active conference entry, and treats 0 as left.
	 */
	public final static int PERMISSION_LISTEN_ONLY = 1;
	public final static int PERMISSION_TALK_LISTEN = 2;
	public final static int PERMISSION_TALK_ONLY = 3;

	/**
	 * Contact statuses. The online list treats every status above CLIENTSTATUS_OFFLINE as online,
	 * so a contact with status 2 (initializing) already counts as online.
	 */
	public final static int CLIENTSTATUS_OFFLINE = 1;
	public final static int CLIENTSTATUS_INITIALIZING = 2;
	public final static int CLIENTSTATUS_CONNECTING = 3;
	public final static int CLIENTSTATUS_ONLINE = 4;
	public final static int CLIENTSTATUS_INVISIBLE = 5;
	public final static int CLIENTSTATUS_AWAY = 6;
	public final static int CLIENTSTATUS_BE_RIGHT_BACK = 7;
	public final static int CLIENTSTATUS_AWAY_FOR_LUNCH = 8;
	public final static int CLIENTSTATUS_NOT_AVAILABLE = 9;
	public final static int CLIENTSTATUS_DO_NOT_DISTURB = 10;
	public final static int CLIENTSTATUS_ONAIR = 11;

	/**
	 * Values eventCallback stores under "callback_type". It also stores 0 for an unknown prefix
	 * and -1 when parsing throws. Of these values, handleMessage acts only on conference, contact,
	 * channel, contact update, invite, status, participant, chat, online and data-ready; it
	 * ignores the rest.
	 */
	public final static int CBTYPE_CONFERENCE = 1;
	public final static int CBTYPE_CONTACT = 2;
	public final static int CBTYPE_CHANNEL = 3;
	public final static int CBTYPE_UPDATECONTACT = 4;
	public final static int CBTYPE_INVITE = 5;
	public final static int CBTYPE_CHATMSG = 6;
	public final static int CBTYPE_CHATTYPING = 7;
	public final static int CBTYPE_ONLINE = 8;
	public final static int CBTYPE_CFSTATUS = 9;
	public final static int CBTYPE_CFPARTS = 10;
	public final static int CBTYPE_NEWSESSION = 11;
	public final static int CBTYPE_UPDATESESSION = 12;
	public final static int CBTYPE_DATAREADY = 13;
	public final static int CBTYPE_ECL_AUTHENTICATION_FAILED = 14;


	public final static int CBTYPE_PANELREADY=200;

	public final static int CBTYPE_ECLINDICATOR=101;
	public final static int CBTYPE_ECLTEXT=102;
	public final static int CBTYPE_ECLCALL=103;
	public final static int CBTYPE_ECLLICENSE=104;

	public final static int CBTYPE_KSINDICATOR	=202;
	public final static int CBTYPE_KSUPDATE=201;
	public final static int CBTYPE_KSREPLYUPDATE=203;

	public final static int CBTYPE_SESSIONDISCONNECTIONREQUEST=303;
	public final static int CBTYPE_MATRIXVERSIONREQUEST=304;


	/**
	 * Prefixes tested with startsWith in eventCallback, and stripped again by handleMessage when
	 * it re-parses the raw string. None of them is a prefix of another, so the order of the tests
	 * does not change which branch is taken.
	 */
	public final static String CONFERENCEKEY = "Conference:";
	public final static String CONTACTKEY = "Contact:";
	public final static String CHANNELKEY = "Channel:";
	public final static String CONTACTUPDATEKEY = "ContactUpdate:";
	public final static String INVITEKEY = "Invite:";
	public final static String CHATMSGKEY = "ChatMsg:";
	public final static String ONLINEKEY = "OnLine:";
	public final static String CFSTATUSKEY = "CFStatus:";
	public final static String CFPARTSKEY = "CFParts:";
	public final static String DATAREADYKEY = "DataReady:";
	public final static String ECLINDICATOR = "EclIndicator:";
	public final static String ECLTEXT = "EclText:";
	public final static String ECLCALL = "EclCall:";
	public final static String ECLAUTHENTICATIONFAILED = "EclAuthenticationFailed:";
	public final static String AUTHENTICATEKEY = "Authenticate:";
	public final static String ECLLICENSE = "EclLicense:" ;
	public final static String KSPANELREADY = "KSPanelReady:" ;
	public final static String KSUPDATE = "KSIUpdate:" ;
	public final static String KSINDICATOR = "EKSIndicator:" ;
	public final static String KSREPLYUPDATE = "EKSReplyUpdate:" ;
	
	public final static String SESSIONDISCONNECTIONREQUEST = "SessionDisconnectionRequest:" ;
	public final static String MATRIXVERSIONREQUEST = "MatrixVersionRequest:" ;


	
	
	
	public final static int ECLAUTHRESULT_FAIL=1;
	public final static int ECLAUTHRESULT_INVALID_USERNAME=2;
	public final static int ECLAUTHRESULT_USERNAME_IN_USE=3;
	public final static int ECLAUTHRESULT_CPU_CONNECT_FAILED=4;
	public final static int ECLAUTHRESULT_INVALID_LICENSE=5;
	public final static int ECLAUTHRESULT_UNKNOWN=6;
	public final static int ECLAUTHRESULT_ACCESS_DENIED=7;
	public final static int ECLAUTHRESULT_BLOCKED=8;
	
	/**
	 * Serves both as the SharedPreferences file name and as the key under which init stores the
	 * app UUID.
	 */
	public final static String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
	
	/**
	 * Codec ids sent back in the auth reply string; the fake authentication path always reports
	 * CODEC_OPUS.
	 */
	public final static int CODEC_OPUS=5; //opus
	public final static int CODEC_WAVPACK=4; //wavpack
	public final static int CODEC_G722=2; //G722
	public final static int CODEC_SPEEX=0; //Speex
	
	/**
	 * One contact as parsed by addContactFromString. Callers must run updateText after they change
	 * status, ivp or gid so that the display string follows, as the two contact parsers do.
	 */
	public static class ContactData
	{
		public ContactData (long _uid, String _dname, long _gid, long _ivp, int _status,boolean _enable)
		{
			enable=_enable;
			uid=_uid;
			gid=_gid;
			status=_status;
			ivp=_ivp;
			dname=_dname;
			updateText();
		}
		
		long uid;
		String dname;
		long gid;
		long ivp;
		int status;
		boolean enable;
		String text;
		

		public void updateText ()
		{
			// For example, dname "Desk", uid 12, gid 3, status 4 and ivp 0 give "Desk(12/3)
			// {status=4;ivp=0;}".
			text=dname+"("+Long.toString(uid)+"/"+Long.toString(gid)+") {status="+Integer.toString(status)+";ivp="+Long.toString(ivp)+";}";
		}
	}
	
	/**
	 * Base of the three session kinds. Each subclass's add and remove keep its own keyed map and
	 * the shared currentSessions list in step. awaitingAction starts true for every new session,
	 * and actionDone clears it.
	 */
	public static class SessionData
	{
		ImageView iconV;
		TextView textV;
		String text;
		int type;
		public boolean awaitingAction;
		
		public SessionData(int _type)
		{
			type=_type;
			awaitingAction=true;
		}
		
		public void updateText()
		{
			// The base display text is only the numeric session type; each subclass overrides
			// this.
			text=Long.toString(type);
		}
		
		public void remove()
		{
			// currentSessions is a list, so this drops one matching occurrence; an object that was
			// added twice stays listed once.
			currentSessions.remove(this);
		}
		
		public void add()
		{
			// Adding an object that is already listed puts it in currentSessions a second time.
			currentSessions.add(this);
		}
		
		public void actionDone()
		{
			awaitingAction=false;
		}
	}
	
	/**
	 * Exists while its ConferenceData has a nonzero permission. It is keyed by confId in
	 * allActiveConferences, and ConferenceData.setPermission creates and removes it.
	 */
	public static class ActiveConferenceData extends SessionData
	{
		long confId;
		
		public ActiveConferenceData(long _confId)
		{
			super(SESSION_TYPE_CONFERENCE);
			confId=_confId;
			updateText();
		}
		
		@Override
		public void updateText()
		{
			// The text is copied from the conference's own text, so the conference's updateText
			// must run first, as setPermission and updateParticipant do. A confId that is no
			// longer in allConferences gives the fixed invalid text.
			ConferenceData conf=allConferences.get(confId);
			if (conf!=null)
			{
				if (conf.isPrivate)
					text="";
				else
					text="";				
				text=text+conf.text;
			}
			else
				text="Invalid Active Conference";
		}
		
		@Override
		public void remove()
		{
			allActiveConferences.remove(confId);
			super.remove();
		}
		
		@Override
		public void add()
		{
			allActiveConferences.put(confId, this);
			super.add();
		}

	}
		
	/**
	 * A pending invite keyed by confId in allInvites. A second invite for the same conference
	 * replaces the map entry, which is why addInvite first hands the old one to
	 * removePendingInvite.
	 */
	public static class CurrentInviteData extends SessionData
	{
		int lastCmd;
		public long fromIvp;
		public String fromName;
		public String toName;
		public long confId;
		
		public CurrentInviteData(int _lastCmd, long _fromIvp, String _fromName, String _toName, long _confId)
		{
			super(SESSION_TYPE_INVITE);
			fromIvp=_fromIvp;
			fromName=_fromName;
			toName=_toName;
			confId=_confId;
			updateText();
		}
		
		@Override
		public void updateText()
		{
			// An empty fromName selects the outgoing wording built from toName. Invites from the
			// Invite callback carry the sender's name, so they get the received wording.
			if (fromName.length()==0)
				text="Inviting "+toName+" into Conf "+Long.toString(confId);
			else
				text="Invite received From "+fromName+" into Conf "+Long.toString(confId);
		}
		
		@Override
		public void remove()
		{
			allInvites.remove(confId);
			super.remove();
		}
		
		@Override
		public void add()
		{
			allInvites.put(confId, this);
			super.add();
		}	
	}
		
	/**
	 * A chat keyed by the other side's uid in allChats. msgHistory keeps every message in arrival
	 * order, but the display text shows only the newest one.
	 */
	public static class CurrentChatData extends SessionData
	{
		long fromUid;
		long fromIvp;
		String fromName;
		ArrayList<ChatMessage> msgHistory;
		
		public CurrentChatData(long _fromUid, long _fromIvp, String _fromName)
		{
			super(SESSION_TYPE_CHAT);
			msgHistory=new ArrayList<ChatMessage>();
			fromIvp=_fromIvp;
			fromUid=_fromUid;
			fromName=_fromName;
			updateText();
		}
		
		@Override
		public void updateText()
		{
			text="Chat Session with "+fromName;
			int count=msgHistory.size();
			if (count>0)
			{
				// For example, an incoming "hello" from Desk gives "Chat Session with Desk\n\t<
				// hello"; an outgoing message uses "> " instead.
				if (msgHistory.get(count-1).fromOther)
					text=text+"\n\t< ";
				else
					text=text+"\n\t> ";
				text=text+msgHistory.get(count-1).msg;
			}
		}
		
		@Override
		public void remove()
		{
			allChats.remove(fromUid);
			super.remove();
		}
		
		@Override
		public void add()
		{
			allChats.put(fromUid, this);
			super.add();
		}
		
		/**
		 * Only an incoming message sets awaitingAction. An outgoing one leaves the flag as it was,
		 * so doSendchatmsg clears it itself.
		 */
		public void addMessage (boolean fromOther, String msg)
		{
			msgHistory.add(new ChatMessage(fromOther,msg));
			updateText();
			if (fromOther)
				awaitingAction=true;
		}
		
		class ChatMessage
		{
			boolean fromOther;
			Date date;
			String msg;
			
			ChatMessage(boolean _fromOther, String _msg)
			{
				// Each message is stamped with the time it was added, not a time sent by the other
				// side.
				date=new Date();
				fromOther=_fromOther;
				msg=_msg;
			}
		}
	}
	
	public static class ConfParticipant
	{
		long uid;
		int pType;

		public ConfParticipant(long _uid,int _pType)
		{
			uid=_uid;
			pType=_pType;
		}
	}
	
	/**
	 * A conference known to the client. A permission of 0 means not joined. participants is keyed
	 * by uid, so each uid appears at most once.
	 */
	public static class ConferenceData
	{
		long id;
		String name;
		Map<Long,ConfParticipant> participants;
		int permission;
		boolean enable;
		boolean isPrivate;
		TextView textV;
		ImageView iconV;
		String text;
				
		public ConferenceData(long _id, String _name, boolean _isPrivate, boolean _enable)
		{
			id=_id;
			enable=_enable;
			name=_name;
			// Starts at 0, so a new conference stays inactive until updateConferenceStatus gives
			// it a nonzero permission.
			permission=0;
			isPrivate=_isPrivate;
			textV=null;
			iconV=null;
			participants=new HashMap<Long,ConfParticipant>();
			updateText();
		}
		
		
		public void updateText ()
		{
			// For example, name "Ops", id 7 and participants 5 (type 1) and 9 (type 2) give
			// "Ops(7) {5:1|9:2}". The order follows HashMap iteration, not the order of arrival.
			text=name+"("+Long.toString(id)+")";
			if (!participants.isEmpty())
			{
				String confparts=" {";
				Iterator<ConfParticipant> iterator=participants.values().iterator();
				while (iterator.hasNext())
				{
					ConfParticipant p=iterator.next();
					confparts=confparts+Long.toString(p.uid)+":"+p.pType;
					if (iterator.hasNext())
						confparts=confparts+"|";
				}
				confparts=confparts+"}";
				text=text+confparts;
			}
		}
		
	
		/**
		 * Leaving (0) clears the participants and drops the active entry. Any other value makes
		 * sure an active entry exists. The texts of both are then refreshed in order, conference
		 * first, because the active text copies it.
		 */
		public void setPermission(int _permission)
		{
			XLog.v(TAG, "Set Permission "+Integer.toString(_permission));
			ActiveConferenceData conf=null;
			if (_permission==0)
			{
				participants.clear();
				conf=allActiveConferences.get(id);
				if (conf!=null)
					conf.remove();
				// A private conference is forgotten entirely once left. Public ones stay in
				// allConferences and conferences with permission 0.
				if (isPrivate)
					allConferences.remove(id);
			}
			else
			{
				conf=allActiveConferences.get(id);
				if (conf ==null)
				{
					conf=new ActiveConferenceData(id);
					conf.add();
				}
			}
			permission=_permission;
			updateText();
			if (conf!=null)
				conf.updateText();
				
		}
		
		/**
		 * A pType above 0 adds the uid or updates its type. A pType of 0 or less removes a known
		 * uid, and does nothing for an unknown one except refresh the texts.
		 */
		public void updateParticipant (long uid, int pType)
		{
			ConfParticipant p=participants.get(uid);
			ActiveConferenceData conf=allActiveConferences.get(id);

			if (p==null)
			{
				if (pType>0)
				{
					participants.put(uid, new ConfParticipant(uid, pType));
				}
			}
			else
			{
				if (pType>0)
					p.pType=pType;
				else
				{
					participants.remove(uid);
					// For example, if a private conference holds uids 5 and 7 and uid 7 arrives
					// with pType 0, one participant is left, so the conference is removed from
					// both lists and its active entry is removed too.
					if (isPrivate && participants.size()<=1)
					{
						allConferences.remove(id);
						conferences.remove(this);
						if (conf!=null)
							conf.remove();
					}
				}
			}
			updateText();
			if (conf!=null)
				conf.updateText();
		}


	}
	
	/**
	 * State shared by all instances. The all* maps index entries by id. onlineContacts holds the
	 * contacts whose status is above OFFLINE. conferences holds only public conferences, for
	 * display. currentSessions lists every registered session of all three kinds.
	 */
	public static ArrayList<String> channels= new ArrayList<String>();
	public static Map<Long,ContactData> allContacts= new HashMap<Long, ContactData>();
	public static ArrayList<ContactData> onlineContacts= new ArrayList<ContactData>();	
	public static Map<Long,ConferenceData> allConferences= new HashMap<Long, ConferenceData>();
	public static ArrayList<ConferenceData> conferences= new ArrayList<ConferenceData>();
	public static Map<Long,ActiveConferenceData> allActiveConferences= new HashMap<Long, ActiveConferenceData>();
	public static Map<Long,CurrentInviteData> allInvites= new HashMap<Long, CurrentInviteData>();
	public static Map<Long,CurrentChatData> allChats= new HashMap<Long, CurrentChatData>();
	public static ArrayList<SessionData> currentSessions= new ArrayList<SessionData>();
	
	private static final String TAG = "JniIClient";
	/**
	 * Target of every message eventCallback posts. Each constructor call that takes a handler
	 * overwrites it.
	 */
	static Handler hdl;
	/**
	 * The instance returned by Create.
	 */
	static JniIclient myself =null;
	/**
	 * When true, authCallback returns fixed success values without calling IVPUser.
	 */
	private static boolean fakeAuth = false;

	/**
	 * Filled from getconnectionstatus by updateStatus: index 0 for the main connection, index 1
	 * for the hybrid one.
	 */
	public int mainConnectionStatus, hybridConnectionStatus;
	/**
	 * Stays -1 until an OnLine callback arrives. Its value forms the upper 32 bits of the
	 * conference ids made by getNewConferenceId.
	 */
	public long myUserId=-1;
	public long myIvpAddress=0;
	/**
	 * Counts the conferences whose permission is nonzero. It changes only on a change between 0
	 * and nonzero in updateConferenceStatus.
	 */
	public int confEnable=0;
	public int mainConnectionIndex=0;
	public boolean mainConnectionDataReady=false;
	public boolean hybridConnectionDataReady=false;
	
	/**
	 * Added to the low part of each id made by getNewConferenceId, then incremented; reset sets it
	 * back to 0.
	 */
	private long userConfCounter=0;
	private String myUserName;
	public long connectionType=0;
	public boolean needToReconnect=false;
	
	/**
	 * The handler and app are used only on the first call. Later calls return the same instance
	 * and ignore their arguments.
	 */
	public static JniIclient Create(Handler _hdl, MobileApp _app)
	{
		if (myself==null)
			myself=new JniIclient (_hdl, _app);
		return myself;
	}
	
	/**
	 * This constructor sets neither hdl nor myApp, and does not run init, so the native library is
	 * not loaded by it.
	 */
	public JniIclient()
	{
	}
	
	/**
	 * The handler is stored before init, so it is in place before start runs the native client.
	 */
	public JniIclient(Handler _hdl, MobileApp _app)
	{
		hdl=_hdl;
		myApp=_app;
		init();
	}
	
	/**
	 * The native call returns 1 for a reply button; any other value gives false.
	 */
	public boolean isReplyButton(int piGlobalKey)
	{
		return isreplybutton(piGlobalKey)==1;
	}
	
	/**
	 * Called with an "Authenticate:" message. It runs the authentication through IVPUser, sets up
	 * the hybrid connection, roles and encryption mode on success, and returns the result as one
	 * comma-separated string.
	 */
	public static String authCallback(String cbMsg)
	{
		IVPUser.AuthResult authResult = IVPUser.getInstance().new AuthResult();
		
		// A message without this prefix skips all work, and the reply is built from a new
		// AuthResult's default field values.
		if(cbMsg.startsWith(AUTHENTICATEKEY))
		{
			if(fakeAuth)
			{
				XLog.v(TAG, "JniClient_CallBack: Fake Authentication");
				authResult.result = 0;
				authResult.token = "CAFEAFFE12345678CAFEAFFE12345678";
				authResult.defaultRole = 0;
				authResult.hasLicense = true;
				authResult.licenseCount = 1;
				authResult.codec=CODEC_OPUS; // opus
			}
			else
			{
				XLog.v(TAG, "JniClient_CallBack: ivpUser Authentication");
				// Expects at least five comma-separated fields, and fields 1 and 4 must be
				// integers. Field 2 is split on dots and its third piece is passed on. A missing
				// field or piece throws, and this method has no catch around this parsing.
				String args = cbMsg.substring(AUTHENTICATEKEY.length());

				String[] argParts = args.split(",");
				
				String serverStrings[] = argParts[2].split("\\.");
				
				authResult = IVPUser.getInstance().authenticate(argParts[0], Integer.parseInt(argParts[1]), serverStrings[2], argParts[3], Integer.parseInt(argParts[4]), null);
				
				// A result of 0 means success, and only then are the hybrid settings, roles and
				// encryption mode applied.
				if( authResult.result == 0 )	
				{
					CCPanelSettings.getInstance();
					
					CCPanelApp ccApp = (CCPanelApp) MobileApp.instance;
					// The hybrid connection is switched on only when the server reports a positive
					// port and the app already holds a hybridConnectionInfo. The connection starts
					// marked as neither connected nor panel-ready.
					if(authResult.hybridServerPort > 0 && ccApp.hybridConnectionInfo != null)
					{
						ccApp.hybridConnectionInfo.isConnected = false;
						ccApp.hybridConnectionInfo.isPanelReady = false;
						ccApp.hybridConnectionInfo.serverAddress = authResult.hybridServerAddress;
						ccApp.hybridConnectionInfo.serverPort = authResult.hybridServerPort;
						ccApp.hybridConnectionInfo.userName = authResult.hybridUserName;
						ccApp.hybridConnectionInfo.password = authResult.hybridUserPassword;
						ccApp.setHybridConnectionActive(true);
					}
					else
						ccApp.setHybridConnectionActive(false);
						
					// A positive defaultRole means the server manages the role, so Role is told
					// both the flag and the id.
					if(authResult.defaultRole > 0)
					{
						Role.fromServer = true;
						Role.setLQManagedRoleId(authResult.defaultRole);
					}
					else
						Role.fromServer = false;
											
					// Roles are loaded from the same fields 0, 1 and 4 that were passed to
					// authenticate.
					Role.populateRoles(argParts[0], Integer.parseInt(argParts[1]), Integer.parseInt(argParts[4]), true, null);
											
					if( null != authResult.encConfig )
					{
						try
						{
							XLog.v(TAG, "Processing encryption config: " + authResult.encConfig.toString());
							if(authResult.encConfig.has("mode"))
							{
								int encMode=0;
								try
								{
									encMode = authResult.encConfig.getInt("mode");
									EncryptionModeData encryptionModeData=EncryptionModeData.getInstance();
									int prevEncMode=encryptionModeData.getEncryptionModeValue();
									// A stored mode of -1 means no mode was set before. For
									// example, a stored mode of 1 and a new mode of 2 turn the
									// result into -7. The new mode is still stored and passed to
									// native code.
									if(prevEncMode!=-1 && (encMode!=prevEncMode))
									{
										XLog.v(TAG, "Encryption  mode changed while being connected from: "+prevEncMode+" to:"+encMode);
										authResult.result =  -7;
									}
									encryptionModeData.setEncryptionModeValue(encMode);
									setencryptionmode(encMode);
								}
								catch(Exception aiex)
								{
									XLog.v(TAG, "Something went wrong encMode: " + encMode);
								}
								
								XLog.v(TAG, "encMode Value: " + encMode);
							}
						}
						catch(Exception e)
						{
							XLog.v(TAG, "Error processing encryption config: "+e.getMessage());
						}
					}
				}
			}
		}
		
		// Field order is result, token, defaultRole, license as 1 or 0, codec, id and userName.
		// The native side reads it in this order.
		String retMsg ="" + authResult.result+ "," + authResult.token+ "," + authResult.defaultRole+ "," + (authResult.hasLicense?1:0)+ "," + authResult.codec+"," + authResult.id + "," + authResult.userName;
		
		XLog.v(TAG, "JniClient_CallBack: Authentication Result:"+ authResult.result);
		
		return retMsg;
	}
	
	/**
	 * Parses an event callback string and posts the result to the handler.
	 */
	public static int eventCallback(String cbMsg)
	{
		Message msg = Message.obtain();
		Bundle msgData = new Bundle();
		int cbType=1;
		
		msgData.putString("callback_string", cbMsg);
		XLog.v(TAG, "JniClient_CallBack: " + cbMsg);
				
		// Every branch below assigns cbType, with 0 for an unknown prefix. Any exception, such as
		// too few fields or a bad number, ends in the outer catch as -1. The message is still
		// posted, with the raw string and any keys already stored.
		try
		{
			if (cbMsg.startsWith(CONFERENCEKEY))
				cbType=CBTYPE_CONFERENCE;
			else if (cbMsg.startsWith(CFSTATUSKEY))
			{
				cbType=CBTYPE_CFSTATUS;
				String args=cbMsg.substring(CFSTATUSKEY.length());
				String[] argParts=args.split(",");
				// With fewer than two fields, no keys are stored. handleMessage then reads Bundle
				// defaults of 0 and calls updateConferenceStatus(0, 0).
				if (argParts.length>=2)
				{
					try
					{
						msgData.putLong("confId", Long.parseLong(argParts[0]));
						msgData.putInt("permission", Integer.parseInt(argParts[1]));
					}
					catch (Exception ex)
					{
						cbType=-1;
					}
				}
			}
			else if (cbMsg.startsWith(CFPARTSKEY))
			{
				cbType=CBTYPE_CFPARTS;
				String args=cbMsg.substring(CFPARTSKEY.length());
				String[] argParts=args.split(",");
				// The second field is stored as "permission" here. handleMessage ignores these
				// keys and re-parses the raw string, where that field is the participant type.
				if (argParts.length>=3)
				{
					try
					{
						msgData.putLong("confId", Long.parseLong(argParts[0]));
						msgData.putInt("permission", Integer.parseInt(argParts[1]));
						msgData.putLong("uid", Long.parseLong(argParts[2]));
					}
					catch (Exception ex)
					{
						cbType=-1;
					}
				}
			}
			else if (cbMsg.startsWith(CONTACTKEY))
				cbType=CBTYPE_CONTACT;
			else if (cbMsg.startsWith(CHANNELKEY))
				cbType=CBTYPE_CHANNEL;
			else if (cbMsg.startsWith(CONTACTUPDATEKEY))
				cbType=CBTYPE_UPDATECONTACT;
			else if (cbMsg.startsWith(INVITEKEY))
			{
				cbType=CBTYPE_INVITE;
				// The single digit right after the key is stored as InviteCmd last, so it replaces
				// the value parsed from the first comma field. A non-digit here sends the
				// whole callback to cbType -1.
				int inviteCmd=Integer.parseInt(cbMsg.substring(INVITEKEY.length(),INVITEKEY.length()+1));
				String args=cbMsg.substring(INVITEKEY.length());
				String[] argParts=args.split(",");
				if (argParts.length>=4)
				{
					msgData.putInt("InviteCmd",Integer.parseInt(argParts[0]));
					msgData.putString("FromName",argParts[1]);
					msgData.putLong("FromIvp",Long.parseLong(argParts[2]));
					msgData.putLong("PrivateConfId",Long.parseLong(argParts[3]));
				}
				msgData.putInt("InviteCmd", inviteCmd);
			}
			else if (cbMsg.startsWith(CHATMSGKEY))
			{
				boolean ok=true;
				String message="";
				// The sender id is the text between the prefix and the first comma. For example,
				// "ChatMsg:42,[hi]" gives sender 42 and message "hi". The message ends at the
				// first ']' after the first '[', so a ']' inside the text cuts it short.
				int comma=cbMsg.indexOf(',',0);
				long senderId=0;
				if (comma>=0)
					senderId=Long.parseLong(cbMsg.substring(CHATMSGKEY.length(),comma));
				int start=cbMsg.indexOf('[',0);
				if (start>=0)
				{
					int end=cbMsg.indexOf(']',start);
					if (end>=0)
						message=(String)cbMsg.subSequence(start+1, end);
				}
				// Messages with the "@@__" prefix are not delivered as chat text
				if(message.startsWith("@@__"))
					ok=false;
				
				if(ok)
				{
					cbType=CBTYPE_CHATMSG;
					msgData.putString("ChatMsg", message);
					msgData.putLong("senderId", senderId);
				}
				else
					cbType=CBTYPE_CHATTYPING;
			}
			else if (cbMsg.startsWith(ONLINEKEY))
				cbType=CBTYPE_ONLINE;
			else if (cbMsg.startsWith(ECLLICENSE))
			{
				cbType=CBTYPE_ECLLICENSE;
				String args=cbMsg.substring(ECLLICENSE.length());
				String[] argParts=args.split(",");
				// A nonzero first field means licensed. The matrix code and serial number are
				// stored as plain strings.
				msgData.putBoolean("isLicensed", Integer.parseInt(argParts[0])!=0? true:false);
				msgData.putString("matrixCode", argParts[1]);
				msgData.putString("serialNumber", argParts[2]);
			}
			else if (cbMsg.startsWith(DATAREADYKEY))
			{
				cbType=CBTYPE_DATAREADY;
				String args=cbMsg.substring(DATAREADYKEY.length());
				String[] argParts=args.split(",");
				// The connection id is parsed as an int but stored as a long. handleMessage
				// re-parses the raw string for the flags.
				msgData.putLong("drConnectionId", Integer.parseInt(argParts[0]));
				msgData.putInt("drStatus", Integer.parseInt(argParts[1]));
				msgData.putInt("drIsSecondary", Integer.parseInt(argParts[2]));
			}
			else if(cbMsg.startsWith(ECLINDICATOR))
			{
				cbType=CBTYPE_ECLINDICATOR;
				String args=cbMsg.substring(ECLINDICATOR.length());
				String[] argParts=args.split(",");
				msgData.putInt("piGlobalKey", Integer.parseInt(argParts[0]));
				msgData.putInt("piIndicator", Integer.parseInt(argParts[1]));
				msgData.putInt("piValue", Integer.parseInt(argParts[2]));
				msgData.putInt("piFlashRate", Integer.parseInt(argParts[3]));
			}
			else if(cbMsg.startsWith(KSINDICATOR))
			{
				cbType=CBTYPE_KSINDICATOR;
				String args=cbMsg.substring(KSINDICATOR.length());
				String[] argParts=args.split(",");
				msgData.putInt("piGlobalKey", Integer.parseInt(argParts[0]));
				msgData.putInt("piIndicator", Integer.parseInt(argParts[1]));
				msgData.putInt("piState", Integer.parseInt(argParts[2]));
			}
			else if(cbMsg.startsWith(KSREPLYUPDATE))
			{
				cbType=CBTYPE_KSREPLYUPDATE;
				String args=cbMsg.substring(KSREPLYUPDATE.length());
				String[] argParts=args.split(",");
				msgData.putInt("piTopKey", Integer.parseInt(argParts[0]));
				msgData.putInt("piTopState", Integer.parseInt(argParts[1]));
				msgData.putInt("piLeftState", Integer.parseInt(argParts[2]));
				msgData.putInt("piRightState", Integer.parseInt(argParts[3]));
			}
			else if(cbMsg.startsWith(KSUPDATE))
			{
				cbType=CBTYPE_KSUPDATE;
				String args=cbMsg.substring(KSUPDATE.length());
				String[] argParts=args.split(",");
				msgData.putInt("piGlobalKey", Integer.parseInt(argParts[0]));
				msgData.putLong("plConfId", Long.parseLong(argParts[1]));
				msgData.putInt("piKType0", Integer.parseInt(argParts[2]));
				msgData.putInt("piKType1", Integer.parseInt(argParts[3]));
				msgData.putInt("piKType2", Integer.parseInt(argParts[4]));
				msgData.putInt("piKType3", Integer.parseInt(argParts[5]));
				// The label is the text between the first two backticks anywhere in the message,
				// so it may contain commas. Only the first six comma fields are read as numbers.
				int start=cbMsg.indexOf('`', 0);
				if(start>=0)
				{
					int end=cbMsg.indexOf('`', start+1);
					if((end>=0)&&(end>start))
						msgData.putString("ptLabel", (String)cbMsg.subSequence(start+1, end));
				}
			}
			else if (cbMsg.startsWith(ECLTEXT))
			{
				cbType=CBTYPE_ECLTEXT;
				String args=cbMsg.substring(ECLTEXT.length());
				String[] argParts=args.split(",");
				msgData.putInt("ptGlobalKey",Integer.parseInt(argParts[0]));
				// Same backtick rule as the key label: with no closing backtick, no ptText key is
				// stored.
				int start=cbMsg.indexOf('`', 0);
				if(start>=0)
				{
					int end=cbMsg.indexOf('`', start+1);
					if((end>=0)&&(end>start))
						msgData.putString("ptText", (String)cbMsg.subSequence(start+1, end));
				}
			}
			else if (cbMsg.startsWith(ECLCALL))
			{
				cbType=CBTYPE_ECLCALL;
				String args=cbMsg.substring(ECLCALL.length());
				String[] argParts=args.split(",");
				msgData.putInt("isCallSet",Integer.parseInt(argParts[0]));
			}
			else if (cbMsg.startsWith(ECLAUTHENTICATIONFAILED))
			{
				cbType=CBTYPE_ECL_AUTHENTICATION_FAILED;
				String args=cbMsg.substring(ECLAUTHENTICATIONFAILED.length());
				String[] argParts=args.split(",");
				msgData.putInt("errorCode",Integer.parseInt(argParts[0]));
				msgData.putBoolean("willRetry", Integer.parseInt(argParts[1]) != 0);
			}
			else if (cbMsg.startsWith(KSPANELREADY))
			{
				cbType=CBTYPE_PANELREADY;
				String args=cbMsg.substring(KSPANELREADY.length());
				String[] argParts=args.split(",");
				msgData.putInt("connectionId",Integer.parseInt(argParts[0]));
				
			}
			else if (cbMsg.startsWith(SESSIONDISCONNECTIONREQUEST))
			{
				cbType=CBTYPE_SESSIONDISCONNECTIONREQUEST;
			}
			else if (cbMsg.startsWith(MATRIXVERSIONREQUEST))
			{
				cbType=CBTYPE_MATRIXVERSIONREQUEST;
			}
			else
				cbType=0;
		}
		catch (Exception ex)
		{
			XLog.v(TAG, "JniClient_CallBack: malformed callback: " + cbMsg);
			cbType=-1;
		}

		
		// The type is stored last so that it reflects any -1 set by the parsing above.
		msgData.putInt("callback_type", cbType);
		
		// Every callback goes out as what 0 to hdl. The return value is 0 whatever the parsing
		// gave.
		msg.what = 0;
		msg.setData(msgData);
		msg.setTarget(hdl);
		msg.sendToTarget();
				
		return 0;
	}
		
	/**
	 * Reads back the raw string and the type stored by eventCallback. Several types re-parse the
	 * raw string rather than use the parsed keys, so both sides must agree on the field order.
	 */
	public void handleMessage(Message msg)
	{
		String cbMsg=msg.getData().getString("callback_string");
		int cbType=msg.getData().getInt("callback_type");
	    boolean dataReady=false;
		
		switch(cbType)
		{
			case CBTYPE_CONFERENCE:
				addConferenceFromString(cbMsg.substring(CONFERENCEKEY.length()));
			break;

			case CBTYPE_CONTACT:
				addContactFromString(cbMsg.substring(CONTACTKEY.length()));
			break;

			case CBTYPE_CHANNEL:
				// Channel names are appended as they come, so duplicates are kept; reset empties
				// the list.
				channels.add(cbMsg.substring(CHANNELKEY.length()));
			break;

			case CBTYPE_UPDATECONTACT:
				updateContactStatusFromString(cbMsg.substring(CONTACTUPDATEKEY.length()));
			break;

			case CBTYPE_INVITE:
			{
				int InviteCmd=msg.getData().getInt("InviteCmd");
				String fromName=msg.getData().getString("FromName");
				long fromIvp=msg.getData().getLong("FromIvp");
				long confId=msg.getData().getLong("PrivateConfId");
				switch(InviteCmd)
				{
				case INVITE_INITIATE:
				case INVITE_INITIATE_FORCED:
					addInvite (InviteCmd, confId, fromIvp, fromName, "");
					break;
					
				// There is no break, so after joining, the accept case falls through and removes
				// the pending invite like the closing commands do.
				case INVITE_ACCEPT:
					ConferenceData conf=allConferences.get(confId);
					// The conference is marked private only when it was not already known; a known
					// one is just renamed.
					addConference(confId, "Private:"+fromName, conf==null);
					doUpdateConference(confId, PERMISSION_TALK_LISTEN);
				case INVITE_TIMED_OUT:
				case INVITE_ABORT_INCOMING:
				case INVITE_CANCEL:
				case INVITE_REJECT:
				case INVITE_ABORT_OUTGOING:
					CurrentInviteData inv=allInvites.get(confId);
					myApp.removePendingInvite(inv);
					break;
					
				default:
					break;
				}
			}
			break;
			
			case CBTYPE_CFSTATUS:
				updateConferenceStatus(msg.getData().getLong("confId"),msg.getData().getInt("permission"));
			break;
			
			case CBTYPE_CFPARTS:
				updateConferencePartsFromString(cbMsg.substring(CFPARTSKEY.length()));
			break;

			case CBTYPE_CHATMSG:
			{
				long senderId=msg.getData().getLong("senderId");
				CurrentChatData chat=allChats.get(senderId);
				// A chat that has not been seen before is created and registered before the
				// message is added, so allChats and currentSessions include it.
				if (chat==null)
				{
					ContactData contact=allContacts.get(senderId);
					// A chat from a uid that is not yet in allContacts has no ivp, and is named by
					// its uid.
					if (contact==null)
						chat=new CurrentChatData(senderId, 0, Long.toString(senderId));
					else
						chat=new CurrentChatData(senderId, contact.ivp, contact.dname);
					chat.add();
				}
				chat.addMessage(true, msg.getData().getString("ChatMsg"));
			}
			break;

			case CBTYPE_ONLINE:
			{
				String args=cbMsg.substring(ONLINEKEY.length());
				String[] argParts=args.split(",");
				try
				{
					// The first field is this client's user id. A bad number is logged and leaves
					// myUserId unchanged.
					myUserId=Long.parseLong(argParts[0]);
				}
				catch (NumberFormatException ex)
				{
					Log.e(TAG, "handleMessage OnLine Exception: " + cbMsg);
				}
			}
			break;

			case CBTYPE_DATAREADY:
			{
				String args=cbMsg.substring(DATAREADYKEY.length());
				String[] argParts=args.split(",");
				// After the connection id come the ready flag (status) and the secondary flag.
				dataReady=Integer.parseInt(argParts[1])==1;
				boolean secondary=Integer.parseInt(argParts[2])==1;
				// The main connection's readiness controls the media pause. The secondary (hybrid)
				// connection only records its flag.
				if(!secondary)
				{
					mainConnectionDataReady=dataReady;
					if(dataReady)
					{
						// When ready, the pause follows the current speaker and mic mute settings.
						// When not ready, both directions are paused.
						setmediapause(((CCPanelApp)myApp).audioManager.isVolumeMuted,((CCPanelApp)myApp).audioManager.isMicMuted);
					}
					else
					{
						setmediapause(true,true);
					}
				}
				else
				{
					hybridConnectionDataReady=dataReady;
				}
			}
			break;
			
			default:
			break;
		}
	}
		
	/**
	 * Empties every shared collection and returns the connection fields to their starting values.
	 * myUserId goes back to -1, so getNewConferenceId would restart from the upper bits of -1.
	 */
	public void reset()
	{
		conferences.clear();
		allConferences.clear();
		onlineContacts.clear();
		allContacts.clear();
		channels.clear();
		allActiveConferences.clear();
		allInvites.clear();
		allChats.clear();
		currentSessions.clear();
		mainConnectionStatus=-1;
		myUserId=-1;
		myIvpAddress=0;
		confEnable=0;
		mainConnectionDataReady=false;
		hybridConnectionDataReady=false;
		userConfCounter=0;
		myUserName="";
		connectionType=0;
	}
	
	/**
	 * Only tells native code; the local permission changes when a status callback reaches
	 * updateConferenceStatus.
	 */
	public void doUpdateConference(long confId,int permission)
	{
		updateconference(confId, permission);
	}
	
	/**
	 * Creates the chat on first use, named by the contact's display name or, when the uid is
	 * unknown, by the uid itself. It records the outgoing message before sending it through native
	 * code to toIvp.
	 */
	public void doSendchatmsg(long toUid, long toIvp, String msg)
	{
		CurrentChatData chat=allChats.get(toUid);
		if (chat==null)
		{
			ContactData contact=allContacts.get(toUid);
			chat=new CurrentChatData(toUid, toIvp, contact==null ? Long.toString(toUid) : contact.dname);
			chat.add();
		}
		chat.awaitingAction=false;
		chat.addMessage(false, msg);
		sendchatmsg(toIvp, msg);
	}
	
	/**
	 * A port written in serverAddress overrides the port argument. For example, "name:5000"
	 * connects to "name" on port 5000, and an empty address gives server "". The result is true in
	 * every case.
	 */
	public boolean logon (String serverAddress, int port, String userName, String password, long _connectionType, String roleDetails)
	{
		boolean res=true;
		String server;
		myUserName=userName;
		connectionType=_connectionType;
		
		StringTokenizer stk= new StringTokenizer(serverAddress,":");
		if (stk.hasMoreElements())
		{
			server=stk.nextElement().toString();
			if (stk.hasMoreElements())
				port=Integer.parseInt(stk.nextElement().toString());
		}
		else
			server="";
		
		if(roleDetails!=null)
			connect(server,port,userName,password,connectionType,roleDetails);
		else
			connect(server,port,userName,password,connectionType,null);
		
		return res;
	}
	
	/**
	 * Local state is cleared only for the three listed connection types; other types keep their
	 * lists after disconnecting.
	 */
	public void logoff (boolean stopClient)
	{
		disconnect (stopClient);
		if (connectionType==CCPanelSettings.CONNECTION_TYPE_REMOTELQ ||
				connectionType==CCPanelSettings.CONNECTION_TYPE_LQ ||
				connectionType==CCPanelSettings.CONNECTION_TYPE_NPL )
			reset();
	}

	/**
	 * Compares the upper 32 bits. For example, with myUserId 3, every id from getNewConferenceId
	 * (3<<32 plus 10 plus the counter) matches, and an id whose upper 32 bits are 4 does not.
	 */
	public boolean isMyconference(long confId)
	{
		return ((myUserId<<32)==(confId&0xFFFFFFFF00000000L));
	}
	
	/**
	 * For example, with myUserId 3 the first id is (3<<32)+10 = 12884901898, and the next is
	 * 12884901899.
	 */
	public long getNewConferenceId()
	{
		long r=10;
		r=r+(myUserId<<32);
		r=r+(userConfCounter++);
		return r;
	}
	
	/**
	 * The main status is read in EHX and HYBRID modes. The hybrid status is read in every mode
	 * except EHX, since the second condition already covers HYBRID.
	 */
	public void updateStatus()
	{
		CCPanelApp app = (CCPanelApp) MobileApp.instance;
		if( app.getAppMode() == CCPanelSettings.APP_MODE_EHX || app.getAppMode() == CCPanelSettings.APP_MODE_HYBRID )
		{	
			mainConnectionStatus=getconnectionstatus(0);
		}
		if( app.getAppMode() == CCPanelSettings.APP_MODE_HYBRID || app.getAppMode() != CCPanelSettings.APP_MODE_EHX)
		{	
			hybridConnectionStatus=getconnectionstatus(1);
		}
	}
	
	/**
	 * Clears any earlier pending invite for the same conference, then sets that conference's
	 * permission to 0, which drops its active entry and forgets it if private. Only then is the
	 * new invite registered.
	 */
	CurrentInviteData addInvite (int inviteCmd, long confId, long fromIvp, String fromName, String toName)
	{
		CurrentInviteData inviteData=allInvites.get(confId);
		myApp.removePendingInvite(inviteData);			
		ConferenceData conf=allConferences.get(confId);
		if (conf!=null)
			conf.setPermission(0);
		CurrentInviteData invite=new CurrentInviteData (inviteCmd, fromIvp, fromName, toName, confId);
		invite.add();
		return invite;
	}
	
	/**
	 * The isPrivate flag counts only when the conference is created. Private conferences go only
	 * into allConferences, and public ones into both collections.
	 */
	ConferenceData addConference (long confId, String confName, boolean isPrivate)
	{
		ConferenceData newConf;
		newConf=allConferences.get(confId);
		if (newConf==null)
		{
			newConf=new ConferenceData(confId,confName,isPrivate,true);
			allConferences.put(confId,newConf);
			if (!isPrivate)
				conferences.add(newConf);
		}
		else
		{
			newConf.name=confName;
			newConf.updateText();
		}
		return newConf;
	}
	
	/**
	 * Parses "name(id)". For example, "Ops(7)" adds public conference 7 named "Ops". A string with
	 * nothing before '(' is ignored. So is an id that is not a number or does not fit an int,
	 * since id stays -1.
	 */
	void addConferenceFromString(String confString)
	{
		int start = confString.indexOf('(', 0);
		int end;
		long id = -1;
		String name = "";
		if (start > 0)
		{
			name = confString.substring(0, start);
			end = confString.indexOf(')',start);
			if (end >= 0)
			{					
				try
				{
					id = Integer.parseInt(confString.substring(start + 1, end));
				}
				catch (Exception ex)
				{}						
			}
		}
		if(id >= 0)
			addConference(id,name,false);
	}

	/**
	 * An unknown id is ignored. For example, changes from 0 to 2, then 2 to 1, then 1 to 0 add one
	 * to confEnable, leave it, then take one away.
	 */
	void updateConferenceStatus(long _id,int _permission)
	{
		ConferenceData conf=allConferences.get(_id);
		if (conf!=null)
		{
			if (conf.permission==0 && _permission!=0)
				confEnable++;
			if (conf.permission!=0 && _permission==0)
				confEnable--;
			conf.setPermission(_permission);
		}
	}
	
	/**
	 * Parses "id,permission". With fewer than two fields it applies permission 0 to id 0. A bad
	 * number throws to the caller.
	 */
	void updateConferenceStatusFromString (String args)
	{
		String[] argParts=args.split(",");
		long id=0;
		int permission=0;
		if (argParts.length>=2)
		{					
			id=Long.parseLong(argParts[0]);
			permission=Integer.parseInt(argParts[1]);
		}
		updateConferenceStatus(id,permission);
	}

	void updateConferenceParts(long _id, long _uid, int _pType)
	{
		ConferenceData conf=allConferences.get(_id);
		if (conf!=null)
			conf.updateParticipant(_uid,_pType);
	}

	/**
	 * Parses "id,pType,uid". With fewer than three fields it reports uid 0 with type 0 for id 0,
	 * which is ignored unless conference 0 exists.
	 */
	void updateConferencePartsFromString (String args)
	{
		String[] argParts=args.split(",");
		long id=0;
		long uid=0;
		int pType=0;
		if (argParts.length>=3)
		{					
			id=Long.parseLong(argParts[0]);
			pType=Integer.parseInt(argParts[1]);
			uid=Long.parseLong(argParts[2]);
		}
		updateConferenceParts(id,uid,pType);
	}

	/**
	 * Parses "name(uid/gid) {key=value;...}". For example, "Desk(12/3) {status=4;ivp=0:0:1:a}"
	 * gives uid 12, gid 3, status 4 and ivp 65546 (0x1000A). Fields that are missing stay 0.
	 */
	void addContactFromString (String memberString)
	{
		long uid=0, gid=0, ivp=0;
		int status=0, start, end;
		String dname="";
		
		start=memberString.indexOf('(',0);
		if (start >= 0)
		{
			dname=(String)memberString.subSequence(0,start);
			end=memberString.indexOf('/',start);
			if (end>=0)
			{
				String uids=(String)memberString.subSequence(start+1, end);
				try {
				uid=Integer.parseInt(uids);
				start=memberString.indexOf(')', end);
				if (start>=0)
				        gid=Integer.parseInt((String)memberString.subSequence(end+1, start));
					} catch (NumberFormatException ex){
						Log.e(TAG, "addContactFromString Exception: " + memberString);
						// A failed number resets uid and gid to 0, so the entry is stored under
						// uid 0.
						uid=0;
						gid=0;
					}
			}
		}

		start=memberString.indexOf('{',0);
		if (start >= 0)
		{
			end=memberString.indexOf('}',start);
			if (end >= 0)
			{
				String parts=(String)memberString.subSequence(start+1, end);
				String[] partsArray=parts.split(";");
				for (int i = 0; i<partsArray.length; i++)
				{
					String[] valueStrings=partsArray[i].split("=");
					// Pairs without an '=' are skipped, and keys other than status and ivp are
					// ignored.
					if (valueStrings.length<2)
						continue;
					try {
						if (valueStrings[0].compareTo("status")==0)
							status=Integer.parseInt(valueStrings[1]);
						if (valueStrings[0].compareTo("ivp")==0)
						{
							String[] ivpStrings=valueStrings[1].split(":");
							// The ivp needs four hex groups, each added after a 16-bit shift. With
							// fewer groups, ivp stays 0.
							if (ivpStrings.length>=4)
							{
								long v=Integer.parseInt(ivpStrings[0],16);
								v=v<<16;
								v=v+Integer.parseInt(ivpStrings[1],16);
								v=v<<16;
								v=v+Integer.parseInt(ivpStrings[2],16);
								v=v<<16;
								v=v+Integer.parseInt(ivpStrings[3],16);
								ivp=v;
							}
						}
					} catch (NumberFormatException ex){
						Log.e(TAG, "addContactFromString Exception: " + memberString);
					}
					
				}
			}
		}
		// A known contact keeps its display name; only status, ivp and gid are replaced. The
		// online list changes only when the status moves across CLIENTSTATUS_OFFLINE.
		ContactData contact=allContacts.get(uid);
		
		if(contact==null)
		{
			contact=new ContactData(uid, dname, gid, ivp, status, true);
			allContacts.put(uid,contact);
			if (status>CLIENTSTATUS_OFFLINE)
					onlineContacts.add(contact);
		}
		else
		{
			int oldStatus=contact.status;
			contact.status=status;
			contact.ivp=ivp;
			contact.gid=gid;
			contact.updateText();
			if (oldStatus>CLIENTSTATUS_OFFLINE && status<=CLIENTSTATUS_OFFLINE)
				onlineContacts.remove(contact);
			else if (oldStatus<=CLIENTSTATUS_OFFLINE && status>CLIENTSTATUS_OFFLINE)
				onlineContacts.add(contact);
		}
	}
	
	/**
	 * Parses decimal "uid,status,ivp" for a contact already known. Unknown uids are ignored, and
	 * fewer than three fields means uid 0.
	 */
	void updateContactStatusFromString(String args)
	{
		String[] argParts=args.split(",");
		long id=0;
		int status=0;
		long ivp=0;
		if (argParts.length>=3)
		{					
			id=Long.parseLong(argParts[0]);
			status=Integer.parseInt(argParts[1]);
			ivp=Long.parseLong(argParts[2]);
		}
		ContactData contact=allContacts.get(id);
		if (contact!=null)
		{
			int oldStatus=contact.status;
			contact.status=status;
			contact.ivp=ivp;
			contact.updateText();
			if (oldStatus>CLIENTSTATUS_OFFLINE && status<=CLIENTSTATUS_OFFLINE)
				onlineContacts.remove(contact);
			else if (oldStatus<=CLIENTSTATUS_OFFLINE && status>CLIENTSTATUS_OFFLINE)
				onlineContacts.add(contact);
		}
	}

	/**
	 * Accepting sends INVITE_ACCEPT, adds the conference and asks to join it at talk-listen.
	 * Refusing sends INVITE_CANCEL. In both cases the app drops the pending invite afterwards.
	 */
	public void handleInvite(CurrentInviteData invite, boolean accept)
	{
		long confId=invite.confId;
		long fromIvp=invite.fromIvp;
		if (accept)
		{
			sendinvite (INVITE_ACCEPT, confId, fromIvp);
			ConferenceData conf=allConferences.get(confId);
			addConference(confId, "Private:"+invite.fromName, conf==null);
			doUpdateConference(confId, PERMISSION_TALK_LISTEN);
		}
		else
		{
			sendinvite (INVITE_CANCEL, confId, fromIvp);
		}
		myApp.removePendingInvite(invite);
	}
	
	/**
	 * Returns the shared static list itself, so changes made through it show up everywhere.
	 */
	ArrayList<String>getChannels()
	{
		return channels;
	}

	private void init()
	{
	    // This must come before any native method is called.
	    System.loadLibrary("client-api");
	    
	    if(myApp instanceof CCPanelApp)
	    {
		    CCPanelApp panelApp = (CCPanelApp)myApp;
		    SharedPreferences storedWebURLPrefs = panelApp.getApplicationContext().getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
		    panelApp.prefAppUuid = storedWebURLPrefs.getString(PREF_UNIQUE_ID, null);
	
		    // On first run a random UUID is made and saved. editor.apply writes it in the
		    // background, and the in-memory value is used at once.
		    if(panelApp.prefAppUuid == null)
		    {
		       panelApp.prefAppUuid = UUID.randomUUID().toString();
				
		       SharedPreferences.Editor editor = storedWebURLPrefs.edit();
			   editor.putString(PREF_UNIQUE_ID, panelApp.prefAppUuid);
			   editor.apply();
		    }
		    Log.i(TAG, "Use Unique Identifier: "+panelApp.prefAppUuid);	    
		    
		    // Strip the dashes from the stored UUID string before packing it into 16 bytes.
		    panelApp.prefAppUuid = panelApp.prefAppUuid.replace("-", "");
		    
		    // bytesToUUID reads at most 16 bytes, so only the first 16 hex characters of the 32
		    // shape the id sent to native code.
		    UUID aUuid = bytesToUUID(panelApp.prefAppUuid.getBytes(Charset.forName("US-ASCII")));
		    ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
	        bb.putLong(aUuid.getMostSignificantBits());
	        bb.putLong(aUuid.getLeastSignificantBits());
	        
		    String filesDirPath = myApp.getFilesDir().getPath();
		    filesDirPath = "/" + filesDirPath+"/";
		    // The Android audio HAL is used except when running on an emulator.
		    start(((CCPanelApp)myApp).isEmulatorRunning?false:true,filesDirPath, bb.array());
		    Log.i(TAG,"Jni iclient-api started: ");
	    }
	}

	/**
	 * Packs bytes little-endian: input[0] goes into bits 0-7 of mostSig, input[7] into bits 56-63,
	 * and input[8] to input[15] do the same for leastSig. Since ByteBuffer.putLong then writes
	 * big-endian, input[0] ends up as byte 7 of the 16-byte array. Shorter input leaves the high
	 * bytes 0.
	 */
	public UUID bytesToUUID(byte[] input) {
		long mostSig = 0x0l;
		long leastSig = 0x0l;
		for (int i = 0; i < Math.min(input.length, 8); i++) {
			mostSig += ((long) (input[i] & 0xff)) << (i * 8);
		}
		for (int i = 8; i < Math.min(input.length, 16); i++) {
			leastSig += ((long) (input[i] & 0xff)) << ((i - 8) * 8);
		}
		return new UUID(mostSig, leastSig); 
	}

	//Native Methods

	private native int connect(String server, int port,String user,String passw,long type, String roleDetails);
	/**
	 * Called by logoff; the flag is passed through unchanged.
	 */
	public native int disconnect(boolean stopClient);
	/**
	 * Called once by init with the files directory and the 16-byte app id.
	 */
	public native int start(boolean useAndroidAudioHal,String filesDirPath, byte[] uniqueId);
	public native int stop();
	public native int setAudioConfig(int captureRate,int captureBufferSize,int playbackRate,int playbackBufferSize);
	public native int setconfig(int param0,int param1,int param2,int param3, int param4, int param5);
	/**
	 * Called by doUpdateConference with a permission level such as PERMISSION_TALK_LISTEN.
	 */
	public native int updateconference(long id, int permission);
	public native int updateaudiogate(int id, boolean open);
	public native int getcurrentpriority(int id, boolean withLock);
	public native int setcurrentpriority(int id, int priority);
	/**
	 * appIndex 0 is the main connection and 1 the hybrid one, as updateStatus uses them.
	 */
	public native int getconnectionstatus(int appIndex);
	public native int setstatus(int status);
	public native int getcurrentvolume(int id);
	public native int setcurrentvolume(int id, int volume);
	public native int getconfaudiolevel(int id);
	public native int isoutgoingaudiomuted(int id);
	public native int isleveremulation();
	public native int resetkey(int globalKey);
	public native boolean iskeyonline(int globalKey);
	/**
	 * Takes an INVITE_* command, the conference id and the other side's ivp, as handleInvite
	 * passes them.
	 */
	public native int sendinvite(int _cmd,long _id,long _fromIvp);
	public native int setDeviceAudioSettings(int sampleRate, int bufferSize);
	/**
	 * The chat is addressed by ivp, not by uid.
	 */
	public native int sendchatmsg(long ivp, String msg);
	public native int getintercomtype(int globalKey);
	public native int getintercomstate(int globalKey,int indicatorNumber);
	public native int getintercomflashrate(int globalKey,int indicatorNumber);
	public native int getintercomflashing(int globalKey);
	public native int isreplybutton (int globalKey);
	public native String getlabel (int globalKey);
	public native int getPlaybackEnergy ();
	public native int getCaptureEnergy ();
	public native int ecldspsilencedetection(boolean enable); //to enable and disable the android dsp
	public native int updatekey(int globalKey, int position, int down) ;//to turn the eclipse keys on/off
	public native int createkey(int primary, int globalKey) ;//to create eclipse keys
	/**
	 * Static so that the static authCallback can call it without an instance.
	 */
	public static native int setencryptionmode(int encMode) ;
	public native int attenuateVolumeBy(float volumeDB, float toneDB);
	/**
	 * Called from the data-ready handling to pause or resume speaker and mic.
	 */
	public native int setmediapause(boolean isSpeakerPause, boolean isMicPause);
	public native int setappmode(int appMode);
	public native int setrole(int id, String roleJson, boolean fromServer);
}
