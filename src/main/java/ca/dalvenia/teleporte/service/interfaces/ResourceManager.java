/*
 * Empty marker interface; implementers need provide no methods.
 */
package ca.dalvenia.teleporte.service.interfaces;

public interface ResourceManager { }
