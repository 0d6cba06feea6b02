/*
 * Builds ViewerRequest objects that already hold an answer body, by setting the private
 * responseBytes field, and checks how parseResponse reads the status and parseRecords reads
 * records. Other model tests use answered() and LISTENER to hand made-up answers to their parsers
 * without any connection.
 */
package com.tortabex.viewer.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.tortabex.viewer.model.NamedRecord;

/** The rules by which an answer's status and records are read. */
public class ViewerRequestTest {
  /**
   * A listener whose every call does nothing and returns null.
   */
  public static final RequestListener LISTENER = (RequestListener) Proxy.newProxyInstance(
      RequestListener.class.getClassLoader(), new Class<?>[] {RequestListener.class}, (proxy, method, args) -> null);

  /** A request for the path, as if the server had answered with the body. */
  public static ViewerRequest answered(String path, String body) throws Exception {
    ViewerRequest request = new ViewerRequest(null, path, null, LISTENER);
    Field bytes = ViewerRequest.class.getDeclaredField("responseBytes");
    bytes.setAccessible(true);
    bytes.set(request, body.getBytes(StandardCharsets.UTF_8));
    return request;
  }

  /**
   * Runs a bare answer with the given status, checks that the rtext is the WrappedException's
   * message, and returns the cause so the caller can check its type.
   */
  static Exception statusFailure(String status) throws Exception {
    ViewerRequest request = answered("Issue.a?a=0", "<bem><rtype>" + status + "</rtype><rtext>why</rtext></bem>");
    WrappedException e = assertThrows(WrappedException.class, request::parseResponse);
    assertEquals("why", e.getMessage());
    return e.getCause();
  }

  @Test
  void statusOnePassesTwoAndThreeAreTheirOwnErrorsAndZeroIsAPlainOne() throws Exception {
    answered("Issue.a?a=0", "<bem><rtype>1</rtype><rtext>fine</rtext><r n=\"A\"></r></bem>").parseResponse();
    // A status of 7 is not one of the error codes and passes like 1.
    answered("Issue.a?a=0", "<bem><rtype>7</rtype><rtext>other</rtext></bem>").parseResponse();
    assertSame(ServiceException.class, statusFailure("2").getClass());
    assertSame(ServerErrorException.class, statusFailure("3").getClass());
    assertSame(Exception.class, statusFailure("0").getClass());
  }

  @Test
  void recordsHoldTheirFieldsUpToTheNextRecordAndAFieldOutsideOneFails() throws Exception {
    // The newlines between elements are ignored; each record's fields run until its closing tag,
    // and &amp; decodes to &.
    Vector<?> records = answered("Issue.a?a=0", "<bem><rtype>1</rtype><rtext>ok</rtext>\n"
        + "<r n=\"IssueData\"><f n=\"IssueGuid\">g1</f>\n<f n=\"FrameCount\">3</f></r>\n"
        + "<r n=\"Other\"><f n=\"Text\">a &amp; b</f></r></bem>").parseRecords();
    assertEquals(2, records.size());
    NamedRecord first = (NamedRecord) records.elementAt(0);
    assertEquals("IssueData", first.getName());
    // A NamedRecord compares equal to a Hashtable of its field names and values.
    assertEquals(new Hashtable<>(java.util.Map.of("IssueGuid", "g1", "FrameCount", "3")), first);
    assertEquals("a & b", ((NamedRecord) records.elementAt(1)).getString("Text"));
    // A field with no record around it throws WrappedException.
    assertThrows(WrappedException.class,
        () -> answered("Issue.a?a=0", "<bem><f n=\"Text\">x</f></bem>").parseRecords());
  }
}
