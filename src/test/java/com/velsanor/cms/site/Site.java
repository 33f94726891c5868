package com.velsanor.cms.site;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * A visitor of the site that the build starts on http://localhost:8080/ (see bin/test): one
 * cookie jar, redirects not followed so that tests see where the site sends them.
 */
public class Site {
    static public final String BASE = "http://localhost:" + System.getProperty("site.port", "8080");

    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NEVER).connectTimeout(Duration.ofSeconds(10)).build();

    public HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return client.send(HttpRequest.newBuilder(URI.create(BASE + path)).timeout(Duration.ofSeconds(120)).build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<byte[]> getBytes(String path) throws IOException, InterruptedException {
        return client.send(HttpRequest.newBuilder(URI.create(BASE + path)).timeout(Duration.ofSeconds(120)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Posts a form: names and values alternate.
     */
    public HttpResponse<String> post(String path, String ... form) throws IOException, InterruptedException {
        StringBuilder body = new StringBuilder();

        for( int i=0; i<form.length; i+=2 ) {
            if( body.length() > 0 ) {
                body.append('&');
            }
            body.append(URLEncoder.encode(form[i], StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(form[i+1], StandardCharsets.UTF_8));
        }
        HttpRequest req = HttpRequest.newBuilder(URI.create(BASE + path)).timeout(Duration.ofSeconds(120))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();

        return client.send(req, HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> post(String path, String contentType, byte[] body) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(BASE + path)).timeout(Duration.ofSeconds(300))
                .header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();

        return client.send(req, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Gets a page, following the redirects the site sends on the way (the first visit is sent back
     * to the same address once its visitor cookie is set).
     */
    public HttpResponse<String> open(String path) throws IOException, InterruptedException {
        HttpResponse<String> resp = get(path);

        for( int i=0; i<5 && location(resp) != null; i++ ) {
            resp = get(URI.create(location(resp)).getRawPath());
        }
        return resp;
    }

    /**
     * A connection to the site's database.
     */
    static public java.sql.Connection database() throws java.sql.SQLException {
        return java.sql.DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + System.getProperty("simplicis.db", "simplicis"), "simplicis", "simplicis");
    }

    static public String location(HttpResponse<?> resp) {
        return resp.headers().firstValue("Location").orElse(null);
    }

    /**
     * Signs in as the seeded administrator.
     */
    public HttpResponse<String> signIn(String nickname, String password) throws IOException, InterruptedException {
        return post("/servlet/login", "nickname", nickname, "password", password);
    }
}
