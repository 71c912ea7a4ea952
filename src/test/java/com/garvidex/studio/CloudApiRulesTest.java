/*
 * Checks how CloudApi.response turns a status code and body into JSON or a failure, and how
 * controlMessage words each kind of failure for the user. Responses come from an
 * HttpsURLConnection built in the test that never connects.
 */
package com.garvidex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;

public class CloudApiRulesTest extends Harness {
    /** A connection that answers with a fixed status and body, read from the stream that status selects. */
    static HttpsURLConnection answer(int status, String body) throws Exception {
        // getInputStream throws for status 400 and above, so response has to read those bodies
        // from the error stream.
        return new HttpsURLConnection(new URL("https://localhost/")) {
            InputStream stream() {
                return body == null ? null : new ByteArrayInputStream(body.getBytes());
            }
            @Override public int getResponseCode() { return status; }
            @Override public InputStream getInputStream() throws IOException {
                if (status >= 400) throw new IOException("input stream read on an error status");
                return stream();
            }
            @Override public InputStream getErrorStream() { return status >= 400 ? stream() : null; }
            @Override public String getCipherSuite() { return null; }
            @Override public Certificate[] getLocalCertificates() { return null; }
            @Override public Certificate[] getServerCertificates() { return null; }
            @Override public void disconnect() { }
            @Override public boolean usingProxy() { return false; }
            @Override public void connect() { }
        };
    }

    /**
     * Returns "status code" for an ApiFailure or the message of an IOException, and fails the test
     * when response succeeds.
     */
    String failure(CloudApi cloud, int status, String body) throws Exception {
        try {
            cloud.response(answer(status, body));
        } catch (CloudApi.ApiFailure failure) {
            return failure.status + " " + failure.code;
        } catch (IOException error) {
            return error.getMessage();
        }
        fail("no failure for " + status + " " + body);
        return null;
    }

    @Test public void responseNeedsSuccessStatusAndOkNotFalse() throws Exception {
        login("studio-a", "pass-a");
        CloudApi cloud = main.cloud;
        // A 200 body without an ok field is returned as it is.
        assertEquals(1, cloud.response(answer(200, "{\"a\":1}")).getInt("a"));
        assertEquals("200 X", failure(cloud, 200, "{\"ok\":false,\"error\":\"X\"}"));
        // ok false or a status outside 2xx becomes an ApiFailure; a 302 with no error field gets
        // the generic code.
        assertEquals("302 操作未完成", failure(cloud, 302, "{}"));
        // A body that is not JSON surfaces as an IOException naming the status.
        assertEquals("服务响应异常，HTTP 502", failure(cloud, 502, "<html>bad gateway</html>"));
        // Only the 401, even with no body, flags the session as expired.
        assertFalse(cloud.authenticationExpired);
        assertEquals("401 操作未完成", failure(cloud, 401, null));
        assertTrue(cloud.authenticationExpired);
    }

    @Test public void controlMessageNamesEachFailure() {
        // A 401 status or the LOGIN_REQUIRED code both ask for a new login, 403 names missing
        // permission, other statuses show their number, and network errors are told apart by
        // exception type.
        assertEquals("登录已失效，请停止并返回首页重新登录", CloudApi.controlMessage(new CloudApi.ApiFailure(401, "X")));
        assertEquals("登录已失效，请停止并返回首页重新登录", CloudApi.controlMessage(new CloudApi.ApiFailure(400, "LOGIN_REQUIRED")));
        assertEquals("当前账号未获发送权限，请联系超级管理员", CloudApi.controlMessage(new CloudApi.ApiFailure(403, "X")));
        assertEquals("平台服务暂不可用（HTTP 503），请稍后重试", CloudApi.controlMessage(new CloudApi.ApiFailure(503, "X")));
        assertEquals("连接超时，请确认网络后重试", CloudApi.controlMessage(new SocketTimeoutException()));
        assertEquals("无法解析平台域名，请检查网络后重试", CloudApi.controlMessage(new UnknownHostException()));
        assertEquals("连接中断，请确认网络后重试", CloudApi.controlMessage(new IOException()));
    }
}
