// A caller's part: parse a max age, write secrets in both formats, read them back.
import io.slin.gradle.SecretFileService

long maxAge = SecretFileService.parseMaxAgeMillis('2h')
Map<String, String> entries = [token: 'abc=123', multi: 'line1\nline2', path: 'C:\\tmp\\n', empty: null]
['properties', 'plain'].each { format ->
  def service = new SecretFileService(new File("target/example/secrets.${format}"), format, maxAge)
  service.write(entries)
  println "${format}: ${service.read()}"
  println "  exists=${service.exists()} fresh=${service.isFresh()} ageMillis=${service.ageMillis()}"
}
