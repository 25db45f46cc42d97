package com.me.bmp.server.config;

import javax.servlet.http.HttpServlet;

/**
 * Base of the servlets that answer requests coming from agents on managed computers rather than
 * from signed-in users.
 */
public class BMPDeviceRequestServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
}
