package com.me.bmp.server.extension.Distribution;

import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.profiles.BSPProfileFacade;
import com.me.bmp.server.profiles.BSPProfileHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.Arrays;
import java.util.HashSet;

import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Distribution profiles of managed extensions (profile types 64020, 64021 and 64022): one profile
 * per extension, whose payload names the extension's binary. Everything but publishing is done as
 * for other profiles.
 */
public class ExtensionDistributionFacade extends BSPProfileFacade {

    /**
     * Publishes the profile under extension_id: its recent collection gets the install and remove
     * extension commands.
     */
    @Override
    public void publishProfile(JSONObject message) throws JSONException, Exception {
        Long profileID = message.getLong("extension_id");
        validateIfProfileFound(new HashSet<Long>(Arrays.asList(profileID)));
        Long collectionID = BSPProfileHandler.getRecentProfileCollectionID(profileID);
        int currentCollectionStatus = (int) DBUtil.getValueFromDB("CollectionStatus", "COLLECTION_ID", collectionID, "PROFILE_COLLECTION_STATUS");
        if (currentCollectionStatus == 110) {
            throw new APIException(Response.Status.CONFLICT, null, "Profile already published.");
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("CUSTOMER_ID", CustomerInfoUtil.getInstance().getCustomerId());
        jsonObject.put("COLLECTION_ID", collectionID);
        jsonObject.put("PROFILE_ID", profileID);
        jsonObject.put("LAST_MODIFIED_BY", DMUserHandler.getDCUserID(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
        new ExtensionDistributionHandler().publishExtensionInstallation(jsonObject);
    }
}
