/*
 * Hides the column whenever the request carries a non-empty resource_id parameter; otherwise the
 * parent's check decides.
 */
package com.me.bmp.webclient.transformers.downloads;

import com.adventnet.client.components.web.TransformerContext;
import com.me.devicemanagement.framework.webclient.authorization.RolecheckerTransformer;

import javax.servlet.http.HttpServletRequest;

public class DownloadColumnRenderTransformer extends RolecheckerTransformer {
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		boolean isRenderable = Boolean.TRUE;
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		String resId = request.getParameter("resource_id");
		if ((resId != null) && !resId.isEmpty()) {
			isRenderable = Boolean.FALSE;
		}
		// Both conditions must hold. With resource_id=5 the && short-circuits, the parent check is
		// skipped, and false is returned.
		return isRenderable && super.checkIfColumnRendererable(tableContext);
	}
}
