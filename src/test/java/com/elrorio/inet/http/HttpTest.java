package com.elrorio.inet.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class HttpTest {

  // The first use throws ExceptionInInitializerError, later ones NoClassDefFoundError naming it.
  private static void assertStopsInClassInit(Executable action) {
    Throwable t = assertThrows(LinkageError.class, action);
    // A LinkageError may wrap the real cause, so the loop walks to the innermost one.
    while (t.getCause() != null) {
      t = t.getCause();
    }
    // A later use yields NoClassDefFoundError, which only names the original exception in its
    // message.
    assertTrue(t instanceof ArrayIndexOutOfBoundsException
        || String.valueOf(t.getMessage()).contains("ArrayIndexOutOfBoundsException"), t.toString());
  }

  // HttpRequest's class initialiser decodes its emptied table (header names, methods, URL encoding)
  // and throws, so the class cannot load: every request constructor stops there, before the
  // UsageCheck of MimeMessage(); building and serialising a request is unreachable.
  @Test
  void buildingARequestStopsInHttpRequestClassInit() {
    assertStopsInClassInit(() -> new HttpRequest("http://127.0.0.1/", "POST"));
    assertStopsInClassInit(() -> new HttpFileUpload("http://127.0.0.1/"));
  }

  // new Http() reads HttpRequest.debugMode before its EvaluationCheck refusal, so GET/POST/HEAD,
  // saving to a file, uploads and proxies all stop at HttpRequest's class initialiser.
  @Test
  void clientStopsInHttpRequestClassInit() {
    assertStopsInClassInit(Http::new);
  }

  // MimeMessage(byte[]) cannot read header bytes (emptied charset name in MimeHeader), so the
  // response keeps its raw bytes but has no headers and no body.
  @Test
  void responseParsesThroughMimeMessage() throws Exception {
    // ISO_8859_1 gives one byte per character, so raw matches the text exactly.
    byte[] raw = "Content-Type: text/plain\r\nContent-Length: 5\r\n\r\nhello".getBytes(StandardCharsets.ISO_8859_1);
    HttpResponse response = new HttpResponse(raw);
    assertArrayEquals(raw, response.getMessage());
    assertNull(response.getBodyData());
  }
}
