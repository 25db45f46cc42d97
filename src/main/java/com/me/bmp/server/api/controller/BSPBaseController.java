package com.me.bmp.server.api.controller;

import com.me.bmp.server.api.common.controller.BaseController;

/**
 * Base of the browser security REST controllers.
 */
public abstract class BSPBaseController extends BaseController {
}
