package com.me.bmp.server.api.common.controller;

/**
 * Base of the add-on's REST controllers.
 */
public abstract class BaseController {
}
