/*
 * Turns a server endpoint plus path into a URL string.
 */
package ca.dalvenia.teleporte.service.interfaces;

public interface UrlResolver
{
    public String resolve(String serverEndpoint, String urlPath);
}
