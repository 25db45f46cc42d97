/*
 * Checks profile and resource id sets and packs them into one Properties bundle for installing or
 * removing profiles on resources. associateProfile resolves each profile to a published
 * collection, optionally of a given version, and passes the bundle to
 * associateCollectionForResource. disassociateProfile keeps only the resources that currently have
 * each profile and passes the bundle to disassociateCollectionForResource. Both hooks are empty
 * here, and getManagedResourcesAssignedForProfile returns null, so removal needs an override that
 * returns a map. getProfileCommandName turns a profile's stored type into the command name placed
 * on each entry.
 */
package com.me.bmp.server.profiles;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.config.BMPProfileUtil;
import com.me.bmp.server.util.BSPUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONException;

public class BSPProfileDistributionHandler {

    protected void associateCollectionForResource(Properties properties) {
    }

    protected void disassociateCollectionForResource(Properties properties) {
    }

    /**
     * disassociateProfile reads the result as resource id keys with collection id values; the null
     * returned here makes that method end in SyMException 500.
     */
    protected Map getManagedResourcesAssignedForProfile(Long profileID) throws DataAccessException, QueryConstructionException {
        return null;
    }

    /**
     * Builds the install bundle: common keys first, then one Properties per profile with its
     * collection id and command name, plus a parallel collectionList. Any failing profile aborts
     * the whole call before the hook runs, so no profile is partly installed. APIExceptions pass
     * through unchanged, and any other exception becomes a 500 carrying its message.
     */
    public void associateProfile(HashSet<Long> profileSet, Integer version, HashSet<Long> resourceSet) throws APIException {

        try {
            Properties properties = new Properties();
            properties.put("isAppConfig", false);
            properties.put("commandName", "InstallProfile");
            properties.put("customerId", CustomerInfoUtil.getInstance().getCustomerId());
            properties.put("loggedOnUserName", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
            properties.put("resourceList", new ArrayList<Long>(resourceSet));

            new BSPProfileFacade().validateIfProfileFound(profileSet);

            try {
                List<Properties> profileCollectionList = new ArrayList<Properties>();
                List collectionList = new ArrayList();
                Iterator iterator = profileSet.iterator();
                while (iterator.hasNext()) {
                    Long profileId = (Long) iterator.next();
                    // Without a version, the profile's most recent published collection is used.
                    Long collectionID = (Long) DBUtil.getValueFromDB("RecentPubProfileToColln", "PROFILE_ID", profileId, "COLLECTION_ID");
                    Properties profileColProp = new Properties();
                    if (version != null) {
                        // With a version, the collection for that exact PROFILE_VERSION is looked
                        // up instead, and a version the profile never had gives 400.
                        DataObject DO = BSPUtil.getPersistence().get("ProfileToCollection", new Criteria(Column.getColumn("ProfileToCollection", "PROFILE_VERSION"), Long.valueOf(version.intValue()), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ProfileToCollection", "PROFILE_ID"), profileId, QueryConstants.EQUAL)));
                        if (DO.isEmpty()) {
                            throw new APIException(Response.Status.BAD_REQUEST, null, "invalid version");
                        }
                        collectionID = (Long) DO.getValue("ProfileToCollection", "COLLECTION_ID", (Criteria)null);
                        profileColProp.put("PROFILE_VERSION", version.intValue());
                    }
                    Integer collectionStatus = (Integer) DBUtil.getValueFromDB("CollectionStatus", "COLLECTION_ID", collectionID, "PROFILE_COLLECTION_STATUS");
                    // 110 is the published collection status; a profile never published has none
                    if (collectionStatus == null || collectionStatus != 110) {
                        throw new APIException(Response.Status.CONFLICT, null, "Profile is not published.");
                    }
                    profileColProp.put("PROFILE_ID", profileId);
                    profileColProp.put("commandName", getProfileCommandName(profileId));
                    profileColProp.put("COLLECTION_ID", collectionID);
                    profileCollectionList.add(profileColProp);
                    collectionList.add(collectionID);

                }
                properties.put("profileCollectionList", profileCollectionList);
                // The platform type comes from the first profile the set iterator yields; an empty
                // profileSet makes next() throw, which ends as a 500.
                properties.put("platformtype", new BMPProfileUtil().getPlatformType(profileSet.iterator().next()));
                properties.put("collectionList", collectionList);
            } catch (JSONException ex) {
                throw new APIException(Response.Status.BAD_REQUEST, null, "Invalid JSON");
            }

            // This check runs after the profile checks, so an unknown or unpublished profile is
            // reported ahead of an empty resource set.
            if (resourceSet.isEmpty()) {
                throw new APIException(Response.Status.BAD_REQUEST, null, "No valid resoource Ids provided");
            }

            /* Initiate install */
            associateCollectionForResource(properties);

        } catch (APIException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, null, ex.getMessage());
        }
    }

    /**
     * Builds the removal bundle from the resources that actually hold each profile.
     * validateIfProfileFound runs before the try, so its exceptions are not turned into the
     * SyMException 500 that any later failure becomes.
     */
    public void disassociateProfile(HashSet<Long> profileSet, Integer version, HashSet<Long> resourceSet) throws SyMException {

        Properties properties = new Properties();
        List resourceList = new ArrayList(resourceSet);
        properties.put("resourceList", new ArrayList<Long>(resourceSet));
        properties.put("customerId", CustomerInfoUtil.getInstance().getCustomerId());
        properties.put("isAppConfig", false);
        properties.put("commandName", "RemoveProfile");

        Set<Long> associatedResourceList = new HashSet();
        Map<Long, Long> profileCollnMap = new HashMap<Long, Long>();

        new BSPProfileFacade().validateIfProfileFound(profileSet);

        try {
            List<Properties> profileCollectionList = new ArrayList<Properties>();
            Iterator<Long> iterator = profileSet.iterator();
            while (iterator.hasNext()) {
                Long profileID = iterator.next();
                Map resourceMap = getManagedResourcesAssignedForProfile(profileID);
                // retainAll on the key set changes the map itself, keeping only the assignments
                // for the requested resources.
                resourceMap.keySet().retainAll(resourceList);
                associatedResourceList.addAll(resourceMap.keySet());

                Iterator<Long> collIDs = resourceMap.values().iterator();
                while (collIDs.hasNext()) {
                    Long collectionID = collIDs.next();

                    // profileCollnMap keeps one collection per profile, the last one iterated,
                    // while profileCollectionList gets one entry per retained resource, so two
                    // resources on collection 100 give two equal entries.
                    profileCollnMap.put(profileID, collectionID);

                    Properties profileColProp = new Properties();
                    profileColProp.put("PROFILE_ID", profileID);
                    profileColProp.put("commandName", getProfileCommandName(profileID));
                    profileColProp.put("COLLECTION_ID", collectionID);
                    profileCollectionList.add(profileColProp);
                }

            }

            iterator = profileSet.iterator();
            // These keys are added only when profileSet has at least one element.
            if (iterator.hasNext()) {
                properties.put("profileCollnMap", profileCollnMap);
                properties.put("profileCollectionList", profileCollectionList);
                properties.put("platformtype", new BMPProfileUtil().getPlatformType(profileSet.iterator().next()));
            }

            List invalidResources = new ArrayList(resourceList);
            invalidResources.removeAll(associatedResourceList);

            // resourceList is replaced so the hook sees only resources that had at least one of
            // the profiles; requested resources without any of them are dropped.
            properties.put("resourceList", new ArrayList<Long>(associatedResourceList));
            disassociateCollectionForResource(properties);

        } catch (Exception ex) {
            throw new SyMException(500, null);
        }
    }

    /**
     * Returns Profile when the type matches none of the listed codes or the lookup fails,
     * including a null type, whose unboxing throws and is logged.
     */
    public String getProfileCommandName(Long profileId) {
        String command = "Profile";
        try {
            int profileType = (Integer) DBUtil.getValueFromDB("Profile", "PROFILE_ID", profileId, "PROFILE_TYPE");
            if (profileType == 64011) {
                command = "BrowserRouter";
            } else if (profileType == 64012) {
                command = "JRM";
            } else if (profileType == 64020) {
                command = "Extension";
            } else if (profileType == 64021 || profileType == 64022) {
                command = "Extension";
            } else if (profileType == 64025) {
                command = "AddOnManagement";
            }  else if (profileType == 64210) {
                command = "WebSandBoxing";
            }
        } catch (Exception ex) {
            Logger.getLogger("BMPProfileConfigLogger").log(Level.SEVERE, null, ex);
        }
        return command;
    }

}
