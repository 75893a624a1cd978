package nl.lanbetec;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class SignatureBaseString {

    private HttpRequest request;
    private RequestParameters parameters;

    public SignatureBaseString(HttpRequest request, RequestParameters parameters) {
        this.request = request;
        this.parameters = parameters;
    }

    /**
     * builds the signature base string from the request method, the
     * normalized URL and the normalized parameters.
     */
    public String buildBaseString() throws SignatureException {
        try {
            String url = normalizeUrl();
            String params = normalizeParameters();
            // The method is appended unencoded, while the URL and the parameters are each
            // percent-encoded, so any '&' inside them cannot be mistaken for the two separators.
            StringBuilder out = new StringBuilder(request.getMethod()).append('&');
            out.append(UrlEncoder.encode(url)).append('&');
            out.append(UrlEncoder.encode(params));
            return out.toString();
        } catch (Exception e) {
            throw new SignatureException(e);
        }
    }

    /**
     * normalizes a URL: lower-cased scheme and authority, default ports
     * dropped, no query.
     */
    public String normalizeUrl() throws URISyntaxException {
        URI uri = new URI(request.getRequestUrl());
        String protocol = uri.getScheme().toLowerCase();
        String authority = uri.getAuthority().toLowerCase();
        // getPort() is -1 when the URL names no port, so only an explicit default port is dropped.
        boolean dropPort = (protocol.equals("http") && uri.getPort() == 80)
                || (protocol.equals("https") && uri.getPort() == 443);

        if (dropPort) {
            // find the last : in the authority
            int index = authority.lastIndexOf(":");
            if (index >= 0) {
                authority = authority.substring(0, index);
            }
        }

        String path = uri.getRawPath();
        if (path == null || path.length() <= 0) {
            path = "/";
        }
        // we know that there is no query and no fragment here.
        return protocol + "://" + authority + path;
    }

    /**
     * normalizes the parameters of a http request to a string, leaving out
     * the signature and the realm.
     */
    public String normalizeParameters() throws IOException {
        // With no parameters the base string still ends in '&' followed by an empty section.
        if (parameters == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String k : parameters.keySet()) {
            // The signature and realm are left out and not counted; the order is that of keySet().
            if (!"oauth_signature".equals(k) && !"realm".equals(k)) {
                if (i > 0) {
                    sb.append("&");
                }
                sb.append(parameters.getAsQueryString(k, false));
                i++;
            }
        }
        return sb.toString();
    }

}
