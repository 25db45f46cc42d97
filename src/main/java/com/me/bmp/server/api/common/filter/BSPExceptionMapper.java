/*
 * Maps any exception escaping a JAX-RS resource to an HTTP response and logs it with the request
 * method and absolute URL. A WebApplicationException keeps its own response, passed through
 * APIResponse.errorResponse. An APIException uses its own HTTP status and JSON body unless its
 * status code is 0. Anything else becomes a 500 carrying the text of a GENERIC0005 APIException.
 */
package com.me.bmp.server.api.common.filter;

import com.me.bmp.server.api.common.APIException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.api.response.APIResponse;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class BSPExceptionMapper implements ExceptionMapper<Throwable> {

	/**
	 * Injected per request by the JAX-RS runtime; every log line reads the HTTP method and
	 * absolute path from it.
	 */
	@Context 
	private ContainerRequestContext containerRequestContext;
	private static Logger logger = Logger.getLogger("BSPApiLogger");
	public Response toResponse(final Throwable throwable) {
		int statusCode = -1;
		final URI urlInfo = containerRequestContext.getUriInfo().getAbsolutePath();
		final String requestMethod =  containerRequestContext.getMethod();
		final String seperator = " | ";
		// Runs before the type checks, so credentials are flushed on every error path, whatever
		// the throwable is.
		ApiFactoryProvider.getAuthUtilAccessAPI().flushCredentials();
		if (throwable instanceof WebApplicationException){
			final WebApplicationException webAppException = (WebApplicationException) throwable;
			final Response errorResponse = webAppException.getResponse();
			// Uses MessageFormat placeholders: fields are joined by " | " and end with the reason
			// phrase of the exception's own response status.
			logger.log(Level.SEVERE,
					"{0}{1}{2}{3}{4}{5}{6}",
					new Object[] { statusCode, seperator, requestMethod,
							seperator, urlInfo, seperator,
							errorResponse.getStatusInfo().getReasonPhrase() });
			return APIResponse.errorResponse(errorResponse);
		}
		else
		{
			if(throwable instanceof APIException)
			{
				// The supplier form builds the message only when SEVERE is loggable, and passing
				// the throwable puts its stack trace in the log.
				logger.log(Level.SEVERE, throwable, ()->statusCode + seperator + requestMethod+ seperator + urlInfo);
				final APIException apiException = (APIException)throwable;
				// A status code of 0 falls back to the same generic 500 body used for unknown
				// throwables. Otherwise the exception's own status is reused, with its JSON object
				// as an application/json body.
				if(apiException.getHttpStatus().getStatusCode()==0)
				{
					return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new APIException("GENERIC0005").toString()).build();
				}
				return Response.status(apiException.getHttpStatus()).entity(apiException.toJSONObject()).type(MediaType.APPLICATION_JSON_TYPE).build();
				
			}
			else
			{
			// logging the error
			logger.log(Level.SEVERE, throwable, ()->statusCode + seperator + requestMethod+ seperator + urlInfo);

			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new APIException("GENERIC0005").toString()).build();
			}
		}
	}
}
