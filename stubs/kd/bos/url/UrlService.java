/* Stand-in for the platform's URL service (not its code): the setting kd.domain.contextUrl, this machine by default. */
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("kd.domain.contextUrl", "http://localhost:8080/ierp/");
    }
}
