/*
 * Builds an AWS Signature Version 4 Authorization header for an OkHttp request and returns a
 * rebuilt request that carries it. The public method first adds Host and x-amz-date headers when
 * they are missing. It then forms a canonical request from the method, the encoded path, the
 * sorted query, the canonical headers and the payload hash. It hashes that into a string to sign,
 * scoped by date, region and service, and signs it with a key derived through chained HMACs. Any
 * exception is logged and turned into a null result.
 */
package com.galvitor.fs.cldb.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.Request;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Signs an HTTP request with the AWS signature version 4 (header form, HMAC-SHA256).
 */
public class AwsV4Signer {
  private static final Logger LOG = LogManager.getLogger(AwsV4Signer.class);
  private static final String ALGORITHM = "AWS4-HMAC-SHA256";

  /**
   * Returns the request with its Authorization header (and x-amz-date, when it had none) set,
   * or null when it can't be signed. contentSha256 is the hex SHA-256 of the body; when null or
   * empty the body is taken as empty.
   */
  public static Request signV4Service(String serviceName, Request req, String region,
                                      String accessKey, String secretKey, String contentSha256) {
    if (req == null || accessKey == null || secretKey == null) {
      return null;
    }
    try {
      Request.Builder rb = req.newBuilder();
      // Host must be among the signed headers, so it is added when missing: IPv6 literals are
      // bracketed, and the port is appended only when it is not the scheme default, giving
      // "host:8080" for http on 8080 but just "host" for https on 443.
      if (req.header("Host") == null) {
        HttpUrl reqUrl = req.url();
        String host = reqUrl.host().contains(":") ? "[" + reqUrl.host() + "]" : reqUrl.host();
        if (reqUrl.port() != HttpUrl.defaultPort(reqUrl.scheme())) {
          host = host + ":" + reqUrl.port();
        }
        rb.header("Host", host);
      }
      String amzDate = req.header("x-amz-date");
      // The value must follow yyyyMMdd'T'HHmmss'Z', because its first eight characters become the
      // scope date; anything shorter is replaced with the current UTC time.
      if (amzDate == null || amzDate.length() < 8) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        amzDate = fmt.format(new Date());
        rb.header("x-amz-date", amzDate);
      }
      // Built before canonicalization so that any added Host or x-amz-date header is itself
      // signed.
      Request toSign = rb.build();
      String payloadHash = (contentSha256 == null || contentSha256.isEmpty())
          ? hex(sha256("".getBytes(StandardCharsets.UTF_8))) : contentSha256;

      // canonical headers: lower-case names, sorted, values trimmed with inner runs of blanks folded
      TreeMap<String, String> headers = new TreeMap<String, String>();
      // The TreeMap keeps lower-cased names sorted, and repeated values of one name are joined
      // with commas; an existing Authorization header is left out so it is not signed.
      for (String name : toSign.headers().names()) {
        if (name.equalsIgnoreCase("Authorization")) {
          continue;
        }
        List<String> values = new ArrayList<String>();
        for (String v : toSign.headers(name)) {
          values.add(v.trim().replaceAll("\\s+", " "));
        }
        headers.put(name.toLowerCase(), String.join(",", values));
      }
      StringBuilder canonicalHeaders = new StringBuilder();
      for (java.util.Map.Entry<String, String> e : headers.entrySet()) {
        canonicalHeaders.append(e.getKey()).append(':').append(e.getValue()).append('\n');
      }
      String signedHeaders = String.join(";", headers.keySet());

      HttpUrl url = toSign.url();
      StringBuilder path = new StringBuilder();
      for (String segment : url.pathSegments()) {
        path.append('/').append(encode(segment));
      }
      // A URL with no path segments has the canonical path "/".
      if (path.length() == 0) {
        path.append('/');
      }
      List<String> query = new ArrayList<String>();
      for (int i = 0; i < url.querySize(); i++) {
        String value = url.queryParameterValue(i);
        // A parameter without a value is still written as "name=", and the pairs are sorted after
        // encoding.
        query.add(encode(url.queryParameterName(i)) + "=" + encode(value == null ? "" : value));
      }
      Collections.sort(query);

      String canonicalRequest = toSign.method() + "\n" + path + "\n" + String.join("&", query) + "\n"
          + canonicalHeaders + "\n" + signedHeaders + "\n" + payloadHash;
      String dateStamp = amzDate.substring(0, 8);
      String scope = dateStamp + "/" + region + "/" + serviceName + "/aws4_request";
      String stringToSign = ALGORITHM + "\n" + amzDate + "\n" + scope + "\n"
          + hex(sha256(canonicalRequest.getBytes(StandardCharsets.UTF_8)));

      // The key is derived in the fixed order date, region, service, "aws4_request"; changing the
      // order yields a different signature.
      byte[] key = hmac(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), dateStamp);
      key = hmac(key, region);
      key = hmac(key, serviceName);
      key = hmac(key, "aws4_request");
      String signature = hex(hmac(key, stringToSign));

      String authorization = ALGORITHM + " Credential=" + accessKey + "/" + scope
          + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature;
      // header() replaces any Authorization value the request already had.
      return toSign.newBuilder().header("Authorization", authorization).build();
    } catch (Exception e) {
      LOG.error("Unable to compute the aws4 signature", e);
      return null;
    }
  }

  // URI encoding of the signature: everything but A-Z a-z 0-9 - _ . ~ is percent-encoded
  private static String encode(String s) throws Exception {
    // URLEncoder uses form encoding, so "a b*~" first becomes "a+b*%7E" and these replacements
    // turn it into "a%20b%2A~".
    return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
  }

  private static byte[] sha256(byte[] data) throws Exception {
    return MessageDigest.getInstance("SHA-256").digest(data);
  }

  private static byte[] hmac(byte[] key, String data) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
  }

  private static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      // A negative byte is formatted as its unsigned value, so (byte) -1 gives "ff".
      sb.append(String.format("%02x", b));
    }
    return sb.toString();
  }
}
