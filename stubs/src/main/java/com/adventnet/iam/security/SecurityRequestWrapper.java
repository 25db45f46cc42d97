// Stands in for the host's secured request: the request with the URL rule that matched its method and path, and with
// its body as the parameter "zoho-inputstream" (read once, then also served again by getInputStream).
package com.adventnet.iam.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    private static final String INPUT_STREAM = "zoho-inputstream";
    private final ActionRule rule;
    private byte[] body;

    public SecurityRequestWrapper(HttpServletRequest request) {
        super(request);
        this.rule = ActionRule.forRequest(request.getMethod(), com.me.devicemanagement.framework.server.util.SecurityUtil.getNormalizedRequestURI(request));
    }

    /** The secured request this request is or wraps; a new one when there is none. */
    public static SecurityRequestWrapper getInstance(HttpServletRequest request) {
        ServletRequest r = request;
        while (r instanceof ServletRequestWrapper) {
            if (r instanceof SecurityRequestWrapper) {
                return (SecurityRequestWrapper) r;
            }
            r = ((ServletRequestWrapper) r).getRequest();
        }
        return new SecurityRequestWrapper(request);
    }

    public ActionRule getURLActionRule() {
        return rule;
    }

    private synchronized byte[] body() throws IOException {
        if (body == null) {
            body = super.getInputStream().readAllBytes();
        }
        return body;
    }

    @Override
    public String getParameter(String name) {
        if (!INPUT_STREAM.equals(name)) {
            return super.getParameter(name);
        }
        try {
            return new String(body(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        if (body == null) {
            return super.getInputStream();
        }
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            public boolean isFinished() {
                return in.available() == 0;
            }

            public boolean isReady() {
                return true;
            }

            public void setReadListener(ReadListener listener) {
                try {
                    if (!isFinished()) {
                        listener.onDataAvailable();
                    }
                    listener.onAllDataRead();
                } catch (IOException e) {
                    listener.onError(e);
                }
            }

            public int read() {
                return in.read();
            }
        };
    }
}
