package net.dalnono.dview;

/**
 * Anchor class for the shared resources under net/dalnono/dview, such as the logging
 * configuration.
 */
public class Main
{
}
