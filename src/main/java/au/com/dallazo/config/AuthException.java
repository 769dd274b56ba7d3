package au.com.dallazo.config;

/**
 * Exception thrown when authentication fails.
 *
 */
public final class AuthException extends Exception {}
