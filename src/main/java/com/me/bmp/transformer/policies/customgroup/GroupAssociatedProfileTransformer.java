/*
 * Adjusts cells in views that list profiles associated with groups or resources. canRenderColumn
 * hides the checkbox and Resource.RESOURCE_ID columns when the request has isExport=true, and
 * otherwise defers to the parent. After the parent renders, renderCell turns numeric collection
 * statuses into localized text prefixed by revoked or deployed. It splits REMARKS on the @@@
 * separator, building a JSON payload with an error flag and optional KB link on screen, or
 * localized text on export. In the CGGroupProfiles and CGGroupExtensions views, it also attaches a
 * redirect link to the profile name.
 */
package com.me.bmp.transformer.policies.customgroup;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.util.UrlReplacementUtil;
import com.me.devicemanagement.framework.webclient.authorization.RolecheckerTransformer;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class GroupAssociatedProfileTransformer extends RolecheckerTransformer {
	@Override
	public boolean canRenderColumn(final TransformerContext tableContext) throws Exception {
        final String columnalias = tableContext.getPropertyName();
        // Column names are matched ignoring case here, unlike the exact matches in renderCell.
        if (columnalias.equalsIgnoreCase("checkbox_column") || columnalias.equalsIgnoreCase("Resource.RESOURCE_ID")) {
            final ViewContext vc = tableContext.getViewContext();
            final HttpServletRequest request = vc.getRequest();
            final String isExport = request.getParameter("isExport");
            // Any letter case of "true" counts as an export request.
            if (isExport != null && isExport.equalsIgnoreCase("true")) {
                return false;
            }
        }
        return super.canRenderColumn(tableContext);
    }


	@Override
	public void renderCell(TransformerContext tableContext) throws Exception {
        super.renderCell(tableContext);
        HashMap columnProperties = tableContext.getRenderedAttributes();
        ViewContext viewCtx=tableContext.getViewContext();
        Object data = tableContext.getPropertyValue();
        String columnalais = tableContext.getPropertyName();

        String statusStr ="";
        final String isExportParam = viewCtx.getRequest().getParameter("isExport");
        // Read once per cell; the REMARKS branch uses it to choose between a JSON payload for the
        // screen and plain localized text for export.
        boolean isExport = isExportParam != null && isExportParam.equalsIgnoreCase("true");
        if (columnalais.equals("CollnToResources.STATUS") || columnalais.equalsIgnoreCase("GroupToProfileHistory.COLLECTION_STATUS")) {
            // The value is unboxed in the comparisons below, so a null status would throw.
            final Integer statusID = (Integer) tableContext.getPropertyValue();
            // Status IDs map to key suffixes; any ID not listed leaves the suffix empty, giving a
            // key such as bmp.profile.deployed.
            if(statusID==2 || statusID==3 || statusID==18 || statusID==12)
	        {
	        	statusStr=".inprogress";
	        }
	        else if(statusID==7)
	        {
	        	statusStr=".failed";
	        }
	        else if(statusID==6 || statusID==4){
	        	statusStr=".success";
	        }
	        else if(statusID==11 || statusID==9){
	        	statusStr=".succeeded_with_error";
	        }
	        boolean associationValue = false;
	        // The group-level flag is checked first; the resource-level flag is used only when the
	        // group one is null, and if both are null the profile counts as deployed.
	        if(tableContext.getAssociatedPropertyValue("RecentProfileForGroup.MARKED_FOR_DELETE")!=null) {
	        	associationValue = (boolean)tableContext.getAssociatedPropertyValue("RecentProfileForGroup.MARKED_FOR_DELETE");
	        } else if(tableContext.getAssociatedPropertyValue("RecentProfileForResource.MARKED_FOR_DELETE")!=null) {
	        	associationValue = (boolean)tableContext.getAssociatedPropertyValue("RecentProfileForResource.MARKED_FOR_DELETE");
	        }
	        if(associationValue){
	        	statusStr = "revoked"+statusStr;
	        }else{
	        	statusStr = "deployed"+statusStr;
	        }	        
	        // Example: status 7 with MARKED_FOR_DELETE true builds bmp.profile.revoked.failed,
	        // which I18N then resolves to display text.
	        statusStr="bmp.profile."+statusStr;
	     	statusStr=I18N.getMsg(statusStr);
	     	columnProperties.put("VALUE", statusStr);
        }
        if (columnalais.equals("CollnToResources.REMARKS")) {
        	JSONObject payload = new JSONObject();
        	if(!isExport)
        	{
            // This status comes from the row's associated CollnToResources.STATUS, not from the
            // REMARKS cell itself.
            final Integer statusID = (Integer) tableContext.getAssociatedPropertyValue("CollnToResources.STATUS");
            Boolean isErr = Boolean.FALSE;
            String remarks = null;
            String remarksArgs = null;
            // Statuses 7 and 11 set the error flag and may add a KB link; here remarks is
            // dereferenced without a null check.
            if(statusID==7 || statusID==11){
            	isErr=Boolean.TRUE;
            	remarks=(String)data;
            	remarksArgs=null;
    			// Example: "some.key@@@arg1" splits into remarks "some.key" and remarksArgs
    			// "arg1"; text without @@@ stays whole.
    			int indexOfI18NSep = remarks.indexOf("@@@");
    			if (indexOfI18NSep != -1) {
    				remarksArgs = remarks.substring(indexOfI18NSep + "@@@".length());
    				remarks = remarks.substring(0, indexOfI18NSep);
    			}
                String kbURL = (String)tableContext.getAssociatedPropertyValue("ErrorCodeToKBUrl.KB_URL");
                if (kbURL != null) {
                    // The stored KB URL is passed through UrlReplacementUtil before it goes into
                    // the payload as kb_url.
                    String kbStr =  UrlReplacementUtil.replaceUrlAndAppendTrackCode(kbURL);
                    payload.put("kb_url", kbStr);
                }


            }
            else{
                String remarkWithArg = (String)data;
    	        // Same split as the error branch, but a null remark is kept as null instead of
    	        // throwing.
    	        if(remarkWithArg != null && remarkWithArg.indexOf("@@@")!=-1){
    	            remarks = remarkWithArg.substring(0, remarkWithArg.indexOf("@@@"));
    	        	remarksArgs = remarkWithArg.substring(remarkWithArg.indexOf("@@@") + "@@@".length());
    	        }
    	        else{
    	        	remarks=remarkWithArg;
    	        	remarksArgs=null;
    	        }
            }


            
            payload.put("value", remarks);
            payload.put("error", isErr);
            // On screen VALUE holds the unlocalized message key, unlike the export branch.
            columnProperties.put("VALUE", remarks);
        	}else
        	{
        		String remarkWithArg = (String)data;
                if(remarkWithArg != null && remarkWithArg.indexOf("@@@")!=-1){
                	// Example: "some.key@@@arg1" becomes I18N.getMsg("some.key", "arg1").
                	String[] dataSplit = remarkWithArg.split("@@@");
                	columnProperties.put("VALUE",I18N.getMsg(dataSplit[0],dataSplit[1]));
                }
    	        else{
    	        	columnProperties.put("VALUE",I18N.getMsg((String)data));
    	        }
        	}
            // PAYLOAD is set in both branches; in the export branch it is an empty JSON object.
            columnProperties.put("PAYLOAD",payload);
        }
        // The same column gets a different redirect link depending on the view's unique ID.
        if(viewCtx.getUniqueId().equals("CGGroupProfiles") && columnalais.equals("Profile.PROFILE_NAME"))
        {
        	String policyName = tableContext.getPropertyValue().toString(); 
        	JSONObject payload = new JSONObject();
        	columnProperties.put("VALUE", policyName);
        	payload.put("redirectLink", "/webclient#/uems/browser/profile/profiles/details/summary");
        	columnProperties.put("PAYLOAD", payload);
        }
        if (viewCtx.getUniqueId().equals("CGGroupExtensions") && columnalais.equals("Profile.PROFILE_NAME")) {
            String extensionName = tableContext.getPropertyValue().toString();
            columnProperties.put("VALUE", extensionName);
            JSONObject payload = new JSONObject();
            payload.put("redirectLink", "/webclient#/uems/browser/manage/extensions/details/summary");
			columnProperties.put("PAYLOAD", payload);
        }
    }
}
