/*
 * A checked exception that carries only a message.
 */
package ca.dalvenia.teleporte.service.persistence;

/**
 * A failure to read or write the app's database.
 */
public class PersistenceException extends Exception {

    public PersistenceException(String message) {
        super(message);
    }
}
