/*
 * Checked exception that carries only a message string, with no wrapped cause.
 */
package ca.dalvenia.teleporte.service.managers;

public class ResourceManagerException extends Exception {
    public ResourceManagerException(String s) {
        super(s);
    }
}
