/*
 * Keeps the role list fetched from the server in static state, along with the data version it came
 * from, and applies one role as the active role. populateRoles first asks for the roles version
 * and fetches the full list only when the version differs from the cached one. parseRoles rebuilds
 * the list, then the active role may be applied and a callback run. updateActiveRole resets the
 * channel keysets and chooses a role id: the LQ managed id when the role comes from the server,
 * otherwise the local id, which it also saves. It looks that id up, falling back to role 5, passes
 * it to the native client, and then updates the keyset count and refreshes the UI on the main
 * activity.
 */
package com.elnelor.mobile.ccpanel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that handles the AICs "Roles"
 */
public class Role {
    /**
     * Role id used whenever a requested role is not found or no LQ managed id is set.
     */
    public static final int AIC_DEFAULT_ROLE_ID = 5;
    public static final int AIC_LQ_MANAGED_ROLE_ID = -1;

    /**
     * Stays -1 if parsing the id fails.
     */
    public int id = -1;
    public String json;
    public JSONObject settings;
    /**
     * Number of entries in the settings "keysets" array. It stays 0 when the role has no settings.
     */
    public int keysetsNb;
    public String label = "";
    public String description = "";
    public boolean isDefault = false;

    public static ArrayList<Role> Roles = new ArrayList<>();
    public static boolean pendingRoleAssignment;
    // Used by the UI
    public static int activeKeysetNB;

    public static boolean getPending = false;
    /**
     * -1 until the first parse, so the first "dver" received is always treated as new.
     */
    public static int version = -1;
    // Guard toggle server/local.
    public static Boolean fromServer = false;	
    private static boolean hasLQManagedRole = false;
    private static int lqManagedRoleId = AIC_DEFAULT_ROLE_ID;
 
    private static RoleReceivedNotifier rolesRxNotifier = null;
    
    public interface RoleReceivedNotifier {
        public void roleReceived();
    }
 
    /**
     * Set flag indicating whether this aic is LQ managed or AIC managed.
     * 
     **/
    public static void setLQManagedRoleId(int roleId){
    	// An id of 0 means there is no LQ managed role. For example, 12 stores 12 with the flag
    	// set, and 0 stores 5 with the flag cleared.
    	hasLQManagedRole = (roleId != 0);
    	lqManagedRoleId = (roleId == 0 ? AIC_DEFAULT_ROLE_ID : roleId);  // default to 5 when roleId is 0
    }
    
    /**
     * Get previously set lq manged role id.
     * @return int role id.
     **/
    public static int getLqManagedRoleId(){
       	return lqManagedRoleId;
    }
    
    /**
     * One-shot: parseRoles calls this notifier once and then clears it.
     */
    public static void setRolesRxNotifier(RoleReceivedNotifier notifier)
    {
        rolesRxNotifier = notifier;
    }
    
    /**
     * Create a new role based on JSON data returned from the server
     *
     * @param roleJSON A chunk of JSON data pulled up from the server
     * response.
     */
    Role(JSONObject roleJSON) {
        // The raw JSON is kept so it can be passed to the native client. If a parse error happens,
        // fields that were already read stay set and the rest keep their defaults.
        this.json = roleJSON.toString();
        try {
            this.id = roleJSON.getInt("id");
            this.label = roleJSON.getString("label");
            if (roleJSON.has("settings")) {
                this.settings = roleJSON.getJSONObject("settings");
                this.keysetsNb = this.settings.getJSONArray("keysets").length();
            }
        } catch (JSONException e) {
            XLog.v("Role", "Exception parsing Role elements");
        }
    }  //  Role()

    
    public static void updateActiveRole(final int roleId) {
       	Keyset.ResetAll(Keyset.KeysetType.EKSTYPE_CHANNEL);
        int tempRole = roleId;
		// The server path overrides the argument with the LQ managed id, and only the local path
		// stores the id in settings.
		if (fromServer) {
        	tempRole = getLqManagedRoleId();
			XLog.v("Role Fetched from server", "Updating with LQ managed role id " + tempRole);
		} else { // This is a new local role, update roleId
    		CCPanelSettings settings = CCPanelSettings.getInstance();
            settings.setRoleId(tempRole); 
		}
		
        Role localRole = null;
        // An unknown id falls back to role 5. If that is also missing, or the list is empty, role
        // 5 is set with empty JSON and maxKeysets becomes -1.
        if (Roles.size() > 0) {
        	localRole = find(tempRole);
        	if (localRole == null)
        		localRole = find(AIC_DEFAULT_ROLE_ID);
		}
        
        final CCPanelApp app = (CCPanelApp) CCPanelApp.instance;
        if (localRole != null) {
			XLog.v("Role", "Role found. Setrole " + tempRole);
            ((CCPanelApp)CCPanelApp.instance).jniIClient.setrole(tempRole, localRole.json, fromServer);
        } else {
        	XLog.v("Role", "Role not found Setrole " + AIC_DEFAULT_ROLE_ID);
        	Keyset.maxKeysets = -1;
            ((CCPanelApp)CCPanelApp.instance).jniIClient.setrole(AIC_DEFAULT_ROLE_ID, "", false);
        }
        final int keysetsNbGot = (localRole != null) ? localRole.keysetsNb : 0;

        // The keyset count and the pending flag are written on the main activity's thread before
        // the UI is refreshed.
        app.executeInMainActivity(new Runnable() {
            public void run() {
                activeKeysetNB = keysetsNbGot;
                pendingRoleAssignment = false;
                app.getMainActivity().updateAllKeys("role:updateRole");
                app.getMainActivity().updateConnectedUserName();
            }
        });
    } // updateActiveRole()
	
    
    public static void populateRoles(final String IP, final int nPort, final int timeout, final boolean blocking, final RoleReceivedNotifier callback) {
    	final boolean updateActiveRoleBlocking = blocking;
     	IVPUser.getInstance().getRolesVersion(IP, nPort, timeout, new IVPUser.JsonRequestDone() {
			@Override
			public void onDone(final String rolesVersion) {
				final CCPanelSettings settings = CCPanelSettings.getInstance();

				final String localRolesVersion = rolesVersion;
				try {
					JSONObject json = new JSONObject(localRolesVersion);
					// The full role list is fetched only when the server reports a "dver"
					// different from the cached version. The callback runs only on that fetch
					// path.
					if (json.has("dver") && json.getInt("dver") != Role.version) {
						XLog.v("Role", "Role has new Version :" + json.getInt("dver"));
						IVPUser.getInstance().getRoles(IP, nPort, timeout, new IVPUser.JsonRequestDone() {
							@Override
							public void onDone(String roles) {
								XLog.v("Role", "GetRoles returned:" + roles);
								parseRoles(roles);
								if (updateActiveRoleBlocking) {
									updateActiveRole(settings.getRoleId());  	                        	
								}
								if (callback != null) {
									callback.roleReceived();
								}
							}			
						});
					} else {
						// When the version is unchanged, or the version reply does not parse, the
						// cached list is still applied if blocking is set.
						if (updateActiveRoleBlocking) {
							updateActiveRole(settings.getRoleId());
						}
					}
				} catch (JSONException e) {
					XLog.v("Role", "PopulateRole Error Parsing getRoleVersion: " + localRolesVersion);
					if (updateActiveRoleBlocking) {
						updateActiveRole(settings.getRoleId());
					}
				}
			}			
		}); 
   } // populateRoles()
    
  
    /**
     * Find a role in the stack of roles received from the server
     *
     * @param roleId The id of the role to look for
     * 
     */
    public static Role find(int roleId) {
	    // Linear search that returns the first role with a matching id, or null.
	    for (int i = 0; i < Roles.size(); i++) {
	    	Role g = Roles.get(i);
	    	if (g.id == roleId) return g;
	    }
	    return null;
	} // find()
    
    
    /**
     * Parse an array of roles received from the server
     * 
     * @param roles A chunk of JSON data pulled up from the server
     * 
     */
    public static void parseRoles(String roles) {
    	try {
    		JSONObject response = new JSONObject(roles);
    		// A response with an "ok" key is logged as a server error, and the list is left as it
    		// was.
    		if (response.has("ok")) {
    			XLog.v("Role", "Error from Server: " + response.getString("message"));
    		} else {
    			if (response.has("dver") && response.has("roles")) {  
    				JSONArray roleArray = response.getJSONArray("roles");
    				int newVersion = response.getInt("dver");
    				// The list is cleared and rebuilt only when the version changed, so repeated
    				// responses with the same version keep the existing role objects.
    				if (newVersion != version) {
    					version = newVersion;
    					Roles.clear();
    					for (int i = 0; i < roleArray.length(); i++) {
    						Roles.add(new Role(roleArray.getJSONObject(i)));
    					}
    				}
    			}
    		}
    	} catch (JSONException e) {
    		XLog.v("Role", "Exception parsing Roles");
    	} finally {
    		// Runs after every parse outcome, clearing the pending flag and firing the one-shot
    		// notifier.
    		getPending = false;
    		if (rolesRxNotifier != null) {
    			rolesRxNotifier.roleReceived();
    			rolesRxNotifier=null;
    		}
    	}	            
    }  // parseRoles()

}
