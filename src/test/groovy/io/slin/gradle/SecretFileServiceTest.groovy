/*
 * Exercises SecretFileService only through its public calls: round trips in 'properties' and
 * 'plain' formats, reading hand-edited plain files, freshness driven by file modification time,
 * and max-age parsing. Each test uses a fresh JUnit temp directory, so no files carry over between
 * tests.
 */
package io.slin.gradle

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.*

class SecretFileServiceTest {

  @TempDir
  File dir

  static final Map<String, String> ENTRIES = [token: 'a=b', multi: 'x\ny', path: 'C:\\n', none: null]
  // A null value comes back as an empty string, and 'C:\\n' is a literal backslash before n, so it
  // must not be read as an escape.
  static final Map<String, String> EXPECTED = [token: 'a=b', multi: 'x\ny', path: 'C:\\n', none: '']

  @Test
  void propertiesFormatRoundTripsInNewFolders() {
    def file = new File(dir, 'a/b/secrets.properties')
    def service = new SecretFileService(file, 'properties', 60_000L)
    service.write(ENTRIES)
    Properties p = new Properties()
    // Loading with java.util.Properties checks the file is standard properties syntax.
    file.withInputStream { p.load(it) }
    assertEquals(EXPECTED, p)
    assertEquals(EXPECTED, service.read())
  }

  @Test
  void plainFormatEscapesAndRoundTrips() {
    def file = new File(dir, 'secrets.txt')
    def service = new SecretFileService(file, 'plain', 60_000L)
    service.write(ENTRIES + [cr: 'p\r\nq', pad: ' \tv \t'])
    // Newlines are written as backslash-n and backslashes are doubled, while CRLF collapses to one
    // \n. The leading and trailing spaces and tabs in pad survive.
    assertTrue(file.readLines().containsAll(['multi=x\\ny', 'path=C:\\\\n', 'none=', 'cr=p\\nq']))
    assertEquals(EXPECTED + [cr: 'p\nq', pad: ' \tv \t'], service.read())
  }

  @Test
  void plainReadSkipsBlankCommentAndLinesWithoutEquals() {
    def file = new File(dir, 'edited.txt')
    file.text = '\n  # note=1\nnoequals\n  key = a=b  \n'
    // The expected 'key ' and ' a=b  ' show the split is at the first '=' with nothing trimmed.
    assertEquals(['key ': ' a=b  '], new SecretFileService(file, 'plain', 1L).read())
  }

  @Test
  void freshnessFollowsFileAgeAndMissingFile() {
    def file = new File(dir, 'secrets.txt')
    def service = new SecretFileService(file, 'plain', 60_000L)
    assertFalse(service.exists())
    assertFalse(service.isFresh())
    // A missing file reports the largest age, so it never counts as fresh.
    assertEquals(Long.MAX_VALUE, service.ageMillis())
    assertEquals([:], service.read())

    service.write([k: 'v'])
    assertTrue(service.exists())
    assertTrue(service.isFresh())
    assertTrue(service.ageMillis() < 60_000L)

    // Backdating by 120000 ms exceeds the 60000 ms limit.
    file.setLastModified(System.currentTimeMillis() - 120_000L)
    assertFalse(service.isFresh())
    assertTrue(service.ageMillis() >= 120_000L)
  }

  @Test
  void parsesMaxAgeUnits() {
    assertEquals(30_000L, SecretFileService.parseMaxAgeMillis('30s'))
    assertEquals(1_800_000L, SecretFileService.parseMaxAgeMillis('30m'))
    // A bare number means minutes: 30 × 60000 = 1800000.
    assertEquals(1_800_000L, SecretFileService.parseMaxAgeMillis(' 30 '))
    assertEquals(7_200_000L, SecretFileService.parseMaxAgeMillis('2h'))
    assertEquals(86_400_000L, SecretFileService.parseMaxAgeMillis('1d'))
  }

  @Test
  void maxAgeDefaultsToOneHourAndRejectsBadSpecs() {
    assertEquals(3_600_000L, SecretFileService.parseMaxAgeMillis(null))
    assertEquals(3_600_000L, SecretFileService.parseMaxAgeMillis(''))
    def e = assertThrows(IllegalArgumentException) { SecretFileService.parseMaxAgeMillis('2w') }
    assertEquals("Invalid maxAge: '2w' (allowed for example 30m, 2h, 1d)", e.message)
  }
}
